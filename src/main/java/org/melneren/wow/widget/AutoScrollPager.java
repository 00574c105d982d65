/*
 * Wraps an auto-scrolling pager in a frame and overlays a bottom row of dot images, one per
 * adapter page, that marks the current page. setAdapter swaps in a new adapter, moves the data
 * observer onto it, registers this class as the pager's page listener and rebuilds the dots. When
 * adapter data changes, the observer rebuilds the dots and then notifies the pager's wrapper
 * adapter. Page callbacks update the highlighted dot first and are then forwarded to any listener
 * set through setOnPageChangeListener.
 */
package org.melneren.wow.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.v4.view.PagerAdapterObservers;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.melneren.wow.R;

/**
 * 
 * 自动划运的<code>ViewPager</code>
 * 
 */
public class AutoScrollPager extends FrameLayout implements
		ViewPager.OnPageChangeListener {

	/**
	 * Row of ImageView dots; child i stands for adapter page i.
	 */
	private LinearLayout indicator;
	private AutoScrollLoopPagerView pager;
	/**
	 * Index of the dot currently drawn as selected, or -1 before any adapter is set.
	 */
	private int selectPre = -1;

	/**
	 * Kept so the observer can be unregistered from the old adapter when setAdapter replaces it.
	 */
	private DataChangeObserver observer;
	private ViewPager.OnPageChangeListener listener;

	private int selectRes = R.drawable.banner_selected;
	private int unselectRes = R.drawable.banner_normal;

	public AutoScrollPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		pager = new AutoScrollLoopPagerView(context);
		addView(pager, new FrameLayout.LayoutParams(-1, -1));

		indicator = new LinearLayout(context);
		// Full width and wrap-content height, pinned to the bottom with a 10px margin; added after
		// the pager, so it draws over the pager.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -2);
		params.gravity = Gravity.BOTTOM;
		params.bottomMargin += 10;
		indicator.setGravity(Gravity.CENTER_HORIZONTAL);
		this.addView(indicator, params);
	}

	public void setIndicatorRes(int select, int unselect) {
		this.selectRes = select;
		this.unselectRes = unselect;
	}

	public void startAutoScroll() {
		pager.startAutoScroll();
	}

	public void stopAutoScroll() {
		pager.stopAutoScroll();
	}

	public void setAdapter(PagerAdapter adapter) {
		// Unregister first, or changes in the old adapter would keep rebuilding this indicator.
		if (pager.getAdapter() != null && observer != null) {
			PagerAdapterObservers.unregister(pager.getAdapter(), observer);
		}

		pager.setAdapter(adapter);

		observer = new DataChangeObserver(adapter);
		PagerAdapterObservers.register(adapter, observer);
		// The pager reports pages to this class so the dots stay in step; outside listeners get
		// the same events forwarded.
		pager.setOnPageChangeListener(this);

		onDataSetChange(adapter);
	}

	public int getCurrentItem() {
		return pager.getCurrentItem();
	}

	public void setCurrentItem(int item) {
		// false jumps to the item without a smooth-scroll animation.
		pager.setCurrentItem(item, false);
	}

	public PagerAdapter getAdapter() {
		return pager.getAdapter();
	}

	/**
	 * Reuses dot views that already exist, resets them all to unselected, trims or adds dots to
	 * match the page count, then highlights the current item. Example: with 5 dots and a count of
	 * 3, dots 3 and 4 are removed; with a count of 7, two dots are added.
	 */
	public void onDataSetChange(PagerAdapter adapter) {
		// a removed child shifts the next one into index i, so i only advances on kept children
		int i = 0;
		while (i < indicator.getChildCount()) {
			if (i >= adapter.getCount()) {
				indicator.removeViewAt(i);
				continue;
			}

			ImageView image = (ImageView) indicator.getChildAt(i);
			image.setImageResource(unselectRes);
			i++;
		}

		// The difference is zero or negative after trimming, so this only ever adds dots.
		for (i = adapter.getCount() - indicator.getChildCount(); i > 0; i--) {
			ImageView view = new ImageView(getContext());
			view.setImageResource(unselectRes);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2,
					-2);
			params.setMargins(2, 2, 2, 2);
			indicator.addView(view, params);
		}

		selectPre = pager.getCurrentItem();
		// getChildAt returns null when the current item has no dot, for example with an empty
		// adapter, hence the null check.
		ImageView image = (ImageView) indicator.getChildAt(selectPre);
		if (image != null) {
			image.setImageResource(selectRes);
		}
	}

	private class DataChangeObserver extends DataSetObserver {
		private PagerAdapter adapter;

		DataChangeObserver(PagerAdapter mAdapter) {
			adapter = mAdapter;
		}

		@Override
		public void onChanged() {
			AutoScrollPager.this.onDataSetChange(adapter);
			// The dots are rebuilt before the wrapper adapter is told, so the pager refreshes
			// against the new count.
			AutoScrollPager.this.pager.getWrapperAdapter()
					.notifyDataSetChanged();
		}
	}

	public void setOnPageChangeListener(
			ViewPager.OnPageChangeListener mListener) {
		listener = mListener;
	}

	@Override
	public void onPageSelected(int select) {
		// The dot count can shrink after a data change, which can leave selectPre past the end.
		if (selectPre >= 0 && selectPre < indicator.getChildCount()) {
			ImageView before = (ImageView) indicator.getChildAt(selectPre);
			before.setImageResource(unselectRes);
		}

		if (select >= 0 && select < indicator.getChildCount()) {
			ImageView current = (ImageView) indicator.getChildAt(select);
			current.setImageResource(selectRes);
			// selectPre only moves when the page has a dot, so an out-of-range page keeps the
			// previous index.
			selectPre = select;
		}

		if (listener != null) {
			listener.onPageSelected(select);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (listener != null) {
			listener.onPageScrollStateChanged(state);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
		if (listener != null) {
			listener.onPageScrolled(position, positionOffset,
					positionOffsetPixels);
		}
	}
}
