/*
 * Shows shops near the user as markers on a Baidu map, filtered by a search radius and a shop
 * kind. onCreate builds the radius buttons, the kind strip and the spinner, then the map. initMap
 * starts a location request, and the first fix in onReceiveLocation recenters the map, stops
 * locating and calls startSearch. Each search runs a SearchMap task through the task manager after
 * cancelling the previous handle, and onCallback redraws every marker from the result list.
 * sDistance, adapter.selected and handle are shared by the radius, kind and search paths, and a
 * marker's z-index doubles as its list index when it is tapped.
 */
package org.melneren.wow;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMap.OnMarkerClickListener;
import com.baidu.mapapi.map.BaiduMapOptions;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.InfoWindow.OnInfoWindowClickListener;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;

import galvorix.magi.network.http.HttpTransException;
import galvorix.magi.task.Callback;
import galvorix.magi.task.Task;
import galvorix.magi.task.TaskHandle;
import galvorix.magi.task.TaskIndicator;
import galvorix.magi.utils.DataWithCode;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.melneren.wow.client.BranchItem;
import org.melneren.wow.client.ClientInfoDB;
import org.melneren.wow.client.ClientInfoDB.Repeater;
import org.melneren.wow.client.CouponItem;
import org.melneren.wow.client.ShopDetail;
import org.melneren.wow.client.WowClient;
import org.melneren.wow.client.WowRsp;
import org.melneren.wow.widget.HorizontalListView;
import org.melneren.wow.widget.ListAdapter;

/**
 * 附近店铺地图
 */
