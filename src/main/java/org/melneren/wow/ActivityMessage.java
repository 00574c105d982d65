/*
 * Shows the signed-in user's messages in a pull-to-refresh list, and lets the user open, mark read
 * and delete them. MsgTask fetches one page of 8 messages and turns each MessageItem into a
 * String[] row. It then puts those rows in place of the response data, so the superclass receives
 * rows rather than raw items. A tap opens the detail screen and marks the row read. A long-press
 * with confirmation, or a row's delete icon, runs DelMessages, which removes the row once the
 * server reports success. The static icon list is shared with MessageAdapter, and the title-bar
 * toggle shows or hides every icon in it.
 */
package org.melneren.wow;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import galvorix.magi.network.http.HttpTransException;
import galvorix.magi.task.Task;
import galvorix.magi.task.TaskHandle;
import galvorix.magi.task.TaskIndicator;
import galvorix.magi.utils.DataWithCode;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.melneren.wow.client.MessageItem;
import org.melneren.wow.client.WowClient;
import org.melneren.wow.client.WowRsp;
import org.melneren.wow.widget.ListAdapter;

/**
 * Rows are String[] in the index layout documented inside MsgTask.perform, and every index used in
 * this class follows that layout.
 */
public class ActivityMessage extends ActivityPullList<String[]> implements
		galvorix.magi.task.Callback<WowRsp>, AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {

	/**
	 * Non-null only while a page request is pending. onPullUpToRefresh checks it, so only one load
	 * runs at a time, and onDestroy cancels it.
	 */
	private TaskHandle msgHandle;
	private MessageAdapter adapter;

	/**
	 * Static and shared by every instance. MessageAdapter.getView adds each row's delete icon once,
	 * and onDestroy removes this activity's icons. The edit toggle in onClick shows or hides every entry.
	 */
	public static ArrayList<ImageView> list = new ArrayList<ImageView>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pull_list);
		setEmptyNotifyStr(getString(R.string.no_message));
		setTitleName(getString(R.string.wode_message));
		TextView txut_right = (TextView) findViewById(R.id.txt_right);
		txut_right.setText("编辑");
		txut_right.setOnClickListener(this);
		TextView txt_left = (TextView) findViewById(R.id.txt_left);
		txt_left.setOnClickListener(this);
		findViewById(R.id.cancle).setOnClickListener(this);
		findViewById(R.id.delete).setOnClickListener(this);
		adapter = new MessageAdapter(getLayoutInflater(), this);
		initPullList(adapter);
		getPullList().setRefreshing(true);
		getPullList().setOnItemClickListener(this);
		getPullList().getRefreshableView().setOnItemLongClickListener(this);
	}

	@Override
	public void onCallback(WowRsp result) {
		// Cleared first so that the next pull-up can arrange a new page request.
		msgHandle = null;
		super.onCallback(result);
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		if (msgHandle == null) {
			// The page number from getNextPage is captured when the task is built, so it is fixed
			// at the moment the request is arranged.
			msgHandle = getManager()
					.arrange(new MsgTask(this, getNextPage()));
			msgHandle.addCallback(this);
			msgHandle.pullTrigger();
		}
	}

	@Override
	protected void onDestroy() {
		if (msgHandle != null)
			msgHandle.cancel();
		// Without this, the static list would keep icons from destroyed activities, and the edit
		// toggle would keep changing their views.
		for (Iterator<ImageView> it = list.iterator(); it.hasNext();) {
			if (it.next().getContext() == this)
				it.remove();
		}
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// List positions here run one above adapter indexes, so position 1 reads row 0. item[6] is
		// the message id that the detail screen receives.
		final String[] item = getAdapter().getItem(position - 1);
		Intent intent = new Intent();
		intent.setClass(this, ActivityMessageDetial.class);
		Bundle b = new Bundle();
		b.putInt("id", Integer.parseInt(item[6]));
		intent.putExtras(b);
		// The unread counter drops when an unread message is opened and is clamped so it never goes below zero.
		if ("0".equals(item[2]))
			getClient().getLoginUser().message_notread = getClient()
					.getLoginUser().message_notread - 1;
		if (getClient().getLoginUser().message_notread < 0) {
			getClient().getLoginUser().message_notread = 0;
		}
		// The flag is written into the row itself, so the rebound view drops the bold style and
		// the unread drawable.
		item[2] = "1";
		getAdapter().notifyDataSetChanged();
		startActivity(intent);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			final int position, long id) {
		// Only the positive button deletes. Other buttons close the dialog without changing
		// anything.
		getNotifier().show("是否确认删除该条消息",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							int p = position;
							ArrayList<String> list = new ArrayList<String>();
							// The position is stored as text, just as the row's delete icon does,
							// and DelMessages.onCallback subtracts 1 to reach the adapter index.
							list.add(p + "");
							String[] item = getAdapter().getItem(
									p - 1);
							DelMessages task = new DelMessages(item[6], list);
							TaskHandle handle = getManager().arrange(task);
							handle.addCallback(task);
							handle.pullTrigger();
						}
					}
				});

		return true;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.txt_right) {
			TextView txut_right = (TextView) findViewById(R.id.txt_right);
			// The current label decides the direction. The first label shows every registered
			// delete icon and switches to the second. The second hides them with GONE, so they
			// take no space, and switches back.
			if (txut_right.getText().equals("编辑")) {
				txut_right.setText("完成");
				for (ImageView view : list) {
					view.setVisibility(View.VISIBLE);
				}
			} else if (txut_right.getText().equals("完成")) {
				txut_right.setText("编辑");
				for (ImageView view : list) {
					view.setVisibility(View.GONE);
				}
			}
		}
		if (v.getId() == R.id.txt_left) {
			this.finish();
		}
	}

	/**
	 * Called by MessageAdapter's delete icons. ids is the message id sent to the server, and list
	 * holds list positions (adapter index plus 1) of the rows to drop on success.
	 */
	public void delMessage(String ids, ArrayList<String> list) {
		DelMessages task = new DelMessages(ids, list);
		TaskHandle handle = getManager().arrange(task);
		handle.addCallback(task);
		handle.pullTrigger();
	}

	/**
	 * Serves as both the task and its own callback: perform sends the delete request, and
	 * onCallback updates the list with the result.
	 */
	private class DelMessages implements Task<Object>,
			galvorix.magi.task.Callback<WowRsp> {
		private String ids;
		private ArrayList<String> list = null;

		public DelMessages(String ids, ArrayList<String> list) {
			this.ids = ids;
			this.list = list;
		}

		@Override
		public WowRsp perform(TaskIndicator indicator) {
			WowRsp result = null;
			try {
				// On HttpTransException the error is reported and null is returned.
				result = getClient().DeleteMessage(ids, 0, 0, 2, indicator);
			} catch (HttpTransException e) {
				indicator.report(e, getExceptionCallback());
			}
			return result;
		}

		@Override
		public void onCallback(WowRsp result) {
			// Rows are removed only when status is 0; the server's info text is toasted either
			// way. For example, list ["3"] removes adapter row 2.
			if (result.status() == 0) {
				for (int i = 0; i < list.size(); i++) {
					int p = Integer.parseInt(list.get(i));
					getAdapter().deleteItem(p - 1);
					getAdapter().notifyDataSetChanged();
				}
				toast(result.info());
			} else {
				toast(result.info());
			}
		}

	}

	/**
	 * Static, so it holds only the client, the page and the exception callback taken from the
	 * activity at construction, not the activity itself.
	 */
	private static class MsgTask implements Task<WowRsp> {
		private WowClient client;
		private int page;
		private ActivityBase.ExceptionCallback ec;

		MsgTask(ActivityBase act, int mPage) {
			client = act.getClient();
			ec = act.getExceptionCallback();
			page = mPage;
		}

		@Override
		public WowRsp perform(TaskIndicator indicator) {
			try {
				// Requests the given page with 8 messages per page.
				final WowRsp result = client.getMessageList(page, 8, 2, 0, 0, indicator);
				if (result.status() == 0) {
					DataWithCode dwc = result
							.tryGetData(DataWithCode.class);
					List<MessageItem> msgs = dwc.tryToGet(List.class);
					List<String[]> message = new ArrayList<String[]>(
							msgs.size());
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
					for (MessageItem msg : msgs) {
						// Row layout used by every index in this file: 0 content, 1 date as
						// the client formats it, or null, 2 read flag, 3 title, 4 type, 5 sender nick, 6 id.
						message.add(new String[] {
								msg.content,
								msg.addTime == null ? null : msg.addTime, msg.hasRead ? "1" : "0",
								msg.title, msg.type, msg.sendNick, String.valueOf(msg.id) });
					}
					// 覆盖一下数据
					dwc.data = message;
				}
				// A non-zero status is returned with its data unchanged. A transport error is
				// reported and null is returned.
				return result;
			} catch (HttpTransException exceptionCallback) {
				indicator.report(exceptionCallback, ec);
			}
			return null;
		}
	}

	static class MessageAdapter extends ListAdapter<String[]> {
		private LayoutInflater inflater;
		Context context;

		MessageAdapter(LayoutInflater mInflater, Context context) {
			this.inflater = mInflater;
			this.context = context;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			final String[] msg = getItem(position);
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.layout_message_item,
						parent, false);
			}

			TextView txt;
			txt = (TextView) convertView.findViewById(R.id.txt_msg_title);
			final ImageView del = (ImageView) convertView
					.findViewById(R.id.img_delete);
			// Recycled views pass through here many times, so the contains check keeps each icon
			// only once in the static list.
			if (!ActivityMessage.list.contains(del))
				ActivityMessage.list.add(del);
			// The icon sends the list position (index plus 1), which DelMessages turns back into
			// an adapter index.
			final int p = position + 1;
			// The listener is set again on every bind, so a recycled view deletes the row it
			// currently shows.
			del.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ArrayList<String> list = new ArrayList<String>();
					list.add(p + "");
					((ActivityMessage) context).delMessage(msg[6], list);
				}
			});
			// Styling applies only to a non-empty title. Unread rows (flag "0") get bold black
			// text and one drawable, and read rows get normal gray text and another.
			if (msg[3] != null && msg[3].length() > 0) {
				if (msg[2].equals("0")) {
					txt.getPaint().setFakeBoldText(true);
					txt.setTextColor(inflater.getContext().getResources().getColor(R.color.TextColorBlack));
                    Drawable img_point_on = inflater.getContext().getResources().getDrawable(R.drawable.banner_selected);
                    // setCompoundDrawables draws with the drawable's own bounds, so the bounds are
                    // first set to its minimum size.
                    img_point_on.setBounds(0,0,img_point_on.getMinimumWidth(),img_point_on.getMinimumHeight());
                    txt.setCompoundDrawables(img_point_on, null, null,null);
				} else {
					txt.getPaint().setFakeBoldText(false);
					txt.setTextColor(inflater.getContext().getResources().getColor(R.color.main_gray));
                    Drawable img_point_on = inflater.getContext().getResources().getDrawable(R.drawable.banner_normal);
                    img_point_on.setBounds(0,0,img_point_on.getMinimumWidth(),img_point_on.getMinimumHeight());
                    txt.setCompoundDrawables(img_point_on, null, null,null);
				}
				// A literal "null" from the server is shown as empty text, and the cleaned value
				// is written back into the row.
				msg[3] = msg[3].equals("null") ? "" : msg[3];
				String titleString = msg[3];
				// Types "0", "1" and "2" each add their own bracketed prefix. Any other type shows
				// the bare title.
				if (msg[4].equals("0")) {
					titleString = "【私人】" + msg[3];
				} else if (msg[4].equals("1")) {
					titleString = "【系统】" + msg[3];
				} else if (msg[4].equals("2")) {
					titleString = "【公告】" + msg[3];
				}
				txt.setText(titleString);
			}

			if (msg[1] != null) {
				txt = (TextView) convertView.findViewById(R.id.txt_msg_time);
				txt.setText(msg[1]);
			}
			// Content styling follows the same read flag as the title, without the drawable.
			if (msg[0] != null) {
				txt = (TextView) convertView.findViewById(R.id.txt_msg_content);
				if (msg[2].equals("0")) {
					txt.getPaint().setFakeBoldText(true);
					txt.setTextColor(inflater.getContext().getResources().getColor(R.color.TextColorBlack));
				} else {
					txt.getPaint().setFakeBoldText(false);
					txt.setTextColor(inflater.getContext().getResources().getColor(R.color.main_gray));
				}
				txt.setText(msg[0].equals("null") ? "" : msg[0]);
			}
			return convertView;
		}
	}

}
