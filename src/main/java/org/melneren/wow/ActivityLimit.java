/*
 * Lists time-limited coupons with pull-down refresh and a one-second countdown. refresh cancels
 * any pending list request and starts GetLimitCouponList. Its callback replaces the adapter's
 * rows, keeps the list in itemList and restarts the countdown handler, which calls refresh again
 * when an item expires. Tapping an item with status "e" or "s" fetches that coupon's details and
 * opens the detail activity with the coupon and status; any other status gets a toast. onDestroy
 * cancels the request, drops pending countdown messages and releases the adapter.
 */
package org.melneren.wow;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import galvorix.magi.network.http.HttpTransException;
import galvorix.magi.task.Task;
import galvorix.magi.task.TaskHandle;
import galvorix.magi.task.TaskIndicator;
import galvorix.magi.utils.DataWithCode;

import java.util.List;

import org.melneren.wow.client.CouponDetail;
import org.melneren.wow.client.CouponItem;
import org.melneren.wow.client.LimitCouponItem;
import org.melneren.wow.client.WowRsp;
import org.melneren.wow.toolbox.ImgFactory;
import org.melneren.wow.widget.AdapterLimitCouponList;

public class ActivityLimit extends ActivityPullList<LimitCouponItem> implements AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener2<ListView> {
	public AdapterLimitCouponList adapter;
	private ImgFactory factory = null;
	private TaskHandle handle;
	/**
	 * Holds the list from the last non-empty load; the handler changes the time of each item in
	 * it.
	 */
	private List<LimitCouponItem> itemList;
	
	/**
	 * Each message subtracts 1 from every item's time. An item at 1 or below is set to 0, and an
	 * item reaching 0 in this tick triggers one refresh(). A new tick is scheduled only while some
	 * item is still above 1.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			boolean isNeedCountTime = false;
			boolean isNeedRefresh = false;
			for (int i = 0; i < itemList.size(); i++) {
				LimitCouponItem Item = itemList.get(i);
				long time = Item.time;
				if (time > 1) {
					isNeedCountTime = true;
					Item.setTime(time - 1);
				} else {
					Item.setTime(Long.parseLong("0"));
					// Items expiring in this tick lead to a single refresh() after the loop.
					if (time > 0)
						isNeedRefresh = true;
				}
			}
			if (isNeedRefresh)
				refresh();
			// The adapter is notified on every tick so the displayed times move each second.
			adapter.notifyDataSetChanged();
			if (isNeedCountTime)
				handler.sendEmptyMessageDelayed(1, 1000);
			
		};
		
	};

	@Override
	public void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_pull_list);
		
		((TextView) findViewById(R.id.txt_center)).setText("限时抢");
		findViewById(R.id.txt_left).setOnClickListener(this);
		
		factory = ImgFactory.create((WowApp) getApplication());

		adapter = new AdapterLimitCouponList(this, factory);
		initPullList(adapter);
		getPullList().setOnItemClickListener(this);
		getPullList().setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
		getPullList().setRefreshing(true);
		
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		refresh();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.txt_left) {
			finish();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The pull-to-refresh list counts its header as position 0, so the first coupon arrives as
		// position 1 and maps to index 0.
		LimitCouponItem couponItem = adapter.getItem(position - 1);
		
		if("e".equals(couponItem.status) || "s".equals(couponItem.status)){
			GetCouponImformation task = new GetCouponImformation();
			task.id = couponItem.id;
			task.status = couponItem.status;
			TaskHandle handle = getManager().arrange(task);
			handle.addCallback(task);
			handle.pullTrigger();
		}else{
			toast("抢购已经结束");
		}
		
	}

	
	public void refresh() {
		// Cancelling the older request means only the latest list reaches the adapter.
		if (handle != null)
			handle.cancel();
		GetLimitCouponList task = new GetLimitCouponList();
		handle = getManager().arrange(task);
		handle.addCallback(task);
		handle.pullTrigger();
	}

	private class GetCouponImformation implements galvorix.magi.task.Callback<WowRsp>, Task<WowRsp> {

		private int id = 0;
		private String status;
		@Override
		public WowRsp perform(TaskIndicator indicator) {
			WowRsp result = null;
			try {
				result = getClient().getCouponInfo(id, 0, 0, 0, null, indicator);
			} catch (HttpTransException e) {
				indicator.report(e, getExceptionCallback());
			}
			return result;
		}

		@Override
		public void onCallback(WowRsp rsp) {
			// On success, the coupon's base item is passed to the detail screen as its toString
			// form under "coupon", together with the status saved when the task was built.
			if (rsp != null) {
				if (rsp.status() == 0) {
					CouponDetail czd = rsp.tryGetData(CouponDetail.class);
					CouponItem cb = czd.base;
					Intent intent = new Intent();
					intent.setClass(ActivityLimit.this, ActivityCouponDetail.class);
					intent.putExtra("coupon", cb.toString());
					intent.putExtra("status", status);
					startActivity(intent);
				} else {
					toast(rsp.info());
				}
			}
		}

	}

	@Override
	public void onDestroy() {
		if (handle != null)
			handle.cancel();
		// Clearing all messages stops the countdown from touching the list or adapter after
		// destruction.
		handler.removeCallbacksAndMessages(null);
		adapter.destroy();
		super.onDestroy();
	}

	private class GetLimitCouponList implements galvorix.magi.task.Callback<WowRsp>, Task<WowRsp>{

		@Override
		public WowRsp perform(TaskIndicator indicator) {
			WowRsp result = null;
			try {
				result = getClient().getLimitCouponList(indicator);
			} catch (HttpTransException e) {
				indicator.report(e, getExceptionCallback());
			}
			return result;
		}

		@Override
		public void onCallback(WowRsp rsp) {
			// The progress state and pull indicator are cleared before the result is checked, so
			// they also stop on failure or a null response.
			setInProgress(false, false);
			getPullList().onRefreshComplete();
			if (rsp != null) {
				if (rsp.status() == 0) {
					DataWithCode res = rsp.tryGetData(DataWithCode.class);
					List<LimitCouponItem> acts = res.tryToGet(List.class);
					// An empty or missing list only shows the empty text; the earlier rows,
					// itemList and any running countdown stay as they were.
					if (acts == null || acts.isEmpty())
						getPullLayout().setEmptyText("列表为空!");
					else {
						getPullLayout().hideEmpty();
						adapter.clearData();
						adapter.addItem(acts);
						adapter.notifyDataSetChanged();
						itemList = acts;

						// Pending ticks are removed before a new one is sent, so only one
						// countdown chain runs. Without this, each reload would add a chain and
						// times would drop by more than 1 per second.
						handler.removeMessages(1);
						handler.sendEmptyMessage(1);
						
					}

				} else {
					toast(rsp.info());
				}
			}
		}
		
	}

}
