/*
 * Routes an incoming request to a screen chosen by its "action" extra, with an optional JSON
 * "content" extra supplying parameters. When no user is logged in, onCreate first opens the login
 * screen for a result, and onActivityResult calls Redirect only on RESULT_OK. Otherwise Redirect
 * runs at once. Redirect builds at most one intent, starts it, and finishes this activity,
 * including when a JSON error is caught.
 */
package org.melneren.wow;

import android.content.Intent;
import android.os.Bundle;

import org.melneren.wow.client.UserInfo;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityrRedirect extends ActivityBase {
	/**
	 * Request code that ties the login result back to this screen in onActivityResult.
	 */
	public static int REDIRECT_REQUEST_CODE = 2000;
	public String action;
	public JSONObject content;
	private final static String ExtraToken = "org.melneren.wow.user.token";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		UserInfo user = getClient().getLoginUser();
		if (user == null) {
			// 先登录才能跳转
			Intent intent = new Intent();
			intent.setClass(this, ActivityLogin.class);
			intent.putExtra("org.melneren.wow.thridparty", true);
			// Waits for login to return a result; navigation continues later from
			// onActivityResult.
			startActivityForResult(intent,REDIRECT_REQUEST_CODE);

		} else {
			Redirect();
		}

	}

	public void Redirect() {
		try {
			action = getIntent().getStringExtra("action");
			// content stays null when the extra is missing or empty; malformed JSON throws, and
			// the catch finishes the activity.
			if (getIntent().getStringExtra("content") != null && getIntent().getStringExtra("content").length() > 0)
				content = new JSONObject(getIntent().getStringExtra("content"));

			Intent intent = null;

			if (action != null && action.length() > 0) {
				if (action.equals("activity")) {
					// 活动
					String name = null;
					String url = null;
					if (content != null) {
						content.optString("id");
						name = content.optString("name");
						url = content.optString("url");
					}

					// Without content or a url, the activity action falls back to the main screen
					// instead of the web view.
					if (url != null && url.length() > 0) {
						intent = new Intent(ActivityrRedirect.this, ActivityWebView.class);
						intent.putExtra("title", name);
						intent.putExtra("url", url);
					} else
						intent = new Intent(ActivityrRedirect.this, ActivityMain.class);

				} else if (action.equals("borrowApply")) {
					// 借款申请
					intent = new Intent(ActivityrRedirect.this, ActivityLoanList.class);
				} else if (action.equals("borrowList")) {
					// 借款列表
					intent = new Intent(ActivityrRedirect.this, ActivityLoanList.class);

				} else if (action.equals("employList")) {
					// employList, MessageOnline and EmployIndex all open the same worker screen.
					intent = new Intent(ActivityrRedirect.this, ActivityWorker.class);
				} else if (action.equals("MessageOnline")) {
					intent = new Intent(ActivityrRedirect.this, ActivityWorker.class);

				} else if (action.equals("friendList")) {
					// 好友列表
					intent = new Intent(ActivityrRedirect.this, ActivityFriendList.class);
					intent.putExtra("currentitem", 1);
				} else if (action.equals("orderList")) {
					// 订单列表
					intent = new Intent(ActivityrRedirect.this, ActivityNewMyOrder.class);
					intent.putExtra("type", 2);
				} else if (action.equals("game")) {
					intent = new Intent(ActivityrRedirect.this, ActivityMain.class);
				} else if ("InvitePlayGame".equals(action) && content != null){
					//邀请游戏
					String packagename = content.optString("package_name");
					String datastr = content.optString("data");
					
					System.out.println(packagename+":"+datastr);
					
					// This branch launches another installed app directly with the login token and
					// the data string, and leaves intent null so nothing else is started before
					// finish.
					String token = getClient().getLoginUser().token();
					if(token != null && packagename != null){
						// getLaunchIntentForPackage returns null when the package has no launch
						// entry, and that case is reported with a toast.
						Intent mIntent = getPackageManager().getLaunchIntentForPackage(packagename);
						if(mIntent != null){
							mIntent.putExtra("token", token);
							mIntent.putExtra("other_info", datastr);
							startActivity(mIntent);
						}else{
							toast("没有安装应用");
						}
					}
				} else if ("activityList".equals(action)){
					intent = new Intent(ActivityrRedirect.this, ActivityMain.class);
				} else if ("gameList".equals(action) && content != null) {
					// getInt throws JSONException when type is absent or not numeric, which ends
					// in the catch and finishes without navigating.
					int type = content.getInt("type");
					intent = new Intent(this, ActivityWebGameList.class);
					intent.putExtra("type", type);
					// Only types 1 to 3 receive a title; any other value opens the list with no
					// title extra.
					if(type == 1){
						intent.putExtra("title", "热门手游");
					}else if(type == 2){
						intent.putExtra("title", "休闲游戏");
					}else if(type == 3){
						intent.putExtra("title", "熟人棋牌");
					}
					
				} else if ("readIndex".equals(action)) {
					intent = new Intent(this, ActivityBookWebView.class);
					intent.putExtra("title", "");
					intent.putExtra("url", getClient().getBookURL());
					
				} else if ("EmployIndex".equals(action)) {
					intent = new Intent(this, ActivityWorker.class);
				} else if ("SystemNews".equals(action)) {
					intent = new Intent(ActivityrRedirect.this, ActivityMessageList.class);
				}
			}
			// Unknown or empty actions leave intent null, so the activity simply closes.
			if (intent != null) {
				startActivity(intent);
			}

			finish();

		} catch (JSONException e) {
			e.printStackTrace();
			finish();

		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or failed login skips the redirect altogether.
		if (requestCode == REDIRECT_REQUEST_CODE && resultCode == RESULT_OK) {
			Redirect();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
