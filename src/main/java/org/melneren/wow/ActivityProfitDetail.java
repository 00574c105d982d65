/*
 * Lists earnings log entries for the id in the "bid" intent extra in a pull-to-refresh list. The
 * class reuses ActivityPullList's layout wiring but starts GetLogList from onPullUpToRefresh with
 * its own callback, so the base class's paging logic is bypassed. Each successful load replaces
 * the adapter data with the whole returned list and sets the title from the first entry's
 * nickname.
 */
package org.melneren.wow;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import galvorix.magi.network.http.HttpTransException;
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

public class ActivityProfitDetail extends ActivityPullList<WorthItem> {

	/**
	 * Serves as its own callback, so results replace the adapter data instead of going through the
	 * base class's page-append handling.
	 */
	private class GetLogList implements galvorix.magi.task.Callback<WowRsp>, Task<WowRsp>{

		private String bid;
		
		public GetLogList(String bid){
			this.bid = bid;
		}
		
		@Override
		public WowRsp perform(TaskIndicator indicator) {
			WowRsp rsp = null;
			try {
				rsp = getClient().getLogList(indicator, bid);
			} catch (JSONException e) {
				e.printStackTrace();
			}catch (HttpTransException e) {
				indicator.report(e, getExceptionCallback());
			}
			return rsp;
		}

		@Override
		public void onCallback(WowRsp rsp) {
			// Refresh and progress end before the response is checked, so failed and null
			// responses also stop the spinner.
			setInProgress(false, false);
			getPullList().onRefreshComplete();
			if(rsp != null){
				if(rsp.status() == 0 ){
					List<WorthItem> acts = rsp.tryGetData(List.class);
					if (acts == null || acts.isEmpty()){
						getPullLayout().setEmptyText("列表为空!");
					} else{
						getPullLayout().hideEmpty();
						// The adapter keeps a reference to acts, not a copy. The title reads
						// acts.get(0), which is safe only because the empty case is handled above.
						adapter.setData(acts);
						adapter.notifyDataSetChanged();
						((TextView)ActivityProfitDetail.this.findViewById(R.id.txt_center)).setText("身价变动(" + acts.get(0).user_nick + ")");
					}
				}
				else{
					toast(rsp.info());
				}
			}// end if(rsp != null)
		}

	}
	
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pull_list);
		((TextView)findViewById(R.id.txt_center)).setText("收益详情");
		findViewById(R.id.txt_left).setOnClickListener(this);
		// The same adapter is handed to initPullList, so the base class's getAdapter and this
		// field refer to one object.
		adapter = new ActPagerAdapter(this);
		initPullList(adapter);
		getPullList().setRefreshing(true);
	}
	
	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		// bid is read from the intent on every pull; a pull-down also ends up here through the
		// base class's onPullDownToRefresh.
		GetLogList task = new GetLogList(getIntent().getStringExtra("bid"));
		TaskHandle handle = getManager().arrange(task);
		handle.addCallback(task);
		handle.pullTrigger();
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.txt_left){
			finish();
		}
	}
	
	private class ActPagerAdapter extends ListAdapter<WorthItem> {

		private LayoutInflater mInflater;
		/**
		 * Null until setData runs; getCount then reports 0, and getItem returns null.
		 */
		private List<WorthItem> mData;

		public ActPagerAdapter(ActivityBase context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return (mData != null ? mData.size() : 0);
		}

		@Override
		public WorthItem getItem(int position) {
			return (mData != null ? mData.get(position) : null);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("SimpleDateFormat")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = mInflater.inflate(R.layout.adapter_worth, parent,
						false);
			TextView name = (TextView) convertView.findViewById(R.id.tv_nickname);
			TextView time = (TextView) convertView.findViewById(R.id.tv_changetime);
			TextView num = (TextView) convertView.findViewById(R.id.tv_changenum);
			
			WorthItem item = getItem(position);
			name.setText(item.remark);
			// time holds epoch seconds as text, so it is scaled to milliseconds: "1500000000"
			// becomes 1500000000000 ms for Date.
			long t = Long.parseLong(item.time);
			Date date = new Date(t*1000); 
	        // A new formatter is built for each row, and it uses the device's default time zone.
	        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");     
	        String tstr = df.format(date); 
			time.setText(tstr);
			num.setText("收益：+" + item.employ_womi);

			return convertView;
		}

		@Override
		public void setData(List<WorthItem> list) {
			mData = list;
		}

	}
	
	private ActPagerAdapter adapter;
}
