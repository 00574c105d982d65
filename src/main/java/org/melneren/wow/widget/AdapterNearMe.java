/*
 * Binds each nearby-shop row with the shop name, kind, a distance in metres or kilometres, and one
 * freshly inflated view per coupon in the shop's list, stacked into a linear layout. The row's own
 * views are cached in a ViewHolder tag for reuse, but the coupon views are rebuilt on every bind.
 * The type given at construction picks the coupon texts: type 1 skips the price texts and shows
 * the kind count as info, while any other type shows womi prices and the list info. Clicking a
 * coupon casts the stored context to ActivityNearMe, so the adapter must be built with that
 * activity.
 */
package org.melneren.wow.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

import org.melneren.wow.ActivityNearMe;
import org.melneren.wow.R;
import org.melneren.wow.client.CouponItem;
import org.melneren.wow.client.WowClient;
import org.melneren.wow.toolbox.ImgFactory;

public class AdapterNearMe extends ListAdapter<ShopWithCouponList> {
	/**
	 * Recomputed for each coupon from the logged-in user's balance, so it carries nothing between
	 * binds.
	 */
	private int mywomi;
	private Context mContext;
	private ImgFactory factory;
	private int type;
	private WowClient client;

	public AdapterNearMe(Context context, int type, WowClient client,  ImgFactory factory) {
		mContext = context;
		this.factory = factory;
		 this.client=client;
		 this.type=type;
	}

	public void destroy() {

	}

	protected View createView(Context context, ViewGroup viewGroup) {
		return LayoutInflater.from(context).inflate(R.layout.adapter_near_me,
				viewGroup, false);
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		final ShopWithCouponList item = getItem(position);
		ViewHolder viewHolder = null;
		if (view == null) {
			viewHolder = new ViewHolder();
			view = createView(mContext, viewGroup);
			viewHolder.name = (TextView) view.findViewById(R.id.txt_shopname);
			viewHolder.dis = (TextView) view.findViewById(R.id.txt_distance);
			viewHolder.layoutlist = (LinearLayout) view
					.findViewById(R.id.layout_couponlist);
			viewHolder.kindtype=(TextView) view
					.findViewById(R.id.txt_kindtype);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		// A missing list is replaced on the item itself, so the loop below sees an empty list and
		// later binds skip this step.
		if (item.couponlist == null) {
			item.couponlist = new ArrayList<CouponItem>();
		}
		viewHolder.name.setText(item.name_full);
		viewHolder.kindtype.setText(item.kindtype);
		DecimalFormat  df = new DecimalFormat("###.##"); 
		  // distance is read as kilometres: a value below 1 is shown in metres, so "0.5" gives
		  // 500m, while "2.5" gives 2.5Km; a non-numeric string throws here.
		  if (Double.parseDouble(item.distance)<1){
			  viewHolder.dis.setText(new StringBuilder(mContext.getString(R.string.distance_str)).append(df.format(Double.parseDouble(item.distance)*1000)).append("m").toString());
		  }else {
			  viewHolder.dis.setText(new StringBuilder(mContext.getString(R.string.distance_str)).append(df.format(Double.parseDouble(item.distance))).append("Km").toString()); 
		  }
		// A recycled row still holds the previous shop's coupon views, so they are removed before
		// this shop's are added.
		viewHolder.layoutlist.removeAllViews();
		for (int i = 0; i < item.couponlist.size(); i++) {
			final CouponItem cItem = item.couponlist.get(i);
			View childView = LayoutInflater.from(mContext).inflate(
					R.layout.layout_coupon_list_item, viewGroup, false);
			 ImageView pic = (ImageView) childView
					.findViewById(R.id.coupon_item_pic);
			 TextView name = (TextView) childView
					.findViewById(R.id.coupon_item_name);
			 TextView womi = (TextView) childView
					.findViewById(R.id.coupon_item_womi);
			 TextView info = (TextView) childView
					.findViewById(R.id.coupon_item_info);
			TextView nums = (TextView) childView
					.findViewById(R.id.coupon_item_nums);
			TextView reserve = (TextView) childView
					.findViewById(R.id.coupon_without_reserve);
			 TextView yuanjia=(TextView)childView.findViewById(R.id.tv_market_price);
			 pic.setImageResource(R.drawable.img_photo_default);
			factory.display(pic, cItem.logo);
			String newname = cItem.name;
			// Drops the first 【…】 segment and any repeat of that exact text, so "【A】Tea" becomes
			// "Tea"; an unpaired or reversed bracket leaves the name unchanged.
			int startIndex = cItem.name.indexOf("【");
			int endIndex = cItem.name.indexOf("】");
			if (startIndex != -1 && endIndex != -1 && endIndex > startIndex) {
				String unStr = cItem.name.substring(startIndex, endIndex + 1);
				newname = newname.replace(unStr, "");
			}
			name.setText(newname);
			
			if (client != null && client.getLoginUser() != null) {
				mywomi=client.getLoginUser().womi;
			} else {
				mywomi = 0;
			}
			// Divides the balance by 1000, keeping the hundreds and tens digits as tenths and
			// hundredths and cutting off the units: 2345 gives 2 + 0.3 + 0.04 = 2.34.
			double deduction = mywomi / 1000 + ((mywomi % 1000)/100) * 0.1+(mywomi % 1000 % 100/10)*0.01;

			// Clamped at zero so that a balance larger than the price never gives a negative
			// amount.
			float realprice = (float) (cItem.wouyoujia - deduction);
			if (realprice < 0)
				realprice = 0;
			if(type!=1){
			womi.setText(mContext.getString(R.string.woyoujia2,realprice));
			// With a womi cap, the cap is shown and the needed payment is the price minus cap/1000
			// cut down to two decimals. Locale.US keeps a dot separator for Float.valueOf, so cap
			// 1257 gives the price minus 1.25.
			if (cItem.max_use_womi > 0) {
				womi.setText(mContext.getString(R.string.woyoujia2,(float) cItem.max_use_womi));
				DecimalFormat format = new DecimalFormat("###.00", new DecimalFormatSymbols(Locale.US));
				format.setRoundingMode(RoundingMode.DOWN);
				float price = cItem.wouyoujia- Float.valueOf(format.format(cItem.max_use_womi/1000.));
				yuanjia.setText(mContext.getString(R.string.coupon_item_needpay, price));
				yuanjia.setVisibility(View.VISIBLE);
			} else {
				womi.setText(mContext.getString(R.string.woyoujia2, cItem.wouyoujia * 1000));
				yuanjia.setVisibility(View.GONE);
			}
		}
			womi.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.womilogo, 0);
		
		if(type!=1){
			info.setText(cItem.listinfo);
		}
		else
			info.setText("优惠券种类：" + cItem.kindcount);
		nums.setText(mContext.getString(R.string.product_coupon_nums,
				cItem.nums));
		
		// The no-reserve label appears only when the coupon needs no reservation.
		if (cItem.needReserve) {
			reserve.setVisibility(View.GONE);
		} else {
			reserve.setVisibility(View.VISIBLE);
		}
		// Each child gets its own listener, which captures its coupon and passes the coupon's
		// string form to toCouponDetial.
		childView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					((ActivityNearMe) mContext)
							.toCouponDetial(cItem.toString());

				}
			});
		viewHolder.layoutlist.addView(childView);
		}
		return view;
	}

	public static class ViewHolder {
		public TextView kindtype;
		public TextView name;
		public TextView dis;
		public LinearLayout layoutlist;
	}
}
