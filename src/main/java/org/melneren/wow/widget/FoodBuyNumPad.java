/*
 * Compound quantity control: an edit field with add and reduce buttons, plus a label showing unit
 * times quantity. A button click parses the field, steps the value within 0 to 99, writes it back
 * and notifies the listener. Writing the text also fires afterTextChanged, which strips leading
 * zeros, refreshes the label and notifies the listener again. Text that is not a valid number
 * yields -1 and a toast.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.melneren.wow.R;

public class FoodBuyNumPad extends LinearLayout implements View.OnClickListener, TextWatcher {

    private EditText edit;
    private ImageView btnAdd, btnReduce;
    private TextView txtWomi;
    /**
     * Multiplier for the label. -1 means unset, so the label shows 0 until setUnit is called.
     */
    private long unit = -1;
    private OnNumberChangeListener listener;

    public FoodBuyNumPad(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.layout_food_buy_pad, this, true);

        edit = (EditText) findViewById(R.id.edit_number_buy);
        edit.addTextChangedListener(this);
        Editable txt = edit.getText();
        // Puts the cursor at the end of the text.
        Selection.setSelection(txt, txt.length());

        btnAdd = (ImageView) findViewById(R.id.btn_add);
        btnAdd.setOnClickListener(this);
        btnReduce = (ImageView) findViewById(R.id.btn_reduce);
        btnReduce.setOnClickListener(this);
        txtWomi = (TextView) findViewById(R.id.txt_womi_need);
        txtWomi.setText("0");
    }

    public void setOnNumberChangeListener(OnNumberChangeListener listener) {
        this.listener = listener;
    }

    public void setTitle(String title) {
        TextView txt = (TextView) findViewById(R.id.txt_buy_title);
        txt.setText(title);
    }

    public void setLabelVisble(int visibility) {
        findViewById(R.id.layout_label).setVisibility(visibility);
    }

    public void setTitleVisble(int visibility) {
        findViewById(R.id.txt_buy_title).setVisibility(visibility);
    }

    @Override
    public void onClick(View v) {

        // An empty field is only reset to 0; the click does not step the value.
        if (edit.getText().length() == 0) {
            edit.setText("0");
        } else {

            int num = getInput();
            if (num >= 0) {

                // Any view other than btn_add is treated as the reduce button.
                switch (v.getId()) {
                    case R.id.btn_add:
                        // Pre-increment caps the value at 99: 98 becomes 99, while 99 would become
                        // 100 and is left unchanged without notifying.
                        if (++num < 100) {
                            edit.setText(String.valueOf(num));
                            if (listener != null)
                                listener.onNumberChange(num);
                        }
                        break;
                    default:
                        // Reducing from 0 gives -1, which is rejected, so the value never goes
                        // negative.
                        if (--num >= 0) {
                            edit.setText(String.valueOf(num));
                            if (listener != null)
                                listener.onNumberChange(num);
                        }
                        break;
                }

                Editable txt = edit.getText();
                Selection.setSelection(txt, txt.length());

            }
        }
    }

    public void setUnit(int mUnit) {
        unit = mUnit;
        int num = getInput();
        // The label changes only for a positive quantity; otherwise it keeps its previous text.
        if (num > 0)
            txtWomi.setText(String.valueOf(unit * num));
    }

    public long getUnit() {
        return unit;
    }

    /**
     * Writing the text triggers afterTextChanged, so the label and the listener follow the new
     * number.
     */
    public void setInput(int number) {
        edit.setText(Integer.toString(number));
    }

    public int getInput() {
        return getInputInner(edit.getText());
    }

    /**
     * Returns the parsed value when it is zero or more. Non-numeric, overflowing or negative text
     * shows a toast and returns -1.
     */
    private int getInputInner(Editable s) {
        try {
            int num = Integer.parseInt(s.toString());
            if (num >= 0)
                return num;
        } catch (NumberFormatException e) {

        }

        Toast.makeText(getContext(), "请输入有效的数字！", Toast.LENGTH_LONG).show();

        return -1;
    }

    @Override
    public void afterTextChanged(Editable s) {
        // An empty field shows 0 in the label and does not notify the listener.
        if (s.length() == 0) {
            txtWomi.setText("0");
        } else {
            int num = getInputInner(s);
            // A leading zero such as 05 is rewritten as 5. That setText reenters this method with
            // 5 before the outer call continues, so the listener is notified twice.
            if (s.length() > 1 && s.toString().startsWith("0")) {
                //trim 0
                edit.setText(String.valueOf(num));
            }
            // The label shows unit times quantity, or 0 when the quantity is not positive or the
            // unit is unset. For example, unit 3 and quantity 4 show 12.
            txtWomi.setText(String.valueOf(num > 0 && unit >= 0 ? unit * num : 0));

            // Invalid text is passed on as -1.
            if (listener != null)
                listener.onNumberChange(num);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }


    public interface OnNumberChangeListener {
        void onNumberChange(int num);
    }
}
