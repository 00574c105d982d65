/*
 * Confirm/cancel dialog with a headline, an optional scrollable body and two buttons labelled from
 * string resource ids. Each show overload stores content, body, labels and listener in fields,
 * then calls Dialog.show(). On the first show, onCreate builds the views from those fields; on
 * later shows the overload writes straight into the existing views. A tap on either button
 * dismisses the dialog, then reports BUTTON_POSITIVE or BUTTON_NEGATIVE to the stored listener.
 */
package org.melneren.wow.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.TextView;

import org.melneren.wow.ActivityLogin;
import org.melneren.wow.R;

public class NotifyDialog extends Dialog implements View.OnClickListener {

	private String content;
	private TextView txtContent;
	private String body;
	private TextView txtbody;

	private TextView txtPositive;
	private TextView txtNegative;

	/**
	 * String resource ids for the button labels; the shorter show overloads fill them with
	 * R.string.confirm and R.string.cancel.
	 */
	private int positive;
	private int negative;


	private DialogInterface.OnClickListener listener;

	public NotifyDialog(Context context) {
		super(context, R.style.WowNotifyDialog);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_notify_dialog);
		txtContent = (TextView) findViewById(R.id.txt_notify_content);
		txtbody = (TextView) findViewById(R.id.txt_body);
		txtbody.setMovementMethod(new ScrollingMovementMethod());// 滚动条
		if (content != null) {
			txtContent.setText(content);
		}
		// A null body leaves the body view as the layout defines it; only show() hides it for null
		// or empty text.
		if (body != null) {
			txtbody.setText(body);
			txtbody.setVisibility(View.VISIBLE);
		}
	
		txtPositive = (TextView) findViewById(R.id.txt_confirm);
		txtPositive.setText(positive);
		txtPositive.setOnClickListener(this);

		txtNegative = (TextView) findViewById(R.id.txt_cancel);
		txtNegative.setText(negative);
		txtNegative.setOnClickListener(this);
	}


	@Override
	public void onClick(View v) {
		// Dismissing comes first, so the listener runs with the dialog already closed.
		dismiss();
		if (listener != null) {
			int id = v.getId();
			if (id == R.id.txt_confirm) {
				listener.onClick(this, DialogInterface.BUTTON_POSITIVE);
			} else if (id == R.id.txt_cancel) {
				listener.onClick(this, DialogInterface.BUTTON_NEGATIVE);
			}
		}
	}

	public void show(String mContent, DialogInterface.OnClickListener mListener) {
		show(mContent, null, mListener);
	}

	public void show(String mContent, String body,
			DialogInterface.OnClickListener mListener) {
		show(mContent, body, R.string.confirm, R.string.cancel, mListener);
	}

	public void show(String mContent, String body, int pos, int neg,
			final DialogInterface.OnClickListener mListener) {
		content = mContent;
		if (txtContent != null) {
			txtContent.setText(content);
		}

		// Before onCreate has run this lookup finds no view, so the body reaches onCreate through
		// the field alone.
		txtbody = (TextView) findViewById(R.id.txt_body);
		this.body = body;
		if (txtbody != null) {
			txtbody.setText(body);
			txtbody.setVisibility((body == null || body.length() <= 0) ? View.GONE
					: View.VISIBLE);
		}

		listener = mListener;

		positive = pos;
		if (txtPositive != null) {
			txtPositive.setText(positive);
		}
		negative = neg;
		if (txtNegative != null) {
			txtNegative.setText(negative);
		}
		// On the first call this triggers onCreate, which reads the fields set above.
		show();
	}

	public void notifyWoYouMessage() {
		show("喔友价", "喔友价=团购价-喔米抵扣价", null);
	}

	/**
	 * Only the positive button acts, opening ActivityLogin from the dialog's context; the negative
	 * one just dismisses.
	 */
	public void notifyLogin() {
		show("需要登录才能进一步操作，是否现在登录？",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(getContext(),
									ActivityLogin.class);
							getContext().startActivity(intent);
							break;
						}

					}
				});
	}

}
