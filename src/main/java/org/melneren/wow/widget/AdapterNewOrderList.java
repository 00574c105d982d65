/*
 * Drives an expandable list whose groups are OrderItem rows and whose children are per-order
 * coupon lists, held in an array parallel to the group list. Callers set the groups with setgroup,
 * which allocates an all-null child array of the same length, then fill slots with setchild; a
 * slot left null reports no children. For type 2 or 3 a group shows a summary and an expand arrow,
 * and children show coupon name and info. Other types show womi pricing and no arrow.
 */
package org.melneren.wow.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.melneren.wow.ActivityBase;
import org.melneren.wow.R;
import org.melneren.wow.client.CouponItem;
import org.melneren.wow.client.OrderItem;
import org.melneren.wow.client.WowClient;
import org.melneren.wow.toolbox.ImgFactory;

public class AdapterNewOrderList extends BaseExpandableListAdapter {
	private int mywomi;
	private Context mContext;
	private ImgFactory factory;
	private WowClient client;
	private int type;
	/**
	 * Index i of child holds the coupons of group i, so the two must stay the same length.
	 */
	private List<OrderItem> group =new ArrayList<OrderItem>();
	private List<CouponItem> child[] =new ArrayList[0];	
	public AdapterNewOrderList(ActivityBase context, int type) {
		mContext = context.getApplicationContext();
		factory = ImgFactory.create(context.getApplicationContext());
		client = context.getClient();
		this.type = type;
	}

	public void destroy() {

	}

	/**
	 * The child lists after pos move up one with their groups.
	 */
	public void deleteItem(int pos){
		group.remove(pos);
		System.arraycopy(child, pos + 1, child, pos, child.length - pos - 1);
		// Shrinking the array by one keeps its length equal to the group count; an invalid pos
		// already throws at group.remove.
		child = Arrays.copyOf(child, child.length - 1);
	}
	public void setgroup(List<OrderItem> list){
	 group=list==null?new ArrayList<OrderItem>():list;
	 // Each call discards any children set before, so setchild must follow setgroup; the given
	 // list is kept as the group list itself.
	 child = new ArrayList[list==null?0:list.size()];
	}
	public void setchild(int groupPosition,List<CouponItem> list){
		// groupPosition must be below the size of the last setgroup list, or the array store
		// throws.
		child[groupPosition]= list;
	
	}
	protected View createView(Context context, ViewGroup viewGroup) {
		return LayoutInflater.from(context).inflate(
				R.layout.layout_coupon_list_item, viewGroup, false);
	}

	@Override
	public int getGroupCount() {
		return group.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return child[groupPosition]!=null?child[groupPosition].size():0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return group.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return child[groupPosition]!=null?child[groupPosition].get(childPosition):null;
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are plain positions, which matches hasStableIds reporting false.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View view,
			ViewGroup viewGroup) {
		final OrderItem item = group.get(groupPosition);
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
		viewHolder.pic.setImageResource(R.drawable.img_photo_default);
		factory.display(viewHolder.pic, item.logo);
		String newname = item.subject;
		// The opening and closing marks are looked up separately, square first and then 【】, so a
		// mixed pair like "[A】" is also stripped; "[VIP] Spa" becomes " Spa".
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
		viewHolder.reserve.setVisibility(View.GONE);
		viewHolder.name.setText(newname);
		// Types 2 and 3 are the expandable kinds: the arrow points down when the group is open and
		// right when it is closed.
		if (type == 2||type==3 ) {
			viewHolder.womi.setText("共" + item.buy_num + "张券");
			// Type 3 replaces the ticket count with the order's info text.
			if (type == 3)
				viewHolder.womi.setText(item.info);
			ImageView img = (ImageView) view.findViewById(R.id.img_arrow);
			if (isExpanded)
				img.setImageDrawable(mContext.getResources().getDrawable(
						R.drawable.icon_arrow_down_dark));
			else
				img.setImageDrawable(mContext.getResources().getDrawable(
						R.drawable.icon_arrow_right_dark));
			view.findViewById(R.id.img_arrow).setVisibility(View.VISIBLE);
		} else {
			// Shows the cap and a needed price equal to the price minus max_use_womi/1000
			// truncated to two decimals, so price 10 and cap 2500 give 7.5; Locale.US keeps the
			// dot that Float.valueOf expects.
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
				// Type 1 shows need_price times 1000 plus the womi already used; any other
				// non-expandable type shows the price times 1000.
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
			view.findViewById(R.id.img_arrow).setVisibility(View.GONE);
		}

		viewHolder.info.setText(item.body);
		return view;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		// A new view is inflated for every child, so convertView is ignored and no child view is
		// recycled.
		View view = LayoutInflater.from(mContext).inflate(
				R.layout.layout_unusecoupon_item, parent, false);
		CouponItem item = (CouponItem) getChild(groupPosition, childPosition);
		TextView txt = (TextView) view.findViewById(R.id.txt_leftview);
		// Type 2 puts the coupon name on the left in pink and its info on the right. Type 3 swaps
		// them, with gray info on the left, the labelled name on the right, and the right view's
		// drawables removed. Other types keep the layout's own texts.
		if (type == 2) {
			txt.setText(item.name);
		txt.setTextColor(mContext.getResources().getColor(R.color.main_pink));
		}
		else if(type==3){
			txt.setText(item.info);
			txt.setTextColor(mContext.getResources().getColor(R.color.light_gray));
		}
		txt = (TextView) view.findViewById(R.id.txt_rightview);
		if (type == 2)
			txt.setText(item.info);
		else if (type == 3)
			txt.setText("券号:"+item.name);
		if(type==3){
			txt.setCompoundDrawablesRelativeWithIntrinsicBounds(0,0, 0,0);
		}
		return view;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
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
