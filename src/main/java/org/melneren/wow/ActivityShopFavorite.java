/*
 * Shows the user's favorite shops in a pull-to-refresh swipe list, loading pages of
 * DefaultRowsPerPage items through GetFavoriteTask. A favorite is removed either from the
 * swipe-revealed back view through RemoveFavorite, or when the detail screen returns RESULT_OK
 * with an index. Pull-down resets page to 1 and hands off to pull-up, which runs one load at a
 * time by holding the TaskHandle in handle until onCallback clears it. onCallback decides whether
 * more pages exist and switches the list mode to match. The opened field tracks the row that is
 * swiped open, so that opening another row closes it first.
 */
package org.melneren.wow;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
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

import java.util.ArrayList;
import java.util.List;

import org.melneren.wow.client.RecommendShopItem;
import org.melneren.wow.client.WowClient;
import org.melneren.wow.client.WowRsp;
import org.melneren.wow.toolbox.ImgFactory;
import org.melneren.wow.toolbox.Tools;
import org.melneren.wow.widget.ListAdapter;

public class ActivityShopFavorite extends ActivityBase implements PullToRefreshBase.OnRefreshListener2<SwipeListView>,
		View.OnClickListener, galvorix.magi.task.Callback<WowRsp>, SwipeListViewListener {

	/**
	 * Page size sent to the server, and also the test in onCallback: a page shorter than this
	 * means paging stops.
	 */
	private static final int DefaultRowsPerPage = 8;
	/**
	 * Holds the removal tasks and is destroyed with the activity.
	 */
	private TaskCategory category;
	private PullToRefreshSwipList mPullList;
	private FavoriteAdapter adapter;
	/**
	 * Non-null only while a page load is running, which blocks a second load; onDestroy cancels
	 * it.
	 */
	private TaskHandle handle;
	private TextView mEmpty;
	/**
	 * Number of the next page to load, starting at 1; reset on pull-down and incremented only when
	 * onCallback finds more data.
	 */
	private int page = 1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shopfavorite);
		List<String> strings=new ArrayList<String>();
		for (int i = 0; i < 10; i++) {
			strings.add(i+"11111111");
		}
		category = getManager().createCategory(1);
		findViewById(R.id.txt_left).setOnClickListener(this);
		mEmpty = (TextView) findViewById(R.id.txt_center);
		mEmpty.setText(R.string.wode_sub);
		mPullList = (PullToRefreshSwipList) findViewById(R.id.list);
		mPullList.setMode(Mode.BOTH);
		mPullList.setOnRefreshListener(this);
		
		// From here on mEmpty refers to the empty-state view, which setEmptyText and the pull-down
		// handler use.
		mEmpty = (TextView) findViewById(R.id.empty);
		mEmpty.setVisibility(View.GONE);
		
		SwipeListView swipeList=mPullList.getRefreshableView();
		Resources res = getResources();
		swipeList.setDivider(res.getDrawable(R.drawable.bg_gray_line));
		// The opened row keeps a strip of Tools.dp2pix(100, res) pixels of its front view on
		// screen; for example, a 1080 px wide screen where that call returns 300 gives an offset
		// of 780.
		swipeList.setOffsetLeft(res.getDisplayMetrics().widthPixels-Tools.dp2pix(100, res));
		swipeList.setOffsetRight(res.getDisplayMetrics().widthPixels);
		swipeList.setSwipeCloseAllItemsWhenMoveList(true);
		swipeList.setSwipeOpenOnLongPress(false);
		swipeList.setSwipeListViewListener(this);
		adapter = new FavoriteAdapter(this);
		mPullList.setAdapter(adapter);
		// Starts a refresh at once so the first page loads when the screen opens.
		mPullList.setRefreshing();
	}
	@Override
	public void onPullDownToRefresh(PullToRefreshBase<SwipeListView> refreshView) {
		page = 1;
		mEmpty.setVisibility(View.GONE);
		// Goes through the same single-load guard as pull-up.
		onPullUpToRefresh(refreshView);
	}
	@Override
	public void onPullUpToRefresh(PullToRefreshBase<SwipeListView> refreshView) {
		if (handle == null) {
			// The task copies page when it is built, so later changes to page do not affect this
			// request.
			handle = getManager().arrange(new GetFavoriteTask(this));
			handle.addCallback(this);
			handle.pullTrigger();
		} else {
			// A load is already running, so this gesture's refresh ends without waiting for a
			// second response.
			mPullList.onRefreshComplete();
		}
	}
	@SuppressWarnings("unchecked")
	@Override
	public void onCallback(WowRsp rsp) {
		// Cleared first so loading is possible again even after an error.
		handle = null;
		mPullList.onRefreshComplete();
		// A null response from a transport failure maps to status -1, which takes the error
		// branch.
		int status = rsp == null ? -1 : rsp.status();
		if (status == 0) {
			// The code of this wrapper is the count compared with the number of loaded rows below.
			DataWithCode res = rsp.tryGetData(DataWithCode.class);
			if (page == 1) {//first page
				adapter.clearData();
			}
			List<RecommendShopItem> items = res.tryToGet(List.class);
			adapter.addItem(items);
			
			// More pages remain only when fewer rows are shown than res.code and this page was
			// full; for example, with code 20, 8 rows shown and a full page of 8, page becomes 2;
			// a page of 5 stops paging even if the total is under code.
			if (adapter.getCount() < res.code && items != null && items.size() >= DefaultRowsPerPage) {
				mPullList.setMode(Mode.BOTH);
				page++;
				
			} else if (adapter.getCount() == 0) {//list is empty
				setEmptyText("列表为空");
			} else {
				// End reached, so only pull-down refresh stays enabled.
				mPullList.setMode(Mode.PULL_FROM_START);
			}
			adapter.notifyDataSetChanged();
		} else {
			// On an error with nothing on screen, the empty view shows the server text for status
			// 1 and a retry hint otherwise, including -1; with rows already shown, only status 1
			// is toasted.
			if (page == 1 && adapter.getCount() == 0) {
				if (status == 1) {
					setEmptyText(rsp.info());
				} else {
					setEmptyText(getString(R.string.pull_retry));
				}
			} else if (status == 1) {
				toast(rsp.info());
			}
		}
	}
	/**
	 * Shows txt in the empty view and turns off pull-up, since there is nothing to page.
	 */
	private void setEmptyText(String txt) {
		mEmpty.setText(txt);
		mEmpty.setVisibility(View.VISIBLE);
		mEmpty.setEnabled(false);//设置不响应点击事件
		mPullList.setMode(Mode.PULL_FROM_START);
	}
	
	
	
	@Override
	public void onListChanged() {
	}

	@Override
	public void onMove(int position, float x) {
		
	}
	/**
	 * Position of the row currently swiped open, or -1 when none is open.
	 */
	private int opened = -1;

	@Override
	public void onClickFrontView(int position) {
		SwipeListView list = mPullList.getRefreshableView();
		// A tap on an open row only closes it; a tap on a closed row opens the shop's detail
		// screen.
		if(list.isOpened(position)) {
			if(position==opened) {
				opened = -1;
			}
			list.closeAnimate(position);
		} else {
			// List positions are one ahead of adapter indices, so position-1 selects the item.
			RecommendShopItem item=adapter.getItem(position-1);
			Intent intent=new Intent(this, ActivityShopDetail.class);
			intent.putExtra("bid", item.branchId);
			intent.putExtra("name", item.name);
			intent.putExtra("logo", item.logo);
			intent.putExtra("favorite", true);
			// Returned by the detail screen so that onActivityResult can delete the same row.
			intent.putExtra("index", position-1);
			startActivityForResult(intent, 100);
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 100 matches onClickFrontView; an index of -1, meaning the extra is missing,
		// leaves the list as it is.
		if(requestCode==100&&resultCode==RESULT_OK) {
			int index=data.getIntExtra("index", -1);
			if(index>=0) {
				adapter.deleteItem(index);
				adapter.notifyDataSetChanged();
				if (adapter.getCount() == 0) {//list is empty
					setEmptyText("列表为空");
				}
			}
		}
	}

	@Override
	public void onClickBackView(int position) {
		SwipeListView list = mPullList.getRefreshableView();
		// All open rows are closed and opened is reset before removal starts, so no row stays
		// swiped across the list change.
		list.closeOpenedItems();
		opened = -1;
		setInProgress(true,true);
		// The task captures the item at position-1 now, so its callback can check that the item is
		// still at that index.
		RemoveFavorite task=new RemoveFavorite(position-1);
		TaskHandle hand=category.arrange(task,false);
		// The task also serves as its own callback.
		hand.addCallback(task);
		hand.pullTrigger();
	}

	
	@Override
	public void onDismiss(int[] reverseSortedPositions) {
		
	}

	@Override
	public int onChangeSwipeMode(int position) {
		return SwipeListView.SWIPE_MODE_DEFAULT;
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
	public void onStartOpen(int position, int action, boolean right) {
		// Keeps at most one row open: starting to open any row animates the previous one closed.
		if(opened>-1) {
			mPullList.getRefreshableView().closeAnimate(opened);
			opened = -1;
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
		if(position==opened) {
			opened = -1;
		}
	}
	@Override
	public void onClick(View v) {
		if(R.id.txt_left==v.getId()) {
			finish();
		}
	}
	@Override
	protected void onDestroy() {
		// Cancels a running page load; removal tasks end with category.
		if(handle!=null) {
			handle.cancel();
		}
		category.destroy();
		adapter.destroy();
		super.onDestroy();
	}
	/**
	 * Static, and copies the client, page and exception callback at construction, so perform reads
	 * no activity fields.
	 */
	private static class GetFavoriteTask implements Task<WowRsp> {

		private int page;
		private WowClient client;
		private ActivityBase.ExceptionCallback callback;
		
		GetFavoriteTask(ActivityShopFavorite act) {
			this.client = act.getClient();
			this.page = act.page;
			this.callback = act.getExceptionCallback();
		}

		@Override
		public WowRsp perform(TaskIndicator indicator) {
			WowRsp rsp = null;
			try {
				rsp = client.getShopFavorite(page, DefaultRowsPerPage,indicator);
			} catch (HttpTransException e) {
				rsp = null;
				// The error goes to the activity's exception callback and null is returned, which
				// onCallback treats as status -1.
				indicator.report(e, callback);
			}
			return rsp;
		}
	}

	/**
	 * Binds RecommendShopItem fields into a row view; subclasses change the row layout by
	 * overriding createView.
	 */
	private static class AdapterShopList extends ListAdapter<RecommendShopItem> {
		private ImgFactory factory;
		private Context mContext;

		public AdapterShopList(ActivityBase context, int type) {
			// Rows are inflated with the application context rather than the activity.
			mContext = context.getApplicationContext();
			factory = ImgFactory.create(context);
		}

		public void destroy() {
		}
		protected View createView(Context context, ViewGroup viewGroup) {
			return LayoutInflater.from(context)
					.inflate(R.layout.layout_recommend_shop,
							viewGroup, false);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup viewGroup) {
			ViewHolder holder = null;
			if (convertView != null) {
				holder=(ViewHolder) convertView.getTag();
				// A reused view whose holder has no txtThree is dropped and a new row is inflated.
				if(holder.txtThree==null) {
					convertView=null;
				}
			}
			if (convertView == null) {
				convertView = createView(mContext, viewGroup);
				holder = new ViewHolder();
				holder.photoOne = (ImageView) convertView.findViewById(R.id.img_photo);
				holder.txtOne = (TextView) convertView.findViewById(R.id.txt_name);
				holder.txtTwo = (TextView) convertView.findViewById(R.id.txt_kind);
				holder.txtThree = (TextView) convertView.findViewById(R.id.txt_area);
				// Cast to TextView when bound, so R.id.txt_distance must be a TextView.
				holder.multiview = convertView.findViewById(R.id.txt_distance);
				convertView.setTag(holder);
			}
			RecommendShopItem item = getItem(position);
			factory.display(holder.photoOne, item.logo);
			holder.txtOne.setText(item.name);
			holder.txtTwo.setText(item.kind);
			holder.txtThree.setText(item.area);
			((TextView) holder.multiview).setText(item.distance);
			return convertView;
		}
		private static class ViewHolder {
			ImageView photoOne;
			TextView txtOne;
			TextView txtTwo;
			TextView txtThree;
			View multiview;
		}
	}
	
	/**
	 * Uses the favorite row layout, which holds the delete back view behind the shop row.
	 */
	private static class FavoriteAdapter extends AdapterShopList {
		
		public FavoriteAdapter(ActivityBase context) {
			super(context, 0);
		}
		@Override
		protected View createView(Context context, ViewGroup viewGroup) {
			View v= LayoutInflater.from(context).inflate(R.layout.layout_shopfavorite_item, viewGroup, false);
			// The row is measured without limits so the back view can take the front content's
			// measured height.
			int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			v.measure(spec, spec);
			View back=v.findViewById(R.id.layout_delete);
			FrameLayout.LayoutParams  params= (FrameLayout.LayoutParams) back.getLayoutParams();
			params.height=v.findViewById(R.id.layout_recommshop_item).getMeasuredHeight();
			return v;
		}
	}
	
	/**
	 * Inner class because it uses the activity's adapter, client and toast; it is both the task
	 * and its callback.
	 */
	private class RemoveFavorite implements Task<WowRsp>, galvorix.magi.task.Callback<WowRsp> {
		private final int index;
		private RecommendShopItem item;
		public RemoveFavorite(int index) {
			this.index=index;
			this.item= adapter.getItem(index);
		}

		@Override
		public WowRsp perform(TaskIndicator indicator) {
			WowRsp rsp = null;
			try {
				rsp = getClient().addShopFavorite(item.branchId, false);
			} catch (HttpTransException e) {
				// On transport failure the error is reported and null is returned, so the callback
				// only clears progress.
				indicator.report(e, getExceptionCallback());
			}
			return rsp;
		}

		@Override
		public void onCallback(WowRsp result) {
			// Progress is cleared for every result, including null.
			setInProgress(false,false);
			if(result!=null) {
				toast(result.info());
				// The row is deleted only if the same object is still at index, so a reload
				// between request and response cannot remove a different row; setting the adapter
				// again redraws the list.
				if (result.status() == 0&&item==adapter.getItem(index)) {
					adapter.deleteItem(index);
					mPullList.setAdapter(adapter);
				}
					
			}
		}
	}
}
