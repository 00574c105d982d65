/*
 * Builds one equal-width tab per title and pairs it by index with a panel view. At most one panel
 * is open, in a single shared PopupWindow, and openIndex records which. Panels that are
 * ViewBaseAction get showMenu and hideMenu as they open and close.
 */
package org.melneren.wow.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

import org.melneren.wow.R;

/**
 * Row of filter tabs. A tab opens its panel in a drop-down under the bar; tapping it again, or
 * onPressBack, closes it.
 */
public class FilterBarView extends LinearLayout implements View.OnClickListener {
	private ArrayList<TextView> tabs = new ArrayList<TextView>();
	private ArrayList<View> panels;
	private PopupWindow popup;
	/**
	 * -1 while no panel is open.
	 */
	private int openIndex = -1;

	public FilterBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	/**
	 * views must hold a panel for every title index, since a tap looks its panel up by the tab's
	 * index.
	 */
	public void setValue(ArrayList<String> titles, ArrayList<View> views) {
		panels = views;
		removeAllViews();
		tabs.clear();
		for (int i = 0; i < titles.size(); i++) {
			TextView tab = new TextView(getContext());
			tab.setGravity(Gravity.CENTER);
			// Padding values are pixels, not dp.
			tab.setPadding(0, 20, 0, 20);
			tab.setText(titles.get(i));
			tab.setTextColor(getResources().getColor(R.color.main_gray));
			tab.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_arrow_down_dark, 0);
			tab.setTag(i);
			tab.setOnClickListener(this);
			addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			tabs.add(tab);
		}
	}

	public void setTitle(String title, int index) {
		tabs.get(index).setText(title);
	}

	/**
	 * Closes the open panel; false when none was open.
	 */
	public boolean onPressBack() {
		if (openIndex < 0) {
			return false;
		}
		View panel = panels.get(openIndex);
		// Unhighlights the tab; openIndex is cleared before the popup is dismissed.
		tabs.get(openIndex).setTextColor(getResources().getColor(R.color.main_gray));
		openIndex = -1;
		popup.dismiss();
		if (panel instanceof ViewBaseAction) {
			((ViewBaseAction) panel).hideMenu();
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		int index = (Integer) v.getTag();
		// Read before onPressBack clears openIndex. Tapping the open tab only closes it; tapping
		// another closes the old panel, then opens the new one.
		boolean wasOpen = index == openIndex;
		onPressBack();
		if (wasOpen) {
			return;
		}
		if (popup == null) {
			// Created on first use and reused, only its content swapped: full width, half the
			// screen height.
			popup = new PopupWindow(ViewGroup.LayoutParams.MATCH_PARENT,
					getResources().getDisplayMetrics().heightPixels / 2);
		}
		View panel = panels.get(index);
		popup.setContentView(panel);
		popup.showAsDropDown(this);
		openIndex = index;
		tabs.get(index).setTextColor(getResources().getColor(R.color.main_pink));
		if (panel instanceof ViewBaseAction) {
			((ViewBaseAction) panel).showMenu();
		}
	}
}
