/*
 * Starts each screen kept from the older version with the intents and preferences it reads, logged
 * in against the test server. It checks what the screen shows, which screens it starts and what
 * reaches the server. The older lists are pull-to-refresh lists, so their first data row is at
 * position 1, after the list's header, and items are read through the wrapping adapter. Two tests
 * host FragmentGames inside ActivityMain by adding it to the content container. The last of them
 * hands AppTestBase's countdown check a way to build that shell and reach the fragment's timer.
 */
package org.melneren.wow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.melneren.wow.FriendJobsTest.click;
import static org.melneren.wow.FriendJobsTest.find;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONArray;
import org.junit.Test;
import org.melneren.wow.client.CouponItem;
import org.melneren.wow.client.WowClient;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The screens of the older version that this one still builds, started with what they read. */
public class OlderScreensJobsTest extends AppTestBase {

	@Test
	public void olderHomeShowsUserAndOpensThisVersionsTabsAndMessages() throws Exception {
		logIn("13800000001", "123456");
		// windowFocusChanged(true) gives the screen window focus after setup, as a shown window
		// would have.
		ActivityEntry activity = Robolectric.buildActivity(ActivityEntry.class).setup().windowFocusChanged(true).get();
		TextView womi = (TextView) activity.findViewById(R.id.txt_womi);
		// 5000 is this user's seeded balance, shown with the older prefix.
		waitFor(() -> womi.getText().toString().equals("喔米M:5000"));
		// Pairs of a clickable view and the ActivityMain tab it must open; two views lead to tab 1
		// and two to tab 2.
		int[][] tabs = { { R.id.btn_store, 0 }, { R.id.btn_games, 1 }, { R.id.btn_activities, 1 }, { R.id.btn_wode, 2 },
				{ R.id.layout_user_state, 2 } };
		for (int[] tab : tabs) {
			activity.findViewById(tab[0]).performClick();
			Intent main = shadowOf(activity).getNextStartedActivity();
			assertEquals(ActivityMain.class.getName(), main.getComponent().getClassName());
			// A default of -1 makes a missing tab extra fail rather than match tab 0.
			assertEquals(tab[1], main.getIntExtra("tab", -1));
		}
		// txt_right opens this version's message list.
		activity.findViewById(R.id.txt_right).performClick();
		assertEquals(ActivityMessageList.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void olderMessageListOpensAndDeletesAMessage() throws Exception {
		logIn("13800000001", "123456");
		ActivityMessage activity = Robolectric.buildActivity(ActivityMessage.class).setup().get();
		ListView list = activity.getPullList().getRefreshableView();
		// Position 1 is the first data row after the header; the wait lasts until the load fills
		// it.
		waitFor(() -> list.getAdapter().getItem(1) != null);
		// Each older row is a string array: index 3 holds the title and index 2 the read flag, "0"
		// here because this message is unread.
		String[] row = (String[]) list.getAdapter().getItem(1);
		assertEquals("好友申请", row[3]);
		assertEquals("0", row[2]);
		list.performItemClick(null, 1, 0);
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(ActivityMessageDetial.class.getName(), detail.getComponent().getClassName());
		// Row 1 is message 3, whose id the detail receives.
		assertEquals(3, detail.getIntExtra("id", -1));

		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.txt_confirm).performClick();
		// The trailing comma in the searched text keeps ids such as 30 from matching, so the wait
		// ends only when message 3's entry has left the server's array.
		waitForServer(data -> data.optJSONArray("messages").toString().indexOf("\"id\":3,") < 0);
	}

	@Test
	public void olderOrderListOpensAnUnpaidOrderToPayAndCancelsIt() throws Exception {
		// The order's order_id is read straight from the server data, so the test need not know it
		// in advance.
		logIn("13800000001", "123456").padMoney("11", "0.0", "2", 2);
		String orderId = server.data().getJSONArray("orders").getJSONObject(0).getString("order_id");
		ActivityMyOrder activity = Robolectric.buildActivity(ActivityMyOrder.class,
				new Intent(app, ActivityMyOrder.class).putExtra("type", 1)).setup().get();
		ListView list = activity.getPullList().getRefreshableView();
		waitFor(() -> list.getAdapter().getItem(1) != null);
		list.performItemClick(null, 1, 0);
		// The pay screen starts only after a background step, so the test waits for it before
		// reading the intent.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent pay = shadowOf(activity).getNextStartedActivity();
		assertEquals(ActivityBuyCoupon.class.getName(), pay.getComponent().getClassName());
		assertEquals(orderId, pay.getStringExtra("oid"));

		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.txt_confirm).performClick();
		// Cancelling after confirm sets the order's status on the server to 2.
		waitForServer(data -> data.optJSONArray("orders").optJSONObject(0).optInt("status") == 2);
	}

