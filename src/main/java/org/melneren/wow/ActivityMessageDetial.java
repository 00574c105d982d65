/*
 * Shows a single message: the "id" extra is fetched through MsgInfoTask on the task manager, then
 * onCallback fills the title and time and renders the HTML body in a WebView. A missing or
 * negative id closes the screen before any layout is set.
 */
package org.melneren.wow;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.TextView;

import galvorix.magi.network.http.HttpTransException;
import galvorix.magi.task.Callback;
import galvorix.magi.task.Task;
import galvorix.magi.task.TaskHandle;
import galvorix.magi.task.TaskIndicator;

import org.melneren.wow.client.MessageItem;
import org.melneren.wow.client.WowRsp;
import org.json.JSONException;

public class ActivityMessageDetial extends ActivityBase implements Callback<WowRsp>{
	private TextView sender;
	private TextView time;
	private TextView title;
	private WebView content;
	private TextView center;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The -1 default marks a missing id.
		int id = getIntent().getIntExtra("id", -1);
		if(id<0){
			finish();
		}else{
			setContentView(R.layout.activity_message_detail);
			initview();
			// "hasRead" defaults to true when absent and is passed to getMessageInfo along with
			// the id.
			TaskHandle handle = getManager().arrange(new MsgInfoTask(id,getIntent().getBooleanExtra("hasRead", true)));
			handle.addCallback(this);
			handle.pullTrigger();
			setInProgress(true, true);
		}
	}

	private void initview() {
		content = (WebView) findViewById(R.id.txt_content);
		sender = (TextView) findViewById(R.id.txt_sender);
		time = (TextView) findViewById(R.id.txt_msgtime);
		title = (TextView) findViewById(R.id.txt_msgtitle);
		center = (TextView) findViewById(R.id.txt_center);
		// The title bar text is fixed for this screen.
		center.setText("消息内容");
		TextView leftTextView = (TextView) findViewById(R.id.txt_left);
		leftTextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void onCallback(WowRsp rsp) {
		// Progress ends for every result, including null from a failed task.
		setInProgress(false, false);
		if(rsp!=null){
			if(rsp.status()==0){
				MessageItem result = rsp.tryGetData(MessageItem.class);
				if(result!=null){
					title.setText(result.title);
					time.setText(result.addTime);
					content.getSettings().setDefaultTextEncodingName("UTF-8");
					// The charset is given as the encoding so non-ASCII HTML renders correctly.
					content.loadDataWithBaseURL(null, result.content, "text/html", "UTF-8", null);
				}else{
					// A successful reply without message data hides the body view.
					content.setVisibility(View.GONE);
				}
			}else{
				// A non-zero status shows the server message as a toast.
				toast(rsp.info());
			}
		}
	}

	private class MsgInfoTask implements Task<WowRsp>{
		private int id;
		private boolean hasRead;

		MsgInfoTask(int id, boolean hasRead){
			this.id = id;
			this.hasRead = hasRead;
		}
		
		@Override
		public WowRsp perform(TaskIndicator indicator) {
			try {
				return getClient().getMessageInfo(id,hasRead,indicator);
			} catch (JSONException e) {
				// JSON errors are only logged; both catch paths fall through to return null.
				e.printStackTrace();
			} catch (HttpTransException e) {
				indicator.report(e, getExceptionCallback());
			}
			return null;
		}
		
	}

}
