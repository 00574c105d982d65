/*
 * Stand-in for 47deg's SwipeListView (the SwipeListView library, not served): a ListView whose rows are a
 * back view (the row's first child) under a front view (its last child). A horizontal drag on a row moves
 * the front view aside and it settles open or closed; the code closes rows with closeAnimate and
 * closeOpenedItems. A click on a front or back view reaches the listener with the row's list position.
 */
package com.fortysevendeg.swipelistview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

public class SwipeListView extends ListView {
	public static final int SWIPE_MODE_DEFAULT = -1;
	private static final int SWIPE_ACTION_REVEAL = 0;

	/** Open rows by list position: true when the front view was moved to the right. */
	private final SparseBooleanArray opened = new SparseBooleanArray();
	private final int touchSlop;
	private float offsetLeft;
	private float offsetRight;
	private boolean closeAllWhenMoveList;
	private SwipeListViewListener listener;

	private float downX;
	private float downY;
	private int swipePosition = INVALID_POSITION;
	private View swipeFront;
	private float swipeStartX;
	private boolean swiping;

	private final OnClickListener clicks = new OnClickListener() {
		@Override
		public void onClick(View v) {
			int position = getPositionForView(v);
			if (listener == null || position == INVALID_POSITION) {
				return;
			}
			if (v == frontView((View) v.getParent())) {
				listener.onClickFrontView(position);
			} else {
				listener.onClickBackView(position);
			}
		}
	};

	public SwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOffsetLeft(float offsetLeft) {
		this.offsetLeft = offsetLeft;
	}

	public void setOffsetRight(float offsetRight) {
		this.offsetRight = offsetRight;
	}

	public void setSwipeCloseAllItemsWhenMoveList(boolean close) {
		closeAllWhenMoveList = close;
	}

	public void setSwipeOpenOnLongPress(boolean open) {
	}

	public void setSwipeListViewListener(SwipeListViewListener listener) {
		this.listener = listener;
	}

	public boolean isOpened(int position) {
		return opened.indexOfKey(position) >= 0;
	}

	public void closeAnimate(int position) {
		if (!isOpened(position)) {
			return;
		}
		boolean right = opened.get(position);
		opened.delete(position);
		View front = frontView(getChildAt(position - getFirstVisiblePosition()));
		if (front != null) {
			front.animate().translationX(0);
		}
		if (listener != null) {
			listener.onStartClose(position, right);
			listener.onClosed(position, right);
		}
	}

	public void closeOpenedItems() {
		for (int i = opened.size() - 1; i >= 0; i--) {
			closeAnimate(opened.keyAt(i));
		}
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		opened.clear();
		super.setAdapter(adapter);
	}

	@Override
	protected void layoutChildren() {
		super.layoutChildren();
		for (int i = 0; i < getChildCount(); i++) {
			View row = getChildAt(i);
			View front = frontView(row);
			if (front == null) {
				continue;
			}
			front.setOnClickListener(clicks);
			((ViewGroup) row).getChildAt(0).setOnClickListener(clicks);
			int position = getFirstVisiblePosition() + i;
			front.setTranslationX(isOpened(position) ? openX(row, opened.get(position)) : 0);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return trackSwipe(ev) || super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return trackSwipe(ev) || super.onTouchEvent(ev);
	}

	private boolean trackSwipe(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			swiping = false;
			swipePosition = pointToPosition((int) downX, (int) downY);
			swipeFront = swipePosition == INVALID_POSITION ? null
					: frontView(getChildAt(swipePosition - getFirstVisiblePosition()));
			return false;
		case MotionEvent.ACTION_MOVE:
			float dx = ev.getX() - downX;
			float dy = ev.getY() - downY;
			if (!swiping) {
				if (closeAllWhenMoveList && Math.abs(dy) > touchSlop && Math.abs(dy) > Math.abs(dx)) {
					closeOpenedItems();
				}
				if (swipeFront == null || Math.abs(dx) <= touchSlop || Math.abs(dx) <= Math.abs(dy)) {
					return false;
				}
				swiping = true;
				swipeStartX = swipeFront.getTranslationX();
				getParent().requestDisallowInterceptTouchEvent(true);
				if (listener != null) {
					if (isOpened(swipePosition)) {
						listener.onStartClose(swipePosition, opened.get(swipePosition));
					} else {
						listener.onStartOpen(swipePosition, SWIPE_ACTION_REVEAL, dx > 0);
					}
				}
			}
			View row = (View) swipeFront.getParent();
			float x = Math.max(Math.min(openX(row, false), 0), Math.min(Math.max(openX(row, true), 0), swipeStartX + dx));
			swipeFront.setTranslationX(x);
			if (listener != null) {
				listener.onMove(swipePosition, x);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (!swiping) {
				return false;
			}
			swiping = false;
			settle();
			return true;
		}
		return false;
	}

	/** Ends a drag at the nearest of the closed place and the two open ones. */
	private void settle() {
		View row = (View) swipeFront.getParent();
		float x = swipeFront.getTranslationX();
		boolean wasOpen = isOpened(swipePosition);
		boolean wasRight = opened.get(swipePosition);
		float target = 0;
		for (float place : new float[] { openX(row, false), openX(row, true) }) {
			if (Math.abs(x - place) < Math.abs(x - target)) {
				target = place;
			}
		}
		swipeFront.animate().translationX(target);
		if (target == 0) {
			opened.delete(swipePosition);
			if (listener != null) {
				listener.onClosed(swipePosition, wasOpen ? wasRight : x > 0);
			}
		} else {
			opened.put(swipePosition, target > 0);
			if (listener != null) {
				listener.onOpened(swipePosition, target > 0);
			}
		}
	}

	/** Where an open row's front view stands: the offsets are how much of it stays in view. */
	private float openX(View row, boolean right) {
		return right ? row.getWidth() - offsetRight : -(row.getWidth() - offsetLeft);
	}

	private static View frontView(View row) {
		if (row instanceof ViewGroup && ((ViewGroup) row).getChildCount() >= 2) {
			ViewGroup group = (ViewGroup) row;
			return group.getChildAt(group.getChildCount() - 1);
		}
		return null;
	}
}
