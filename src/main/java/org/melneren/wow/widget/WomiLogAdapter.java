/*
 * Feeds a sticky-header list of log items, grouping consecutive items into month sections and
 * drawing one row per item plus one text header per section. setData rebuilds the section array
 * from scratch, while both addItem overloads extend it, starting from the last section's time key
 * so appended items of that month join it. getHeaderView, getHeaderId and the SectionIndexer
 * methods all map list positions onto that shared section array, whose start positions must stay
 * in step with the item list.
 */
package org.melneren.wow.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.melneren.wow.R;
import org.melneren.wow.client.WomiLogItem;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class WomiLogAdapter extends ListAdapter<WomiLogItem> implements
		StickyListHeadersAdapter, SectionIndexer {

	/**
	 * One month group: its display label, the list position of its first item, and the month key
	 * used both for grouping and as the header id.
	 */
	private static class SectionHolder {
		SectionHolder(int startPosition) {
			this.startPosition = startPosition;
		}

		String name;
		int startPosition;
		long time;

		@Override
		public String toString() {
			return name;
		}

	}

	private Context context;
	private SectionHolder[] sections;

	public WomiLogAdapter(Context mContext) {
		sections = new SectionHolder[0];
		context = mContext;
	}

	/**
	 * Walks the list once and opens a new section each time an item's month key differs from the
	 * previous one, so the list is expected to be ordered by time; a month that reappears later
	 * gets a second section. lastTime seeds the comparison, with -1 meaning no previous section.
	 */
	private SectionHolder[] getSections(List<WomiLogItem> list, long lastTime) {
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat format = new SimpleDateFormat("M月份/yyyy");
		ArrayList<SectionHolder> groupHolders = new ArrayList<SectionHolder>();
		for (int i = 0; i < list.size(); i++) {
			WomiLogItem log = list.get(i);
			calendar.setTimeInMillis(log.getTime);
			// Resets day, hour, minute and second to the 1st at 00:00:00, giving the key that
			// items are compared by.
			calendar.set(calendar.get(Calendar.YEAR),
					calendar.get(Calendar.MONTH), 1, 0, 0, 0);
			long dTime = calendar.getTimeInMillis();
			if (dTime != lastTime) {
				lastTime = dTime;
				SectionHolder groupHolder = new SectionHolder(i);
				groupHolder.name = format.format(new Date(dTime));
				groupHolder.time = dTime;
				groupHolders.add(groupHolder);
			}
		}
		SectionHolder[] arrays = new SectionHolder[groupHolders.size()];
		for (int i = 0; i < arrays.length; i++) {
			arrays[i] = groupHolders.get(i);
		}
		return arrays;
	}

	@Override
	public void setData(List<WomiLogItem> mData) {
		if (mData == null) {
			return;
		}
		data = mData;
		if (mData.isEmpty()) {
			sections = new SectionHolder[0];
		} else {
			sections = getSections(data, -1);
		}
	}

	@Override
	public void addItem(List<WomiLogItem> items) {
		// Continuing from the last section's key means a batch that starts in the same month as
		// the current tail adds no duplicate header.
		long lastTime = -1;
		if (sections.length > 0) {
			lastTime = sections[sections.length - 1].time;
		}
		SectionHolder[] groups = getSections(items, lastTime);
		// getSections numbers positions from 0 within the batch, so each start is shifted by the
		// old size; e.g. with 10 items held, a batch section starting at 2 becomes 12. This must
		// run before data.addAll, which changes the size.
		int dataStartIdx = data.size();
		for (int i = 0; i < groups.length; i++) {
			groups[i].startPosition += dataStartIdx;
		}
		SectionHolder[] newGroups = new SectionHolder[groups.length
				+ sections.length];
		System.arraycopy(sections, 0, newGroups, 0, sections.length);
		System.arraycopy(groups, 0, newGroups, sections.length, groups.length);
		sections = newGroups;
		data.addAll(items);
	}

	@Override
	public void addItem(WomiLogItem item) {
		long lastTime = -1;
		if (sections.length > 0) {
			lastTime = sections[sections.length - 1].time;
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(item.getTime);
		calendar.set(calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH), 1, 0, 0, 0);
		long aTime = calendar.getTimeInMillis();
		if (aTime != lastTime) {
			// The new section starts at the current size, which is where super.addItem will place
			// the item, so it must be built before that call.
			SectionHolder sectionHolder = new SectionHolder(data.size());
			sectionHolder.time = calendar.getTimeInMillis();
			SimpleDateFormat format = new SimpleDateFormat("M月份/yyyy");
			sectionHolder.name = format.format(new Date(sectionHolder.time));
			SectionHolder[] orign = sections;
			sections = new SectionHolder[sections.length + 1];
			System.arraycopy(orign, 0, sections, 0, orign.length);
			sections[sections.length - 1] = sectionHolder;
		}
		super.addItem(item);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup root) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.layout_log_item, root, false);
		}
		WomiLogItem item = getItem(position);
		TextView txt = (TextView) convertView.findViewById(R.id.txt_log_remark);
		txt.setText(item.remark);

		txt = (TextView) convertView.findViewById(R.id.txt_log_womi);
		// Only positive amounts get an explicit "+", since negatives already print their "-": 5
		// gives "+5m", -3 gives "-3m", 0 gives "0m".
		txt.setText((item.womi > 0 ? "+" : "") + item.womi + "m");

		txt = (TextView) convertView.findViewById(R.id.txt_time);
		SimpleDateFormat format = new SimpleDateFormat("d日 HH:mm:ss");
		txt.setText(format.format(new Date(item.getTime)));

		txt.setVisibility(View.VISIBLE);
		return convertView;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup root) {
		TextView txt = null;
		if (convertView != null) {
			txt = (TextView) convertView;
		} else {
			txt = (TextView) LayoutInflater.from(context).inflate(
					R.layout.layout_log_group_item, root, false);
		}
		int section = getSectionForPosition(position);
		txt.setText(sections[section].name);
		return txt;
	}

	@Override
	public Object[] getSections() {
		return sections;
	}

	@Override
	public int getPositionForSection(int sectionIndex) {
		int ret = 0;
		if (sections.length == 0) {
			return ret;
		}
		if (sectionIndex >= sections.length) {
			sectionIndex = sections.length - 1;
		} else if (sectionIndex < 0) {
			sectionIndex = 0;
		}
		ret = sections[sectionIndex].startPosition;
		return ret;
	}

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
		return sections[getSectionForPosition(position)].time;
	}

}
