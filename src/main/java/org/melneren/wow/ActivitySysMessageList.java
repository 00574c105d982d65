/*
 * Shows a pull-to-refresh list of system messages and lets the user clear all of them.
 * GetMessageList tasks fetch pages from the activity's task manager, once from onCreate and again
 * on each pull-up. A confirmed clear queues DelMessages, and its success starts a fresh list
 * refresh. AdapterMessageList draws each MessageItem into a recycled row that holds title, content
 * and time views.
 */
package org.melneren.wow;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import galvorix.magi.network.http.HttpTransException;
import galvorix.magi.task.Callback;
import galvorix.magi.task.Task;
import galvorix.magi.task.TaskHandle;
import galvorix.magi.task.TaskIndicator;

import org.melneren.wow.client.MessageItem;
import org.melneren.wow.client.WowClient;
import org.melneren.wow.client.WowRsp;
import org.melneren.wow.widget.ListAdapter;
import org.melneren.wow.widget.NotifyDialog;

public class ActivitySysMessageList extends ActivityPullList<MessageItem>
		implements View.OnClickListener {

	public static final int Extra_MessageTypeSys = 1;
	public static final int Extra_MessageTypeBroad = 2;

	public static final int Extra_IsReadA = 0;
	public static final int Extra_IsReadB = 1;
	public static final int Extra_IsReadC = 2;

	public static final int Extra_IsSign = 1;
	public static final int Extra_IsNotSign = 0;

	private NotifyDialog mDialog;
	private static final int COLOR_GRAY = 0xFF888888;

	private AdapterMessageList adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pull_list);

		// Created before initPullList so the same adapter instance can be handed to the pull list
		// below.
		adapter = new AdapterMessageList(this);
		findViewById(R.id.txt_left).setOnClickListener(this);
		TextView txt = (TextView) findViewById(R.id.txt_center);
		txt.setText("系统消息");
		txt = (TextView) findViewById(R.id.txt_right);
		txt.setText("清除");
		txt.setTextSize(14);
		txt.setOnClickListener(this);

		// Initial request for 8 rows. The task is its own callback, and that callback only reads
		// the status, so rows from this call are not put into the adapter here.
		GetMessageList task = new GetMessageList(getNextPage(), 8,
				Extra_MessageTypeSys, Extra_IsNotSign, Extra_IsReadB);
		TaskHandle handle = getManager().arrange(task);
		handle.addCallback(task);
		handle.pullTrigger();

		// Wires the adapter into the pull list before setRefreshing, which needs the list to
		// exist.
		initPullList(adapter);
		getPullList().setOnClickListener(this);
		getPullList().getRefreshableView()
				.setVerticalScrollBarEnabled(false);
		getPullList().setRefreshing();
	}

	/**
	 * Each pull-up takes the page number from getNextPage() and asks for 8 more rows. The callback
	 * is the activity itself, through the Callback it gets from ActivityPullList, so the rows are
	 * handled there and not in GetMessageList.
	 */
	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		GetMessageList task = new GetMessageList(getNextPage(), 8,
				Extra_MessageTypeSys, Extra_IsNotSign, Extra_IsReadA);
		TaskHandle handle = getManager().arrange(task);
		handle.addCallback(this);
		handle.pullTrigger();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.txt_left:
			finish();
			break;
		case R.id.txt_right:
			Notify();
			break;

		}
	}

	/**
	 * The dialog is created once and then reused. If it is already on screen the method returns,
	 * so repeated taps do not show it again.
	 */
	public void Notify() {
		if (mDialog == null)
			mDialog = new NotifyDialog(this);
		else if (mDialog.isShowing())
			return;

		mDialog.show("删除所有信息以后不可恢复，确认清除所有系统消息?", null, R.string.confirm,
				R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						// Confirm queues a DelMessages task that is also its own callback, so the
						// list refresh happens only after the server replies.
						case DialogInterface.BUTTON_POSITIVE:
							DelMessages task = new DelMessages();
							task.id = "";
							TaskHandle handle = getManager().arrange(task);
							handle.addCallback(task);
							handle.pullTrigger();
							break;
						// The negative button dismisses the dialog explicitly so the reused
						// instance is hidden before the next Notify call.
						case DialogInterface.BUTTON_NEGATIVE:
							mDialog.dismiss();
							break;
						}
					}
				});
	}

	/**
	 * The five constructor arguments are stored in order and passed in that same order to
	 * getMessageList. On an HttpTransException, perform reports the error through the indicator
	 * and returns null, so callbacks must handle a null result.
	 */
	private class GetMessageList implements Task<WowRsp>,
			Callback<WowRsp> {

		private int page, rows;
		private int type, isread, isall;

		public GetMessageList(int page, int rows, int type, int isread,
				int isall) {
			this.page = page;
			this.rows = rows;
			this.type = type;
			this.isread = isread;
			this.isall = isall;
		}

		@Override
		public WowRsp perform(TaskIndicator indicator) {
			WowRsp base = null;
			try {
				WowClient client = getClient();
				base = client.getMessageList(page, rows, type, isread, isall,
						indicator);
			} catch (HttpTransException e) {
				indicator.report(e, getExceptionCallback());
			}

			return base;
		}

		@Override
		public void onCallback(WowRsp result) {

			if (result != null) {
				result.status();
			}
		}
	}

	/**
	 * Deletes system messages in one request and refreshes the list when the server accepts it.
	 */
	private class DelMessages implements Task<Object>,
			Callback<WowRsp> {
		private String id;

		public DelMessages() {
		}

		@Override
		public WowRsp perform(TaskIndicator indicator) {
			WowRsp base = null;
			try {
				base = getClient()
						.DeleteMessage(id, Extra_IsNotSign,
								Extra_MessageTypeSys, Extra_IsReadB, indicator);
			} catch (HttpTransException e) {
				indicator.report(e, getExceptionCallback());
			}
			return base;
		}

		/**
		 * Status 0 restarts the pull-list refresh so the emptied list is reloaded. A null result,
		 * meaning the transport failed, or any other status leaves the list as it is.
		 */
		@Override
		public void onCallback(WowRsp result) {
			if (result == null)
				return;
			switch (result.status()) {
			case 0:
				getPullList().setRefreshing();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Caches the three row TextViews so recycled rows skip repeated findViewById lookups.
	 */
	private static class ViewHolder {

		TextView title, content, time;

	}

	private static class AdapterMessageList extends
			ListAdapter<MessageItem> {
		private LayoutInflater inflater;

		AdapterMessageList(ActivitySysMessageList activity) {
			inflater = activity.getLayoutInflater();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new row is inflated against the parent without being attached, so the parent's
			// layout params apply. Its holder is stored as the tag, and a recycled convertView
			// then reuses that holder.
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.layout_sysmessage_item, parent, false);
				holder = new ViewHolder();
				convertView.setTag(holder);
				holder.title = (TextView) convertView
						.findViewById(R.id.txt_msgtitle);
				holder.content = (TextView) convertView
						.findViewById(R.id.txt_msginfo);
				holder.time = (TextView) convertView
						.findViewById(R.id.txt_msgtime);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Binds the item on every call, whether the row is new or recycled, so stale text from
			// a reused row is always overwritten.
			MessageItem message = getItem(position);
			holder.title.setText(message.title);
			holder.content.setText(message.content);
			holder.time.setText(message.addTime);
			return convertView;
		}
	}
}
