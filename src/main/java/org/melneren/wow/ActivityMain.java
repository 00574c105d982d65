/*
 * Hosts the main screen: three bottom tabs, each backed by a fragment created on first use and
 * afterwards only shown or hidden. onCreate shows the welcome screen on first launch, shows the
 * current city and the unread message count, and offers any pending update. It then opens the tab
 * named by the intent and registers a receiver for login and user-info broadcasts. The field
 * select holds the visible tab (-1 before the first one) and is shared by loadFragment, onResume
 * and the click handler. Back presses must come twice within two seconds to quit the process.
 */
package org.melneren.wow;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import java.util.List;

import org.melneren.wow.client.UserInfo;
import org.melneren.wow.client.WowClient;
import org.melneren.wow.widget.ImageTextNumberButton;

public class ActivityMain extends ActivityBase implements View.OnClickListener{

	public static final String ExtraTabIndex = "tab";
	/**
	 * onActivityResult clears this flag through the literal "FirstCome", which must match this
	 * key.
	 */
	private static final String ExtraFirstCome = "FirstCome";
	/**
	 * Tab indices line up with the order of the button ids, the selector rows and the fragment
	 * slots.
	 */
	private static final byte TAB_HUAMI = 0;
	private static final byte TAB_ZHUANMI = 1;
	private static final byte TAB_WODE = 2;
	
	private TextView txtTitle;
	private TextView txtLeft;
	private ImageTextNumberButton numberBtn;
	private TextView[] buttons;
	/**
	 * selector[i][0] is the normal icon of tab i and selector[i][1] is its selected icon.
	 */
	private int[][] selector;
	private Fragment[] fragments;
	private View menuIndicator;
	/**
	 * -1 until the first loadFragment, which then skips deselecting, hiding and the indicator
	 * animation.
	 */
	private int select;
	private int grayColor;
	private int pinkColor;
	private UserStateListener receiver;
	/**
	 * Time of the last back press that showed the exit prompt; 0 makes the first press always
	 * prompt.
	 */
	private long exitTime = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The flag defaults to true, so the welcome screen appears until its result (request 0)
        // stores false; this screen is still built underneath.
        if(getSharedPreference().getBoolean(ExtraFirstCome, true)){
        	Intent i = new Intent(this,ActivityWelcome.class);
        	startActivityForResult(i, 0);
        }
		setContentView(R.layout.activity_main);
		
