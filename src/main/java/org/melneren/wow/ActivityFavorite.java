/*
 * Shows the user's favorite coupons in a pull-to-refresh list whose rows swipe open to reveal a
 * delete area. A pull-down resets page to 1 and hands off to the pull-up handler, which starts a
 * GetFavoriteTask for the current page; onCallback then fills the adapter and decides whether more
 * pages can be pulled. Tapping a row's front opens the coupon detail for a result that can drop
 * the row, and tapping its back view runs RemoveFavorite. The fields handle, page and opened carry
 * state between these callbacks: one list load at a time, the next page, and the single open row.
 */
package org.melneren.wow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fortysevendeg.swipelistview.SwipeListView;
import com.fortysevendeg.swipelistview.SwipeListViewListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshSwipList;

import galvorix.magi.network.http.HttpTransException;
import galvorix.magi.task.Task;
import galvorix.magi.task.TaskCategory;
import galvorix.magi.task.TaskHandle;
import galvorix.magi.task.TaskIndicator;
import galvorix.magi.utils.DataWithCode;

import java.util.List;

import org.melneren.wow.client.CouponItem;
import org.melneren.wow.client.WowClient;
import org.melneren.wow.client.WowRsp;
import org.melneren.wow.toolbox.Tools;
import org.melneren.wow.widget.AdapterCouponList;

/**
 * 收藏优惠列表 Activity
 */
public class ActivityFavorite extends ActivityBase implements PullToRefreshBase.OnRefreshListener2<SwipeListView>, View.OnClickListener, galvorix.magi.task.Callback<WowRsp>, SwipeListViewListener {

	/**
	 * Page size sent with every load and the test for a full page; a response with fewer than 8
	 * items ends paging.
	 */
	private static final int DefaultRowsPerPage = 8;

