/*
 * Shows a pull-to-refresh list whose header holds an auto-scrolling ad pager, shortcut buttons and
 * two tab labels that switch between a recommended-shop list and a coupon grid with two coupons
 * per row. One WrapperAdapter stays on the ListView and forwards every call to whichever TabLogic
 * is current. Each TabLogic is both that tab's adapter and its background task: the task fetches
 * one page, and the callback appends the rows and either advances the page counter or marks the
 * end. Pull-down reloads the current tab from page 1, and pull-up loads its next page. The ad is
 * fetched by GetHomeAd and gated by retryAdTask, which each attempt clears and which only a type-2
 * transport error or a refresh sets again.
 */
package org.melneren.wow;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import galvorix.magi.network.http.HttpTransException;
import galvorix.magi.task.Callback;
import galvorix.magi.task.Task;
import galvorix.magi.task.TaskHandle;
import galvorix.magi.task.TaskIndicator;
import galvorix.magi.task.TaskManager;
import galvorix.magi.utils.DataWithCode;

import java.util.List;

import org.melneren.wow.client.AdsItem;
import org.melneren.wow.client.CouponItem;
import org.melneren.wow.client.GetCouponParams;
import org.melneren.wow.client.RecommendShopItem;
import org.melneren.wow.client.WowRsp;
import org.melneren.wow.toolbox.ImgFactory;
import org.melneren.wow.toolbox.Tools;
import org.melneren.wow.widget.AutoScrollPager;
import org.melneren.wow.widget.ImgPagerAdapter;
import org.melneren.wow.widget.ListAdapter;

