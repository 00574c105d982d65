/*
 * Binds a flat list of orders into the coupon list-item layout: logo, subject with its first
 * bracketed tag removed, body text, and either a ticket count with an arrow (type 2) or a womi
 * price (other types). Row views are cached in a ViewHolder set as the view's tag, and images load
 * through an ImgFactory built on the application context.
 */
package org.melneren.wow.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.melneren.wow.ActivityBase;
import org.melneren.wow.R;
import org.melneren.wow.client.OrderItem;
import org.melneren.wow.client.WowClient;
import org.melneren.wow.toolbox.ImgFactory;

public class AdapterOrderList extends ListAdapter<OrderItem> {
	private int mywomi;
	private Context mContext;
	private ImgFactory factory;
	private WowClient client;
	private int type;

	public AdapterOrderList(ActivityBase context, int type) {
		mContext = context.getApplicationContext();
		factory = ImgFactory.create(context.getApplicationContext());
		client = context.getClient();
		this.type = type;
	}

	public void destroy() {

	}

	protected View createView(Context context, ViewGroup viewGroup) {
		return LayoutInflater.from(context).inflate(
				R.layout.layout_coupon_list_item, viewGroup, false);
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		// subject must be non-null, since indexOf is called on it below.
		final OrderItem item = getItem(position);
		ViewHolder viewHolder = null;
		if (view == null) {
			viewHolder = new ViewHolder();
			view = createView(mContext, viewGroup);
			viewHolder.pic = (ImageView) view
					.findViewById(R.id.coupon_item_pic);
			viewHolder.name = (TextView) view
					.findViewById(R.id.coupon_item_name);
			viewHolder.womi = (TextView) view
					.findViewById(R.id.coupon_item_womi);
			viewHolder.info = (TextView) view
					.findViewById(R.id.coupon_item_info);
			viewHolder.nums = (TextView) view
					.findViewById(R.id.coupon_item_nums);
			viewHolder.reserve = (TextView) view
					.findViewById(R.id.coupon_without_reserve);
			 viewHolder.yuanjia=(TextView)view.findViewById(R.id.tv_market_price);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		// Resets the picture first, so a recycled row starts from the placeholder rather than the
		// previous order's logo.
		viewHolder.pic.setImageResource(R.drawable.img_photo_default);
		factory.display(viewHolder.pic, item.logo);
		String newname = item.subject;
		// "[" or "【" opens and "]" or "】" closes the tag, each looked up on its own, and only the
		// span from the first opener to the first closer is cut: "[VIP] Spa" becomes " Spa".
		int startIndex = item.subject.indexOf("[");
		if (startIndex == -1)
			startIndex = item.subject.indexOf("【");
		int endIndex = item.subject.indexOf("]");
		if (endIndex == -1)
			endIndex = item.subject.indexOf("】");
		if (startIndex != -1 && endIndex != -1 && endIndex > startIndex) {
			String unStr = item.subject.substring(startIndex, endIndex + 1);
			newname = newname.replace(unStr, "");
		}
		// Order rows never show the no-reserve label.
		viewHolder.reserve.setVisibility(View.GONE);
		viewHolder.name.setText(newname);
		if (type == 2) {
			viewHolder.womi.setText("共" + item.buy_num + "张券");
			view.findViewById(R.id.img_arrow).setVisibility(View.VISIBLE);
		} else {

			// With a womi cap, the row shows the cap and the remaining price: cap/1000 truncated
			// to two decimals is subtracted, so price 10 with cap 2500 gives 7.5.
			if (item.max_use_womi > 0) {
				viewHolder.womi.setText(String.valueOf(item.max_use_womi));
				DecimalFormat format = new DecimalFormat("###.00", new DecimalFormatSymbols(Locale.US));
				format.setRoundingMode(RoundingMode.DOWN);
				float price = item.price
						- Float.valueOf(format.format(item.max_use_womi / 1000.));
				viewHolder.yuanjia.setText(mContext.getString(
						R.string.coupon_item_needpay, price));
				viewHolder.yuanjia.setVisibility(View.VISIBLE);
			} else {
				// Without a cap, type 1 shows need_price times 1000 plus use_womi, and other types
				// show the price times 1000.
				if (type == 1) {
					viewHolder.womi.setText(mContext.getString(
							R.string.woyoujia2, item.need_price * 1000
									+ item.use_womi));
				} else {
					viewHolder.womi.setText(mContext.getString(
							R.string.woyoujia2, item.price * 1000));
				}
				viewHolder.yuanjia.setVisibility(View.GONE);
			}
			viewHolder.womi.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.womilogo, 0);
		}

		viewHolder.info.setText(item.body);
		return view;
	}

	public static class ViewHolder {
		public TextView yuanjia;
		public ImageView pic;
		public TextView name;
		public TextView womi;
		public TextView info;
		public TextView nums;
		public TextView reserve;
	}
}
