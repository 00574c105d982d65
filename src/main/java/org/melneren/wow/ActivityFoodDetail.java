/*
 * Shows one dish taken from the "fooditem" extra, with its name, its price, an HTML description
 * that GetDishDetail loads into a WebView, and a quantity pad. The result starts as
 * RESULT_CANCELED; each quantity change writes the new count into the item and sets result code 1
 * with the updated item, so the caller receives it whichever button closes the screen. Without
 * that extra, nothing on the screen is set up.
 */
package org.melneren.wow;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import galvorix.magi.network.http.HttpTransException;
import galvorix.magi.task.Task;
import galvorix.magi.task.TaskHandle;
import galvorix.magi.task.TaskIndicator;

import org.melneren.wow.client.FoodTypeItem;
import org.melneren.wow.client.WowClient;
import org.melneren.wow.client.WowRsp;
import org.melneren.wow.toolbox.ImgFactory;
import org.melneren.wow.widget.FoodBuyNumPad;

public class ActivityFoodDetail extends ActivityBase implements FoodBuyNumPad.OnNumberChangeListener, View.OnClickListener {

	private FoodTypeItem item;
	private WebView content;
	private FoodBuyNumPad numpad;
	private ImgFactory factory;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_food_detail);
		Bundle bundle = getIntent().getExtras();
		item = (FoodTypeItem) bundle.getSerializable("fooditem");
		if (item != null) {
			// Stays cancelled until the count changes, so leaving without a change returns no
			// item.
			setResult(Activity.RESULT_CANCELED);
			factory = ImgFactory.create(this);
			((TextView) findViewById(R.id.txt_center)).setText("菜品详情");
			findViewById(R.id.txt_left).setOnClickListener(this);
			TextView txt = (TextView) findViewById(R.id.txt_name);
			txt.setText(item.name);
			TextView txt1 = (TextView) findViewById(R.id.txt_price);
			// Example: a price of 12 is displayed as ￥12元/份.
			txt1.setText("￥" + item.price + "元/份");

			content = (WebView) findViewById(R.id.web_content);
			numpad = (FoodBuyNumPad) findViewById(R.id.buy_num_pad);
			numpad.setTitleVisble(View.GONE);
			numpad.setLabelVisble(View.GONE);
			// The pad starts at the count the caller passed in with the item.
			numpad.setInput(item.count);
			numpad.setOnNumberChangeListener(this);
			findViewById(R.id.btn_sure).setOnClickListener(this);

			GetDishDetail task = new GetDishDetail(item.id);
			TaskHandle handle = getManager().arrange(task);
			handle.addCallback(task);
			handle.pullTrigger();
		}

	}

	private class GetDishDetail implements Task<WowRsp>, galvorix.magi.task.Callback<WowRsp> {
		private int id;

		public GetDishDetail(int id) {
			this.id = id;
		}

		@Override
		public WowRsp perform(TaskIndicator indicator) {
			WowRsp rsp = null;
			try
			{
				WowClient client = getClient();
				rsp = client.getDishDetail(id, indicator);
			} catch (HttpTransException httpEx)
			{
				indicator.report(httpEx, getExceptionCallback());
			}
			return rsp;
		}

		@Override
		public void onCallback(WowRsp rsp) {
			// The HTML body is shown only on status 0; a failure leaves the WebView empty.
			if (rsp != null && rsp.status() == 0) {
				content.getSettings().setDefaultTextEncodingName("UTF-8");
				// The charset given as the encoding keeps non-ASCII text in the HTML from being
				// garbled.
				content.loadDataWithBaseURL(null, rsp.tryGetData(String.class), "text/html", "UTF-8", null);
			}
		}
	}

	@Override
	public void onNumberChange(int value) {
		// Each change updates the shared item and sets result code 1 carrying it, so closing the
		// screen by either button returns the latest count.
		item.count = value;
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putSerializable("fooditem", item);
		intent.putExtras(bundle);
		setResult(1, intent);
	}

	@Override
	public void onClick(View v) {
		int rid = v.getId();
		if (rid == R.id.txt_left) {
			finish();
		} else if (rid == R.id.btn_sure) {
			// Confirm only closes the screen; onNumberChange has already set the result.
			finish();
		}
	}

}
