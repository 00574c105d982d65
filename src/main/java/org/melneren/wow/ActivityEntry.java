/*
 * Drives the home screen: a cover image shows until startup work finishes. When the window first
 * gains focus, initAppContext starts the app modules, wires the tabs and login receiver, and runs
 * InitTask, which also starts a location client. InitTask reports two results to onCallback,
 * tagged by code: 0 for the ad list, which fills the auto-scrolling pager, and 1 for client info.
 * The code-1 result refreshes the login area, may offer an update, and removes the cover. On first
 * launch the welcome screen opens, and its return clears the preference. Lifecycle methods pause
 * and resume scrolling and release resources.
 */
package org.melneren.wow;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import galvorix.magi.Magi;
import galvorix.magi.network.http.HttpTransException;
import galvorix.magi.task.Task;
import galvorix.magi.task.TaskHandle;
import galvorix.magi.task.TaskIndicator;
import galvorix.magi.utils.DataWithCode;

import java.util.List;

import org.melneren.wow.client.UserInfo;
import org.melneren.wow.client.WowClient;
import org.melneren.wow.client.WowRsp;
import org.melneren.wow.toolbox.ImgFactory;
import org.melneren.wow.toolbox.Tools;
import org.melneren.wow.widget.AutoScrollPager;
import org.melneren.wow.widget.ImageTextNumberButton;
import org.melneren.wow.widget.ImgPagerAdapter;

public class ActivityEntry extends ActivityBase implements View.OnClickListener, galvorix.magi.task.Callback<DataWithCode> {

