/*
 * Lists flash-sale coupons in a pull-to-refresh list with sticky headers and a per-second
 * countdown on each item. Every load runs GetLimitCouponList; onCallback replaces the adapter's
 * data, keeps the list in itemList and restarts the countdown, which the Handler drives with
 * message 1. When an item's countdown reaches its end, the Handler starts a fresh load through the
 * same callback. Tapping a row in status "e" or "s" fetches that coupon's details and opens the
 * detail page, and each sticky header fades as it scrolls off.
 */
package org.melneren.wow;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshStickyList;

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
import org.melneren.wow.widget.FlaseSaleAdapter;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * 限时抢购界面
 */
public class ActivityFlashSale extends ActivityBase implements PullToRefreshBase.OnRefreshListener2<StickyListHeadersListView>, View.OnClickListener, galvorix.magi.task.Callback<WowRsp>, StickyListHeadersListView.OnStickyHeaderOffsetChangedListener,
		AdapterView.OnItemClickListener {
	private PullToRefreshStickyList stickyList;
	private ImgFactory factory;
	private FlaseSaleAdapter adapter;
	private TextView txtEmpty;
	private TaskHandle handle;
	/**
	 * The list last handed to the adapter; the countdown handler decrements each item's time in
	 * place.
	 */
	private List<LimitCouponItem> itemList;
	/**
	 * 计时器
	 */
	private Handler handler = new Handler() {
		// Each message 1 is one second of countdown. Times above 1 drop by one and keep the timer
		// going, a time of 1 becomes 0 and starts a fresh list load, and anything lower is set to
		// 0. Example: times 3 and 0 tick to 2, then 1, then 0 with a reload, and the timer stops
		// because no time stayed above 1.
		public void handleMessage(Message msg) {
			boolean isNeedCountTime = false;
			if (itemList != null) {
				for (int i = 0; i < itemList.size(); i++) {
					LimitCouponItem goods = itemList.get(i);
					long time = goods.time;
					if (time > 1) {
						isNeedCountTime = true;
						goods.setTime(time - 1);
					} else if (time == 1) {
						goods.setTime(Long.parseLong("0"));
						// Any earlier load is cancelled before this one is arranged, since handle
						// keeps only the latest.
						if (handle != null) {
							handle.cancel();
						}
						// 倒计时结束，重新获取列表
						Task<WowRsp> task = new GetLimitCouponList();
						handle = getManager().arrange(task);
						handle.addCallback(ActivityFlashSale.this);
						handle.pullTrigger();
					} else {
						goods.setTime(0);
					}
				}
			}
			adapter.notifyDataSetChanged();
			// The timer reschedules itself only while some item still has more than one second
			// left; onCallback restarts it after each load.
			if (isNeedCountTime) {
				handler.sendEmptyMessageDelayed(1, 1000);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reuses the log screen layout: its title is set here and its two log tabs are hidden.
		setContentView(R.layout.activity_womi_log);
		factory = ImgFactory.create(((WowApp) getApplication()));
		findViewById(R.id.txt_left).setOnClickListener(this);
		// txtEmpty first points at the title to set it, then at the empty-list label.
		txtEmpty = (TextView) findViewById(R.id.txt_center);
		txtEmpty.setText("限时抢");
		findViewById(R.id.txt_womi_log).setVisibility(View.GONE);
		findViewById(R.id.txt_jifen_log).setVisibility(View.GONE);
		txtEmpty = (TextView) findViewById(R.id.txt_empty);
		stickyList = (PullToRefreshStickyList) findViewById(R.id.sticky_list);
		stickyList.getRefreshableView().setDivider(null);
		// Only pull-down is enabled; the whole list comes back in one response, so there is no
		// paging.
		stickyList.setMode(Mode.PULL_FROM_START);
		stickyList.setOnRefreshListener(this);
		// 不在Header后面绘制列表
		stickyList.getRefreshableView().setDrawingListUnderStickyHeader(false);
		// 这个函数相当于自己实现滚动过程中动态修改Header，监听offset实时改变
		stickyList.getRefreshableView().setOnStickyHeaderOffsetChangedListener(this);

		adapter = new FlaseSaleAdapter(getApplicationContext(), factory);
		stickyList.setOnItemClickListener(this);
		stickyList.setAdapter(adapter);
		stickyList.setRefreshing();
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<StickyListHeadersListView> refreshView) {
		txtEmpty.setVisibility(View.GONE);
		// Both pull directions run the same full reload.
		onPullUpToRefresh(refreshView);
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<StickyListHeadersListView> refreshView) {
		Task<WowRsp> task = new GetLimitCouponList();
		handle = getManager().arrange(task);
		handle.addCallback(this);
		handle.pullTrigger();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.txt_left) {
			finish();
		}
	}

	private void setEmptyText(String txt) {
		txtEmpty.setText(txt);
		txtEmpty.setVisibility(View.VISIBLE);
		stickyList.setMode(Mode.PULL_FROM_START);
	}

	@Override
	public void onCallback(WowRsp rsp) {
		stickyList.onRefreshComplete();
		int status = rsp == null ? -1 : rsp.status();
		if (status == 0) {
			DataWithCode res = rsp.tryGetData(DataWithCode.class);
			@SuppressWarnings("unchecked")
			List<LimitCouponItem> items = res.tryToGet(List.class);
			// Each response replaces the whole list rather than appending to it.
			adapter.clearData();
			adapter.addItem(items);
			if (adapter.getCount() == 0) {
				setEmptyText(getString(R.string.no_log));
			}
			itemList = items;
			// 让计时器执行动画效果
			handler.removeMessages(1);
			// Removing pending ticks before sending a new one keeps a single countdown chain;
			// without it, every reload would add a chain and the times would drop more than once
			// per second.
			handler.sendEmptyMessage(1);
			adapter.notifyDataSetChanged();
		} else {
			// A failure shows a message in place of the list only when the list is empty;
			// otherwise a status-1 message is toasted and the old rows stay.
			if (adapter.getCount() == 0) {
				if (status == 1) {
					setEmptyText(rsp.info());
				} else {
					setEmptyText(this.getString(R.string.pull_retry));
				}
			} else if (status == 1) {
				toast(rsp.info());
			}

		}
	}

	/**
	 * 更改HEADER的透明度
	 */
	@SuppressLint("NewApi")
	@Override
	public void onStickyHeaderOffsetChanged(StickyListHeadersListView l, View header, int offset) {
		// View.setAlpha exists from Honeycomb on, so older devices keep the header opaque. Alpha
		// falls linearly with the offset: an offset of 30 on a 120-pixel header gives 0.75.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			float alpha = 1.0f - (float) offset / header.getMeasuredHeight();
			header.setAlpha(alpha);
		}
	}

	@Override
	protected void onDestroy() {
		// 在此判断是否为NULL，防止进入页面之后没有数据时候，退出handle为NULL
		if (handle != null) {
			handle.cancel();
		}
		// Stops the countdown so that no tick runs after the screen is gone.
		handler.removeMessages(1);
		super.onDestroy();
	}

	private class GetLimitCouponList implements Task<WowRsp> {

		@Override
		public WowRsp perform(TaskIndicator indicator) {
			WowRsp rsp = null;
			try
			{
				rsp = getClient().getLimitCouponList(indicator);
			} catch (HttpTransException httpEx)
			{
				indicator.report(httpEx, getExceptionCallback());
			}
			return rsp;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// List positions run one ahead of adapter indexes, hence position - 1.
		LimitCouponItem item = adapter.getItem(position - 1);
		String status = item.status;
		// Only rows with status "e" or "s" load their details; any other status just shows a toast
		// saying the sale has ended.
		if ("e".equals(status) || "s".equals(status)) {
			GetCouponImformation task = new GetCouponImformation();
			task.id = item.id;
			task.status = item.status;
			TaskHandle handle = getManager().arrange(task);
			handle.addCallback(task);
			handle.pullTrigger();
		} else {
			toast("抢购已经结束");
		}

	}

	/**
	 * 获取优惠券信息
	 */
	private class GetCouponImformation implements galvorix.magi.task.Callback<WowRsp>, Task<WowRsp> {
		/**
		 * Set by onItemClick before the task is arranged; status is passed through to the detail
		 * page unchanged.
		 */
		private int id;
		private String status;

		@Override
		public WowRsp perform(TaskIndicator indicator) {
			WowRsp rsp = null;
			try
			{
				rsp = getClient().getCouponInfo(id, 0, 0, 0, null, indicator);
			} catch (HttpTransException httpEx)
			{
				indicator.report(httpEx, getExceptionCallback());
			}
			return rsp;
		}

		@Override
		public void onCallback(WowRsp rsp) {
			if (rsp != null) {
				// On success, the detail's base coupon goes to the detail page as a string extra;
				// a null response shows nothing here because perform already reported the error.
				if (rsp.status() == 0) {
					CouponDetail detail = rsp.tryGetData(CouponDetail.class);
					CouponItem couponItem = detail.base;
					Intent intent = new Intent();
					intent.setClass(ActivityFlashSale.this, ActivityCouponDetail.class);
					intent.putExtra("coupon", couponItem.toString());
					intent.putExtra("status", status);
					startActivity(intent);
				} else {
					toast(rsp.info());
				}
			}
		}
	}

}
