/*
 * Runs a two-step flow that either registers a new account or resets a password for a phone
 * number, depending on the boolean intent extra read into isRegister. Step one takes the number
 * and requests an SMS code through TaskGetCode. On success it pushes step two on the back stack.
 * Step two counts down until another code may be requested, validates the code and password, and
 * runs TaskRegOrFind, which registers or resets and then tries to log in. Both steps share
 * codeInvalidTime and fragmentOne.mobile, and success returns mobile and password to the caller as
 * the activity result.
 */
package org.melneren.wow;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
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
import org.melneren.wow.toolbox.Tools;
import org.melneren.wow.widget.TextWaiteRunner;

public class ActivityRegisterOrFind extends ActivityBase implements OnClickListener
{
	public static final String ExtraMobile = "mobile";
	public static final String ExtraPswd = "pswd";
	public static final String ExtraIsRegister = "register";
	/**
	 * Status the server returns when the number already has an account; every request callback
	 * sends it to notifyPhoneRegistered.
	 */
	private static final int PHONE_HAS_REGISTERED_CODE=3;
	/**
	 * Kept as a field so step two and both tasks can read the number that step one accepted.
	 */
	private StepOneFragment fragmentOne;
	private boolean isRegister;
	/**
	 * Deadline on the elapsedRealtime clock after which a sent code counts as expired; -1 means no
	 * pending code, so the remaining time is always negative.
	 */
	private long codeInvalidTime = -1l;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The step fragments are inner classes that the fragment manager cannot make again, so
		// none is restored: a recreated screen starts again at step one.
		super.onCreate(null);
		setContentView(R.layout.activity_reg_or_find);
		// A missing extra gives false, so the screen defaults to password reset.
		isRegister = this.getIntent().getBooleanExtra(ExtraIsRegister, false);
		if (isRegister)
			((TextView) findViewById(R.id.txt_center)).setText(R.string.register);
		else
			((TextView) findViewById(R.id.txt_center)).setText(R.string.find_password);
		findViewById(R.id.txt_left).setOnClickListener(this);
		fragmentOne = new StepOneFragment();
		FragmentTransaction action = getSupportFragmentManager().beginTransaction();
		action.add(R.id.layout_container, fragmentOne);
		action.commit();
	}

	void onRegSuccess(final String phone,final String pswd)
	{
		// The welcome dialog shows only on a registration without the third-party extra. Either of
		// its buttons still returns the result and finishes, just as the else branch does at once.
		if(getIntent().getBooleanExtra("org.melneren.wow.thridparty", false)==false && isRegister)
			getNotifier().show("恭喜您注册成功获得1000喔米，完善资料获得更多喔米！", "", R.string.complete_info, R.string.complete_reg,
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// The profile screen opens only if the client reports a logged-in
							// user, which the login inside TaskRegOrFind may have set.
							if(which==DialogInterface.BUTTON_POSITIVE && getClient().getLoginUser()!=null)
								startActivity(new Intent(ActivityRegisterOrFind.this, ActivityUserInfo.class));

							Intent i=new Intent();
							i.putExtra(ExtraMobile, phone);
							i.putExtra(ExtraPswd, pswd);
							setResult(RESULT_OK, i);
							finish();
						}
					});
		else
		{
			Intent i=new Intent();
			i.putExtra(ExtraMobile, phone);
			i.putExtra(ExtraPswd, pswd);
			setResult(RESULT_OK, i);
			finish();
		}
	}


	/**
	 * Each call builds a fresh step two that replaces step one. The back-stack entry lets back,
	 * and the left title button, return to step one with its number still typed.
	 */
	private void toStepTwo()
	{
		FragmentTransaction action = getSupportFragmentManager().beginTransaction();
		StepTwoFragment stepTwo = new StepTwoFragment();
		Bundle bundle = new Bundle();
		stepTwo.setArguments(bundle);
		action.replace(R.id.layout_container, stepTwo);
		action.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		action.addToBackStack(null);
		action.commit();
	}

	private void notifyPhoneRegistered()
	{
		// Guard so that repeated callbacks with the registered status do not stack a second
		// dialog.
		if(getNotifier().isShowing()==false)
			getNotifier().show("该号码已经被注册", "", R.string.login, R.string.cancel, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					if(which==DialogInterface.BUTTON_POSITIVE)
					{
						Intent i=new Intent(ActivityRegisterOrFind.this, ActivityLogin.class);
						// With CLEAR_TOP, an existing login screen in the task is brought forward
						// and the activities above it are removed.
						i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(i);
						finish();
					}
					else if(which==DialogInterface.BUTTON_NEGATIVE)
						getNotifier().dismiss();
				}
			});
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.txt_left)
		{
			FragmentManager manager = getSupportFragmentManager();
			// The left title button pops step two when it is showing, and closes the screen
			// otherwise.
			if (manager.getBackStackEntryCount() > 0)
			{
				manager.popBackStack();

			}
			else
			{
				finish();
			}
		}
	}

	private class StepOneFragment extends Fragment implements
			OnClickListener,Callback<WowRsp>
	{
		private EditText edtUsername;
		private TextWaiteRunner waiter;
		String mobile;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			View v = inflater.inflate(R.layout.layout_reg_or_find_step_one, container, false);
			edtUsername = (EditText) v.findViewById(R.id.edit_username);
			TextView txt=(TextView) v.findViewById(R.id.btn_next_step);
			txt.setOnClickListener(this);
			waiter=new TextWaiteRunner(txt);
			return v;
		}
		
		@Override
		public void onDestroyView()
		{
			waiter.stopWaiting();
			super.onDestroyView();
		}

		@Override
		public void onClick(View v)
		{
			// A null return is treated as an unacceptable number, so nothing is sent.
			String newMobile=Tools.getInputMobile(edtUsername.getText().toString());
			if(newMobile==null)
			{
				toast(getString(R.string.please_input_mobile));
				return;
			}
			
			// same number with a code still valid: skip sending a new one
			if(newMobile.equals(mobile))
			{
				// Example: a code sent at 100000 ms sets the deadline to 160000. Tapping again at
				// 130000 with the same number leaves 30000 > 0, so step two opens with no new SMS.
				// At 170000 a new code is requested.
				if((codeInvalidTime - SystemClock.elapsedRealtime())>0)
				{
					toStepTwo();
					return;
				}
			}
			else
				codeInvalidTime = -1;
			
			// Must be set before the task runs, because TaskGetCode reads fragmentOne.mobile
			// inside perform.
			mobile=newMobile;
			TaskHandle handle = getManager().arrange(new TaskGetCode());
			handle.addCallback(this);
			handle.pullTrigger();
			waiter.setWaiting(null);
		}
		
		public void onCallback(WowRsp rsp)
		{
			waiter.stopWaiting();
			// Null means the transport error was already reported by TaskGetCode through its
			// indicator.
			if(rsp==null)
				toast("验证码发送失败");
			else if(rsp.status()==0)
			{
				// Starts the 60 second window that step two's countdown reads on creation.
				codeInvalidTime = SystemClock.elapsedRealtime() + 60 * 1000;
				toStepTwo();
			}
			else if(rsp.status()==PHONE_HAS_REGISTERED_CODE)
			{
				notifyPhoneRegistered();
			}
			else
				toast(rsp.info());
		}
	}

	private class StepTwoFragment extends Fragment implements
			OnClickListener, Callback<WowRsp>
	{
		private TextView btnGainMsgcode;
		private EditText edtPassword, edtMsgCode;
		private ImageView imgShowPswd;
		private boolean isShownPwd = false;
		private CountDownTimer timeTicker;
		private CheckBox ckb;
		private TextWaiteRunner waiter;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			View v = inflater.inflate(R.layout.layout_reg_or_find_step_two, container, false);
			btnGainMsgcode = (TextView) v.findViewById(R.id.btn_gain_msgcode);
			// Measures the button at its natural width for its initial label and pins that width,
			// so the shorter countdown digits do not resize it.
			int wspec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			btnGainMsgcode.measure(wspec, wspec);
			btnGainMsgcode.getLayoutParams().width = btnGainMsgcode.getMeasuredWidth();
			btnGainMsgcode.setOnClickListener(this);
			imgShowPswd = (ImageView) v.findViewById(R.id.btn_show_pwd);
			imgShowPswd.setOnClickListener(this);
			edtPassword = (EditText) v.findViewById(R.id.edit_password);
			edtMsgCode = (EditText) v.findViewById(R.id.edit_msgcode);
			ckb = (CheckBox) v.findViewById(R.id.ckb_tips);
			edtMsgCode.requestFocus();
			waiter=new TextWaiteRunner((TextView) v.findViewById(R.id.btn_commit));
			waiter.getTextView().setOnClickListener(this);
			
			if (isRegister)
			{
				TextView txtTips = (TextView) v.findViewById(R.id.txt_register_tips);
				txtTips.setOnClickListener(this);
			}
			else
			{
				v.findViewById(R.id.txt_register_tips).setVisibility(View.GONE);
				ckb.setVisibility(View.GONE);
				waiter.getTextView().setText(R.string.change_password);
			}
			// Runs at creation so the button shows the seconds left on the code step one just
			// obtained.
			countDown();
			return v;
		}
		
		@Override
		public void onDestroyView()
		{
			if (timeTicker != null)
				timeTicker.cancel();
			
			waiter.stopWaiting();
			super.onDestroyView();
		}

		public void countDown()
		{
			// When nothing remains (no code, or it expired), the button stays enabled and keeps
			// its label.
			final long time = codeInvalidTime - SystemClock.elapsedRealtime();
			if (time > 0)
			{
				btnGainMsgcode.setEnabled(false);
				if (timeTicker != null)
					timeTicker.cancel();
				// Example: 45000 ms left makes a timer that ticks about once a second. When it
				// ends, the label is restored and the button is enabled again.
				timeTicker = new CountDownTimer(time, 1000)
				{
					@Override
					public void onTick(long ms)
					{
						// Integer division truncates, so 44999 ms shows as 44.
						btnGainMsgcode.setText(new StringBuilder().append(ms / 1000));
					}

					@Override
					public void onFinish()
					{
						btnGainMsgcode.setText(getString(R.string.gain_msg_code));
						btnGainMsgcode.setEnabled(true);
					}
				};
				timeTicker.start();
			}
		}

		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
				case R.id.btn_gain_msgcode:
				{
					// Resend uses this fragment as callback, so a successful send resets the
					// deadline and restarts the countdown.
					TaskGetCode task = new TaskGetCode();
					TaskHandle handle = getManager().arrange(task);
					handle.addCallback(this);
					handle.pullTrigger();
				}
					break;
				case R.id.btn_commit:
				{
					// The agreement checkbox counts only when registering; in reset mode it is
					// hidden and skipped.
					if (isRegister && ckb.isChecked() == false)
					{
						toast(getString(R.string.register_tips_notify));
						return;
					}
					final String code = edtMsgCode.getText().toString();
					if (code == null || code.length() == 0)
					{
						toast(getString(R.string.please_input_code));
						return;
					}

					final String pswd = edtPassword.getText().toString();
					if (pswd == null || pswd.length() == 0)
					{
						toast(getString(R.string.please_input_pswd));
						return;
					}

					// The length check comes after the emptiness check, so an empty password gets
					// its own message.
					if (pswd.length() < 6)
					{
						toast(getString(R.string.please_check_length));
						return;
					}

					// Uses step one's number, which is the number the code was sent to.
					TaskHandle handle = getManager().arrange(new TaskRegOrFind(fragmentOne.mobile, pswd, code));
					handle.addCallback(new Callback<WowRsp>()
					{
						@Override
						public void onCallback(final WowRsp result)
						{
							waiter.stopWaiting();
							// A null result only stops the waiter, since the task already reported
							// the failure. For any other result the server's info text is shown,
							// even on success.
							if (result != null)
							{
								toast(result.info());
								if(result.status()==0)
									onRegSuccess(fragmentOne.mobile,pswd);
								else if(result.status()==PHONE_HAS_REGISTERED_CODE)
								{
									notifyPhoneRegistered();
								}
							}
						}
					});
					handle.pullTrigger();
					waiter.setWaiting("请稍后");
				}
					break;
				case R.id.btn_show_pwd:
				{
					// Swaps between a masked and a visible password input type and keeps the icon
					// and the flag in step.
					if (isShownPwd)
					{
						edtPassword.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
						imgShowPswd.setImageResource(R.drawable.bg_show_pswed_uncheck);
						isShownPwd = false;
					}
					else
					{
						edtPassword.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
						imgShowPswd.setImageResource(R.drawable.bg_show_pswd_checked);
						isShownPwd = true;
					}
				}
					break;
				case R.id.txt_register_tips:
				{
					Intent i = new Intent(ActivityRegisterOrFind.this, ActivityArticle.class);
					i.putExtra("fileName", "UserStatement.txt");
					i.putExtra("title", "哇喔服务协议");
					startActivity(i);
				}
					break;
			}
		}

		public void onCallback(WowRsp result)
		{
			if (result == null)
				toast("验证码发送失败");
			else if (result.status() == 0)
			{
				// Same 60 second deadline as step one. countDown then cancels any running timer
				// before starting a new one.
				codeInvalidTime = SystemClock.elapsedRealtime() + 60 * 1000;
				toast("验证码已成功发送，请注意查收");
				countDown();
			}
			else if(result.status()==PHONE_HAS_REGISTERED_CODE)
			{
				notifyPhoneRegistered();
			}
			else
				toast(result.info());
				
		}
	}

	/**
	 * Sends the SMS code for fragmentOne.mobile. An HttpTransException is reported through the
	 * indicator with the activity's exception callback, and null is returned, which the callbacks
	 * treat as an already reported failure.
	 */
	private class TaskGetCode implements Task<WowRsp>
	{

		@Override
		public WowRsp perform(TaskIndicator indicator)
		{
			try
			{
				WowClient client = getClient();
				// isRegister picks the registration-code request or the find-password-code
				// request.
				return isRegister ? client.sendRegisterCode(fragmentOne.mobile, indicator) : client.sendFindPswdCode(
						fragmentOne.mobile, indicator);
			}
			catch (HttpTransException e)
			{
				indicator.report(e, getExceptionCallback());
				return null;
			}
		}

	}

	private class TaskRegOrFind implements Task<WowRsp>
	{

		public TaskRegOrFind(String mobile, String pswd, String code)
		{
			this.mobile = mobile;
			this.pswd = pswd;
			this.code = code;
		}

		/**
		 * Copied at construction, so later edits on screen do not change a request already
		 * arranged.
		 */
		private String mobile, pswd, code;

		@Override
		public WowRsp perform(TaskIndicator indicator)
		{
			try
			{
				WowClient client = getClient();
				// A non-null response is returned for both modes. Only status 0 continues to the
				// automatic login below.
				WowRsp rsp = isRegister ? client.register(mobile, pswd, code) : client.resetPassword(mobile,
						pswd, code);
				// on success log in right away; the data tells whether the login worked
				if(rsp.status()==0)
				{
					try
					{
						WowRsp subr=client.login(mobile, pswd);
						// The data carries a boolean: true only when the login status is also 0.
						rsp.setData(subr.status()==0);
					}
					catch (Throwable e)
					{
						e.printStackTrace();
						rsp.setData(false);
					}
				}
				return rsp;
			}
			catch (HttpTransException e)
			{
				indicator.report(e, getExceptionCallback());
				return null;
			}
		}
	}
}
