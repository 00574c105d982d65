/*
 * Shows coupon rows from CouponItem entries, with items coming from the ListAdapter base through
 * getItem. getView inflates a row only when there is no recycled view, caches its child views in a
 * ViewHolder kept as the view's tag, and then binds the logo, the name with one bracketed segment
 * removed, the original price, the info text, the count and the reservation marker. The price
 * block is hidden once, when the row is inflated.
 */
package org.melneren.wow.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.melneren.wow.ActivityBase;
import org.melneren.wow.R;
import org.melneren.wow.client.CouponItem;
import org.melneren.wow.client.WowClient;
import org.melneren.wow.toolbox.ImgFactory;

public class AdapterReturnCouponList extends ListAdapter<CouponItem> {
	private Context   mContext;
	private ImgFactory factory;
	private int mywomi;
	private WowClient client;

	public AdapterReturnCouponList(ActivityBase context) {
		mContext = context.getApplicationContext();
		factory = ImgFactory.create(context.getApplicationContext());
        client = context.getClient();
	}
	
	public void destroy(){
		
	}
	
	protected View createView(Context context, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(R.layout.layout_coupon_list_item,  parent, false);		
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {	
		CouponItem item = getItem(position);

		final ViewHolder viewHolder;
		// A row is inflated and its children are looked up only when there is no recycled view.
		// Recycled rows reuse the holder from their tag, so findViewById runs once per inflated
		// row.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = createView(mContext, parent);

			viewHolder.pic = (ImageView)convertView.findViewById(R.id.coupon_item_pic);
			viewHolder.name = (TextView)convertView.findViewById(R.id.coupon_item_name);
			viewHolder.womi = (TextView)convertView.findViewById(R.id.coupon_item_womi);
			viewHolder.info = (TextView)convertView.findViewById(R.id.coupon_item_info);
			viewHolder.nums = (TextView)convertView.findViewById(R.id.coupon_item_nums);
			viewHolder.reserve = (TextView)convertView.findViewById(R.id.coupon_without_reserve);
			LinearLayout l = (LinearLayout)convertView.findViewById(R.id.linear_price);
			// This is hidden only at inflation. Recycled rows come back from this adapter's own
			// getView, so they already have the block hidden.
			l.setVisibility(View.GONE);
			
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder)convertView.getTag();
		}
		// The placeholder is set before display is asked for the logo, so a recycled row does not
		// keep the previous item's picture.
		viewHolder.pic.setImageResource(R.drawable.img_photo_default);
		factory.display(viewHolder.pic, item.logo);
		
		// 去掉名称中方括号括起来的部分
		String newname = item.name;
		// The opening mark is "[" or else "【", and the closing mark is "]" or else "】", so mixed
		// pairs also count. For "【新】Pizza", i1=0 and i2=2, so "【新】" is removed and the row shows
		// "Pizza". If a mark is missing or the closer comes first, the name is left unchanged.
		// replace removes every occurrence of the matched segment.
		int i1 = item.name.indexOf("[");
		if(i1 == -1)
			i1 = item.name.indexOf("【");
		int i2 = item.name.indexOf("]");
		if(i2 == -1)
			i2 = item.name.indexOf("】");
		if(i1!=-1 && i2!=-1 && i2>i1){
			String unStr = item.name.substring(i1, i2+1);
			newname = newname.replace(unStr, "");
		}
		viewHolder.name.setText(newname);
		if(client.getLoginUser() != null) {
			mywomi = client.getLoginUser().womi;
		} else {
			mywomi = 0;
		}
		double momidikou = (mywomi / 1000)+((mywomi % 1000) / 100) * 0.1+((mywomi % 1000) % 100 / 10) * 0.01;
		float youhuijia;
		if((float)(item.wouyoujia - momidikou)<0)
			youhuijia = 0;
		else
			youhuijia = (float)(item.wouyoujia - momidikou);
		// The row shows the localized label, a colon, yuan_jia and "元", for example "<label>:25元".
		viewHolder.womi.setText(mContext.getString(R.string.product_return_price)+":"+item.yuan_jia+"元");
		viewHolder.info.setText(item.listinfo);
		viewHolder.nums.setText(mContext.getString(R.string.product_coupon_nums,item.nums));
		// Visibility is set in both directions because a recycled row may still carry the previous
		// item's state.
		if(!item.needReserve)
			viewHolder.reserve.setVisibility(View.GONE);
		else
			viewHolder.reserve.setVisibility(View.VISIBLE);
		return convertView;
	}
	
	/**
	 * Holds the child views found once per inflated row, so rebinding does not search the layout
	 * again.
	 */
	public static class ViewHolder {
		public ImageView pic;
		public TextView name;
		public TextView womi;
		public TextView info;
		public TextView nums;
		public TextView yuanjia;
		public TextView groupjia;
		public TextView reserve;
	}
}