	@Test
	public void olderOrderListShowsThePriceInACommaLocale() throws Exception {
		logIn("13800000001", "123456").padMoney("1", "330.0", "1", 1);
		// Locale.GERMANY writes decimals with a comma; the expected text is formatted from the
		// same string resource and 117.67f, so it matches whatever separator the format uses in
		// this locale.
		Locale.setDefault(Locale.GERMANY);
		ActivityMyOrder activity = Robolectric.buildActivity(ActivityMyOrder.class,
				new Intent(app, ActivityMyOrder.class).putExtra("type", 1)).setup().get();
		ListView list = activity.getPullList().getRefreshableView();
		waitFor(() -> list.getAdapter().getItem(1) != null);
		View row = list.getAdapter().getView(1, null, list);
		assertEquals(app.getString(R.string.coupon_item_needpay, 117.67f), text(row, R.id.tv_market_price));
	}

	@Test
	public void olderCouponListOpensAnUnusedCouponWithItsUserCouponId() throws Exception {
		logIn("13800000001", "123456");
		ActivityMyCoupon activity = Robolectric.buildActivity(ActivityMyCoupon.class,
				new Intent(app, ActivityMyCoupon.class).putExtra("type", 2)).setup().get();
		ListView list = activity.getPullList().getRefreshableView();
		waitFor(() -> list.getAdapter().getItem(1) != null);
		// Unused coupons, type 2, come as CouponItem objects.
		CouponItem first = (CouponItem) list.getAdapter().getItem(1);
		assertEquals("园区店双人餐", first.name);
		list.performItemClick(null, 1, 0);
		Intent unused = shadowOf(activity).getNextStartedActivity();
		assertEquals(ActivityUnusedCoupon.class.getName(), unused.getComponent().getClassName());
		// The coupon reaches ActivityUnusedCoupon as text, and CouponItem.restore reads it back to
		// show that user_coupon_id survives the trip.
		assertEquals("6", CouponItem.restore(unused.getStringExtra("coupon")).user_coupon_id);
	}

	/** The used-coupon list (type 3, no tabs) reloads on a pull. */
	@Test
	public void olderUsedCouponListReloadsOnPull() throws Exception {
		logIn("13800000001", "123456");
		ActivityMyCoupon activity = Robolectric.buildActivity(ActivityMyCoupon.class,
				new Intent(app, ActivityMyCoupon.class).putExtra("type", 3)).setup().get();
		ListView list = activity.getPullList().getRefreshableView();
		waitFor(() -> list.getAdapter().getItem(1) != null);
		assertEquals("2", ((CouponItem) list.getAdapter().getItem(1)).user_coupon_id);
		// Holding the server's monitor keeps this edit from running inside another block
		// synchronized on the server.
		synchronized (server) {
			JSONArray mine = server.data().getJSONArray("user_coupons");
			// Setting status 3 on user coupon 1 brings the list to two coupons after the pull.
			for (int i = 0; i < mine.length(); i++)
				if (mine.getJSONObject(i).getInt("id") == 1)
					mine.getJSONObject(i).put("status", 3);
		}
		// The refresh callback is called directly, in place of a pull gesture.
		activity.onPullDownToRefresh(activity.getPullList());
		// The adapter's count includes header and footer views, so both are subtracted to count
		// coupons only.
		waitFor(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 2);
	}

	@Test
	public void olderGamesTabHostedInTheShellShowsTheGamesAndStartsAWebGame() throws Exception {
		WowClient client = logIn("13800000001", "123456");
		// FirstCome is set false in WowSP before ActivityMain is built.
		app.getSharedPreferences("WowSP", 0).edit().putBoolean("FirstCome", false).commit();
		ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
		// FragmentGames goes into the content container, so its views are found through the
		// activity.
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new FragmentGames()).commit();
		waitFor(() -> find(activity, "跑酷英雄", "充值送涡米") != null && find(activity, "金石板", "玩游戏赢涡米") != null);
		// The womi label shows this version's prefix with the seeded 5000.
		assertEquals("喔米：5000", text(activity, R.id.txt_womi));
		// 天天消除 is not shown in this tab.
		assertNull(find(activity, "天天消除"));
		click(activity, 0, "金石板");
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		assertEquals("http://game.example/stone/index.html?token=" + client.tryGetToken(),
				shadowOf(activity).getNextStartedActivity().getStringExtra("url"));
	}

	@Test
	public void olderGamesTabsLifeCountdownShowsARefusalWaitsBeforeAskingAgainAndStopsWithTheScreen() throws Exception {
		app.getSharedPreferences("WowSP", 0).edit().putBoolean("FirstCome", false).commit();
		// The first lambda builds the shell with FragmentGames added; the second finds that
		// fragment by its container id and returns its timer1 for the countdown checks.
		checkLifeCountdown(() -> {
			ActivityController<ActivityMain> shell = Robolectric.buildActivity(ActivityMain.class).setup();
			shell.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, new FragmentGames()).commit();
			return shell;
		}, shell -> ((FragmentGames) shell.getSupportFragmentManager().findFragmentById(android.R.id.content)).timer1);
	}
}
