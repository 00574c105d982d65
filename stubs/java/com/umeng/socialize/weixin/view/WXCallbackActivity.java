/* Stand-in for Umeng's WXCallbackActivity (WeChat sign-in and share, not to be had): a plain Activity for wxapi.WXEntryActivity to extend. */
package com.umeng.socialize.weixin.view;

import android.app.Activity;

public class WXCallbackActivity extends Activity {
}
