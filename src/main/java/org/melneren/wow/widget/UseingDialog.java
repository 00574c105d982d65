/*
 * The same message dialog as PayingDialog on the same layout, except that onCreate sets a fixed
 * default message, which setMsg can then replace.
 */
package org.melneren.wow.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import org.melneren.wow.R;

public class UseingDialog extends Dialog{

	private TextView txt_msg;

	public UseingDialog(Context context) {
		super(context, R.style.WowNotifyDialog);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_pay_dialog);
		txt_msg = (TextView) findViewById(R.id.txt_msg);
		txt_msg.setText("正在使用");
	}
	
	
	public void setMsg(String msg){
		// Before onCreate runs, the lookup can return null, and the message is then dropped.
		if (txt_msg == null){
			txt_msg = (TextView) findViewById(R.id.txt_msg);
		}
		if (txt_msg != null){
			txt_msg.setText(msg);
		}
	}

}
