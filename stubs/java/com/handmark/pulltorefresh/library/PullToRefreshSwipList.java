/*
 * Stand-in for PullToRefreshSwipList, an addition to PullToRefresh that the served 2.1.1 lacks: a pull to
 * refresh SwipeListView. Like PullToRefreshListView's list it holds one header row, so list positions
 * count it (the callers take position - 1 as the adapter index).
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.fortysevendeg.swipelistview.SwipeListView;

public class PullToRefreshSwipList extends PullToRefreshAdapterViewBase<SwipeListView> {

	public PullToRefreshSwipList(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public final Orientation getPullToRefreshScrollDirection() {
		return Orientation.VERTICAL;
	}

	@Override
	protected SwipeListView createRefreshableView(Context context, AttributeSet attrs) {
		SwipeListView list = new SwipeListView(context, attrs);
		list.setId(android.R.id.list);
		list.addHeaderView(new FrameLayout(context), null, false);
		return list;
	}
}
