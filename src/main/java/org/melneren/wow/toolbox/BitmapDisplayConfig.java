package org.melneren.wow.toolbox;

import android.graphics.Bitmap;

/**
 * How ImgFactory shows one load: the images while loading and on failure, the animation and the
 * listener told when the load is done.
 */
public class BitmapDisplayConfig {
	static final int AnimationNone = 0, AnimationFadeIn = 1;

	int animationType = AnimationFadeIn;
	Bitmap loadingBitmap;
	Bitmap loadfailBitmap;
	OnLoadDoneListener onLoadDoneListener;

	BitmapDisplayConfig copy() {
		BitmapDisplayConfig c = new BitmapDisplayConfig();
		c.animationType = animationType;
		c.loadingBitmap = loadingBitmap;
		c.loadfailBitmap = loadfailBitmap;
		c.onLoadDoneListener = onLoadDoneListener;
		return c;
	}

	public void setAnimationType(int animationType) {
		this.animationType = animationType;
	}

	public void setLoadfailBitmap(Bitmap loadfailBitmap) {
		this.loadfailBitmap = loadfailBitmap;
	}

	public void setOnLoadDoneListener(OnLoadDoneListener onLoadDoneListener) {
		this.onLoadDoneListener = onLoadDoneListener;
	}
}
