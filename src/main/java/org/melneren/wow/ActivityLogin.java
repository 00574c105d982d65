/*
 * Shows the login screen and hands a logged-in user's token back to the screen that started it.
 * When started with the third-party flag and the client already holds a user whose token differs
 * from the "invalidToken" extra, it returns that token at once without showing any UI. Otherwise
 * the login button checks the input and runs a TaskLogin through the task manager, and that same
 * object receives the response. The register and forgot-password buttons open
 * ActivityRegisterOrFind for a result. That result either finishes this screen with the now
 * logged-in user or fills in the form fields.
 */
package org.melneren.wow;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Selection;
import android.text.Spannable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import galvorix.magi.Magi;
import galvorix.magi.network.http.HttpTransException;
import galvorix.magi.task.Callback;
import galvorix.magi.task.Task;
import galvorix.magi.task.TaskHandle;
import galvorix.magi.task.TaskIndicator;

import java.util.ArrayList;
import java.util.Arrays;

import org.melneren.wow.client.UserInfo;
import org.melneren.wow.client.WowClient;
import org.melneren.wow.client.WowRsp;
import org.melneren.wow.toolbox.Tools;
import org.melneren.wow.widget.TextWaiteRunner;

public class ActivityLogin extends ActivityBase implements View.OnClickListener {
	/**
	 * When true, onCreate may return a stored token without showing the form, and the flag is
	 * passed on to the register and find screens.
	 */
	public static final String ExtraThirdParty = "org.melneren.wow.thridparty";
	/**
	 * Key under which setResult(UserInfo) returns the user's token to the caller.
	 */
	private static final String ExtraToken = "org.melneren.wow.user.token";
	EditText edtPassword;
	AutoCompleteTextView edtUsername;
	TextWaiteRunner waiter;
	/**
	 * Mobile returned by the register screen (request code 0); a later successful login with the
	 * same mobile also opens ActivityUserInfo.
	 */
	String regPhone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(getIntent().getBooleanExtra(ExtraThirdParty, false)){
			// Alpha is zero, so the window stays invisible while the activity may finish straight
			// away.
			ColorDrawable cd = new ColorDrawable(0x00ffffff);
			getWindow().setBackgroundDrawable(cd);
			// Runs before the client is queried for the stored user just below.
			Magi.getInstance().initAllModules();
			UserInfo user = getClient().getLoginUser();
			if(user!=null){
				String token = user.token();
				if(token!=null ){
					// The caller may pass a token it has rejected; an equal stored token is not
					// returned, and the login form is shown instead.
					String badToken = getIntent().getStringExtra("invalidToken");
					if(!token.equals(badToken)){
						setResult(user);
						overridePendingTransition(0, 0);
						// Returning here skips setContentView, so the views and waiter stay null
						// for the rest of the lifecycle.
						return;
					}
				}
			}	
		}
		setContentView(R.layout.activity_login);
		
		edtUsername = (AutoCompleteTextView) findViewById(R.id.edit_username);
		// Suggestions appear after the first typed character.
		edtUsername.setThreshold(1);
		CompleteAdapter adapter = new CompleteAdapter(this, getClient().getExistUsers());
		edtUsername.setAdapter(adapter);
		
		edtPassword = (EditText) findViewById(R.id.edit_password);
		
		findViewById(R.id.txt_left).setOnClickListener(this);
		// The waiter wraps the login button; setWaiting shows a busy text and stopWaiting undoes
		// it, and clicks reach onClick through its text view.
		waiter =  new TextWaiteRunner((Button)findViewById(R.id.btn_login));
		waiter.getTextView().setOnClickListener(this);
		
		findViewById(R.id.btn_register).setOnClickListener(this);
		findViewById(R.id.btn_forgetpwd).setOnClickListener(this);
		
