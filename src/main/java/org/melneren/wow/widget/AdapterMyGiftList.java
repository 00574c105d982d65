/*
 * Binds redeemed coupon items to list rows, caching each row's child views in a holder stored in
 * its tag. Each row shows the logo through ImgFactory over a placeholder, the name with its first
 * bracketed tag removed, the value as "价值￥" followed by wouyoujia, and the add date formatted as
 * yyyy-MM-dd.
 */
package org.melneren.wow.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.melneren.wow.ActivityBase;
import org.melneren.wow.R;
import org.melneren.wow.client.CouponItem;
import org.melneren.wow.toolbox.ImgFactory;

//我的兑换券绑定列表适配器
public class AdapterMyGiftList extends ListAdapter<CouponItem> {

	private Context mContext;
	private ImgFactory factory;

	//构造函数：用于初始化
	public AdapterMyGiftList(ActivityBase context) {
		mContext = context.getApplicationContext();
		// Inflation and the image factory both use the application context, not the activity.
		factory = ImgFactory.create(context.getApplicationContext());
	}

	//析构函数
	public void destroy() {
	} // 析构函数

	//创建优惠券列表项的视图
	protected View createView(Context context, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(R.layout.layout_mygift_list_item, parent, false);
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
			holder.date = (TextView) convertView.findViewById(R.id.tv_date);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.pic.setImageResource(R.drawable.img_photo_default);

		factory.display(holder.pic, item.logo);

		String newname = item.name;
		
		// The text from the first 【 through the first 】 is removed from the name; without both
		// brackets in that order, the name is shown unchanged.
		int startIndex = item.name.indexOf("【");
		int endIndex = item.name.indexOf("】");
		if (startIndex != -1 && endIndex != -1 && endIndex > startIndex) {
			String unStr = item.name.substring(startIndex,
					endIndex + 1);
			newname = newname.replace(unStr, "");
		}
		holder.name.setText(newname);

		holder.womi.setText("价值￥" + item.wouyoujia);
		// SimpleDateFormat uses the device's default locale and time zone, so the same timestamp
		// can show a different day on different devices.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// addtime holds seconds, and the 1000L factor makes the multiplication use long
		// arithmetic, so large second counts do not overflow int when they are converted to
		// milliseconds.
		Date da = new Date(item.addtime*1000L);  
		holder.date.setText(sdf.format(da));


		return convertView;
	} // getView

	/**
	 * Cached child views for one row, set as the row's tag at inflation and reused on recycling.
	 */
	public static class ViewHolder {
		public ImageView pic;
		public TextView name;
		public TextView womi;
		public TextView date;
	} // ViewHolder

}
