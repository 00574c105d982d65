/*
 * Shows a verified coupon: a card filled from the intent extras (name, logo, info, womi, id,
 * usetime) above a non-scrolling list of the verified codes. onCreate reads the extras and fills
 * the fixed views through initViews. It then wraps each code in a DataWithCode for AdapterMyList
 * and fixes the list height to the summed row heights. Tapping the card opens ActivityCouponDetail
 * with the coupon id, and the left title button closes the screen.
 */
package org.melneren.wow;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import galvorix.magi.task.TaskHandle;
import galvorix.magi.utils.DataWithCode;

import java.util.ArrayList;
import java.util.List;

import org.melneren.wow.toolbox.ImgFactory;
import org.melneren.wow.widget.ListAdapter;

public class ActivityCheckReult extends ActivityBase implements View.OnClickListener {

	private List<String> strlist = new ArrayList<String>();
	private PullToRefreshListView list;
	private AdapterMyList adapter;
	private String[] codes = null;
	private String name = null;
	private String logo = null;
	private String info = null;
	private int womi = 0;
	private int couponid;
	private ImgFactory factory;
	private TaskHandle handle;
	private String usetime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_unused_coupon);
		// Without at least one code, the screen keeps the bare layout: nothing below runs,
		// including the click listeners and the list setup.
		codes = getIntent().getExtras().getStringArray("codes");
		if (codes == null || codes.length < 1) {
			return;
		}
		name = getIntent().getStringExtra("name");
		logo = getIntent().getStringExtra("logo");
		// The coupon text, put by ActivityCheckCodeBySelf as "info".
		info = getIntent().getStringExtra("info");
		// A missing womi or id extra defaults to 0, so the card then shows 0 and the detail screen
		// receives couponId 0.
		womi = getIntent().getIntExtra("womi", 0);
		couponid = getIntent().getIntExtra("id", 0);
		usetime = getIntent().getStringExtra("usetime");

		TextView txt = (TextView) findViewById(R.id.txt_unusenotice);
		txt.setText("请将此页面出示给工作人员");
		txt.setTextColor(getResources().getColor(R.color.main_pink));
		txt.setTextSize(18);
		findViewById(R.id.txt_usenotice).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.txt_center)).setText("验券成功");

		factory = ImgFactory.create(getWowApp());
		findViewById(R.id.txt_left).setOnClickListener(this);
		list = (PullToRefreshListView) findViewById(R.id.list);
		// Building the adapter replaces the factory field with one built on the application
		// context, so initViews, which runs after this, displays the logo through that instance.
		adapter = new AdapterMyList(this);
		list.setAdapter(adapter);
		// Pull gestures are turned off, so the pull list acts as a plain list here.
		list.setMode(PullToRefreshBase.Mode.DISABLED);

		// initViews must follow the extras reads and the factory creation, because it reads logo,
		// name, info, womi and usetime and calls factory.display.
		initViews();

		List<DataWithCode> data = new ArrayList<DataWithCode>();
		for (int i = 0; i < codes.length; i++) {
			// Every entry gets the same code value 0; getView reads back only the data part, the
			// code string.
			data.add(new DataWithCode(0, codes[i]));
		}

		adapter.setData(data);
		adapter.setflag(true);
		adapter.notifyDataSetChanged();

		// Size the list to the full height of its items
		int totalHeight = 0;
		// measure(0, 0) measures each row with no size limit. The sum plus one divider gap above
		// each row (the first one below the pull list's header) sets a fixed list height that shows
		// every code without scrolling, e.g. three 40px rows with 1px dividers give 123px.
		for (int i = 0; i < adapter.getCount(); i++) {
			View listItem = adapter.getView(i, null, list);
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();
		}

		ViewGroup.LayoutParams params = list.getLayoutParams();
		params.height = totalHeight + list.getRefreshableView().getDividerHeight() * adapter.getCount();
		list.setLayoutParams(params);

	}

	private void initViews() {
		// Hides the code entry, notices and expiry sections, the market price and the countdown,
		// keeping only the card and the verification time.
		findViewById(R.id.layout_checkcode).setVisibility(View.GONE);
		findViewById(R.id.layout_notices).setVisibility(View.GONE);
		findViewById(R.id.layout_expiraday).setVisibility(View.GONE);

		ImageView img = (ImageView) findViewById(R.id.coupon_item_pic);
		// The default picture stays when no logo extra was passed; otherwise the factory loads the
		// logo into the same view.
		img.setImageResource(R.drawable.img_photo_default);
		if (logo != null) {
			factory.display(img, logo);
		}

		TextView txt = (TextView) findViewById(R.id.coupon_item_name);
		txt.setText(name);

		txt = (TextView) findViewById(R.id.coupon_item_womi);
		txt.setText(String.valueOf(womi));
		txt.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.womilogo,
				0);

		findViewById(R.id.tv_market_price).setVisibility(View.GONE);

		txt = (TextView) findViewById(R.id.coupon_item_info);
		txt.setText(info);

		txt = (TextView) findViewById(R.id.coupon_without_reserve);
		txt.setVisibility(View.GONE);

		txt = (TextView) findViewById(R.id.txt_usetime);
		txt.setVisibility(View.VISIBLE);
		txt.setText("验证时间:" + usetime);

		findViewById(R.id.txt_cutdowntime).setVisibility(View.GONE);

		findViewById(R.id.layout_coupon_item).setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		if (id == R.id.txt_left) {
			finish();
		} else if (id == R.id.layout_coupon_item) {
			Intent intent = new Intent(this, ActivityCouponDetail.class);
			intent.putExtra("couponId", couponid);
			startActivity(intent);

		}
	}

	@Override
	protected void onDestroy() {
		// Cancels the held task handle, if there is one, before the activity is torn down.
		if (handle != null) {
			handle.cancel();
		}
		super.onDestroy();
	}

	private class AdapterMyList extends ListAdapter<DataWithCode> {

		private Context mContext;
		private boolean flag = false;

		public void destroy() {
		}

		public AdapterMyList(ActivityBase context) {
			// Row inflation and color lookups later go through this application context.
			mContext = context.getApplicationContext();
			factory = ImgFactory.create(context.getApplicationContext());
		}

		protected View createView(Context context, ViewGroup parent) {
			return LayoutInflater.from(context).inflate(
					R.layout.layout_unusecoupon_item, parent, false);
		}

		public void setflag(boolean flag) {
			this.flag = flag;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call and convertView is not reused, so the measuring
			// loop in onCreate also gets fresh, unattached rows.
			View view = createView(mContext, parent);
			DataWithCode data = getItem(position);
			// The code string stored in DataWithCode.data becomes the right-hand text after the
			// "券号:" label, and that view's compound drawables are cleared.
			String code = data.data.toString();

			TextView txt = ((TextView) (view.findViewById(R.id.txt_leftview)));
			txt.setText("券号:");
			txt.setTextColor(mContext.getResources().getColor(R.color.main_gray));
			txt = ((TextView) (view.findViewById(R.id.txt_rightview)));
			txt.setText(code);
			txt.setTextColor(mContext.getResources().getColor(R.color.main_gray));
			txt.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

			return view;
		}
	}

}
