/*
 * Subclasses the Umeng WeChat callback activity without changes.
 */
package org.melneren.wow.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {
}
