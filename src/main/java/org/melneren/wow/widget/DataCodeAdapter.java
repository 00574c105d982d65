/*
 * Backs a list of DataWithCode rows whose selection is one position, highlighted with a separate
 * background. A row click updates the selection and redraws before the listener hears of it.
 * setData and setSelectedPositionNoNotify leave the redraw to the caller.
 */
package org.melneren.wow.widget;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import galvorix.magi.utils.DataWithCode;

import java.util.List;

/**
 * Text rows of DataWithCode for the filter lists. The row shows data, not toString(). The
 * adapter takes the row clicks itself: it moves the highlight to the clicked row and then tells
 * the listener, with positions of this adapter (no header rows).
 */
public class DataCodeAdapter extends BaseAdapter implements View.OnClickListener {
	private Context context;
	private List<? extends DataWithCode> items;
	private int selectedBgRes;
	private int normalSelectorRes;
	private float textSize = 15;
	/**
	 * -1 means no row is selected.
	 */
	private int selectedPosition = -1;
	private AdapterView.OnItemClickListener listener;

	public DataCodeAdapter(Context context, List<? extends DataWithCode> items,
			int selectedBgRes, int normalSelectorRes) {
		this.context = context;
		this.items = items;
		this.selectedBgRes = selectedBgRes;
		this.normalSelectorRes = normalSelectorRes;
	}

	/**
	 * No redraw here; selectedPosition is kept even if it now lies past the new list, which
	 * getSelected tolerates by its range check.
	 */
	public void setData(List<? extends DataWithCode> items) {
		this.items = items;
	}

	public void setTextSize(float size) {
		textSize = size;
	}

	public void setSelectedPositionNoNotify(int position) {
		// For setting the highlight before the list is shown, or when the caller notifies itself.
		selectedPosition = position;
	}

	public void setSelectedPosition(int position) {
		selectedPosition = position;
		notifyDataSetChanged();
	}

	public void setSelectedNull() {
		setSelectedPosition(-1);
	}

	public DataWithCode getSelected() {
		if (selectedPosition >= 0 && selectedPosition < getCount()) {
			return getItem(selectedPosition);
		}
		return null;
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener l) {
		listener = l;
	}

	@Override
	public int getCount() {
		return items != null ? items.size() : 0;
	}

	@Override
	public DataWithCode getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView txt = (TextView) convertView;
		if (txt == null) {
			txt = new TextView(context);
			int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
			txt.setPadding(pad, pad, pad, pad);
			txt.setGravity(Gravity.CENTER_VERTICAL);
			// The click listener is set only on new rows; recycled rows keep it and learn their
			// position from the tag set below.
			txt.setOnClickListener(this);
		}
		txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		// String.valueOf turns null data into the text "null" instead of failing.
		txt.setText(String.valueOf(getItem(position).data));
		txt.setBackgroundResource(position == selectedPosition ? selectedBgRes : normalSelectorRes);
		txt.setTag(position);
		return txt;
	}

	@Override
	public void onClick(View v) {
		int position = (Integer) v.getTag();
		setSelectedPosition(position);
		if (listener != null) {
			// The row's parent is cast to AdapterView, so rows must sit directly in one; the id
			// passed equals the position, matching getItemId.
			listener.onItemClick((AdapterView<?>) v.getParent(), v, position, position);
		}
	}
}
