/*
 * Adapter for a list of limited-time coupons. It groups consecutive items that share a status into
 * sections, which feed both the sticky headers and the SectionIndexer. The sections array runs
 * alongside the inherited data list with ascending start positions, and setData and both addItem
 * methods update the two together. Each row shows the name with one bracketed tag removed, an
 * h:m:s countdown with an optional day count, the price and the sales count.
 */
package org.melneren.wow.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.melneren.wow.R;
import org.melneren.wow.client.LimitCouponItem;
import org.melneren.wow.toolbox.ImgFactory;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class FlaseSaleAdapter extends ListAdapter<LimitCouponItem> implements
		StickyListHeadersAdapter, SectionIndexer {

	private Context context;
	private ImgFactory factory;
	/**
	 * Ordered by startPosition; a section starts wherever an item's status differs from the item
	 * before it.
	 */
	private SectionHolder[] sections = new SectionHolder[0];

	public FlaseSaleAdapter(Context mContext, ImgFactory factory) {
		context = mContext;
		this.factory = factory;
	}

	/**
	 * lastTime is the key of the preceding item, so a run that continues that status adds no
	 * section. Example: statuses e,e,s,s with seed -1 give sections at 0 ("已开抢") and 2 ("即将开始").
	 */
	private SectionHolder[] getSections(List<LimitCouponItem> list, long lastTime) {
		ArrayList<SectionHolder> holders = new ArrayList<SectionHolder>();
		for (int i = 0; i < list.size(); i++) {
			LimitCouponItem limb = list.get(i);
			// The status string's hash is the section key and header id; the field named time
			// holds it.
			long time = limb.status.hashCode();
			if (time != lastTime) {
				lastTime = time;
				SectionHolder holder = new SectionHolder(i);
				if ("e".equals(limb.status)) {
					holder.name = "已开抢";
				} else
					holder.name = "即将开始";
				holder.status = limb.status;
				holder.time = time;
				holders.add(holder);
			}
		}

		SectionHolder[] holderArray = new SectionHolder[holders.size()];
		for (int i = 0; i < holderArray.length; i++) {
			holderArray[i] = holders.get(i);
		}

		return holderArray;
	}

	@Override
	public void setData(List<LimitCouponItem> mData) {
		// null is ignored and the current data and sections are kept.
		if (mData == null) {
			return;
		}
		data = mData;
		if (data.isEmpty()) {
			sections = new SectionHolder[0];
		} else {
			sections = getSections(data, -1L);
		}
	}

	@Override
	public void addItem(List<LimitCouponItem> items) {

		// Seeding with the last section's key lets new items join a run that continues the last
		// status.
		long lastTime = -1;
		if (sections.length > 0) {
			lastTime = sections[sections.length - 1].time;
		}

		SectionHolder[] newHolders = getSections(items, lastTime);

		int oldSize = data.size();

		for (int i = 0; i < newHolders.length; i++) {
			// New positions are relative to items, so they are shifted by the old size. Example:
			// 10 existing items and a new section at 2 gives 12. data must therefore grow only
			// after this step.
			newHolders[i].startPosition += oldSize;
		}

		SectionHolder[] target = new SectionHolder[newHolders.length
				+ sections.length];
		System.arraycopy(sections, 0, target, 0, sections.length);
		System.arraycopy(newHolders, 0, target, sections.length,
				newHolders.length);
		sections = target;
		data.addAll(items);
	}

	@Override
	public void addItem(LimitCouponItem item) {
		long lastTime = -1;
		if (sections.length > 0) {
			lastTime = sections[sections.length - 1].time;
		}

		// A section is added only when this item's status differs from the last section's.
		if (item.status.hashCode() != lastTime) {
			SectionHolder holder = new SectionHolder(data.size());
			holder.time = item.status.hashCode();
			holder.status = item.status;
			if ("e".equals(item.status)) {
				holder.name = "已开抢";
			} else if ("s".equals(item.status)) {
				holder.name = "即将开始";
			}

			SectionHolder[] newSection = new SectionHolder[sections.length + 1];

			System.arraycopy(sections, 0, newSection, 0, sections.length);

			newSection[sections.length] = holder;
			sections = newSection;
		}
		// Appended after the section is created, because the section's start used data.size()
		// before the append.
		super.addItem(item);
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		LimitCouponItem item = getItem(position);
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.layout_limit_coupon_list_item, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.pic = (ImageView) convertView
					.findViewById(R.id.coupon_item_pic);
			viewHolder.name = (TextView) convertView
					.findViewById(R.id.coupon_item_name);
			viewHolder.womi = (TextView) convertView
					.findViewById(R.id.coupon_item_womi);
			viewHolder.info = (TextView) convertView
					.findViewById(R.id.coupon_item_info);
			viewHolder.yuanjia = (TextView) convertView
					.findViewById(R.id.tv_market_price);
			viewHolder.num = (TextView) convertView
					.findViewById(R.id.tv_sale_num);
			viewHolder.toend = (TextView) convertView
					.findViewById(R.id.txt_toend);
			viewHolder.txtstatus = (TextView) convertView
					.findViewById(R.id.txt_coupon_status);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Placeholder first, so a recycled row does not show the previous image while the logo
		// loads.
		viewHolder.pic.setImageResource(R.drawable.img_photo_default);
		
		factory.display(viewHolder.pic, item.logo);
		String newname = item.name;
		int Index1 = item.name.indexOf("【");
		int Index2 = item.name.indexOf("】");
		// Removes the first 【…】 segment; for example, "【新】咖啡券" becomes "咖啡券". replace also drops
		// any repeat of that same segment.
		if (Index1 != -1 && Index2 != -1 && Index2 > Index1) {
			String unStr = item.name.substring(Index1, Index2 + 1);
			newname = newname.replace(unStr, "");
		}
		viewHolder.name.setText(newname);

		// Both branches below overwrite this text.
		viewHolder.txtstatus.setText(context.getString(R.string.count_down_str));
		if (item.status.equals("e")) {
			viewHolder.txtstatus.setText("抢购中:");
		} else {
			viewHolder.txtstatus.setText("倒计时:");
		}

		// time is treated as seconds. Example: 90061 gives 25 hours, so "1天" and hours 1, then 1
		// minute and 1 second, shown as "1天01:01:01".
		long hours = item.time / 3600;
		String dstr = "";
		if (hours >= 24) {
			long day = hours / 24;
			dstr = day + "天";
		}
		hours = hours % 24;
		String hstr = "";
		if (hours < 10) {
			hstr = "0" + hours;
		} else
			hstr = hours + "";

		long m = item.time % 3600 / 60;
		String mstr = "";
		if (m < 10) {
			mstr = "0" + m;
		} else
			mstr = m + "";

		long s1 = item.time % 3600 % 60;
		String sstr = "";
		if (s1 < 10) {
			sstr = "0" + s1;
		} else
			sstr = s1 + "";
		viewHolder.toend.setText(dstr + hstr + ":" + mstr + ":" + sstr);
		viewHolder.womi.setText(context.getString(R.string.woyoujia2, item.womi));
		viewHolder.womi.setCompoundDrawablesWithIntrinsicBounds(0, 0,
				R.drawable.womilogo, 0);
		viewHolder.num.setText(context.getString(R.string.sale_num_str,
				item.ordernum));

		viewHolder.info.setText(item.listinfo);
		return convertView;
	}

	public static class ViewHolder {
		public ImageView pic;
		public TextView name;
		public TextView womi;
		public TextView info;
		public TextView yuanjia;
		public TextView num;
		public TextView toend;
		public TextView txtstatus;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {

		TextView txt;
		if (convertView != null) {
			txt = (TextView) convertView;
		} else {
			txt = (TextView) LayoutInflater.from(context).inflate(
					R.layout.layout_log_group_item, parent, false);
		}

		// Reuses a recycled TextView and shows the name of the section that holds this position.
		int section = getSectionForPosition(position);
		txt.setText(sections[section].name);
		txt.setTextColor(context.getResources().getColor(R.color.main_pink));
		return txt;
	}

	@Override
	public Object[] getSections() {
		return sections;
	}

	@Override
	public int getPositionForSection(int sectionIndex) {

		// With no sections it returns 0; otherwise the index is clamped into range.
		if (sections.length == 0) {
			return 0;
		}

		if (sectionIndex >= sections.length) {
			sectionIndex = sections.length - 1;
		} else if (sectionIndex < 0) {
			sectionIndex = 0;
		}
		return sections[sectionIndex].startPosition;
	}

	/**
	 * Returns the section before the first one that starts beyond position, or the last section.
	 * Example: with starts 0 and 2, position 1 gives 0 and position 5 gives 1.
	 */
	@Override
	public int getSectionForPosition(int position) {
		for (int i = 0; i < sections.length; i++) {
			if (position < sections[i].startPosition) {
				return i - 1;
			}
		}
		return sections.length - 1;
	}

	@Override
	public long getHeaderId(int position) {
		// All rows in a section share the status hash, so they share one sticky header.
		return sections[getSectionForPosition(position)].time;
	}

	private static class SectionHolder {
		String name;
		long time;
		String status;
		int startPosition;

		SectionHolder(int position) {
			startPosition = position;
		}

		/**
		 * Section objects are shown through toString, so this returns the header label.
		 */
		@Override
		public String toString() {
			return name;
		}
	}

}
