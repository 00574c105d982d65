/* Stand-in for the old Alipay SDK's AliPay (payment, not to be had). There is no payment service, so pay answers unpaid (resultStatus 4000, failed). */
package com.alipay.android.app.sdk;

import android.app.Activity;
import android.os.Handler;

public class AliPay {
	public AliPay(Activity activity, Handler handler) {
	}

	public String pay(String orderInfo) {
		return "resultStatus={4000};memo={支付服务不可用};result={}";
	}
}
