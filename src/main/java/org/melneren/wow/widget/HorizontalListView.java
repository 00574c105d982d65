/*
 * Builds a child view for every adapter item in onMeasure when dataChanged is set, then measures
 * them at their natural width. onLayout places them left to right. A GestureDetector turns drags
 * into scrollTo and flings into a Scroller that computeScroll follows. Taps are matched to a child
 * and reported as item clicks. All scroll positions are clamped to 0..maxScroll.
 */
package org.melneren.wow.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

/**
 * Lays every item of the adapter out in one row, scrolled by dragging or flinging. A tap on an
 * item goes to the OnItemClickListener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
	private ListAdapter adapter;
	/**
	 * Starts true so the first measure builds the children.
	 */
	private boolean dataChanged = true;
	private int contentWidth;
	private Scroller scroller;
	private GestureDetector detector;

	/**
	 * Any adapter change marks the children for rebuilding in the next measure.
	 */
	private DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			dataChanged = true;
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Stops a running fling. Returning true lets the detector see the rest of the
				// gesture.
				scroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				// dx is the previous minus the current finger x, so dragging left gives a positive
				// dx and scrolls further right.
				scrollTo(clamp(getScrollX() + (int) dx), 0);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
				// The velocity is negated so a leftward fling increases scrollX;
				// postInvalidateOnAnimation starts the computeScroll steps.
				scroller.fling(getScrollX(), 0, (int) -vx, 0, 0, maxScroll(), 0, 0);
				postInvalidateOnAnimation();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// Adds the scroll offset because children are laid out in content coordinates.
				// Child index equals adapter position, since every item is a child.
				int x = (int) e.getX() + getScrollX();
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					if (x >= child.getLeft() && x < child.getRight()) {
						performItemClick(child, i, adapter.getItemId(i));
						break;
					}
				}
				return true;
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter mAdapter) {
		if (adapter != null) {
			adapter.unregisterDataSetObserver(observer);
		}
		adapter = mAdapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		dataChanged = true;
		// A new adapter starts at the left end.
		scrollTo(0, 0);
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (dataChanged) {
			dataChanged = false;
			// Old children are offered back as convertView by index, without regard to view type.
			View[] old = new View[getChildCount()];
			for (int i = 0; i < old.length; i++) {
				old[i] = getChildAt(i);
			}
			removeAllViewsInLayout();
			int count = adapter == null ? 0 : adapter.getCount();
			for (int i = 0; i < count; i++) {
				View child = adapter.getView(i, i < old.length ? old[i] : null, this);
				ViewGroup.LayoutParams lp = child.getLayoutParams();
				if (lp == null) {
					lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
				}
				// addViewInLayout does not request another layout, which would be wrong during
				// measure.
				addViewInLayout(child, -1, lp, true);
			}
		}

		int vertical = getPaddingTop() + getPaddingBottom();
		// Children take their natural width unless the layout params give a fixed width;
		// MATCH_PARENT and WRAP_CONTENT both fall to unspecified.
		int childWidthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int maxHeight = 0;
		contentWidth = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int lpWidth = child.getLayoutParams().width;
			child.measure(lpWidth >= 0 ? MeasureSpec.makeMeasureSpec(lpWidth, MeasureSpec.EXACTLY)
					: childWidthSpec,
					getChildMeasureSpec(heightMeasureSpec, vertical, child.getLayoutParams().height));
			contentWidth += child.getMeasuredWidth();
			maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
		}
		// resolveSize keeps the view within its parent's limit. With content 900 and an exact spec
		// of 360, the view is 360 wide and the rest is reached by scrolling.
		setMeasuredDimension(
				resolveSize(contentWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(maxHeight + vertical, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int inner = bottom - top - getPaddingTop() - getPaddingBottom();
		int x = getPaddingLeft();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Each child is centred vertically within the padded height.
			int y = getPaddingTop() + (inner - child.getMeasuredHeight()) / 2;
			child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}
		// Re-clamps the scroll when the content has shrunk below the current offset.
		scrollTo(clamp(getScrollX()), 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return detector.onTouchEvent(event);
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), 0);
			postInvalidateOnAnimation();
		}
	}

	private int maxScroll() {
		// With content 900, padding 10 on each side and a width of 400, maxScroll is 520. It is 0
		// when everything fits.
		return Math.max(0, contentWidth + getPaddingLeft() + getPaddingRight() - getWidth());
	}

	private int clamp(int x) {
		return Math.max(0, Math.min(x, maxScroll()));
	}
}
