/*
 * Shows a share card built from the intent's extras. On tap, it opens the system chooser with a
 * plain-text message and then reports the share to the server on a worker. The handle field stays
 * set while a report is pending, so a second tap sends no second report until the first one's
 * callback clears it.
 */
package org.melneren.wow;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import galvorix.magi.network.http.HttpTransException;
import galvorix.magi.task.Callback;
import galvorix.magi.task.Task;
import galvorix.magi.task.TaskHandle;
import galvorix.magi.task.TaskIndicator;

import org.melneren.wow.client.WowRsp;
import org.melneren.wow.toolbox.ImgFactory;

/**
 * Shares "url" with "name" and "info" through the system chooser. An activity ("isact" 1, int
 * "id") or a user coupon (String "id") is then reported to the server.
 */
public class ActivityShare extends ActivityBase implements View.OnClickListener {
	/**
	 * Non-null while a share report is in flight.
	 */
	private TaskHandle handle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share);
		findViewById(R.id.txt_left).setOnClickListener(this);
		findViewById(R.id.btn_share).setOnClickListener(this);
		String title = getIntent().getStringExtra("title");
		((TextView) findViewById(R.id.txt_center)).setText(title == null ? "分享" : title);
		((TextView) findViewById(R.id.txt_share_name)).setText(getIntent().getStringExtra("name"));
		((TextView) findViewById(R.id.txt_share_info)).setText(getIntent().getStringExtra("info"));
		String logo = getIntent().getStringExtra("logo");
		if (logo != null) {
			ImgFactory.create(getApplicationContext()).display((ImageView) findViewById(R.id.img_share_logo), logo);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.txt_left) {
			finish();
		} else if (v.getId() == R.id.btn_share) {
			Intent send = new Intent(Intent.ACTION_SEND);
			send.setType("text/plain");
			send.putExtra(Intent.EXTRA_SUBJECT, getIntent().getStringExtra("name"));
			send.putExtra(Intent.EXTRA_TEXT, shareText());
			// The chooser is titled with whatever the header shows: the "title" extra or the
			// default.
			startActivity(Intent.createChooser(send, ((TextView) findViewById(R.id.txt_center)).getText()));
			report();
		}
	}

	/** The non-empty ones of name, info and url, one a line; the title when all are missing. */
	private String shareText() {
		StringBuilder text = new StringBuilder();
		for (String key : new String[] { "name", "info", "url" }) {
			String part = getIntent().getStringExtra(key);
			if (part != null && part.length() > 0) {
				// A newline goes only between parts: name "A", a missing info and url "u" give
				// "A\nu".
				text.append(text.length() > 0 ? "\n" : "").append(part);
			}
		}
		return text.length() > 0 ? text.toString() : ((TextView) findViewById(R.id.txt_center)).getText().toString();
	}

	/** Not cancelled when the screen closes, so that the share still counts. */
	private void report() {
		// Read untyped because an activity passes an Integer id and a coupon passes a String.
		final Object id = getIntent().getExtras().get("id");
		final boolean act = getIntent().getIntExtra("isact", 0) == 1;
		// With isact 1, ShareActivity is called; otherwise only a String id goes on, as a coupon.
		if (handle != null || !(act || id instanceof String)) {
			return;
		}
		handle = getManager().arrange(new Task<WowRsp>() {
			@Override
			public WowRsp perform(TaskIndicator indicator) {
				try {
					if (act) {
						return getClient().ShareActivity((Integer) id, null, indicator);
					}
					return getClient().ShareCoupon((String) id, indicator);
				} catch (HttpTransException e) {
					// The error goes to the shared exception callback and null is returned, so the
					// callback below shows nothing.
					indicator.report(e, getExceptionCallback());
				}
				return null;
			}
		});
		handle.addCallback(new Callback<WowRsp>() {
			@Override
			public void onCallback(WowRsp rsp) {
				// Cleared so a later tap can report again.
				handle = null;
				if (rsp != null) {
					toast(rsp.info());
				}
			}
		});
		handle.pullTrigger();
	}
}
