package org.melneren.wow.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

/**
 * ViewPager that turns endlessly both ways over its adapter's pages and, once started, moves to
 * the next page on a timer. The pager runs on a wrapper adapter that repeats the real pages LOOP
 * times and is put back to the middle repeat whenever it rests near either end. Every index in
 * and out (getCurrentItem, setCurrentItem, the page listener) is a real index.
 */
public class AutoScrollLoopPagerView extends ViewPager {
	private static final int LOOP = 100;
	private static final long INTERVAL = 4000;

	private PagerAdapter adapter;
	private LoopAdapter wrapper;
	private ViewPager.OnPageChangeListener listener;
	private boolean autoScroll;

	private Runnable next = new Runnable() {
		@Override
		public void run() {
			if (wrapper != null && wrapper.getCount() > 1) {
				AutoScrollLoopPagerView.super.setCurrentItem(
						AutoScrollLoopPagerView.super.getCurrentItem() + 1, true);
			}
			postDelayed(this, INTERVAL);
		}
	};

	public AutoScrollLoopPagerView(Context context) {
		super(context);
		super.setOnPageChangeListener(new PageListener());
	}

	public void startAutoScroll() {
		autoScroll = true;
		removeCallbacks(next);
		postDelayed(next, INTERVAL);
	}

	public void stopAutoScroll() {
		autoScroll = false;
		removeCallbacks(next);
	}

	@Override
	public void setAdapter(PagerAdapter mAdapter) {
		adapter = mAdapter;
		wrapper = mAdapter == null ? null : new LoopAdapter(mAdapter);
		super.setAdapter(wrapper);
		recenter();
	}

	/**
	 * The adapter given to setAdapter, not the wrapper.
	 */
	@Override
	public PagerAdapter getAdapter() {
		return adapter;
	}

	public PagerAdapter getWrapperAdapter() {
		return wrapper;
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener mListener) {
		listener = mListener;
	}

	@Override
	public int getCurrentItem() {
		return toReal(super.getCurrentItem(), realCount());
	}

	/**
	 * Turns the shortest way to the page: item is taken modulo the page count.
	 */
	@Override
	public void setCurrentItem(int item, boolean smoothScroll) {
		int n = realCount();
		int current = super.getCurrentItem();
		if (n > 1) {
			int step = ((item - current) % n + n) % n;
			if (step > n / 2) {
				step -= n;
			}
			item = current + step;
		}
		super.setCurrentItem(item, smoothScroll);
	}

	@Override
	public void setCurrentItem(int item) {
		setCurrentItem(item, true);
	}

	private int realCount() {
		return adapter == null ? 0 : adapter.getCount();
	}

	private static int toReal(int position, int n) {
		return n > 0 ? position % n : position;
	}

	private void recenter() {
		int n = realCount();
		int position = super.getCurrentItem();
		if (n > 1 && (position < n || position >= (LOOP - 1) * n)) {
			super.setCurrentItem(LOOP / 2 * n + position % n, false);
		}
	}

	private class PageListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			if (listener != null) {
				listener.onPageScrolled(toReal(position, realCount()), positionOffset,
						positionOffsetPixels);
			}
		}

		@Override
		public void onPageSelected(int position) {
			if (listener != null) {
				listener.onPageSelected(toReal(position, realCount()));
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			if (state == SCROLL_STATE_DRAGGING) {
				removeCallbacks(next);
			} else if (state == SCROLL_STATE_IDLE) {
				recenter();
				if (autoScroll) {
					removeCallbacks(next);
					postDelayed(next, INTERVAL);
				}
			}
			if (listener != null) {
				listener.onPageScrollStateChanged(state);
			}
		}
	}

	private class LoopAdapter extends PagerAdapter {
		private PagerAdapter real;

		LoopAdapter(PagerAdapter real) {
			this.real = real;
		}

		@Override
		public int getCount() {
			int n = real.getCount();
			return n > 1 ? n * LOOP : n;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			return real.instantiateItem(container, toReal(position, real.getCount()));
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			real.destroyItem(container, toReal(position, real.getCount()), object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return real.isViewFromObject(view, object);
		}

		@Override
		public void startUpdate(ViewGroup container) {
			real.startUpdate(container);
		}

		@Override
		public void finishUpdate(ViewGroup container) {
			real.finishUpdate(container);
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			real.setPrimaryItem(container, toReal(position, real.getCount()), object);
		}

		/**
		 * A page's wrapper position can't be told from the real adapter's answer, so every
		 * change rebuilds the pages.
		 */
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			recenter();
		}
	}
}
