/*
 * Feeds a spinner from a list of strings. Both the closed view and the dropdown rows are new
 * TextViews with pink 16sp text, and the dropdown adds a small padding on top of getView's output.
 */
package org.melneren.wow.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import org.melneren.wow.R;

public class AdapterSpinner extends ArrayAdapter<String>{
	private Context context;
	public AdapterSpinner(Context context, List<String> objects) {
		super(context, android.R.layout.simple_spinner_item, objects);
		this.context = context;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new TextView is made on every call and convertView is ignored, so the color and size
		// are applied fresh each time.
		TextView txtView = new TextView(context);
		String str = getItem(position);
		txtView.setText(str);
		txtView.setTextColor(context.getApplicationContext().getResources().getColor(R.color.main_pink));
		txtView.setTextSize(16);
		return txtView;
	}
	
	/**
	 * 每次弹出下拉框调用
	 */
	@Override
	public View getDropDownView(int position, View convertView,ViewGroup parent) {
		// The dropdown row is built by getView. The cast holds because getView here only returns a
		// TextView, and only the padding is added to it.
		View view = getView(position, convertView, parent);
        TextView txtView= (TextView)view;
        txtView.setTextColor(context.getApplicationContext().getResources().getColor(R.color.main_pink));
		txtView.setTextSize(16);
		txtView.setPadding(2, 2, 2, 2);
		return txtView;
	}
	
}
