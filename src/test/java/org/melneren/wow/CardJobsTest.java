/*
 * Drives the card screens end to end against the test server. Each test logs a user in, builds
 * screens with start, taps views, and waits on the main looper with next or waitFor until the
 * server's answers show. It then checks texts, started intents and the server's JSON state. An
 * intent one screen starts is fed with its extras into the next screen built by start, so a flow
 * is followed screen by screen instead of through a real back stack. Payment goes through
 * payThroughPingpp, and the static PaymentActivity.answer, set to "success" only inside try blocks
 * that restore "fail", decides what the payment screen returns.
 */
package org.melneren.wow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pingplusplus.android.PaymentActivity;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.melneren.wow.client.CardCousumeItem;
import org.melneren.wow.client.CardItem;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Finding a card shop, a card's detail and history, recharging a card through Ping++, exchanging points. */
public class CardJobsTest extends AppTestBase {

	/**
	 * The lambda cannot assign a local, so the one-slot array carries the intent out; waitFor
	 * keeps running the main looper until a screen has been started, which covers starts that
	 * follow a server answer.
	 */
	private Intent next(Activity activity) throws Exception {
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	private <T extends Activity> T start(Class<T> screen, Intent intent) {
		// setClass fills in the component, so callers pass a bare Intent carrying only extras, or
		// an intent another screen started.
		return Robolectric.buildActivity(screen, intent.setClass(app, screen)).setup().get();
	}

	/**
	 * Searches the server's seeded "cards" array for the card of this id; when no card has it, the
	 * loop ends and null is returned.
	 */
	private JSONObject card(int id) {
		JSONArray cards = server.data().optJSONArray("cards");
		for (int i = 0; i < cards.length(); i++)
			if (cards.optJSONObject(i).optInt("id") == id)
				return cards.optJSONObject(i);
		return null;
	}

	/** The rows a pull list shows (its header row left out). */
	private static ListView list(View root) {
		// The refreshable view's adapter still holds the rows the pull list adds around the data,
		// which is why counts below read as data rows plus 2.
		return ((PullToRefreshListView) root.findViewById(R.id.list)).getRefreshableView();
	}

	/**
	 * Searches the whole window, so it finds the first R.id.list on the screen.
	 */
	private static ListView list(Activity screen) {
		return list(screen.getWindow().getDecorView());
	}

	/** A finger scrolls the list to its end, drags it up and lets go, to load more. */
	private void pullUp(PullToRefreshListView pull) throws Exception {
		// Selecting the second-to-last row and waiting until the last row is visible puts the list
		// at its end, where an upward drag loads more instead of scrolling.
		ListView list = pull.getRefreshableView();
		list.setSelection(list.getCount() - 2);
		waitFor(() -> list.getLastVisiblePosition() == list.getCount() - 1);
		long t = SystemClock.uptimeMillis();
		// The touch starts 5 px above the bottom edge so that it lands inside the view.
		float x = pull.getWidth() / 2f, y = pull.getHeight() - 5;
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Sixty moves of 8 px at 10 ms steps drag the finger 480 px up over 600 ms; the release at
		// 700 ms is at that same height, y − 480.
		for (int i = 1; i <= 60; i++)
			pull.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y - i * 8, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, x, y - 480, 0));
	}

	/** Search the card shops, open one: its money card's balance from the server, its branches, recharge it. */
	@Test
	public void cardShopFoundBySearchShowsTheServersBalance() throws Exception {
		logIn("13800000001", "123456");
		ActivitySearchCard search = start(ActivitySearchCard.class, new Intent());
		// The search screen first lists 4 rows in its pull list before anything is typed.
		waitFor(() -> list(search.findViewById(R.id.layout_pull_fresh_list)).getAdapter().getCount() == 4);
		((EditText) search.findViewById(R.id.edit_search)).setText("美发");
		// Typing swaps in a second list under layout_container that holds the suggestions; 3 rows
		// come back for this keyword.
		ListView tips = list(search.findViewById(R.id.layout_container));
		waitFor(() -> tips.getAdapter().getCount() == 3);
		assertEquals("佳丽美发(2家分店)", text(tips.getAdapter().getView(1, null, tips), R.id.txt_history));
		tips.performItemClick(null, 1, 0);
		// Tapping suggestion row 1 opens that shop with sid 4, taken from the suggestion row.
		assertEquals(4, next(search).getIntExtra("sid", 0));

		ActivityCardShopInfo shop = start(ActivityCardShopInfo.class, new Intent().putExtra("sid", 1));
		waitFor(() -> text(shop, R.id.txt_remaintimes1).equals("200.00元"));
		assertEquals("充值", text(shop, R.id.txt_recharge1));
		// Two branch rows, plus the 2 rows the pull list adds.
		assertEquals(2 + 2, list(shop.findViewById(R.id.layout_pull_fresh_list)).getAdapter().getCount());
		shop.findViewById(R.id.txt_recharge1).performClick();
		Intent recharge = next(shop);
		assertEquals(ActivityRechargeCardBySelf.class.getName(), recharge.getComponent().getClassName());
		// The recharge screen gets the balance as the string "200.00" together with type 1, which
		// is the money-card type that shows 元 amounts.
		assertEquals("200.00", recharge.getStringExtra("lasttime"));
		assertEquals(1, recharge.getIntExtra("type", 0));
	}

	/** "My cards" (as FragmentWode opens it) shows its own title and the cards; a card opens its detail and log. */
	@Test
	public void myCardsOpenACardsDetailWithItsBalance() throws Exception {
		logIn("13800000001", "123456");
		ActivityRechargeCardList cards = start(ActivityRechargeCardList.class,
				new Intent().putExtra("title", app.getString(R.string.my_czk)).putExtra("acttype", 1));
		assertEquals("我的充值卡", text(cards, R.id.txt_center));
		ListView list = list(cards);
		// Three cards, plus the pull list's 2 rows; position 3 is therefore the third card once
		// the header at 0 is counted.
		waitFor(() -> list.getAdapter().getCount() == 3 + 2);
		assertEquals("200.00元", text(list.getAdapter().getView(3, null, list), R.id.txt_info));
		list.performItemClick(null, 3, 0);
		Intent detail = next(cards);
		// The tapped card is passed whole as a Serializable CardItem, and its id 4 is the card
		// whose balance is 200.00.
		assertEquals(4, ((CardItem) detail.getExtras().getSerializable("card")).id);

		ActivityCardDetail card = start(ActivityCardDetail.class, detail);
		assertEquals("￥200.00", text(card, R.id.txt_remain));
		assertEquals("蜀香火锅观前店", text(list(card).getAdapter().getView(1, null, null), R.id.txt_name));
		card.findViewById(R.id.txt_consume_log).performClick();
		assertEquals(4, next(card).getIntExtra("id", 0));

		// A separate "my recharge cards" screen lists the same 3 cards; its right title button
		// opens the rule text by file name.
		ActivityRechargeCard mine = start(ActivityRechargeCard.class, new Intent());
		waitFor(() -> list(mine).getAdapter().getCount() == 3 + 2);
		mine.findViewById(R.id.txt_right).performClick();
		assertEquals("CardUseRule.txt", next(mine).getStringExtra("fileName"));
	}

	/** In a comma locale the card's balance still reads with a point and goes down by each of two scanned payments. */
	@Test
	public void cardBalanceCountsDownAcrossTwoScansInACommaLocale() throws Exception {
		logIn("13800000001", "123456");
		ActivityRechargeCardList cards = start(ActivityRechargeCardList.class,
				new Intent().putExtra("title", app.getString(R.string.my_czk)).putExtra("acttype", 1));
		ListView list = list(cards);
		waitFor(() -> list.getAdapter().getCount() == 3 + 2);
		list.performItemClick(null, 3, 0);
		// The item click starts the detail synchronously, so nothing needs waiting here.
		Intent detail = shadowOf(cards).getNextStartedActivity();
		// The German locale is set only after the list has loaded and before the detail screen
		// builds, so only the detail's formatting runs under a comma locale.
		Locale.setDefault(Locale.GERMANY);
		ActivityCardDetail card = start(ActivityCardDetail.class, detail);
		assertEquals("￥200.00", text(card, R.id.txt_remain));
		for (String left : new String[] { "￥187.50", "￥175.00" }) {
			card.findViewById(R.id.btn_buycard).performClick();
			Intent scan = shadowOf(card).getNextStartedActivity();
			// Result code 1 with a "num" of 12.5 plays a finished scan payment; two of them take
			// 200.00 to 187.50 and then to 175.00, each printed with a point.
			shadowOf(card).receiveResult(scan, 1, new Intent().putExtra("num", 12.5f));
			assertEquals(left, text(card, R.id.txt_remain));
		}
	}

	/** A recharge the payment leaves unpaid leaves the balance; a paid one (Ping++ notifies the server) raises it. */
	@Test
	public void unpaidRechargeLeavesTheBalanceAndAPaidOneRaisesIt() throws Exception {
		logIn("13800000001", "123456");
		ActivityRechargeCardBySelf tiers = start(ActivityRechargeCardBySelf.class,
				new Intent().putExtra("sid", 1).putExtra("name", "蜀香火锅").putExtra("type", 1).putExtra("lasttime", "200.00"));
		// One unit of the first tier costs 500.00; entering 2 units recomputes the total at once
		// to 1000.00 without a server call.
		waitFor(() -> text(tiers, R.id.txt_total).equals("总计支付:500.00元"));
		((EditText) tiers.findViewById(R.id.edit_number_buy)).setText("2");
		assertEquals("总计支付:1000.00元", text(tiers, R.id.txt_total));
		tiers.findViewById(R.id.txt_pay).performClick();
		Intent order = next(tiers);
		assertEquals("1000.00", order.getStringExtra("price"));

		ActivityPayCardMoney pay = start(ActivityPayCardMoney.class, order);
		// The payment screen prints the amount it was given as a whole number of 元.
		assertEquals("充值金额:1000元", text(pay, R.id.txt_recharge));
		((CheckBox) pay.findViewById(R.id.ckb_weixin)).setChecked(true);
		pay.findViewById(R.id.txt_pay).performClick();
		payThroughPingpp(pay);
		assertEquals("付款失败", ShadowToast.getTextOfLatestToast());
		// A failed payment does not touch the card on the server.
		assertEquals("200.00", card(4).getString("card_last_times"));

		PaymentActivity.answer = "success";
		try {
			pay.findViewById(R.id.txt_pay).performClick();
			payThroughPingpp(pay);
		} finally {
			PaymentActivity.answer = "fail";
		}
		// After a success the paying screen opens the success screen and sets result code 1 for
		// whoever started it.
		assertEquals(ActivityCardPaySuccess.class.getName(), next(pay).getComponent().getClassName());
		assertEquals(1, shadowOf(pay).getResultCode());
		JSONArray orders = server.data().getJSONArray("card_orders");
		// The balance stays at 200.00 until the server hears of the charge; chargeSucceeded on the
		// newest card order then adds its 1000.00, giving 1300.00.
		assertEquals("200.00", card(4).getString("card_last_times"));
		server.chargeSucceeded(orders.getJSONObject(orders.length() - 1).getString("order_id"));
		assertEquals("1300.00", card(4).getString("card_last_times"));
		// A freshly opened shop screen reads the raised balance from the server, so the change is
		// visible to the app and not only to the server's data.
		ActivityCardShopInfo shop = start(ActivityCardShopInfo.class, new Intent().putExtra("sid", 1));
		waitFor(() -> text(shop, R.id.txt_remaintimes1).equals("1300.00元"));

		ActivityCardPaySuccess done = start(ActivityCardPaySuccess.class, new Intent());
		assertEquals("充值成功", text(done, R.id.txt_center));
		done.findViewById(R.id.txt_sure).performClick();
		assertTrue(done.isFinishing());
	}

	/** The Ping++ screen is started with the charge; its answer comes back to the paying screen. */
	private void payThroughPingpp(Activity payer) throws Exception {
		Intent charge = next(payer);
		// The charge JSON handed to PaymentActivity must carry an order number starting with "C".
		assertTrue(new JSONObject(charge.getStringExtra("com.pingplusplus.android.PaymentActivity.CHARGE")).getString("order_no")
				.startsWith("C"));
		PaymentActivity ping = Robolectric.buildActivity(PaymentActivity.class, charge).setup().get();
		// The payment screen finishes inside setup, so its result code and intent are read off it
		// and delivered to the payer as the answer to the started charge.
		shadowOf(payer).receiveResult(charge, shadowOf(ping).getResultCode(), shadowOf(ping).getResultIntent());
	}

	/** After more consumption is pulled up, the recharge tab shows only recharges, and back only consumption. */
	@Test
	public void theTwoHistoryTabsStayApart() throws Exception {
		logIn("13800000001", "123456");
		ActivityCousumeLog log = start(ActivityCousumeLog.class, new Intent().putExtra("id", 4));
		PullToRefreshListView pull = (PullToRefreshListView) log.findViewById(R.id.list);
		ListView list = pull.getRefreshableView();
		// The first page holds 8 consumption rows; pulling up appends a second page of 8, so 16
		// plus the 2 extra rows.
		waitFor(() -> list.getAdapter().getCount() == 8 + 2);
		pullUp(pull);
		waitFor(() -> list.getAdapter().getCount() == 16 + 2);
		// The recharge tab reloads from scratch, so it holds only its single recharge row and none
		// of the 16 consumption rows loaded before.
		log.findViewById(R.id.btn_world).performClick();
		waitFor(() -> !pull.isRefreshing());
		assertEquals(1 + 2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("门店充值", text(row, R.id.txt_title));
		assertEquals("充值金额:100.00元", text(row, R.id.txt_center));
		log.findViewById(R.id.btn_friend).performClick();
		waitFor(() -> !pull.isRefreshing());
		// Going back to consumption reloads only the first page of 8, not the 16 pulled earlier.
		assertEquals(8 + 2, list.getAdapter().getCount());
		assertEquals("25.00", ((CardCousumeItem) list.getAdapter().getItem(1)).deposit_price);
	}

	/** Points exchange: more than the user has is refused; a valid number changes the womi on the server. */
	@Test
	public void pointsExchangeChangesTheWomi() throws Exception {
		logIn("13800000001", "123456");
		String shop = "{\"sid\":\"1\",\"name_full\":\"蜀香火锅\",\"score_exchange_percent\":\"10\"}";
		ActivityScoreShop score = start(ActivityScoreShop.class, new Intent().putExtra("scoreshopinfo", shop));
		// The user holds 200 points at this shop, so 300 must be refused and the womi must stay at
		// 5000.
		waitFor(() -> text(score, R.id.tv_score).equals("200"));
		EditText points = (EditText) score.findViewById(R.id.edt_score_num);
		points.setText("300");
		score.findViewById(R.id.btn_sure).performClick();
		waitFor(() -> "兑换失败".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(5000, server.user("13800000001").getInt("womi"));
		points.setText("50");
		// At the shop's score_exchange_percent of 10, 50 points preview as 500 womi before
		// anything is sent; the exchange raises the user's 5000 womi to 5500.
		assertEquals("500", text(score, R.id.tv_wominum));
		score.findViewById(R.id.btn_sure).performClick();
		waitFor(() -> "兑换成功，获得500喔米".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(5500, server.user("13800000001").getInt("womi"));

		ActivityBindScore bind = start(ActivityBindScore.class, new Intent());
		assertEquals("绑定", text(bind, R.id.txt_center));
		// The left title button just closes the bind screen.
		bind.findViewById(R.id.txt_left).performClick();
		assertTrue(bind.isFinishing());
	}

	/** Points of more digits than an int holds leave the womi preview of the last valid number. */
	@Test
	public void pointsOfMoreDigitsThanAnIntHoldsKeepThePreview() throws Exception {
		logIn("13800000001", "123456");
		String shop = "{\"sid\":\"1\",\"name_full\":\"蜀香火锅\",\"score_exchange_percent\":\"10\"}";
		ActivityScoreShop score = start(ActivityScoreShop.class, new Intent().putExtra("scoreshopinfo", shop));
		EditText points = (EditText) score.findViewById(R.id.edt_score_num);
		points.setText("50");
		// Eleven digits exceed the largest int, 2147483647, so this entry yields no new preview
		// and the 500 shown for "50" stays.
		points.setText("12345678901");
		assertEquals("500", text(score, R.id.tv_wominum));
	}
}
