/*
 * Callback that receives the tapped view and its DataWithCode item.
 */
package org.melneren.wow.widget;

import android.view.View;

import galvorix.magi.utils.DataWithCode;

public interface FilterViewSelectListener {
	void onSelect(View v, DataWithCode data);
}
