/*
 * Quantity picker made of an EditText and add/reduce buttons, showing unit times quantity as a
 * total. The constructor casts the context to each of two activity types; the one that matches
 * receives a price callback after every non-empty text change. The buttons keep the quantity
 * between 1 and 99, and the text watcher turns 0 into 1 and strips leading zeros.
 */
package org.melneren.wow.widget;

import android.content.Context;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.melneren.wow.ActivityBuyCoupon;
import org.melneren.wow.ActivityRechargeCardBySelf;
import org.melneren.wow.R;

public class BuyNumPad extends LinearLayout implements View.OnClickListener,
		TextWatcher {

	private TextView txtWomi;
	private ImageButton btnAdd;
	private ImageButton btnReduce;

	/**
	 * -1 means no unit has been set; afterTextChanged then shows 0 as the total.
	 */
	private long unit = -1;

	private EditText edit;
	private ActivityBuyCoupon actbuycou;
	private ActivityRechargeCardBySelf actrecard;

	public BuyNumPad(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.layout_buy_pad, this,
				true);
		actbuycou = new ActivityBuyCoupon();
		try {
			// If the context is not this activity type, the failed cast is caught and the field
			// stays null, so no callback is made.
			actbuycou = (ActivityBuyCoupon) context;
		} catch (Exception e) {
			actbuycou = null;
		}
		actrecard = new ActivityRechargeCardBySelf();
		try {
			actrecard = (ActivityRechargeCardBySelf) context;
		} catch (Exception e) {
			actrecard = null;
		}
		edit = (EditText) findViewById(R.id.edit_number_buy);
		edit.addTextChangedListener(this);
		Editable t = edit.getText();
		// Put the cursor after the existing text.
		Selection.setSelection(t, t.length());
		btnAdd = (ImageButton) findViewById(R.id.btn_add);
		btnAdd.setOnClickListener(this);
		btnReduce = (ImageButton) findViewById(R.id.btn_reduce);
		btnReduce.setOnClickListener(this);
		txtWomi = (TextView) findViewById(R.id.txt_womi_need);
		txtWomi.setText("0");
	}

	public void setTitle(String title) {
		TextView txt = (TextView) this.findViewById(R.id.txt_buy_title);
		txt.setText(title);
	}

	public void setLabelVisble(int visibility) {
		View label = findViewById(R.id.layout_label);
		label.setVisibility(visibility);
	}

	public void setTitleVisble(int visibility) {
		View title = findViewById(R.id.txt_buy_title);
		title.setVisibility(visibility);
	}

	@Override
	public void onClick(View v) {
		// An empty field is set to 1, whichever button was pressed.
		if (edit.getText().length() == 0) {
			edit.setText("1");
		} else {
			int num = getInput();
			// getInput has already shown a toast for text that is not a valid number; the click is
			// ignored.
			if (num < 0) {
				return;
			}

			switch (v.getId()) {
			case R.id.btn_add:
				num += 1;
				// Upper bound 99: at 99, adding gives 100, which is not written back.
				if (num < 100) {
					edit.setText(String.valueOf(num));
				}
				break;

			default:
				num -= 1;
				// Lower bound 1: at 1, reducing gives 0, which is not written back.
				if (num > 0) {
					edit.setText(String.valueOf(num));
				}
			}

			// setText moves the cursor, so put it back at the end.
			Editable t = edit.getText();
			Selection.setSelection(t, t.length());
		}
	}

	public void setUnit(int mUnit) {
		unit = mUnit;
		int num = getInput();
		// The product is a long because unit is a long; it is only shown for a positive quantity.
		if (num > 0) {
			txtWomi.setText(String.valueOf(unit * num));
		}
	}

	public long getUnit() {
		return unit;
	}

	public void setInput(int number) {
		edit.setText(Integer.toString(number));
	}

	public int getInput() {
		return getInputInner(edit.getText());
	}

	/**
	 * Non-numeric text, an empty string and negative numbers all show a toast and return -1.
	 */
	private int getInputInner(Editable s) {
		try {
			int num = Integer.parseInt(s.toString());
			if (num >= 0) {
				return num;
			}
		} catch (NumberFormatException e) {
		}

		Toast.makeText(getContext(), "请输入有效的数字！", Toast.LENGTH_LONG).show();
		return -1;
	}

	@Override
	public void afterTextChanged(Editable s) {

		// An empty field shows a total of 0 and does not notify the host activities.
		if (s.length() == 0) {
			txtWomi.setText("0");
		} else {
			int num = getInputInner(s);

			if (s.length() > 1 && s.toString().startsWith("0")) {
				// Rewriting "05" as "5" calls this watcher again with the new text, and that
				// nested call updates the total.
				edit.setText(String.valueOf(num));
			}

			if (num > 0) {
				txtWomi.setText(String.valueOf(unit >= 0 ? unit * num : 0));
			} else if (num == 0) {
				// A single "0" gets past the leading-zero rule and is replaced by 1 here.
				edit.setText("1");
			}
			if (actbuycou != null) {
				actbuycou.updateprice(getInput());
			}
			if (actrecard != null) {
				actrecard.changeprice();
			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

}
