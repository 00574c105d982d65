/*
 * Shows a message list that pages in from the server on pull-up, with a header for the newest
 * message and an unread marker. Every request is a GetMessageList task run by the activity's task
 * manager. The two one-row requests made at creation are their own callbacks and only touch the
 * header. Rows stay bold and black until read, then turn gray. A tap marks a row read and opens
 * the detail screen, and a long press confirms and then sends a DelMessages task.
 */
package org.melneren.wow;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import galvorix.magi.network.http.HttpTransException;
import galvorix.magi.task.Callback;
import galvorix.magi.task.Task;
import galvorix.magi.task.TaskHandle;
import galvorix.magi.task.TaskIndicator;
import galvorix.magi.utils.DataWithCode;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.melneren.wow.client.MessageItem;
import org.melneren.wow.client.WowClient;
import org.melneren.wow.client.WowRsp;
import org.melneren.wow.widget.ListAdapter;
import org.melneren.wow.widget.NotifyDialog;

public class ActivityMessageList extends
		ActivityPullList<MessageItem> implements View.OnClickListener, AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {

	public final static int Extra_MessageTypeSys = 1;
	public final static int Extra_MessageTypeBroad = 2;
	public final static int Extra_IsReadA = 0;
	public final static int Extra_IsReadB = 1;
	public final static int Extra_IsReadC = 2;
	public final static int Extra_IsSign = 1;
	public final static int Extra_IsNotSign = 0;
	/**
	 * Opaque gray for the title and content of read rows, used both in getView and when a tap
	 * marks a row read.
	 */
	private final static int COLOR_GRAY = 0xff888888;
	
	private AdapterMessageList 	adapter;
	private TextView txt_title;
	private TextView txt_time;
	private NotifyDialog mDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_messagelist);
		
		adapter = new AdapterMessageList(this);
		
		findViewById(R.id.txt_left).setOnClickListener(this);
		findViewById(R.id.layout_sysmessage).setOnClickListener(this);
		
		((TextView)findViewById(R.id.txt_center)).setText("消息中心");
		
		initPullList(adapter);
		
		txt_title = (TextView) findViewById(R.id.txt_messagetitle);
		txt_time = (TextView) findViewById(R.id.txt_messagetime);
		
		//获取未读消息
		GetMessageList task = new GetMessageList(getNextPage(), 1, 1, 2, 0);
		// The task is its own callback, so its isread 2 branch sets the unread marker instead of
		// feeding the list.
		TaskHandle handle = getManager().arrange(task);
		handle.addCallback(task);
		handle.pullTrigger();


		//获取最新消息
		task = new GetMessageList(getNextPage(), 1, 1, 0, 0);
		// The local is reused for a second one-row request with isread 0. Its callback fills the
		// header from the first item, or shows today's date when nothing comes back.
		handle = getManager().arrange(task);
		handle.addCallback(task);
		handle.pullTrigger();
		
		getPullList().setOnItemClickListener(this);
		getPullList().getRefreshableView().setOnItemLongClickListener(this);
		getPullList().getRefreshableView().setVerticalScrollBarEnabled(false);
		getPullList().setRefreshing();
		
		
	}
	
	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		// List pages ask for 8 rows of type 2. The activity itself is the callback, so the header
		// branches in GetMessageList.onCallback never run for them.
		Task task = new GetMessageList(getNextPage(),8, 2, 0, 0);
		TaskHandle handle = getManager().arrange(task);	
		handle.addCallback(this);
		handle.pullTrigger();
	}
	
	
	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.txt_left:
			finish();
			break;
		case R.id.layout_sysmessage:
			startActivity(new Intent(this, ActivitySysMessageList.class));
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The list position is one ahead of the adapter index, so a tap reported at position 1
		// reads adapter item 0.
		MessageItem item=adapter.getItem(position-1);
		Intent intent=new Intent(this,ActivityMessageDetial.class);
		// The extra is written before the flag changes, so it carries the read state from before
		// this tap.
		intent.putExtra("hasRead", item.hasRead);
		if(!item.hasRead)
		{
			// Marks the item read in memory and restyles the tapped row through its holder,
			// matching getView's read styling, so the row changes without rebuilding the list.
			item.hasRead=true;
			ViewHolder holder=(ViewHolder) view.getTag();
			holder.title.getPaint().setFakeBoldText(false);
			holder.title.setTextColor(COLOR_GRAY);
			holder.title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.banner_normal, 0, 0, 0);
			holder.content.getPaint().setFakeBoldText(false);
			holder.content.setTextColor(COLOR_GRAY);
		}
		intent.putExtra("id", item.id);
		startActivity(intent);
	}
	private static class ViewHolder {
		TextView title;
		TextView content;
		TextView time;
		CheckBox check;
	}
	private static class AdapterMessageList extends 
		ListAdapter<MessageItem> {
		private LayoutInflater inflater;

		AdapterMessageList(ActivityMessageList ac) {
			inflater = ac.getLayoutInflater();
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ViewHolder holder = null;
			if (view == null) {
				view = inflater.inflate(R.layout.layout_message_item, parent,
						false);
				holder = new ViewHolder();
				view.setTag(holder);
				holder.title = (TextView) view.findViewById(R.id.txt_msg_title);
				holder.content = (TextView) view.findViewById(R.id.txt_msg_content);
				holder.time=(TextView) view.findViewById(R.id.txt_msg_time);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			MessageItem item = getItem(position);
			holder.title.setText(item.title);
			holder.content.setText(item.content);
			holder.time.setText(item.addTime);
			if(item.hasRead)
			{
				holder.title.getPaint().setFakeBoldText(false);
				holder.title.setTextColor(COLOR_GRAY);
				holder.title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.banner_normal, 0, 0, 0);
				holder.content.getPaint().setFakeBoldText(false);
				holder.content.setTextColor(COLOR_GRAY);
			}
			else
			{
				holder.title.getPaint().setFakeBoldText(true);
				holder.title.setTextColor(Color.BLACK);
				holder.title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.banner_selected, 0, 0, 0);
				holder.content.getPaint().setFakeBoldText(true);
				holder.content.setTextColor(Color.BLACK);
			}
			return view;
		}

	}
	
	private class GetMessageList implements Task<WowRsp>,Callback<WowRsp>{

		private int page;
		private int rows;
		private int type;
		private int isread;
		private int isall;
		public GetMessageList(int page, int rows, int type,int isread, int isall) {
			this.page = page;
			this.rows = rows;
			this.type = type;
			this.isread = isread;
			this.isall = isall;
		}

		@Override
		public  WowRsp perform(TaskIndicator indicator) {
			WowRsp rsp = null;
			try {
				WowClient client = getClient();
				rsp = client.getMessageList(page, rows, type, isread, isall,indicator);
			} catch (HttpTransException e) {
				indicator.report(e, getExceptionCallback());
			}
			return rsp;
		}

		@SuppressWarnings("unchecked")
		@Override
		public void onCallback(WowRsp rsp)
		{
			// A null response, which perform returns after reporting a transfer error, or a
			// nonzero status leaves the header and marker unchanged.
			if(rsp!=null && rsp.status()==0)
			{
				DataWithCode res=rsp.tryGetData(DataWithCode.class);
				List<MessageItem> items=res.tryToGet(List.class);
				// The isread value picks the branch. With 0 the header comes from the newest item,
				// with 2 the marker shows only if at least one item came back, and any other value
				// is ignored.
				if(isread==0)
				{
					if(items!=null && items.size()>0)
					{
						MessageItem item=items.get(0);
						txt_title.setText(item.title);
						txt_time.setText(item.addTime);
					}
					else
					{
						SimpleDateFormat sdf=new SimpleDateFormat("yyyy/MM/dd");
						txt_time.setText(sdf.format(new Date().getTime()));
					}
				}
				else if(isread==2)
				{
					if(items!=null && items.size()>0) //有未读信息
					{
						findViewById(R.id.message_isread).setVisibility(View.VISIBLE);
					}
					else
					{
						findViewById(R.id.message_isread).setVisibility(View.GONE);
					}
				}
			}			
		}
		
		
		
	}
	
	/**
	 * Asks before deleting the row at adapter index pos. The dialog is built once and reused, and
	 * a request while it is showing is dropped so dialogs never stack.
	 */
	public void Notify(final int pos)
	{
		if(mDialog==null)
			mDialog=new NotifyDialog(this);
		else if(mDialog.isShowing())
			return;
		
		mDialog.show("确定删除本条广播", null, R.string.confirm, R.string.cancel, 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (which==DialogInterface.BUTTON_POSITIVE) {
							MessageItem item=adapter.getItem(pos);
							DelMessages task=new DelMessages();
							// The count sent with the delete is 1 for an unread item and 0 for a
							// read one.
							task.id=String.valueOf(item.id);
							if(item.hasRead)
								task.count=0;
							else
								task.count=1;
							TaskHandle handle = getManager().arrange(task);			
							handle.addCallback(task);
							handle.pullTrigger();
						}
						else if(which==DialogInterface.BUTTON_NEGATIVE){
							mDialog.dismiss();
						}
					}
				});
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Uses the same one-position shift as onItemClick. Returning true consumes the long press,
		// so no item click follows.
		Notify(position-1);
		return true;
	}
	
	private class DelMessages implements Task<Object>,Callback<WowRsp>{
		
		private String id;       //消息主键
		private int count;
		
		@Override
		public Object perform(TaskIndicator indicator) {
			WowRsp rsp=null;
			try {
				rsp=getClient().DeleteMessage(id, count,0,2,indicator);
			} catch (HttpTransException e) {
				indicator.report(e,getExceptionCallback());
			}
			return rsp;
		}

		@Override
		public void onCallback(WowRsp rsp) {
			if(rsp!=null && rsp.status()==0)
			{
				getPullList().setRefreshing();
			}
		}
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Hides the unread marker each time the screen returns. Only the unread request made in
		// onCreate ever shows it.
		findViewById(R.id.message_isread).setVisibility(View.GONE);
	}

}
