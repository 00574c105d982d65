/*
 * Lists nearby shops with their coupons in a pull-to-refresh list. When started with the search
 * extra, it instead lists search results for a keyword and type, with the filter bar removed.
 * Kind, area and order pickers in the filter bar write into a shared GetCouponParams and restart
 * paging from page 1. Loads are issued from onPullUpToRefresh with one handle at a time, which
 * onCallback clears. A location client fills the "my place" label and is stopped after the first
 * fix.
 */
package org.melneren.wow;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import galvorix.magi.network.http.HttpTransException;
import galvorix.magi.task.Task;
import galvorix.magi.task.TaskHandle;
import galvorix.magi.task.TaskIndicator;
import galvorix.magi.utils.DataWithCode;

import java.util.ArrayList;

import org.melneren.wow.client.GetCouponParams;
import org.melneren.wow.client.SearchType;
import org.melneren.wow.client.WowClient;
import org.melneren.wow.client.WowRsp;
import org.melneren.wow.toolbox.ImgFactory;
import org.melneren.wow.widget.AdapterNearMe;
import org.melneren.wow.widget.AreaFilterView;
import org.melneren.wow.widget.FilterBarView;
import org.melneren.wow.widget.FilterViewSelectListener;
import org.melneren.wow.widget.LeftFilterView;
import org.melneren.wow.widget.ShopWithCouponList;
import org.melneren.wow.widget.SingleFilterView;

