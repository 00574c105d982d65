/*
 * Fills itself with one equal-width TextView tab per page of the pager's adapter and becomes the
 * pager's page listener, so setViewPager needs a pager that already has an adapter. The page count
 * is read only in that call, so a change in the count needs another call. Scroll and selection
 * events store the current page and scroll fraction, then redraw. onDraw paints a one-dp underline
 * across the strip and a three-dp indicator under the current tab, slid toward the next tab by
 * that fraction. Every page event is then passed on to the delegate, when one is set.
 */
package org.melneren.wow.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One tab per page of a ViewPager, titled by the adapter's getPageTitle. A tab click turns the
 * pager to its page; an indicator under the tabs follows the scrolling, over a thin underline.
 * The pager's page events are passed on to the listener set with setOnPageChangeListener.
 */
public class PagerSlidingTabStrip extends LinearLayout implements ViewPager.OnPageChangeListener,
		View.OnClickListener {
	private ViewPager pager;
	private ViewPager.OnPageChangeListener delegate;
	private Paint paint = new Paint();
	private int indicatorColor = Color.GRAY;
	private int underlineColor = Color.LTGRAY;
	private int position;
	private float offset;

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setWillNotDraw(false);
	}

	public void setViewPager(ViewPager viewPager) {
		pager = viewPager;
		pager.setOnPageChangeListener(this);
		removeAllViews();
		PagerAdapter adapter = pager.getAdapter();
		int pad = (int) (12 * getResources().getDisplayMetrics().density);
		for (int i = 0; i < adapter.getCount(); i++) {
			TextView tab = new TextView(getContext());
			tab.setText(adapter.getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setPadding(0, pad, 0, pad);
			// The tab's page index, read back in onClick to turn the pager to that page.
			tab.setTag(i);
			tab.setOnClickListener(this);
			// Zero width with weight 1 splits the strip's width equally among the tabs.
			addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
		position = pager.getCurrentItem();
		invalidate();
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		delegate = listener;
	}

	public void setUnderlineColorResource(int resId) {
		underlineColor = getResources().getColor(resId);
		invalidate();
	}

	public void setIndicatorColorResource(int resId) {
		indicatorColor = getResources().getColor(resId);
		invalidate();
	}

	@Override
	public void onClick(View v) {
		pager.setCurrentItem((Integer) v.getTag());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (getChildCount() == 0) {
			return;
		}
		float density = getResources().getDisplayMetrics().density;
		int height = getHeight();
		paint.setColor(underlineColor);
		canvas.drawRect(0, height - density, getWidth(), height, paint);

		View tab = getChildAt(position);
		float left = tab.getLeft();
		float right = tab.getRight();
		// Moves both edges toward the next tab by the scroll fraction: with tab 0 at 0 to 100, tab
		// 1 at 100 to 200 and an offset of 0.25, the indicator spans 25 to 125. The last tab has
		// no next one and is drawn where it is.
		if (offset > 0 && position + 1 < getChildCount()) {
			View next = getChildAt(position + 1);
			left += (next.getLeft() - left) * offset;
			right += (next.getRight() - right) * offset;
		}
		paint.setColor(indicatorColor);
		canvas.drawRect(left, height - 3 * density, right, height, paint);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		this.position = position;
		offset = positionOffset;
		invalidate();
		if (delegate != null) {
			delegate.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		this.position = position;
		// Clears the fraction so the indicator sits whole under the selected tab until the next
		// scroll event.
		offset = 0;
		invalidate();
		if (delegate != null) {
			delegate.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (delegate != null) {
			delegate.onPageScrollStateChanged(state);
		}
	}
}
