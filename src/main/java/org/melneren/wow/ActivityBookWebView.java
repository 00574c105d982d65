package org.melneren.wow;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import galvorix.magi.network.http.HttpTransException;
import galvorix.magi.task.Task;
import galvorix.magi.task.TaskHandle;
import galvorix.magi.task.TaskIndicator;
import galvorix.magi.utils.DataWithCode;

import java.util.HashMap;

import org.melneren.wow.client.WowRsp;

public class ActivityBookWebView extends ActivityBase implements View.OnClickListener
{
	public static final String ExtraContentStr =	"data";
	public static final String ExtraTitle =			"title";
	public static final String ExtraURLStr =		"url";
	private WebView mWebView;
	private String pageData;
	private static HashMap<String, String> getParams(String urlString)
	{
		HashMap<String, String> result;
		int pos = urlString.indexOf('?');
		if (pos < 0)
			result = new HashMap<String, String>();
		else
		{
			String tmp = urlString.substring(pos+1);
			String[] ss = tmp.split("&");
			result = new HashMap<String, String>(ss.length);
			for (String s : ss)
			{
				String[] kv = s.split("=");
				result.put(kv[0], kv.length > 1 ? kv[1] : "");
			}
		}
		return result;
	}
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bookwebview);
		mWebView = (WebView)findViewById(R.id.webView);
		final WebSettings settings = mWebView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		// Exposed to page scripts under the name "demo", so a page can close this activity by
		// calling OnClickFinish.
		class JsInterface
		{
			@JavascriptInterface
			public void OnClickFinish()
			{
				ActivityBookWebView.this.finish();
			}
		}
		mWebView.addJavascriptInterface(new JsInterface(), "demo");
		Intent intent = getIntent();
		// The HTML content extra takes precedence and the URL extra is read only when it is
		// absent; with neither extra the activity finishes.
		pageData = intent.getStringExtra(ExtraContentStr);
		if (pageData != null)
		{
			mWebView.loadData(pageData, "text/html; charset=UTF-8", null);
		}
		else
		{
			pageData = intent.getStringExtra(ExtraURLStr);
			if (pageData != null)
			{
				mWebView.setWebViewClient(new WebViewClient()
				{
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url)
					{
						url = url.trim();
						toast(url);
						if (url.startsWith("client://go.app.buy?"))
						{
							HashMap<String, String> params = getParams(url);
							TaskBuy task = new TaskBuy();
							task.bid = params.get("bid");
							// Type "0" sends the price from the link and type "1" sends "0"; any
							// other type leaves price null.
							if ("0".equals(params.get("type")))
							{
								task.price = params.get("price");
							}
							else if ("1".equals(params.get("type")))
							{
								task.price = "0";
							}
							TaskHandle handle = getManager().arrange(task);
							handle.addCallback(task);
							handle.pullTrigger();
							setInProgress(true, true);
							return true;
						}
						else if (url.startsWith("client://go.app.back"))
						{
							finish();
							return true;
						}
						else
							return super.shouldOverrideUrlLoading(view, url);
					}
					@Override
					public void onPageFinished(WebView view, String url)
					{
						setInProgress(false, false);
						super.onPageFinished(view, url);
					}
				});
				mWebView.loadUrl(pageData);
			}
			else
				finish();
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back steps through the WebView's history first and leaves the activity only when there
		// is no earlier page.
		if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack())
		{
			mWebView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.txt_left)
			finish();
	}
	private class TaskBuy implements Task<WowRsp>, galvorix.magi.task.Callback<WowRsp>
	{
		private String bid;
		private String price;
		@Override
		public WowRsp perform(TaskIndicator indicator)
		{
			WowRsp result;
			try
			{
				result = getClient().padBookMoney(bid, price);
			}
			catch (HttpTransException e)
			{
				indicator.report(e, getExceptionCallback());
				result = null;
			}
			return result;
		}
		@Override
		public void onCallback(WowRsp result)
		{
			setInProgress(false, false);
			if (result != null)
			{
				// On status 0 the data is read as a string array whose first entry becomes
				// TaskPay's info and whose second becomes its sign.
				if (result.status() == 0)
				{
					String[] ss = result.tryGetData(String[].class);
					TaskPay task = new TaskPay();
					task.info = ss[0];
					task.sign = ss[1];
					TaskHandle handle = getManager().arrange(task);
					handle.addCallback(task);
					handle.pullTrigger();
				}
				else
					toast(result.info());
			}
		}
	}
	private class TaskPay implements Task<WowRsp>, galvorix.magi.task.Callback<WowRsp>
	{
		private String info;
		private String sign;
		@Override
		public WowRsp perform(TaskIndicator indicator)
		{
			return getClient().aliyPay(ActivityBookWebView.this, info, sign);
		}
		@Override
		public void onCallback(WowRsp result)
		{
			// Code 0 reloads pageData, the URL first loaded, so the page shows the state after
			// buying; code 1 and any other code only show a message.
			DataWithCode code = result.tryGetData(DataWithCode.class);
			if (code.code == 0)
				mWebView.loadUrl(pageData);
			else if (code.code == 1)
				toast("取消购买");
			else
				toast("购买失败");
		}
	}
}