	/**
	 * Preference key read with a default of true, so a missing entry counts as first launch until
	 * onActivityResult stores false.
	 */
	private static final String ExtraFirstCome = "FirstCome";
	private AutoScrollPager pager;
	private ImgPagerAdapter adapter;
	private LinearLayout layoutState;
	private UserStateReceiver receiver;
	private TaskHandle handle;
	private LocationClient locClient;
	private ImageTextNumberButton txtbtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(getSharedPreference().getBoolean(ExtraFirstCome, true)){
			Intent i = new Intent(this,ActivityWelcome.class);
			startActivityForResult(i, 0);
		}
		initViews();
	}

	private void initViews() {
		setContentView(R.layout.activity_entry);
		// The adapter exists from the start but is attached to the pager only when the ad list
		// arrives in onCallback.
		adapter = new ImgPagerAdapter(getWowApp());
		((TextView)findViewById(R.id.txt_center)).setVisibility(View.GONE);
		TextView txt = (TextView)findViewById(R.id.txt_left);
		txt.setText("苏州");
		txt.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.icon_location,0);
		ImageView img = (ImageView)findViewById(R.id.img_cover);
		// The cover stays over the layout until removeCover runs after the code-1 result.
		img.setBackgroundResource(R.drawable.img_cover);
	}

	private void initTabBtns(){
		int[] btns=new int[]{
				R.id.btn_store,
				R.id.btn_games,
				R.id.btn_activities,
				R.id.btn_wode,
		};
		// ActivityMain's own tabs: store on the home tab, games and activities on the earn tab, wode.
		int[] tabs = {0, 1, 1, 2};
		// Each button's tag holds its tab index, which the default branch of onClick sends as the
		// "tab" extra. For example, btn_games opens tab 1.
		for(int i=0;i<btns.length;i++){
			View v = findViewById(btns[i]);
			v.setTag(tabs[i]);
			v.setOnClickListener(this);
		}
	}

	/**
	 * Deferred setup. Assigning pager here is what stops onWindowFocusChanged from scheduling this
	 * again.
	 */
	private void initAppContext(){
		Magi.getInstance().initAllModules();
		getWowApp().initMap();
		findViewById(R.id.txt_right).setOnClickListener(this);
		initTabBtns();
		receiver = new UserStateReceiver();
		IntentFilter filter = new IntentFilter("action.org.melneren.wow.client.loginChanged");
		filter.addAction("action.org.melneren.wow.client.userInfoChanged");
		registerReceiver(receiver,filter);
		layoutState = (LinearLayout) findViewById(R.id.layout_user_state);
		// The tag records the login state. showLoginLayout updates it, and onClick reads it to
		// choose between the main screen and login.
		layoutState.setTag(false);
		layoutState.setOnClickListener(this);
		pager = (AutoScrollPager)findViewById(R.id.auto_scroll_pager);
		// The handle is kept so onDestroy can cancel the task. onCallback clears it once the
		// code-1 result arrives.
		handle = getManager().arrange(new InitTask());
		handle.pullTrigger();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// A null pager means setup has not run yet. The 10 ms delay posts setup after the focus
		// event instead of running it inside it.
		if(pager==null && hasFocus){
			Handler handler = new Handler();
			handler.postDelayed(new Runnable(){
				@Override
				public void run() {
					initAppContext();
				}},10);
		}
	}

	private class InitTask implements Task<DataWithCode>,BDLocationListener{
		
		/**
		 * The location client starts when the task object is built in initAppContext, not when
		 * perform runs.
		 */
		InitTask() {
			locClient=new LocationClient(ActivityEntry.this);
			locClient.registerLocationListener(this);
			LocationClientOption option = new LocationClientOption();

			option.setOpenGps(true);// 是否打开gps
			option.setCoorType("bd09ll"); // 设置坐标类型
			option.setScanSpan(1000);
			// The client keeps delivering fixes until onReceiveLocation stops it.
			locClient.setLocOption(option);
			locClient.start();
		}

		@Override
		public DataWithCode perform(TaskIndicator indicator) {
			WowClient client = getClient();
			// The code-0 result is reported even if the request throws. In that case data stays
			// null, and the exception goes separately to the exception callback.
			DataWithCode res = DataWithCode.create(0, null);
			try{
				res.data = client.getHomeAd(indicator);
			}catch(HttpTransException e){
				indicator.report(e,getExceptionCallback());
			}
			indicator.report(res,ActivityEntry.this);
			// The second result uses code 1, and onCallback treats any non-zero code as this one.
			res = DataWithCode.create(1, null);
			try{
				res.data = client.updateClientInfo();
			}catch(HttpTransException e){
				indicator.report(e,getExceptionCallback());
			}
			indicator.report(res, ActivityEntry.this);
			// Both results are delivered through indicator.report, so the return value carries
			// nothing.
			return null;
		}

		@Override
		public void onReceiveLocation(BDLocation location) {
			// The first non-null fix is stored, then the client is stopped and the field nulled so
			// onDestroy does not stop it again.
			if (location != null){
				 getClient().setLocation(location.getLongitude(), location.getLatitude());
				 locClient.stop();
				 locClient = null;
			}
		}
	}
	
	@Override
	public void onCallback(DataWithCode res) {
		// Code 0 handling: status 0 installs the ads and starts scrolling, status 1 toasts the
		// server message, and other statuses are ignored.
		if(res.code == 0){
			WowRsp rsp = res.tryToGet(WowRsp.class);
			if(rsp!=null){
				if(rsp.status()==0){
					List<DataWithCode> ads = rsp.tryGetData(List.class);
					adapter.setData(ads);
					pager.setAdapter(adapter);
					pager.startAutoScroll();
				}else if(rsp.status()==1){
					toast(rsp.info());
				}
			}
		}else{
			// The task has now delivered its last result, so there is nothing left for onDestroy
			// to cancel.
			handle = null;
			showLoginLayout(getClient().getLoginUser());
			WowRsp data = res.tryToGet(WowRsp.class);
			// newer starts as true, so if the installed package info cannot be read, the update is
			// still offered.
			boolean newer = true;
			if(data!=null && data.status()==0){
				// update[0] is the server version shown in the prompt, and update[1] is what
				// startDownloadAPK receives.
				final String[] update = data.tryGetData(String[].class);
				if(update!=null){
					try{
						PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
						// A positive result from compareVersion(server, installed) counts as
						// newer. A zero or negative result falls through to the animated cover
						// removal.
						newer = Tools.compareVersion(update[0], info.versionName)>0;
					}catch(PackageManager.NameNotFoundException e){
						e.printStackTrace();
					}
					if(newer){
						// The cover is removed immediately before the dialog. The return then
						// skips the animated removal at the end.
						removeCover(false);
						getNotifier().show(String.format("发现新版本%s,是否现在下载更新？", update[0]), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if(which==DialogInterface.BUTTON_POSITIVE) getWowApp().startDownloadAPK(update[1], ActivityEntry.this);
							}
						});
						return;
					}
				}
			}
			removeCover(true);
		}
	}
	
	/**
	 * With animate false the cover is removed at once. Otherwise it scales to twice its size and
	 * fades to transparent over 1000 ms, and is removed when the animation ends.
	 */
	private void removeCover(boolean animate){
		ImageView view = (ImageView)findViewById(R.id.img_cover);
		if(!animate){
			ViewGroup layout = (ViewGroup) findViewById(R.id.layout_entry);
			layout.removeView(view);
		}else{
			AnimationSet set = new AnimationSet(true);
			set.setInterpolator(new AccelerateDecelerateInterpolator());
			set.setDuration(1000);
			set.setAnimationListener(new Animation.AnimationListener(){

				@Override
				public void onAnimationEnd(Animation animation) {
					// Views are looked up again at the end, so removal does not depend on the
					// reference captured when the animation started.
					animation.setAnimationListener(null);
					ViewGroup layout = (ViewGroup) findViewById(R.id.layout_entry);
					ImageView cover = (ImageView)findViewById(R.id.img_cover);
					layout.removeView(cover);
				}

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}});
			Animation anim = new ScaleAnimation(1, 2, 1, 2);
			set.addAnimation(anim);
			anim = new AlphaAnimation(1, 0);
			set.addAnimation(anim);
			view.startAnimation(set);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The null checks cover the first onResume, which runs before initAppContext has created
		// the pager.
		if(pager!=null) pager.startAutoScroll();
		if(adapter!=null) adapter.restoreData();
		// The badge shows the logged-in user's unread count, and zero once the user is logged out.
		if(txtbtn!=null && getClient().getLoginUser()!=null)  txtbtn.setNumber(getClient().getLoginUser().message_notread);
		else if(getClient().getLoginUser()==null && txtbtn!=null) txtbtn.setNumber(0);
	}
	
	@Override
	protected void onPause() {
		if(pager!=null) pager.stopAutoScroll();
		if(adapter!=null) adapter.hideData();
		super.onPause();
	}

	private class UserStateReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// Both registered actions re-render the login area from the client's current user.
			showLoginLayout(getClient().getLoginUser());
		}
		
	}

	private void showLoginLayout(UserInfo info){
		ImageView img = (ImageView) layoutState.findViewById(R.id.img_face);
		TextView txt = (TextView) layoutState.findViewById(R.id.txt_unlogin);
		if(info!=null){
			layoutState.setTag(true);
			txt.setText(info.nickName);
			
			txt= (TextView) findViewById(R.id.txt_womi);
			txt.setText("喔米M:"+info.womi);
			
			RelativeLayout logoLayout = new RelativeLayout(this);
			RelativeLayout layout =(RelativeLayout) findViewById(R.id.title_bar);
			// The previous badge button is removed first, so repeated broadcasts do not stack
			// buttons in the title bar. Its id 1111111 is the one onClick matches.
			if(txtbtn!=null) layout.removeView(txtbtn);
			txtbtn=new ImageTextNumberButton(this,null);
			txtbtn.setId(1111111);
			txtbtn.setNumber(info.message_notread);
			RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.alignWithParent=true;
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			layout.addView(txtbtn,params);
			txtbtn.setOnClickListener(this);
			
			
			ImgFactory.create(this).displayFace(img, info.face);
		}else{
			layoutState.setTag(false);
			img.setImageResource(R.drawable.icon_default_face);
			txt.setText("请先注册、登录");
			txt= (TextView) findViewById(R.id.txt_womi);
			txt.setText("");
		}
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.layout_user_state:
			// A missing tag is treated as logged out.
			boolean logined = view.getTag()==null?false:(Boolean)view.getTag();
			if(logined){
				Intent intent = new Intent(this,ActivityMain.class);
				intent.putExtra("tab", 2);
				startActivity(intent);
			}else{
				Intent i = new Intent(this, ActivityLogin.class);
				startActivity(i);
			}
			break;
		case R.id.txt_right:
			if(getClient().getLoginUser()==null){
				getNotifier().notifyLogin();
			}else{
				Intent intent = new Intent(this,ActivityMessageList.class);
				startActivity(intent);
			}
			break;
		case 1111111:
			if(getClient().getLoginUser()==null){
				getNotifier().notifyLogin();
			}else{
				Intent intent = new Intent(this,ActivityMessageList.class);
				startActivity(intent);
			}
			break;
		default:
			// Only the four tab buttons reach this branch, and each carries an Integer tag from
			// initTabBtns.
			Intent intent = new Intent(this,ActivityMain.class);
			intent.putExtra("tab", ((Integer)view.getTag()).intValue());
			startActivity(intent);
		}
	}
	
	@Override
	protected void onActivityResult(int request, int result, Intent data) {
		// Only the welcome request (code 0) is handled, and its result code is ignored.
		if(request==0){
			SharedPreferences.Editor editor = getSharedPreference().edit();
			editor.putBoolean(ExtraFirstCome, false);
			editor.commit();
		}
	}

	@Override
	protected void onDestroy() {
		// Each release is guarded because the activity may be destroyed before initAppContext has
		// run.
		if(receiver!=null) unregisterReceiver(receiver);
		if(handle!=null) handle.cancel();
		if(adapter!=null) adapter.destroy();
		if(locClient!=null) locClient.stop();
		super.onDestroy();
	}
}
