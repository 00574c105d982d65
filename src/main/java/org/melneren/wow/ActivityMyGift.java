/*
 * Shows the user's prizes in a pull list. Pull-up fetches further pages of 8 through GetMyGiftList
 * and ignores new pulls while one is loading. Tapping a prize opens the unused-coupon screen with
 * the prize's user coupon id as "ucid".
 */
package org.melneren.wow;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import galvorix.magi.network.http.HttpTransException;
import galvorix.magi.task.Task;
import galvorix.magi.task.TaskHandle;
import galvorix.magi.task.TaskIndicator;

import org.melneren.wow.client.CouponItem;
import org.melneren.wow.client.WowClient;
import org.melneren.wow.client.WowRsp;
import org.melneren.wow.toolbox.ImgFactory;
import org.melneren.wow.widget.AdapterMyGiftList;

public class ActivityMyGift extends ActivityPullList<CouponItem> 
				implements AdapterView.OnItemClickListener {

	private AdapterMyGiftList 	adapter;
	private TaskHandle taskHandle;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		LayoutInflater inflater = getLayoutInflater();
		LinearLayout root = (LinearLayout) inflater.inflate(
				R.layout.activity_mygift, null);
		setContentView(root);
		
		initView();
		
		getPullList().setRefreshing();
	}
	
	private void initView() {
		((TextView)findViewById(R.id.txt_center)).setText("我的奖品");
		findViewById(R.id.txt_left).setOnClickListener(this);

		ImgFactory.create((WowApp)getApplication());
		
		adapter = new AdapterMyGiftList(this);
		initPullList(adapter);
		getPullList().setOnItemClickListener(this);
	}
	
	/**
	 * Keeps the handle so that pull-ups are ignored while a load runs and onDestroy can cancel it.
	 */
	private void handleTask(Task<?> task) {
		taskHandle = getManager().arrange(task);
		taskHandle.addCallback(this);
		taskHandle.pullTrigger();
	}
	
	@Override
	public void onCallback(WowRsp rsp){
		// The handle is cleared before delegating so the next pull-up may start a new page.
		taskHandle = null;
		super.onCallback(rsp);
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.txt_left) {
			finish();
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The list position is one past the adapter index, so position 1 opens item 0.
		CouponItem couponItem = adapter.getItem(position - 1);
		Intent intent = new Intent();
		intent.setClass(this, ActivityUnusedCoupon.class);
		intent.putExtra("ucid", couponItem.user_coupon_id);
		startActivity(intent);
	}
	
	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		super.onPullDownToRefresh(refreshView);
	}
	
	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		// While a page is loading, a new pull-up only closes the pull gesture and sends no
		// duplicate request.
		if (taskHandle != null)
			refreshView.onRefreshComplete();
		else
			handleTask(new GetMyGiftList(getNextPage(),8));
	}
	
	@Override
	protected void onDestroy() {
		if(taskHandle!=null)
			taskHandle.cancel();
		super.onDestroy();
	}
	
	private class GetMyGiftList implements Task<WowRsp> {
	
		private int page;
		private int rows;
	
		public GetMyGiftList(int page,int rows) {
			this.page = page;
			this.rows = rows;
		}
	
		@Override
		public WowRsp perform(TaskIndicator indicator) {
			// On a transfer error the exception is reported and null is handed to onCallback.
			WowRsp rsp = null;
			try {
				WowClient client = getClient();
				rsp = client.getMyGiftList(page,rows, indicator);
			} catch (HttpTransException e) {
				indicator.report(e, getExceptionCallback());
			}
			return rsp;
		}
	}
}
