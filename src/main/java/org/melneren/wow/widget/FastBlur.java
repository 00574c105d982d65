package org.melneren.wow.widget;

import android.graphics.Bitmap;

/**
 * Stack blur: each pixel becomes the mean of its 2r+1 neighbours weighted as a triangle (centre
 * r+1, edges 1), first along the rows, then along the columns. The weighted sums move one pixel
 * at a time with two running sums, the pixels left of and including the centre and those right
 * of it, so the cost does not grow with the radius. Edge pixels repeat beyond the border.
 */
public class FastBlur {

	/**
	 * Blurs src in place when canReuseInBitmap is true (src must be mutable), else a copy.
	 */
	public static Bitmap doBlur(Bitmap src, int radius, boolean canReuseInBitmap) {
		Bitmap bitmap = canReuseInBitmap ? src : src.copy(src.getConfig(), true);
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		int[] tmp = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		for (int y = 0; y < h; y++) {
			blurLine(pixels, tmp, y * w, 1, w, radius);
		}
		for (int x = 0; x < w; x++) {
			blurLine(tmp, pixels, x, w, h, radius);
		}
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
		return bitmap;
	}

	private static void blurLine(int[] src, int[] dst, int from, int step, int len, int r) {
		int div = (r + 1) * (r + 1);
		int[] sum = new int[4];
		int[] left = new int[4];
		int[] right = new int[4];
		for (int i = -r; i <= r; i++) {
			int p = src[from + clamp(i, len) * step];
			for (int c = 0; c < 4; c++) {
				int v = (p >>> (c * 8)) & 0xff;
				sum[c] += v * (r + 1 - Math.abs(i));
				if (i <= 0) {
					left[c] += v;
				} else {
					right[c] += v;
				}
			}
		}
		for (int x = 0; x < len; x++) {
			int out = 0;
			for (int c = 0; c < 4; c++) {
				out |= (sum[c] / div) << (c * 8);
			}
			dst[from + x * step] = out;

			int leaving = src[from + clamp(x - r, len) * step];
			int entering = src[from + clamp(x + 1, len) * step];
			int incoming = src[from + clamp(x + r + 1, len) * step];
			for (int c = 0; c < 4; c++) {
				int shift = c * 8;
				int in = (incoming >>> shift) & 0xff;
				int mid = (entering >>> shift) & 0xff;
				sum[c] += right[c] + in - left[c];
				left[c] += mid - ((leaving >>> shift) & 0xff);
				right[c] += in - mid;
			}
		}
	}

	private static int clamp(int i, int len) {
		return i < 0 ? 0 : (i >= len ? len - 1 : i);
	}
}
