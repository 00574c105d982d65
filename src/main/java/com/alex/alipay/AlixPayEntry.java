/*
 * Submits a signed order to the AliPay SDK on a worker thread and turns the outcome into UI
 * feedback through a handler. payMoney appends the signature and starts the thread, which posts
 * the SDK's result string as an RQF_PAY message. handleMessage parses that string: if the status
 * contains "9000" it sends the interprocess broadcast, and otherwise it shows the result text in a
 * toast.
 */
package com.alex.alipay;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.alipay.android.app.sdk.AliPay;
import com.alipay.android.app.sdk.R;

public class AlixPayEntry {
	public static final String PUBLIC = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDVxFxu6oHk3oTBSqwDYbPMq9qQQbe1pqJYENZDxSVHBggD8eZ4rn9mIyFcpE5qkur3TWiftRnuDAeENepyIIFl/3XJbQfTX62m/hH8J9epHjLKfKhhyL3Vi+xjw8zxcaX4+EWFOjj0guy7T3vr5gJaqt/rVxxL6NRy6Sq+E+Ih6wIDAQAB";

	private static final int RQF_PAY = 1;

	static String TAG = "AlixPayEntry";

	private Activity mContext;

	public AlixPayEntry(Activity context) {
		mContext = context;
	}

	/**
	 * the handler use to receive the pay result.
	 * 
	 */
	Handler mHandler = new Handler() {
		// Every message is wrapped in a Result before the what check, so msg.obj is expected to be
		// the String from the pay thread.
		public void handleMessage(Message msg) {
			Result result = new Result((String) msg.obj);
			switch (msg.what) {
			case RQF_PAY: {
				result.parseResult();
				if(result.resultStatus.contains("9000")){
					Intent intent = new Intent("org.melneren.wow.interprocess");
					mContext.sendBroadcast(intent);
				}else{
					Toast.makeText(mContext, result.getResult(),Toast.LENGTH_SHORT).show();
				}
			}
				break;
			default:
				break;
			}
		};
	};

	/**
	 * get the sign type we use. 获取签名方式
	 * 
	 */
	String getSignType() {
		return "sign_type=\"" + "RSA" + "\"";
	}

	/**
	 * get the characet which we use. 获取字符集
	 * 
	 */
	String getCharset() {
		return "charset=\"utf-8\"";
	}

	/**
	 * pay the order
	 * 
	 * @param payOrder
	 *            订单信息
	 * @param sign
	 *            签名
	 */
	public String payMoney(String payOrder, String sign) {
		try {
			// 完整的符合支付宝参数规范的订单信息
			final String orderInfo = payOrder + "&sign=\""+sign;
			final String[] results = new String[1];
			// alipay.pay blocks until it has a result, so it runs off the caller's thread. The
			// same handler is given to the SDK and also receives the result message.
			Thread payThread = new Thread() {
				public void run() {
					AliPay alipay = new AliPay(mContext, mHandler);

					// 调用pay接口，获取支付结果
					String result = alipay.pay(orderInfo);

					Message msg = new Message();
					msg.what = RQF_PAY;
					msg.obj = result;
					mHandler.sendMessage(msg);
					results[0] = result;
				}
			};

			payThread.start();
			return results[0];
		} catch (Exception ex) {
			ex.printStackTrace();
			Toast.makeText(mContext, R.string.remote_call_failed,
					Toast.LENGTH_SHORT).show();
		}
		return null;
	}
}
