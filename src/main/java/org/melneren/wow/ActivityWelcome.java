/*
 * Shows a full-screen swipeable guide of three pictures and closes when the last one is tapped.
 * onCreate builds a ViewPager in code, stores three drawable ids and decodes each into a Bitmap.
 * The adapter creates a GifView for each page, sized to the display and loaded from the same id,
 * and uses the Bitmap array only for the page count. A first back press is consumed, and onDestroy
 * recycles the decoded bitmaps.
 */
package org.melneren.wow;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;

import com.ant.liao.GifView;

public class ActivityWelcome extends Activity {
	private int[] ids;
	private Bitmap[] imgs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ViewPager pager = new ViewPager(this);
		pager.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		this.setContentView(pager);

		final int IMG_CNT = 3;
		ids = new int[IMG_CNT];
		imgs = new Bitmap[ids.length];

		ids[0] = R.drawable.img_welcome_one;
		ids[1] = R.drawable.img_welcome_two;
		ids[2] = R.drawable.img_welcome_four;

		Resources res = getResources();
		for (int i = 0; i < ids.length; ++i) {
			imgs[i] = BitmapFactory.decodeResource(res, ids[i]);
		}

		pager.setAdapter(new GuideAdapter());
	}

	private class GuideAdapter extends PagerAdapter implements OnClickListener {

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Positions past the last image yield null, which destroyItem skips.
			if (position >= imgs.length) {
				return null;
			}

			GifView imageView = new GifView(ActivityWelcome.this);
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			int width = wm.getDefaultDisplay().getWidth();
			int height = wm.getDefaultDisplay().getHeight();
			imageView.setShowDimension(width, height);
			imageView.setGifImage(ids[position]);
			// Only the last page gets the click listener, so only tapping it finishes the guide.
			if (position == imgs.length - 1) {
				imageView.setOnClickListener(this);
			}
			((ViewPager) container).addView(imageView);
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			if (object == null)
				return;
			GifView img = (GifView) object;
			container.removeView(img);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Pages are matched by identity because instantiateItem returns the view itself as the
			// key.
			return view == object;
		}

		@Override
		public int getCount() {
			return imgs.length;
		}

		@Override
		public void onClick(View v) {
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// A back press with repeat count 0 is consumed; only repeated events from a held key
			// reach the default handling.
			if (event.getRepeatCount() == 0) {
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Each decoded bitmap is recycled before the array is dropped.
		for (int i = 0; i < imgs.length; ++i) {
			imgs[i].recycle();
		}
		imgs = null;
		super.onDestroy();
	}
}
