/*
 * Drives the main shell and the screens it opens under Robolectric: each test logs in through the
 * base class, then checks on-screen text, the intents that taps start, and the records the test
 * server holds afterwards. The helpers find the list of the tab on screen, read one text view from
 * each of its data rows, and take started intents off the activity's queue in order. Network loads
 * finish asynchronously, so each check on loaded data waits with waitFor first.
 * getNextStartedActivity removes the intent it returns, so each tap's intent must be read before
 * the next tap.
 */
package org.melneren.wow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.melneren.wow.client.WowClient;
import org.melneren.wow.widget.AutoScrollPager;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import galvorix.magi.Magi;

/** The main shell and its tabs, settings, web pages, sharing, outside links and sign-in. */
public class HomeJobsTest extends AppTestBase {

	/**
	 * The FirstCome flag is written with commit, which writes synchronously, so the stored value
	 * is in place before the activity is built and reads it; the intent asks for tab 0.
	 */
	private ActivityMain main() {
		app.getSharedPreferences("WowSP", 0).edit().putBoolean("FirstCome", false).commit();
		return Robolectric.buildActivity(ActivityMain.class, new Intent(app, ActivityMain.class).putExtra("tab", 0)).setup().get();
	}

	/** The list view of the tab on screen. */
	private static ListView shownList(View v) {
		// Depth-first search: isShown is true only when this view and all its ancestors are
		// visible, so lists of hidden tabs are passed over.
		if (v instanceof ListView && v.isShown())
			return (ListView) v;
		// A view that is neither a shown list nor a group ends the search for that branch with
		// null.
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ListView list = shownList(((ViewGroup) v).getChildAt(i));
				// The first match in child order wins, and later siblings are not searched.
				if (list != null)
					return list;
			}
		return null;
	}

	/** The text of this view in each data row the list shows. */
	private static List<String> rows(Activity activity, int id) {
		// With no shown list this throws a NullPointerException rather than returning an empty
		// list.
		ListView list = shownList(activity.findViewById(R.id.container));
		List<String> texts = new ArrayList<>();
		// The bounds skip header and footer rows. For example, with one header, five data rows and
		// one footer, the adapter count is 7 and i runs from 1 to 5.
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
			// Each row is built fresh with a null convertView, so its text comes from the
			// adapter's data rather than from a recycled view.
			TextView text = (TextView) list.getAdapter().getView(i, null, list).findViewById(id);
			if (text != null) // none while the tab before is still on screen
				texts.add(text.getText().toString());
		}
		return texts;
	}

	/** Each view of the ids, clicked, starts the screen at the same place. */
	private static void opens(Activity activity, int[] ids, Class<?>... screens) {
		// ids and screens are paired by index. If a click starts nothing, started fails on the
		// null intent.
		for (int i = 0; i < ids.length; i++) {
			activity.findViewById(ids[i]).performClick();
			assertEquals(screens[i].getName(), started(activity));
		}
	}

	@Test
	public void tabsShowTheServersShopsCouponsActivitiesAndUser() throws Exception {
		logIn("13800000001", "123456");
		ActivityMain activity = main();
		// The first tab is loaded once it shows five shop-name rows.
		waitFor(() -> rows(activity, R.id.txt_name).size() == 5);
		assertEquals("苏州", text(activity, R.id.txt_left));
		assertTrue(rows(activity, R.id.txt_name).contains("蜀香火锅观前店"));
		AutoScrollPager ads = (AutoScrollPager) activity.findViewById(R.id.auto_scroll_pager);
		waitFor(() -> ads.getAdapter() != null && ads.getAdapter().getCount() == 3);
		ListView shops = shownList(activity.findViewById(R.id.container));
		// Position getHeaderViewsCount() is the first data row.
		shops.performItemClick(null, shops.getHeaderViewsCount(), 0);
		assertEquals(ActivityShopDetail.class.getName(), started(activity));
		// After txt_xihuan is tapped, each row holds two coupons, read through separate left and
		// right name views.
		activity.findViewById(R.id.txt_xihuan).performClick();
		waitFor(() -> rows(activity, R.id.txt_name_left).size() == 2);
		assertEquals(List.of("毛肚单品券", "3D电影票"), rows(activity, R.id.txt_name_left));
		assertEquals(List.of("标准间一晚", "烫发套餐"), rows(activity, R.id.txt_name_right));

		ListView guess = shownList(activity.findViewById(R.id.container));
		// Tapping the right-hand image of the first data row must start a screen whose coupon
		// extra names that right-hand coupon.
		guess.getAdapter().getView(guess.getHeaderViewsCount(), null, guess).findViewById(R.id.img_photo_right).performClick();
		assertTrue(shadowOf(activity).getNextStartedActivity().getStringExtra("coupon").contains("标准间一晚"));
		opens(activity, new int[] { R.id.layout_zero, R.id.layout_nearest, R.id.layout_luckydraw, R.id.layout_diancan, R.id.layout_limit,
				R.id.layout_life }, ActivitySearch.class, ActivityNearMe.class, ActivityWebView.class, ActivityShopSearch.class,
				ActivityFlashSale.class, CaptureActivity.class);

		// btn_zhuanmi switches to the activities tab, which loads two rows.
		activity.findViewById(R.id.btn_zhuanmi).performClick();
		waitFor(() -> rows(activity, R.id.txt_act_name).size() == 2);
		assertEquals(List.of("每日签到", "分享有礼"), rows(activity, R.id.txt_act_name));
		ListView acts = shownList(activity.findViewById(R.id.container));
		// The offset +1 picks the second data row. Its detail screen is started after the tap
		// returns, hence the wait on peekNextStartedActivity before the intent is taken.
		acts.performItemClick(null, acts.getHeaderViewsCount() + 1, 0);
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(2, detail.getIntExtra("actid", 0));
		// The page URL carries the logged-in user's token as a query parameter.
		assertEquals("http://web.example/act/2.html?token=" + app.getWowClient().getLoginUser().token(), detail.getStringExtra("url"));
		opens(activity, new int[] { R.id.txt_top_up, R.id.txt_womi_rank, R.id.txt_sign_in, R.id.txt_webgame, R.id.txt_work, R.id.txt_jsb },
				ActivityRushed.class, ActivityWomiRanks.class, ActivitySignIn.class, ActivityWebGameList.class, ActivityWorker.class,
				ActivityWebView.class);

		// The user tab's views are in the hierarchy only after it is shown, so the wait checks
		// that txt_login_womi exists.
		activity.findViewById(R.id.btn_wode).performClick();
		waitFor(() -> activity.findViewById(R.id.txt_login_womi) != null);
		assertEquals("小明", text(activity, R.id.txt_center));
		assertEquals("喔米：5000", text(activity, R.id.txt_login_womi));
		assertEquals("签名:爱吃火锅", text(activity, R.id.txt_login_sig));
		// The header background becomes a BitmapDrawable once its image has loaded.
		waitFor(() -> activity.findViewById(R.id.layout_login_user).getBackground() instanceof BitmapDrawable);
		opens(activity, new int[] { R.id.img_login_face, R.id.txt_hygl, R.id.txt_jklb, R.id.txt_xfjl, R.id.txt_scj, R.id.txt_dydp, R.id.txt_wdxc,
				R.id.txt_dczd, R.id.txt_wode_youhuiquan, R.id.txt_wode_chuzhika }, ActivityUserInfo.class, ActivityFriendList.class,
				ActivityLoanList.class, ActivityWomiLog.class, ActivityFavorite.class, ActivityShopFavorite.class, ActivityPhotoAlbum.class,
				ActivityFoodOrders.class, ActivityNewMyOrder.class, ActivityRechargeCardList.class);
	}

	/**
	 * Takes the next started intent off the queue and returns its class name.
	 */
	private static String started(Activity activity) {
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void updatePromptBadgeCitySwitchAndLogOutInTheShell() throws Exception {
		// The server reports version 2.2.0, above the 2.1.0 that the about screen shows, so the
		// client offers an update.
		server.data().getJSONObject("client").put("app_version", "2.2.0");
		WowClient client = logIn("13800000001", "123456");
		// Client info is fetched before the shell is built, so the latest dialog afterwards is the
		// update prompt.
		client.updateClientInfo();
		ActivityMain activity = main();
		Dialog update = ShadowDialog.getLatestDialog();
		assertEquals("发现新版本2.2.0,是否现在下载更新？", ((TextView) update.findViewById(R.id.txt_notify_content)).getText().toString());
		PackageInfo downloads = new PackageInfo(); // the device's download manager
		downloads.packageName = "com.android.providers.downloads";
		shadowOf(app.getPackageManager()).installPackage(downloads);
		// With the downloads package installed, confirming the update shows a toast saying the
		// download has started.
		update.findViewById(R.id.txt_confirm).performClick();
		assertEquals("已经启动下载", ShadowToast.getTextOfLatestToast());

		// The unread count is the second child of the txt_right group. It starts at 3 unread
		// messages.
		TextView badge = (TextView) ((ViewGroup) activity.findViewById(R.id.txt_right)).getChildAt(1);
		assertEquals("3", badge.getText().toString());
		// One message is marked read on the server, and refreshing the user info brings the badge
		// down to 2.
		server.data().getJSONArray("messages").getJSONObject(1).put("is_read", 1);
		client.UpdateUserInfo();
		waitFor(() -> badge.getText().toString().equals("2"));
		activity.findViewById(R.id.txt_right).performClick();
		assertEquals(ActivityMessageList.class.getName(), started(activity));

		activity.findViewById(R.id.txt_left).performClick();
		// The city chooser is started for a result. The test sets the city on the client directly
		// and returns RESULT_OK with no data, so the shell takes the new city from the client.
		Intent city = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(ActivityCity.class.getName(), city.getComponent().getClassName());
		client.setCityInfo(2, "上海", 3000);
		shadowOf(activity).receiveResult(city, Activity.RESULT_OK, null);
		assertEquals("上海", text(activity, R.id.txt_left));
		// The shop list reloads for the new city and shows a single shop.
		waitFor(() -> rows(activity, R.id.txt_name).equals(List.of("老外滩西餐厅")));

		activity.findViewById(R.id.btn_wode).performClick();
		waitFor(() -> activity.findViewById(R.id.layout_login_user) != null
				&& activity.findViewById(R.id.layout_login_user).getBackground() instanceof BitmapDrawable);
		// On the user tab, txt_right opens settings instead of the message list.
		activity.findViewById(R.id.txt_right).performClick();
		assertEquals(ActivitySettings.class.getName(), started(activity));
		// Robolectric does not launch started intents, so the settings screen is built by hand.
		ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class).setup().get();
		settings.findViewById(R.id.btn_logout).performClick();
		// Logging out finishes the settings screen.
		waitFor(settings::isFinishing);
		assertNull(client.getLoginUser());
		// The shell follows the logout: the badge hides, the title clears, and the logged-out
		// header is shown.
		waitFor(() -> badge.getVisibility() != View.VISIBLE && text(activity, R.id.txt_center).isEmpty());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_unlogin_user).getVisibility());
		waitFor(() -> activity.findViewById(R.id.layout_unlogin_user).getBackground() instanceof BitmapDrawable);
		activity.findViewById(R.id.btn_huami).performClick();
		// When logged out, the right button on the btn_huami tab asks the user to log in instead
		// of opening anything.
		activity.findViewById(R.id.txt_right).performClick();
		assertEquals("需要登录才能进一步操作，是否现在登录？",
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txt_notify_content)).getText().toString());
	}

	@Test
	public void settingsAndAboutTakeEffect() throws Exception {
		WowClient client = logIn("13800000001", "123456");
		ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class).setup().get();
		((CheckBox) settings.findViewById(R.id.chk_only_wifi)).performClick();
		assertTrue(client.isOnlyDownInWifi());
		settings.findViewById(R.id.layout_clear_cache).performClick();
		waitFor(() -> "缓存已清除".equals(ShadowToast.getTextOfLatestToast()));
		settings.findViewById(R.id.txt_feedback).performClick();
		Intent feedback = shadowOf(settings).getNextStartedActivity();
		// The feedback page is the client's feedback URL, which ends with the user's token.
		assertEquals(client.getFeedbackURL(), feedback.getStringExtra("url"));
		assertTrue(feedback.getStringExtra("url").endsWith(client.getLoginUser().token()));
		settings.findViewById(R.id.txt_about).performClick();
		assertEquals(ActivityAboutUs.class.getName(), started(settings));

		ActivityAboutUs about = Robolectric.buildActivity(ActivityAboutUs.class).setup().get();
		assertEquals("哇喔:2.1.0", text(about, R.id.txt_version));
		about.findViewById(R.id.txt_womi_rule).performClick();
		Intent article = shadowOf(about).getNextStartedActivity();
		// The rule link opens an article screen that loads the WomiRule.txt file.
		assertEquals("WomiRule.txt", article.getStringExtra("fileName"));
		ActivityArticle page = Robolectric.buildActivity(ActivityArticle.class, article).setup().get();
		// The article screen's title repeats the link's text, and its body is not empty.
		assertEquals(text(about, R.id.txt_womi_rule), text(page, R.id.txt_center));
		assertFalse(text(page, R.id.txt_article).isEmpty());
	}

	@Test
	public void activityPageTitleLinksAndShareCreditTheUserOnce() throws Exception {
		WowClient client = logIn("13800000001", "123456");
		Intent start = new Intent(app, ActivityWebView.class).putExtra("title", "分享有礼").putExtra("url", "http://web.example/act/2.html")
				.putExtra("act", 1).putExtra("actid", 2).putExtra("shareurl", "http://web.example/act/2.html")
				.putExtra("logo", "http://img.example/act2.png");
		// The act, actid, shareurl and logo extras feed the share button used below.
		ActivityWebView page = Robolectric.buildActivity(ActivityWebView.class, start).setup().get();
		WebView web = (WebView) page.findViewById(R.id.web_view);
		// The title starts as the fixed activity-detail label and is replaced by the page title
		// once it is received.
		assertEquals("活动详情", text(page, R.id.txt_center));
		shadowOf(web).getWebChromeClient().onReceivedTitle(web, "分享有礼，邀好友得喔米");
		assertEquals("分享有礼，邀好友得喔米", text(page, R.id.txt_center));
		// A wowapp link is handled in the app: it returns true and opens coupon detail with the id
		// taken from the query, 3 here.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "wowapp://org.melneren.wow/couponDetail?id=3"));
		Intent coupon = shadowOf(page).getNextStartedActivity();
		assertEquals(ActivityCouponDetail.class.getName(), coupon.getComponent().getClassName());
		assertEquals(3, coupon.getIntExtra("couponId", 0));

		page.findViewById(R.id.txt_right).performClick();
		// The share button starts ActivityShare, which is built from that intent.
		Intent share = shadowOf(page).getNextStartedActivity();
		ActivityShare activity = Robolectric.buildActivity(ActivityShare.class, share).setup().get();
		activity.findViewById(R.id.btn_share).performClick();
		// Sharing opens the system chooser.
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
		// The first share of this activity credits 50 points on the server and on the client: 5000
		// becomes 5050.
		waitFor(() -> "分享成功，获得50喔米".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(5050, server.user("13800000001").getInt("womi"));
		waitFor(() -> client.getLoginUser().womi == 5050);
		activity.findViewById(R.id.btn_share).performClick();
		// A second share of the same activity is refused with a toast, and the balance stays at
		// 5050.
		waitFor(() -> "您已分享过该活动".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(5050, server.user("13800000001").getInt("womi"));

		// A coupon share carries no actid, so it credits no points.
		ActivityShare ticket = Robolectric.buildActivity(ActivityShare.class, new Intent(app, ActivityShare.class).putExtra("id", "1")
				.putExtra("name", "火锅双人套餐").putExtra("url", "http://api20.shop.example/?s=Wechat/WeiShop/detail&coupon_id=1")).setup().get();
		ticket.findViewById(R.id.btn_share).performClick();
		waitFor(() -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));
		org.json.JSONArray mine = server.data().getJSONArray("user_coupons");
		for (int i = 0; i < mine.length(); i++)
			assertEquals(mine.getJSONObject(i).getInt("id") == 1 ? 1 : 0, mine.getJSONObject(i).optInt("share_times"));
	}

	/** Logs in and opens the book shop's page, whose links the screen answers. */
	private ActivityBookWebView bookPage() throws Exception {
		WowClient client = logIn("13800000001", "123456");
		return Robolectric.buildActivity(ActivityBookWebView.class,
				new Intent(app, ActivityBookWebView.class).putExtra("title", "").putExtra("url", client.getBookURL())).setup().get();
	}

	@Test
	public void bookPurchaseOrdersAtTheBooksPriceAndAlipayAnswersUnpaid() throws Exception {
		ActivityBookWebView page = bookPage();
		WebView web = (WebView) page.findViewById(R.id.webView);
		// A price of 3 is refused before any order is made, because the single order checked below
		// comes from the price-5 request.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "client://go.app.buy?bid=1&type=0&price=3");
		waitFor(() -> "价格错误".equals(ShadowToast.getTextOfLatestToast()));
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "client://go.app.buy?bid=1&type=0&price=5");
		// At price 5 one order is created, but payment reports failure, so the order keeps status
		// 0.
		waitFor(() -> "购买失败".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, server.data().getJSONArray("book_orders").length());
		assertEquals(0, server.data().getJSONArray("book_orders").getJSONObject(0).getInt("status"));
		// The back link finishes the page.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "client://go.app.back");
		assertTrue(page.isFinishing());
	}

	@Test
	public void freeBookLinkWithAnEmptyPriceOrdersTheBook() throws Exception {
		ActivityBookWebView page = bookPage();
		WebView web = (WebView) page.findViewById(R.id.webView);
		// An empty price does not block the order: book 2 is still ordered.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "client://go.app.buy?bid=2&type=1&price=");
		waitFor(() -> "购买失败".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, server.data().getJSONArray("book_orders").length());
		assertEquals("2", server.data().getJSONArray("book_orders").getJSONObject(0).getString("bid"));
	}

	/**
	 * The redirect screen must finish during setup. The intent it started is returned, or null
	 * when it started nothing.
	 */
	private Intent redirect(String action, String content) {
		Intent start = new Intent(app, ActivityrRedirect.class).putExtra("action", action).putExtra("content", content);
		ActivityrRedirect activity = Robolectric.buildActivity(ActivityrRedirect.class, start).setup().get();
		assertTrue(activity.isFinishing());
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void redirectLogsInThenOpensEachActionsScreen() throws Exception {
		// The Magi modules are set up before the redirect screen starts, as LoginJobsTest does
		// before the login screen.
		Magi.getInstance().initAllModules();
		Intent start = new Intent(app, ActivityrRedirect.class).putExtra("action", "friendList");
		ActivityrRedirect activity = Robolectric.buildActivity(ActivityrRedirect.class, start).setup().get();
		// With nobody logged in, the redirect first starts the login screen for a result, flagged
		// as third-party.
		Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(ActivityLogin.class.getName(), login.getComponent().getClassName());
		assertTrue(login.getBooleanExtra("org.melneren.wow.thridparty", false));
		WowClient client = logIn("13800000001", "123456");
		// After the login succeeds, delivering RESULT_OK lets the redirect go on to the requested
		// action.
		shadowOf(activity).receiveResult(login, Activity.RESULT_OK, null);
		Intent friends = shadowOf(activity).getNextStartedActivity();
		assertEquals(ActivityFriendList.class.getName(), friends.getComponent().getClassName());
		// friendList opens the friend list on item 1.
		assertEquals(1, friends.getIntExtra("currentitem", 0));

		// The content is JSON, and its type chooses the game list and its title.
		Intent games = redirect("gameList", "{\"type\":3}");
		assertEquals(ActivityWebGameList.class.getName(), games.getComponent().getClassName());
		assertEquals(3, games.getIntExtra("type", 0));
		assertEquals("熟人棋牌", games.getStringExtra("title"));
		Intent act = redirect("activity", "{\"id\":\"2\",\"name\":\"分享有礼\",\"url\":\"http://web.example/act/2.html\"}");
		assertEquals(ActivityWebView.class.getName(), act.getComponent().getClassName());
		assertEquals("http://web.example/act/2.html", act.getStringExtra("url"));
		// readIndex opens the book URL, and orderList opens the orders screen with type 2.
		assertEquals(client.getBookURL(), redirect("readIndex", null).getStringExtra("url"));
		assertEquals(2, redirect("orderList", null).getIntExtra("type", 0));
		// Each pair is an action name and the simple class name of the screen it must open.
		String[][] targets = { { "borrowList", "ActivityLoanList" }, { "EmployIndex", "ActivityWorker" },
				{ "SystemNews", "ActivityMessageList" }, { "activityList", "ActivityMain" } };
		for (String[] target : targets)
			assertEquals("org.melneren.wow." + target[1], redirect(target[0], null).getComponent().getClassName());
	}

	@Test
	public void redirectWithoutUsableContentClosesAndOpensNothing() throws Exception {
		logIn("13800000001", "123456");
		// Each of these three cases lacks content the action needs, so the screen closes and
		// starts nothing.
		assertNull(redirect("gameList", null));
		assertNull(redirect("InvitePlayGame", null));
		assertNull(redirect("gameList", "{}"));
	}

	@Test
	public void signInCreditsTheDaysRewardOnceADayAndTheRunGrows() throws Exception {
		WowClient client = logIn("13800000001", "123456");
		ActivitySignIn activity = Robolectric.buildActivity(ActivitySignIn.class).setup().get();
		// A new account has a run of 0 days and is offered 10 points for today.
		waitFor(() -> text(activity, R.id.sign_in_days).equals("已连续签到0天"));
		assertEquals("今日签到获得10", text(activity, R.id.txt_sign_daywomi));
		activity.findViewById(R.id.img_sign_btn).performClick();
		waitFor(() -> text(activity, R.id.txt_is_sign_in).equals("今日已签到"));
		assertEquals("已连续签到1天", text(activity, R.id.sign_in_days));
		// After signing in the run is 1 day, tomorrow offers 20 points, and the balance is 5000 +
		// 10 = 5010.
		assertEquals("明日签到可得20喔米", text(activity, R.id.next_day_womi));
		assertEquals(5010, server.user("13800000001").getInt("womi"));
		assertEquals("喔米：5010", text(activity, R.id.txt_all_womi));
		activity.findViewById(R.id.img_sign_btn).performClick();
		// A second tap on the same day is refused, and the balance stays at 5010.
		waitFor(() -> "今天已经签到过了".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(5010, server.user("13800000001").getInt("womi"));

		// the next day the run goes on with the second day's reward
		server.data().getJSONArray("signins").getJSONObject(0).put("last", java.time.LocalDate.now().minusDays(1).toString());
		// A new screen reloads the sign-in status, which now dates the last sign-in to yesterday.
		ActivitySignIn next = Robolectric.buildActivity(ActivitySignIn.class).setup().get();
		waitFor(() -> text(next, R.id.txt_sign_daywomi).equals("今日签到获得20"));
		next.findViewById(R.id.img_sign_btn).performClick();
		waitFor(() -> text(next, R.id.sign_in_days).equals("已连续签到2天"));
		// The second day's reward of 20 raises the run to 2 days and the balance to 5010 + 20 =
		// 5030.
		assertEquals(5030, server.user("13800000001").getInt("womi"));
	}
}
