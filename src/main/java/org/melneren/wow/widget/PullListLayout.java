/*
 * Wraps a pull-to-refresh list and the empty-state text and image found in a parent view, and
 * switches the refresh mode to match the list's state. With data that can grow, the list pulls
 * from both ends. In the empty, retry and ended states it pulls only from the start. resetListView
 * ends a refresh, hides the empty views and restores both directions.
 */
package org.melneren.wow.widget;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import org.melneren.wow.R;

public class PullListLayout {

	public static final int IdPullListLayout = R.id.layout_pull_fresh_list;

	private PullToRefreshAdapterViewBase<ListView> mPullList;
	public TextView mEmpty;
	public ImageView imgEmpty;

	public PullListLayout(View parent,
			PullToRefreshBase.OnRefreshListener2<ListView> listener) {
		mPullList = (PullToRefreshAdapterViewBase<ListView>) parent
				.findViewById(R.id.list);
		mPullList.setMode(PullToRefreshBase.Mode.BOTH);
		mPullList.setOnRefreshListener(listener);
		mEmpty = (TextView) parent.findViewById(R.id.empty);
		mEmpty.setVisibility(View.GONE);
		imgEmpty = (ImageView) parent.findViewById(R.id.img_empty);
		imgEmpty.setVisibility(View.GONE);
	}

	public PullToRefreshAdapterViewBase<ListView> getPullListView() {
		return mPullList;
	}

	public ListView getRefreshableView() {
		return mPullList.getRefreshableView();
	}

	/**
	 * Returns the empty text only while it is shown, otherwise null, so a caller can tell whether
	 * a notice is on screen.
	 */
	public String getNotifyStr() {
		return mEmpty.getVisibility() == View.VISIBLE ? mEmpty.getText()
				.toString() : null;
	}

	public void setEmptyText(String txt) {
		mEmpty.setVisibility(View.VISIBLE);
		imgEmpty.setVisibility(View.VISIBLE);
		// The enabled flag is what tells this empty state from setRetryText's, which sets it to
		// true.
		mEmpty.setEnabled(false);
		mPullList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
	}

	public void setEmptyTexts(String txt) {
		mEmpty.setText(txt);
		mEmpty.setVisibility(View.VISIBLE);
		// Unlike setEmptyText, this writes the given text and keeps the image hidden.
		imgEmpty.setVisibility(View.GONE);
		mEmpty.setEnabled(false);
		mPullList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
	}

	/**
	 * 设置为只能下拉
	 */
	public void setRetryText(String txt) {
		mEmpty.setVisibility(View.VISIBLE);
		imgEmpty.setVisibility(View.VISIBLE);
		mEmpty.setEnabled(true);
		mPullList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
	}

	public void resetListView() {
		if (mEmpty != null) {
			mEmpty.setVisibility(View.GONE);
			imgEmpty.setVisibility(View.GONE);
		}
		mPullList.onRefreshComplete();
		mPullList.setMode(PullToRefreshBase.Mode.BOTH);
	}

	public void hideEmpty() {
		if (mEmpty != null) {
			mEmpty.setVisibility(View.GONE);
			imgEmpty.setVisibility(View.GONE);
		}
	}

	/**
	 * Finishes the refresh and turns off pulling from the end, leaving the empty views as they
	 * are, unlike resetListView.
	 */
	public void endListView() {
		mPullList.onRefreshComplete();
		mPullList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
	}
}
