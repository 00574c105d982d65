/*
 * Runs the coupon jobs against the test server: search and its paged results, category and area
 * filters, the coupon detail with its comments and gallery, buying through Ping++ or with womi
 * alone, favourites, flash sales and the random picks screen. Screens are built with open and
 * their lists are read through rows, which unwraps the adapter a pull list wraps around the data,
 * so counts and item indexes are data rows only. A flow is followed by feeding each intent a
 * screen started into the next open call. Buying goes through convert, which loads the detail and
 * taps buy, and then buy, which picks the payment channel and hands the PaymentActivity result
 * back. Several tests set the German locale to check that prices are formatted through the string
 * resources; AppTestBase restores the locale afterwards.
 */
package org.melneren.wow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;
import com.handmark.pulltorefresh.library.PullToRefreshStickyList;
import com.handmark.pulltorefresh.library.PullToRefreshSwipList;
import com.pingplusplus.android.PaymentActivity;

import android.support.v4.view.ViewPager;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.melneren.wow.client.CouponItem;
import org.melneren.wow.client.LimitCouponItem;
import org.melneren.wow.client.TipItem;
import org.melneren.wow.client.WowClient;
import org.melneren.wow.widget.AreaFilterView;
import org.melneren.wow.widget.FilterBarView;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Each test logs in user 13800000001 itself, either directly or through convert, before opening a
 * screen, and reads or changes the fresh server's data directly.
 */
public class CouponJobsTest extends AppTestBase {

	/** The rows a list's adapter holds, without the pull list's header and footer. */
	static ListAdapter rows(View list) {
		// Accepts either a pull list or a plain ListView, so the same helper serves the search
		// pages, popup filter lists and favourites.
		ListView view = list instanceof PullToRefreshAdapterViewBase ? (ListView) ((PullToRefreshAdapterViewBase<?>) list).getRefreshableView()
				: (ListView) list;
		// The adapter is read once, so callers that keep the result see later rows only if the
		// screen keeps this same adapter.
		ListAdapter adapter = view.getAdapter();
		return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
	}

