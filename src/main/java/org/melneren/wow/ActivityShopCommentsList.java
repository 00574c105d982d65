/*
 * Lists a shop branch's comments in pages, with pulling enabled in both directions. Each page is
 * fetched on a worker through the task manager. A pull up starts a fetch for getNextPage only
 * while no fetch is pending, which the handle field tracks. The result reaches the inherited
 * onCallback after the handle is cleared, and onDestroy cancels any fetch still pending.
 */
package org.melneren.wow;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import galvorix.magi.network.http.HttpTransException;
import galvorix.magi.task.Task;
import galvorix.magi.task.TaskHandle;
import galvorix.magi.task.TaskIndicator;
import galvorix.magi.utils.DataWithCode;

import java.text.SimpleDateFormat;

import org.melneren.wow.client.ShopCommentItem;
import org.melneren.wow.client.WowRsp;
import org.melneren.wow.widget.ListAdapter;

/**
 * Paged list of comments for the shop branch id passed in the "bid" int extra.
 */
public class ActivityShopCommentsList extends ActivityPullList<ShopCommentItem> {
	private TaskHandle handle;
	private int bid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		bid = getIntent().getIntExtra("bid", -1);
		// A missing bid reads as -1, and the screen closes before any layout is set.
		if (bid < 0) {
			finish();
			return;
		}

		setContentView(R.layout.activity_pull_list);
		setTitleName(getString(R.string.comment));
		initPullList(new AdapterShopComments(getLayoutInflater()));
		getPullList().setMode(PullToRefreshBase.Mode.BOTH);
		getPullList().setRefreshing();
	}

	private static class AdapterShopComments extends ListAdapter<ShopCommentItem> {
		private LayoutInflater inflater;
		private SimpleDateFormat format;

		public AdapterShopComments(LayoutInflater mInflater) {
			inflater = mInflater;
			// One formatter per adapter, used only from getView on the UI thread.
			format = new SimpleDateFormat("yyyy-MM-dd");
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View ret = convertView;
			// A recycled row is reused and every field is set again, so nothing is left over from
			// an earlier item.
			if (ret == null) {
				ret = inflater.inflate(R.layout.layout_comment_item, parent, false);
			}

			ShopCommentItem item = getItem(position);
			TextView txt;
			txt = (TextView) ret.findViewById(R.id.txt_comment_user);
			txt.setText(item.comment_name);
			txt = (TextView) ret.findViewById(R.id.txt_comment_level);
			// For example, lev 3 shows "Vip3".
			txt.setText("Vip" + item.lev);
			txt = (TextView) ret.findViewById(R.id.txt_comment_content);
			txt.setText(item.content);
			txt = (TextView) ret.findViewById(R.id.txt_comment_time);
			// A null add_time shows empty text instead of reaching format.
			txt.setText(item.add_time == null ? "" : format.format(item.add_time));
			txt = (TextView) ret.findViewById(R.id.txt_comment_coupon);
			txt.setText(item.coupon_name);
			RatingBar rating = (RatingBar) ret.findViewById(R.id.rating_comment_score);
			rating.setRating(item.score);
			return ret;
		}
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		if (handle == null) {
			handle = getManager().arrange(new GetShopComments(getNextPage()));
			handle.addCallback(this);
			handle.pullTrigger();
		} else {
			// While a fetch is pending, a new pull only ends the refresh indicator, so the same
			// page isn't requested twice.
			getPullList().onRefreshComplete();
		}
	}

	private class GetShopComments implements Task<WowRsp> {
		private int page;

		public GetShopComments(int page) {
			this.page = page;
		}

		@Override
		public WowRsp perform(TaskIndicator indicator) {
			// Stays null on a transfer error, and that null is what the inherited callback
			// receives.
			WowRsp ret = null;
			try {
				ret = getClient().getShopCommentList(bid, page, getRowsPerPage(), indicator);
				// The code is this page's row count, not a total; -1 lets ActivityPullList page on
				// until a short page.
				if (ret.status() == 0) {
					ret.tryGetData(DataWithCode.class).code = -1;
				}
			} catch (HttpTransException e) {
				// Shown on the UI thread unless the fetch was cancelled by then.
				indicator.report(e, getExceptionCallback());
			}
			return ret;
		}
	}

	@Override
	public void onCallback(WowRsp rsp) {
		// Cleared first so the next pull can fetch.
		handle = null;
		super.onCallback(rsp);
	}

	@Override
	protected void onDestroy() {
		if (handle != null) {
			handle.cancel();
		}
		super.onDestroy();
	}
}
