/*
 * Shows the logged-in user's level, avatar and womi balance, and two swipeable tabs listing
 * strangers and friends who can be hired. Each network call is a private object that is both a
 * Task and its own Callback: it is arranged on getManager(), registered as its own callback, then
 * triggered, and its perform result arrives in onCallback, which updates the views. The shared
 * pagers array links the tabs, the refresh-list flow and the hire flow. One NotifyDialog instance
 * is reused for both confirmations. A broadcast receiver and a countdown timer keep the header in
 * step with login changes and with the current employer's remaining time.
 */
package org.melneren.wow;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import galvorix.magi.network.http.HttpTransException;
import galvorix.magi.task.Callback;
import galvorix.magi.task.Task;
import galvorix.magi.task.TaskHandle;
import galvorix.magi.task.TaskIndicator;
import galvorix.magi.utils.DataWithCode;

import java.util.ArrayList;
import java.util.List;

import org.melneren.wow.client.UserInfo;
import org.melneren.wow.client.WorkItem;
import org.melneren.wow.client.WowClient;
import org.melneren.wow.client.WowRsp;
import org.melneren.wow.toolbox.BitmapDisplayConfig;
import org.melneren.wow.toolbox.ImgFactory;
import org.melneren.wow.widget.ListAdapter;
import org.melneren.wow.widget.NotifyDialog;
import org.melneren.wow.widget.PagerSlidingTabStrip;
import org.melneren.wow.widget.PullListLayout;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity handles its own button clicks and tab changes, so onClick and onPageSelected below
 * serve every control on the screen.
 */
