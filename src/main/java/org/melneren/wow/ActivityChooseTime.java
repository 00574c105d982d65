/*
 * Lets the user pick a pickup time for store sid. Pulling down arranges a GetTimeList task whose
 * response goes to this activity as its callback. Tapping a row returns that time string under
 * "name" with result code 1. The result starts at 0, so leaving without a pick reports 0 to the
 * caller.
 */
package org.melneren.wow;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import galvorix.magi.network.http.HttpTransException;
import galvorix.magi.task.Task;
import galvorix.magi.task.TaskHandle;
import galvorix.magi.task.TaskIndicator;

import org.melneren.wow.client.WowClient;
import org.melneren.wow.client.WowRsp;
import org.melneren.wow.widget.ListAdapter;

public class ActivityChooseTime extends ActivityPullList<String> implements
		AdapterView.OnItemClickListener {

	private MyAdapter adapter;
	private int sid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sid = getIntent().getIntExtra("sid", 0);
		setContentView(R.layout.activity_choose_time);
		setResult(0);

		adapter = new MyAdapter(this);
		initPullList(adapter);
		getPullList().setOnItemClickListener(this);
		getPullList().getRefreshableView()
				.setVerticalScrollBarEnabled(false);
		getPullList().setRefreshing();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent=new Intent();
		// The position passed in counts the pull list's header row, so one is subtracted to index
		// the adapter.
		intent.putExtra("name", adapter.getItem(position-1));
		setResult(1,intent);
		finish();
	}

	private class MyAdapter extends ListAdapter<String> {
		private LayoutInflater inflater;

		MyAdapter(ActivityChooseTime ac) {
			inflater = ac.getLayoutInflater();
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			// A recycled row is reused as the TextView; otherwise a new one is inflated from
			// layout_choose_item with no parent.
			TextView view = (TextView) (v == null ? inflater.inflate(
					R.layout.layout_choose_item, null) : v);
			view.setText(getItem(position));
			view.setBackground(getResources().getDrawable(R.drawable.bg_gray_line));
			view.setPadding(5, 10, 5, 10);
			return view;
		}
	}

	private class GetTimeList implements Task<WowRsp> {

		private int sid;

		public GetTimeList(int sid) {
			this.sid = sid;
		}

		@Override
		public WowRsp perform(TaskIndicator indicator) {
			WowRsp resp=null;
			try {
				WowClient client = getClient();
				resp= client.getTimeList(sid, indicator);
			} catch (HttpTransException e) {
				// A network failure is reported through the exception callback, and null is handed
				// on as the response.
				indicator.report(e, getExceptionCallback());
			}
			return resp;
		}

	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		// Each pull arranges a fresh task for the sid read in onCreate, with the activity itself
		// registered as the callback.
		GetTimeList task = new GetTimeList(sid);
		TaskHandle handle = getManager().arrange(task);
		handle.addCallback(this);
		handle.pullTrigger();
	}

}
