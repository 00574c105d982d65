/*
 * Shows a full-screen pager over the image paths passed in the photos extra, opening at the
 * position extra and titled by the name extra; the activity finishes at once when no list is
 * given. Each page is inflated on demand and loaded through one shared display config whose
 * load-done listener is the adapter. A page's spinner is stored as its image view's tag so
 * onLoadDone can hide it, and the top-right text shows the one-based position over the total.
 */
package org.melneren.wow;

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

import uk.co.senab.photoview.PhotoView;

public class ActivityGallery extends ActivityBase implements
		ViewPager.OnPageChangeListener, View.OnClickListener {

	public static final String ExtraPhotos = "photos";
	public static final String ExtraFirstPos = "position";
	public static final String ExtraName = "name";

	private TextView indicator;
	private GalleryPagerAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ArrayList<String> data = getIntent().getStringArrayListExtra(
				ExtraPhotos);
		// Finishing before setContentView leaves mAdapter null, which onDestroy checks for.
		if(data == null) {
			System.out.println("missing photos");
			this.finish();
			return;
		}
		
		this.setContentView(R.layout.activity_gallery);
		
		indicator = (TextView) findViewById(R.id.txt_center);
		indicator.setText(getIntent().getStringExtra(ExtraName));
		
		// indicator is repointed from the title view to the counter view; the title set just above
		// is not touched again.
		indicator = (TextView) findViewById(R.id.txt_right);

		ViewPager mViewPager = (ViewPager) findViewById(R.id.viewpager);
		mAdapter = new GalleryPagerAdapter((WowApp) getApplication(), data);
		mViewPager.setAdapter(mAdapter);
		mViewPager.setOnPageChangeListener(this);
		
		mViewPager.setCurrentItem(getIntent().getIntExtra(ExtraFirstPos, 0));

		findViewById(R.id.txt_left).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.txt_left) {
			this.finish();
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		// Shows the page index as one-based, so page 0 of 5 reads 1/5.
		indicator.setText((arg0 + 1) + "/" + mAdapter.getCount());
	}

	@Override
	public void onPageSelected(int arg0) {
	}
	
	protected void onDestroy() {
		// Null when onCreate finished early because photos were missing.
		if(mAdapter != null) {
			mAdapter.destroy();
		}
		super.onDestroy();
	}
	
	public static class GalleryPagerAdapter extends PagerAdapter implements
			OnLoadDoneListener {

		private LayoutInflater inflater;
		private ImgFactory factory;
		private ArrayList<String> photos;
		private BitmapDisplayConfig config;

		public GalleryPagerAdapter(WowApp base, ArrayList<String> data) {
			inflater = LayoutInflater.from(base.getApplicationContext());
			factory = ImgFactory.create(base.getApplicationContext());

			photos = data;
			// One config is shared by every page, so a single listener serves all loads and tells
			// the pages apart by the view passed back.
			config = factory.getDisplayConfig();
			config.setOnLoadDoneListener(this);
		}

		public int getCount() {
			return photos.size();
		}
		
		public void destroy() {
		}

		@Override
		public View instantiateItem(ViewGroup container, int position) {
			View imageLayout = inflater.inflate(R.layout.layout_gallery_item,
					container, false);

			PhotoView imageView = (PhotoView) imageLayout
					.findViewById(R.id.photo_show);

			ProgressBar spinner = (ProgressBar) imageLayout
					.findViewById(R.id.loading);

			String path = photos.get(position);
			// A null path leaves the page without an image and with its spinner still showing.
			if (path != null)  {
				imageView.setTag(spinner);
				factory.display(imageView, path, config);
			}

			((ViewPager) container).addView(imageLayout, 0);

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
		public void onLoadDone(View v, String path) {
			// The tag is cleared after hiding, so a second callback for the same view does
			// nothing.
			ProgressBar spinner = (ProgressBar) v.getTag();
			if (spinner != null) {
				spinner.setVisibility(View.GONE);
				v.setTag(null);
			}
		}
	}

}