public class FragmentHuami extends Fragment implements View.OnClickListener,
		OnItemClickListener, OnRefreshListener2<ListView> {
	/**
	 * Fetches the home ads on the task manager; the callback on the UI side hands the list to the
	 * pager adapter, wires ad clicks and starts auto-scroll.
	 */
	private class GetHomeAd implements Task<WowRsp>, Callback<WowRsp> {
		@Override
		public WowRsp perform(TaskIndicator p) {
			WowRsp ad;
			try {
				ad = mContext.getClient().getHomeAd(p);
			} catch (HttpTransException e) {
				// Only error type 2 sets retryAdTask, so a later tryGetAd from onResume or
				// onHiddenChanged tries again; after other errors the ad is not requested again
				// until refresh() runs.
				if (e.getErrorType() == 2) {
					retryAdTask = true;
				}
				p.report(e, mContext.getExceptionCallback());
				// A null result makes onCallback return early, leaving the pager as it was.
				ad = null;
			}
			return ad;
		}

		@Override
		public void onCallback(WowRsp rsp) {
			if (rsp == null) {
				return;
			}
			// Status 0 carries the ad list, status 1 shows the response's info text as a toast,
			// and any other status is ignored.
			if (rsp.status() == 0) {
				imgadapter.setData(rsp.tryGetData(List.class));
				// The click handler ignores its position argument and indexes this list with the
				// pager's current item instead.
				final List<AdsItem> ads = rsp.tryGetData(List.class);
				imgadapter.listener
						.setClickEvent(new ImgPagerAdapter.ClickEvent() {
							@Override
							public void onPagerClick(ImgPagerAdapter adapter,
									int position) {

								PageViewClickEvent(ads.get(FragmentHuami.this.pager
										.getCurrentItem()));
							}

						});
				pager.setAdapter(imgadapter);
				pager.startAutoScroll();
			} else if (rsp.status() == 1) {
				mContext.toast(rsp.info());
			}
		}

	}

	/**
	 * Page counter convention shared by both tabs: 1 is the first page, higher values are the next
	 * page to load, and END_REACH_PAGE (-1) means no more data.
	 */
	private abstract class TabLogic<T> extends ListAdapter<T> implements
			Task<WowRsp>, Callback<WowRsp> {
		protected static final int END_REACH_PAGE = -1;
		private TaskHandle handle = null;

		abstract int getPage();

		boolean isReachEnd() {
			return getPage() == END_REACH_PAGE;
		}

		/**
		 * True only for a tab still on page 1 with no rows, which setAdapterLogic uses to decide
		 * whether switching to it must start a load.
		 */
		boolean needRefresh() {
			return getPage() == 1 && getCount() == 0;
		}

		/**
		 * Any in-flight request for this tab is cancelled before a new one is arranged, so a quick
		 * second pull does not run two loads at once; onCallback clears the handle when a load
		 * finishes.
		 */
		void refresh(TaskManager m) {
			if (handle != null) {
				handle.cancel();
			}
			handle = m.arrange(this);
			handle.addCallback(this);
			handle.pullTrigger();
		}

		@Override
		public void onCallback(WowRsp rsp) {
			handle = null;
			if (rsp != null) {
				if (rsp.status() == 0) {
					// The payload's code is treated as the total number of items available and the
					// list inside it as this page.
					DataWithCode res = rsp.tryGetData(DataWithCode.class);
					List<T> shops = res.tryToGet(List.class);
					// Page 1 means a fresh load, so old rows are dropped before the new page is
					// appended.
					if (getPage() == 1) {
						clearData();
					}

					addItem(shops);
					// Paging ends when getCount reaches the total or a page brings fewer than 5
					// items; for example, with a total of 12 and 5 shops per page, page 3 returns
					// 2 items, so the count becomes 12 and the page becomes -1. For the coupon
					// tab, getCount is the row count, half the item count rounded up.
					if (getCount() >= res.code || shops.size() < 5) {
						setPage(END_REACH_PAGE);
					} else {
						setPage(getPage() + 1);
					}
				} else if (rsp.status() == 1) {
					mContext.toast(rsp.info());
				}
			}

			// Only the tab being shown touches the list widget; a hidden tab's callback just
			// updates its own data and page, which are shown when setAdapterLogic switches back to
			// it.
			if (this == adapter.realAdapter) {
				pullList.onRefreshComplete();
				enableChange(true);
				// Pull-up stays enabled only while more pages remain.
				pullList.setMode(getPage() == END_REACH_PAGE ? Mode.PULL_FROM_START
						: Mode.BOTH);
				adapter.notifyDataSetChanged();
			}
		}

		abstract void onItemClick(int position);

		abstract void setPage(int newPage);
	}

	private class RecommendShopLogic extends TabLogic<RecommendShopItem> {
		private int shopPage;

		private RecommendShopLogic() {
			shopPage = 1;
		}

		@Override
		int getPage() {
			return shopPage;
		}

		@Override
		void onItemClick(int position) {
			// skip the list's two header rows
			position -= 2;
			if (position >= 0) {
				Intent site = new Intent(mContext, ActivityShopDetail.class);
				RecommendShopItem item = data.get(position);
				site.putExtra("bid", item.branchId);
				site.putExtra("name", item.name);
				site.putExtra("logo", item.logo);
				mContext.startActivity(site);
			}
		}

		@Override
		void setPage(int newPage) {
			shopPage = newPage;
		}

		@Override
		public WowRsp perform(TaskIndicator p) {
			WowRsp shops;
			try {
				// Five rows per page, which matches the size-5 end check in onCallback.
				shops = mContext.getClient().getRecommendShop(p, shopPage, 5);
			} catch (HttpTransException e) {
				p.report(e, mContext.getExceptionCallback());
				shops = null;
			}
			return shops;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ViewHolder holder = null;
			// Both tabs share one ListView recycler, so a recycled view whose holder has a null
			// txtThree is a coupon row and is discarded, and a shop row is inflated instead.
			if (v != null) {
				holder = (ViewHolder) v.getTag();
				if (holder.txtThree == null) {
					v = null;
				}
			}

			if (v == null) {
				v = inflater.inflate(R.layout.layout_recommend_shop, parent,
						false);
				holder = new ViewHolder();
				holder.photoOne = (ImageView) v.findViewById(R.id.img_photo);
				holder.txtOne = (TextView) v.findViewById(R.id.txt_name);
				holder.txtTwo = (TextView) v.findViewById(R.id.txt_kind);
				holder.txtThree = (TextView) v.findViewById(R.id.txt_area);
				holder.multiview = v.findViewById(R.id.txt_distance);
				v.setTag(holder);
			}

			RecommendShopItem item = data.get(position);
			factory.display(holder.photoOne, item.logo);
			holder.txtOne.setText(item.name);
			holder.txtTwo.setText(item.kind);
			holder.txtThree.setText(item.area);
			((TextView) holder.multiview).setText(item.distance);

			return v;
		}
	}

	private class GuessLikeLogic extends TabLogic<CouponItem> implements
			OnClickListener {
		private GetCouponParams params = new GetCouponParams();
		private int imgHeight;

		GuessLikeLogic() {
			params.setPage(1);
			params.setRows(10);
			params.setType(3);

			// Image height is (screen width minus 2 × 15dp) / 2 × 0.6, truncated to int; for
			// example, 1080px at 3x density gives (1080 − 90) / 2 = 495 and 495 × 0.6 = 297.
			imgHeight = getResources().getDisplayMetrics().widthPixels;
			imgHeight -= 2 * Tools.dp2pix(15, getResources());
			imgHeight /= 2;
			imgHeight *= 0.6F;
		}

		@Override
		int getPage() {
			return params.getPage();
		}

		@Override
		void setPage(int newPage) {
			params.setPage(newPage);
		}

		@Override
		void onItemClick(int position) {
			// do nothing
		}

		// two coupons per row
		@Override
		public int getCount() {
			// Rows are pairs of coupons, so 5 coupons make 3 rows and the last row has only a left
			// cell.
			return (data.size() + 1) / 2;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ViewHolder holder = null;
			if (v != null) {
				holder = (ViewHolder) v.getTag();
				// A non-null txtThree marks a shop row, which cannot be reused for the coupon
				// layout.
				if (holder.txtThree != null) {
					v = null;
				}
			}

			if (v == null) {
				v = inflater.inflate(R.layout.layout_guess_like_item, parent,
						false);
				holder = new ViewHolder();

				holder.photoOne = (ImageView) v
						.findViewById(R.id.img_photo_left);
				holder.photoOne.getLayoutParams().height = imgHeight;
				holder.photoOne.setOnClickListener(this);

				holder.multiview = v.findViewById(R.id.img_photo_right);
				((ImageView) holder.multiview).getLayoutParams().height = imgHeight;
				holder.multiview.setOnClickListener(this);

				holder.txtWomiOne = (TextView) v.findViewById(R.id.txt_womi_left);
				holder.txtWomiTwo = (TextView) v.findViewById(R.id.txt_womi_right);

				holder.txtOne = (TextView) v.findViewById(R.id.txt_name_left);
				holder.txtTwo = (TextView) v.findViewById(R.id.txt_name_right);

				v.setTag(holder);
			}

			// Marks this holder as a coupon row for both getView methods, even when the view was
			// just inflated.
			holder.txtThree = null;

			// Row n shows items 2n and 2n+1, and each image's tag stores its item index for
			// onClick.
			int dataPos = position * 2;
			CouponItem left = data.get(dataPos);
			holder.txtOne.setText(left.name);
			holder.txtWomiOne.setText(getString(R.string.game_womi) + left.womi);
			holder.txtWomiOne.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.womilogo, 0);
			holder.photoOne.setTag(dataPos);
			factory.display(holder.photoOne, left.logo);

			dataPos++;
			if (dataPos < data.size()) {
				ViewGroup g = (ViewGroup) v;
				// The row's second child is the right cell; INVISIBLE rather than GONE keeps its
				// space in the layout when an odd last coupon has no partner.
				g.getChildAt(1).setVisibility(View.VISIBLE);
				CouponItem right = data.get(dataPos);
				holder.txtTwo.setText(right.name);
				holder.txtWomiTwo.setText(getString(R.string.game_womi) + right.womi);
				holder.txtWomiTwo.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.womilogo, 0);

				holder.multiview.setTag(dataPos);
				factory.display(holder.multiview, right.logo);
			} else {
				((ViewGroup) v).getChildAt(1).setVisibility(View.INVISIBLE);
			}

			return v;
		}

		@Override
		public WowRsp perform(TaskIndicator p) {
			WowRsp l;
			try {
				l = mContext.getClient().getCouponList(params, p);
			} catch (HttpTransException e) {
				p.report(e, mContext.getExceptionCallback());
				l = null;
			}
			return l;
		}

		@Override
		public void onClick(View v) {
			// The tag is the item index set in getView, so the click opens the coupon the image
			// currently shows.
			int pos = (Integer) v.getTag();
			Intent intent = new Intent(mContext, ActivityCouponDetail.class);
			intent.putExtra("coupon", data.get(pos).toString());
			startActivity(intent);
		}

	}

	/**
	 * The ListView keeps this one adapter, so switching tabs only replaces realAdapter and calls
	 * notifyDataSetChanged.
	 */
	static class WrapperAdapter extends BaseAdapter {
		TabLogic<?> realAdapter;

		@Override
		public int getCount() {
			return realAdapter.getCount();
		}

		@Override
		public Object getItem(int position) {
			return realAdapter.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return realAdapter.getItemId(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return realAdapter.getView(position, convertView, parent);
		}
	};

	/**
	 * Shared by both row layouts; txtThree is null for coupon rows and set for shop rows, which is
	 * how recycled views are told apart.
	 */
	static class ViewHolder {
		ImageView photoOne;

		View multiview;

		TextView txtOne;
		TextView txtWomiOne;

		TextView txtTwo;
		TextView txtWomiTwo;

		TextView txtThree;
	}
	
	private ActivityBase mContext;

	private PullToRefreshListView pullList;
	private WrapperAdapter adapter;
	private RecommendShopLogic shopLogic;
	private GuessLikeLogic guessLogic;

	private LayoutInflater inflater;
	private ImgFactory factory;

	private TextView txtMingdian;

	private TextView txtXihuan;
	private AutoScrollPager pager;

	private ImgPagerAdapter imgadapter;
	/**
	 * Gates tryGetAd: true means the next call starts an ad request.
	 */
	private boolean retryAdTask;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		pullList = new PullToRefreshListView(getActivity());
		// -1 as an ARGB colour int is opaque white.
		pullList.setBackgroundColor(-1);
		pullList.setMode(Mode.PULL_FROM_START);
		pullList.getRefreshableView().setVerticalScrollBarEnabled(false);
		pullList.setOnItemClickListener(this);
		pullList.setOnRefreshListener(this);

		View header = inflater.inflate(R.layout.layout_fragment_huami_header,
				pullList.getRefreshableView(), false);

		header.findViewById(R.id.layout_zero).setOnClickListener(this);
		header.findViewById(R.id.layout_nearest).setOnClickListener(this);
		header.findViewById(R.id.layout_luckydraw).setOnClickListener(this);
		header.findViewById(R.id.layout_diancan).setOnClickListener(this);
		header.findViewById(R.id.layout_limit).setOnClickListener(this);
		header.findViewById(R.id.layout_life).setOnClickListener(this);

		txtMingdian = (TextView) header.findViewById(R.id.txt_mingdian);
		txtMingdian.setOnClickListener(this);
		txtXihuan = (TextView) header.findViewById(R.id.txt_xihuan);
		txtXihuan.setOnClickListener(this);

		pullList.getRefreshableView().addHeaderView(header);

		mContext = (ActivityBase) getActivity();
		factory = ImgFactory.create(mContext.getApplicationContext());
		this.inflater = inflater;
		pager = (AutoScrollPager) header.findViewById(R.id.auto_scroll_pager);
		LayoutParams params = pager.getLayoutParams();
		// The pager height is 0.375 of the screen width, rounded; for example, 1080px gives 405.
		params.height = (int) (getResources().getDisplayMetrics().widthPixels * 0.375F + 0.5f);
		imgadapter = new ImgPagerAdapter(mContext.getApplicationContext());

		// Forces the first ad request when the view is created.
		retryAdTask = true;
		tryGetAd();
		adapter = new WrapperAdapter();
		shopLogic = new RecommendShopLogic();
		guessLogic = new GuessLikeLogic();
		// The shop tab is shown first, and setRefreshing begins its first page load in the same
		// way refresh() and setAdapterLogic do.
		adapter.realAdapter = shopLogic;
		pullList.setAdapter(adapter);
		pullList.setRefreshing();
		return pullList;
	}
	
	/**
	 * Resets both tabs to an empty page 1 and retries the ad. If the refresh indicator is already
	 * showing, the current tab reloads directly, cancelling its pending request; otherwise the
	 * indicator is started with pull-up disabled.
	 */
	void refresh() {
		retryAdTask = true;
		tryGetAd();
		shopLogic.setPage(1);
		shopLogic.clearData();
		guessLogic.setPage(1);
		guessLogic.clearData();
		if (pullList.isRefreshing()) {
			adapter.realAdapter.refresh(mContext.getManager());
		} else {
			pullList.setMode(Mode.PULL_FROM_START);
			pullList.setRefreshing();
		}
	}

	private void tryGetAd() {
		// The flag is cleared before the task is arranged, so repeated resumes or show events
		// start no further ad requests unless an error of type 2 or refresh() sets it again.
		if (retryAdTask) {
			retryAdTask = false;
			GetHomeAd a = new GetHomeAd();
			TaskHandle h = mContext.getManager().arrange(a);
			h.addCallback(a);
			h.pullTrigger();
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (hidden) {
			pager.stopAutoScroll();
		} else {
			pager.startAutoScroll();
			tryGetAd();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		tryGetAd();
		pager.startAutoScroll();
	}

	@Override
	public void onPause() {
		pager.stopAutoScroll();
		super.onPause();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		adapter.realAdapter.onItemClick(position);
	}

	/**
	 * Does nothing if the tab is already active. Otherwise it swaps the adapter, colours the
	 * selected label pink and the other gray, and then starts a load for an untouched tab or
	 * restores the pull mode from the tab's page state.
	 */
	private void setAdapterLogic(TabLogic<?> newLogic) {
		if (adapter.realAdapter != newLogic) {
			adapter.realAdapter = newLogic;
			Resources rs = getResources();
			if (newLogic == shopLogic) {
				txtXihuan.setTextColor(rs.getColor(R.color.main_gray));
				txtMingdian.setTextColor(rs.getColor(R.color.main_pink));
			} else {
				txtMingdian.setTextColor(rs.getColor(R.color.main_gray));
				txtXihuan.setTextColor(rs.getColor(R.color.main_pink));
			}
			adapter.notifyDataSetChanged();

			if (newLogic.needRefresh()) {
				pullList.setMode(Mode.PULL_FROM_START);
				pullList.setRefreshing();
			} else {
				pullList.setMode(newLogic.isReachEnd() ? Mode.PULL_FROM_START
						: Mode.BOTH);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Every click except the two tab labels needs a logged-in user; without one, only the
		// login prompt is shown.
		if(mContext.getClient().getLoginUser() == null && v.getId() != R.id.txt_mingdian
				&& v.getId() != R.id.txt_xihuan){
			mContext.getNotifier().notifyLogin();
		}else {
		switch (v.getId()) {
		case R.id.layout_zero:
			startActivity(new Intent(mContext, ActivitySearch.class));
			break;
		case R.id.layout_nearest:
			Intent intent = new Intent(getActivity(),
					ActivityNearMe.class);
			intent.putExtra("kind", (byte) 0);
			getActivity().startActivity(intent);
			break;
		case R.id.layout_luckydraw:
			Intent site = new Intent(getActivity(), ActivityWebView.class);
			site.putExtra("title", "抽奖");
			site.putExtra("url", mContext.getClient().getDrawURL());
			site.putExtra("lucky", 1);
			startActivity(site);
			break;
		case R.id.layout_diancan:
			startActivity(new Intent(getActivity(), ActivityShopSearch.class));
			break;
		case R.id.layout_limit:
			startActivity(new Intent(mContext, ActivityFlashSale.class));
			break;
		case R.id.layout_life:
			Intent i = new Intent(mContext, CaptureActivity.class);
			startActivity(i);
			break;
		case R.id.txt_mingdian:
			setAdapterLogic(shopLogic);
			break;
		case R.id.txt_xihuan:
			setAdapterLogic(guessLogic);
			break;
		}
		}
	}

	/**
	 * The tab labels are disabled while a load runs and re-enabled by the shown tab's onCallback,
	 * so the tab cannot be switched in the middle of a load.
	 */
	private void enableChange(boolean e) {
		txtMingdian.setEnabled(e);
		txtXihuan.setEnabled(e);
	}

	public void PageViewClickEvent(AdsItem data) {
		ActivityBase aB = (ActivityBase)getActivity();
		
		// A null intent means the ad has no jump target, so the click does nothing.
		Intent it = aB.getWowApp().getJumpIntent(data.path, data.query);
		
		if (null != it) {
			startActivity(it);
		}
		
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		// Setting page 1 makes onCallback clear the old rows before appending the fresh ones.
		TabLogic<?> realAdapter = adapter.realAdapter;
		realAdapter.setPage(1);
		realAdapter.refresh(mContext.getManager());
		enableChange(false);
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		TabLogic<?> realAdapter = adapter.realAdapter;
		// When no pages remain, the pull is completed at once and pull-up is turned off, so no
		// request is made.
		if (realAdapter.isReachEnd()) {
			pullList.onRefreshComplete();
			pullList.setMode(Mode.PULL_FROM_START);
		} else {
			realAdapter.refresh(mContext.getManager());
			enableChange(false);
		}
	}

}
