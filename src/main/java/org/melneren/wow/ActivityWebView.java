/*
 * Shows either a web page or an HTML string passed in the launching intent in an embedded WebView,
 * under a title bar whose left button closes the screen and whose right button opens a gift list
 * or a share screen, depending on intent flags. onCreate reads the extras, sets up the title bar
 * and calls setup to configure the WebView. It then loads inline data if present, otherwise the
 * URL, and closes when neither is given. Link clicks go through the app's jump-intent lookup
 * first. Page file uploads run through a chooser started by the chrome client, and
 * onActivityResult hands the picked or photographed file back through mUploadMessage.
 */
package org.melneren.wow;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import galvorix.magi.network.http.HttpTransException;
import galvorix.magi.task.Task;
import galvorix.magi.task.TaskHandle;
import galvorix.magi.task.TaskIndicator;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.melneren.wow.client.WowRsp;

public class ActivityWebView extends ActivityBase implements OnClickListener {

	public static final String	TAG		     = "ActivityWebView";
	private WebView				mWebView;

	/**
	 * Intent extra keys read in onCreate, onClick, onReceivedTitle and onDestroy; ExtraIsAct and
	 * ExtraIsLucky are int flags where 1 means on and a missing extra counts as 0.
	 */
	public static final String	ExtraURLStr	 = "url";
	public static final String	ExtraContentStr	= "data";
	public static final String	ExtraTitle	 = "title";
	public static final String	ExtraIsAct	 = "act";
	public static final String	ExtraIsLucky	 = "lucky";
	public static final String	ExtraActId	 = "actid";
	public static final String	ExtraShareUrl	 = "shareurl";
	public static final String	ExtraLogo	 = "logo";
	/**
	 * Pending upload callback from the page; while it is non-null, openFileChooser ignores new
	 * requests, until onActivityResult delivers a result and clears it.
	 */
	private ValueCallback<Uri>	mUploadMessage	= null;
	/**
	 * Request code onActivityResult uses to recognise the file chooser's result.
	 */
	private final static int	FILECHOOSER_RESULTCODE	= 123;
	// Path of the photo the camera intent was asked to write
	private String				mCameraFilePath;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);

		mWebView = (WebView) findViewById(R.id.web_view);

		// The progress state is switched off again in ActWebviewClient.onPageFinished.
		setInProgress(true, true);

		findViewById(R.id.txt_left).setOnClickListener(this);

		String title = getIntent().getStringExtra(ExtraTitle);
		if (title != null) {
			TextView tvTitle = (TextView) findViewById(R.id.txt_center);
			tvTitle.setText(title);
		}
		
		// In act mode a fixed header text replaces any ExtraTitle, and onReceivedTitle later
		// replaces it with the page's own title.
		if(getIntent().getIntExtra(ExtraIsAct, 0) == 1){
			TextView tvMenu= (TextView) findViewById(R.id.txt_center);
			tvMenu.setText("活动详情");
		}
		
		int islucky = getIntent().getIntExtra(ExtraIsLucky, 0);
		if (islucky == 1) {
			TextView tvSetting = (TextView) findViewById(R.id.txt_right);
			tvSetting.setText("我的奖品");
			tvSetting.setTextSize(16);
			tvSetting.setOnClickListener(this);
		}
		
		// Both flags target the same right-hand view; if both are 1, the gift text stays with the
		// share icon as background, and onClick prefers the gift screen.
		if(getIntent().getIntExtra(ExtraIsAct, 0) == 1){
			TextView tvShare = (TextView) findViewById(R.id.txt_right);
			Drawable share = getResources().getDrawable(
					R.drawable.icon_share);
			tvShare.setBackground(share);
			tvShare.setOnClickListener(this);
		}
		
		// Settings are applied before either load call below, so the first page already runs with
		// JavaScript and storage enabled.
		setup();

		// Inline HTML wins over a URL; it loads with no base URL and without the chrome client, so
		// page titles and file choosing only work on the URL path.
		String data = getIntent().getStringExtra(ExtraContentStr);
		if (data != null) {
			mWebView.setWebViewClient(new ActWebviewClient());
			mWebView.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);
			return;
		}
		String url = getIntent().getStringExtra(ExtraURLStr);
		if (url != null) {
			mWebView.setWebViewClient(new ActWebviewClient());
			mWebView.setWebChromeClient(new ActWebChromeClient());
			mWebView.loadUrl(url);
			return;
		}
		// With neither extra there is nothing to show, so the activity closes.
		finish();
	}

	@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
	private void setup() {

		// A scale of 0 leaves the initial zoom to the WebView's default.
		mWebView.setInitialScale(0);

		// Disable the vertical scroll bar.
		mWebView.setVerticalScrollBarEnabled(false);

		mWebView.requestFocusFromTouch();

		// Look up setNavDump by reflection, since it is not available on
		// every platform version.
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		try {
			// getMethod throws NoSuchMethodException when the platform has no setNavDump; that
			// case is only logged below.
			Method m = WebSettings.class.getMethod("setNavDump", new Class[] { boolean.class });
			String dev = android.os.Build.MANUFACTURER;
			Log.d(TAG, "WebView is running on device made by: " + dev);
			// Only call setNavDump on Android versions before 3.0 && on HTC
			// devices
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && Build.MANUFACTURER.contains("HTC")) {
				m.invoke(webSettings, true);
			}
		} catch (NoSuchMethodException nsme) {
			Log.d(TAG, "We are on a modern version of Android, we will deprecate HTC 2.3 devices in 2.8");
		} catch (IllegalArgumentException e) {
			Log.d(TAG, "Doing the NavDump failed with bad arguments");
		} catch (IllegalAccessException e) {
			Log.d(TAG, "This should never happen: IllegalAccessException means this isn't Android anymore");
		} catch (InvocationTargetException e) {
			Log.d(TAG, "This should never happen: InvocationTargetException means this isn't Android anymore.");
		}
		// The WebView keeps neither form input nor passwords.
		webSettings.setSaveFormData(false);
		webSettings.setSavePassword(false);

		String databasePath = this.getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
		webSettings.setDatabaseEnabled(true);
		webSettings.setDatabasePath(databasePath);

		webSettings.setDomStorageEnabled(true);

		webSettings.setGeolocationEnabled(true);

		// AppCache
		webSettings.setAppCacheEnabled(true);
		String pathToCache = this.getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
		webSettings.setAppCachePath(pathToCache);
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		// Cap of 1024 * 1024 * 5 = 5,242,880 bytes.
		webSettings.setAppCacheMaxSize(1024 * 1024 * 5);

	}

	/**
	 * Holds a call that exists only from API level 16, so any caller must check the SDK version
	 * first.
	 */
	@TargetApi(16)
	private static class Level16Apis {
		static void enableUniversalAccess(WebSettings settings) {
			settings.setAllowUniversalAccessFromFileURLs(true);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;

		// Back steps through the WebView history first; only when there is no earlier page does
		// the key reach the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
			mWebView.goBack();
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.txt_left) {
			finish();
		} else if (v.getId() == R.id.txt_right) {
			// The gift screen takes precedence over sharing when both flags are set.
			if (getIntent().getIntExtra(ExtraIsLucky, 0) == 1) {
				Intent intent = new Intent(this, ActivityMyGift.class);
				startActivity(intent);
			}else if(getIntent().getIntExtra(ExtraIsAct, 0) == 1){
				Intent intent = new Intent(this,ActivityShare.class);
				intent.putExtra("url", getIntent().getStringExtra(ExtraShareUrl));
				intent.putExtra("isact", 1);
				// -1 when the launching intent carried no activity id.
				intent.putExtra("id", getIntent().getIntExtra(ExtraActId, -1));
				intent.putExtra("name", getIntent().getStringExtra(ExtraTitle));
				intent.putExtra("info", "");
				intent.putExtra("getwomi", true);
				intent.putExtra("logo", getIntent().getStringExtra(ExtraLogo));
				startActivity(intent);
			}
		}
	}

	class ActWebviewClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			setInProgress(false, false);
			super.onPageFinished(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// If the app's jump lookup yields an intent, that screen opens and returning true
			// stops the WebView from loading the URL; otherwise the default handling loads it in
			// place.
			Uri uri = Uri.parse(url);
			Intent intent = getWowApp().getJumpIntent(uri);
			if (intent != null) {
				startActivity(intent);
				return true;
			}
			return super.shouldOverrideUrlLoading(view, url);
		}
	}

	@SuppressWarnings("unused")
	class ActWebChromeClient extends WebChromeClient {

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
				long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			Log.d(TAG, String.format(
					"onExceededDatabaseQuota estimatedSize: %d  currentQuota: %d  totalUsedQuota: %d", estimatedSize,
					currentQuota, totalUsedQuota));
			// Grants twice the estimate, e.g. an estimatedSize of 1,000,000 bytes sets the quota
			// to 2,000,000.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onReachedMaxAppCacheSize(long spaceNeeded, long totalUsedQuota,
				WebStorage.QuotaUpdater quotaUpdater) {
			// Same doubling rule: spaceNeeded 300,000 gives a quota of 600,000 bytes.
			quotaUpdater.updateQuota(spaceNeeded * 2);
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);
			// Only in act mode does the page title replace the header text.
			if (getIntent().getIntExtra(ExtraIsAct, 0) == 1) {
				TextView tvTitle = (TextView) findViewById(R.id.txt_center);
				tvTitle.setText(title);
			}
		}

		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType)
		{
			if (mUploadMessage == null) {
				mUploadMessage = uploadMsg;
				Intent i = createDefaultOpenableIntent();
				ActivityWebView.this.startActivityForResult(i, FILECHOOSER_RESULTCODE);
			}
		}

		/**
		 * The GET_CONTENT intent becomes the chooser's main target, with camera, camcorder and
		 * sound recorder offered alongside it.
		 */
		private Intent createDefaultOpenableIntent() {
			// Create and return a chooser with the default OPENABLE
			// actions including the camera, camcorder and sound
			// recorder where available.
			Intent i = new Intent(Intent.ACTION_GET_CONTENT);
			i.addCategory(Intent.CATEGORY_OPENABLE);
			i.setType("*/*");

			Intent chooser = createChooserIntent(createCameraIntent(), createCamcorderIntent(),
					createSoundRecorderIntent());
			chooser.putExtra(Intent.EXTRA_INTENT, i);
			return chooser;
		}

		public void openFileChooser(ValueCallback<Uri> uploadMsg) {
			openFileChooser(uploadMsg, "");
		}

		@Override
		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
			openFileChooser(uploadMsg, acceptType);
		}

		private Intent createChooserIntent(Intent... intents) {
			Intent chooser = new Intent(Intent.ACTION_CHOOSER);
			chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents);
			chooser.putExtra(Intent.EXTRA_TITLE, "File Chooser");
			return chooser;
		}

		/**
		 * Each call names a new file after the current time in milliseconds under
		 * DCIM/browser-photos and keeps the path in mCameraFilePath. onActivityResult looks for it
		 * when a RESULT_OK arrives with no data intent.
		 */
		private Intent createCameraIntent() {
			Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
			final File extStorageDirectory = Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
			final File mediaStorageDir = new File(extStorageDirectory.getAbsolutePath() + File.separator
					+ "browser-photos");
			// Creates the folder if it is missing so the camera has somewhere to write.
			mediaStorageDir.mkdirs();
			mCameraFilePath = mediaStorageDir.getAbsolutePath() + File.separator + System.currentTimeMillis()
					+ ".jpg";
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mCameraFilePath)));
			return cameraIntent;
		}

		private Intent createCamcorderIntent() {
			return new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		}

		private Intent createSoundRecorderIntent() {
			return new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			System.out.println(newProgress);
			super.onProgressChanged(view, newProgress);
		}

	}

	@Override
	protected void onPause() {
		// pauseTimers pauses JavaScript timers and layout for all WebViews in the process;
		// onResume undoes it. WebView.onPause exists only from Honeycomb, hence the version check.
		mWebView.pauseTimers();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mWebView.onPause();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mWebView.onResume();
		}
		mWebView.resumeTimers();
	}

	@Override
	protected void onDestroy() {
		// Stopping and loading a blank page halts the current page's scripts before the view goes
		// away.
		mWebView.stopLoading();
		mWebView.loadUrl("about:blank");
		// After a lucky-draw page, user info is refreshed in the background; no callback is
		// attached, so the result is not used here.
		if (getIntent().getIntExtra(ExtraIsLucky, 0) == 1) {
			UpdataUserInfoTask task = new UpdataUserInfoTask();
			TaskHandle handle = getManager().arrange(task);
			handle.pullTrigger();
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == FILECHOOSER_RESULTCODE) {
			// No upload is waiting, so there is nobody to answer.
			if (null == mUploadMessage)
				return;
			// A cancelled pick or a missing data intent gives null.
			Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
			// RESULT_OK without any intent is treated as a camera capture; if the photo file is
			// missing, result stays null.
			if (result == null && intent == null && resultCode == RESULT_OK && mCameraFilePath != null) {
				File cameraFile = new File(mCameraFilePath);
				if (cameraFile.exists()) {
					result = Uri.fromFile(cameraFile);
					// Scan the file on the SD card
					sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result));
				}
			}

			// The callback is answered even with null so the page's upload request completes, and
			// clearing it lets openFileChooser accept the next request.
			mUploadMessage.onReceiveValue(result);
			mUploadMessage = null;

		}
	}
	
	/**
	 * Returns null after reporting the error when the HTTP call fails.
	 */
	private class UpdataUserInfoTask implements Task<Object> {

		@Override
		public WowRsp perform(TaskIndicator myIndicator) {
			WowRsp rsp = null;
			try {
				rsp = getClient().UpdateUserInfo();
			} catch (HttpTransException e) {
				myIndicator.report(e, getExceptionCallback());
			}
			return rsp;
		}

	}
}
