/*
 * Each control writes straight to the client. The wifi checkbox saves on every change, while
 * clearing the cache and logging out run on a worker with the progress state turned on. Their
 * callbacks turn it off and then refresh or close the screen. Logout is offered only when a user
 * is logged in.
 */
package org.melneren.wow;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import galvorix.magi.task.Callback;
import galvorix.magi.task.Task;
import galvorix.magi.task.TaskHandle;
import galvorix.magi.task.TaskIndicator;

/**
 * Settings: images only on wifi, the image cache, feedback, about and log out.
 */
public class ActivitySettings extends ActivityBase implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {
	private TextView txtCacheSize;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		findViewById(R.id.txt_left).setOnClickListener(this);
		((TextView) findViewById(R.id.txt_center)).setText("设置");

		CheckBox wifi = (CheckBox) findViewById(R.id.chk_only_wifi);
		// The checked state is set before the listener is attached, so the stored value isn't
		// written back on start.
		wifi.setChecked(getClient().isOnlyDownInWifi());
		wifi.setOnCheckedChangeListener(this);

		txtCacheSize = (TextView) findViewById(R.id.txt_cache_size);
		showCacheSize();
		findViewById(R.id.layout_clear_cache).setOnClickListener(this);
		findViewById(R.id.txt_feedback).setOnClickListener(this);
		findViewById(R.id.txt_about).setOnClickListener(this);

		View logout = findViewById(R.id.btn_logout);
		if (getClient().getLoginUser() != null) {
			logout.setOnClickListener(this);
		} else {
			logout.setVisibility(View.GONE);
		}
	}

	private void showCacheSize() {
		// formatFileSize turns the client's byte count into a short localized size such as KB or
		// MB.
		txtCacheSize.setText(Formatter.formatFileSize(this, getClient().getCacheSize()));
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		getClient().setOnlyDownInWifi(isChecked);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.txt_left) {
			finish();
		} else if (id == R.id.layout_clear_cache) {
			ClearCache task = new ClearCache();
			// One object serves as both the task and its callback.
			arrange(task, task);
		} else if (id == R.id.txt_feedback) {
			Intent intent = new Intent(this, ActivityWebView.class);
			intent.putExtra(ActivityWebView.ExtraTitle, getString(R.string.feedback));
			intent.putExtra(ActivityWebView.ExtraURLStr, getClient().getFeedbackURL());
			startActivity(intent);
		} else if (id == R.id.txt_about) {
			startActivity(new Intent(this, ActivityAboutUs.class));
		} else if (id == R.id.btn_logout) {
			Logout task = new Logout();
			arrange(task, task);
		}
	}

	/**
	 * No handle is kept, so nothing on this screen cancels these tasks.
	 */
	private void arrange(Task<Object> task, Callback<Object> callback) {
		// Turned off again in each task's callback.
		setInProgress(true, false);
		TaskHandle handle = getManager().arrange(task);
		handle.addCallback(callback);
		handle.pullTrigger();
	}

	/** Deletes the image files on a worker, then shows the new size. */
	private class ClearCache implements Task<Object>, Callback<Object> {
		@Override
		public Object perform(TaskIndicator indicator) {
			// Runs on a worker; the size shown is read again only after this returns.
			getClient().clealCache();
			return null;
		}

		@Override
		public void onCallback(Object data) {
			setInProgress(false, false);
			showCacheSize();
			toast("缓存已清除");
		}
	}

	/** logout deletes the stored login on a worker; its broadcast updates the main screen. */
	private class Logout implements Task<Object>, Callback<Object> {
		@Override
		public Object perform(TaskIndicator indicator) {
			getClient().logout();
			return null;
		}

		@Override
		public void onCallback(Object data) {
			setInProgress(false, false);
			// Settings closes only once logout has returned.
			finish();
		}
	}
}
