/*
 * Shows a swipeable pager of QR codes, one for each string in the photos extra, with a title from
 * the name extra and a "current/total" counter. onCreate finishes at once if the list is missing.
 * Otherwise the pager starts at the position extra, and the adapter renders each page's string as
 * a QR bitmap sized by a dimension resource. onPageScrolled keeps the counter up to date while the
 * user swipes.
 */
package org.melneren.wow;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import org.melneren.wow.toolbox.BitmapDisplayConfig;
import org.melneren.wow.toolbox.ImgFactory;
import org.melneren.wow.toolbox.OnLoadDoneListener;
import org.melneren.wow.toolbox.Tools;

import uk.co.senab.photoview.PhotoView;

public class ActivityCodeGallery extends ActivityBase implements
		ViewPager.OnPageChangeListener, View.OnClickListener {
	public static final String ExtraName = "name";
	public static final String ExtraPhotos = "photos";
	public static final String ExtraFirstPos = "position";
	
	private TextView indicator;
	private GalleryPagerAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ArrayList<String> photos = getIntent().getStringArrayListExtra(
				ExtraPhotos);
		if (photos == null) {
			System.out.println("missing photos");
			finish();
			return;
		}

		setContentView(R.layout.activity_gallery);
		indicator = (TextView) findViewById(R.id.txt_center);
		indicator.setText(getIntent().getStringExtra(ExtraName));
		// The field is reused: the title was set once on the centre view, and from here on it
		// holds the right-hand counter.
		indicator = (TextView) findViewById(R.id.txt_right);
		ViewPager mViewPager = (ViewPager) findViewById(R.id.viewpager);

		mAdapter = new GalleryPagerAdapter((WowApp) getApplication(), photos);
		mViewPager.setAdapter(mAdapter);
		mViewPager.setOnPageChangeListener(this);
		// Without the extra, the pager opens on page 0.
		mViewPager.setCurrentItem(getIntent().getIntExtra(ExtraFirstPos, 0));

		View leftBtn = findViewById(R.id.txt_left);
		leftBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.txt_left) {
			finish();
		}

	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
		// Counts from one, so page 0 of 3 shows "1/3". It is updated on every scroll step, not
		// only when a page is selected.
		indicator.setText(new StringBuilder().append(position + 1).append("/")
				.append(mAdapter.getCount()).toString());
	}

	@Override
	public void onPageSelected(int position) {
	}

	@Override
	protected void onDestroy() {
		if (mAdapter != null) {
			mAdapter.destroy();
		}
		super.onDestroy();
	}

	/**
	 * Builds each page from a layout and a QR bitmap. onLoadDone is registered on the image config
	 * but is not needed by the pages built here.
	 */
	public static class GalleryPagerAdapter extends PagerAdapter implements
			OnLoadDoneListener {
		private BitmapDisplayConfig config;
		private ImgFactory factory;

		private Context mContext;
		private ArrayList<String> photos;
		private LayoutInflater inflater;

		public GalleryPagerAdapter(WowApp base, ArrayList<String> mData) {
			inflater = LayoutInflater.from(base.getApplicationContext());
			factory = ImgFactory.create(base.getApplicationContext());
			mContext = base.getApplicationContext();
			photos = mData;
			config = factory.getDisplayConfig();
			config.setOnLoadDoneListener(this);
		}

		@Override
		public int getCount() {
			return photos.size();
		}

		public void destroy() {
		}

		@Override
		public View instantiateItem(ViewGroup view, int position) {
			View imageLayout = inflater.inflate(R.layout.layout_gallery_item,
					view, false);
			PhotoView imageView = (PhotoView) imageLayout
					.findViewById(R.id.photo_show);

			final ProgressBar spinner = (ProgressBar) imageLayout
					.findViewById(R.id.loading);
			// The QR bitmap is built synchronously below, so the spinner is hidden straight away.
			spinner.setVisibility(View.GONE);

			// 将地址显示为二维码
			String url = photos.get(position);
			// A null entry leaves its page without an image.
			if (url != null) {
				imageView.setImageBitmap(Tools.createQRCode(url, mContext
						.getResources()
						.getDimensionPixelSize(R.dimen.QRCode_size)));
			}

			// The page view itself is returned as the key object, which is why isViewFromObject
			// compares by identity.
			view.addView(imageLayout, 0);

			return imageLayout;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			View v = (View) object;
			((ImageView) v.findViewById(R.id.photo_show)).setTag(null);
			container.removeView(v);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void onLoadDone(View v, String url) {
			// Treats the loaded view's tag as its spinner, hiding and detaching it. A view with no
			// tag is left alone.
			ProgressBar spinner = (ProgressBar) v.getTag();
			if (spinner != null) {
				spinner.setVisibility(View.GONE);
				v.setTag(null);
			}
		}

	}
}
