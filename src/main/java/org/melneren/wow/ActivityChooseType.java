/*
 * Submits a food order. It receives items with counts, keeps those with a count above zero, lists
 * them with a total price and builds an "id:count" description. The user picks eat-in (a seat from
 * ActivityDeskLayout) or takeaway (a time from ActivityChooseTime), and onActivityResult stores
 * the choice. On confirm, an eat-in cash order goes to the server through TaskGetOrder, which
 * opens ActivityPayFoodSuc on success. Every other confirmed case passes the items and choices to
 * ActivityShowFoodResult. The two payment checkboxes act as a pair that sets paytype.
 */
package org.melneren.wow;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import galvorix.magi.network.http.HttpTransException;
import galvorix.magi.task.Task;
import galvorix.magi.task.TaskHandle;
import galvorix.magi.task.TaskIndicator;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.melneren.wow.client.FoodTypeItem;
import org.melneren.wow.client.WowClient;
import org.melneren.wow.client.WowRsp;
import org.melneren.wow.toolbox.ImgFactory;
import org.melneren.wow.widget.ListAdapter;

public class ActivityChooseType extends ActivityBase implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	private ListView list;
	private MyAdapter adapter;
	private List<FoodTypeItem> data;
	private List<FoodTypeItem> listdata = new ArrayList<FoodTypeItem>();
	private TextView inside, outside;
	private CheckBox zaixian, xianjin;
	private int type = 1;// 默认店内，（1店内，2店外）
	private TaskHandle handle;
	private TextView price;
	private double total = 0;
	private int iscantake;
	private int sid;
	private TextView poslabel;
	private TextView txtpos;
	/**
	 * Seat id from the desk picker; 0 means no seat is chosen and blocks eat-in confirmation.
	 */
	private int did = 0;
	/**
	 * 0 for the online box and 1 for the cash box; only onCheckedChanged sets it.
	 */
	private int paytype = 0;
	private TextView btnsure;
	/**
	 * Built in onCreate as "id:count" pairs joined by "|", e.g. "3:2|7:1".
	 */
	private String desc = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		data = (List<FoodTypeItem>) getIntent().getSerializableExtra("listfood");
		iscantake = getIntent().getIntExtra("iscantake", 0);
		sid = getIntent().getIntExtra("sid", 0);
		setContentView(R.layout.activity_choose_type);
		((TextView) findViewById(R.id.txt_center)).setText("提交订单");
		findViewById(R.id.txt_left).setOnClickListener(this);
		findViewById(R.id.layout_pos_time).setOnClickListener(this);
		findViewById(R.id.btn_sure).setOnClickListener(this);
		inside = (TextView) findViewById(R.id.txt_type_inside);
		outside = (TextView) findViewById(R.id.txt_type_outside);

		zaixian = (CheckBox) findViewById(R.id.ckb_zaixian);
		xianjin = (CheckBox) findViewById(R.id.ckb_xianjin);
		zaixian.setOnCheckedChangeListener(this);
		xianjin.setOnCheckedChangeListener(this);
		price = (TextView) findViewById(R.id.btn_count);
		inside.setOnClickListener(this);
		outside.setOnClickListener(this);
		// Takeaway can be chosen only when the iscantake extra is 1; otherwise the outside tab
		// stays unclickable with a plain background.
		if (iscantake != 1) {
			outside.setClickable(false);
			outside.setBackgroundColor(getResources().getColor(R.color.colorbg));
		} else {
			outside.setClickable(true);
			outside.setBackground(getResources().getDrawable(R.drawable.textviewbored));
		}

		poslabel = (TextView) findViewById(R.id.txt_pos_time_label);
		txtpos = (TextView) findViewById(R.id.txt_pos_time);
		list = (ListView) findViewById(R.id.listview);
		adapter = new MyAdapter(getLayoutInflater(), this);
		list.setAdapter(adapter);

		// Collect ordered items as "id:count|" pairs
		for (int i = 0; i < data.size(); i++) {
			if (data.get(i).count > 0) {
				listdata.add(data.get(i));
				// For item id 3 at 12.5 with count 2 and item id 7 at 8 with count 1, total
				// becomes 33.0 and desc grows to "3:2|7:1|" before the trim below.
				total = total + data.get(i).count * data.get(i).price;
				String str = data.get(i).id + ":" + data.get(i).count + "|";
				desc = desc + str;

			}
		}
		if (desc.length() > 0) {
			// Drops the trailing "|". When no item has a count, desc stays empty and is not cut.
			desc = desc.substring(0, desc.length() - 1);
		}

		// "#.##" prints at most two decimals with no trailing zeros, so 33.0 shows as "33" and
		// 25.5 as "25.5".
		DecimalFormat df = new DecimalFormat("#.##");
		price.setText("总价:￥" + df.format((float) total));
		adapter.setData(listdata);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.txt_left) {
			finish();
		} else if (id == R.id.txt_type_inside) {
			type = 1;
			// Switching modes clears the chosen seat and resets the label to the placeholder, so a
			// choice made for the other mode cannot carry over.
			did = 0;
			findViewById(R.id.layout_xianjin).setVisibility(View.VISIBLE);
			findViewById(R.id.layout_zaixian).setVisibility(View.VISIBLE);
			inside.setBackground(getResources().getDrawable(R.drawable.img_eattype_bg));
			outside.setBackground(getResources().getDrawable(R.drawable.textviewbored));
			poslabel.setText("您的座位号:");
			txtpos.setText("请选择");

		} else if (id == R.id.txt_type_outside) {
			type = 2;
			did = 0;
			// Takeaway hides both payment rows. paytype keeps its value but is ignored, since the
			// direct submit path below also requires type 1.
			findViewById(R.id.layout_xianjin).setVisibility(View.GONE);
			findViewById(R.id.layout_zaixian).setVisibility(View.GONE);
			inside.setBackground(getResources().getDrawable(R.drawable.textviewbored));
			outside.setBackground(getResources().getDrawable(R.drawable.img_eattype_bg));
			poslabel.setText("取餐时间:");
			txtpos.setText("请选择");
		} else if (id == R.id.layout_pos_time) {
			if (type == 1) {
				Intent intent = new Intent(this, ActivityDeskLayout.class);
				intent.putExtra("sid", sid);
				startActivityForResult(intent, 1234);
			} else if (type == 2) {
				Intent intent = new Intent(this, ActivityChooseTime.class);
				intent.putExtra("sid", sid);
				startActivityForResult(intent, 123);
			}
		} else if (id == R.id.btn_sure) {
			if (type == 1 && did == 0) {
				toast("店内就餐，请选择座位");
			} else if (type == 2 && txtpos.getText().toString().equals("请选择")) {
				toast("请选择取餐时间");
			} else {
				// Only eat-in with the cash box checked submits directly. The task is sent with
				// payment code 4 and acts as its own callback.
				if (paytype == 1 && type == 1) {
					TaskGetOrder task = new TaskGetOrder(sid, total, type, did, txtpos.getText().toString(), 4, desc);
					handle = getManager().arrange(task);
					handle.addCallback(task);
					handle.pullTrigger();
				} else {
					// All other confirmed orders hand ActivityShowFoodResult the kept items, the
					// seat, the label text, the eat type, the store id and the incoming name
					// extra, then close this screen.
					Intent intent = new Intent(this, ActivityShowFoodResult.class);
					intent.putExtra("list", (Serializable) listdata);
					intent.putExtra("did", did);
					intent.putExtra("txtpos", txtpos.getText().toString());
					intent.putExtra("eattype", type);
					intent.putExtra("sid", sid);
					intent.putExtra("name", getIntent().getStringExtra("name"));
					startActivity(intent);
					finish();
				}
			}

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both pickers must return result code 1. The desk picker supplies a seat id and name,
		// while the time picker supplies only a name, so did is zeroed for takeaway.
		if (requestCode == 1234 && resultCode == 1) {
			did = data.getIntExtra("id", 0);
			txtpos.setText(data.getStringExtra("name"));
		} else if (requestCode == 123 && resultCode == 1) {
			did = 0;
			txtpos.setText(data.getStringExtra("name"));
		}
	}

	private class MyAdapter extends ListAdapter<FoodTypeItem> {
		private LayoutInflater inflater;
		private ImgFactory factory;

		MyAdapter(LayoutInflater mInflater, Context context) {
			this.inflater = mInflater;
			this.factory = ImgFactory.create(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			// Views are looked up once per inflated row and reused through the tag when a row is
			// recycled.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.layout_food_item, parent, false);
				holder.name = (TextView) convertView.findViewById(R.id.txt_name);
				holder.price = (TextView) convertView.findViewById(R.id.txt_price);
				holder.logo = (ImageView) convertView.findViewById(R.id.coupon_item_pic);
				holder.count = (TextView) convertView.findViewById(R.id.txt_count);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			FoodTypeItem item = getItem(position);
			holder.name.setText(item.name);
			holder.price.setText("￥" + item.price);
			factory.display(holder.logo, item.logo);
			holder.count.setText("数量:" + item.count);
			return convertView;
		}

	}

	private class ViewHolder {
		TextView name, price, count;
		ImageView logo;
	}

	/**
	 * 触发订单提交
	 */
	private class TaskGetOrder implements Task<WowRsp>, galvorix.magi.task.Callback<WowRsp> {
		/**
		 * Values are copied at click time, so later changes to the activity's selections do not
		 * affect a running submission.
		 */
		private int sid;
		private double total;
		private int eattype;
		private int seatid;
		private String taketime;
		private int paytype;
		private String desc;

		TaskGetOrder(int sid, double total, int eattype, int seatid, String taketime, int paytype, String desc) {
			this.sid = sid;
			this.total = total;
			this.eattype = eattype;
			this.seatid = seatid;
			this.taketime = taketime;
			this.paytype = paytype;
			this.desc = desc;
		}

		@Override
		public WowRsp perform(TaskIndicator indicator) {
			WowRsp resp = null;
			try {
				WowClient client = getClient();
				resp = client.getOrder(sid, total, eattype, seatid, taketime, paytype, desc, indicator);
			} catch (HttpTransException e) {
				// A network failure is reported (its toast is shown) and null is returned.
				indicator.report(e, getExceptionCallback());
			}
			return resp;
		}

		@Override
		public void onCallback(WowRsp rsp) {
			// Status 0 with a non-empty order id opens the payment success screen with payment
			// code 4 and closes this one. Status 0 with no id does nothing, a non-zero status
			// toasts the server message, and a null response (a network failure, already reported)
			// is ignored.
			if (rsp != null && rsp.status() == 0) {
				String orderid = rsp.tryGetData(String.class);
				if (orderid != null && orderid.length() > 0) {
					Intent intent = new Intent();
					intent.setClass(ActivityChooseType.this, ActivityPayFoodSuc.class);
					intent.putExtra("paytype", 4);
					intent.putExtra("orderid", orderid);
					startActivity(intent);
					finish();
				}
			} else if (rsp != null) {
				toast(rsp.info());
			}
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		int id = buttonView.getId();
		// Only checking events act. Checking one box unchecks the other, and that unchecked event
		// is ignored. Unchecking the selected box by hand leaves both boxes unchecked and paytype
		// unchanged.
		if (isChecked) {
			if (id == R.id.ckb_zaixian) {
				paytype = 0;
				zaixian.setChecked(true);
				xianjin.setChecked(false);
			} else if (id == R.id.ckb_xianjin) {
				paytype = 1;
				xianjin.setChecked(true);
				zaixian.setChecked(false);
			}
		}

	}
}
