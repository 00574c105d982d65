/*
 * Holds one ad entry, and its string form is just the url field.
 */
package org.melneren.wow.client;

import java.util.HashMap;

public class AdsItem {
    public String id, url, path;
    public HashMap<String, String> query;

    @Override
    public String toString() {
        return url;
    }
}
