/*
 * Lets the user enter a referrer's mobile number, using the nickname layout, and returns it to the
 * caller. Any value passed in the reference extra is prefilled with the cursor at its end. Save
 * checks the input through Tools.getInputMobile and passes the result back with RESULT_OK.
 */
package org.melneren.wow;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Selection;
import android.text.Spannable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.melneren.wow.toolbox.Tools;

/**
 * 添加推荐人
 */
public class ActivityAddReference extends ActivityBase implements View.OnClickListener
{
    public static final String ExtraReference = "reference";
    private EditText editReference;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_nick);
        editReference = (EditText)findViewById(R.id.edit_nick);
        String ref = getIntent().getStringExtra(ExtraReference);
        if (ref != null)
        {
            editReference.setText(ref);
        }
        editReference.setFilters(new InputFilter[] { new InputFilter.LengthFilter(11) });
        CharSequence text = editReference.getText();
        // Moves the caret after any prefilled text so new typing is added to the end.
        if (text instanceof Spannable)
        {
            Spannable spanText = (Spannable)text;
            Selection.setSelection(spanText, text.length());
        }

        // 初始化布局
        ((TextView)findViewById(R.id.txt_center)).setText(R.string.add_reference);
        findViewById(R.id.txt_left).setOnClickListener(this);
        TextView txt_right = (TextView)findViewById(R.id.txt_right);
        txt_right.setText(getString(R.string.save));
        txt_right.setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
        case R.id.txt_right:
            String reference_mobile = Tools.getInputMobile(editReference.getText().toString());
            // A null result means the text was rejected; break keeps the screen open so the user
            // can correct it.
            if (reference_mobile == null)
            {
                toast(getString(R.string.please_input_mobile));
                break;
            }
            hideSoftInput();
            Intent intent = new Intent();
            // This is the same key as ExtraReference, so callers can read the result with that
            // constant.
            intent.putExtra("reference", reference_mobile);
            setResult(RESULT_OK, intent);
        // With no break above, a successful save falls through here and also finishes; back
        // finishes with no result set.
        case R.id.txt_left:
            finish();
        default:
            break;
        }

    }
}
