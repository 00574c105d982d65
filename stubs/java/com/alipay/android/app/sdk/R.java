/*
 * Stand-in for the old Alipay SDK's R class (its resources are not to be had). The one id the app uses is
 * pinned in src/main/res/values/public.xml to the app's string remote_call_failed.
 */
package com.alipay.android.app.sdk;

public final class R {
	public static final class string {
		public static final int remote_call_failed = 0x7f06001a;
	}
}
