/*
 * Shows a result screen for an order, reading "orderid" and "paytype" from the intent. A paytype
 * of 4 selects a different title and message from every other value, including the default 0. The
 * left title button is hidden and the right one finishes the screen, while the detail link opens
 * ActivityFoodOrderDetail with the same order id.
 */
package org.melneren.wow;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

public class ActivityPayFoodSuc extends ActivityBase implements OnClickListener{

	private String order_id;
	private TextView msg;
	private int paytype;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The id is only passed on to the detail screen and is null if the extra is missing.
		order_id = getIntent().getStringExtra("orderid");
		paytype = getIntent().getIntExtra("paytype", 0);
		setContentView(R.layout.activity_payfood_suc);
		TextView txt = (TextView)findViewById(R.id.txt_center);
		if(paytype == 4)
			txt.setText("提交成功");
		else
			txt.setText("结账成功");
		(findViewById(R.id.txt_left)).setVisibility(View.INVISIBLE);
		txt = (TextView)findViewById(R.id.txt_right);
		txt.setText("完成");
		txt.setOnClickListener(this);
		msg = (TextView) findViewById(R.id.txt_msg);
		if(paytype == 4)
			msg.setText("您已提交成功，请等待商家确认~");
		else
			msg.setText("您已结账成功");
		(findViewById(R.id.txt_todetail)).setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		int id = v.getId();
		// "完成" on the right button simply finishes, returning to whatever screen lies underneath.
		if(id == R.id.txt_right){
			finish();
		}else if(id == R.id.txt_todetail){
			Intent intent = new Intent(this, ActivityFoodOrderDetail.class);
			intent.putExtra("orderid", order_id);
			startActivity(intent);
		}
	}

}
