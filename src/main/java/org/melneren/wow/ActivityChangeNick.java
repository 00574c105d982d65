/*
 * Lets the logged-in user edit their nickname and saves it to the server in a background task.
 * onCreate fills the editor with the current nick, or closes the screen at once when nobody is
 * logged in. The right title-bar text saves and the left one closes. A save arranges a ChangeNick
 * task: its perform makes the rename call, and its onCallback, registered as the task's own
 * callback, toasts the server message. On status 0 it returns the new nick to the caller under
 * ExtraNewNick.
 */
package org.melneren.wow;

import android.content.Intent;
import android.os.Bundle;
import android.text.Selection;
import android.text.Spannable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import galvorix.magi.network.http.HttpTransException;
import galvorix.magi.task.Callback;
import galvorix.magi.task.Task;
import galvorix.magi.task.TaskHandle;
import galvorix.magi.task.TaskIndicator;

import org.melneren.wow.client.UserInfo;
import org.melneren.wow.client.WowClient;
import org.melneren.wow.client.WowRsp;

public class ActivityChangeNick extends ActivityBase implements View.OnClickListener{
	/**
	 * Intent extra key under which the saved nick is handed back with RESULT_OK.
	 */
	public static final String ExtraNewNick = "nick";
	private EditText editNick;
	/**
	 * Nick as loaded; a save whose text equals it sends no request.
	 */
	private String oldNick;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		WowClient client = getClient();
		UserInfo user = client.getLoginUser();
		if(null == user){
			// Without a logged-in user there is nothing to rename, so the screen closes before any
			// layout is set.
			finish();
		}else{
			oldNick = user.nickName;
			setContentView(R.layout.activity_change_nick);
			editNick = (EditText)findViewById(R.id.edit_nick);			
			editNick.setText(oldNick);
			// Place the cursor at the end of the current nick
			CharSequence charSeq = editNick.getText();
	        if (charSeq instanceof Spannable) {
	        	Spannable spanText = (Spannable)charSeq;
	            Selection.setSelection(spanText, charSeq.length());
	        }
			((TextView)findViewById(R.id.txt_center)).setText(R.string.change_nick);			
			TextView txt = (TextView)findViewById(R.id.txt_right);
			txt.setText(getString(R.string.save));
			txt.setOnClickListener(this);		
			
			findViewById(R.id.txt_left).setOnClickListener(this);
		}
	}
	
	@Override
	public void onClick(View v) {
		final int id = v.getId();
		if(id == R.id.txt_left){
			finish();
		}else if(id == R.id.txt_right){
			String nick = editNick.getText().toString();
			if((null == nick) || (nick.isEmpty())){
				toast(getString(R.string.nick_is_empty));
			}else if(!nick.equals(oldNick)){
				hideSoftInput();			
				ChangeNick task = new ChangeNick();
				task.nick = nick;
				// The task is also its own callback, and the callback is attached before
				// pullTrigger starts it.
				TaskHandle handle = getManager().arrange(task);
				handle.addCallback(task);
				handle.pullTrigger();
				// The progress state stays on until onCallback clears it, whatever the outcome.
				setInProgress(true, true);
			}			
		}
	}
	
	private class ChangeNick implements Task<WowRsp>,Callback<WowRsp>{
        private String nick;
        
        
		@Override
		public WowRsp perform(TaskIndicator indicator) {
			// Stays null when the HTTP call throws; the exception goes to the indicator with the
			// activity's exception callback, so onCallback only clears progress.
			WowRsp rsp = null;
			try {
				rsp = getClient().renameNick(nick);
			} catch (HttpTransException ex) {
				indicator.report(ex, getExceptionCallback());
			}
			return rsp;
		}

		@Override
		public void onCallback(WowRsp result) {
			setInProgress(false, false);
			if(null != result){
	    		toast(result.info());	    		
	    		// Status 0 counts as success; any other status leaves the screen open after the
	    		// toast.
	    		if(result.status() == 0){
	    			Intent data = new Intent();
	    			data.putExtra(ExtraNewNick, nick);
	    			setResult(RESULT_OK, data);
	    			finish();
	    		}
			}
		}
	}
}
