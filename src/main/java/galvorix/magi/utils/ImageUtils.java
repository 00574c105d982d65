package galvorix.magi.utils;

import android.graphics.Bitmap;

public class ImageUtils {

	/**
	 * The bytes the bitmap's pixels take in memory.
	 */
	public static int getBitmapBytes(Bitmap bitmap) {
		return bitmap.getRowBytes() * bitmap.getHeight();
	}
}
