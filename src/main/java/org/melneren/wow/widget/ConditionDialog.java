/*
 * Bottom-anchored dialog with no title that shows a SingleFilterView as a single-choice list and
 * preselects the entry whose code matches. Selection events go straight to the listener that is
 * passed to the filter view.
 */
package org.melneren.wow.widget;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;

import galvorix.magi.utils.DataWithCode;

import java.util.List;

import org.melneren.wow.ActivityBase;
import org.melneren.wow.R;

public class ConditionDialog extends Dialog {

	private SingleFilterView content;

	public ConditionDialog(ActivityBase context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		content = new SingleFilterView(context.getApplicationContext(), null,
				1);
		content.setBackgroundColor(0xFFFFFFFF);
		// Content height is 35% of screen height; for example, 1920px gives 672px.
		int height = (int) (context.getResources().getDisplayMetrics().heightPixels * 0.35f);
		setContentView(content, new ViewGroup.LayoutParams(-1, height));

		Window myWindow = this.getWindow();
		// A transparent window background means only the white content is visible; the window
		// spans full width and sits at the bottom.
		myWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
		myWindow.setLayout(-1, -2);
		myWindow.setGravity(Gravity.BOTTOM);
		myWindow.setWindowAnimations(R.style.mystyle);
		setCanceledOnTouchOutside(true);
	}

	public void setOnSelectListener(FilterViewSelectListener listener) {
		content.setOnSelectListener(listener);
	}

	/**
	 * Finds the first entry whose code matches by linear search. With no match, index ends at
	 * data.size(), for example 3 for three entries; null data gives 0.
	 */
	public void show(List<DataWithCode> data, int code) {
		int index = 0;
		if (data != null) {
			while (index < data.size() && data.get(index).code != code) {
				index++;
			}
		}

		content.setData(data, index);
		show();
	}
}
