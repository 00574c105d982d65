/*
 * A vertical input panel for how many womi to spend on a coupon purchase. It has a number field
 * with plus and minus buttons that step by 10, a label for the womi needed and a label for the
 * money deducted. The user's balance is read at construction, and setUnit adds a second cap. Every
 * text change is clamped to both caps, turned into a deduction and passed to the hosting
 * ActivityBuyCoupon through updateprice.
 */
package org.melneren.wow.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.melneren.wow.ActivityBase;
import org.melneren.wow.ActivityBuyCoupon;
import org.melneren.wow.R;

public class BuyNumPadWomi extends LinearLayout implements
		View.OnClickListener, TextWatcher {

	private ImageButton btnAdd;
	private ImageButton btnReduce;
	private EditText edit;
	private ActivityBuyCoupon actbuycou;
	/**
	 * Stays -1 until setUnit is called; while it is negative, the womi-needed label shows 0.
	 */
	private int unit = -1;
	private TextView txtWomi;
	/**
	 * A snapshot of the logged-in user's balance, taken once when the view is built.
	 */
	private int womi;
	private TextView txtdeduction;

	public BuyNumPadWomi(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.VERTICAL);
		LayoutInflater.from(context).inflate(
				R.layout.layout_buy_padwomi, this, true);
		
		womi = ((ActivityBase)context).getClient().getLoginUser().womi;
		actbuycou = new ActivityBuyCoupon();
		// The context must be an ActivityBuyCoupon, as well as the ActivityBase cast above, or
		// these casts throw ClassCastException.
		actbuycou = (ActivityBuyCoupon) context;

		edit = (EditText) findViewById(R.id.edit_number_buy);
		edit.addTextChangedListener(this);
		
		btnAdd = (ImageButton) findViewById(R.id.btn_add);
		btnAdd.setOnClickListener(this);
		btnReduce = (ImageButton) findViewById(R.id.btn_reduce);
		btnReduce.setOnClickListener(this);

		txtWomi = (TextView) findViewById(R.id.txt_womi_need);
		txtWomi.setText("0");

		txtdeduction = (TextView) findViewById(R.id.txt_deduction_yuan);
		txtdeduction.setText(getContext().getString(R.string.deductionyuan,
				(double) 0));
	}

	public void setTitle(String title) {
		TextView txt = (TextView) findViewById(R.id.txt_buy_title);
		txt.setText(title);
	}

	@Override
	public void onClick(View v) {
        // An empty field is reset to "0", which refreshes the labels through afterTextChanged, and
        // this press's step is skipped.
        if(edit.getText().length() == 0) {
        	edit.setText("0");
        	return;
        }
        int num = getInput();
        // Invalid text has already raised a toast inside getInput, so the press does nothing.
        if (num < 0) return;
        switch (v.getId()) {
        case R.id.btn_add:
            num += 10;
            // A step is applied only while the result stays below 100000000, so 99999995 plus 10
            // leaves the field unchanged.
            if(num <100000000)
            edit.setText(String.valueOf(num));
            break;
        case R.id.btn_reduce:
            num -= 10;
            // A step that would go below zero is dropped; for example, 5 minus 10 gives -5 and the
            // field keeps 5.
            if(num>=0)
            edit.setText(String.valueOf(num));
            break;
        }
	}

	/**
	 * Pre-fills the field with the smaller of unit and the balance, rounded down to a multiple of
	 * 10. With womi 257 and unit 300 it shows 250; with unit 95 and womi 500 it shows 90.
	 */
	public void setUnit(int mUnit) {
		this.unit = mUnit;
		if(mUnit > this.womi){
			int defwomi = this.womi/10*10;
			edit.setText("" + defwomi);		
		}
		else{
			int defwomi = mUnit/10*10;
			edit.setText("" + defwomi);
		}	
	}
	
	public int getUnit(){
		return unit;
	}
	public void setInput(int number) {
		edit.setText(Integer.toString(number));
	}

	public int getInput() {
		return getInputInner(edit.getText());
	}

	/**
	 * Returns any non-negative integer; a non-numeric or negative entry shows a toast and yields
	 * -1.
	 */
	private int getInputInner(Editable s) {
		try {
			int value = Integer.parseInt(s.toString());
			if (value >= 0)
				return value;
		} catch (NumberFormatException e) {
		}
		Toast.makeText(getContext(), "请输入有效的数字！", Toast.LENGTH_LONG)
				.show();
		return -1;
	}

	@Override
	public void afterTextChanged(Editable s) {
		if (s.length() == 0) {
			txtWomi.setText("0");
		} else {
			int i = getInputInner(s);
			if(i > 0) {
			  // A positive amount shows unit times amount, so unit 3 and amount 20 shows 60.
			  txtWomi.setText(String.valueOf((unit<0)?0:unit*i));
			}
			// Clamping calls setText, which runs this watcher again with the capped text, so that
			// nested pass refreshes the labels for the new value.
			if(i > this.womi) {
				edit.setText("" + this.womi);
			}
			if(i>this.unit){
				edit.setText("" + this.unit);
			}
			// The field is read again so the deduction uses the text as it stands after any
			// clamping.
			i = getInput();
			// Thousands count as whole units, hundreds as tenths and tens as hundredths, and the
			// ones digit is dropped. 1234 gives 1.23, and -1 gives 0.
			double deduction = (double)(i / 1000) + (((i % 1000) / 100 )* (0.1))
					+ (((i % 1000) % 100 / 10 ) * (0.01));
			txtdeduction.setText(getContext().getString(R.string.deductionyuan,
					deduction));
			if(actbuycou != null)
			actbuycou.updateprice(deduction );
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

}
