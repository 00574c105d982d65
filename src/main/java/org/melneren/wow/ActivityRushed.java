/*
 * Top-up menu screen: the back label finishes the activity, three of the nine category entries
 * open their own screens, and the rest only show a not-yet-available toast.
 */
package org.melneren.wow;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import galvorix.magi.task.Callback;

import org.melneren.wow.client.WowRsp;

public class ActivityRushed extends ActivityBase implements Callback<WowRsp>, OnClickListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rushed);
		TextView txt_left = (TextView) findViewById(R.id.txt_left);
		txt_left.setOnClickListener(this);
		TextView txt = (TextView) findViewById(R.id.txt_center);
		txt.setText(getString(R.string.top_up));
		 // Every category view gets the same listener, and onClick decides by view id which ones
		 // lead anywhere.
		 int[] ids = {R.id.txt_rush_card, R.id.txt_rush_womi, R.id.txt_rush_moblie, 
				R.id.txt_rush_tv, R.id.txt_rush_boradband, R.id.txt_rush_power, 
				R.id.txt_rush_water, R.id.txt_rush_gas, R.id.txt_rush_traffic};
		for (int i = 0; i < ids.length; i++) {
			findViewById(ids[i]).setOnClickListener(this);
		}
	}


	@Override
	public void onCallback(WowRsp result) {

	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.txt_left:
			finish();
			break;
		case R.id.txt_rush_card:
			// The card list is opened with a title and acttype 0 as extras.
			Intent intent = new Intent(this, ActivityRechargeCardList.class);
			intent.putExtra("title", getString(R.string.choice_czk));
			intent.putExtra("acttype", 0);
			startActivity(intent);
			break;
		case R.id.txt_rush_moblie:
			startActivity(new Intent(this, ActivityRecharge.class));
			break;
		case R.id.txt_rush_womi:
			startActivity(new Intent(this, ActivityRushWomi.class));
			break;
		// Any id not matched above, including the other six categories, falls through to the
		// not-open message.
		default:
			toast("暂时未开放");
			break;
		}
	}
}
