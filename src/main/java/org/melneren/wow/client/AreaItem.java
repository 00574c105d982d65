/*
 * Node of a code-and-data tree built on DataWithCode: code in this package adds children and trims
 * the list, other callers read the children through an unmodifiable view, and toString prints
 * code-data followed by the child list.
 */
package org.melneren.wow.client;

import galvorix.magi.utils.DataWithCode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AreaItem extends DataWithCode {
    private ArrayList<AreaItem> children = new ArrayList<AreaItem>();

    public AreaItem(int arg0, Object arg1) {
        super(arg0, arg1);
    }

    void addChild(AreaItem child) {
        children.add(child);
    }

    void trim() {
        children.trimToSize();
    }

    public List<AreaItem> getChildren() {
        return Collections.unmodifiableList(children);
    }

    @Override
    public String toString() {
        return code + "-" + data + children;
    }
}
