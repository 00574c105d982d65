/*
 * Shows the user's orders in a pull-to-refresh expandable list with four tabs, each tied to a
 * numeric order type (2, 1, 4, 3) and carrying its own PageHolder of page number, loaded rows,
 * message and list mode. Tab clicks and pull gestures update that holder and call performTask,
 * which queues a MyCouponTask on the manager; its callback hands the result to onGeResult, which
 * fills the holder and the adapter. Group clicks either expand child rows (types 2 and 3) or fetch
 * coupon details and open a follow-up screen. Long clicks on type 1 rows delete an order after
 * confirmation. onDestroy cancels every stored task handle.
 */
package org.melneren.wow;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshBase.State;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;

import galvorix.magi.network.http.HttpTransException;
import galvorix.magi.task.Callback;
import galvorix.magi.task.Task;
import galvorix.magi.task.TaskHandle;
import galvorix.magi.task.TaskIndicator;
import galvorix.magi.utils.DataWithCode;

import java.util.ArrayList;
import java.util.List;

import org.melneren.wow.client.CouponDetail;
import org.melneren.wow.client.CouponItem;
import org.melneren.wow.client.OrderItem;
import org.melneren.wow.client.WowRsp;
import org.melneren.wow.widget.AdapterNewOrderList;

public class ActivityNewMyOrder extends ActivityBase implements OnClickListener,
		OnGroupClickListener,
		OnRefreshListener2<ExpandableListView>,
		OnChildClickListener,OnItemLongClickListener{
	/**
	 * Extra key under which the clicked group position is passed to the comment screen.
	 */
	private static final String ExtraIndex = "index";
	/**
	 * Intent extra that selects the starting order type; a missing or negative value makes
	 * onCreate finish at once.
	 */
	public static final String ExtraCouponType = "type";
	/**
	 * Order type of the visible tab; it picks the PageHolder, the adapter mode and the follow-up
	 * action on clicks.
	 */
	private int couponType;
	private View txtAvailable,txtExpired,txtUsed,txtUncomment;
	private PullToRefreshExpandableListView list;
	/**
	 * Handle of the most recent list request, kept so onDestroy can cancel it.
	 */
	private TaskHandle handle;
	private AdapterNewOrderList adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The default -1 makes an absent extra fall into the finish branch below.
		couponType = getIntent().getIntExtra(ExtraCouponType, -1);
		if (couponType < 0) {
			finish();
		} else {
			LayoutInflater inflater = getLayoutInflater();
			LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.activity_expand_pull_list, null);
			setContentView(layout);
			list = (PullToRefreshExpandableListView) findViewById(R.id.list);
			adapter = new AdapterNewOrderList(this,couponType);
			// A null indicator hides the default expand arrow on group rows.
			list.getRefreshableView().setGroupIndicator(null);
			list.getRefreshableView().setAdapter(adapter);
			list.getRefreshableView().setOnGroupClickListener(this);
			list.getRefreshableView().setOnChildClickListener(this);
			list.getRefreshableView().setOnItemLongClickListener(this);
			list.setOnRefreshListener(this);
			((TextView) findViewById(R.id.txt_center)).setText("订单中心");
			findViewById(R.id.txt_left).setOnClickListener(this);
			// The tab bar is inflated separately and inserted at index 1 of the root layout, so it
			// sits below the first child and above the list.
			View tab = inflater.inflate(R.layout.layout_used_tab, layout, false);
			txtAvailable = tab.findViewById(R.id.txt_tab_available);
			txtAvailable.setOnClickListener(this);
			// Each tab view holds its own PageHolder as its tag, so paging and loaded data survive
			// tab switches.
			txtAvailable.setTag(new PageHolder());
			txtExpired = tab.findViewById(R.id.txt_tab_expired);
			txtExpired.setOnClickListener(this);
			txtExpired.setTag(new PageHolder());
			txtUncomment = tab.findViewById(R.id.txt_tab_uncomment);
			txtUncomment.setOnClickListener(this);
			txtUncomment.setTag(new PageHolder());
			txtUsed = tab.findViewById(R.id.txt_tab_used);
			txtUsed.setOnClickListener(this);
			txtUsed.setTag(new PageHolder());
			layout.addView(tab, 1);
			// setRefreshing shows the spinner in the manual-refreshing state; onPullDownToRefresh
			// skips that state, so only the performTask call below sends the first request.
			list.setRefreshing();
			performTask();
		}
	}

	/**
	 * Applies a list response to the PageHolder of the type it was requested for (result.code),
	 * which can differ from the visible tab if the user switched tabs meanwhile.
	 */
	private void onGeResult(DataWithCode result) {
		PageHolder holder = getPageHolder(result.code);
		WowRsp rsp = result.tryToGet(WowRsp.class);
		if (holder.page == 1) {
			// A first-page load without a response leaves refresh set to true.
			holder.refresh = rsp == null;
		}
		// Updates the adapter only when the response belongs to the visible tab and arrived; other
		// cases only update the holder.
		if(couponType == result.code && rsp != null) {
			DataWithCode res = rsp.tryGetData(DataWithCode.class);
			if (holder.page == 1) {
				// Page 1 replaces earlier rows; later pages append.
				holder.data.clear();
			}
			List<OrderItem> items = res.tryToGet(List.class);
			if (items != null) holder.data.addAll(items);
			adapter.setgroup(holder.data);
			adapter.notifyDataSetChanged();
			// Requests use a page size of 8, and res.code is read as the total row count: with 16
			// rows held, a total of 20 and a full page of 8, pull-up stays on for the next page;
			// with 20 held it drops to pull-down only.
			if (holder.data.size() < res.code && items!=null && items.size() >= 8) {
				list.setMode(Mode.BOTH);
				holder.mode = Mode.BOTH;
			} else if (holder.data.size() == 0) {
				holder.msg = "列表为空";
				ImageView empty = (ImageView) findViewById(R.id.img_empty);
				list.setEmptyView(empty);
			} else {
				list.setMode(Mode.PULL_FROM_START);
				holder.mode = Mode.PULL_FROM_START;
			}
		}else {
			// A missing response gets status -1, which leads to the retry message below on page 1.
			int status = rsp == null ? -1 : rsp.status();
			holder.mode = Mode.BOTH;
			// Status 0 still fills the holder's rows, so the data is ready when the user returns
			// to that tab.
			if (status == 0) {
				DataWithCode res = rsp.tryGetData(DataWithCode.class);
				if (holder.page == 1) {
					holder.data.clear();
				}
				List<OrderItem> items = res.tryToGet(List.class);
				holder.data.addAll(items);
				adapter.setgroup(items);
				adapter.notifyDataSetChanged();
				if (holder.data.size() < res.code && items!=null && items.size() >= 8) {
                    holder.mode=Mode.BOTH;
				} else if (holder.data.size() == 0) {
					holder.msg = "列表为空";
				} else {
					holder.mode = Mode.PULL_FROM_START;
				}
			} else if(holder.page == 1) {
				holder.mode = Mode.PULL_FROM_START;
				// Status 1 shows the server's info text; anything else shows the generic retry
				// string.
				if (status == 1) {
					holder.msg = rsp.info();
				} else {
					holder.msg = getString(R.string.pull_retry);
				}
			}
		}
	}

	/**
	 * Highlights the chosen tab, resets the other three and loads data for the now-current
	 * couponType.
	 */
	private void changePage(View select, View unselect, View unselect1, View unselect2) {
		((TextView) select).setTextColor(getResources().getColor(R.color.main_pink));
		((TextView) unselect).setTextColor(getResources().getColor(R.color.black));
		((TextView) unselect1).setTextColor(getResources().getColor(R.color.black));
		((TextView) unselect2).setTextColor(getResources().getColor(R.color.black));
		performTask();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Clicks, including the back button, are ignored while a load is running, so the tab
		// cannot change under an in-flight request.
		if (!list.isRefreshing()) {
			if (id == R.id.txt_tab_available) {
				if(couponType != 2) {
					couponType = 2;
					list.setRefreshing();
					// Each tab switch gets a fresh adapter built for the new type; the request
					// uses the tab's stored page, not page 1.
					adapter = new AdapterNewOrderList(this,2);
					list.getRefreshableView().setAdapter(adapter);
				    changePage(txtAvailable, txtExpired, txtUncomment, txtUsed);
				}
			} else if (id == R.id.txt_tab_expired) {
				if(couponType != 1) {
					couponType = 1;
					list.setRefreshing();
					adapter = new AdapterNewOrderList(this,1);
					list.getRefreshableView().setAdapter(adapter);
				    changePage(txtExpired, txtAvailable, txtUncomment, txtUsed);
				}
			} else if (id == R.id.txt_tab_uncomment) {
				if(couponType != 4) {
					couponType = 4;
					list.setRefreshing();
					adapter = new AdapterNewOrderList(this,4);
					list.getRefreshableView().setAdapter(adapter);
				    changePage(txtUncomment, txtExpired, txtAvailable, txtUsed);
				}
			} else if (id == R.id.txt_tab_used) {
				if(couponType != 3) {
					couponType = 3;
					list.setRefreshing();
					adapter = new AdapterNewOrderList(this,3);
					list.getRefreshableView().setAdapter(adapter);
				    changePage(txtUsed, txtUncomment, txtExpired, txtAvailable);
				}
			} else if (id == R.id.txt_left) {
				finish();
			}
		}

	}
	/**
	 * Starts a list request for the current tab's page and records its handle both in the field
	 * and in that tab's holder.
	 */
	private void performTask(){
		handle = null;
		PageHolder holder = getPageHolder(couponType);
		MyCouponTask task = new MyCouponTask(holder.page, couponType);
		handle = getManager().arrange(task);
		// The task is also its own callback, attached before pullTrigger starts the work.
		handle.addCallback(task);
		holder.handle = handle;
		handle.pullTrigger();
	}
	// Each tab view carries its own paging state as its tag
	private PageHolder getPageHolder(int type) {
		// Unknown types fall back to the txtAvailable holder.
		return type == 2 ? (PageHolder) txtAvailable.getTag() : type == 1 ? (PageHolder) txtExpired.getTag() : type == 4 ? (PageHolder) txtUncomment.getTag() : type == 3? (PageHolder) txtUsed.getTag():(PageHolder) txtAvailable.getTag();
	}
	@Override
	protected void onDestroy() {
		// Cancels the latest handle and then each tab's stored handle; the null checks cover
		// onCreate having finished before the tabs were built.
		if (handle != null) {
			handle.cancel();
		}
		if (txtAvailable != null) {
			handle = ((PageHolder) txtAvailable.getTag()).handle;
			if (handle != null) {
				handle.cancel();
			}
		}
		if (txtExpired != null) {
			handle = ((PageHolder) txtExpired.getTag()).handle;
			if (handle != null) {
				handle.cancel();
			}
		}
		if (txtUncomment != null) {
			handle = ((PageHolder) txtUncomment.getTag()).handle;
			if (handle != null) {
				handle.cancel();
			}
		}
		if (txtUsed != null) {
			handle = ((PageHolder) txtUsed.getTag()).handle;
			if (handle != null) {
				handle.cancel();
			}
		}
		handle = null;
		if(adapter != null) {
			adapter.destroy();
		}
		super.onDestroy();
	}
	public int getType() {
		return couponType;
	}
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
								   final int position, long id) {
		// Only type 1 rows offer deletion, after a confirmation dialog.
		if(couponType == 1) {
			getNotifier().show("是否确认取消订单", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {
						// position is captured when the long click happens and is reused as the
						// adapter index after the delete succeeds.
						OrderItem item = (OrderItem) adapter.getGroup(position);
						DelOrder task = new DelOrder(item.order_id, position);
						TaskHandle handle = getManager().arrange(task);
						handle.addCallback(task);
						handle.pullTrigger();
					}
				}
			});
		}
		// Always consumes the long click, so no ordinary click follows it.
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v,
								int groupPosition, long id) {
		OrderItem item = (OrderItem) adapter.getGroup(groupPosition);
		// Types 2 and 3 expand in place; returning false lets the list run its own expand and
		// collapse.
		if(couponType == 2 || couponType == 3) {
			if(couponType == 3) {
				// Type 3 children come straight from the order's own list and are set only the
				// first time the group is opened.
				if (!parent.isGroupExpanded(groupPosition) && (adapter.getChildrenCount(groupPosition) < 1)) {
					adapter.setchild(groupPosition, item.list);
					adapter.notifyDataSetChanged();
				}
			}else {
				// Type 2 children are fetched from the server by order id when the group is
				// collapsed and still empty.
				if (!parent.isGroupExpanded(groupPosition) && (adapter.getChildrenCount(groupPosition) < 1)) {
					GetListDetail task = new GetListDetail(item.order_id,groupPosition);
					TaskHandle handle = getManager().arrange(task);
					handle.addCallback(task);
					handle.pullTrigger();
				}
			}
			return false;
		}else {
			// Other types never expand; the click fetches coupon details, and the task opens a
			// screen chosen by the type captured here.
			GetCouponTask task = new GetCouponTask(item.coupon_id, item.buy_num, item.use_womi, couponType, item.qrcode,item.user_coupon_id,groupPosition,item.type,item.has_expira,item.order_id,item.need_price);
			TaskHandle handle = getManager().arrange(task);
			handle.addCallback(task);
			handle.pullTrigger();
			return true;
		}
	}

	@Override
	public void onPullDownToRefresh(
			PullToRefreshBase<ExpandableListView> refreshView) {
		// Skips the programmatic refresh started by setRefreshing, since that path calls
		// performTask itself.
		if (refreshView.getState() != State.MANUAL_REFRESHING) {
			// Pull-down restarts at page 1, which makes onGeResult replace the held rows.
			getPageHolder(couponType).page = 1;
			performTask();
		}

	}

	@Override
	public void onPullUpToRefresh(
			PullToRefreshBase<ExpandableListView> refreshView) {
		if (refreshView.getState() != State.MANUAL_REFRESHING) {
			// Pull-up asks for the next page; onGeResult appends its rows to the holder.
			getPageHolder(couponType).mode = Mode.PULL_FROM_END;
			PageHolder holder = getPageHolder(couponType);
			holder.page++;
			performTask();
		}
	}
	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
								int groupPosition, int childPosition, long id) {
		// Only type 2 children, filled by GetListDetail, open the unused-coupon screen using the
		// child's user coupon id.
		if(couponType == 2) {
			CouponItem item = (CouponItem) adapter.getChild(groupPosition, childPosition);
				Intent intent = new Intent(ActivityNewMyOrder.this, ActivityUnusedCoupon.class);
				intent.putExtra("ucid", item.user_coupon_id);
				startActivity(intent);
		}
		return false;
	}
	/**
	 * Loads one page of orders for a type and wraps the response with that type, so the callback
	 * can find the matching PageHolder.
	 */
	private class MyCouponTask implements Task<Object>, Callback<DataWithCode> {
		private int page;
		private int type;
		MyCouponTask(int mPage,int mType) {
			type = mType;
			page = mPage;
		}

		@Override
		public Object perform(TaskIndicator indicator) {
			WowRsp rsp = null;
			try {
				rsp = getClient().getMyCouponList_New(type,page,8, indicator);
			} catch (HttpTransException e) {
				// On a transport error the response stays null and onGeResult treats it as a
				// failed load.
				indicator.report(e, getExceptionCallback());
			}
			return DataWithCode.create(type, rsp);
		}

		@Override
		public void onCallback(DataWithCode result) {
			// Stops the pull spinner before the result is applied, whether or not the load worked.
			list.onRefreshComplete();
			onGeResult(result);
		}

	}
	/**
	 * Deletes one order on the server and, on status 0, removes its row from the current adapter
	 * by position.
	 */
	private class DelOrder implements Task<Object>, Callback<WowRsp>{
		private String id;
		private int pos;
		DelOrder(String id,int pos){
			this.id = id;
			this.pos = pos;
		}
		@Override
		public Object perform(TaskIndicator indicator) {
			WowRsp rsp = null;
			try {
				rsp = getClient().DeleteOrder(id, indicator);
			} catch (HttpTransException e) {
				indicator.report(e, getExceptionCallback());
			}
			return rsp;
		}
		@Override
		public void onCallback(WowRsp result) {
			if (result == null) return;
			if(result.status() == 0){
				adapter.deleteItem(pos);
				adapter.notifyDataSetChanged();
			}
			// The server's info text is shown for both success and failure.
			ActivityNewMyOrder.this.toast(result.info());
		}

	}
    /**
     * Fetches coupon details for a clicked group and opens the screen that fits the order type
     * captured at click time.
     */
    private class GetCouponTask implements Task<Object>,Callback<WowRsp> {
    	private int id;
    	private int num;
    	private int use_womi;
    	private int type,type1,expira;
    	private String qrcode;
    	private String user_coupon_id;
    	private int position;
		private float needprice;
    	private String order_id;
    	GetCouponTask(int id,int num,int use_womi,int type,String qrcode,String user_coupon_id,int position,int type1,int expira,String order_id,float needprice) {
    		this.id = id;
    		this.num = num;
    		this.use_womi = use_womi;
    		this.type = type;
    		this.qrcode = qrcode;
    		this.user_coupon_id = user_coupon_id;
    		this.position = position;
    		this.type1 = type1;
    		this.expira = expira;
    		this.order_id = order_id;
			this.needprice = needprice;
    	}
		@Override
		public WowRsp perform(TaskIndicator indicator) {
			WowRsp rsp = null;
            try {
				// Only the coupon id comes from the order; the other lookup arguments are fixed at
				// zero and null.
				rsp = getClient().getCouponInfo(id, 0, 0, 0, null, indicator);
            } catch (HttpTransException e) {
            	indicator.report(e, getExceptionCallback());
            }
			return rsp;
		}
		@Override
		public void onCallback(WowRsp rsp) {
			if (rsp == null) return;
			Intent intent = new Intent();
			CouponDetail detail = rsp.tryGetData(CouponDetail.class);
			CouponItem couponItem = detail == null ? null : detail.base;
			if(couponItem != null) {
				// The order's QR code replaces the one in the fetched coupon before it is passed
				// on.
				couponItem.qrcode = qrcode;
				// Type 1 opens the purchase screen with quantity, points, price and order id; type
				// 2 opens the unused-coupon screen; type 4 opens the comment screen for a result.
				// Other types open nothing.
				if(type == 1 ) {
					intent.setClass(ActivityNewMyOrder.this, ActivityBuyCoupon.class);
					intent.putExtra("coupon", couponItem.toString()); 
					intent.putExtra("number", num);
					intent.putExtra("usewomi", use_womi);
					intent.putExtra("needprice",needprice);
					intent.putExtra("oid", order_id);
					ActivityNewMyOrder.this.startActivity(intent);
				}else if(type == 2) {
					intent.setClass(ActivityNewMyOrder.this, ActivityUnusedCoupon.class);
					couponItem.user_coupon_id=user_coupon_id;
					intent.putExtra("coupon", couponItem.toString());
					ActivityNewMyOrder.this.startActivity(intent);
				}else if(type == 4) {
					intent.setClass(ActivityNewMyOrder.this, ActivityComment.class);
					couponItem.user_coupon_id=user_coupon_id;
					intent.putExtra("coupon", couponItem.toString());
					intent.putExtra(ExtraIndex, position);
					// The request code is the type that is current when the callback runs, and the
					// group position travels under ExtraIndex.
					ActivityNewMyOrder.this.startActivityForResult(intent, couponType);
				}
			}else {
				// Without coupon details, the server's info text is shown instead.
				ActivityNewMyOrder.this.toast(rsp.info());
			}


		}

    }
	/**
	 * Per-tab paging state: current page starting at 1, rows loaded so far, status message, pull
	 * mode, last request handle and a flag for a failed first load.
	 */
	private static class PageHolder {
		int page = 1;
		ArrayList<OrderItem> data = new ArrayList<OrderItem>();
		String msg;
		Mode mode = Mode.PULL_FROM_START;
		TaskHandle handle = null;
		boolean refresh = true;
	}
	/**
	 * Fetches the child coupon rows of one order and attaches them to the group at pos when the
	 * status is 0.
	 */
	private class GetListDetail implements Task<Object>,Callback<WowRsp> {
		private String sid;
		private int pos;
		public GetListDetail(String sid,int pos){
			this.sid=sid;
			this.pos=pos;
		}
		@Override
		public WowRsp perform(TaskIndicator indicator) {
			WowRsp rsp = null;
			try {
				rsp=getClient().getListdetail(sid,indicator);
			} catch (HttpTransException e) {
				indicator.report(e,getExceptionCallback());
			}
			return rsp;
		}

		@Override
		public void onCallback(WowRsp rsp) {
			if(rsp!=null&&rsp.status()==0){
				List<CouponItem> data=rsp.tryGetData(List.class);
				adapter.setchild(pos, data);
				adapter.notifyDataSetChanged();
			}
		}
	}
}
