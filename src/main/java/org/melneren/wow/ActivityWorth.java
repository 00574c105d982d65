/*
 * Shows a pull-to-refresh list of worth-change records fetched from the client. onCreate builds
 * the list around its adapter and puts it into the refreshing state. The pull-up handler queues a
 * GetWorthList task on the manager. The task's perform runs the request, and its onCallback ends
 * the refresh and hands the rows to the adapter. The adapter keeps that list and renders each
 * row's remark, timestamp and signed amount.
 */
package org.melneren.wow;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import galvorix.magi.network.http.HttpTransException;
import galvorix.magi.task.Callback;
import galvorix.magi.task.Task;
import galvorix.magi.task.TaskHandle;
import galvorix.magi.task.TaskIndicator;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.melneren.wow.client.WorthItem;
import org.melneren.wow.client.WowRsp;
import org.melneren.wow.widget.ListAdapter;
import org.json.JSONException;

public class ActivityWorth extends ActivityPullList<WorthItem> {
	/**
	 * Created in onCreate and later given new data by the task callback, so it must exist before
	 * any callback runs.
	 */
	private ActPagerAdapter adapter;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pull_list);
		
		((TextView) this.findViewById(R.id.txt_center)).setText("身价变动");
		this.findViewById(R.id.txt_left).setOnClickListener(this);
		
		adapter = new ActPagerAdapter(this);
		initPullList(adapter);
		// Shows the list as refreshing straight away, before any data has arrived.
		getPullList().setRefreshing(true);

	}
	
	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		GetWorthList task = new GetWorthList();
		// One object serves as both the work and its callback: arrange queues perform, addCallback
		// registers onCallback for its result, and the callback is added before the trigger is
		// pulled.
		TaskHandle handle = getManager().arrange(task);
		handle.addCallback(task);
		handle.pullTrigger();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.txt_left) {
			finish();
		}

	}
	
	private class GetWorthList implements Callback<WowRsp>, Task<WowRsp> {

		@Override
		public WowRsp perform(TaskIndicator indicator) {
			WowRsp rsp = null;

			try {
				rsp = getClient().getWorthList(indicator);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (HttpTransException e) {
				// Transport errors go to the shared exception callback through the indicator and
				// yield a null result, which onCallback leaves alone.
				indicator.report(e, getExceptionCallback());
				return ((WowRsp) null);
			}
			return rsp;
		}

		@Override
		public void onCallback(WowRsp rsp) {
			// Both indicators are cleared before the response is examined, so a null or failed
			// result still stops the refresh spinner.
			setInProgress(false, false);
			getPullList().onRefreshComplete();

			if (rsp != null) {
				// Status 0 counts as success; any other status only shows the server's info text
				// as a toast.
				if (rsp.status() == 0) {
					List<WorthItem> acts = rsp.tryGetData(List.class);
					if ((acts != null) && (!acts.isEmpty())) {
						getPullLayout().hideEmpty();
						adapter.setData(acts);
						adapter.notifyDataSetChanged();
					}
					else {
						// An empty or missing list keeps whatever rows the adapter already had and
						// only sets the empty-view text.
						getPullLayout().setEmptyText("列表为空!");
					}
				}
				else {
					toast(rsp.info());
				}
			}

			
		}

	}
	
	private class ActPagerAdapter extends ListAdapter<WorthItem> {

		private LayoutInflater mInflater;
		private List<WorthItem> mData;

		public ActPagerAdapter(ActivityBase context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// Before setData is called the list reports zero rows, so no row is requested from
			// getView.
			return ((mData != null) ? (mData.size()) : (0));
		}

		@Override
		public WorthItem getItem(int position) {
			return ((mData != null) ? (mData.get(position)) : (null));
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused, and a new row is inflated only when none is offered.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.adapter_worth, parent, false);
			}

			TextView name = ((TextView) convertView.findViewById(R.id.tv_nickname));
			TextView time = ((TextView) convertView.findViewById(R.id.tv_changetime));
			TextView num = ((TextView) convertView.findViewById(R.id.tv_changenum));
			
			WorthItem item = getItem(position);

			name.setText(item.remark);
			// time holds seconds since the epoch as a decimal string and is scaled to milliseconds
			// for Date, so "1500000000" becomes 1500000000000 ms.
			long t = Long.parseLong(item.time);
			Date date = new Date(t * 1000);
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String tstr = df.format(date);
			time.setText(tstr);
			
			// Amounts that already begin with a minus are shown as they are, and all others get an
			// explicit plus, so "5" shows as +5 and "-5" as -5.
			if(item.employ_womi.substring(0,1).equals("-")){
				num.setText("身价："+item.employ_womi);
			}else {
				num.setText("身价：+"+item.employ_womi);
			}
				
			

			return (convertView);
		}

		@Override
		public void setData(List<WorthItem> list) {
			// Keeps the caller's list reference; the caller must then call notifyDataSetChanged,
			// as onCallback does.
			mData = list;
		}

	}


}
