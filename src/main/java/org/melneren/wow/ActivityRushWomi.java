/*
 * Lets the user top up the in-app balance for a mobile number. The number field is prefilled from
 * the logged-in user. The amount comes from three preset buttons (1, 5, 10) or a custom field
 * capped at 1000, and every path writes it into the shared price field. Confirming with an
 * 11-character number and a positive price shows a two-item dialog that sets the order type and
 * runs OrderTask. Its result arrives in this activity's onCallback, whose order id feeds TaskPad,
 * and TaskPad's callback starts the payment activity for a result. onActivityResult then reports
 * the outcome and refreshes the user info when the paid number is the user's own.
 */
package org.melneren.wow;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import galvorix.magi.network.http.HttpTransException;
import galvorix.magi.task.Callback;
import galvorix.magi.task.Task;
import galvorix.magi.task.TaskHandle;
import galvorix.magi.task.TaskIndicator;

import org.melneren.wow.client.UserInfo;
import org.melneren.wow.client.WowRsp;

/**
 * Wo米充值
 */
public class ActivityRushWomi extends ActivityBase implements Callback<WowRsp>,
		OnClickListener, TextWatcher {
	private EditText edit_number, edit_others;
	private TextView txt_mywomi, txt_paynum;
	/**
	 * Amount shown in txt_paynum and sent as the order money; 0 means nothing is chosen, and the
	 * confirm button then refuses to order.
	 */
	private int price = 0;
	private Button btn_pay;
	//支付页面请求码
    private static final int REQUEST_CODE_PAYMENT = 1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rushwomi);
		// initView must run first, because it assigns edit_number, edit_others and txt_mywomi,
		// which the listeners below dereference.
		initView();
		edit_number.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Shows the balance line only when the typed 11-character number equals the
				// logged-in user's mobile; at any other length, or with nobody logged in, the
				// visibility stays as it was.
				UserInfo user = getClient().getLoginUser();
				if (s.toString().length() == 11 && user != null) {
					if (s.toString().equals(user.mobile))
						txt_mywomi.setVisibility(View.VISIBLE);
					else
						txt_mywomi.setVisibility(View.GONE);
				}
			}
		});
		// Focusing the custom amount clears every preset highlight and resets price to 0 when it
		// is empty, so a preset value never carries over into a custom entry.
		edit_others.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					findViewById(R.id.btn_one).setBackground(
							getResources().getDrawable(R.drawable.textviewbored));
					findViewById(R.id.btn_two).setBackground(
							getResources().getDrawable(R.drawable.textviewbored));
					findViewById(R.id.btn_three).setBackground(
							getResources().getDrawable(R.drawable.textviewbored));
					if (edit_others.getText().length() == 0)
						price = 0;
					txt_paynum.setText(getString(R.string.rushwomi_label, price));
				}
			}
		});
		// The activity itself watches the custom amount; its afterTextChanged at the end of the
		// class turns the text into price.
		edit_others.addTextChangedListener(this);

	}

	private void initView() {
		edit_number = (EditText) findViewById(R.id.edit_number);
		txt_mywomi = (TextView) findViewById(R.id.txt_mywomi);

		// With a logged-in user, the balance text and the number field are filled from that user,
		// and the cursor is then placed after the last character of the prefilled number.
		if (getClient().getLoginUser() != null) {
			txt_mywomi.setText(getString(R.string.remainwomi, getClient().getLoginUser().womi));
			edit_number.setText(getClient().getLoginUser().mobile);
			CharSequence text = edit_number.getText();
			if (text instanceof Spannable) {
				Spannable spanText = (Spannable) text;
				Selection.setSelection(spanText, text.length());
			}
		}
		btn_pay = (Button) findViewById(R.id.btn_sure);
		btn_pay.setOnClickListener(this);
		txt_paynum = (TextView) findViewById(R.id.txt_paynum);
		txt_paynum.setText(getString(R.string.rushwomi_label, price));
		edit_others = (EditText) findViewById(R.id.edt_others);
		findViewById(R.id.btn_one).setOnClickListener(this);
		findViewById(R.id.btn_two).setOnClickListener(this);
		findViewById(R.id.btn_three).setOnClickListener(this);
		findViewById(R.id.txt_left).setOnClickListener(this);
		TextView center = (TextView) findViewById(R.id.txt_center);
		center.setText("喔米充值");

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_sure:
			// Only the length is checked: the number must be exactly 11 characters, otherwise no
			// order is placed.
			if (edit_number.getText().toString() == null
					|| edit_number.getText().toString().length() != 11) {
				toast("号码有误，请重新输入");
			} else {
				// price is 0 when no preset is chosen and the custom field is empty or holds 0,
				// which gives the range message instead of the dialog.
				if (price > 0) {
						final OrderTask task = new OrderTask();
						task.mobile = edit_number.getText().toString();
						task.money = price;
						// The dialog captures this one OrderTask: picking item 0 sets type 1 and
						// item 1 sets type 2 before it is arranged, with this activity as its
						// callback.
						AlertDialog.Builder builder = new AlertDialog.Builder(ActivityRushWomi.this)
						.setItems(new String[]{"支付宝","微信支付"}, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (which == 0) {
									task.type = 1;			
									TaskHandle handle = getManager().arrange(task);
									handle.addCallback(ActivityRushWomi.this);
									handle.pullTrigger();							
								} else if (which == 1) {
									task.type = 2;
									TaskHandle handle = getManager().arrange(task);
									handle.addCallback(ActivityRushWomi.this);
									handle.pullTrigger();								
								}
							}								
						});
						AlertDialog dialog = builder.create();
						if (!dialog.isShowing())
							dialog.show();
					
				} else {
					toast("充值金额有误,请输入1-1000元");
				}

			}
			break;
		case R.id.btn_one:
			// Focus moves to the number field before edit_others is cleared below, so
			// afterTextChanged sees the custom field unfocused and keeps this preset price instead
			// of resetting it to 0; the other two presets follow the same order.
			if (!edit_number.isFocused()) {
				edit_number.requestFocus();
			}
			price = 1;
			txt_paynum.setText(getString(R.string.rushwomi_label, price));
			// The chosen button gets the solid colour and the other two the bordered drawable,
			// marking which preset is active.
			findViewById(R.id.btn_one).setBackgroundColor(getResources().getColor(R.color.colorbg));
			findViewById(R.id.btn_two).setBackground(
					getResources().getDrawable(R.drawable.textviewbored));
			findViewById(R.id.btn_three).setBackground(
					getResources().getDrawable(R.drawable.textviewbored));
			edit_others.setText(null);
			break;
		case R.id.btn_two:
			if (!edit_number.isFocused()) {
				edit_number.requestFocus();
			}
			price = 5;
			txt_paynum.setText(getString(R.string.rushwomi_label, price));
			findViewById(R.id.btn_one).setBackground(
					getResources().getDrawable(R.drawable.textviewbored));
			findViewById(R.id.btn_two).setBackgroundColor(getResources().getColor(R.color.colorbg));
			findViewById(R.id.btn_three).setBackground(
					getResources().getDrawable(R.drawable.textviewbored));
			edit_others.setText(null);
			break;
		case R.id.btn_three:
			if (!edit_number.isFocused()) {
				edit_number.requestFocus();
			}
			price = 10;
			txt_paynum.setText(getString(R.string.rushwomi_label, price));
			findViewById(R.id.btn_one).setBackground(
					getResources().getDrawable(R.drawable.textviewbored));
			findViewById(R.id.btn_two).setBackground(
					getResources().getDrawable(R.drawable.textviewbored));
			findViewById(R.id.btn_three).setBackgroundColor(getResources().getColor(R.color.colorbg));
			edit_others.setText(null);
			break;
		case R.id.txt_left:
			finish();
			break;
		}
	}

	/**
	 * Second step of payment: fetches the charge data for the order id produced by OrderTask and,
	 * on status 0, hands it to the payment activity.
	 */
	private class TaskPad implements Task<WowRsp>, Callback<WowRsp> {
		private String order_id;

		@Override
		public WowRsp perform(TaskIndicator ti) {
			try {
				return getClient().getWomiOrderinfo(order_id, ti);
			} catch (HttpTransException e) {
				// On a transport error the exception is reported and null is returned, which
				// onCallback treats as nothing to do.
				ti.report(e, getExceptionCallback());
				return null;
			}
		}

		@Override
		public void onCallback(WowRsp rsp) {
			// Clears the progress indicator set before this task was arranged, whatever the
			// result.
			setInProgress(false, false);
			if (rsp == null)
				return;
			if (rsp.status() == 0) {
				Intent intent = new Intent();		        
				String packageName = getPackageName();
		        // The payment activity is addressed by class name inside this app's package, with
		        // the charge data passed as a string extra; its result comes back under
		        // REQUEST_CODE_PAYMENT.
		        ComponentName componentName = new ComponentName(packageName, packageName + ".wxapi.WXPayEntryActivity");
		        intent.setComponent(componentName);		 
		        intent.putExtra("com.pingplusplus.android.PaymentActivity.CHARGE", rsp.tryGetData(String.class));
		        startActivityForResult(intent, REQUEST_CODE_PAYMENT);
			} else
				toast(rsp.info());
		}
	}

	/**
	 * First step of payment: places an order for mobile and money; type stays 0 until the dialog
	 * sets 1 or 2.
	 */
	private class OrderTask implements Task<WowRsp> {
		private int money;
		private String mobile;
		private int type = 0;

		@Override
		public WowRsp perform(TaskIndicator ti) {
			WowRsp result = null;
			try {
				result = getClient().buyWomi(mobile, money, type);
			} catch (HttpTransException e) {
				ti.report(e, getExceptionCallback());
			}
			return result;
		}
	}

	@Override
	public void onCallback(WowRsp result) {
		setInProgress(false, false);
		if (result != null) {
			if (result.status() == 0) {
				TaskPad task = new TaskPad();
				task.order_id = result.info();
				setInProgress(true, true); 
				TaskHandle handle = getManager().arrange(task);
				handle.addCallback(task);
				handle.pullTrigger();
			} else {
				toast(result.info());
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    //支付页面返回处理
	    if (requestCode == REQUEST_CODE_PAYMENT) {
	        // With RESULT_OK, the pay_result extra is compared against three fixed strings, and
	        // any other value gives no message.
	        if (resultCode == Activity.RESULT_OK) {
	            String result = data.getExtras().getString("pay_result");
	            String errorMsg = data.getExtras().getString("error_msg"); // 错误信息
	            String extraMsg = data.getExtras().getString("extra_msg"); // 额外信息
	            if (result.equals("success")) {
	                // 支付成功后更新用户的余额信息
	            	toast("付款成功");
					// The refresh runs only for the logged-in user's own number and is triggered
					// without a callback, so nothing here reads its result.
					if (edit_number.getText().toString().equals(
							getClient().getLoginUser().mobile)) {
						UpdataUserInfoTask task = new UpdataUserInfoTask();
						TaskHandle handle = getManager().arrange(task);
						handle.pullTrigger();
					}
	            }else if(result.equals("cancle")) {
	            	toast("取消");
	            }
	            else if(result.equals("fail")) {
	            	toast("付款失败");
	            }
	        }else if (resultCode == Activity.RESULT_CANCELED) {
	            toast("User canceled");
	        }
	    }
	}

//查询用户现有信息
	private class UpdataUserInfoTask implements Task<Object> {

		@Override
		public WowRsp perform(TaskIndicator ti) {
			WowRsp result = null;
			try {
				result = getClient().UpdateUserInfo();
			} catch (HttpTransException e) {
				ti.report(e, getExceptionCallback());
			}
			return result;
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {
		// Parses the custom amount into price and cuts anything over 1000 to 1000, writing it
		// back. Example: typing 2500 gives 1000, and setText re-enters this method with "1000",
		// which is not over the cap, so it stops with price 1000.
		if (s.toString() != null && s.toString().length() > 0) {
			int n1;
			try {
				n1 = Integer.parseInt(s.toString());
			} catch (NumberFormatException e) {
				n1 = Integer.MAX_VALUE; // more digits than an int holds: capped below
			}
			if (n1 > 1000) {
				n1 = 1000;
				edit_others.setText(String.valueOf(n1));
			}
			price = n1;
			txt_paynum.setText(getString(R.string.rushwomi_label, price));				
		} else {
			// Empty text resets price only while the custom field has focus; preset buttons clear
			// the field after moving focus away, so their price survives.
			if (edit_others.isFocused()) {
				price = 0;
				txt_paynum.setText(getString(R.string.rushwomi_label, price));
			}
		}
	}

}
