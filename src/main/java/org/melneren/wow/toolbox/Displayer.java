/*
 * Interface for showing a bitmap in a view, with one callback for a completed load that takes a
 * display config and one for a failed load.
 */
package org.melneren.wow.toolbox;

import android.graphics.Bitmap;
import android.view.View;

public interface Displayer {
    public void loadCompletedisplay(View view, Bitmap bitmap, BitmapDisplayConfig config);
    public void loadFailDisplay(View view, Bitmap bitmap);
}
