/*
 * Callback interface that receives the view and the URL when a load is done.
 */
package org.melneren.wow.toolbox;

import android.view.View;

public interface OnLoadDoneListener {
	public void onLoadDone(View v, String url);
}
