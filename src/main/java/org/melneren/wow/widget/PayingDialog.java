/*
 * Plain dialog with a single message view, styled like NotifyDialog, whose text setMsg replaces.
 */
package org.melneren.wow.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import org.melneren.wow.R;

/**
 * 用于显示支付中的提示信息
 */
public class PayingDialog extends Dialog{

	private TextView txt_msg;

	public PayingDialog(Context context) {
		super(context, R.style.WowNotifyDialog);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_pay_dialog);
		txt_msg = (TextView) findViewById(R.id.txt_msg);
	}
	
	
	public void setMsg(String msg){
		// Before onCreate the lookup can return null, and the message is then dropped rather than
		// stored.
		if (txt_msg == null){
			txt_msg = (TextView) findViewById(R.id.txt_msg);
		}
		if (txt_msg != null){
			txt_msg.setText(msg);
		}
	}

}
