/*
 * Shows a store screen with a row of category buttons above a two-tab pager. Each button opens a
 * coupon list for a fixed kind code, and each tab page is a pull-to-refresh coupon list. Each page
 * is built once in onCreateView and described by a PageItemHolder, which is stored in the pager
 * adapter at an index equal to its tab type and set as the tag of both of its list views. A
 * pull-down runs a background Task chosen by that type. The task returns a DataWithCode whose code
 * is the type, and onCallback uses that code to find the page again and fill or annotate its list.
 * onDestroyView tears down the list adapter of each page.
 */
package org.melneren.wow;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import galvorix.magi.network.http.HttpTransException;
import galvorix.magi.task.Callback;
import galvorix.magi.task.Task;
import galvorix.magi.task.TaskHandle;
import galvorix.magi.task.TaskIndicator;
import galvorix.magi.utils.DataWithCode;

import java.util.ArrayList;
import java.util.List;

import org.melneren.wow.client.CouponItem;
import org.melneren.wow.client.WowClient;
import org.melneren.wow.client.WowRsp;
import org.melneren.wow.widget.AdapterCouponList;
import org.melneren.wow.widget.PagerSlidingTabStrip;
import org.melneren.wow.widget.PullListLayout;

public class FragmentStore extends Fragment
		implements View.OnClickListener,
		Callback<DataWithCode>,
		AdapterView.OnItemClickListener,
		PullToRefreshBase.OnRefreshListener2<ListView> {

	/**
	 * The tab type constants also serve as page indexes in StorePagerAdapter and as the codes the
	 * tasks carry back, so they must stay 0 and 1 in the same order as the titles.
	 */
	private static final int TAB_ITEM_TOP_10		= 0;
	private static final int TAB_ITEM_RECOMMEND		= 1;
	
	/**
	 * initPagerItem inflates each page with this inflater, so pages can only be built after
	 * onCreateView has stored it.
	 */
	private LayoutInflater mInflater;
	
	private StorePagerAdapter	mStoreAdapter;
	private PagerSlidingTabStrip	mStoreTabs;
	private ViewPager				mStorePager;
		
	private ActivityBase	mContext;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View root = inflater.inflate(R.layout.fragment_store, container, false);
		mInflater = inflater;
		
		// The host must be an ActivityBase, because its task manager and client back every load on
		// this screen.
		mContext = (ActivityBase)getActivity();
		
		mStoreTabs = (PagerSlidingTabStrip)root.findViewById(R.id.store_tabs);
		mStorePager = (ViewPager)root.findViewById(R.id.store_pager);
		// The order of the titles sets both getCount and the tab order: index 0 is the top-10 tab
		// and index 1 the recommended tab, matching the constants.
		mStoreAdapter = new StorePagerAdapter(new String[]{
				getString(R.string.store_tab_top10),
				getString(R.string.store_tab_new_suggest) });
		mStorePager.setAdapter(mStoreAdapter);
		
		// Converts 4 dp to pixels for the gap between pages; at density 2.0 this gives 8 px.
		int pageMargin = (int)
				TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						4, getResources().getDisplayMetrics());
		mStorePager.setPageMargin(pageMargin);
		
		// The strip is bound only after the pager has its adapter, so it takes its tab titles from
		// StorePagerAdapter.
		mStoreTabs.setViewPager(mStorePager);
		mStoreTabs.setUnderlineColorResource(R.color.main_pink);
		mStoreTabs.setIndicatorColorResource(R.color.main_pink);

		root.findViewById(R.id.btn_food).setOnClickListener(this);
		root.findViewById(R.id.btn_entertainment).setOnClickListener(this);
		root.findViewById(R.id.btn_hotel).setOnClickListener(this);
		root.findViewById(R.id.btn_movie).setOnClickListener(this);
		root.findViewById(R.id.btn_traveling).setOnClickListener(this);
		root.findViewById(R.id.btn_health).setOnClickListener(this);
		root.findViewById(R.id.btn_life).setOnClickListener(this);
		root.findViewById(R.id.btn_more).setOnClickListener(this);
		
		// Order matters: addPage inserts at index type into an ArrayList, which accepts an index
		// no greater than its size, so page 0 must be added before page 1.
		initPagerItem(TAB_ITEM_TOP_10);
		initPagerItem(TAB_ITEM_RECOMMEND);
		
		return root;
	}

	private void initPagerItem(int type) {
		View view = mInflater.inflate(R.layout.layout_pull_fresh_list, null);
		PullListLayout listFactory = new PullListLayout(view, this);
		// Tags the empty-state view with the tab type, as is done for the page view below.
		listFactory.mEmpty.setTag(type);
		AdapterCouponList adapterCouponList = new AdapterCouponList(
				(ActivityBase)getActivity());
		PullToRefreshListView pullList = listFactory.getPullListView();
		pullList.setAdapter(adapterCouponList);
		pullList.setOnItemClickListener(this);
		
		// Only pull-down is enabled, which is why onPullUpToRefresh can stay empty.
		pullList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		view.setTag(type);

		PageItemHolder holder = new PageItemHolder();
		holder.type = type;
		holder.view = view;
		holder.adapter = adapterCouponList;
		holder.listFactory = listFactory;
		mStoreAdapter.addPage(type, holder);
		// The holder goes on the pull wrapper, which onPullDownToRefresh reads, and on the inner
		// ListView, which onItemClick receives as parent.
		pullList.setTag(holder);
		pullList.getRefreshableView().setTag(holder);

		// Puts the list into its refreshing state without scrolling; onCallback later ends that
		// state with onRefreshComplete.
		pullList.setRefreshing(false);
	}

	private void handleTask(Task<?> task)
	{
		// The callback is attached before pullTrigger starts the task, so the result is delivered
		// to onCallback.
		TaskHandle handle = mContext.getManager().arrange(task);
		handle.addCallback(this);
		handle.pullTrigger();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onCallback(DataWithCode result) {
		// result.code is the tab type that the task wrote, and it doubles as the page index.
		PageItemHolder holder = mStoreAdapter.getPage(result.code);
		// The refresh indicator is stopped first, so it ends whichever branch follows.
		holder.listFactory.getPullListView().onRefreshComplete();

		WowRsp rsp = result.tryToGet(WowRsp.class);
		if(rsp != null) {
			if(rsp.status() == 0) {
				// On status 0 the payload is a DataWithCode wrapping the coupon list. The old
				// items are cleared first, so a refresh replaces the list instead of appending to
				// it.
				DataWithCode data = rsp.tryGetData(DataWithCode.class);
				holder.adapter.clearData();
				holder.couponList = data.tryToGet(List.class);
				if(holder.couponList != null
						&& !holder.couponList.isEmpty()) {
					holder.adapter.addItem(holder.couponList);
					holder.adapter.notifyDataSetChanged();
					return;
				} else {
					holder.listFactory.setEmptyText("列表为空!");
				    return;
				}
			} else if(rsp.status() == 1) {
				holder.listFactory.setRetryText(rsp.info());
				return;
			}
		}
		// Any other outcome lands here. That includes a null rsp from a failed request and any
		// status other than 0 or 1.
		holder.listFactory.setRetryText(getString(R.string.pull_retry));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View item, int postion, long id) {
		Intent intent = new Intent(mContext, ActivityCouponDetail.class);
		// parent is the inner ListView tagged with the holder. The click position is shifted down
		// by one, so position 1 opens couponList entry 0, and the coupon is passed on as its
		// toString text.
		intent.putExtra("coupon",
				((PageItemHolder)parent.getTag()).couponList.get(postion - 1).toString());
		mContext.startActivity(intent);
	}
	
	/**
	 * Opens the coupon list screen with a numeric kind code and the display name for its title.
	 */
	private void toCouponListActivity(int kind, String name) {
		Intent i = new Intent(getActivity(), ActivityCouponList.class);
	    i.putExtra("kind", kind);
	    i.putExtra("name", name);
	    getActivity().startActivity(i);
	}

	@Override
	public void onClick(View v) {
		// Each category button maps to a fixed kind code and name; btn_more passes kind 0.
		switch(v.getId()) {

		case R.id.btn_food:
		    toCouponListActivity(1000, "美食");
			break;

		case R.id.btn_entertainment:
			toCouponListActivity(1002, "娱乐");
			break;

		case R.id.btn_hotel:
			toCouponListActivity(1001, "酒店");
			break;

		case R.id.btn_movie:
			toCouponListActivity(2020, "电影");
			break;

		case R.id.btn_traveling:
			toCouponListActivity(1005, "旅游");
			break;

		case R.id.btn_health:
			toCouponListActivity(1004, "养生");
			break;

		case R.id.btn_life:
			toCouponListActivity(1003, "生活");
			break;
		
		case R.id.btn_more:
			toCouponListActivity(0, "更多");
			break;
		}
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		// The tag was set on the pull wrapper in initPagerItem, and the holder's type picks which
		// request to run.
		PageItemHolder holder =
				(PageItemHolder)refreshView.getTag();
		holder.listFactory.hideEmpty();
		if(holder.type == TAB_ITEM_RECOMMEND) {
			handleTask(new GetRecommendCoupon());
		} else if(holder.type == TAB_ITEM_TOP_10) {
			handleTask(new GetTop10Coupon());
		}
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
	}
	
	@Override
	public void onDestroyView()
	{
		// Each page's list adapter is released before the fragment's view is torn down.
		mStoreAdapter.destroy();
		super.onDestroyView();
	}
	
	/**
	 * Fetches recommended coupons off the UI thread. On HttpTransException the error goes to the
	 * activity's exception callback and rsp stays null, which onCallback turns into the generic
	 * retry text. The result is tagged with the recommended tab type.
	 */
	private class GetRecommendCoupon implements Task<DataWithCode> {
		
		@Override
		public DataWithCode perform(TaskIndicator indicator) {
			WowRsp rsp = null;
			try {
				WowClient client = mContext.getClient();
				rsp = client.getRecommendCoupon(indicator);
			} catch (HttpTransException e) {
				indicator.report(e, mContext.getExceptionCallback());
			}
			return DataWithCode.create(TAB_ITEM_RECOMMEND, rsp);
		}
		
	}
	
	/**
	 * Same flow as GetRecommendCoupon, but it calls getHottestCoupon and tags the result with the
	 * top-10 tab type.
	 */
	private class GetTop10Coupon implements Task<DataWithCode> {
		
		@Override
		public DataWithCode perform(TaskIndicator indicator) {
			WowRsp rsp = null;
			try {
				WowClient client = mContext.getClient();
				rsp = client.getHottestCoupon(indicator);
			} catch (HttpTransException e) {
				indicator.report(e, mContext.getExceptionCallback());
			}
			return DataWithCode.create(TAB_ITEM_TOP_10, rsp);
		}
		
	}
	
	/**
	 * Bundles everything one pager page needs; the same instance is reached through the adapter,
	 * the list tags and the callback code.
	 */
	private static class PageItemHolder {
		
		public AdapterCouponList	adapter;
		public PullListLayout		listFactory;
		public View					view;
		public int					type;
		/**
		 * Holds the list from the last successful load and is null until then. onItemClick indexes
		 * into it.
		 */
		private List<CouponItem>	couponList;
	}
	
	private static class StorePagerAdapter
			extends PagerAdapter {
		
		/**
		 * The number of titles decides how many pages the pager asks for, so it must match the
		 * number of pages added.
		 */
		private final String[] TITLES;
		
		private ArrayList<PageItemHolder>	mPageItems;
		
		StorePagerAdapter(String[] titles) {
			TITLES = titles;
			mPageItems = new ArrayList<PageItemHolder>();
		}
		
		/**
		 * Inserts at a fixed index rather than appending, so callers must add pages in ascending
		 * index order.
		 */
		public void addPage(int index, PageItemHolder page) {
			mPageItems.add(index, page);
		}
		
		public PageItemHolder getPage(int index) {
			return mPageItems.get(index);
		}
		
		public void destroy() {
			for(int i = 0; i < mPageItems.size(); i++) {
				mPageItems.get(i).adapter.destroy();
			}
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			return TITLES[position];
		}

		@Override
		public int getCount() {
			return TITLES.length;
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = mPageItems.get(position).view;
			((ViewPager)container).addView(view, 0);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View)object);
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		
	}

}
