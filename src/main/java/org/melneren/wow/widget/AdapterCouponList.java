/*
 * Binds coupon items to list rows with the view-holder pattern, so each row's child views are
 * looked up once at inflation and cached in its tag. The type passed at construction picks what a
 * row shows: type 1 shows the full name and kind count and hides the reserve label, while any
 * other type shows womi, the price after deduction, stock, group price and the reserve label.
 * Logos load through an ImgFactory, and the logged-in user's womi balance is read from the client
 * on each bind.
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
import org.melneren.wow.client.CouponItem;
import org.melneren.wow.client.WowClient;
import org.melneren.wow.toolbox.ImgFactory;

//优惠券列表绑定数据适配器
public class AdapterCouponList extends ListAdapter<CouponItem> {

	private int mywomi;//个人womi数量
	private Context mContext;
	private ImgFactory factory;
	private WowClient client;
	private int type;

	//构造函数：用于初始化
	public AdapterCouponList(ActivityBase context, int type) {
		// Rows are inflated with the application context kept here, while the image factory and
		// the client come from the activity.
		mContext = context.getApplicationContext();
		factory = ImgFactory.create(context);
		client = context.getClient();
		this.type = type;
	}

	//析构函数
	public void destroy() {
	} // 析构函数

	//创建优惠券列表项的视图
	protected View createView(Context context, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(R.layout.layout_coupon_list_item, parent, false);
	} // createView

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CouponItem item = getItem(position);
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = createView(mContext, parent);
			holder.pic = (ImageView) convertView.findViewById(R.id.coupon_item_pic);
			holder.name = (TextView) convertView.findViewById(R.id.coupon_item_name);
			holder.womi = (TextView) convertView.findViewById(R.id.coupon_item_womi);
			holder.info = (TextView) convertView.findViewById(R.id.coupon_item_info);
			holder.nums = (TextView) convertView.findViewById(R.id.coupon_item_nums);
			holder.reserve = (TextView) convertView.findViewById(R.id.coupon_without_reserve);
			holder.yuanjia = (TextView) convertView.findViewById(R.id.tv_market_price);
			holder.groupjia = (TextView) convertView.findViewById(R.id.tv_groupon_price);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// The placeholder is set before the logo request so a recycled row does not keep the
		// previous item's picture while the new one is pending.
		holder.pic.setImageResource(R.drawable.img_photo_default);

		factory.display(holder.pic, item.logo);

		String newname = item.name;
		if(type == 1){
			newname = item.name_full;
		}
		
		// The bracket positions always come from item.name, even when type 1 switched the text to
		// name_full, and the matched span is then removed from whichever name is shown; for
		// example "【新店】Noodles" becomes "Noodles". Only the first 【 and the first 】 count, so a 】
		// placed before the 【 leaves the name unchanged.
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
		// Integer division splits the balance into yuan, tenths and hundredths, and the last digit
		// is dropped; for example 2345 womi gives 2 + 3 × 0.1 + 4 × 0.01 = 2.34.
		double deduction = (mywomi / 1000 + (mywomi % 1000) / 100 * 0.1 + (mywomi % 1000) % 100 / 10 * 0.01);
		float needpay = (float) (item.wouyoujia - deduction);
		if (needpay < 0) {
		}		
		if(type != 1){
			if (item.max_use_womi > 0) {
				holder.womi.setText(String.valueOf(item.max_use_womi));
				// The cap divided by 1000 is formatted with two decimals rounded down, using a US
				// locale so the decimal separator is a dot that Float.valueOf can parse; for
				// example 1567 womi becomes "1.56", and a wouyoujia of 10 then shows 8.44.
				DecimalFormat df = new DecimalFormat("###.00", new DecimalFormatSymbols(Locale.US));
				df.setRoundingMode(RoundingMode.DOWN);
				float realprice= item.wouyoujia-Float.valueOf(df.format(item.max_use_womi/1000.0));
				holder.yuanjia.setText(mContext.getString(R.string.coupon_item_needpay,realprice));
				holder.yuanjia.setVisibility(View.VISIBLE);
			} else {
				// Without a womi cap, the plain womi value is shown and the price-after-deduction
				// row is hidden.
				holder.womi.setText(String.valueOf(item.womi));
				holder.yuanjia.setVisibility(View.GONE);
			}
		}
		holder.womi.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.womilogo, 0);

		if(type != 1){
			holder.info.setText(item.listinfo);
		}else{
			holder.info.setText("优惠券种类：" + item.kindcount);
		}
		
		if(type != 1){
			holder.nums.setText(mContext.getString(R.string.product_coupon_nums, Integer.valueOf(item.nums)));
			holder.groupjia.setText(mContext.getString(R.string.product_detail_head_group,
					Float.valueOf(item.price)));
			if (item.needReserve) {
				holder.reserve.setVisibility(View.GONE);
			} else {
				holder.reserve.setVisibility(View.VISIBLE);
			}
		} else{
			holder.reserve.setVisibility(View.GONE);
		}

		return convertView;
	} // getView

	/**
	 * Caches one row's child views; it is stored in the row's tag when the row is first inflated
	 * and read back when the row is recycled.
	 */
	public static class ViewHolder {
		public ImageView pic;
		public TextView name;
		public TextView womi;
		public TextView info;
		public TextView yuanjia;
		public TextView nums;
		public TextView reserve;
		public TextView groupjia;
	} // ViewHolder

}
