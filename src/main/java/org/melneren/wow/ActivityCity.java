/*
 * Lets the user pick a city from a server list loaded in pages, shows the device's located city,
 * and offers an A–Z side index for jumping through the list. onCreate starts location updates,
 * builds the list and asks it to refresh. Each pull-up runs a GetCityList task whose result comes
 * back through onCallback, which rebuilds the letter index over every row the adapter holds.
 * Touching a letter looks it up in alphaIndexer, scrolls there and shows the letter in an overlay
 * that OverlayThread hides 1.5 seconds later. Tapping a city other than the current one stores it
 * through the client, returns RESULT_OK and closes.
 */
package org.melneren.wow;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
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
import java.util.HashMap;
import java.util.List;

import org.melneren.wow.client.CityItem;
import org.melneren.wow.client.WowClient;
import org.melneren.wow.client.WowRsp;
import org.melneren.wow.widget.ListAdapter;
import org.melneren.wow.widget.MyLetterListView;

public class ActivityCity extends ActivityPullList<CityItem> implements
		View.OnClickListener, BDLocationListener,
		AdapterView.OnItemClickListener {
	private LocationClient locClient;
	private TextView txtCity;

	private AdapterCityList adapter;

	private HashMap<String, Integer> alphaIndexer;// 存放存在的汉语拼音首字母和与之对应的列表位置
	/**
	 * Indexed by list position, not by letter order, so slots that do not start a group stay null.
	 */
	private String[] sections;// 存放存在的汉语拼音首字母

	private Handler handler;
	private OverlayThread overlayThread; // 显示首字母对话框
	private MyLetterListView letterListView; // A-Z listview
	private TextView overlay; // 对话框首字母textview

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_city);
		findViewById(R.id.txt_left).setOnClickListener(this);
		((TextView) findViewById(R.id.txt_center)).setText("城市选择");

		txtCity = (TextView) findViewById(R.id.selected_city);
		// Shows the stored city until onReceiveLocation replaces it with the located one.
		txtCity.setText(getClient().getCurrentCity());
		initMap();

		adapter = new AdapterCityList(this);
		initPullList(adapter);

		overlay = (TextView) findViewById(R.id.overlay);
		letterListView = (MyLetterListView) findViewById(R.id.cityLetterListView);
		letterListView
				.setOnTouchingLetterChangedListener(new LetterListViewListener());
		alphaIndexer = new HashMap<String, Integer>();
		handler = new Handler();
		overlayThread = new OverlayThread();
		getPullList().setOnItemClickListener(this);
		// onClick ignores which view was clicked, so a click on the list view itself also finishes
		// the activity.
		getPullList().setOnClickListener(this);
		getPullList().getRefreshableView().setVerticalScrollBarEnabled(false);
		getPullList().setRefreshing();
	}

	@Override
	public void onClick(View v) {
		finish();
	}

	/**
	 * Address lookup is requested because onReceiveLocation reads a city name from the fix; the
	 * 1000 ms scan span would repeat fixes, but the first one stops the client.
	 */
	public void initMap() {
		locClient = new LocationClient(this);
		locClient.registerLocationListener(this);

		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setCoorType("bd09ll");
		option.setScanSpan(1000);
		option.setIsNeedAddress(true);

		locClient.setLocOption(option);

		locClient.start();
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.push_bottom_in, R.anim.push_bottom_out);
	}

	@Override
	protected void onDestroy() {
		// The listener is removed before the client stops, so later location results are not
		// delivered to this activity.
		locClient.unRegisterLocationListener(this);
		locClient.stop();
		super.onDestroy();
	}

	@Override
	public void onReceiveLocation(BDLocation location) {
		txtCity.setText(location.getCity());
		// Stopping after the first fix means only one located city is ever shown.
		locClient.stop();
	}

	/**
	 * Colours a row rgb(210, 44, 126) when its id matches the current city id, and gray otherwise.
	 * A NameSort header shows only on the first row of each run of equal values.
	 */
	private class AdapterCityList extends ListAdapter<CityItem> {
		private int cityId;
		private LayoutInflater inflater;

		AdapterCityList(ActivityCity ac) {
			inflater = ac.getLayoutInflater();
			// Read once at construction; onItemClick compares taps against this same value.
			cityId = ac.getClient().getCurrentCityId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View ret = convertView;
			if (ret == null) {
				ret = inflater.inflate(R.layout.layout_log_item, null);
			}

			CityItem item = getItem(position);

			TextView txt;
			txt = (TextView) ret.findViewById(R.id.txt_log_remark);
			txt.setText(item.cityname);
			txt.setTextColor(cityId == item.id ? Color.rgb(210, 44, 126)
					: Color.GRAY);

			String curr;
			String prev;
			curr = item.NameSort;
			// Row 0 is compared with " ", so it shows its header unless its NameSort is " ". For
			// NameSort B, B, C, headers appear on rows 0 and 2.
			prev = position - 1 >= 0 ? getItem(position - 1).NameSort : " ";
			txt = (TextView) ret.findViewById(R.id.txt_namesort);
			if (!prev.equals(curr)) {
				txt.setVisibility(View.VISIBLE);
				txt.setText(curr);
			} else {
				txt.setVisibility(View.GONE);
			}
			return ret;
		}
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		// The page number comes from getNextPage; GetCityList asks for 8 cities per page.
		GetCityList task = new GetCityList(getNextPage());
		TaskHandle handle = getManager().arrange(task);
		handle.addCallback(this);
		handle.pullTrigger();
	}

	@Override
	public void onCallback(WowRsp rsp) {
		super.onCallback(rsp);
		// Builds the letter index from every row loaded so far, so that the rows of later pages keep
		// their places. For NameSort A, A, B: alphaIndexer gets {A=0, B=2} and sections [A, null, B].
		// Only group-start slots are filled.
		if (rsp != null && rsp.status() == 0) {
			List<CityItem> list = new ArrayList<CityItem>();
			for (int i = 0; i < adapter.getCount(); i++)
				list.add(adapter.getItem(i));

			// alphaIndexer is never cleared, so each rebuild puts the same keys again with their
			// current first positions.
			sections = new String[list.size()];
			for (int i = 0; i < list.size(); i++) {
				// 得到拼音首字母
				String currentStr = list.get(i).NameSort;
				String previewStr = (i - 1) >= 0 ? list.get(i - 1).NameSort
						: " ";
				if (!previewStr.equals(currentStr)) {
					String name = list.get(i).NameSort;
					alphaIndexer.put(name, i);
					sections[i] = name;
				}
			}
		}
	}

	private class GetCityList implements Task<WowRsp> {
		private int page;

		public GetCityList(int page) {
			this.page = page;
		}

		@Override
		public WowRsp perform(TaskIndicator indicator) {
			WowRsp ret = null;
			try {
				WowClient client = getClient();
				// On HttpTransException the error goes to the indicator and null is returned,
				// which onCallback skips.
				ret = client.getCityList(page, 8, indicator);
			} catch (HttpTransException e) {
				indicator.report(e, getExceptionCallback());
			}
			return ret;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The click position is shifted down by one to index the adapter. Tapping the city that is
		// already current does nothing.
		CityItem item = adapter.getItem(position - 1);
		if (item.id != adapter.cityId) {
			getClient().setCityInfo(item.id, item.cityname, item.shop_area_id);
			setResult(RESULT_OK);
			finish();
		}

	}

	private void initOverlay() {
		LayoutInflater inflater = LayoutInflater.from(this);

		overlay = (TextView) inflater.inflate(R.layout.overlay, null);
		overlay.setVisibility(View.INVISIBLE);

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
				PixelFormat.TRANSLUCENT);
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		windowManager.addView(overlay, lp);
	}

	private class LetterListViewListener implements
			MyLetterListView.OnTouchingLetterChangedListener {
		@Override
		public void onTouchingLetterChanged(final String s) {
			// Letters with no loaded group are ignored.
			if (alphaIndexer.get(s) != null) {
				int position = alphaIndexer.get(s);
				ListView list = getPullList().getRefreshableView();
				// Header rows are added so the selection lands on the data row. For letter B at
				// index 2 and one header, this calls setSelection(3).
				list.setSelection(position + list.getHeaderViewsCount());
				overlay.setText(sections[position]);
				overlay.setVisibility(View.VISIBLE);
				// Removing the pending hide before posting it again restarts the 1.5 s timer, so
				// quick letter changes keep the overlay visible until 1.5 s after the last one.
				handler.removeCallbacks(overlayThread);
				// 延迟1.5秒后执行，让overlay为不可见
				handler.postDelayed(overlayThread, 1500);
			}
		}

	}

	// 设置overlay不可见
	private class OverlayThread implements Runnable {
		/**
		 * Posted through handler, which was created in onCreate, so it runs on that thread.
		 */
		@Override
		public void run() {
			overlay.setVisibility(View.GONE);
		}

	}

}
