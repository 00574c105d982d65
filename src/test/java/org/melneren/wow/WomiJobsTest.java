/*
 * Drives the app's top-up, womi, ranking and game-life screens under Robolectric and checks what
 * users see and what the test server stores. Most tests log in a fixed user, start a screen, click
 * its views and then read toasts, dialogs, started intents or server rows. The helper next picks
 * up the screen a click started, and start builds a screen through the full setup.
 * payThroughPingpp carries a charge through the Ping++ screen and back to the screen that paid,
 * and last reads the newest server row. The Contacts provider gives the phone top-up a device
 * contact to pick.
 */
package org.melneren.wow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshStickyList;
import com.pingplusplus.android.PaymentActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.melneren.wow.widget.WomiLogAdapter;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The top-up menu, buying womi (Ping++, Alipay), phone top-up, the womi log, ranks and game lives. */
public class WomiJobsTest extends AppTestBase {

	private Intent next(Activity activity) throws Exception {
		// A lambda cannot assign a local variable, so this one-element array carries the intent
		// the condition finds back out of it.
		Intent[] next = new Intent[1];
		// The condition both stores and tests the next started intent, so its last check leaves
		// that intent in next[0].
		waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	private <T extends Activity> T start(Class<T> screen) {
		// The intent names the screen itself, and setup takes the activity through create, start
		// and resume so its views are live.
		return Robolectric.buildActivity(screen, new Intent(app, screen)).setup().get();
	}

	/** The Ping++ screen is started with the charge; its answer comes back to the paying screen. */
	private void payThroughPingpp(Activity payer) throws Exception {
		Intent charge = next(payer);
		// The charge handed to Ping++ must still be unpaid.
		assertTrue(charge.getStringExtra("com.pingplusplus.android.PaymentActivity.CHARGE").contains("\"paid\":false"));
		PaymentActivity ping = Robolectric.buildActivity(PaymentActivity.class, charge).setup().get();
		// The Ping++ screen's result code and intent are delivered to the paying screen as the
		// answer to the same charge intent.
		shadowOf(payer).receiveResult(charge, shadowOf(ping).getResultCode(), shadowOf(ping).getResultIntent());
	}

	private JSONObject last(String table) throws Exception {
		JSONArray rows = server.data().getJSONArray(table);
		// The newest row is the array's last element. An empty table gives index -1, which makes
		// getJSONObject throw a JSONException.
		return rows.getJSONObject(rows.length() - 1);
	}

	/** The contacts of the device: one contact (id 7) with one number. */
	public static class Contacts extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Each query returns a fresh cursor, which holds at most one row.
			MatrixCursor cursor = new MatrixCursor(new String[] { "_id", ContactsContract.CommonDataKinds.Phone.NUMBER });
			// The contact URI itself always gets the row. The phones table gets it only for the
			// exact selection "contact_id=7", so a lookup for any other contact finds no number.
			if (!uri.getPath().startsWith("/data/phones") || "contact_id=7".equals(selection))
				cursor.addRow(new Object[] { 7, "139-1234-5678" });
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		/**
		 * Inserts, deletes and updates change nothing; the provider only answers queries.
		 */
		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void topUpMenuOpensCardWomiAndPhoneTopUp() throws Exception {
		logIn("13800000001", "123456");
		ActivityRushed menu = start(ActivityRushed.class);
		menu.findViewById(R.id.txt_rush_card).performClick();
		Intent cards = next(menu);
		assertEquals(ActivityRechargeCardList.class.getName(), cards.getComponent().getClassName());
		ActivityRechargeCardList choose = Robolectric.buildActivity(ActivityRechargeCardList.class, cards).setup().get();
		assertEquals("选择充值卡", text(choose, R.id.txt_center));
		ListView list = ((PullToRefreshListView) choose.findViewById(R.id.list)).getRefreshableView();
		// 3 + 2 counts the three cards plus two extra rows the pull-to-refresh list adds, so
		// position 3 below is the last card.
		waitFor(() -> list.getAdapter().getCount() == 3 + 2);
		list.performItemClick(null, 3, 0);
		Intent recharge = next(choose);
		assertEquals(ActivityRechargeCardBySelf.class.getName(), recharge.getComponent().getClassName());
		// The chosen card's last top-up amount travels to the next screen as a string.
		assertEquals("200.00", recharge.getStringExtra("lasttime"));
		menu.findViewById(R.id.txt_rush_womi).performClick();
		assertEquals(ActivityRushWomi.class.getName(), next(menu).getComponent().getClassName());
		menu.findViewById(R.id.txt_rush_moblie).performClick();
		assertEquals(ActivityRecharge.class.getName(), next(menu).getComponent().getClassName());
		menu.findViewById(R.id.txt_rush_tv).performClick();
		// TV top-up starts no screen; it only shows a toast.
		assertEquals("暂时未开放", ShadowToast.getTextOfLatestToast());
	}

	/** An unregistered number is refused; an unpaid purchase (Ping++ or Alipay) leaves the balance and says so. */
	@Test
	public void unpaidWomiPurchaseLeavesTheBalanceAndSaysSo() throws Exception {
		logIn("13800000001", "123456");
		ActivityRushWomi rush = start(ActivityRushWomi.class);
		EditText number = (EditText) rush.findViewById(R.id.edit_number);
		// The number field is prefilled with the logged-in user's number, and the balance line
		// reads the user's 5000 womi.
		assertEquals("13800000001", number.getText().toString());
		assertEquals("剩余喔米：5000", text(rush, R.id.txt_mywomi));
		rush.findViewById(R.id.btn_two).performClick();
		number.setText("13900000009");
		rush.findViewById(R.id.btn_sure).performClick();
		// On this screen the first item of the pay dialog leads to the Ping++ screen. With an
		// unregistered number, the test expects a refusal toast instead.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitFor(() -> "该手机号未注册".equals(ShadowToast.getTextOfLatestToast()));
		number.setText("13800000001");
		rush.findViewById(R.id.btn_sure).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		payThroughPingpp(rush);
		assertEquals("付款失败", ShadowToast.getTextOfLatestToast());
		assertEquals(500, last("womi_orders").getInt("price"));
		// The failed payment leaves the order stored with status 0 and the balance still at 5000.
		assertEquals(0, last("womi_orders").getInt("status"));
		assertEquals(5000, server.user("13800000001").getInt("womi"));

		ActivityBuyWomi buy = start(ActivityBuyWomi.class);
		((ViewGroup) buy.findViewById(R.id.layout_sample_values)).getChildAt(0).performClick();
		// This purchase starts no Ping++ screen, so the test only waits for the failure toast.
		buy.findViewById(R.id.btn_sure_pay).performClick();
		waitFor(() -> "购买失败".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1000, last("womi_orders").getInt("price"));
		assertEquals(5000, server.user("13800000001").getInt("womi"));
	}

	/** A custom amount typed, left and focused again keeps its price, and buying it asks how to pay. */
	@Test
	public void customAmountKeepsItsPriceWhenFocusedAgain() throws Exception {
		logIn("13800000001", "123456");
		ActivityRushWomi rush = start(ActivityRushWomi.class);
		EditText other = rush.findViewById(R.id.edt_others);
		other.requestFocus();
		other.setText("50");
		// Moving focus away and back is the step under test: the label must still be built from 50
		// afterwards.
		rush.findViewById(R.id.edit_number).requestFocus();
		other.requestFocus();
		assertEquals(app.getString(R.string.rushwomi_label, 50), text(rush, R.id.txt_paynum));
		rush.findViewById(R.id.btn_sure).performClick();
		// A pay dialog appearing shows the amount was accepted.
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	/** A custom amount of more digits than an int holds is capped at 1000 like any other too large one. */
	@Test
	public void customAmountPastAnIntIsCappedAt1000() throws Exception {
		logIn("13800000001", "123456");
		ActivityRushWomi rush = start(ActivityRushWomi.class);
		EditText other = rush.findViewById(R.id.edt_others);
		other.requestFocus();
		// Eleven digits exceed Integer.MAX_VALUE (2147483647, ten digits). The test expects the
		// field rewritten to the 1000 cap rather than a parse failure.
		other.setText("12345678901");
		assertEquals("1000", other.getText().toString());
		assertEquals(app.getString(R.string.rushwomi_label, 1000), text(rush, R.id.txt_paynum));
	}

	/** The number picked from the contacts stays, its carrier and face values show, and the top-up goes to it. */
	@Test
	public void phoneTopUpGoesToThePickedContact() throws Exception {
		// Registering the provider under the contacts authority lets the pick result and its phone
		// lookup resolve.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		logIn("13800000001", "123456");
		ActivityRecharge top = start(ActivityRecharge.class);
		// The carrier line first describes the logged-in user's own number.
		waitFor(() -> text(top, R.id.tv_belong).equals("江苏苏州移动"));
		Spinner values = (Spinner) top.findViewById(R.id.spinner_list);
		waitFor(() -> values.getAdapter() != null);
		// The current adapter is kept so a later wait can tell when the face values are replaced;
		// it compares by identity.
		SpinnerAdapter own = values.getAdapter();
		top.findViewById(R.id.btn_to_mail).performClick();
		Intent pick = next(top);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(top).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
		// The provider's "139-1234-5678" must arrive with its dashes removed.
		assertEquals("13912345678", text(top, R.id.edit_number));
		waitFor(() -> text(top, R.id.tv_belong).equals("江苏移动"));
		waitFor(() -> values.getAdapter() != own);
		assertEquals(3, values.getAdapter().getCount());
		values.setSelection(1);
		// Index 1 of the three face values sells for 50.00 and gives 50 womi.
		waitFor(() -> text(top, R.id.txt_show_price).equals("售价：50.00元"));
		assertEquals("可获得50喔米", text(top, R.id.txt_getwomi));
		top.findViewById(R.id.btn_sure).performClick();
		// Unlike the womi screen, here the second dialog item leads to the Ping++ screen.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		payThroughPingpp(top);
		assertEquals("付款失败", ShadowToast.getTextOfLatestToast());
		assertEquals("13912345678", last("phone_orders").getString("mobile"));
		// The row stores 5000 for the 50.00 shown, a hundredfold.
		assertEquals(5000, last("phone_orders").getInt("price"));
		assertEquals(0, last("phone_orders").getInt("status"));
	}

	@Test
	public void womiLogListsByMonth() throws Exception {
		logIn("13800000001", "123456");
		ActivityWomiLog log = start(ActivityWomiLog.class);
		assertEquals("喔米明细", text(log, R.id.txt_center));
		PullToRefreshStickyList sticky = (PullToRefreshStickyList) log.findViewById(R.id.sticky_list);
		// The sticky list shows no extra rows, so its five entries are all log records.
		waitFor(() -> sticky.getRefreshableView().getAdapter().getCount() == 5);
		WomiLogAdapter rows = (WomiLogAdapter) sticky.getRefreshableView().getAdapter();
		// The first row's month header is later than the last row's header, so the log runs newest
		// first and groups rows by month.
		assertEquals("2月份/2025", ((TextView) rows.getHeaderView(0, null, null)).getText().toString());
		assertEquals("+300m", text(rows.getView(0, null, null), R.id.txt_log_womi));
		assertEquals("11月份/2024", ((TextView) rows.getHeaderView(4, null, null)).getText().toString());
		assertEquals("积分兑换喔米", text(rows.getView(4, null, null), R.id.txt_log_remark));
	}

	/** Friends by womi, then by level (the term), then everybody; adding a friend sends a request. */
	@Test
	public void ranksByTermAmongFriendsOrAll() throws Exception {
		logIn("13800000001", "123456");
		ActivityWomiRanks ranks = start(ActivityWomiRanks.class);
		assertEquals("我的喔米:5000", text(ranks, R.id.txt_my_womi));
		PullToRefreshListView pull = (PullToRefreshListView) ranks.findViewById(R.id.list);
		ListView list = pull.getRefreshableView();
		// 2 + 2 counts two friends plus the list's two extra rows. The wait also holds until
		// refreshing ends, so the rows are settled.
		waitFor(() -> list.getAdapter().getCount() == 2 + 2 && !pull.isRefreshing());
		assertEquals("小红", text(list.getAdapter().getView(2, null, list), R.id.womi_rank_phone));
		assertEquals("800", text(list.getAdapter().getView(2, null, list), R.id.womi_rank_womi));
		((Spinner) ranks.findViewById(R.id.rank_term)).setSelection(1);
		// Term index 1 swaps the womi column for the friend's level.
		waitFor(() -> text(list.getAdapter().getView(1, null, list), R.id.womi_rank_womi).equals("等级：2"));
		ranks.findViewById(R.id.btn_world).performClick();
		// The everybody ranking holds three users.
		waitFor(() -> list.getAdapter().getCount() == 3 + 2);
		assertEquals("小刚", text(list.getAdapter().getView(3, null, list), R.id.womi_rank_phone));

		((EditText) ranks.findViewById(R.id.edt_add_frient)).setText("13800000003");
		ranks.findViewById(R.id.btn_add_frient).performClick();
		waitFor(() -> "好友申请已发送".equals(ShadowToast.getTextOfLatestToast()));
		// After a request is sent, the field is cleared.
		assertEquals("", text(ranks, R.id.edt_add_frient));
		assertEquals(3, last("friends").getInt("friend_uid"));
	}

	/** Lives cost womi at the server's rate: more than the womi held asks to top up; a purchase takes them on the server. */
	@Test
	public void livesTakeWomiOnTheServer() throws Exception {
		logIn("13800000001", "123456");
		ActivityBuyLife buy = start(ActivityBuyLife.class);
		// The server's rate is 100 womi per life.
		waitFor(() -> text(buy, R.id.txt_womi_need).equals("100"));
		EditText lives = (EditText) buy.findViewById(R.id.edit_number_buy);
		// 51 lives cost 51 × 100 = 5100 womi. That is more than the 5000 held, so a dialog must
		// show instead of a purchase.
		lives.setText("51");
		buy.findViewById(R.id.btn_sure_pay).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().dismiss();
		// 3 lives cost 300 womi, which leaves 5000 - 300 = 4700. The user's lives go from 5 to 8.
		lives.setText("3");
		buy.findViewById(R.id.btn_sure_pay).performClick();
		waitFor(buy::isFinishing);
		assertEquals("购买成功", ShadowToast.getTextOfLatestToast());
		assertEquals(4700, server.user("13800000001").getInt("womi"));
		assertEquals(8, server.user("13800000001").getInt("life"));
	}

	/** A user below 5 lives gets one back once the game list's countdown to the next ten-minute mark has passed. */
	@Test
	public void aLifeComesBackOnceItsCountdownHasPassed() throws Exception {
		logIn("13800000002", "123456");
		// life_time is in seconds. Setting it 600 s, ten minutes, into the past means the
		// countdown is already over when the screen opens.
		server.user("13800000002").put("life_time", System.currentTimeMillis() / 1000 - 600);
		ActivityWebGameList games = Robolectric.buildActivity(ActivityWebGameList.class,
				new Intent(app, ActivityWebGameList.class).putExtra("type", 2).putExtra("title", "休闲游戏")).setup().get();
		// The regained life must show in the rating bar and also be stored on the server.
		waitFor(() -> ((RatingBar) games.findViewById(R.id.rating_life)).getRating() == 4);
		assertEquals(4, server.user("13800000002").getInt("life"));
	}

	@Test
	public void gameListsLifeCountdownShowsARefusalWaitsBeforeAskingAgainAndStopsWithTheScreen() throws Exception {
		// The shared check gets a way to build the game list and a way to reach its timer1 field.
		checkLifeCountdown(() -> Robolectric.buildActivity(ActivityWebGameList.class,
				new Intent(app, ActivityWebGameList.class).putExtra("type", 2).putExtra("title", "休闲游戏")).setup(), games -> games.timer1);
	}

	@Test
	public void aClosedPhoneTopUpNoLongerWaitsForItsPayment() throws Exception {
		logIn("13800000001", "123456");
		ActivityController<ActivityRecharge> top = Robolectric.buildActivity(ActivityRecharge.class).setup();
		// The receiver count for this screen must drop from 1 to 0 once the screen is destroyed.
		assertEquals(1, receiversOf(ActivityRecharge.class));
		top.destroy();
		assertEquals(0, receiversOf(ActivityRecharge.class));
	}
}
