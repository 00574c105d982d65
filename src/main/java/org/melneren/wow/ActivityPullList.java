/*
 * Provides a base activity for paged pull-to-refresh lists. A subclass calls initPullList after
 * setContentView, then starts a request in onPullUpToRefresh using getNextPage and getRowsPerPage,
 * with this activity as the callback. onCallback clears the rows on page 1, appends the new items,
 * and either advances the page with pull-up enabled, or marks the list finished or empty. A
 * pull-down resets the page to 1 and delegates to onPullUpToRefresh.
 */
package org.melneren.wow;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import galvorix.magi.utils.DataWithCode;

import java.util.List;

import org.melneren.wow.client.WowRsp;
import org.melneren.wow.widget.ListAdapter;
import org.melneren.wow.widget.PullListLayout;

public class ActivityPullList<T> extends ActivityBase implements PullToRefreshBase.OnRefreshListener2<ListView>,
		View.OnClickListener, galvorix.magi.task.Callback<WowRsp> {
	protected static final int DefaultRowsPerPage = 8;

	private PullListLayout pullList;

	/**
	 * The 1-based page for the next request; it advances only after a full page arrives with more
	 * items still expected.
	 */
	private int page = 1;
	private int rows = DefaultRowsPerPage;
	private String emptyNotify = "列表为空";



	/**
	 * Looks up txt_left and layout_pull_fresh_list, so it must run after setContentView with a
	 * layout that contains both.
	 */
	protected void initPullList(ListAdapter<T> mAdapter) {
		findViewById(R.id.txt_left).setOnClickListener(this);

		pullList = new PullListLayout(findViewById(R.id.layout_pull_fresh_list), this);
		pullList.getRefreshableView().setDivider(getResources().getDrawable(R.drawable.bg_gray_line));

		adapter = mAdapter;
		pullList.getPullListView().setAdapter(adapter);
	}

	protected void setEmptyNotifyStr(String str) {
		emptyNotify = str;
	}

	protected String getEmptyNotifyStr() {
		return emptyNotify;
	}

	protected ListAdapter<T> getAdapter() {
		return adapter;
	}

	protected PullListLayout getPullLayout() {
		return pullList;
	}

	protected PullToRefreshAdapterViewBase<ListView> getPullList() {
		return pullList.getPullListView();
	}

	protected void setTitleName(final String title) {
		((TextView) findViewById(R.id.txt_center)).setText(title);
	}

	protected void setNextPage(int mPage) {
		page = mPage;
	}

	protected int getNextPage() {
		return page;
	}

	protected int getRowsPerPage() {
		return rows;
	}

	protected void setRowsPerPage(int mRows) {
		rows = mRows;
	}

	protected void onEmptyData(String notify) {
		pullList.setEmptyText(notify);
	}

	@Override
	public void onCallback(WowRsp rsp) {
		pullList.getPullListView().onRefreshComplete();

		// A null response maps to -1, which is handled like any failure status other than 1.
		int status = (rsp == null) ? -1 : rsp.status();
		if (status == 0) {
			DataWithCode res = rsp.tryGetData(DataWithCode.class);
			if (page == 1) {
				adapter.clearData();
			}
			List<T> items = res.tryToGet(List.class);
			adapter.addItem(items);
			// code holds the total count, -1 when unknown
			if ((res.code != -1 && adapter.getCount() >= res.code)
					|| items == null || items.size() < rows) {

				// Reached when the known total has been loaded or a short page arrives. For
				// example, with rows 8 and 5 items returned, pull-up is switched off, or the empty
				// text is shown if nothing was loaded at all.
				if (adapter.getCount() == 0) {
					onEmptyData(emptyNotify);
				} else {
					pullList.getPullListView().setMode(PullToRefreshBase.Mode.PULL_FROM_START);
				}
			} else {
				// A full page arrived and more are expected: with rows 8, total 20 and 8 loaded,
				// pull-up stays on and the next request asks for page 2.
				pullList.getPullListView().setMode(PullToRefreshBase.Mode.BOTH);
				page++;
			}
			adapter.notifyDataSetChanged();
		} else if (page == 1 && adapter.getCount() == 0) {
			if (status == 1) {
				onEmptyData(rsp.info());
			} else {
				onEmptyData(this.getString(R.string.pull_retry));
			}
		} else if (status == 1) {
			this.toast(rsp.info());
		}
	}

	protected void removeEmptyNotify() {
		pullList.hideEmpty();
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		// The page is reset before delegating, so the subclass's request fetches from the first
		// page and onCallback clears the old rows.
		page = 1;
		removeEmptyNotify();
		this.onPullUpToRefresh(refreshView);
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.txt_left) {
			finish();
		}
	}

	private ListAdapter<T> adapter;
}