		TextView txtCenter = (TextView) findViewById(R.id.txt_center);
		txtCenter.setText(R.string.login);
		
	}
	
	@Override
    public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.btn_login){
			String mobile = edtUsername.getText().toString();
			String pswd = edtPassword.getText().toString();
			// A null result means the input is not accepted as a mobile number; otherwise the
			// returned value is what gets sent.
			mobile = Tools.getInputMobile(mobile);
			if(mobile==null){
				toast(getString(R.string.please_input_mobile));
				return;
			}
			// Passwords need at least 6 characters, so "12345" is rejected before any network
			// call.
			if(pswd==null || pswd.length()<6){
				toast(getString(R.string.please_check_length));
				return;
			}
			hideSoftInput();
			TaskLogin task = new TaskLogin(mobile, pswd);
			// The callback is added before pullTrigger, so the response is sure to reach
			// TaskLogin.onCallback, which also clears the waiting state.
			TaskHandle handle = getManager().arrange(task);
			
			handle.addCallback(task);
			handle.pullTrigger();
			waiter.setWaiting("登录中");
		}else if(id == R.id.btn_register){
			Intent i = new Intent(this, ActivityRegisterOrFind.class);
			i.putExtra("register", true);
			i.putExtra(ExtraThirdParty, getIntent().getBooleanExtra(ExtraThirdParty, false));
			// Request code 0 means register and 1 means find password; onActivityResult only
			// records regPhone for code 0.
			startActivityForResult(i, 0);
		}else if(id == R.id.btn_forgetpwd){
			Intent i = new Intent(this, ActivityRegisterOrFind.class);
			i.putExtra("register", false);
			i.putExtra(ExtraThirdParty, getIntent().getBooleanExtra(ExtraThirdParty, false));
			startActivityForResult(i, 1);
		}else if(id == R.id.txt_left){
			finish();
		}
    }
	
	
	private void setResult(UserInfo user ){
		Intent intent = new Intent();
		intent.putExtra(ExtraToken, user.token());
		setResult(RESULT_OK, intent);
		finish();
	}
	@Override
	protected void onDestroy() {
		// waiter is not created when the activity finishes early in onCreate
		if(waiter!=null)
			waiter.stopWaiting();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// If the sub-screen ended with a logged-in user, this screen finishes with that user's
		// token; otherwise the returned mobile and password prefill the form.
		if(resultCode==RESULT_OK){
			UserInfo user = getClient().getLoginUser();
			if(user !=null){
				setResult(user);
			}else{
				String extra = data.getStringExtra("mobile");
				if(extra!=null){
					if(requestCode==0)
						regPhone = extra;
					edtUsername.setText(extra);
				}
				extra = data.getStringExtra("pswd");
				if(extra!=null){
					edtPassword.setText(extra);
				}
			}
		}
	}

	private class TaskLogin implements Task<WowRsp>,Callback<WowRsp>{

		private String mobile;
		private String pswd;
		
		public TaskLogin(String mobile, String pswd){
			this.mobile = mobile;
			this.pswd = pswd;
		}
		@Override
		public WowRsp perform(TaskIndicator indicator) {
			WowRsp rsp = null;
			try {
				WowClient client = getClient();
				rsp = client.login(mobile, pswd);
			} catch (HttpTransException e) {
				if(e.getCause()!=null)
					e.getCause().printStackTrace();
				indicator.report(e, getExceptionCallback());
			}
			return rsp;
		}

		@Override
		public void onCallback(WowRsp result) {
			waiter.stopWaiting();
			// A null result means the failure was already reported; status 0 means success, and
			// the server's info text is shown in every non-null case.
			if(result!=null){
				toast(result.info());
				if(result.status()==0){
					UserInfo user = getClient().getLoginUser();
					if(user!=null){
						// The profile screen opens only after this session's registration logs in
						// the same mobile outside third-party mode, and it starts before this
						// screen finishes.
						if(mobile.equals(regPhone) && !getIntent().getBooleanExtra(ExtraThirdParty, false))
							startActivity(new Intent(ActivityLogin.this, ActivityUserInfo.class));
						setResult(user);
					}
				}
			}
		}
		
	}
	private class CompleteAdapter extends ArrayAdapter<String> implements View.OnClickListener{
		
		public CompleteAdapter(Context context, String[] data) {
			// The list is copied because Arrays.asList is fixed-size and ArrayAdapter.remove would
			// fail on it.
			super(context, R.layout.layout_search_history_item, R.id.txt_history, new ArrayList<String>(Arrays.asList(data)));
		}
		@Override
		@SuppressLint("NewApi")
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);
			View delete = v.findViewById(R.id.btn_delete);
			// The tag is refreshed on every call, because a recycled row may now show a different
			// user.
			delete.setTag(getItem(position));
			// Background and listener are set only on freshly inflated rows; recycled rows keep
			// them.
			if(convertView==null){
				if(Build.VERSION.SDK_INT>=16){
					v.setBackground(new ColorDrawable(Color.WHITE));
				}else{
					v.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
				}
				delete.setOnClickListener(this);
			}
			return v;
		}
		@Override
		public void onClick(View v) {
			// Deletes the tapped user from the client and the list, then re-sets the text so
			// filtering runs again and the dropdown updates, with the cursor kept at the end.
			String item = (String) v.getTag();
			getClient().deleteUser(item);
			remove(item);
			edtUsername.setText(edtUsername.getText().toString());
			CharSequence text = edtUsername.getText();
			if (text instanceof Spannable) {
				Spannable spanText = (Spannable) text;
				Selection.setSelection(spanText, text.length());
			}
		}
		
	}

}