public class ActivityMap extends ActivityBase implements OnClickListener, OnItemClickListener,BDLocationListener,Callback<WowRsp>,OnItemSelectedListener{
	/**
	 * Created in initMap, started by startLocating, stopped after the first fix in
	 * onReceiveLocation and again in onDestroy.
	 */
	private LocationClient locClient;
	/**
	 * locate and barLocating swap visibility: while locating the bar shows and the button is gone,
	 * and after a fix it is the other way round.
	 */
	private View locate;
	private View barLocating;
	private LinearLayout layoutDistance;
	private FrameLayout layoutCategory;
	private MapView mapView;
	private CategoryAdapter adapter;
	private TaskHandle handle;
	/**
	 * Current radius as {child index in layoutDistance, metres}; it always points at one of the
	 * arrays built in initDistanceLayout, so that method can compare by reference.
	 */
	private int[] sDistance;
	private Spinner mSpinner;
	/**
	 * Kind codes in spinner order, filled in initCategoryList and read by onItemSelected; sized
	 * for eight entries, like mItems and the icon resource array.
	 */
	private int[] kinds = new int[8];
	/**
	 * Marker icons keyed by kind code; kind 0 gets no icon, so shops with that code are never
	 * drawn. They are recycled in onDestroy.
	 */
	private SparseArray<BitmapDescriptor> icons;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The map library setup runs before super.onCreate and well before initMap constructs the
		// MapView.
		getWowApp().initMap();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);
		// The radius and kind widgets are built before the map because the searches started from
		// the location fix and from the spinner read sDistance and adapter.
		initDistanceLayout();
		initCategoryList();
		initMap();
	}
	
	/**
	 * 开始搜索店铺
	 */
	private void startSearch() {
		//用户界面状态
		setInProgress(true, true);
		//取消之前的搜索
		if(handle != null){
			// Cancelling keeps a slower earlier search from delivering its markers after a newer
			// one.
			handle.cancel();
		}
		//异步方式提交搜索请求
		SearchMap task = new SearchMap();
		// Index 1 of the radius pair is the distance in metres, e.g. 3000 for the 3 km button.
		task.distance = sDistance[1];
		task.kindId = adapter.getSelectKind();
		handle = getManager().arrange(task);
		handle.addCallback(this);
		handle.pullTrigger();
	}
	
	private void initDistanceLayout(){
		//取得自定义的三个距离
		int[][] distance = {{2,5000},{1,3000},{0,1000}};
		// The default radius is the 1 km pair.
		sDistance = distance[2];
		//设置对应的控件
		layoutDistance = (LinearLayout) findViewById(R.id.layout_distance);
		Resources res = getResources();
		for(int i = 0 ; i < distance.length ; ++i){
			TextView txt = new TextView(getApplicationContext());
			txt.setTextColor(Color.WHITE);
			txt.setTextSize(17);
			txt.setPadding(5, 3, 5, 3);
			// 5000/1000 gives "5km内"; the integer division is exact for all three radii.
			txt.setText(distance[i][1]/1000+"km内");
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			params.bottomMargin = res.getDimensionPixelSize(R.dimen.margin_lr_pulllist);
			txt.setLayoutParams(params);
			// The tag holds the pair itself so onClick can read both the view index and the
			// metres.
			txt.setTag(distance[i]);
			// Reference comparison: only the default pair's view starts highlighted.
			txt.setBackgroundColor(res.getColor(sDistance == distance[i] ? R.color.main_pink : R.color.main_gray));
			txt.setOnClickListener(this);
			// Inserting at index 0 reverses the order: after the loop the children are 1 km, 3 km,
			// 5 km at indices 0, 1, 2, which equals the first element of each pair and lets
			// onClick find the old selection with getChildAt(sDistance[0]).
			layoutDistance.addView(txt,0);
		}
		
	}
	
	private void initCategoryList(){
		TextView txt = (TextView) findViewById(R.id.txt_show_category);
		txt.setOnClickListener(this);
		layoutCategory = (FrameLayout) findViewById(R.id.layout_category);
		HorizontalListView listCategory = (HorizontalListView) layoutCategory.findViewById(R.id.list_category);
		adapter = new CategoryAdapter(getApplicationContext());
		ArrayList<DataWithCode> datas = new ArrayList<DataWithCode>();
		String[] mItems = new String[8];
		// Each entry has the form "label-kindCode"; a part after the dash that is not an integer
		// makes valueOf throw NumberFormatException.
		String[] items = getResources().getStringArray(R.array.kind_items);
		icons = new SparseArray<BitmapDescriptor>();
		// Drawables are matched to kind_items by position, so the i-th string must belong to the
		// i-th icon here.
		int[] res = new int[]{R.drawable.ic_launcher,R.drawable.icon_marker_food,
				R.drawable.icon_marker_hotel,R.drawable.icon_marker_ent,R.drawable.icon_marker_life,
				R.drawable.icon_marker_beauty,R.drawable.icon_marker_travel,R.drawable.icon_marker_movie};
		// More than eight entries would run past the ends of mItems, kinds and res.
		for(int i = 0; i < items.length; ++i){
			String item = items[i];
			String[] ssp = item.split("-");
			int kind = Integer.valueOf(ssp[1]);
			datas.add(new DataWithCode(kind, ssp[0]));
			mItems[i] = ssp[0];
			kinds[i] = kind;
			if(kind != 0){
				icons.append(kind, BitmapDescriptorFactory.fromResource(res[i]));
			}
		}
		adapter.setData(datas);
		mSpinner = (Spinner) findViewById(R.id.rank_term);
		// The closed spinner shows the label with a white down arrow; drop-down rows use the map
		// background colour and hide the arrow.
		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this,R.layout.spinner_text_item, mItems) {
			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = LayoutInflater.from(ActivityMap.this).inflate(R.layout.layout_rank_spinner_item, parent, false);
				}
				convertView.setBackgroundColor(getResources().getColor(R.color.mapcolor));
				TextView v = (TextView) convertView.findViewById(R.id.txt_spinner_left);
				String str = mItems[position];
				v.setText(str);
				v.setTextColor(getResources().getColor(R.color.white));
				ImageView img = (ImageView) convertView.findViewById(R.id.img_spinner_right);
				img.setVisibility(View.INVISIBLE);
				(convertView.findViewById(R.id.view_line)).setVisibility(View.INVISIBLE);
				return convertView;
			}
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = LayoutInflater.from(ActivityMap.this).inflate(R.layout.layout_rank_spinner_item, parent, false);
				}
				TextView v = (TextView) convertView.findViewById(R.id.txt_spinner_left);
				String str = mItems[position];
				v.setText(str);
				v.setTextColor(getResources().getColor(R.color.white));
				ImageView img = (ImageView) convertView.findViewById(R.id.img_spinner_right);
				img.setImageDrawable(getResources().getDrawable(R.drawable.icon_arrow_down_white));
				(convertView.findViewById(R.id.view_line)).setVisibility(View.INVISIBLE);
				return convertView;
			}
		};
		mSpinner.setAdapter(spinnerAdapter);
		mSpinner.setOnItemSelectedListener(this);
		listCategory.setAdapter(adapter);
		// Taps on the horizontal kind strip go to onItemClick.
		listCategory.setOnItemClickListener(this);
	}
	
	private void initMap(){
		locate = findViewById(R.id.img_locate);
		locate.setOnClickListener(this);
		barLocating = findViewById(R.id.bar_locating);
		//在相应的布局中放上百度地图
		BaiduMapOptions options = new BaiduMapOptions();
		// Scale and zoom controls are hidden on the map.
		options.scaleControlEnabled(false);
		options.zoomControlsEnabled(false);
		mapView = new MapView(this, options);
		FrameLayout layout = (FrameLayout) findViewById(R.id.layout_content);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		// Index 0 puts the map beneath the other children of layout_content.
		layout.addView(mapView, 0,params);
		// The stored location is {longitude, latitude}, so index 1 is passed as the latitude;
		// onReceiveLocation saves fixes in the same order.
		double[] location = getClient().getLocation();
		
		//根据配置中的坐标信息设置中心点
		MapStatus status = new MapStatus.Builder()
				.zoom(13f)//设置地图放大级别
				.target(new LatLng(location[1], location[0]))//设置中点大致位置
				.build();
		//把中心点设置到地图中
		BaiduMap map = mapView.getMap();
		map.setMapStatus(MapStatusUpdateFactory.newMapStatus(status));
		// Needed so the position given to setMyLocationData in onReceiveLocation is drawn.
		map.setMyLocationEnabled(true);
		//初始化定位客户端
		locClient = new LocationClient(this);
		locClient.registerLocationListener(this);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setCoorType("bd09ll");//使用百度经纬度坐标体系
		// A request every 1000 ms, repeated only until onReceiveLocation stops the client at the
		// first fix.
		option.setScanSpan(1000);//定位的间隔
		locClient.setLocOption(option);
		
		// No search starts here; it waits for the first fix or for the spinner's initial
		// selection.
		startLocating();
		
	}
	
	/**
	 * Also bound to the locate button, so the user can request a new fix, which in turn starts a
	 * new search.
	 */
	private void startLocating() {
		locClient.start();
		//显示定位中的状态
		locate.setVisibility(View.GONE);
		barLocating.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.txt_show_category){
			finish();
		}
		else if(id == R.id.img_locate)
			startLocating();
		else if(id == R.id.txt_left){
			finish();
		}else{
			//搜索范围只能选择三个：5公里、3公里、1公里
			int[] data = (int[]) v.getTag();
			// Only the index part is compared: tapping the radius already chosen does nothing.
			if(sDistance[0] != data[0]){//选择了不同的范围
				//更改视图样式
				Resources res = getResources();
				//设置当前选择的颜色
				v.setBackgroundColor(res.getColor(R.color.main_pink));
				//把以前选择的颜色设为未选择
				layoutDistance.getChildAt(sDistance[0]).setBackgroundColor(res.getColor(R.color.main_gray));
				// Assigned only after the old child was reset, because that lookup needs the
				// previous index.
				sDistance = data;
				//重新进行搜索
				startSearch();
			}
		}
	}
	/**
	 * 点击店铺种类列表中的某一项的时候执行其回调
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Tapping the kind that is already highlighted does not search again.
		if(position != adapter.selected){//点击的对象没有被选中过
			adapter.selected = position;
			adapter.notifyDataSetChanged();
			// startSearch picks up the new kind through adapter.getSelectKind.
			startSearch();
		}
	}

	@Override
	public void onReceiveLocation(BDLocation location) {
		if(location == null || mapView == null){
			return;
		}
		WowClient client = getClient();
		//保存当前的位置信息
		client.updateLocation(location.getLongitude(),location.getLatitude());
		MyLocationData locData = new MyLocationData.Builder()
				.accuracy(location.getRadius())
				.latitude(location.getLatitude())
				.longitude(location.getLongitude())
				.build();
		BaiduMap map = mapView.getMap();
		map.setMyLocationData(locData);
		LatLng ll = new LatLng(location.getLatitude(),
				location.getLongitude() );
		MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
		map.animateMapStatus(u);
		//停止定位
		locClient.stop();
		// Locating stops after one fix, so all later radius and kind searches use this position
		// until the locate button is pressed.
		locate.setVisibility(View.VISIBLE);
		barLocating.setVisibility(View.GONE);
		//开始搜索店铺
		startSearch();
	}
	/**
	 * 搜索附近店铺信息
	 */
	@Override
	public void onCallback(WowRsp result) {
		// Runs for every search result, including null when the task failed; the old markers are
		// removed in every case.
		setInProgress(false, false);
		mapView.getMap().clear();
		if(result != null){
			if(result.status() == 0){
				//data类型应该为List<BranchItem>
				final List<BranchItem> list = result.tryGetData(List.class);
				final BaiduMap map = mapView.getMap();
				//开启百度地图实时路况
				map.setTrafficEnabled(true);
				//从优惠详情进入时只显示该店铺
				if(getIntent().getStringExtra("from") != null &&getIntent().getStringExtra("from").equals("coupondetail")){
					list.clear();
					BranchItem newitem = new BranchItem();
					newitem.latitude = getIntent().getDoubleExtra("lat", 0.0);
					newitem.longitude = getIntent().getDoubleExtra("lon", 0.0);
					newitem.name =  getIntent().getStringExtra("name");
					newitem.kindId = getIntent().getIntExtra("kindid", 0);
					// Codes of 2000 and above, except 2020, are replaced by their parent kind so
					// the lookup in icons can find a marker image.
					if(newitem.kindId>=2000 && newitem.kindId!=2020){
						Repeater repeater = new ClientInfoDB(this).createRepeater();
						newitem.kindId = repeater.getKindParent(newitem.kindId);
					}
					FrameLayout layout = (FrameLayout) layoutCategory.findViewById(R.id.layout_category);
					// Hides the category strip in this single-shop mode.
					layout.setVisibility(View.GONE);
					list.add(newitem);
					
				}
				// Shops whose kind has no icon are skipped, but the loop index still counts them.
				for(int i = 0; i < list.size(); ++i){
					BranchItem item = list.get(i);
					//自定义的标记，根据kind选择相应的图标
					BitmapDescriptor icon = icons.get(item.kindId);
					if(icon == null){
						continue;
					}
					// zIndex carries the list position i, so onMarkerClick gets the item back with
					// list.get(marker.getZIndex()); skipped shops do not shift the others.
					MarkerOptions marker = new MarkerOptions()
							.position(new LatLng(item.latitude, item.longitude))//位置
							.icon(icon)//图标
							.zIndex(i)//标记在列表中的序号
							.title(item.name);//信息框的标题
						
					map.addOverlay(marker);//上述设置加入到地图中
				}
				// Registered again for each result, so it always reads the list of the latest
				// search.
				map.setOnMarkerClickListener(new OnMarkerClickListener() {
					
					@Override
					public boolean onMarkerClick(Marker marker) {
						final BranchItem bitem = list.get(marker.getZIndex());
						TextView button = new TextView(getApplicationContext());
						button.setBackground(getResources().getDrawable(R.drawable.bg_gray_line));
						button.setTextColor(getResources().getColor(R.color.black));
						button.setText(marker.getTitle());
						button.setPadding(5, 5, 5, 5);
						TextView info = new TextView(getApplicationContext());
						info.setBackgroundColor(getResources().getColor(R.color.white));
						info.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_arrow_right_dark, 0);
						info.setTextColor(getResources().getColor(R.color.black));
						// The second line of the info window is the shop address.
						info.setText(bitem.address);
						info.setPadding(5, 5, 5, 5);
						button.setTextSize(13);
						info.setTextSize(13);
						LinearLayout linearLayout = new LinearLayout(ActivityMap.this);
						linearLayout.setOrientation(LinearLayout.VERTICAL);
						linearLayout.addView(button);
						linearLayout.addView(info);
						linearLayout.setPadding(0, 0, 0, 55);
						OnInfoWindowClickListener listener = new OnInfoWindowClickListener() {
							@Override
							public void onInfoWindowClick() {
								Intent intent = new Intent(ActivityMap.this,ActivityShopDetail.class);
								intent.putExtra("bid", bitem.id);
								intent.putExtra("name", bitem.name);
								intent.putExtra("logo", bitem.logo);
								startActivity(intent);
								// Opening the shop detail with its id, name and logo also closes
								// this map screen.
								finish();
							}
						};
						InfoWindow mInfoWindow = new InfoWindow(linearLayout, marker.getPosition(),listener);
						map.showInfoWindow(mInfoWindow);
						// Returning true marks the marker click as handled.
						return true;
					}
				});
			}else{
				// A non-zero status shows the server message and leaves the map empty.
				toast(result.info());
			}
		}
	}
	@Override
	protected void onPause() {
		// The MapView must be told of pause and resume along with the activity.
		mapView.onPause();
		super.onPause();
	}
	@Override
	protected void onResume() {
		mapView.onResume();
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		// Location updates and any pending search are stopped first so no callback reaches the
		// destroyed map.
		locClient.stop();
		if(handle != null){
			handle.cancel();
		}
		mapView.getMap().setMyLocationEnabled(false);
		mapView.onDestroy();
		super.onDestroy();
		//手动释放资源
		for(int i = 0; i < icons.size(); ++i){
			// Icons are recycled only after the map is destroyed, since markers can use them until
			// then.
			icons.valueAt(i).recycle();
		}
	}
	
	/**
	 * distance and kindId are set by the caller before the task is arranged; perform runs through
	 * the task manager.
	 */
	private class SearchMap implements Task<WowRsp>{
		private int distance;
		private int kindId;
		@Override
		public WowRsp perform(TaskIndicator indicator) {
			WowRsp rsp = null;
			WowClient client = getClient();
			try {
				// Sends the radius in metres, the kind code and the saved location.
				rsp = client.branchInMap(distance, kindId,client.getLocation(),indicator);
			} catch (HttpTransException e) {
				// A network error is reported and null is returned, which onCallback treats as
				// having no result.
				indicator.report(e, getExceptionCallback());
			}
			
			return rsp;
		}
		
	}
	 /**
     * 描述：请求店铺详情并显示信息框
    */	
	private class GetBranchList implements Task<WowRsp>,Callback<WowRsp>{
		private Marker marker;
		private BranchItem bitem;
		
		public GetBranchList(Marker marker,BranchItem bitem) {
			this.marker = marker;
			this.bitem = bitem;
		}

		@Override
		public WowRsp perform(TaskIndicator indicator) {
			WowRsp rsp=null;
			WowClient client = getClient();
			try{
				rsp = client.getShopInfo(bitem.id,indicator);
			}catch(HttpTransException e){
				indicator.report(e, getExceptionCallback());
			}
			return rsp;
		}
		@Override
		public void onCallback(WowRsp rsp) {
			if (rsp == null) return;
			if(rsp.status() == 0){
				ShopDetail detail = rsp.tryGetData(ShopDetail.class);
				List<CouponItem> couponlist = detail.coupons;//一个店铺的优惠信息
				CouponItem item=null;
				if(couponlist != null && couponlist.size()>0){
					item = couponlist.get(0);
				}
				TextView button = new TextView(getApplicationContext());
				button.setBackground(getResources().getDrawable(R.drawable.bg_gray_line));
				button.setTextColor(getResources().getColor(R.color.black));
				button.setText(marker.getTitle());
				button.setPadding(0, 5, 0, 5);
				TextView info = new TextView(getApplicationContext());
				info.setBackgroundColor(ActivityMap.this.getResources().getColor(R.color.white));
				info.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_arrow_right_dark, 0);
				info.setTextColor(ActivityMap.this.getResources().getColor(R.color.black));
				if(item!=null){
					if(item.max_use_womi>0){
						DecimalFormat format = new DecimalFormat("###.00", new DecimalFormatSymbols(Locale.US));
						format.setRoundingMode(RoundingMode.DOWN);
						float needprice = item.wouyoujia - Float.valueOf(format.format((item.max_use_womi/1000.0)));
						info.setText(item.name_full+"\n"+item.max_use_womi+"M+"+ActivityMap.this.getString(R.string.woyoujiapadmoney,needprice));
					}
					else{
						info.setText(item.name_full+"\n"+item.price+"元");
					}
				}
				
				
				button.setTextSize(13);
				info.setTextSize(13);
				LinearLayout linearLayout = new LinearLayout(ActivityMap.this);
				linearLayout.setOrientation(LinearLayout.VERTICAL);
				linearLayout.addView(button);
				linearLayout.addView(info);
				linearLayout.setPadding(0, 0, 0, 55);
				OnInfoWindowClickListener listener = new OnInfoWindowClickListener() {
					@Override
					public void onInfoWindowClick() {
						Intent intent = new Intent(ActivityMap.this,ActivityShopDetail.class);
						intent.putExtra("bid", bitem.id);
						intent.putExtra("name", bitem.name);
						intent.putExtra("logo", bitem.logo);
						startActivity(intent);
						finish();
					}
				};
				InfoWindow mInfoWindow = new InfoWindow(linearLayout, marker.getPosition(),listener);
				mapView.getMap().showInfoWindow(mInfoWindow);
			}
			
		}
	}
	
	/**
	 * selected is the highlighted position and starts at 0, the first kind_items entry.
	 */
	private static class CategoryAdapter extends ListAdapter<DataWithCode>{
		private Context context;
		int selected;
		public CategoryAdapter(Context mContext) {
			context = mContext;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView txt;
			Resources res = context.getResources();
			// A new TextView is made only when there is no view to reuse; reused views keep their
			// size and padding.
			if(convertView == null){
				txt = new TextView(context);
				txt.setTextSize(TypedValue.COMPLEX_UNIT_PX,res.getDimension(R.dimen.txt_clickable_item_size));
				int padding = res.getDimensionPixelSize(R.dimen.margin_lr_pulllist);
				txt.setPadding(padding, 0, padding, 0);
			}else{
				txt = (TextView) convertView;
			}
			// The colour is set on every bind because a recycled view may last have shown the
			// selected item.
			txt.setTextColor(position == selected ? Color.WHITE : res.getColor(R.color.main_gray));
			DataWithCode item = getItem(position);
			txt.setText(item.tryToGet(String.class));
			return txt;
		}
		public int getSelectKind() {
			// Returns the kind code of the highlighted item; startSearch sends it as the kind.
			return getItem(selected).code;
		}
	}
	
	
	/**
	 * The spinner also reports its initial selection, so this can search before the first location
	 * fix. The kind comes from kinds, and the category strip is moved to it so that later searches
	 * keep it.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
		// Same cancel-then-arrange sequence as startSearch, using the current radius.
		setInProgress(true, true);
		if (handle != null) {
			handle.cancel();
		}
		// 异步方式提交搜索请求
		SearchMap task = new SearchMap();
		task.distance = sDistance[1];
		task.kindId = kinds[position];
		// Valid because the strip and the spinner are both built from kind_items in the same
		// order, so a position means the same kind in each.
		adapter.selected = position;
		adapter.notifyDataSetChanged();
		handle = getManager().arrange(task);
		handle.addCallback(this);
		handle.pullTrigger();
	}
	
	/**
	 * Nothing to do when the selection is cleared.
	 */
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}
	
}
