/*
 * Screen for sending a friend request by mobile number. If no user is logged in, it finishes at
 * once without a layout. The commit button sends the entered number through an AddFriend task,
 * which is also its own callback, and leaves the screen on success. The contact button opens the
 * system contact picker; the chosen contact's number is cleaned and placed in the input field.
 */
package org.melneren.wow;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Selection;
import android.text.Spannable;
import android.view.View;
import android.widget.EditText;

import galvorix.magi.network.http.HttpTransException;
import galvorix.magi.task.Task;
import galvorix.magi.task.TaskHandle;
import galvorix.magi.task.TaskIndicator;

import org.melneren.wow.client.UserInfo;
import org.melneren.wow.client.WowRsp;
import org.melneren.wow.toolbox.Tools;

public class ActivitySendApply extends ActivityBase implements View.OnClickListener {

	public static final String ExtraNewNick = "nick";

	private EditText editNick;

	/**
	 * This request code ties the contact-picker launch to its result in onActivityResult.
	 */
	private int REQUEST_CONTACT = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		UserInfo info = getClient().getLoginUser();
		if (info == null) {
			finish();
		} else {
			setContentView(R.layout.activity_send_apply);

			editNick = (EditText) findViewById(R.id.edit_nick);
			CharSequence text = editNick.getText();
			// The cursor is moved to the end of any text already in the field.
			if (text instanceof Spannable) {
				Spannable spanText = (Spannable) text;
				Selection.setSelection(spanText, text.length());
			}
			findViewById(R.id.btn_commit).setOnClickListener(this);
			findViewById(R.id.btn_showmail).setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_commit) {
			String mobile = editNick.getText().toString();
			if (mobile == null || mobile.isEmpty()) {
				toast("号码不能为空");
			} else {
				hideSoftInput();
				AddFriend task = new AddFriend();
				// The number is stored on the task before it is arranged, since perform reads it.
				task.mobile = mobile;
				TaskHandle handle = getManager().arrange(task);
				handle.addCallback(task);
				handle.pullTrigger();

				// Progress is cleared only in AddFriend.onCallback.
				setInProgress(true, true);
			}
		} else if (id == R.id.txt_left) {
			finish();
		} else if (id == R.id.btn_showmail) {
			Intent callPeople = new Intent();
			callPeople.setAction(Intent.ACTION_PICK);
			callPeople.setData(ContactsContract.Contacts.CONTENT_URI);
			startActivityForResult(callPeople, REQUEST_CONTACT);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CONTACT && resultCode == RESULT_OK
				&& data != null) {
			Uri result = data.getData();
			// The last path segment of the picked contact's URI is used as the contact id for the
			// phone lookup.
			String contactId = result.getLastPathSegment();
			String phones=Tools.getInputMobile(getPhoneContacts(contactId));
			// Dashes and spaces are stripped from a non-empty result. For example, "12-34 56"
			// becomes "123456".
			if (phones!=null&&phones.length()>0) {
				phones = phones.replaceAll("-", "");
				phones = phones.replaceAll(" ", "");
			}
			editNick.setText(phones);
		}
	}

	private String getPhoneContacts(String contactId) {
		String phone = "";
		ContentResolver cr = ActivitySendApply.this.getContentResolver();
		Cursor cursor = cr.query(
				ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
		// The phone query runs once for each row of the contacts table, always for the same
		// contactId. The last number read is kept, and "" is returned when the contact has none.
		while (cursor.moveToNext()) {
			Cursor cursorPhone = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					null, "contact_id=?", new String[] { contactId }, null);
			while (cursorPhone.moveToNext()) {
				phone = cursorPhone
						.getString(cursorPhone
								.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
			}
			cursorPhone.close();
		}
		cursor.close();
		return phone;
	}

	private class AddFriend implements Task<WowRsp>,
			galvorix.magi.task.Callback<WowRsp> {

		private String mobile;

		@Override
		public WowRsp perform(TaskIndicator ti) {
			WowRsp result = null;
			try {
				result = getClient().AddFriend(mobile);
			} catch (HttpTransException e) {
				ti.report(e, getExceptionCallback());
			}
			return result;
		}

		@Override
		public void onCallback(WowRsp result) {
			// Progress is cleared before any result check. A null result shows nothing further.
			setInProgress(false, false);
			if (result != null) {
				// Status 0 shows the server message and closes the screen. Any other status shows
				// the message and stays open so the number can be edited.
				if (result.status() == 0) {
					toast(result.info());
					finish();
				} else {
					toast(result.info());
				}
			}
		}

	}
}