public class ActivityWorker extends ActivityBase implements View.OnClickListener,ViewPager.OnPageChangeListener{
	private Button btn_refresh;
	private View userLayout;
	private ImgFactory mFactory;
	private ViewPager mStorePager;
	private PagerSlidingTabStrip mStoreTabs;
	private StorePagerAdapter mStoreAdapter;
	private LayoutInflater mInflater;
	private UserStateReceiver receiver;
	/**
	 * Index 0 is the strangers tab and index 1 the friends tab, in the order of the titles built
	 * in onCreate; refresh() relies on index 0 being strangers.
	 */
	private PageItemHolder[] pagers;
	/**
	 * One dialog serves both the refresh and the hire confirmations, and while it is showing a
	 * second request is ignored.
	 */
	private NotifyDialog mDialog;
	/**
	 * Created only when GetOwnerInfo finds the user employed, and cancelled in onDestroy.
	 */
	private MyCountDownTimer mmc;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_work);
		mInflater = getLayoutInflater();
		mFactory = ImgFactory.create(getApplication());
		
		findViewById(R.id.workship).setOnClickListener(this);
		findViewById(R.id.changeprice).setOnClickListener(this);
		this.btn_refresh = (Button) findViewById(R.id.refreshlist);
		btn_refresh.setOnClickListener(this);
		findViewById(R.id.txt_left).setOnClickListener(this);
		
		userLayout = findViewById(R.id.layout_user_info);
		
		TextView tvLevel = (TextView)findViewById(R.id.tv_level);
		tvLevel.setText(getString(R.string.lvtxt, getClient().getLoginUser().lev));
		
		ImageView img=(ImageView) findViewById(R.id.img_face);
		img.setImageResource(R.drawable.icon_default_face);
		mFactory.displayFace(img, getClient().getLoginUser().face);
		TextView womi = (TextView) findViewById(R.id.txt_womi);
		((TextView)findViewById(R.id.txt_center)).setText("打工");

		mStoreTabs = (PagerSlidingTabStrip) findViewById(R.id.store_tabs);
		mStorePager = (ViewPager) findViewById(R.id.store_pager);

		// store adapter
		String[] titles = new String[] { "陌生人", "好友" };
		// The type picks the request in PageItemHolder.perform: 0 fetches the stranger list and 1
		// fetches the paged friends list.
		int[] types = {0, 1};
		pagers = new PageItemHolder[titles.length];
		for (int i = 0; i < pagers.length; i++) {
			pagers[i] = new PageItemHolder(titles[i], types[i]);
		}
		mStorePager.setAdapter(new StorePagerAdapter(pagers));

		// Converts 4 dp to pixels, so a screen with density 2.0 gets an 8 px gap between pages.
		final int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources()
				.getDisplayMetrics());
		mStorePager.setPageMargin(pageMargin);

		mStoreTabs.setViewPager(mStorePager);
		// onPageSelected uses this listener to show the refresh button only on the strangers tab.
		mStoreTabs.setOnPageChangeListener(this);

		mStoreTabs.setUnderlineColorResource(R.color.main_pink);
		mStoreTabs.setIndicatorColorResource(R.color.main_pink);
		
		// Fills the header from cached login data before any server reply arrives.
		updateUserViews(getClient().getLoginUser(), true);
		
		// Every task here follows the same order: arrange it, add it as its own callback, then
		// pull the trigger.
		GetOwnerInfo task = new GetOwnerInfo();
		TaskHandle handle = getManager().arrange(task);
		handle.addCallback(task);
		handle.pullTrigger();
	}

	/**
	 * With a non-null user, every value comes from getClient().getLoginUser(), and the argument
	 * only chooses the branch; with null, the header switches to a clickable "not logged in" state
	 * with the level hidden.
	 */
	public void updateUserViews(UserInfo userInfo, boolean newLogin){
		TextView womi = (TextView) findViewById(R.id.txt_womi);
		ImageView img=(ImageView) findViewById(R.id.img_face);
		if(userInfo != null){//登录用户
			TextView tvLevel = (TextView)findViewById(R.id.tv_level);
			tvLevel.setText(getString(R.string.lvtxt, getClient().getLoginUser().lev));
			
			img.setImageResource(R.drawable.icon_default_face);
			// A null face URL leaves the default icon set just above.
			if(getClient().getLoginUser().face!=null){
				mFactory.display(img, getClient().getLoginUser().face);
			}
			womi.setText(getString(R.string.mywomilabel, getClient().getLoginUser().womi));
		} else{
			womi.setTag(false);//未登录
			womi.setText(getString(R.string.unlogin));
			womi.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_arrow_right_pink, 0);
			userLayout.findViewById(R.id.tv_level).setVisibility(View.GONE);
			
			userLayout.setOnClickListener(this);
			
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.workship:
			Intent i1 = new Intent();
			i1.setClass(this, ActivityWorkRelation.class);
			startActivity(i1);
			break;
		case R.id.changeprice:
			Intent i2 = new Intent();
			i2.setClass(this, ActivityWorth.class);
			startActivity(i2);
			break;
		case R.id.refreshlist:
			// The dialog is created on first use, and a tap while it is already showing returns
			// without opening a second one.
			if(mDialog == null)
				mDialog = new NotifyDialog(this);
			else if(mDialog.isShowing())
				return;
			mDialog.show("是否确认换一批", "", R.string.confirm, R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(which == DialogInterface.BUTTON_POSITIVE){
								refreshList();
							}else if(which == DialogInterface.BUTTON_NEGATIVE){
								mDialog.dismiss();
							}
						}
					});
			break;
		case R.id.txt_left:
			finish();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Shows progress and starts RefreshList, whose callback clears the progress and calls refresh
	 * only on status 0.
	 */
	public void refreshList(){
		setInProgress(true, true);
		RefreshList task = new RefreshList();
		TaskHandle handle = getManager().arrange(task);
		handle.addCallback(task);
		handle.pullTrigger();
	}
	
	/**
	 * Reads last_random_employ_list into WorkItems, stamps each with nextNeedWomi, reloads the
	 * strangers tab, then refreshes the user's balance.
	 */
	public void refresh(WowRsp rsp){
		setProgressBarVisibility(false);
		JSONObject json = rsp.tryGetData(JSONObject.class);
		JSONArray array = json.optJSONArray("last_random_employ_list");
		if(array != null){
			ArrayList<WorkItem> items = new ArrayList<WorkItem>(array.length());
			int i = 0;
			for(; i < array.length(); i++){
				JSONObject ojson = array.optJSONObject(i);
				if(json != null){
					try {
						WorkItem item = WorkItem.restore(ojson.toString());
						items.add(item);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			// The loop counter is reused to hold the price of the next refresh; optInt gives 0
			// when the key is absent.
			i = json.optInt("nextNeedWomi");
			for(WorkItem witem : items){
				witem.nextNeedWomi = i;
			}
		} else{
			new ArrayList<WorkItem>(0);
		}
		
		// setRefreshing on the pull list runs the tab's own load task, so the reload goes through
		// PageItemHolder.onCallback.
		PageItemHolder holder = pagers[0];
		holder.refresh();
		// The reload runs as a task, so getItem(0) still reads the list held before it; with no
		// stranger row the label waits for the reload.
		if (holder.getCount() > 0)
			btn_refresh.setText(getString(R.string.strrefreshlist, holder.getItem(0).nextNeedWomi));
		// The balance is fetched again because it may have changed after the list was redrawn.
		UpdataUserInfoTask task = new UpdataUserInfoTask();
		TaskHandle handle = getManager().arrange(task);
		handle.addCallback(task);
		handle.pullTrigger();
	}
	
	
	/**
	 * Asks for confirmation before hiring; uid and holder are final so the dialog listener can
	 * pass them to WorkForMe.
	 */
	public void WorkNotifier(final String uid, final PageItemHolder holder){
		if(mDialog == null)
			mDialog = new NotifyDialog(this);
		else if(mDialog.isShowing())
			return;
		mDialog.show("是否确认雇佣", "", R.string.confirm, R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(which == DialogInterface.BUTTON_POSITIVE){
							WorkForMe(uid, holder);
						}else if(which == DialogInterface.BUTTON_NEGATIVE){
							mDialog.dismiss();
						}
					}
				});
	}
	
	/**
	 * The fields are set before arranging, because perform reads uid and onCallback reads holder.
	 */
	public void WorkForMe(String uid, PageItemHolder holder){
		WorkForMe task = new WorkForMe();
		task.uid = uid;
		task.holder = holder;
		TaskHandle handle = getManager().arrange(task);
		handle.addCallback(task);
		handle.pullTrigger();
	}
	
	/**
	 * Opens the profile screen, passing the user id as the "uid" extra.
	 */
	public void ToInformationActivity(String uid){
		Intent intent = new Intent();
		intent.setClass(this, ActivityAllUserInfo.class);
		intent.putExtra("uid", uid);
		startActivity(intent);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The receiver of an earlier resume is replaced, so one stays registered until destroy.
		if (receiver != null)
			unregisterReceiver(receiver);
		receiver = new UserStateReceiver();
		IntentFilter intentFilter = new IntentFilter("action.org.melneren.wow.client.loginChanged");
		intentFilter.addAction("action.org.melneren.wow.client.userInfoChanged");
		registerReceiver(receiver, intentFilter);
	}

	@Override
	protected void onDestroy() {
		if (mmc != null)
			mmc.cancel();
		if (receiver != null)
			unregisterReceiver(receiver);
		super.onDestroy();
	}
	
	
	/**
	 * Sends the hire request for uid; on HttpTransException it reports the error and returns null.
	 */
	private class WorkForMe implements Task<WowRsp>, Callback<WowRsp>{
		private String uid;
		private PageItemHolder holder;
		@Override
		public WowRsp perform(TaskIndicator indicator) {
			WowRsp rsp = null;
			try {
				WowClient client = getClient();
				rsp = client.WorkForMe(uid, indicator);
			} catch (HttpTransException e) {
				indicator.report(e, getExceptionCallback());
			}
			return rsp;
		}

		@Override
		public void onCallback(WowRsp arg0) {
			// Any reply's info is toasted, but only status 0 reloads the tab that started the
			// hire; the balance update below runs even when the reply is null.
			if(arg0 != null){
				toast(arg0.info());
			}
			if(arg0 != null && arg0.status() == 0){
				holder.refresh();
			}
			
			UpdataUserInfoTask task = new UpdataUserInfoTask();
			TaskHandle handle = getManager().arrange(task);
			handle.addCallback(task);
			handle.pullTrigger();
		}
	}
	
	private class RefreshList implements Task<WowRsp>, Callback<WowRsp>{
		@Override
		public WowRsp perform(TaskIndicator indicator) {
			WowRsp rsp = null;
			try {
				WowClient client  = getClient();
				rsp = client.getRefrehList(indicator);
			} catch (HttpTransException e) {
				indicator.report(e, getExceptionCallback());
			}
			return rsp;
		}

		@Override
		public void onCallback(WowRsp arg0) {
			// Progress is cleared before the null check, so a failed request does not leave the
			// indicator showing.
			setInProgress(false, false);
			if (arg0 == null) return;
			if(arg0.status() == 0){
				refresh(arg0);
			} else toast(arg0.info());
		}
	}
	
	/**
	 * Fetches the user's own employment state: when data_user.is_free is "1", the status reads
	 * idle; otherwise data_employer.has_time, in seconds, drives a countdown.
	 */
	private class GetOwnerInfo implements Task<WowRsp>, Callback<WowRsp>{

		@Override
		public WowRsp perform(TaskIndicator indicator) {
			WowRsp rsp = null;
			try {
				WowClient client  = getClient();
				rsp = client.getOwnerInfo(indicator);
			} catch (HttpTransException e) {
				indicator.report(e, getExceptionCallback());
			}
			return rsp;
		}

		@Override
		public void onCallback(WowRsp arg0) {
			if (arg0 == null) return;
			if(arg0.status() == 0){
				TextView tv_status = (TextView) findViewById(R.id.txt_status);
				JSONObject json = arg0.tryGetData(JSONObject.class);
				try {
					if(json.getJSONObject("data_user").optString("is_free").equals("1")){
						tv_status.setText("空闲");
					} else{
						Long t = json.getJSONObject("data_employer").optLong("has_time");
						// Seconds become milliseconds with a one-second tick, e.g. has_time 90
						// counts down from 90000 ms.
						mmc = new MyCountDownTimer(t*1000,1000,
								(TextView) findViewById(R.id.txt_status));
						mmc.start();
						
					}
				} catch (JSONException e) {
					// A missing data_user or data_employer makes getJSONObject throw, which lands
					// here and leaves the status text unchanged.
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * Shows the remaining time as hh:mm:ss each second and 00:00:00 when done.
	 */
	class MyCountDownTimer extends CountDownTimer {
	private TextView tv;
		public MyCountDownTimer(long millisInFuture, long countDownInterval,TextView tv) {
			super(millisInFuture, countDownInterval);
			this.tv = tv;
		}

		public void onFinish() {
			tv.setText("00:00:00");
		}

		public void onTick(long millisUntilFinished) {
			String h;
			// For 3725000 ms: 3725 s gives h 1, m 3725%3600/60 = 2, s 125%60 = 5, shown as
			// "01:02:05"; hours are not wrapped at 24, and 100 or more shows three digits.
			long v = millisUntilFinished/1000/3600;
			if(v<10){
				h = "0"+String.valueOf(v);
			}else{
				h= String.valueOf(v);
			}
			String m;
			long M = millisUntilFinished/1000%3600/60;
			if(M<10){
				m = "0"+String.valueOf(M);
			}else{
				m= String.valueOf(M);
			}
			String s; 
			long S = millisUntilFinished/1000%3600%60;
			if(S<10){
				s = "0"+String.valueOf(S);
			}else{
				s= String.valueOf(S);
			}
			tv.setText(h+":"+m+":"+s);
		}
	}
	
	/**
	 * Each tab's view is built once by its PageItemHolder and reused: instantiateItem adds that
	 * same view and returns it as the key, so isViewFromObject can compare identity.
	 */
	private static class StorePagerAdapter extends PagerAdapter {
		PageItemHolder[] mPageItems;
		
		StorePagerAdapter(PageItemHolder[] holders){
			mPageItems = holders;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return mPageItems[position].title;
		}

		@Override
		public int getCount() {
			return mPageItems.length;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = mPageItems[position].view;
			((ViewPager) container).addView(view, 0);

			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	
	/**
	 * One tab, acting as its list adapter, its pull-to-refresh listener, and the load task with
	 * its callback; page counts friend pages starting at 1.
	 */
	private class PageItemHolder extends ListAdapter<WorkItem> implements
			PullToRefreshBase.OnRefreshListener2<ListView>, Task<WowRsp>, Callback<WowRsp>, View.OnClickListener {

		private String title;
		private int type;
		private LayoutInflater inflater;
		private int page = 1;
		View view;
		private PullListLayout pullList;
		private PullToRefreshBase.Mode backup = null;

		PageItemHolder(String title, int type) {
			this.title = title;
			this.type = type;
			inflater = getLayoutInflater();
			// Inflated without a parent, because StorePagerAdapter attaches it to the pager later.
			view = inflater.inflate(R.layout.layout_pull_fresh_list, null);
			pullList = new PullListLayout(view, this);
			PullToRefreshAdapterViewBase<ListView> pull = pullList.getPullListView();
			pull.setAdapter(this);
			// Pulling down reloads from the first page and pulling up loads the next one.
			pull.setMode(PullToRefreshBase.Mode.BOTH);
			pull.setOnRefreshListener(this);
			pull.getRefreshableView().setVerticalScrollBarEnabled(false);
			// Passing false asks the library to refresh without the scroll animation, so each tab
			// requests its first data as it is built.
			pull.setRefreshing(false);
		}

		public void refresh() {
			pullList.getPullListView().setRefreshing();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.adapter_workstranger,
						parent, false);

				viewHolder = new ViewHolder();
				viewHolder.pic = (ImageView) convertView.findViewById(R.id.img_face);
				viewHolder.name = (TextView) convertView.findViewById(R.id.nickname);
				viewHolder.price = (TextView) convertView.findViewById(R.id.txt_price);
				viewHolder.workstatus = (TextView) convertView.findViewById(R.id.worktome);
				viewHolder.workstatus.setOnClickListener(this);
				viewHolder.information = (TextView) convertView.findViewById(R.id.information);
				convertView.setTag(viewHolder);

			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			final WorkItem item = getItem(position);
			viewHolder.workstatus.setTag(item);
			viewHolder.pic.setImageResource(R.drawable.icon_default_face);
			BitmapDisplayConfig config = mFactory.getDisplayConfig();
			config.setAnimationType(0);
			// A failed image load falls back to the default face, with no load animation.
			config.setLoadfailBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_default_face));
			mFactory.display(viewHolder.pic, item.face,config);
			viewHolder.name.setText(item.user_nick);
			viewHolder.price.setText(item.employ_womi);
			// is_free "0" greys out the hire button and makes it unclickable; any other value
			// makes it pink and clickable.
			if(item.is_free.equals("0")){
				viewHolder.workstatus.setClickable(false);
				viewHolder.workstatus.setBackgroundColor(getResources().getColor(R.color.light_gray));
			}else{
				viewHolder.workstatus.setClickable(true);
				viewHolder.workstatus.setBackgroundColor(getResources().getColor(R.color.main_pink));
			}
			// A new listener is set on each bind so a recycled row opens the profile of the item
			// it now shows.
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					ToInformationActivity(item.uid);
				}
			});
			return convertView;
		}

		@Override
		public void onPullDownToRefresh(
				PullToRefreshBase<ListView> refreshView) {
			// A pull down restarts at page 1 and hides the empty view, then runs the same load as
			// a pull up.
			page = 1;
			pullList.hideEmpty();
			onPullUpToRefresh(refreshView);
		}

		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			TaskHandle handle = getManager().arrange(this);
			handle.addCallback(this);
			handle.pullTrigger();
		}

		@Override
		public WowRsp perform(TaskIndicator indicator) {
			try {
				// Strangers come as one unpaged list, while friends are fetched 8 per page using
				// page.
				if (type == 0) {
					return getClient().getStrangerList(indicator);
				} else if (type == 1) {
					return getClient().getFriendsList(page, 8, indicator);
				}
			} catch (HttpTransException e) {
				indicator.report(e, getExceptionCallback());
			}
			return null;
		}

		@SuppressWarnings("unchecked")
		@Override
		public void onCallback(WowRsp rsp) {
			// The refresh animation is ended first, whatever the outcome.
			pullList.getPullListView().onRefreshComplete();
			// A null reply becomes status -1, so it takes the failure branch without a toast.
			int status = (rsp == null ? -1 : rsp.status());

			if (status == 0) {
				DataWithCode res = rsp.tryGetData(DataWithCode.class);
				// On page 1 the old rows are cleared, so a reload replaces the list instead of
				// appending to it.
				if (page == 1) {
					this.clearData();
				}
				List<WorkItem> items = res.tryToGet(List.class);
				this.addItem(items);
				// The data ends when the count reaches res.code (unless code is -1) or a page
				// holds fewer than 8 items; e.g. code 20 stops after the third page (24 rows), and
				// a page of 5 also stops. Pull-up is then turned off, or the empty text is shown
				// if nothing loaded; otherwise page advances for the next pull-up.
				if ((res.code != -1 && this.getCount() >= res.code)
						|| items.size() < 8) {
					if (this.getCount() == 0) {
						pullList.setEmptyText(null);
					} else {
						pullList.getPullListView().setMode(
								PullToRefreshBase.Mode.PULL_FROM_START);
					}
				} else {
					pullList.getPullListView().setMode(
							PullToRefreshBase.Mode.BOTH);
					page++;
				}
				// The strangers tab labels the refresh button from its first row, if it has one.
				if (type == 0 && getCount() > 0) {
					btn_refresh.setText(getString(R.string.strrefreshlist,
							getItem(0).nextNeedWomi));
				}
				notifyDataSetChanged();
			} else {
				// Only status 1 shows the server message, and a first page with no rows shows the
				// empty text.
				if (status == 1) {
					toast(rsp.info());
				}
				if (page == 1 && this.getCount() == 0) {
					pullList.setEmptyText(null);
				}
			}
		}
		
		@Override
		public void onClick(View v){
			WorkItem item = (WorkItem) v.getTag();
			WorkNotifier(item.uid, this);
		}

	}

	
	/**
	 * Caches a row's views in its tag so getView does not search for them again.
	 */
	public static class ViewHolder {
		public ImageView pic;
		public TextView price;
		public TextView name;
		public TextView workstatus;
		public TextView information; 
	}
	
	/**
	 * Fetches fresh user data and, on status 0, redraws the header from the updated login user.
	 */
	private class UpdataUserInfoTask implements Task<Object>, Callback<WowRsp>{

		@Override
		public WowRsp perform(TaskIndicator indicator) {
			WowRsp rsp = null;
			try {
				rsp = getClient().UpdateUserInfo();
			} catch (HttpTransException e) {
				indicator.report(e, getExceptionCallback());
			}
			return rsp;
		}

		@Override
		public void onCallback(WowRsp arg0) {
			if (arg0 == null) return;
			if(arg0.status() == 0){
				updateUserViews(getClient().getLoginUser(), false);
			}
		}
		
	}
	/**
	 * Redraws the header whenever a registered login or user-info broadcast arrives.
	 */
	private class UserStateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			updateUserViews(getClient().getLoginUser(), false);
		}
	}
	
	@Override
	public void onPageScrollStateChanged(int arg0) {
		
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		
	}

	@Override
	public void onPageSelected(int arg0) {
		if(arg0==1)
			findViewById(R.id.refreshlist).setVisibility(View.GONE);
		else if(arg0==0)
			findViewById(R.id.refreshlist).setVisibility(View.VISIBLE);
		
	}
}
