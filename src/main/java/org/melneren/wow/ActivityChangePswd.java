/*
 * A form for changing the password, with fields for the old and new password, an eye button that
 * toggles whether the new password is visible, and a commit button. The commit handler checks that
 * both fields are non-empty and differ before it arranges a TaskChangePswd. That task sends both
 * values through the client in the background. As its own callback, it clears the progress state,
 * toasts the server message and closes the screen on status 0.
 */
package org.melneren.wow;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import galvorix.magi.network.http.HttpTransException;
import galvorix.magi.task.Callback;
import galvorix.magi.task.Task;
import galvorix.magi.task.TaskHandle;
import galvorix.magi.task.TaskIndicator;

import org.melneren.wow.client.WowClient;
import org.melneren.wow.client.WowRsp;

public class ActivityChangePswd extends ActivityBase implements View.OnClickListener {
	private EditText edtOldPswd;
	private EditText edtNewPswd;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_pswd);
		TextView centerView = (TextView)findViewById(R.id.txt_center);
		centerView.setText(R.string.change_password);
		
		findViewById(R.id.txt_left).setOnClickListener(this);
		edtOldPswd = (EditText)findViewById(R.id.edit_old_password);
		edtNewPswd = (EditText)findViewById(R.id.edit_new_password);
		findViewById(R.id.btn_commit).setOnClickListener(this);
		ImageView img = (ImageView)findViewById(R.id.btn_show_new_pwd);
		// The tag holds the visibility state as a Boolean and must be set here, because
		// changeShowPswd casts getTag() to Boolean; false means masked.
		img.setTag(false);
		img.setOnClickListener(this);
	}
	
	// Toggles between hidden and visible password input
	private void changeShowPswd(ImageView img,EditText edtText){
		// Tag true means currently visible, so the field goes back to masked password input and
		// the tag flips to false; the other branch does the reverse.
		if((Boolean)img.getTag()){
			edtText.setInputType(InputType.TYPE_CLASS_TEXT| InputType.TYPE_TEXT_VARIATION_PASSWORD);
			img.setImageResource(R.drawable.bg_show_pswed_uncheck);
			img.setTag(false);
		}else{
			edtText.setInputType(InputType.TYPE_CLASS_TEXT| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			img.setImageResource(R.drawable.bg_show_pswd_checked);
			img.setTag(true);
		}
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.txt_left){
			finish();
		}else if(id == R.id.btn_show_new_pwd){
			changeShowPswd((ImageView)v,edtNewPswd);
		}else if(id == R.id.btn_commit){
			String oldPswd = edtOldPswd.getText().toString();
			// Checks run in order (old empty, new empty, both equal), and each failure only
			// toasts, so no request leaves with a blank or unchanged password.
			if((null == oldPswd)||(oldPswd.equals(""))){
				toast(getString(R.string.input_old_pswd));
			}else{
				String newPswd = edtNewPswd.getText().toString();
				if((null == newPswd)||(newPswd.equals(""))){
					toast(getString(R.string.input_new_pswd));
				}else{
					// Identical old and new passwords are rejected locally without asking the
					// server.
					if(oldPswd.equals(newPswd)){
						toast(getString(R.string.pswd_same));
					}else{
						hideSoftInput();
						// Both values are copied into the task so perform can send them off the UI
						// thread.
						TaskChangePswd task = new TaskChangePswd(oldPswd,newPswd);
						TaskHandle handle = getManager().arrange(task);
						handle.addCallback(task);
						handle.pullTrigger();
						setInProgress(true, true);
					}
				}
			}
		}
	}
	
	
	private class TaskChangePswd implements Task<WowRsp>,Callback<WowRsp>{
		private String oldPswd;
		private String newPswd;
		TaskChangePswd(String oldPswd,String newPswd){
			this.oldPswd = oldPswd;
			this.newPswd = newPswd;
		}
		
		@Override
		public WowRsp perform(TaskIndicator indicator) {
			WowClient client = getClient();
			// Stays null if changePassword throws; the exception is reported through the indicator
			// and onCallback then only clears progress.
			WowRsp rsp = null;
			
			try {
				rsp = client.changePassword(oldPswd,newPswd);
			} catch (HttpTransException ex) {
				indicator.report(ex,getExceptionCallback());
			}
			
			return rsp;
		}

		@Override
		public void onCallback(WowRsp result) {
			setInProgress(false, false);
			if(null != result){				
				toast(result.info());				
				// Only status 0 closes the screen; otherwise the typed values stay for another
				// try.
				if(result.status() == 0){
					finish();
				}
			}
		}
	}	
	
}
