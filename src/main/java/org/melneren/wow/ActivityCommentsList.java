/*
 * Shows the comments for the coupon id passed as an int "coupon" extra, and finishes when that id
 * is missing or negative. The pull list works in both directions, and each pull-up loads the next
 * page of 8 through GetCommentsList. Only one request runs at a time: handle stays set while a
 * request is in flight and is cleared in onCallback before the result goes to the base class. A
 * pull made while busy just ends the refresh indicator.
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

import java.text.SimpleDateFormat;

import org.melneren.wow.client.CommentItem;
import org.melneren.wow.client.WowClient;
import org.melneren.wow.client.WowRsp;
import org.melneren.wow.widget.ListAdapter;

public class ActivityCommentsList extends ActivityPullList<CommentItem> {
	private AdapterCommentsList adapter;
	private TaskHandle handle;
	private int couponId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		couponId = getIntent().getIntExtra("coupon", -1);
		// -1 is the default, so a missing extra also ends here.
		if (couponId < 0) {
			finish();
			return;
		}
		
		setContentView(R.layout.activity_pull_list);
		setTitleName(getString(R.string.comment));
		adapter = new AdapterCommentsList(getLayoutInflater());
		initPullList(adapter);
		getPullList().setMode(PullToRefreshBase.Mode.BOTH);
		getPullList().setRefreshing();
	}

	private static class AdapterCommentsList extends ListAdapter<CommentItem> {
		private LayoutInflater inflater;
		private SimpleDateFormat format;

		public AdapterCommentsList(LayoutInflater mInflater) {
			inflater = mInflater;
			// Shows only the day part of publishTime; the time of day is dropped.
			format = new SimpleDateFormat("yyyy-MM-dd");
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View ret = convertView;
			if (ret == null) {
				ret = inflater.inflate(R.layout.layout_detail_comment_item,
						parent, false);
			}

			CommentItem item = getItem(position);
			TextView txt;
			txt = (TextView) ret.findViewById(R.id.txt_comment_user);
			txt.setText(item.nickName);
			txt = (TextView) ret.findViewById(R.id.txt_comment_content);
			txt.setText(item.content);
			// The date is left empty when publishTime is absent.
			txt = (TextView) ret.findViewById(R.id.txt_comment_date);
			if (item.publishTime != null) {
				txt.setText(format.format(item.publishTime));
			} else {
				txt.setText("");
			}
            txt = (TextView) ret.findViewById(R.id.txt_comment_lv);
            // The level is shown with a "Vip" prefix, so lev 3 reads "Vip3".
            txt.setText("Vip"+ item.lev);
			RatingBar rating = (RatingBar) ret
					.findViewById(R.id.rating_comment);
			rating.setRating(item.score);
			return ret;
		}
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		if (handle == null) {
			handle = getManager().arrange(new GetCommentsList(getNextPage()));
			handle.addCallback(this);
			handle.pullTrigger();
		} else {
			// Ends the pull animation so it does not keep spinning while the earlier request
			// finishes.
			getPullList().onRefreshComplete();
		}
	}

	private class GetCommentsList implements Task<WowRsp> {

		private int page;

		public GetCommentsList(int page) {
			this.page = page;
		}

		@Override
		public WowRsp perform(TaskIndicator indicator) {
			WowRsp ret = null;
			try {
				WowClient client = getClient();
				ret = client.getCommentList(couponId, page, 8, indicator);
			} catch (HttpTransException e) {
				// The error goes to the indicator and null is returned.
				indicator.report(e, getExceptionCallback());
			}
			return ret;
		}
	}

	@Override
	public void onCallback(WowRsp rsp) {
		// Cleared before the base class handles the result, so the next pull can start a new
		// request.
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
