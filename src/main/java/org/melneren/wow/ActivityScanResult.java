/*
 * Shows the shops and coupons found by a scan, passed in as a serialized ShopWithCouponList under
 * the "data" extra; without it the activity finishes at once. The first coupon fills a featured
 * card whose click opens the unused-coupon screen, and the remaining coupons fill a list that does
 * not refresh. Tapping a list item runs GetUserCoupon in the background. Its callback opens the
 * coupon detail screen or shows a message.
 */
package org.melneren.wow;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import galvorix.magi.network.http.HttpTransException;
import galvorix.magi.task.Callback;
import galvorix.magi.task.Task;
import galvorix.magi.task.TaskHandle;
import galvorix.magi.task.TaskIndicator;

import java.util.ArrayList;
import java.util.List;

import org.melneren.wow.client.CouponDetail;
import org.melneren.wow.client.CouponItem;
import org.melneren.wow.client.WowRsp;
import org.melneren.wow.toolbox.BitmapDisplayConfig;
import org.melneren.wow.toolbox.ImgFactory;
import org.melneren.wow.widget.AdapterCouponList;
import org.melneren.wow.widget.ShopWithCouponList;

public class ActivityScanResult extends ActivityBase implements OnItemClickListener, OnClickListener {
	private ShopWithCouponList data = null;
	private ImageView logo;
	private PullToRefreshListView pullList;
	private AdapterCouponList adapter;
	private List<CouponItem> list;
	private TextView isempty, value, shopname, name, result;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scan_result);
		data = (ShopWithCouponList) getIntent().getSerializableExtra("data");
		// finish() does not end onCreate, so the else branch is what keeps the remaining setup off
		// this path.
		if (null == data) {
			finish();
		} else {
			TextView left = (TextView) findViewById(R.id.txt_left);
			left.setOnClickListener(this);
			TextView center = (TextView) findViewById(R.id.txt_center);
			center.setText("扫一扫有惊喜");
			initView();
			// Image loading uses no animation and falls back to the default photo when the logo
			// cannot be loaded.
			ImgFactory mFactory = ImgFactory.create((WowApp)getApplication());
			BitmapDisplayConfig config = mFactory.getDisplayConfig();
			config.setAnimationType(0);
			config.setLoadfailBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.img_photo_default));
			result.setText(data.name_full);
			// With a null or empty coupon list only the result text is set; the featured card and
			// the list stay unfilled.
			if (data.couponlist != null && !data.couponlist.isEmpty()) {
				CouponItem item = data.couponlist.get(0);
				mFactory.display(logo, item.logo, config);
				name.setText(item.listinfo);
				shopname.setText(item.name);
				value.setText(getString(R.string.coupon_value, item.price));
				findViewById(R.id.layout_coupon).setTag(item);
				findViewById(R.id.layout_coupon).setOnClickListener(this);
				// setClickable(false) must come after setOnClickListener above, which makes the
				// view clickable again; coupons needing a reservation show gray and ignore clicks,
				// others show pink and open the coupon.
				if (item.needReserve) {
					findViewById(R.id.layout_coupon).setBackground(getResources().getDrawable(R.drawable.scan_bg_gray));
					isempty.setText(getString(R.string.scan_is_empty));
					findViewById(R.id.layout_coupon).setClickable(false);
				} else {
					findViewById(R.id.layout_coupon).setBackground(getResources().getDrawable(R.drawable.scan_bg_pink));
					isempty.setText(getString(R.string.scan_is_get));
					findViewById(R.id.layout_coupon).setClickable(true);
				}
				list = new ArrayList<CouponItem>();
				// subList skips the featured first coupon, so a list of three shows its last two
				// here; the sublist is a view backed by data.couponlist.
				list = data.couponlist.subList(1, data.couponlist.size());
				adapter.setData(list);
				pullList =  (PullToRefreshListView) findViewById(R.id.list);
				// -1 as an ARGB colour is opaque white, and Mode.DISABLED turns off
				// pull-to-refresh so the list only scrolls.
				pullList .setBackgroundColor(-1);
				pullList.setMode(Mode.DISABLED);
				pullList.getRefreshableView().setVerticalScrollBarEnabled(false);
				pullList.setOnItemClickListener(this);
				pullList.setAdapter(adapter);
			}
		}
	}

	private void initView() {
		result = (TextView) findViewById(R.id.txt_show_result);
		logo = (ImageView) findViewById(R.id.coupon_img);
		name = (TextView) findViewById(R.id.txt_shopcoupon_name);
		adapter = new AdapterCouponList(this, 0);
		isempty = (TextView) findViewById(R.id.txt_is_empty);
		value = (TextView) findViewById(R.id.txt_value);
		shopname = (TextView) findViewById(R.id.txt_shop_name);
	}
//点击非默认优惠券
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		// The clicked position is reduced by one before indexing the adapter, so position 1
		// selects adapter item 0.
		CouponItem item = adapter.getItem(position - 1);		
		GetUserCoupon task = new GetUserCoupon();
		task.Coupon = item;
		TaskHandle handle = getManager().arrange(task);
		handle.addCallback(task);
		handle.pullTrigger();
	}
//获取用户优惠券信息
	private class GetUserCoupon implements  Task<WowRsp>, Callback<WowRsp> {
		private CouponItem Coupon;

		@Override
		public WowRsp perform(TaskIndicator ti) {
			WowRsp result = null;
			try {
				// user_coupon_id is held as a string and parsed to int for the request; the fixed
				// 1 and the item's sid, branch_id and kindcount are passed through unchanged.
				result = getClient().getCouponInfo(Integer.parseInt(Coupon.user_coupon_id), 1, Coupon.sid, Coupon.branch_id, Coupon.kindcount, ti);
			} catch (HttpTransException e) {
				ti.report(e, getExceptionCallback());
			}
			return result;
		}
		@Override
		public void onCallback(WowRsp result) {
			// A null result, as when the request failed, shows the not-found message. Status 0
			// opens the detail screen with the detail's base object as a string, and any other
			// status shows the server's info text.
			if (result != null) {
				if (result.status() == 0) {
					Intent intent = new Intent(ActivityScanResult.this, ActivityCouponDetail.class);
					intent.putExtra("coupon", result.tryGetData(CouponDetail.class).base.toString());
					startActivity(intent);
				} else
					toast(result.info());
			} else
				toast("未找到用户优惠券");
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.txt_left:
			finish();
			break;
		case R.id.layout_coupon:
			// The featured card's tag holds the CouponItem set in onCreate, and only its
			// user_coupon_id is forwarded.
			CouponItem item = (CouponItem) v.getTag();
			Intent intent = new Intent();
			intent.setClass(this, ActivityUnusedCoupon.class);
			intent.putExtra("ucid", item.user_coupon_id);
			startActivity(intent);
			break;
		}
	}
}
