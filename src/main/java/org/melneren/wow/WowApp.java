/*
 * Sets up app-wide services when the process starts. It initializes Magi, creates the WowClient
 * and TaskManager, registers both with Magi by name along with an analytics module, and publishes
 * itself through the static instance. It also starts APK downloads through the system
 * DownloadManager, tracking their ids in a receiver that opens the package installer when a
 * tracked download finishes. The two getJumpIntent methods turn wowapp links into intents for
 * in-app screens, and formatWebURL rewrites web links onto WEB_BASE and fills in the user token.
 */
package org.melneren.wow;

import android.app.Application;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import com.baidu.mapapi.SDKInitializer;
import com.tendcloud.tenddata.TCAgent;

import galvorix.magi.Magi;
import galvorix.magi.Module;
import galvorix.magi.task.TaskManager;

import java.io.File;
import java.util.HashMap;

import org.melneren.wow.client.WowClient;
import org.melneren.wow.toolbox.Tools;

public class WowApp extends Application {

	/**
	 * Names under which the client and task manager are registered with Magi.
	 */
	public static final String CLIENT_NAME = "Client";
	public static final String MANAGER_NAME = "manager";
	private static final String MAGI_TOKEN = "YOUR_MAGI_TOKEN";
	private static final String WEB_BASE = "http://web.example";
	/**
	 * Assigned at the end of onCreate, so getInstance returns null until then.
	 */
	public static WowApp instance;
	private WowClient client;
	private TaskManager manager;
	private DownloadManager mDownloadManager;
	/**
	 * Makes sure the Baidu map SDK is initialized at most once per process.
	 */
	private boolean mapInited = false;

