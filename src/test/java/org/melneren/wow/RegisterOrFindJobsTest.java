/*
 * Takes the two-step register and password-reset screen through sending the SMS code, then
 * committing the code with a new password, and checks the result it returns. The code comes from
 * the test server's record of what it sent. stepTwoScreen leaves the screen at step two, commit
 * fills and submits it, and assertReturned checks the result intent, the stored password and the
 * logged-in user.
 */
package org.melneren.wow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import galvorix.magi.Magi;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class RegisterOrFindJobsTest extends AppTestBase {

	/** Step one sends the SMS code to the phone; step two shows, with the code's fields. */
	private ActivityRegisterOrFind stepTwo(boolean register, String mobile) throws Exception {
		return stepTwoScreen(register, mobile).get();
	}

	private ActivityController<ActivityRegisterOrFind> stepTwoScreen(boolean register, String mobile) throws Exception {
		// Magi's modules are initialised before the screen is built.
		Magi.getInstance().initAllModules();
		Intent intent = new Intent(app, ActivityRegisterOrFind.class).putExtra("register", register)
				.putExtra(ActivityLogin.ExtraThirdParty, false);
		ActivityController<ActivityRegisterOrFind> screen = Robolectric.buildActivity(ActivityRegisterOrFind.class, intent).setup();
		ActivityRegisterOrFind activity = screen.get();
		((EditText) activity.findViewById(R.id.edit_username)).setText(mobile);
		activity.findViewById(R.id.btn_next_step).performClick();
		// The code field exists only at step two, so its appearance shows that step one's request
		// has returned.
		waitFor(() -> activity.findViewById(R.id.edit_msgcode) != null);
		return screen;
	}

	/**
	 * server.smsCode gives the code the server sent to that mobile, so the commit carries a code
	 * the server accepts.
	 */
	private void commit(ActivityRegisterOrFind activity, String mobile, String password) {
		((EditText) activity.findViewById(R.id.edit_msgcode)).setText(server.smsCode(mobile));
		((EditText) activity.findViewById(R.id.edit_password)).setText(password);
		activity.findViewById(R.id.btn_commit).performClick();
	}

	/**
	 * The server must hold the password exactly as typed, and the client must be logged in as that
	 * mobile.
	 */
	private void assertReturned(ActivityRegisterOrFind activity, String mobile, String password) {
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(mobile, shadowOf(activity).getResultIntent().getStringExtra("mobile"));
		assertEquals(password, shadowOf(activity).getResultIntent().getStringExtra("pswd"));
		assertEquals(password, server.user(mobile).optString("password"));
		assertEquals(mobile, app.getWowClient().getLoginUser().mobile);
	}

	@Test
	public void registersBySmsCodeWithAgreementLink() throws Exception {
		ActivityRegisterOrFind activity = stepTwo(true, "13900000009");
		// The agreement link opens ActivityArticle, which must show its title and some text.
		activity.findViewById(R.id.txt_register_tips).performClick();
		Intent agreement = shadowOf(activity).getNextStartedActivity();
		Activity article = Robolectric.buildActivity(ActivityArticle.class, agreement).setup().get();
		assertEquals("哇喔服务协议", ((TextView) article.findViewById(R.id.txt_center)).getText().toString());
		assertTrue(((TextView) article.findViewById(R.id.txt_article)).getText().length() > 0);

		((CheckBox) activity.findViewById(R.id.ckb_tips)).setChecked(true);
		// The agreement box is ticked before the commit.
		commit(activity, "13900000009", "abc123");
		// Registering shows a reward dialog; dismissing it with txt_cancel ends the flow, and the
		// new user holds 1000 womi.
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		Dialog reward = ShadowDialog.getLatestDialog();
		reward.findViewById(R.id.txt_cancel).performClick();
		assertReturned(activity, "13900000009", "abc123");
		assertEquals(1000, app.getWowClient().getLoginUser().womi);
	}

	@Test
	public void resetsPasswordBySmsCode() throws Exception {
		ActivityRegisterOrFind activity = stepTwo(false, "13800000003");
		commit(activity, "13800000003", "112233");
		// Resetting shows no dialog; the screen finishes on its own.
		waitFor(activity::isFinishing);
		assertReturned(activity, "13800000003", "112233");
	}

	@Test
	public void aScreenRecreatedAtStepTwoStartsAgainAtStepOne() throws Exception {
		ActivityController<ActivityRegisterOrFind> screen = stepTwoScreen(true, "13900000009");
		// After recreate the screen is back at step one: the next-step button is there and the
		// code field is gone.
		screen.recreate();
		waitFor(() -> screen.get().findViewById(R.id.btn_next_step) != null);
		assertNull(screen.get().findViewById(R.id.edit_msgcode));
	}
}
