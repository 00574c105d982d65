/*
 * Shows a paged, pull-to-refresh list of log entries from the server, eight rows per request.
 * Pulling down resets page to 1 and falls through to the pull-up path, which starts a GetLogTask
 * that reads the shared page field. onCallback clears the adapter on page 1, appends the rows and
 * advances page only while more remain. The list mode switches between both directions and
 * start-only so pull-up stops once everything is loaded, and an empty-state text shows errors or a
 * no-data message.
 */
package org.melneren.wow;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshStickyList;

import galvorix.magi.network.http.HttpTransException;
import galvorix.magi.task.Callback;
import galvorix.magi.task.Task;
import galvorix.magi.task.TaskHandle;
import galvorix.magi.task.TaskIndicator;
import galvorix.magi.utils.DataWithCode;

import java.util.List;

import org.melneren.wow.client.WowRsp;
import org.melneren.wow.widget.WomiLogAdapter;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView.OnStickyHeaderOffsetChangedListener;

/**
 * womi消费明细
 */
public class ActivityWomiLog extends ActivityBase implements
		OnRefreshListener2<StickyListHeadersListView>, OnClickListener, Callback<WowRsp>,
		 OnStickyHeaderOffsetChangedListener {
	/**
	 * Page size; a full page of 8 rows is also the sign that more may follow.
	 */
	private static final int RowsPerPage = 8;

	private TextView txtEmpty;
	private TextView womitxt, jifentxt;

	private PullToRefreshStickyList stickyList;
	private WomiLogAdapter adapter;
	private TaskHandle handle;

	private int page = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_womi_log);

		findViewById(R.id.txt_left).setOnClickListener(this);
		// The header title is set through this reference before the field is pointed at the
		// empty-state view below.
		txtEmpty = (TextView) findViewById(R.id.txt_center);
		txtEmpty.setText(R.string.wode_other_womi_pay_log);
		womitxt = (TextView) findViewById(R.id.txt_womi_log);
		womitxt.setOnClickListener(this);
		jifentxt = (TextView) findViewById(R.id.txt_jifen_log);
		jifentxt.setOnClickListener(this);
		txtEmpty = (TextView) findViewById(R.id.txt_empty);

		stickyList = (PullToRefreshStickyList) findViewById(R.id.sticky_list);
		stickyList.getRefreshableView().setDivider(null);
		// BOTH lets pull-down reload from page 1 and pull-up fetch the next page.
		stickyList.setMode(Mode.BOTH);
		stickyList.setOnRefreshListener(this);
		stickyList.getRefreshableView().setDrawingListUnderStickyHeader(false);
		stickyList.getRefreshableView().setOnStickyHeaderOffsetChangedListener(this);

		adapter = new WomiLogAdapter(getApplicationContext());
		stickyList.setAdapter(adapter);

		stickyList.setRefreshing();
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<StickyListHeadersListView> refreshView) {
		// Restarting at page 1 makes onCallback clear the adapter before adding rows.
		page = 1;
		txtEmpty.setVisibility(View.GONE);
		onPullUpToRefresh(refreshView);
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<StickyListHeadersListView> refreshView) {
		// Each pull replaces handle, so onDestroy cancels only the latest task.
		handle = getManager().arrange(new GetLogTask());
		handle.addCallback(this);
		handle.pullTrigger();
	}

	@Override
	public void onClick(View v) {
		int vid = v.getId();
		if (vid == R.id.txt_left) {
			finish();
		} else if (vid == R.id.txt_womi_log) {
			womitxt.setTextColor(getResources().getColor(R.color.white));
			womitxt.setBackground(getResources().getDrawable(R.drawable.bg_white_btn_pressed));
			jifentxt.setTextColor(getResources().getColor(R.color.main_pink));
			jifentxt.setBackground(getResources().getDrawable(R.drawable.bg_white_btn_normal));
		} else if (vid == R.id.txt_jifen_log) {
			jifentxt.setTextColor(getResources().getColor(R.color.white));
			jifentxt.setBackground(getResources().getDrawable(R.drawable.bg_white_btn_pressed));
			womitxt.setTextColor(getResources().getColor(R.color.main_pink));
			womitxt.setBackground(getResources().getDrawable(R.drawable.bg_white_btn_normal));
		}
	}

	private void setEmptyText(String txt) {
		txtEmpty.setText(txt);
		txtEmpty.setVisibility(View.VISIBLE);
		// Start-only mode disables pull-up so no further pages are requested.
		stickyList.setMode(Mode.PULL_FROM_START);
	}

	@Override
	public void onCallback(WowRsp rsp) {
		stickyList.onRefreshComplete();
		// -1: no response, 0: ok, 1: error reported by the server
		int status = rsp == null ? -1 : rsp.status();
		if (status == 0) {
			// res.code is compared with the number of loaded rows as a total count.
			DataWithCode res = rsp.tryGetData(DataWithCode.class);
			if (page == 1) {
				adapter.clearData();
			}
			List items = res.tryToGet(List.class);
			adapter.addItem(items);
			// Example: code 20, page 1 returns 8 rows, so the count 8 < 20 and page becomes 2;
			// page 3 returns 4 rows, so loading stops there.
			if (adapter.getCount() < res.code && (items != null && items.size() >= RowsPerPage)) {
				stickyList.setMode(Mode.BOTH);
				page++;
			} else {
				if (adapter.getCount() == 0) {
					setEmptyText(getString(R.string.no_log));
				} else {
					stickyList.setMode(Mode.PULL_FROM_START);
				}
			}
			adapter.notifyDataSetChanged();
		} else {
			// A failure with nothing loaded shows the server message, or a retry hint when there
			// was no response; later failures keep the list and toast only server errors.
			if (page == 1 && adapter.getCount() == 0) {
				if (status == 1) {
					setEmptyText(rsp.info());
				} else {
					setEmptyText(getString(R.string.pull_retry));
				}
			} else {
				if (status == 1) {
					toast(rsp.info());
				}
			}
		}
	}

	private class GetLogTask implements Task<WowRsp> {
		@Override
		public WowRsp perform(TaskIndicator myIndicator) {
			WowRsp rsp = null;
			try {
				// page is read when the task runs, so it holds the value set by the last
				// onCallback or pull-down.
				rsp = getClient().womiLog(page, RowsPerPage, myIndicator);

			} catch (HttpTransException e) {
				myIndicator.report(e, getExceptionCallback());
				rsp = null;
			}
			return rsp;
		}
	}

	@Override
	public void onStickyHeaderOffsetChanged(StickyListHeadersListView l, View header, int offset) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Fades the header with its offset: 0 leaves it opaque, and an offset equal to its
			// height makes it fully transparent.
			header.setAlpha(1 - (float) offset / header.getMeasuredHeight());
		}
	}

	@Override
	protected void onDestroy() {
		if (handle != null) {
			// Cancels the last load so its callback doesn't reach a destroyed screen.
			handle.cancel();
		}
		super.onDestroy();
	}

}
