/*
 * Stand-in for Ping++'s PaymentActivity (payment SDK, not to be had); the manifest maps
 * <package>.wxapi.WXPayEntryActivity to it. There is no payment channel, so it ends at once with RESULT_OK
 * and pay_result "fail", whatever charge (extra com.pingplusplus.android.PaymentActivity.CHARGE) it is
 * given. Only test code may set answer to "success".
 */
package com.pingplusplus.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PaymentActivity extends Activity {
	public static String answer = "fail";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent data = new Intent();
		data.putExtra("pay_result", answer);
		data.putExtra("error_msg", "fail".equals(answer) ? "支付渠道不可用" : "");
		data.putExtra("extra_msg", "");
		setResult(RESULT_OK, data);
		finish();
	}
}