	/**
	 * The caller's intent must already name the screen's class, unlike CardJobsTest.start.
	 */
	static <T extends Activity> T open(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/**
	 * The newest-coupons page loads 10 rows; one typed character fills the suggestion page with 3
	 * shop tips, and the keyboard's search action opens the result list. That list has no filter
	 * bar, loads 10, and a pull-up adds the last 2 of 12.
	 */
	@Test
	public void searchSuggestsAndListsResultsPageByPage() throws Exception {
		logIn("13800000001", "123456");
		ActivitySearch search = open(ActivitySearch.class, new Intent(app, ActivitySearch.class));
		ViewGroup pages = search.findViewById(R.id.layout_container);
		ListAdapter newest = rows(pages.getChildAt(0).findViewById(R.id.list));
		waitFor(() -> newest.getCount() == 10);
		assertEquals("湖西店洗剪吹", ((CouponItem) newest.getItem(0)).name);

		EditText edit = search.findViewById(R.id.edit_search);
		edit.setText("美");
		ListAdapter tips = rows(pages.getChildAt(1).findViewById(R.id.list));
		waitFor(() -> tips.getCount() == 3);
		assertEquals("佳丽美发", ((TipItem) tips.getItem(0)).name);
		// The search action starts the coupon list for the typed keyword, and its intent is opened
		// here by hand.
		edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		ActivityCouponList list = open(ActivityCouponList.class, shadowOf(search).getNextStartedActivity());
		assertNull(list.findViewById(R.id.filter_bar));
		ListAdapter found = rows(list.findViewById(R.id.list));
		waitFor(() -> found.getCount() == 10);
		list.onPullUpToRefresh(list.findViewById(R.id.list));
		waitFor(() -> found.getCount() == 12);
		((ListView) ((PullToRefreshAdapterViewBase<?>) list.findViewById(R.id.list)).getRefreshableView()).performItemClick(null, 12, 0);
		Intent detail = shadowOf(list).getNextStartedActivity();
		assertEquals(((CouponItem) found.getItem(11)).id, CouponItem.restore(detail.getStringExtra("coupon")).id);
	}

	@Test
	public void filterNarrowsCategoryList() throws Exception {
		logIn("13800000001", "123456");
		ActivityCouponList list = open(ActivityCouponList.class, new Intent(app, ActivityCouponList.class).putExtra("kind", 0)
				.putExtra("name", "全部"));
		ListAdapter found = rows(list.findViewById(R.id.list));
		waitFor(() -> found.getCount() == 10);
		((FilterBarView) list.findViewById(R.id.filter_bar)).getChildAt(0).performClick();
		View kinds = shadowOf(app).getLatestPopupWindow().getContentView();
		rows(kinds.findViewById(R.id.listView)).getView(7, null, null).performClick();
		rows(kinds.findViewById(R.id.listView2)).getView(0, null, null).performClick();
		waitFor(() -> found.getCount() == 4);
		assertEquals("电影", text(list, R.id.txt_center));
		for (int i = 0; i < 4; i++)
			assertEquals("星光影城石路店", ((CouponItem) found.getItem(i)).listinfo);
	}

	@Test
	public void couponListShowsThePriceAfterWomiInACommaLocale() throws Exception {
		logIn("13800000001", "123456");
		Locale.setDefault(Locale.GERMANY);
		ActivityCouponList list = open(ActivityCouponList.class, new Intent(app, ActivityCouponList.class).putExtra("kind", 0)
				.putExtra("name", "全部"));
		ListAdapter found = rows(list.findViewById(R.id.list));
		waitFor(() -> found.getCount() == 10);
		CouponItem first = (CouponItem) found.getItem(0);
		// The expected price is the coupon's price less its womi cap, converted by dividing by 10
		// and then by 100; the assertion then formats it through the same resource as the list
		// row.
		float needpay = first.wouyoujia - (first.max_use_womi / 10) / 100f;
		assertEquals(app.getString(R.string.coupon_item_needpay, needpay), text(found.getView(0, null, null), R.id.tv_market_price));
	}

	/** A city that has no areas yet leaves the area filter empty instead of crashing. */
	@Test
	public void areaFilterOfACityWithoutAreasStaysEmpty() throws Exception {
		logIn("13800000001", "123456");
		int city = app.getWowClient().getCurrentCityId();
		// Changing the server's data under its lock keeps the change from racing the server's own
		// handling; 999999 makes the current city point at an area id that has no areas.
		synchronized (server) {
			JSONArray cities = server.data().getJSONArray("cities");
			for (int i = 0; i < cities.length(); i++)
				if (cities.getJSONObject(i).getInt("id") == city)
					cities.getJSONObject(i).put("shop_area_id", 999999);
		}
		ActivityCouponList list = open(ActivityCouponList.class,
				new Intent(app, ActivityCouponList.class).putExtra("kind", 0).putExtra("name", "全部"));
		((FilterBarView) list.findViewById(R.id.filter_bar)).getChildAt(1).performClick();
		AreaFilterView areas = (AreaFilterView) shadowOf(app).getLatestPopupWindow().getContentView();
		// The right list turns visible once the area request has answered, so both adapters are
		// checked only after the answer has been handled.
		waitFor(() -> areas.findViewById(R.id.listView2).getVisibility() == View.VISIBLE);
		assertEquals(0, areas.getLeftAdapter().getCount());
		assertEquals(0, areas.getRightAdapter().getCount());
	}

	@Test
	public void detailShowsServerCouponWithCommentsAndPhotos() throws Exception {
		logIn("13800000001", "123456");
		ActivityCouponDetail detail = open(ActivityCouponDetail.class, new Intent(app, ActivityCouponDetail.class).putExtra("couponId", 1));
		// The detail is opened by id alone, so every shown field comes from the server's answer.
		waitFor(() -> "火锅双人套餐".equals(text(detail, R.id.txt_coupon_name)));
		assertEquals("蜀香火锅观前店", text(detail, R.id.txt_shop_name));
		assertEquals("已售:37张", text(detail, R.id.txt_orders));
		assertEquals(2, ((ViewGroup) detail.findViewById(R.id.layout_comments_list)).getChildCount());
		detail.findViewById(R.id.img_title).performClick();
		// The gallery starts after a tap only once its photos are known; peek leaves the intent in
		// place for getNextStartedActivity.
		waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);
		ActivityGallery gallery = open(ActivityGallery.class, shadowOf(detail).getNextStartedActivity());
		assertEquals("火锅双人套餐", text(gallery, R.id.txt_center));
		// The gallery gets the coupon's 3 photos and shows the coupon's name as its title.
		assertEquals(3, ((ViewPager) gallery.findViewById(R.id.viewpager)).getAdapter().getCount());

		detail.findViewById(R.id.layout_all_comment).performClick();
		ActivityCommentsList comments = open(ActivityCommentsList.class, shadowOf(detail).getNextStartedActivity());
		ListAdapter rows = rows(comments.findViewById(R.id.list));
		waitFor(() -> rows.getCount() == 2);
	}

