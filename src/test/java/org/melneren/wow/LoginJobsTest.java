/*
 * Tests the login screen: a refused password followed by a successful login, the suggestions of
 * saved phones and deleting one, and third-party mode, where the screen returns the user's token
 * as its result. start sets up the Magi modules before building each screen. The logIn helper
 * fills both fields, taps login and waits for any toast, so a caller that needs the next toast to
 * be a new one resets ShadowToast first.
 */
package org.melneren.wow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;

import galvorix.magi.Magi;

import org.junit.Test;
import org.melneren.wow.client.WowClient;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginJobsTest extends AppTestBase {

	private ActivityLogin start(Intent intent) {
		Magi.getInstance().initAllModules();
		return Robolectric.buildActivity(ActivityLogin.class, intent).setup().get();
	}

	private void logIn(ActivityLogin activity, String mobile, String password) throws Exception {
		((EditText) activity.findViewById(R.id.edit_username)).setText(mobile);
		((EditText) activity.findViewById(R.id.edit_password)).setText(password);
		activity.findViewById(R.id.btn_login).performClick();
		// A non-null toast is the signal that the login request has finished, whether it failed or
		// succeeded.
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
	}

	@Test
	public void logsInWithPhoneAndPasswordAfterWrongPasswordIsRefused() throws Exception {
		ActivityLogin activity = start(new Intent(app, ActivityLogin.class));
		logIn(activity, "13800000001", "654321");
		assertEquals("手机号或密码错误", ShadowToast.getTextOfLatestToast());
		assertNull(app.getWowClient().getLoginUser());
		// Clearing the failure toast makes the next wait stop only at the new answer.
		ShadowToast.reset();
		logIn(activity, "13800000001", "123456");
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		assertEquals("小明", app.getWowClient().getLoginUser().nickName);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void savedPhonesAreOfferedAndDeletable() throws Exception {
		Magi.getInstance().initAllModules();
		WowClient client = app.getWowClient();
		// Two logins leave both phones saved. The order of the suggestions is not fixed, so the
		// test looks for the other phone's index.
		client.login("13800000002", "123456");
		client.login("13800000001", "123456");
		ActivityLogin activity = start(new Intent(app, ActivityLogin.class));
		ListAdapter offered = ((AutoCompleteTextView) activity.findViewById(R.id.edit_username)).getAdapter();
		assertEquals(2, offered.getCount());
		int other = "13800000002".equals(offered.getItem(0)) ? 0 : 1;
		// Deleting a suggestion removes the phone from the adapter and from the client's saved
		// users.
		offered.getView(other, null, null).findViewById(R.id.btn_delete).performClick();
		assertEquals(1, offered.getCount());
		assertArrayEquals(new String[] { "13800000001" }, client.getExistUsers());
	}

	@Test
	public void thirdPartyLoginReturnsToken() throws Exception {
		Intent intent = new Intent(app, ActivityLogin.class).putExtra(ActivityLogin.ExtraThirdParty, true);
		ActivityLogin activity = start(intent);
		logIn(activity, "13800000003", "654321");
		String token = app.getWowClient().getLoginUser().token();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// In third-party mode the screen finishes with RESULT_OK and passes the token as a result
		// extra.
		assertEquals(token, shadowOf(activity).getResultIntent().getStringExtra("org.melneren.wow.user.token"));

		ActivityLogin again = start(intent);
		// With a user already logged in, a new third-party start returns the token at once.
		assertEquals(token, shadowOf(again).getResultIntent().getStringExtra("org.melneren.wow.user.token"));
		// When the caller marks the current token as invalid, the screen stays open for a new
		// login.
		assertFalse(start(intent.putExtra("invalidToken", token)).isFinishing());
	}
}
