/*
 * Shows the details of one prize, identified by the "id" intent extra. TaskPrizeDetail fetches the
 * data, and the activity itself is registered as the callback. Text and logo are filled in only
 * when the response status is 0; otherwise the layout stays as inflated.
 */
package org.melneren.wow;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import galvorix.magi.network.http.HttpTransException;
import galvorix.magi.task.Task;
import galvorix.magi.task.TaskHandle;
import galvorix.magi.task.TaskIndicator;

import org.melneren.wow.client.WowClient;
import org.melneren.wow.client.WowRsp;
import org.melneren.wow.toolbox.ImgFactory;
import org.json.JSONObject;

public class ActivityPrizeDetail extends ActivityBase implements galvorix.magi.task.Callback<WowRsp> ,View.OnClickListener {
	private String pid = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_prize_detail);
		
		// Read once and passed unchanged to the request, even when the extra is absent and the
		// value is null.
		pid = getIntent().getStringExtra("id");
		TaskPrizeDetail task = new TaskPrizeDetail(pid);
		TaskHandle handle = getManager().arrange(task);
		handle.addCallback(this);
		handle.pullTrigger();
		findViewById(R.id.txt_left).setOnClickListener(this);
	}

	@Override
	public void onCallback(WowRsp rsp) {
		ImageView logo = (ImageView) findViewById(R.id.img_prize_logo);
		TextView name = (TextView) findViewById(R.id.tv_prize_name);
		TextView num = (TextView) findViewById(R.id.tv_prize_num);
		TextView prizeinfo = (TextView) findViewById(R.id.tv_prize_info);
		TextView value = (TextView) findViewById(R.id.tv_prize_val);
		TextView notice = (TextView) findViewById(R.id.tv_prize_notice);
		TextView way = (TextView) findViewById(R.id.tv_prize_way);
		
		if(rsp != null && rsp.status() == 0){
			ImgFactory factory = ImgFactory.create(getApplication());
			// A placeholder is shown first; factory.display then loads the logo URL into the same
			// view.
			logo.setImageResource(R.drawable.img_photo_default);

			JSONObject json = rsp.tryGetData(JSONObject.class);
			factory.display(logo, json.optString("logo"));
			
			name.setText(json.optString("name_full"));
			num.setText("剩余" + json.optString("num") + "张");
			// optString yields the text "null" for JSON null values, so these fields are blanked
			// instead of showing that word.
			prizeinfo.setText(json.optString("simple_info").equals("null") ? "" : json.optString("simple_info"));
			value.setText("价值" + json.optString("price"));
			notice.setText(json.optString("receive_info").equals("null") ? "" : json.optString("receive_info"));
			way.setText(json.optString("receive_ways").equals("null") ? "" : json.optString("receive_ways"));
		}
	}
	
	/**
	 * This task has no callback of its own; the response goes to the activity's onCallback through
	 * handle.addCallback(this).
	 */
	private class TaskPrizeDetail implements Task<WowRsp> {
		private String id ;
		
		public TaskPrizeDetail(String id){
			this.id = id;
		}
		
		@Override
		public WowRsp perform(TaskIndicator indicator) {
			WowRsp rsp = null;
			try {
				WowClient client = getClient();
				rsp = client.GetPrizeDetail(id, indicator);
			} catch (HttpTransException e) {
				indicator.report(e, getExceptionCallback());
			}
			return rsp;
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.txt_left)
			finish();
	}

}