	private TaskCategory category;
	private PullToRefreshSwipList mPullList;
	private FavoriteAdapter adapter;
	/**
	 * Handle of the running list load, or null when none; onPullUpToRefresh uses it to allow one
	 * load at a time, and onCallback clears it.
	 */
	private TaskHandle handle;
	private TextView mEmpty;
	/**
	 * Next page to request, starting at 1; GetFavoriteTask copies it when constructed, and
	 * onCallback advances it only after a full page.
	 */
	private int page = 1;
	/**
	 * Adapter position of the row whose back view is swiped open, or INVALID_POSITION; kept so
	 * that opening another row can close this one first.
	 */
	private int opened = SwipeListView.INVALID_POSITION;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_favorite);
		this.category = this.getManager().createCategory(1);

		this.findViewById(R.id.txt_left).setOnClickListener(this);
		// mEmpty first points at the title bar text to set the title, then is reassigned to the
		// empty-list label below.
		mEmpty = (TextView) this.findViewById(R.id.txt_center);
		mEmpty.setText(R.string.wode_collect);

		mPullList = (PullToRefreshSwipList) this.findViewById(R.id.list);
		mPullList.setMode(Mode.BOTH);
		mPullList.setOnRefreshListener(this);

		mEmpty = (TextView) this.findViewById(R.id.empty);
		mEmpty.setVisibility(View.GONE);
		SwipeListView swipeList = mPullList.getRefreshableView();
		Resources res = getResources();
		swipeList.setDivider(res.getDrawable(R.drawable.bg_gray_line));

		// 后侧删除按钮的宽度100dp
		int offsetLeft = res.getDisplayMetrics().widthPixels - Tools.dp2pix(100, res);
		// The front view stops 100dp short of the screen width, so a strip of the back view with
		// the delete area stays visible; e.g. on a 1080-pixel screen where dp2pix(100) gives 300,
		// the offset is 780.
		swipeList.setOffsetLeft(offsetLeft);
		swipeList.setOffsetRight(res.getDisplayMetrics().widthPixels);
		swipeList.setSwipeCloseAllItemsWhenMoveList(true);
		swipeList.setSwipeOpenOnLongPress(false);
		swipeList.setSwipeListViewListener(this);
		adapter = new FavoriteAdapter(this);
		mPullList.setAdapter(adapter);
		// Shows the refresh indicator and asks the refresh listener to start the first load, so
		// the initial fill goes through the same task path as a manual pull.
		mPullList.setRefreshing();
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<SwipeListView> refreshView) {
		// Going back to page 1 makes onCallback clear the adapter before adding, so a pull-down
		// replaces the list rather than appending to it.
		page = 1;
		mEmpty.setVisibility(View.GONE);
		onPullUpToRefresh(refreshView);
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<SwipeListView> refreshView) {
		// 有task就结束刷新操作
		if (handle == null) {
			// No load is running, so one is arranged; a pull while a load is pending only ends the
			// refresh animation.
			Task<WowRsp> task = new GetFavoriteTask(this);
			handle = getManager().arrange(task);
			handle.addCallback(this);
			handle.pullTrigger();
		} else {
			mPullList.onRefreshComplete();
		}
	}

	@Override
	public void onCallback(WowRsp rsp) {
		// Cleared first so that the next pull can start a new load, even when this response is an
		// error.
		handle = null;
		mPullList.onRefreshComplete();
		// A null response, which GetFavoriteTask returns after reporting a transport error, is
		// treated as status -1.
		int status = rsp == null ? -1 : rsp.status();
		if (status == 0) {
			DataWithCode res = rsp.tryGetData(DataWithCode.class);

			if (page == 1) {
				adapter.clearData();
			}
			@SuppressWarnings("unchecked")
			List<CouponItem> items = res.tryToGet(List.class);
			adapter.addItem(items);

			// More pages remain only while the loaded count is below the total in res.code and
			// this page was full. Example: a total of 20 loads 8, then 16, then 20 rows, and the
			// third call takes the else branch and turns off pull-up; a first page of 5 stops at
			// once.
			if (adapter.getCount() < res.code && !(items == null || items.size() < DefaultRowsPerPage)) {
				mPullList.setMode(Mode.BOTH);
				page++;
			} else {
				if (adapter.getCount() == 0) {
					setEmptyText("列表为空");
				} else {
					mPullList.setMode(Mode.PULL_FROM_START);
				}
			}
			adapter.notifyDataSetChanged();
		} else {
			// An error replaces the list with a message only when nothing is shown yet; otherwise
			// a status-1 message is toasted and the rows stay.
			if (page == 1 && adapter.getCount() == 0) {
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

	private void setEmptyText(String txt) {
		mEmpty.setText(txt);
		mEmpty.setVisibility(View.VISIBLE);
		mEmpty.setEnabled(false);
		// The empty or failed state also turns off pull-up, leaving pull-down as the way to retry.
		mPullList.setMode(Mode.PULL_FROM_START);
	}

	@Override
	public void onClickFrontView(int position) {
		SwipeListView list = mPullList.getRefreshableView();
		// A tap on an open row closes it instead of opening the detail page.
		if (list.isOpened(position)) {
			if (position == opened)
				opened = SwipeListView.INVALID_POSITION;
			list.closeAnimate(position);
		} else {
			// 跳转页面
			CouponItem item = adapter.getItem(position - 1);
			// The list position runs one ahead of the adapter index here, so position - 1 is used
			// both for the item and for the index sent to the detail page, which hands it back in
			// onActivityResult.
			Intent intent = new Intent(ActivityFavorite.this, ActivityCouponDetail.class);
			intent.putExtra("coupon", item.toString());
			intent.putExtra("favorite", true);
			intent.putExtra("index", position - 1);
			startActivityForResult(intent, 100);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 100 matches the startActivityForResult call in onClickFrontView; on
		// RESULT_OK the row at the returned index is removed locally without a reload.
		if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
			int position = data.getIntExtra("index", -1);
			if (position >= 0) {
				adapter.deleteItem(position);
				adapter.notifyDataSetChanged();
				if (adapter.getCount() == 0) {
					setEmptyText("列表为空");
				}
			}
		}
	}

	@Override
	public void onClickBackView(int position) {
		SwipeListView list = mPullList.getRefreshableView();
		// Closes the swiped row and shows progress before the removal runs;
		// RemoveFavorite.onCallback hides the progress again.
		list.closeOpenedItems();
		opened = SwipeListView.INVALID_POSITION;
		setInProgress(true, true);
		// 取消收藏
		RemoveFavorite task = new RemoveFavorite(position - 1);
		// The removal runs on the activity's own category, which onDestroy destroys, rather than
		// on the manager used for list loads.
		TaskHandle handle = category.arrange(task, false);
		handle.addCallback(task);
		handle.pullTrigger();
	}

	@Override
	public void onDismiss(int[] reverseSortedPositions) {

	}

	@Override
	public int onChangeSwipeMode(int position) {
		return SwipeListView.INVALID_POSITION;
	}

	@Override
	public void onChoiceChanged(int position, boolean selected) {

	}

	@Override
	public void onChoiceStarted() {
	}

	@Override
	public void onChoiceEnded() {
	}

	@Override
	public void onFirstListItem() {

	}

	@Override
	public void onLastListItem() {

	}

	@Override
	public void onListChanged() {

	}

	@Override
	public void onMove(int position, float x) {

	}

	@Override
	public void onStartOpen(int position, int action, boolean right) {
		// Keeps a single row open: starting to open any row closes the one recorded in opened.
		if (opened > SwipeListView.INVALID_POSITION) {
			mPullList.getRefreshableView().closeAnimate(opened);
			opened = SwipeListView.INVALID_POSITION;
		}
	}

	@Override
	public void onStartClose(int position, boolean right) {
	}

	@Override
	public void onOpened(int position, boolean toRight) {
		opened = position;
	}

	@Override
	public void onClosed(int position, boolean fromRight) {
		if (position == opened) {
			opened = SwipeListView.INVALID_POSITION;
		}
	}

	@Override
	public void onClick(View v) {
		if (R.id.txt_left == v.getId()) {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		// Cancels a pending list load, then releases the category holding removal tasks and the
		// adapter before the base class tears down.
		if (handle != null)
			handle.cancel();
		category.destroy();
		adapter.destroy();
		super.onDestroy();
	}

	/**
	 * Static and built from copies of the client, the page and the error callback, so perform
	 * reads no activity fields while it runs; the page is fixed at construction.
	 */
	private static class GetFavoriteTask implements Task<WowRsp> {
		private ExceptionCallback callback;
		private WowClient client;
		private int page;

		GetFavoriteTask(ActivityFavorite act) {
			this.client = act.getClient();
			this.page = act.page;
			this.callback = act.getExceptionCallback();
		}

		@Override
		public WowRsp perform(TaskIndicator indicator) {
			WowRsp rsp = null;
			try
			{
				rsp = client.getFavorite(page, DefaultRowsPerPage, indicator);
			} catch (HttpTransException httpEx)
			{
				// A transport failure goes to the error callback and null is returned, which
				// onCallback maps to status -1.
				indicator.report(httpEx, callback);
			}
			return rsp;
		}
	}

	private class RemoveFavorite implements Task<WowRsp>, galvorix.magi.task.Callback<WowRsp> {
		private final int index;
		private CouponItem item;

		public RemoveFavorite(int mIndex) {
			this.index = mIndex;
			// The item is captured now, before the request, so that onCallback can check the row
			// at index is still the same object.
			this.item = adapter.getItem(index);
		}

		@Override
		public WowRsp perform(TaskIndicator indicator) {
			WowRsp rsp = null;
			try
			{
				rsp = getClient().operFavorite(item.id, false);
			} catch (HttpTransException httpEx)
			{
				indicator.report(httpEx, getExceptionCallback());
			}
			return rsp;
		}

		@Override
		public void onCallback(WowRsp rsp) {
			setInProgress(false, false);
			if (rsp != null) {
				toast(rsp.info());
				if (rsp.status() == 0) {
					// Deletes only if the row at index is still this item; if the list was
					// reloaded or shifted meanwhile, nothing is removed. Setting the adapter again
					// redraws the list.
					if (item == adapter.getItem(index)) {
						adapter.deleteItem(index);
						mPullList.setAdapter(adapter);
					}
				}
			}
		}
	}

	private static class FavoriteAdapter extends AdapterCouponList {

		public FavoriteAdapter(ActivityBase context) {
			super(context, 0);
		}

		/**
		 * 创建收藏列表项的View，并让后侧删除区域与优惠项同高
		 * 
		 * @param context
		 *            相关联的Context对象
		 * @param parent
		 *            列表的像框
		 * @return 供系统列表框用的View对象
		 */
		@Override
		protected View createView(Context context, ViewGroup parent) {
			View v = LayoutInflater.from(context).inflate(R.layout.layout_favorite_item, parent, false);
			// Measuring the inflated row with no constraints yields the coupon part's natural
			// height, which then sizes the back delete area before the row is laid out.
			int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			v.measure(spec, spec);
			View backView = v.findViewById(R.id.layout_delete);
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) backView.getLayoutParams();
			lp.height = v.findViewById(R.id.layout_coupon_item).getMeasuredHeight();
			return v;
		}

	}
}
