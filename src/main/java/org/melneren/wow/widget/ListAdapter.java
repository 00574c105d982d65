package org.melneren.wow.widget;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the list adapters: holds the rows, subclasses draw them in getView. None of the
 * data methods notifies; callers call notifyDataSetChanged.
 */
public abstract class ListAdapter<T> extends BaseAdapter {
	protected List<T> data = new ArrayList<T>();

	/**
	 * Keeps the given list itself, so later changes to it show in the adapter. A null list is
	 * ignored.
	 */
	public void setData(List<T> list) {
		if (list != null) {
			data = list;
		}
	}

	public void addItem(List<T> items) {
		if (items != null) {
			data.addAll(items);
		}
	}

	public void addItem(T item) {
		data.add(item);
	}

	/**
	 * Empties the list in place, then hands it to setData, so that subclasses that keep state
	 * made from the rows (the section headers) reset it.
	 */
	public void clearData() {
		data.clear();
		setData(data);
	}

	public void deleteItem(int position) {
		data.remove(position);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public T getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