		txtTitle = (TextView) findViewById(R.id.txt_center);
		numberBtn = (ImageTextNumberButton)findViewById(R.id.txt_right);
		txtLeft = (TextView) findViewById(R.id.txt_left);
		txtLeft.setText(getClient().getCurrentCity());
		txtLeft.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_arrow_bottom_pink, 0);
		txtLeft.setOnClickListener(this);
		numberBtn.setOnClickListener(this);
		
		WowClient client = getClient();
        // Entries are used as url [0], version [1] and description [2]; a null url means there is
        // no update to offer.
        String[] update = client.getUpdateInfo();
        if(update[0]!=null){
        	notifyUpdate(update[1], update[0], update[2]);
        }
        
        UserInfo user = client.getLoginUser();
        if(user!=null)
        	numberBtn.setNumber(user.message_notread);
        else
        	numberBtn.setNumber(0);
        
		grayColor = getResources().getColor(R.color.main_gray);
		pinkColor = getResources().getColor(R.color.main_pink);
		int[] ids = new int[]{R.id.btn_huami, R.id.btn_zhuanmi, R.id.btn_wode};
		buttons = new TextView[ids.length];
		for(int i=0;i<ids.length;i++){
			buttons[i] = (TextView) findViewById(ids[i]);
			// The tag is the tab index that the default branch of onClick passes to loadFragment.
			buttons[i].setTag(Integer.valueOf(i));
			buttons[i].setOnClickListener(this);
		}
		
    	fragments = new Fragment[3];
    	
    	selector = new int[][]{ 
    			{R.drawable.icon_huami_normal, R.drawable.icon_huami_selected},
    			{R.drawable.icon_zhuanmi_normal, R.drawable.icon_zhuanmi_selected},
    			{R.drawable.icon_wode_normal, R.drawable.icon_wode_selected}};
    	select=-1;
    	menuIndicator = findViewById(R.id.view_menu_indicator);
    	// Each tab slot is a third of the screen width, for example 1080 px gives 360 px, so tab 2
    	// begins at 720 px.
    	menuIndicator.getLayoutParams().width = getResources().getDisplayMetrics().widthPixels / 3;
    	
    	// select is -1 here, so the requested tab always loads; the default is the first tab.
    	loadFragment(getIntent().getIntExtra(ExtraTabIndex, TAB_HUAMI));
    	
    	receiver = new UserStateListener();
    	// Registered here and unregistered in onDestroy, so broadcasts only reach a live activity.
    	IntentFilter filter = new IntentFilter("action.org.melneren.wow.client.loginChanged");
    	filter.addAction("action.org.melneren.wow.client.userInfoChanged");
    	registerReceiver(receiver, filter);
	}
	
	/**
	 * Only the positive button starts the APK download from url; other buttons just close the
	 * dialog.
	 */
	private void notifyUpdate(String version,final String url,String desc){
		getNotifier().show(String.format("发现新版本%s,是否现在下载更新？", version), desc, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(DialogInterface.BUTTON_POSITIVE == which){
					getWowApp().startDownloadAPK(url, ActivityMain.this);
				}
			}
		});
	}
	@Override
	public void onActivityResult(int request, int result, Intent data) {

		// Request 0 is the welcome screen; request 1 is the city picker, after which the city
		// label and the already created first two tabs refresh.
		if(request==0){
			SharedPreferences.Editor edit = getSharedPreference().edit();
        	edit.putBoolean("FirstCome", false);
        	edit.commit();
		}else if(request==1){
			txtLeft.setText(getClient().getCurrentCity());
			if(fragments[0]!=null)
				((FragmentHuami) fragments[0]).refresh();
			if(fragments[1]!=null)
				((FragmentZhuanmi) fragments[1]).refresh();
		}
	}
    @Override
    public void onClick(View v) {
    	int id = v.getId();
        switch(id){
        	case R.id.txt_left:{
    			Intent i = new Intent(this, ActivityCity.class);
    			startActivityForResult(i,1);
    			overridePendingTransition(R.anim.push_bottom_in,R.anim.push_bottom_out);
        		break;
        	}
        	case R.id.txt_right:{
        		if(select==TAB_WODE){
        			Intent i = new Intent(this, ActivitySettings.class);
            		startActivity(i);
            	}else{
            		if(getClient().getLoginUser()!=null){
                    	Intent i = new Intent(this, ActivityMessageList.class);
                		startActivity(i);
                	}else{
                		getNotifier().notifyLogin();
                	}
            	}
        		break;
        	}
        	default:{
        		// Every other clickable view here is a tab button whose tag holds its index.
        		loadFragment((Integer)v.getTag());
        	}
        }
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// Re-applies the visibility of created fragments so that only the selected one shows,
    	// committing even if state was already saved.
    	FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		for(int i=0;i<fragments.length;i++){
			if(fragments[i]!=null){
				if(i==select)
					transaction.show(fragments[i]);
				else
					transaction.hide(fragments[i]);
			}
		}
		transaction.commitAllowingStateLoss();
    }
 
    private void loadFragment(int index){
    	// Tapping the tab that is already shown does nothing.
    	if(index==select) return;
    	
    	FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    	
		if(select!=-1){
			buttons[select].setCompoundDrawablesWithIntrinsicBounds(0, selector[select][0], 0, 0);
			buttons[select].setTextColor(grayColor);
			transaction.hide(fragments[select]);
			
			int width = menuIndicator.getLayoutParams().width;
			// Slides from the old slot to the new one; moving from tab 0 to tab 2 with 360 px
			// slots goes from 0 to 720 px, and fillAfter keeps it there.
			TranslateAnimation animation = new TranslateAnimation(select * width, width* index, 0, 0);
		    animation.setDuration(250);
		    animation.setFillAfter(true);
		    menuIndicator.startAnimation(animation);
		}
		select = index;
		buttons[select].setCompoundDrawablesWithIntrinsicBounds(0, selector[select][1], 0, 0);
		buttons[select].setTextColor(pinkColor);
		
		// The third tab switches the right button's display mode and hides the city label.
		if(index==2){
			numberBtn.changeShow(true);
			txtLeft.setVisibility(View.INVISIBLE);
		}else{
			numberBtn.changeShow(false);
			txtLeft.setVisibility(View.VISIBLE);
		}
    	// Fragments are created and added once; later switches only hide and show them, so each
    	// keeps its state.
    	if(fragments[index]==null){
    		switch(index){
    		case TAB_HUAMI:
    			fragments[index] = new FragmentHuami();
    			break;
    		case TAB_ZHUANMI:
    			fragments[index] = new FragmentZhuanmi();
    			break;
    		default:
    			fragments[index] = new FragmentWode();
    		}
    		transaction.add(R.id.container, fragments[index]);
    	}
    	
    	if(index==TAB_HUAMI){
    		txtTitle.setText(R.string.huami);
    	}else if(index==TAB_ZHUANMI){
    		txtTitle.setText(R.string.zhuanmi);
    	}else{
    		// The third tab's title is the logged-in user's nickname, or empty when nobody is
    		// logged in.
    		if(getClient().getLoginUser()!=null)
    			txtTitle.setText(getClient().getLoginUser().nickName);
    		else
    			txtTitle.setText("");
    	}
    	
    	transaction.show(fragments[index]);
    	transaction.commit();
    }

    /**
     * Launches the first launcher activity found in the package, with a toast instead if the
     * package is not installed or has no launcher entry.
     */
    protected void startGame(String packageName){
		PackageInfo packageInfo;
		try {
			packageInfo = getPackageManager().getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			toast("未能找到游戏启动包:"+packageName);
			return;
		}
		Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);  
		resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);  
		resolveIntent.setPackage(packageInfo.packageName);  

		List<ResolveInfo> resolveinfoList = getPackageManager().queryIntentActivities(resolveIntent, 0);  

		if(resolveinfoList.isEmpty()){
			toast("未能找到游戏启动入口！");
			return;
		}
		
		ResolveInfo resolveinfo = resolveinfoList.get(0);  

		String packageNames = resolveinfo.activityInfo.packageName;
		String className = resolveinfo.activityInfo.name;

		Intent intent = new Intent(Intent.ACTION_MAIN);  
		intent.addCategory(Intent.CATEGORY_LAUNCHER);  
		ComponentName cn = new ComponentName(packageNames, className);  
		intent.setComponent(cn);  
		startActivity(intent);  
	}
    
    @Override
	protected void onDestroy() {
    	unregisterReceiver(receiver);
		super.onDestroy();
	}
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		 if(keyCode == KeyEvent.KEYCODE_BACK) {  
		     
	         exit();
	         // The back key is consumed here, and exit() decides between prompting and quitting.
	         return false;  
	 
	     } 
		return super.onKeyDown(keyCode, event);
	}
	public void setTitle(String title){
    	if(txtTitle!=null){
    		if(title==null)
    			txtTitle.setText("");
    		else
    			txtTitle.setText(title);
    	}
    }
	public void exit(){
		// More than 2000 ms since the last prompt shows it again and restarts the window; a second
		// press within it finishes and ends the process.
		if((System.currentTimeMillis()-exitTime) > 2000){
			toast("再按一次退出");
			exitTime = System.currentTimeMillis();
		} else {
              finish();
              System.exit(0);
		}
	}
	
	/**
	 * On each login or user-info broadcast, refreshes the unread count and, if created, the third
	 * tab's user views.
	 */
	private class UserStateListener extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			UserInfo user = getClient().getLoginUser();
			if(user!=null)
				numberBtn.setNumber(user.message_notread);
			else
				numberBtn.setNumber(0);
			if(fragments[TAB_WODE]!=null)
				((FragmentWode)fragments[TAB_WODE]).updateUserViews(user);
		}
		
	}
}