	@Test
	public void detailOpenedByIdTakesTapsBeforeItLoads() throws Exception {
		logIn("13800000001", "123456");
		ActivityCouponDetail detail;
		// Opening the screen and tapping happen while this thread holds the server's lock, so the
		// coupon is still unloaded when the taps arrive.
		synchronized (server) { // the server answers no request until the taps are done
			detail = open(ActivityCouponDetail.class, new Intent(app, ActivityCouponDetail.class).putExtra("couponId", 1));
			detail.findViewById(R.id.img_share).performClick();
			detail.findViewById(R.id.img_collect).performClick();
			detail.findViewById(R.id.btn_convert).performClick();
			// Neither share nor collect starts a screen, and buy starts nothing before the coupon
			// has loaded.
			assertNull(shadowOf(detail).getNextStartedActivity());
			detail.findViewById(R.id.layout_all_comment).performClick();
			// The comment list can open before loading because it only needs the id from the
			// intent, 1.
			assertEquals(1, shadowOf(detail).getNextStartedActivity().getIntExtra("coupon", -1));
			detail.findViewById(R.id.img_title).performClick();
		}
		// The gallery tap made before loading is carried out once the coupon and its 3 photos
		// arrive.
		waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);
		Intent gallery = shadowOf(detail).getNextStartedActivity();
		assertEquals(ActivityGallery.class.getName(), gallery.getComponent().getClassName());
		assertEquals(3, gallery.getStringArrayListExtra("photos").size());
		waitFor(() -> "火锅双人套餐".equals(text(detail, R.id.txt_coupon_name)));
	}

	/** Logs user 1 in, opens the coupon's detail, waits for its name and taps buy: the intent of the buying screen. */
	private Intent convert(int couponId, String name) throws Exception {
		logIn("13800000001", "123456");
		ActivityCouponDetail detail = open(ActivityCouponDetail.class, new Intent(app, ActivityCouponDetail.class).putExtra("couponId", couponId));
		waitFor(() -> name.equals(text(detail, R.id.txt_coupon_name)));
		detail.findViewById(R.id.btn_convert).performClick();
		// The buy tap starts the buying screen at once, so no wait is needed here.
		return shadowOf(detail).getNextStartedActivity();
	}

	/** Buys coupon 1 with the default womi, paying by Alipay through Ping++, and hands the stand-in's answer back. */
	private ActivityBuyCoupon buy(Intent intent) throws Exception {
		ActivityBuyCoupon buy = open(ActivityBuyCoupon.class, intent);
		buy.findViewById(R.id.btn_sure_pay).performClick();
		// Item 0 of the payment choice dialog is the channel the charge must name, alipay.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		String extra = "com.pingplusplus.android.PaymentActivity.CHARGE";
		ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
		// The buying screen may start other activities for a result first; the loop skips them
		// until the one carrying the Ping++ charge extra appears.
		waitFor(() -> (started[0] = shadowOf(buy).getNextStartedActivityForResult()) != null && started[0].intent.hasExtra(extra));
		Intent charge = started[0].intent;
		assertEquals("alipay", new JSONObject(charge.getStringExtra(extra)).getString("channel"));
		PaymentActivity pay = open(PaymentActivity.class, charge);
		// Builds PaymentActivity on the charge and returns its result to the buying screen as the
		// answer to that request.
		shadowOf(buy).receiveResult(charge, shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
		return buy;
	}

	/**
	 * The first buy fails payment and leaves order 0 unpaid, status 0, with 330 womi and 117.67 to
	 * pay. The second succeeds, opens the result screen, and once the server records the charge
	 * the single code shows and the user's womi reads 4670, that is 5000 less 330.
	 */
	@Test
	public void unpaidPurchaseStaysUnpaidAndPaidOneShowsItsCodes() throws Exception {
		Intent intent = convert(1, "火锅双人套餐");

		buy(intent);
		assertEquals("付款失败", ShadowToast.getTextOfLatestToast());
		JSONObject order = server.data().getJSONArray("orders").getJSONObject(0);
		assertEquals(0, order.getInt("status"));
		assertEquals(330, order.getInt("use_womi"));
		assertEquals(117.67, order.getDouble("need_price"), 0.001);

		PaymentActivity.answer = "success";
		try {
			ActivityBuyCoupon buy = buy(intent);
			Intent result = shadowOf(buy).getNextStartedActivity();
			String paid = result.getStringExtra("order_id");
			assertEquals(ActivityPadMessage.class.getName(), result.getComponent().getClassName());
			// The charge is marked paid before the result screen is built, so that screen's query
			// finds a paid order with one code.
			server.chargeSucceeded(paid);
			ActivityPadMessage message = open(ActivityPadMessage.class, result);
			waitFor(() -> ((ViewGroup) message.findViewById(R.id.layout_qrocdes)).getChildCount() == 1);
			assertEquals(4670, server.user("13800000001").getInt("womi"));
		} finally {
			PaymentActivity.answer = "fail";
		}
	}

	/** A coupon whose womi cap covers its price is bought with womi alone: no payment step, and its result shows its code. */
	@Test
	public void couponPaidWhollyWithWomiOpensItsCodesWithoutPayment() throws Exception {
		// Coupon 14's womi cap covers its whole price, so the sure-pay tap places the order
		// without a payment dialog.
		ActivityBuyCoupon buy = open(ActivityBuyCoupon.class, convert(14, "爆米花可乐套餐"));
		buy.findViewById(R.id.btn_sure_pay).performClick();
		Intent[] result = new Intent[1];
		waitFor(() -> (result[0] = shadowOf(buy).getNextStartedActivity()) != null);
		assertEquals(ActivityPadMessage.class.getName(), result[0].getComponent().getClassName());
		// Exactly one screen was started, the result screen; no Ping++ screen appeared.
		assertNull(shadowOf(buy).getNextStartedActivity());
		ActivityPadMessage message = open(ActivityPadMessage.class, result[0]);
		waitFor(() -> ((ViewGroup) message.findViewById(R.id.layout_qrocdes)).getChildCount() == 1);
		// The whole price was taken in womi, leaving the user 2000.
		assertEquals(2000, server.user("13800000001").getInt("womi"));
	}

	@Test
	public void purchaseResultAlsoTakesTheRechargeExtras() throws Exception {
		logIn("13800000001", "123456");
		// The result screen also opens from the recharge extras id, order_id, logo, name and info,
		// instead of a coupon.
		ActivityPadMessage message = open(ActivityPadMessage.class, new Intent(app, ActivityPadMessage.class).putExtra("id", "2")
				.putExtra("order_id", "M1").putExtra("logo", "").putExtra("name", "50元话费").putExtra("info", ""));
		// The screen stays open and shows the given name even though the server answers that order
		// M1 does not exist.
		assertFalse(message.isFinishing());
		assertEquals("50元话费", text(message, R.id.coupon_item_name));
		waitFor(() -> "订单不存在".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void buyingShowsThePriceAfterWomiInACommaLocale() throws Exception {
		Intent intent = convert(1, "火锅双人套餐");
		Locale.setDefault(Locale.GERMANY);
		ActivityBuyCoupon buy = open(ActivityBuyCoupon.class, intent);
		// 117.67 is the need price the server stored for coupon 1 in the unpaid-order test; both
		// price texts must be the resources formatted with that float under the German locale.
		assertEquals(app.getString(R.string.coupon_item_needpay, 117.67f), text(buy, R.id.tv_market_price));
		assertEquals(app.getString(R.string.woyoujiapadmoney, 117.67f), text(buy, R.id.woyoujiesuanjia));
	}

	@Test
	public void purchaseResultShowsThePriceAfterWomiInACommaLocale() throws Exception {
		Intent intent = convert(1, "火锅双人套餐");
		Locale.setDefault(Locale.GERMANY);
		ActivityPadMessage message = open(ActivityPadMessage.class, new Intent(app, ActivityPadMessage.class)
				.putExtra("coupon", intent.getStringExtra(ActivityBuyCoupon.ExtraCoupon)).putExtra("order_id", "M1"));
		assertEquals(app.getString(R.string.coupon_item_needpay, 117.67f), text(message, R.id.tv_market_price));
	}

	@Test
	public void collectAndUncollectChangeFavourites() throws Exception {
		logIn("13800000001", "123456");
		ActivityCouponDetail detail = open(ActivityCouponDetail.class, new Intent(app, ActivityCouponDetail.class).putExtra("couponId", 1));
		waitFor(() -> "火锅双人套餐".equals(text(detail, R.id.txt_coupon_name)));
		detail.findViewById(R.id.img_collect).performClick();
		waitFor(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
		// Collecting adds a third favourite to the server's two.
		assertEquals(3, server.data().getJSONArray("favorites").length());

		ActivityFavorite favorite = open(ActivityFavorite.class, new Intent(app, ActivityFavorite.class));
		ListView list = ((PullToRefreshSwipList) favorite.findViewById(R.id.list)).getRefreshableView();
		waitFor(() -> rows(list).getCount() == 3);
		// Child 1 of the swipe list is tapped on its delete area; the server then keeps 2
		// favourites, the first with coupon 20.
		list.getChildAt(1).findViewById(R.id.layout_delete).performClick();
		waitFor(() -> rows(list).getCount() == 2);
		assertEquals("取消收藏成功", ShadowToast.getTextOfLatestToast());
		assertEquals(2, server.data().getJSONArray("favorites").length());
		assertEquals(20, server.data().getJSONArray("favorites").getJSONObject(0).getInt("coupon_id"));
	}

	@Test
	public void flashSalesCountDownAndOpenTheirDetail() throws Exception {
		logIn("13800000001", "123456");
		ActivityFlashSale sale = open(ActivityFlashSale.class, new Intent(app, ActivityFlashSale.class));
		PullToRefreshStickyList sticky = sale.findViewById(R.id.sticky_list);
		// The sticky list has no adapter until the first answer, so the null check has to come
		// before the count.
		waitFor(() -> sticky.getRefreshableView().getAdapter() != null && sticky.getRefreshableView().getAdapter().getCount() == 3);
		LimitCouponItem first = (LimitCouponItem) sticky.getRefreshableView().getAdapter().getItem(0);
		long left = first.time;
		// The item's own time field counts down while the screen runs; a drop of at least 2 shows
		// the ticking is in progress.
		waitFor(() -> first.time <= left - 2);
		// The wrapped list receives the click at position 1; the started detail carries the status
		// "e".
		sticky.getRefreshableView().getWrappedList().performItemClick(null, 1, 0);
		waitFor(() -> shadowOf(sale).peekNextStartedActivity() != null);
		assertEquals("e", shadowOf(sale).getNextStartedActivity().getStringExtra("status"));

		ActivityLimit limit = open(ActivityLimit.class, new Intent(app, ActivityLimit.class));
		ListAdapter items = rows(limit.findViewById(R.id.list));
		waitFor(() -> items.getCount() == 3);
		((ListView) ((PullToRefreshAdapterViewBase<?>) limit.findViewById(R.id.list)).getRefreshableView()).performItemClick(null, 3, 0);
		waitFor(() -> shadowOf(limit).peekNextStartedActivity() != null);
		ActivityCouponDetail coming = open(ActivityCouponDetail.class, shadowOf(limit).getNextStartedActivity());
		assertEquals("大床房一晚", text(coming, R.id.txt_coupon_name));
		assertEquals("抢购未开始", text(coming, R.id.btn_convert));
	}

	/** With no flash sale in the user's area, the sale screen says there is none instead of staying blank. */
	@Test
	public void flashSaleWithNoSalesShowsTheEmptyText() throws Exception {
		// The seckills are emptied before login, so the sale screen's first request finds none.
		server.data().put("seckills", new JSONArray());
		logIn("13800000001", "123456");
		ActivityFlashSale sale = open(ActivityFlashSale.class, new Intent(app, ActivityFlashSale.class));
		PullToRefreshStickyList sticky = sale.findViewById(R.id.sticky_list);
		// The empty text is checked only after the refresh has ended, because it is shown only
		// once the answer is handled.
		waitFor(() -> !sticky.isRefreshing());
		assertEquals(View.VISIBLE, sale.findViewById(R.id.txt_empty).getVisibility());
		assertEquals("暂无记录", text(sale, R.id.txt_empty));
	}

	@Test
	public void seekCouponChangesItsSetAndListsShowAnUnknownAreaRefused() throws Exception {
		WowClient client = logIn("13800000001", "123456");
		ActivitySeekCoupon seek = open(ActivitySeekCoupon.class, new Intent(app, ActivitySeekCoupon.class));
		ListAdapter picks = rows(seek.findViewById(R.id.list));
		// The random picks screen shows 5 coupons; changing the set replaces the first one, and
		// every new pick has an id below 20.
		waitFor(() -> picks.getCount() == 5);
		int first = ((CouponItem) picks.getItem(0)).id;
		seek.findViewById(R.id.txt_change_coupon).performClick();
		waitFor(() -> ((CouponItem) picks.getItem(0)).id != first);
		for (int i = 0; i < 5; i++)
			assertTrue(((CouponItem) picks.getItem(i)).id < 20);

		// Switching the client to city 9 with area 9999 makes the server refuse the next request;
		// both the picks screen and a newly opened search page then show their empty views.
		client.setCityInfo(9, "某地", 9999);
		seek.findViewById(R.id.txt_change_coupon).performClick();
		waitFor(() -> seek.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
		ActivitySearch search = open(ActivitySearch.class, new Intent(app, ActivitySearch.class));
		View guide = ((ViewGroup) search.findViewById(R.id.layout_container)).getChildAt(0);
		waitFor(() -> guide.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
	}
}
