/*
 * Shows the user's orders in three tabs (type 2 for the available tab, 1 for the expired tab and 4
 * for the uncommented tab), loaded page by page into one pull-to-refresh list. Each tab view
 * carries a PageHolder as its tag, holding that tab's rows, next page, pull mode, empty message
 * and request handle. performTask sends a request for the current type, and onGeResult uses the
 * type in the reply to pick the holder. For the visible tab the reply goes to the base class; for
 * a tab the user has left, it is merged into the holder. Tapping a row fetches coupon details and
 * opens a screen chosen by tab; long-pressing in the type 1 tab offers to cancel the order.
 */
package org.melneren.wow;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import galvorix.magi.network.http.HttpTransException;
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
import org.melneren.wow.widget.AdapterOrderList;
import org.melneren.wow.widget.ListAdapter;

public class ActivityMyOrder extends ActivityPullList<OrderItem> implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	public static final String ExtraCouponType = "type";

	/**
	 * Saved list state for one tab, so switching tabs can restore rows, paging and pull mode
	 * without refetching from page 1.
	 */
	private static class PageHolder {
		String msg;
		int page = 1;
		ArrayList<OrderItem> data = new ArrayList<OrderItem>();
		PullToRefreshBase.Mode mode = PullToRefreshBase.Mode.PULL_FROM_START;
		TaskHandle handle = null;
		boolean refresh = true;

		PageHolder() {
		}
	}

	private TaskHandle handle;
	private AdapterOrderList adapter;
	private int couponType;
	private View txtAvailable;
	private View txtExpired;
	private View txtUncomment;
	private static final String ExtraIndex = "index";

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent i = getIntent();
		// A missing extra gives -1, and any negative type closes the screen before any view or
		// adapter is made.
		couponType = i.getIntExtra(ExtraCouponType, -1);
		String tname = "";
		if (couponType < 0) {
			finish();
		} else {
			LayoutInflater inflater = getLayoutInflater();
			LinearLayout root = (LinearLayout) inflater.inflate(
					R.layout.activity_pull_list, null);
			setContentView(root);

			adapter = new AdapterOrderList(this, couponType);

			initPullList(adapter);
			getPullList().setOnItemClickListener(this);

			ListView list = getPullList().getRefreshableView();
			list.setVerticalScrollBarEnabled(false);

			getPullList().getRefreshableView().setOnItemLongClickListener(this);
			tname = "订单中心";
			View tab = inflater
					.inflate(R.layout.layout_used_tab, root, false);

			txtAvailable = tab.findViewById(R.id.txt_tab_available);
			txtAvailable.setOnClickListener(this);
			// The PageHolder tag on each tab view is the only place that tab's state lives;
			// getPageHolder reads it back by type.
			txtAvailable.setTag(new PageHolder());

			txtExpired = tab.findViewById(R.id.txt_tab_expired);
			txtExpired.setOnClickListener(this);
			txtExpired.setTag(new PageHolder());

			txtUncomment = tab.findViewById(R.id.txt_tab_uncomment);
			txtUncomment.setOnClickListener(this);
			txtUncomment.setTag(new PageHolder());
			// Index 1 puts the tab bar right after the layout's first child.
			root.addView(tab, 1);

			setTitleName(tname);
			getPullList().setRefreshing(true);
			performTask();
		}
	}

	private void onGeResult(DataWithCode drsp) {
		// Both the holder and the routing depend on drsp.code, which MyCouponTask sets to the type
		// the request was made for, not the type visible now.
		PageHolder ph = getPageHolder(drsp.code);
		WowRsp rsp = drsp.tryToGet(WowRsp.class);
		if (ph.page == 1) {
			// refresh is recorded only for a first-page reply: true when no WowRsp could be taken
			// out of the result.
			ph.refresh = (rsp == null);
		}
		// For the visible tab the base class shows the result. Its message, pull mode and next
		// page are then copied into the holder so a later tab switch can restore them.
		if (couponType == drsp.code) {
			super.onCallback(rsp);
			ph.msg = getPullLayout().getNotifyStr();
			ph.mode = getPullList().getMode();
			ph.page = getNextPage();
		} else {

			// Status -1 stands for "no response" so the failure branch below handles a null rsp
			// without calling into it.
			int status = -1;
			if (rsp != null) {
				status = rsp.status();
			}

			// Pulling from both ends stays enabled unless the checks below find the last page.
			ph.mode = PullToRefreshBase.Mode.BOTH;
			if (status == 0) {
				DataWithCode res = rsp.tryGetData(DataWithCode.class);

				if (ph.page == 1) {
					ph.data.clear();
				}

				// The inner result carries the page rows as its value and a count in its code,
				// which the next check compares against the rows held so far.
				List<OrderItem> ds = res.tryToGet(List.class);
				if (ds != null) {
					ph.data.addAll(ds);
				}
				// Paging stops when the held rows reach that count or a page comes back short or
				// absent. Example: count 12, 8 rows already held, 4 arrive: 12 >= 12, so only
				// pull-from-start is left.
				if (ph.data.size() >= res.code
						|| (ds == null || ds.size() < getRowsPerPage())) {
					if (ph.data.size() == 0) {
						ph.msg = getEmptyNotifyStr();
						// An empty result keeps the empty message and returns before ph.page is
						// advanced.
						return;
					}
					ph.mode = PullToRefreshBase.Mode.PULL_FROM_START;
				}
				ph.page++;
			} else {
				// On a later page a failure changes nothing, so the rows already held and the page
				// number stay as they were.
				if (ph.page == 1) {
					ph.mode = PullToRefreshBase.Mode.PULL_FROM_START;
					if (status == 1) {
						ph.msg = rsp.info();
					} else {
						ph.msg = getString(R.string.pull_retry);
					}
				}
			}
		}

	}

	private void changePage(View select, View un, View un1) {
		((TextView) select)
				.setTextColor(getResources().getColor(R.color.main_pink));
		((TextView) un)
				.setTextColor(getResources().getColor(R.color.black));
		((TextView) un1)
				.setTextColor(getResources().getColor(R.color.black));
		
		PageHolder ph = (PageHolder) select.getTag();
		// The base class's paging counter is shared by all tabs, so it is reset from the selected
		// tab's holder before any new request.
		setNextPage(ph.page);
		getAdapter().setData(ph.data);
		getAdapter().notifyDataSetChanged();
		PullToRefreshAdapterViewBase<ListView> pull = getPullList();
		// Any refresh indicator from the previous tab is ended before the stored message and mode
		// are applied.
		pull.onRefreshComplete();
		if (ph.msg != null) {
			getPullLayout().setEmptyText(ph.msg);
		} else {
			getPullLayout().hideEmpty();
		}
		pull.setMode(ph.mode);

		if (ph.handle != null) {
			pull.setRefreshing();
		}
		pull.setRefreshing(true);
		performTask();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		if (id == R.id.txt_tab_available) {
			// Selecting the tab that is already shown does nothing. Otherwise a new adapter is
			// made for the new type, and couponType is set before changePage so that performTask
			// asks for that type.
			if (couponType != 2) {

				adapter = new AdapterOrderList(this, 2);
				initPullList(adapter);
				couponType = 2;
				changePage(txtAvailable, txtExpired, txtUncomment);
			}
		} else if (id == R.id.txt_tab_expired) {
			if (couponType != 1) {
				adapter = new AdapterOrderList(this, 1);

				initPullList(adapter);

				couponType = 1;
				changePage(txtExpired, txtAvailable, txtUncomment);
			}
		} else if (id == R.id.txt_tab_uncomment) {
			if (couponType != 4) {
				adapter = new AdapterOrderList(this, 4);

				initPullList(adapter);
				couponType = 4;
				changePage(txtUncomment, txtExpired, txtAvailable);
			}
		} else
			super.onClick(v);
	}

	private void performTask() {
		handle = null;
		// The task is both the work and its own callback, so its reply goes to onGeResult carrying
		// the type captured here.
		MyCouponTask task = new MyCouponTask(getNextPage(), couponType);
		handle = getManager().arrange(task);
		handle.addCallback(task);

		PageHolder ph = getPageHolder(couponType);
		ph.handle = handle;
		// The holder's page is set to the page being requested; onGeResult later advances it from
		// the reply.
		ph.page = getNextPage();
		handle.pullTrigger();
	}

	private PageHolder getPageHolder(int type) {
		// Maps type 2, 1 and 4 to their tab's holder; any other value falls back to the holder of
		// the type 2 tab.
		return type == 2 ? ((PageHolder) txtAvailable
				.getTag()) : type == 1 ? ((PageHolder) txtExpired
				.getTag()) : type == 4 ? ((PageHolder) txtUncomment
				.getTag()) : ((PageHolder) txtAvailable.getTag());
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		// MANUAL_REFRESHING is skipped because the code that starts a refresh by hand calls
		// performTask itself.
		if (refreshView.getState() != PullToRefreshBase.State.MANUAL_REFRESHING) {
			PageHolder ph = getPageHolder(couponType);
			ph.mode = PullToRefreshBase.Mode.PULL_FROM_START;
			// A pull-down always reloads from page 1, and the holder's rows are cleared when that
			// first page arrives.
			setNextPage(1);
			getPullLayout().hideEmpty();
			performTask();
		}
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		if (refreshView.getState() != PullToRefreshBase.State.MANUAL_REFRESHING) {
			// A pull-up keeps the current next page, so the reply is added to the rows already
			// held.
			getPageHolder(couponType).mode = PullToRefreshBase.Mode.PULL_FROM_END;
			performTask();
		}
	}

	@Override
	protected void onDestroy() {
		// The activity-level handle is cancelled first. The field is then reused to cancel each
		// tab's stored handle, and cleared at the end.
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
		handle = null;
		if (adapter != null) {
			adapter.destroy();
		}
		super.onDestroy();
	}

	/**
	 * The value returned by perform goes to onCallback as a DataWithCode whose code is the
	 * request's type.
	 */
	private class MyCouponTask implements Task<Object>, galvorix.magi.task.Callback<DataWithCode> {
		private int page;
		private int type;

		MyCouponTask(int mPage, int mType) {
			this.type = mType;
			this.page = mPage;
		}

		@Override
		public Object perform(TaskIndicator taskIndicator) {
			WowRsp r = null;
			try {
				// Asks for 8 rows per page for this type and page.
				r = getClient().getMyCouponList_New(type, page, 8,
						taskIndicator);
			} catch (HttpTransException e) {
				// A transport error is passed to the shared exception callback, and r stays null,
				// so the type still comes back with no response.
				taskIndicator.report(e, getExceptionCallback());
			}
			return DataWithCode.create(type, r);
		}

		@Override
		public void onCallback(DataWithCode t) {
			onGeResult(t);
		}

	}

	/**
	 * Gets one coupon's details for a tapped row and then opens the screen for the tab it was
	 * tapped in; most constructor arguments are only carried along as extras.
	 */
	private class GetCouponTask implements Task<Object>,
			galvorix.magi.task.Callback<WowRsp> {
		private int id;
		private int num;
		private int use_womi;
		private int type;
		private String qrcode;
		private String user_coupon_id;
		private int position;
		private int itemType;
		private int expira;
		private String order_id;
		private float needprice;

		GetCouponTask(int i, int num, int use_womi, int t, String qr,
				String user_coupon_id, int pos, int type, int expira,
				String oid, float need) {
			id = i;
			this.num = num;
			this.use_womi = use_womi;
			this.type = t;
			qrcode = qr;
			this.user_coupon_id = user_coupon_id;
			position = pos;
			this.itemType = type;
			this.expira = expira;
			order_id = oid;
			this.needprice = need;
		}

		@Override
		public WowRsp perform(TaskIndicator indicator) {
			WowRsp r = null;

			try {
				// Only the coupon id is sent; the other lookup arguments are fixed at 0 or null.
				r = getClient().getCouponInfo(id, 0, 0, 0, null, indicator);
			} catch (HttpTransException e) {
				indicator.report(e, getExceptionCallback());
			}

			return r;
		}

		@Override
		public void onCallback(WowRsp t) {
			// A null reply (for example after a transport error) opens nothing.
			if (t == null) {
				return;
			}

			Intent intent = new Intent();
			CouponItem item = t.tryGetData(CouponDetail.class).base;
			if (item != null) {
				item.qrcode = qrcode;
				// type is the tab's type at tap time. Type 1 opens the purchase screen with
				// quantity, price and order id, type 2 opens the unused-coupon screen, and type 4
				// opens the comment screen with the row index.
				if (type == 1) {
					intent.setClass(ActivityMyOrder.this,
							ActivityBuyCoupon.class);
					intent.putExtra("coupon", item.toString());
					intent.putExtra("number", num);
					intent.putExtra("usewomi", use_womi);
					intent.putExtra("needprice", needprice);
					intent.putExtra("oid", order_id);
					startActivity(intent);
				} else if (type == 2) {
					intent.setClass(ActivityMyOrder.this,
							ActivityUnusedCoupon.class);
					item.user_coupon_id = user_coupon_id;
					intent.putExtra("coupon", item.toString());
					startActivity(intent);
				} else if (type == 4) {
					intent.setClass(ActivityMyOrder.this,
							ActivityComment.class);
					item.user_coupon_id = user_coupon_id;
					intent.putExtra("coupon", item.toString());
					intent.putExtra(ExtraIndex, position);
					// The request code is couponType, which is 4 here; onActivityResult matches on
					// that value to remove the commented row.
					startActivityForResult(intent, couponType);
				}

			} else {
				toast(t.info());
			}
		}
	}

	public int getType() {
		return couponType;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		ListAdapter<OrderItem> adapter = getAdapter();
		// List positions are one ahead of adapter indexes here, so 1 is taken off before reading
		// the row.
		int pos = position - 1;
		OrderItem item = adapter.getItem(pos);
		GetCouponTask task = new GetCouponTask(item.coupon_id, item.buy_num,
				item.use_womi, couponType, item.qrcode, item.user_coupon_id,
				pos, item.type, item.has_expira, item.order_id, item.need_price);
		TaskHandle h = getManager().arrange(task);
		h.addCallback(task);
		h.pullTrigger();
	}

	private class DelOrder implements Task<Object>, galvorix.magi.task.Callback<WowRsp> {

		private String id;
		private int pos;

		DelOrder(String id, int pos) {
			this.id = id;
			this.pos = pos;
		}

		@Override
		public Object perform(TaskIndicator indicator) {
			WowRsp r = null;

			try {
				r = getClient().DeleteOrder(id, indicator);
			} catch (HttpTransException e) {
				indicator.report(e, getExceptionCallback());
			}
			return r;
		}

		@Override
		public void onCallback(WowRsp r) {
			if (r == null) {
				return;
			}
			// The row is removed only on status 0, but the server's info text is shown as a toast
			// either way.
			if (r.status() == 0) {
				getAdapter().deleteItem(pos);
				getAdapter().notifyDataSetChanged();
			}
			toast(r.info());

		}

	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
		// Only the type 1 tab offers cancel on long press. The press is reported as handled in
		// every tab, so a normal click never follows it.
		if (couponType == 1) {
			getNotifier().show("是否确认取消订单",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							if (which == DialogInterface.BUTTON_POSITIVE) {
								ListAdapter<OrderItem> adapter = getAdapter();
								int pos = position - 1;
								OrderItem t = adapter.getItem(pos);

								DelOrder task = new DelOrder(t.order_id, pos);
								TaskHandle h = getManager().arrange(task);
								h.addCallback(task);
								h.pullTrigger();
							}

						}
					});
		}
		return true;
	}
	
	@Override 
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == 4 && resultCode == RESULT_OK){
			// The comment screen sends back the index it was given; -1 (no index) leaves the list
			// alone.
			int pos = data.getIntExtra(ExtraIndex, -1);
			if(pos >= 0){
				getAdapter().deleteItem(pos);
				getAdapter().notifyDataSetChanged();
				// When the last row is removed, the empty message is shown in its place.
				if(getAdapter().getCount()==0){
					getPullLayout().setEmptyText(getEmptyNotifyStr());
				}
			}
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		// On every resume the current tab is reloaded from page 1, so changes made on a screen
		// opened from here are shown on return.
		if(couponType!=0){
			PageHolder ph = getPageHolder(couponType);
			ph.mode = PullToRefreshBase.Mode.PULL_FROM_START;
			setNextPage(1);
			getPullLayout().hideEmpty();
			performTask();
		}
		
	}
}
