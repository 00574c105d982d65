/*
 * Coupon discovery screen that shows a four-frame animated logo above a list of coupons. The list
 * is loaded once on create and again each time the change button is tapped, through a
 * GetCouponList task that is also its own callback. The animation is a self-reposting runnable
 * that starts in onResume and is removed in onPause. Tapping a coupon opens its detail screen with
 * the coupon item as a string extra.
 */
package org.melneren.wow;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import galvorix.magi.network.http.HttpTransException;
import galvorix.magi.task.Task;
import galvorix.magi.task.TaskHandle;
import galvorix.magi.task.TaskIndicator;
import galvorix.magi.utils.DataWithCode;

import java.util.List;

import org.melneren.wow.client.CouponItem;
import org.melneren.wow.client.WowClient;
import org.melneren.wow.client.WowRsp;
import org.melneren.wow.widget.AdapterCouponList;
import org.melneren.wow.widget.PullListLayout;

public class ActivitySeekCoupon extends ActivityBase implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	private ImageView gif;
	private PullToRefreshListView pullList;
	private AdapterCouponList adapter;
	private TaskHandle handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_seek_coupon);

		findViewById(R.id.txt_change_coupon).setOnClickListener(this);
		findViewById(R.id.txt_left).setOnClickListener(this);
		TextView txt = ((TextView) findViewById(R.id.txt_center));
		txt.setText(getString(R.string.chwl_str));

		gif = (ImageView) findViewById(R.id.gif_logo);
		// The logo height is 0.325 of the screen width, rounded. For example, a width of 1080
		// gives 351.0 + 0.5 = 351.5, which becomes 351.
		int h = (int) (getResources().getDisplayMetrics().widthPixels * 0.325f + 0.5f);
		gif.getLayoutParams().height = h;
		gif.setImageDrawable(getResources()
				.getDrawable(R.drawable.gif_chwl_one));

		adapter = new AdapterCouponList(this, 0);
		pullList = (PullToRefreshListView) findViewById(R.id.list);
		pullList.setBackgroundColor(Color.WHITE);
		// Pulling is disabled; new data comes only from refresh, which the change button triggers.
		pullList.setMode(PullToRefreshBase.Mode.DISABLED);
		pullList.getRefreshableView().setVerticalScrollBarEnabled(false);
		pullList.setOnItemClickListener(this);
		pullList.setAdapter(adapter);
		refresh();
	}

	@Override
	protected void onResume() {
		super.onResume();
		gif.postDelayed(anim, 100);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (gif != null) {
			// Removing the runnable stops the 100 ms repost loop while the screen is paused, and
			// onResume starts it again.
			gif.removeCallbacks(anim);
		}
	}

	Runnable anim = new Runnable() {
		// index and ids persist across runs, so each run shows the next frame in turn.
		int index = 0;
		int[] ids = { R.drawable.gif_chwl_one, R.drawable.gif_chwl_two,
				R.drawable.gif_chwl_three, R.drawable.gif_chwl_four };

		@Override
		public void run() {
			// The first run moves from 0 to 1, so the frame after the one set in onCreate is shown
			// first. From index 3 it wraps back to 0.
			index++;
			if (index > 3) {
				index = 0;
			}
			gif.setImageDrawable(getResources().getDrawable(ids[index]));
			gif.postDelayed(this, 100);
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent(this, ActivityCouponDetail.class);
		// The index is shifted by one to skip the list's leading header row. The coupon is passed
		// as its string form.
		intent.putExtra("coupon", adapter.getItem(position - 1).toString());
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.txt_change_coupon:
			refresh();
			break;
		case R.id.txt_left:
			finish();
			break;
		}
	}

	public void refresh() {
		GetCouponList task = new GetCouponList();
		// handler keeps the handle of the latest request. Each tap arranges a new task.
		handler = getManager().arrange(task);
		handler.addCallback(task);
		handler.pullTrigger();
	}

	private class GetCouponList implements Task<WowRsp>,
			galvorix.magi.task.Callback<WowRsp> {

		@Override
		public WowRsp perform(TaskIndicator ti) {
			WowRsp result = null;
			try {
				WowClient client = getClient();
				result = client.getCHWLCoupon(ti);
			} catch (HttpTransException e) {
				ti.report(e, getExceptionCallback());
			}
			return result;
		}

		@Override
		public void onCallback(WowRsp rsp) {
			// The refresh state ends before the result check, so a null response leaves the
			// current list as it is.
			pullList.onRefreshComplete();
			if (rsp != null) {
				if (rsp.status() == 0) {
					DataWithCode res = rsp.tryGetData(DataWithCode.class);
					List<CouponItem> list = res.tryToGet(List.class);
					adapter.setData(list);
					adapter.notifyDataSetChanged();
				} else {
					// Any non-zero status sets the empty text through a layout built on the list's
					// parent view.
					new PullListLayout((View) pullList.getParent(), null).setEmptyText("列表为空!");
				}
			}
		}
	}
}
