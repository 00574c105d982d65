/*
 * Shows a card-recharge summary from intent extras and lets the user check at most one of two
 * payment checkboxes. Paying chains two requests: TaskGetOrder gets an order id, then TaskPad gets
 * the charge string for that order and starts a payment activity for result. onActivityResult
 * reads "pay_result"; on "success" it sets result 1, opens the success screen and finishes. The
 * result is set to RESULT_CANCELED first, so every other way of leaving reports cancellation.
 * paytype is shared between the checkbox listener and TaskGetOrder, which reads it when it builds
 * the order request.
 */
package org.melneren.wow;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;

import galvorix.magi.network.http.HttpTransException;
import galvorix.magi.task.Callback;
import galvorix.magi.task.Task;
import galvorix.magi.task.TaskHandle;
import galvorix.magi.task.TaskIndicator;

import org.melneren.wow.client.WowRsp;

public class ActivityPayCardMoney extends ActivityBase implements OnCheckedChangeListener,OnClickListener {
	
    /**
     * Matched in onActivityResult to recognise the payment activity's reply.
     */
    private static final int REQUEST_CODE_PAYMENT = 1;
    private int did;
    private String needprice;
    private CheckBox ckbweixin;
    private CheckBox ckbzfb;
    private String name;
    private int give,type,condition,sid,times;
    /**
     * Starts at 1, the same value that checking ckb_zhifubao sets, and is sent with the order
     * request.
     */
    private int paytype=1;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_paycardmoney);
		setResult(RESULT_CANCELED);
		did = getIntent().getIntExtra("id", 0);
		needprice = getIntent().getStringExtra("price");
		give = getIntent().getIntExtra("give", 0);
		type = getIntent().getIntExtra("type", 1);
		condition = getIntent().getIntExtra("condition", 0);
		name = getIntent().getStringExtra("name");
		sid = getIntent().getIntExtra("sid", 0);
		times = getIntent().getIntExtra("times", 0);
		TextView txt = (TextView)findViewById(R.id.txt_name);
		// Only type 1 and type 2 set these texts; any other type leaves the three texts as the
		// layout defines them.
		if(type == 1){
			txt.setText(name+"(储值卡)");
		}else if(type == 2){
			txt.setText(name+"(计次卡)");
		}

		txt = (TextView)findViewById(R.id.txt_recharge);
		if(type == 1){
			// Both totals are per-unit values times times: a condition of 100 with times 3 shows
			// 300.
			txt.setText("充值金额:"+condition*times+"元");
		}else if(type == 2){
			txt.setText("充值次数:"+condition*times+"次");
		}

		txt = (TextView)findViewById(R.id.txt_give);
		if(type == 1){
			txt.setText("赠送金额:"+give*times+"元");
		}else if(type == 2){
			txt.setText("赠送次数:"+give*times+"次");
		}

		TextView txt_price = (TextView)findViewById(R.id.txt_price);
		txt_price.setText("总计支付:"+needprice+"元");
		
		ckbweixin = (CheckBox) findViewById(R.id.ckb_weixin);
		ckbzfb = (CheckBox) findViewById(R.id.ckb_zhifubao);
		ckbweixin.setOnCheckedChangeListener(this);
		ckbzfb.setOnCheckedChangeListener(this);
		(findViewById(R.id.txt_pay)).setOnClickListener(this);
		(findViewById(R.id.txt_left)).setOnClickListener(this);
		txt_price = (TextView) findViewById(R.id.txt_center);
		txt_price.setText("充值支付");
	}
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		int id = buttonView.getId();
		// Only a check event acts, so unchecking the other box through setChecked(false) fires
		// this listener without changing paytype.
		if(isChecked){
			if(id == R.id.ckb_weixin){
				paytype = 2;
				ckbzfb.setChecked(false);
			}else if(id == R.id.ckb_zhifubao){
				paytype = 1;
				ckbweixin.setChecked(false);
			}
		}
	}
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.txt_left){
			finish();
		}else if(id == R.id.txt_pay){
			// Shows progress, which TaskGetOrder's callback clears before it handles the result.
			if(ckbweixin.isChecked() || ckbzfb.isChecked()){
				setInProgress(true, false);
				TaskGetOrder task = new TaskGetOrder();
				TaskHandle h = getManager().arrange(task);
				h.addCallback(task);
				h.pullTrigger();
			}else{
				toast("请选择支付方式");
			}
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

	    if (requestCode == REQUEST_CODE_PAYMENT) {
	        if (resultCode == Activity.RESULT_OK) {
	            String result = data.getExtras().getString("pay_result");
	            String errorMsg = data.getExtras().getString("error_msg"); // 错误信息
	            String extraMsg = data.getExtras().getString("extra_msg");
	            // Any pay_result other than the three listed strings gives no feedback.
	            if(result.equals("success")){
	            	// Result 1 is set before finishing, so the caller sees success instead of the
	            	// initial RESULT_CANCELED.
	            	setResult(1);
	            	Intent intent = new Intent(this, ActivityCardPaySuccess.class);
	            	startActivity(intent);
	            	finish();
	            }else if(result.equals("cancle")){
	            	toast("取消");
	            }else if(result.equals("fail")){
	            	toast("付款失败");
	            }
	        } else if (resultCode == Activity.RESULT_CANCELED) {
	        	
	        	toast("User canceled");
	        }
	    }
	}
	/**
	 * Sends sid, did, type, times and the chosen paytype, and on status 0 passes the returned
	 * order id to TaskPad.
	 */
	private class TaskGetOrder implements Task<WowRsp>, Callback<WowRsp>{
		@Override
		public WowRsp perform(TaskIndicator ti) {
			WowRsp rsp = null;
			try {
				rsp = getClient().getCardOrderId(sid,did,type,times,paytype,ti);
			} catch (HttpTransException e) {
				ti.report(e, getExceptionCallback());
			}
			return rsp;
		}
		@Override
		public void onCallback(WowRsp rsp) {
			// Progress is cleared first, so every branch below, including failure, leaves the
			// screen usable.
			setInProgress(false,false);
			if(rsp != null){
				if (rsp.status() == 0) {
					String orderid = rsp.tryGetData(String.class);
					TaskPad task = new TaskPad();
					task.order_id = orderid;
					TaskHandle h = getManager().arrange(task);
					h.addCallback(task);
					h.pullTrigger();
		        } else {
		        	toast(rsp.info());
		        }
			}else{
				toast("下单失败");
			}
		}
	}
	/**
	 * Turns the order id into a charge string and hands it to the payment activity.
	 */
	private class TaskPad implements Task<WowRsp>, Callback<WowRsp>{
		private String order_id;
		@Override
		public WowRsp perform(TaskIndicator ti) {
			WowRsp rsp = null;
			try {
				rsp = getClient().getCardOrderinfo(order_id, ti);
			} catch (HttpTransException e) {
				ti.report(e, getExceptionCallback());
			}
			return rsp;
		}
		@Override
		public void onCallback(WowRsp rsp) {
			// A null response gets no toast here, unlike in TaskGetOrder.
			if(rsp != null){
				if (rsp.status() == 0) {
					Intent intent = new Intent();
					String packageName = getPackageName();
					// The target activity is resolved by class name inside this app's own package,
					// with the charge string passed as an extra.
					ComponentName componentName = new ComponentName(packageName, packageName + ".wxapi.WXPayEntryActivity");
					intent.setComponent(componentName);
					intent.putExtra("com.pingplusplus.android.PaymentActivity.CHARGE", rsp.tryGetData(String.class));
			    	startActivityForResult(intent, REQUEST_CODE_PAYMENT);
		        } else {
		        	toast(rsp.info());
		        }
			}
		}
	}
}
