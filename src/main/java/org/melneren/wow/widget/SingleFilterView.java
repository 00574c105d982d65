/*
 * Single-column filter panel that inflates a list layout, fills it through a DataCodeAdapter and
 * reports a tapped item to a FilterViewSelectListener. The latest choice is kept in showItem,
 * which getShowText returns. setData resets showItem to the adapter's selected item. A tap on the
 * item already held fires nothing.
 */
package org.melneren.wow.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import galvorix.magi.utils.DataWithCode;

import java.util.ArrayList;
import java.util.List;

import org.melneren.wow.R;

public class SingleFilterView extends RelativeLayout implements ViewBaseAction {
	private ListView mListView;
	private DataCodeAdapter adapter;
	private FilterViewSelectListener mOnSelectListener;

	private DataWithCode showItem;

	public DataWithCode getShowText() {
		return showItem;
	}

	public SingleFilterView(Context context, ArrayList<DataWithCode> items,
			int pos) {
		super(context);
		init(context, items, pos);
	}

	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	private void init(Context context, ArrayList<DataWithCode> items, int pos) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.layout_view_distance, this, true);
		// On API 16 and up, pos picks the left or right background, and any other pos leaves it
		// unset; older versions always use the right one through the deprecated call.
		if (Build.VERSION.SDK_INT >= 16) {
			if (pos == 0) {
				this.setBackground(getResources().getDrawable(
						R.drawable.choosearea_bg_left));
			} else if (pos == 1) {
				this.setBackground(getResources().getDrawable(
						R.drawable.choosearea_bg_right));
			}
		} else {
			this.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.choosearea_bg_right));
		}

		mListView = (ListView) findViewById(R.id.listView);
		adapter = new DataCodeAdapter(context, items,
				R.drawable.choose_item_right,
				R.drawable.choose_eara_item_selector);
		adapter.setTextSize(17);
		mListView.setAdapter(adapter);
		adapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				DataWithCode newText = adapter.getItem(position);
				// Compares by reference, so tapping the current item again does not notify the
				// listener.
				if (newText != showItem) {
					showItem = newText;
					if (mOnSelectListener != null) {
						mOnSelectListener.onSelect(SingleFilterView.this,
								showItem);
					}
				}
			}
		});
	}

	public void setData(List<DataWithCode> items, int select) {
		adapter.setData(items);
		// The selection is set without notifying, so showItem is read from the new data and the
		// list refreshes only once, below.
		adapter.setSelectedPositionNoNotify(select);
		showItem = adapter.getSelected();
		adapter.notifyDataSetChanged();
	}

	public DataWithCode getItem(int position) {
		return adapter.getItem(position);
	}

	/**
	 * Moves the adapter's selection to row 0 but leaves showItem unchanged.
	 */
	public void setDefaultSelection() {
		adapter.setSelectedPosition(0);
	}

	public void setOnSelectListener(FilterViewSelectListener onSelectListener) {
		mOnSelectListener = onSelectListener;
	}

	public interface OnSelectListener {
		void getValue(DataWithCode oldVal, DataWithCode showText);
	}

	@Override
	public void showMenu() {
	}

	@Override
	public void hideMenu() {
	}

}