	public static WowApp getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Magi is initialized before getInstance and the registerModule calls below use it.
		Magi.initSystem(this, MAGI_TOKEN);
		client = new WowClient(this);
		manager = new TaskManager();
		Magi sys = Magi.getInstance();
		sys.registerModule(client, CLIENT_NAME);
		sys.registerModule(manager, MANAGER_NAME);
		// Analytics setup sits in this module's init rather than in onCreate itself, and it turns
		// on reporting of uncaught exceptions.
		sys.registerModule(new Module() {

			@Override
			public void init() {
				System.out.println("init talking data");
				TCAgent.init(WowApp.this);
				TCAgent.setReportUncaughtExceptions(true);
			}
			
		}, "TCAgent");
		instance = this;
		System.out.println("init--------------");
	}

	/**
	 * Returns true only on the call that does the initialization; every later call returns false
	 * without touching the SDK.
	 */
	public boolean initMap() {
		if (!mapInited) {
			SDKInitializer.initialize(this);
			return mapInited = true;
		}
		return false;
	}
	public WowClient getWowClient() {
		return client;
	}

	public TaskManager getTaskManager() {
		return manager;
	}

	/**
	 * Queues a download of url and tracks it so the file can be installed when it finishes.
	 * context is used for the toast and settings page when the download provider is disabled.
	 */
	public void startDownloadAPK(String url, Context context) {
		// Fetched on first use and kept, because the receiver's queries use the same instance.
		if (mDownloadManager == null) {
			mDownloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
		}
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
		// setNotificationVisibility exists only from API 11, hence the version check.
		if (Build.VERSION.SDK_INT > 10) {
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		}
		int state = getPackageManager().getApplicationEnabledSetting(
				"com.android.providers.downloads");
		// In any of the three disabled states nothing is queued; the user is sent to the download
		// provider's app details page instead.
		if (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
				|| state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED
				|| state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
			Toast.makeText(context, "下载管理器已停用，请开启", Toast.LENGTH_LONG).show();
			Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			Uri uri = Uri.parse("package:com.android.providers.downloads");
			intent.setData(uri);
			context.startActivity(intent);
		} else {
			long id = mDownloadManager.enqueue(request);
			// One receiver serves all downloads. It unregisters itself and clears this field once
			// no tracked ids remain, so a later download registers a fresh receiver.
			if (receiver == null) {
				receiver = new DownloadReceiver();
				registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
			}
			receiver.addListener(id);
			Toast.makeText(this, "已经启动下载", Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	public void onTerminate() {
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
		super.onTerminate();
	}
	/**
	 * Shared by startDownloadAPK, onReceive and onTerminate; set when a receiver is registered and
	 * cleared when it unregisters itself.
	 */
	private DownloadReceiver receiver;
	private class DownloadReceiver extends BroadcastReceiver {
		/**
		 * Keys are the ids of downloads started through startDownloadAPK.
		 */
		private HashMap<Long, Boolean> downloads = new HashMap<Long, Boolean>();
		public void addListener(long id) {
			downloads.put(id, true);
		}
		@Override
		public void onReceive(Context context, Intent intent) {
			long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
			// Completion broadcasts for ids not started here are skipped.
			if (downloads.containsKey(id)) {
				DownloadManager.Query query = new DownloadManager.Query();
				query.setFilterById(id);
				Cursor cursor = mDownloadManager.query(query);
				if (cursor.moveToNext()) {
					int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
					if (status == DownloadManager.STATUS_SUCCESSFUL) {
						// local_uri is turned into a file path, and only a path ending in .apk, in
						// any case, opens the installer.
						String path = cursor.getString(cursor.getColumnIndex("local_uri"));
						System.out.println("download uri:" + path);
						if (path != null) {
							path = Tools.getFilePathFromUri(WowApp.this, Uri.parse(path));
							if (".apk".equalsIgnoreCase(path.substring(path.length() - 4))) {
								Intent installIntent = new Intent(Intent.ACTION_VIEW);
								installIntent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
								// NEW_TASK is needed because the installer is started from the
								// application context, not from an activity.
								installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								WowApp.this.startActivity(installIntent);
							}
						}
					}
					// Once the query returns a row, the id is dropped whatever its final status.
					downloads.remove(id);
					if (downloads.isEmpty()) {
						unregisterReceiver(this); // 没有待监听的下载时取消注册
						receiver = null;
					}
				}
				cursor.close();
			}
		}
		
	}
	
	private String formatWebURL(String url) {
		Uri uri = Uri.parse(url);
		String query = uri.getQuery();
		boolean ownHost = !uri.isAbsolute()
				|| Uri.parse(WEB_BASE).getHost().equalsIgnoreCase(uri.getHost());
		if (query != null) {
			String[] params = query.split("&");
			// Rebuilds the url up to and including '?', then appends each param followed by '&'.
			StringBuilder sb = new StringBuilder(url.substring(0, url.indexOf('?') + 1));
			for(int i = 0; i < params.length; i++) {
				String[] param = params[i].split("=");
				if (param.length == 2) {
					String k = param[1];
					if (k.startsWith("$")) { // 该参数被替换为本地参数
						k = k.substring(1); // 去除前缀
						if ("user.token".equals(k) && ownHost) {
							params[i] = String.format("%s=%s", param[0], client.tryGetToken());
						}
					}
				}
				sb.append(params[i]).append('&');
			}
			// Removes the '&' added after the last param.
			if (params.length > 0) {
				sb.deleteCharAt(sb.length() - 1);
			}
			// The fragment is added back because the rebuilt string ends with the query.
			String frag = uri.getFragment();
			if (frag != null) {
				sb.append('#');
				sb.append(frag);
			}
			url = sb.toString();
		}
		if (!uri.isAbsolute()) {
			String dest;
			if (url.startsWith("/")) {
				dest = "%s%s";
			} else {
				dest = "%s/%s";
			}
			url = String.format(dest, WEB_BASE, url);
		}
		return url;
	}
	
	/**
	 * Maps a jump path, ignoring a leading '/', and its query to an intent for the matching
	 * screen. It returns null for a null or unknown path. Routes that take an id parse it in base
	 * 10; a missing or non-numeric id is logged and also yields null.
	 */
	public Intent getJumpIntent(String uri, HashMap<String, String> query) {
		if (uri == null) {
			return null;
		}
		Intent intent = null;
		if (uri.startsWith("/")) {
			uri = uri.substring(1);
		}
		if ("businessDetail".equals(uri)) { // 商家详情页  do intent	http://localhost/#businessDetail?id=9
			int id;
			try {
				id = Integer.parseInt(query.get("id"), 10);
				intent = new Intent(this, ActivityShopDetail.class);
				intent.putExtra("bid", id);
			} catch (Exception e) {
				e.printStackTrace();
				System.err.println(String.format("Can't get shop id:%s", query));
			}
		} else if ("couponDetail".equals(uri)) { // 优惠卷详情   http://localhost/#couponDetail?id=10
			int id;
			try {
				id = Integer.parseInt(query.get("id"), 10);
				intent = new Intent(this, ActivityCouponDetail.class);
				intent.putExtra("couponId", id);
			} catch (Exception e) {
				e.printStackTrace();
				System.err.println(String.format("Can't get coupon id:%s", query));
			}
		} else if ("msgDetail".equals(uri)) { // 消息详情   http://localhost/#msgDetail?id=13
			int id;
			try {
				id = Integer.parseInt(query.get("id"), 10);
				intent = new Intent(this, ActivityMessageDetial.class);
				intent.putExtra("id", id);
			} catch (Exception e) {
				e.printStackTrace();
				System.err.println(String.format("Can't get message id:%s", query));
			}
		} else if ("messages".equals(uri)) { // 消息中心 http://localhost/#messages
			intent = new Intent(this, ActivityMessageList.class);
		} else if ("webSource".equals(uri)) { 	//自定义网页 http://localhost/#webSource?title=title&url=geturl_encode
			// A missing url makes Uri.parse inside formatWebURL throw, so the catch resets intent
			// to null. A missing title falls back to a fixed default.
			String url;
			try {
			url = query.get("url");
			url = formatWebURL(url);
			intent = new Intent(this, ActivityWebView.class);
			intent.putExtra("url", url);
			String title = query.get("title");
			if (title == null) {
				title = "Wow哇噢";
			}
			intent.putExtra("title", title); 
			} catch (Exception e) {
				intent = null;
				e.printStackTrace();
				System.err.println(String.format("Can't get web url:%s", query));
			}
		} else if ("nearby".equals(uri)) { // 我附近
			intent = new Intent(this, ActivityNearMe.class);
			intent.putExtra("name", "我附近");
		} else if ("freeCharge".equals(uri)) { // 赚涡米
			intent = new Intent(this, ActivitySearch.class);  // 搜索home
		} else if ("games".equals(uri)) { // 游戏
			intent = new Intent(this, ActivityWebGameList.class); // 	休闲game list
			intent.putExtra("title", "休闲游戏");
			intent.putExtra("type", 2);
		} else if ("flashSale".equals(uri)) { // 秒杀
			intent = new Intent(this, ActivityFlashSale.class);
		} else if ("freeCharge".equals(uri)) { // 赚涡米
			intent = new Intent(this, ActivitySearch.class);
		}
		return intent;
	}
	
	public Intent getJumpIntent(Uri uri) {
		if (uri == null || 
				!"wowapp".equalsIgnoreCase(uri.getScheme())
				|| !"org.melneren.wow".equalsIgnoreCase(uri.getHost())) {
			return null; // 不是有用的跳转信息
		}
		HashMap<String, String> query = new HashMap<String, String>();
		for(String name : uri.getQueryParameterNames()) {
			query.put(name, uri.getQueryParameter(name));
		}
		return getJumpIntent(uri.getPath(), query);
	}
	
}
