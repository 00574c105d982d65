/*
 * Binds flash-sale coupon items to list rows, caching each row's child views in a holder kept in
 * the row's tag. Each bind strips the first bracketed tag from the name, shows the price in womi
 * by multiplying wouyoujia by 1000, sets a status label, and renders item.time seconds as a
 * zero-padded hh:mm:ss countdown. The constructor casts the context to ActivityLimit to reach the
 * client, so it must be given that activity.
 */
package org.melneren.wow.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.melneren.wow.ActivityLimit;
import org.melneren.wow.R;
import org.melneren.wow.client.LimitCouponItem;
import org.melneren.wow.client.WowClient;
import org.melneren.wow.toolbox.ImgFactory;

//优惠券列表绑定数据适配器
public class AdapterLimitCouponList extends ListAdapter<LimitCouponItem> {

	private int mywomi;//个人womi数量
	private Context mContext;
	private ImgFactory factory;
	private WowClient client;

	//构造函数：用于初始化
	public AdapterLimitCouponList(Context context, ImgFactory factory) {
		mContext = context;
		this.factory = factory;
		// Passing any other kind of Context throws ClassCastException here.
		client = ((ActivityLimit) context).getClient();
	}

	//析构函数
	public void destroy() {
	} // 析构函数

	//创建优惠券列表项的视图
	protected View createView(Context context, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(R.layout.layout_limit_coupon_list_item, parent, false);
	} // createView

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LimitCouponItem item = getItem(position);
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = createView(mContext, parent);
			holder.pic = (ImageView) convertView.findViewById(R.id.coupon_item_pic);
			holder.name = (TextView) convertView.findViewById(R.id.coupon_item_name);
			holder.womi = (TextView) convertView.findViewById(R.id.coupon_item_womi);
			holder.info = (TextView) convertView.findViewById(R.id.coupon_item_info);
			holder.yuanjia = (TextView) convertView.findViewById(R.id.tv_market_price);
			holder.toend = (TextView) convertView.findViewById(R.id.txt_toend);
			holder.txtstatus = (TextView) convertView.findViewById(R.id.txt_coupon_status);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.pic.setImageResource(R.drawable.img_photo_default);

		factory.display(holder.pic, item.logo);

		String newname = item.name;
        
		// The text from the first 【 through the first 】 is removed from the name, for example
		// "【限时】Tea" becomes "Tea"; a 】 placed before the 【 leaves the name unchanged.
		int startIndex = item.name.indexOf("【");
		int endIndex = item.name.indexOf("】");
		if (startIndex != -1 && endIndex != -1 && endIndex > startIndex) {
			String unStr = item.name.substring(startIndex,
					endIndex + 1);
			newname = newname.replace(unStr, "");
		}
		holder.name.setText(newname);

		if (client.getLoginUser() != null) {
			mywomi = client.getLoginUser().womi;
		} else {
			mywomi = 0;
		}
		double deduction = (mywomi / 1000 + (mywomi % 1000) / 100 * 0.1 + (mywomi % 1000) % 100 / 10 * 0.01);
		float needpay = (float) (item.wouyoujia - deduction);
		if (needpay < 0) {
		}		
		
		// A price is shown in womi at 1000 per unit, so a wouyoujia of 2.5 is passed as 2500.0 to
		// the woyoujia2 format string.
		holder.womi.setText(mContext.getString(R.string.woyoujia2,Float.valueOf(item.wouyoujia * 1000)));
		holder.womi.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.womilogo, 0);
		holder.info.setText(item.listinfo);
		long h,m,s;
		String hh,mm,ss;
		// Status "e" shows the in-progress label and any other value shows the countdown label; a
		// null status throws NullPointerException.
		if(item.status.equals("e")){
			holder.txtstatus.setText("正在抢购");
		}else{
			holder.txtstatus.setText("抢购倒计时");
		}
		
		// Worked example: a time of 3725 gives h = 1, m = 125 / 60 = 2 and s = 5, shown as
		// "01:02:05". Hours do not wrap at 24, so values of 10 or more are printed unpadded at
		// full length.
		h = item.time/3600;
		if (h<10 ){
			hh = "0" + h;
		} else {
			hh = new StringBuilder().append(h).toString();
		}
		
		m = (item.time%3600)/60;
		if (m<10 ){
			mm = "0" + m;
		} else {
			mm = new StringBuilder().append(m).toString();
		}
		
		s = (item.time%3600)%60;
		if (s<10 ){
			ss = "0" + s;
		} else {
			ss = new StringBuilder().append(s).toString();
		}
		holder.toend.setText(new StringBuilder().append(hh).append(":").append(mm).append(":").append(ss).toString());

		return convertView;
	} // getView

	/**
	 * Cached child views for one row, kept in the row's tag between binds.
	 */
	public static class ViewHolder {
		public ImageView pic;
		public TextView name;
		public TextView womi;
		public TextView info;
		public TextView yuanjia;
		public TextView groupjia;
		public TextView toend;
		public TextView txtstatus;
	} // ViewHolder

}
