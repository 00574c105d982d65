/*
 * Stand-in for Alipay's PayTask (payment SDK, not to be had). There is no payment service, so pay answers
 * unpaid: a result string with resultStatus 4000 (failed). Only test code may set answer to a paid result
 * ("resultStatus={9000};memo={};result={}").
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
	public static String answer = "resultStatus={4000};memo={支付服务不可用};result={}";

	public PayTask(Activity activity) {
	}

	public String pay(String orderInfo) {
		return answer;
	}
}