public class ActivityNearMe extends ActivityPullList<ShopWithCouponList>
		implements FilterViewSelectListener, BDLocationListener {

	/**
	 * One request-parameter object is shared by every load; its kind, area, order and page are
	 * changed in place and read when a task runs.
	 */
	private GetCouponParams params;
	private FilterBarView filterBarView;

	private AdapterNearMe adapter;
	private TaskHandle taskHandle;
	public final static String ExtraIsNear = "nearme";
	public final static String ExtraIsSearch = "search";
	public final static String ExtraKind = "kind";
	public static final String ExtraKindName = "name";
	private boolean issearch;
	private String mKeyword;
	private SearchType stype;
	public static final String ExtraKeyword = "keyword";
	public static final String ExtraSearchType = "type";
	private LocationClient locClient;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WowApp app = getWowApp();
		app.initMap();
		
		LinearLayout root = (LinearLayout) getLayoutInflater().inflate(
				R.layout.activity_near_me, null);
		params = new GetCouponParams();
		params.setRows(getRowsPerPage());
		Intent i = getIntent();
		// Kind defaults to 0 when the extra is missing.
		params.setKind(i.getIntExtra(ExtraKind, 0));
		issearch = i.getBooleanExtra(ExtraIsSearch, false);
		if (issearch) {
			// In search mode the filter bar is removed before setContentView, so filterBarView
			// stays null and onBackPressed falls back to the default.
			root.removeView(root.findViewById(R.id.filter_bar));
		}
		setContentView(root);
		setTitleName("我附近");
		initView();
		if (issearch) {
			stype = SearchType.type(i.getIntExtra(ExtraSearchType,
					SearchType.TypeAll.value()));
			mKeyword = i.getStringExtra(ExtraKeyword);
			setTitleName(mKeyword);
		}
		getPullList().setRefreshing();
		initMap();
	}
	public void initMap(){
		locClient = new LocationClient(this);
		locClient.registerLocationListener(this);
		LocationClientOption option = new LocationClientOption();
		// GPS, an update every 1000 ms and address data are asked for; onReceiveLocation reads
		// district and street from that data.
		option.setOpenGps(true);
		option.setCoorType("bd09ll");
		option.setScanSpan(1000);
		option.setIsNeedAddress(true);
		locClient.setLocOption(option);
		locClient.start();
	}
	private ArrayList<DataWithCode> listFromResources(int res) {
		ArrayList<DataWithCode> items = new ArrayList<DataWithCode>();
		String[] arrayData = getResources().getStringArray(res);
		for (int i = 0; i < arrayData.length; i++) {
			String item = arrayData[i];
			// entries are "label-code"
			String[] querys = item.split("-");
			items.add(new DataWithCode(Integer.valueOf(querys[1]), querys[0]));
		}
		return items;
	}

	private void initView() {
		adapter = new AdapterNearMe(this, 0, getClient(),ImgFactory.create(getApplication()));
		initPullList(adapter);
		findViewById(R.id.txt_myplcae).setOnClickListener(this);
		if (!issearch) {
			filterBarView = (FilterBarView) findViewById(R.id.filter_bar);
			LeftFilterView vKind = new LeftFilterView(
					this,
					listFromResources(R.array.kind_items));
			// The tags 0, 1 and 2 are the filter columns; onSelect uses them as both the title
			// index and the choice of which parameter to set.
			vKind.setTag(0);
			AreaFilterView vArea = new AreaFilterView(this);
			// Areas are loaded for the client's current city.
			vArea.loadArea(getClient().getCurrentCityId(), -1); 
			vArea.setTag(1);
			SingleFilterView vOrder = new SingleFilterView(this,
					listFromResources(R.array.order_items_near),1);
			vOrder.setTag(2);

			initVaule(vKind, vArea, vOrder);
			vKind.setOnSelectListener(this);
			vArea.setOnSelectListener(this);
			vOrder.setOnSelectListener(this);
		}
	}

	private void initVaule(LeftFilterView vKind, AreaFilterView vArea,
			SingleFilterView vOrder) {
		// The order column starts out showing the first entry of the order list.
		String orderStr = vOrder.getItem(0).tryToGet(String.class);
		ArrayList<View> views = new ArrayList<View>(3);
		views.add(vKind);
		views.add(vArea);
		views.add(vOrder);
		ArrayList<String> mTextArray = new ArrayList<String>(3);
		mTextArray.add("全部");
		mTextArray.add("全部");
		mTextArray.add(orderStr);

		filterBarView.setValue(mTextArray, views);
		filterBarView.setTitle("全部", 0);
		filterBarView.setTitle("全部", 1);
		filterBarView.setTitle(orderStr, 2);
		vKind.setSelectKind("全部");
		vOrder.setDefaultSelection();

	}

	private void handleTask(Task<?> task) {
		taskHandle = getManager().arrange(task);
		// The activity is the callback, so replies from either task type end in
		// onCallback(WowRsp).
		taskHandle.addCallback(this);
		taskHandle.pullTrigger();
	}

	@Override
	public void onCallback(WowRsp t) {
		// Clearing the handle first lets onPullUpToRefresh send the next request.
		taskHandle = null;
		super.onCallback(t);
		// The base class sets the next page while handling the reply, and params is synced to it
		// for the next request.
		params.setPage(getNextPage());

	}

	@Override
	public void onSelect(View filterView, DataWithCode item) {
		String key =item.tryToGet(String.class);
		// The open dropdown is closed before the choice is applied.
		filterBarView.onPressBack();
		int code = item.code;
		int type = (Integer) filterView.getTag();
		filterBarView.setTitle(key, type);
		if (type == 0) {
			params.setKind(code);
		} else if (type == 1) {
			params.setArea(code);
		} else if (type == 2) {
			params.setOrder(GetCouponParams.Order.value(code));
		}
		// A load still in flight is cancelled so its old-filter rows are not added to the list
		// cleared below.
		if (taskHandle != null) {
			taskHandle.cancel();
			taskHandle = null;
			getPullList().onRefreshComplete();
		}
		// Both the request and the base class's counter go back to page 1, and the list is emptied
		// before the refresh starts.
		params.setPage(1);
		setNextPage(1);
		adapter.clearData();
		adapter.notifyDataSetChanged();
		getPullLayout().hideEmpty();
		getPullList().setRefreshing();
	}

	@Override
	public void onBackPressed() {
		if (filterBarView == null) {
			super.onBackPressed();
		} else {
			// onPressBack reports false when no dropdown was open, and only then does back close
			// the screen.
			if (!filterBarView.onPressBack()) {
				finish();
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.txt_left) {
			finish();
		}  else if (v.getId() == R.id.txt_myplcae) {
			 Intent intent = new Intent(this,ActivityMap.class);
			 intent.putExtra(ExtraIsNear, 1);
			 startActivity(intent);
		}
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		// While a load is pending, the new pull gesture is just ended, so only one request runs at
		// a time.
		if (taskHandle != null) {
			refreshView.onRefreshComplete();
		} else {
			params.setPage(getNextPage());
			if (issearch) {
				// The search task is given the same params, so paging and row count apply to
				// searches as well.
				handleTask(new SearchCouponList(mKeyword, stype));
			} else {
				handleTask(new GetCouponList());
			}

		}
	}

	public void toCouponDetial(String coupon) {
		Intent intent = new Intent(this, ActivityCouponDetail.class);
		intent.putExtra("coupon", coupon);
		startActivity(intent);
	}

	private class SearchCouponList implements Task<WowRsp> {

		String keyword;
		SearchType type;

		public SearchCouponList(String kword, SearchType type) {
			this.keyword = kword;
			this.type = type;
		}

		@Override
		public WowRsp perform(TaskIndicator taskIndicator) {
			WowRsp resp = null;

			try {
				WowClient client = getClient();
				resp = client.searchCoupon(params, keyword, type,
						taskIndicator);

			} catch (HttpTransException e) {
				taskIndicator.report(e, getExceptionCallback());
			}

			return resp;
		}

	}

	private class GetCouponList implements Task<WowRsp> {

		@Override
		public WowRsp perform(TaskIndicator taskIndicator) {
			WowRsp resp = null;

			try {
				WowClient client = getClient();
				resp = client.getCouponListNearMe(params, taskIndicator);

			} catch (HttpTransException e) {
				taskIndicator.report(e, getExceptionCallback());
			}

			return resp;
		}
	}

	@Override
	protected void onDestroy() {
		if (taskHandle != null) {
			taskHandle.cancel();
		}
		if (adapter != null) {
			adapter.destroy();
		}
		// The listener is unregistered before stopping so no fix arrives after the activity is
		// gone.
		if (locClient != null) {
			locClient.unRegisterLocationListener(this);
			locClient.stop();
		}

		super.onDestroy();
	}

	@Override
	public void onReceiveLocation(BDLocation bdLocation) {
		TextView location = (TextView) findViewById(R.id.txt_myplcae);
		bdLocation.getAddrStr();
		String strloc = "";
		try {
			// A "null" string for district, street or street number counts as empty. Any
			// exception, such as a missing field, clears the label instead.
			strloc = bdLocation.getDistrict().equals("null") ? "" : bdLocation
					.getDistrict();
			strloc +=bdLocation.getStreet().equals("null") ? "" : bdLocation.getStreet();
			strloc +=bdLocation.getStreetNumber().equals("null") ? "" : bdLocation.getStreetNumber();
			location.setText(getString(R.string.my_loction_str) + strloc);
		} catch (Exception e) {
			location.setText("");
		}
		// The client is stopped after the first fix, so the 1000 ms scan gives only one update.
		locClient.stop();
	}
}
