/*
 * Drives the shop screens against the test server kept by AppTestBase: each test starts an
 * activity with Robolectric, polls with waitFor until the server's answer has filled the views,
 * then checks the views and, where a test changes data, the server's tables. Helpers read the text
 * of list rows between header and footer views, collect the names of map markers and tap popup
 * rows by their text. The map and nearby tests first log in, set a device fix with locateAt and
 * push the client's info, since those screens search around that point. Three tests switch the
 * default locale to one that writes a decimal comma.
 */
package org.melneren.wow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.fortysevendeg.swipelistview.SwipeListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.melneren.wow.widget.HorizontalListView;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The shop page, its branches and comments, subscribed shops, the map of nearby branches, the nearby list. */
public class ShopJobsTest extends AppTestBase {

	/**
	 * Polls until the activity has started another one and returns that intent; the one-slot array
	 * lets the lambda store the result, and getNextStartedActivity takes the intent off the
	 * shadow's queue, so a later call sees only newer starts.
	 */
	private Intent next(Activity activity) throws Exception {
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	/**
	 * Runs the activity through create, start and resume, so its views exist and its first
	 * requests are under way when it returns.
	 */
	private static <T extends Activity> T start(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** The text of this view in each data row of the screen's list. */
	private static List<String> rows(Activity activity, int id) {
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		ListAdapter adapter = list.getAdapter();
		List<String> texts = new ArrayList<>();
		// Only positions between the header and footer views are data rows: with one header, one
		// footer and a count of 4, positions 1 and 2 are read. A null adapter gives an empty list,
		// so waitFor can poll this before the screen has set one.
		for (int i = list.getHeaderViewsCount(); adapter != null && i < adapter.getCount() - list.getFooterViewsCount(); i++)
			texts.add(((TextView) adapter.getView(i, null, list).findViewById(id)).getText().toString());
		return texts;
	}

	private boolean subscribed(int uid, int branch) {
		// Scans the server's fav_shops table for a row holding both ids; optInt gives 0 for a
		// missing field, so a row lacking either id never matches.
		for (int i = 0; i < server.data().optJSONArray("fav_shops").length(); i++) {
			JSONObject row = server.data().optJSONArray("fav_shops").optJSONObject(i);
			if (row.optInt("uid") == uid && row.optInt("branch_id") == branch)
				return true;
		}
		return false;
	}

	/** The branch's page shows the server's shop, coupons and comments; its other branches and all comments open from it. */
	@Test
	public void shopPageShowsTheServersShopAndBranches() throws Exception {
		ActivityShopDetail detail = start(ActivityShopDetail.class, new Intent(app, ActivityShopDetail.class).putExtra("bid", 1));
		// The views stay empty until the server's detail for branch 1 arrives, so every check
		// below waits on the address first.
		waitFor(() -> text(detail, R.id.txt_shopaddress).equals("观前街1号"));
		assertEquals("蜀香火锅观前店", text(detail, R.id.txt_center));
		assertEquals("优惠券(5)", text(detail, R.id.txt_coupon_nums));
		assertEquals(5, ((ViewGroup) detail.findViewById(R.id.layout_shop_coupons)).getChildCount());
		assertEquals(2, ((ViewGroup) detail.findViewById(R.id.layout_shop_comment)).getChildCount());
		assertEquals("4.7分", text(detail, R.id.txt_score));
		assertEquals("分店(1)", text(detail, R.id.txt_other_shop));

		detail.findViewById(R.id.img_title).performClick();
		Intent gallery = next(detail);
		assertEquals(ActivityGallery.class.getName(), gallery.getComponent().getClassName());
		assertEquals(3, gallery.getStringArrayListExtra("photos").size());
		// The call button only shows a confirm dialog; the call intent is started by that dialog's
		// confirm view.
		detail.findViewById(R.id.btn_call).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.txt_confirm).performClick();
		Intent call = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:0512-60000001", call.getDataString());

		detail.findViewById(R.id.txt_other_shop).performClick();
		// The intent the detail started is passed to start, so the branch list runs with the
		// extras the detail put in it.
		ActivityBranchList branches = start(ActivityBranchList.class, shadowOf(detail).getNextStartedActivity());
		waitFor(() -> rows(branches, R.id.txt_shop_name).size() == 2);
		assertEquals(List.of("蜀香火锅观前店", "蜀香火锅园区店"), rows(branches, R.id.txt_shop_name));
		assertEquals("湖东路20号", rows(branches, R.id.txt_address).get(1));

		detail.findViewById(R.id.layout_all_comment).performClick();
		ActivityShopCommentsList comments = start(ActivityShopCommentsList.class, shadowOf(detail).getNextStartedActivity());
		waitFor(() -> rows(comments, R.id.txt_comment_content).size() == 3);
		assertEquals("味道很好，服务热情", rows(comments, R.id.txt_comment_content).get(2));
	}

	/** In a locale that writes a decimal comma, the shop page still shows its coupons with their price. */
	@Test
	public void shopPageShowsItsCouponsInACommaLocale() throws Exception {
		// The expected text at the end is formatted from the same string resource under this
		// locale, so the screen's price must come out in the same comma form.
		Locale.setDefault(Locale.GERMANY);
		ActivityShopDetail detail = start(ActivityShopDetail.class, new Intent(app, ActivityShopDetail.class).putExtra("bid", 1));
		waitFor(() -> text(detail, R.id.txt_shopaddress).equals("观前街1号"));
		ViewGroup coupons = detail.findViewById(R.id.layout_shop_coupons);
		assertEquals(5, coupons.getChildCount());
		assertEquals(app.getString(R.string.coupon_item_needpay, 117.67f), text(coupons.getChildAt(0), R.id.txt_coupon_need_pay));
	}

	/** Subscribing on the shop page adds the shop to the server's list; swiping a row of that list away removes it. */
	@Test
	public void subscribeAndUnsubscribeChangeTheServersList() throws Exception {
		logIn("13800000001", "123456");
		ActivityShopDetail detail = start(ActivityShopDetail.class, new Intent(app, ActivityShopDetail.class).putExtra("bid", 4));
		// Branch 4 starts unsubscribed for this user; the label changes only after the server has
		// answered the subscribe request.
		waitFor(() -> text(detail, R.id.img_collect).equals("订阅"));
		detail.findViewById(R.id.img_collect).performClick();
		waitFor(() -> text(detail, R.id.img_collect).equals("取消订阅"));
		assertTrue(subscribed(1, 4));

		ActivityShopFavorite favorite = start(ActivityShopFavorite.class, new Intent(app, ActivityShopFavorite.class));
		waitFor(() -> rows(favorite, R.id.txt_name).size() == 2);
		assertEquals(List.of("蜀香火锅观前店", "星光影城石路店"), rows(favorite, R.id.txt_name));
		ListView list = (ListView) favorite.findViewById(android.R.id.list);
		// Waits for a laid-out child row, since the swipe needs its real top and height to aim the
		// touch events.
		waitFor(() -> list.getChildCount() > list.getHeaderViewsCount());
		ViewGroup row = (ViewGroup) list.getChildAt(list.getHeaderViewsCount());
		// A left swipe on the first data row: down 10 px inside the list's right edge, five moves
		// of 60 px at 20 ms steps, then up 300 px left of the start at 120 ms, which must leave
		// the row opened.
		long t = SystemClock.uptimeMillis();
		float y = row.getTop() + row.getHeight() / 2f, x = list.getWidth() - 10f;
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int step = 1; step <= 5; step++)
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 20, MotionEvent.ACTION_MOVE, x - step * 60, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x - 300, y, 0));
		assertTrue(((SwipeListView) list).isOpened(list.getHeaderViewsCount()));
		// The first row is the shop of branch 1, so deleting it must remove the fav_shops row of
		// user 1 and branch 1 while the branch 4 shop stays listed.
		row.findViewById(R.id.layout_delete).performClick();
		waitFor(() -> "已取消订阅".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(subscribed(1, 1));
		waitFor(() -> rows(favorite, R.id.txt_name).equals(List.of("星光影城石路店")));
	}

	/** The names of the markers on the map. */
	private static List<String> markers(MapView map) {
		List<String> names = new ArrayList<>();
		// Only map children with a content description count as markers; sorting by natural order
		// makes comparisons independent of the order the map adds them.
		for (int i = 0; i < map.getChildCount(); i++)
			if (map.getChildAt(i).getContentDescription() != null)
				names.add(map.getChildAt(i).getContentDescription().toString());
		names.sort(null);
		return names;
	}

	private static MapView map(ActivityMap activity) {
		// The map view is the first child of the screen's content layout.
		return (MapView) ((ViewGroup) activity.findViewById(R.id.layout_content)).getChildAt(0);
	}

	/** Opens the nearby map, which first marks the one branch in its nearest radius, and picks the widest radius, with four. */
	private ActivityMap widestNearbyMap() throws Exception {
		// Logs in, pushes the client info and sets the device fix that the nearby search is
		// centred on.
		logIn("13800000001", "123456").updateClientInfo();
		locateAt(31.306, 120.674);
		ActivityMap activity = start(ActivityMap.class, new Intent(app, ActivityMap.class).putExtra("nearme", 1));
		MapView map = map(activity);
		// The first radius marks one branch; the distance option at index 2 is the widest and
		// marks four.
		waitFor(() -> markers(map).equals(List.of("佳丽美发湖西店")));
		((ViewGroup) activity.findViewById(R.id.layout_distance)).getChildAt(2).performClick();
		waitFor(() -> markers(map).size() == 4);
		return activity;
	}

	/** The map marks the branches of the kind within the radius around the device; a marker's window opens the shop. */
	@Test
	public void mapMarksNearbyBranchesOfTheKindAndAMarkerOpensItsShop() throws Exception {
		ActivityMap activity = widestNearbyMap();
		MapView map = map(activity);
		assertEquals(List.of("佳丽美发湖西店", "如家快捷酒店湖东店", "蜀香火锅园区店", "蜀香火锅观前店"), markers(map));

		HorizontalListView kinds = (HorizontalListView) activity.findViewById(R.id.list_category);
		// Picking position 1 of the kind strip keeps only the two branches of that kind marked.
		kinds.performItemClick(null, 1, 1);
		waitFor(() -> markers(map).equals(List.of("蜀香火锅园区店", "蜀香火锅观前店")));

		View marker = null;
		for (int i = 0; i < map.getChildCount(); i++)
			if ("蜀香火锅园区店".contentEquals(String.valueOf(map.getChildAt(i).getContentDescription())))
				marker = map.getChildAt(i);
		// Clicking a marker adds its info window as a new map child at the old child count, so the
		// child at index before is that window; clicking it must start the shop page for branch 2.
		int before = map.getChildCount();
		marker.performClick();
		map.getChildAt(before).performClick();
		Intent shop = shadowOf(activity).getNextStartedActivity();
		assertEquals(ActivityShopDetail.class.getName(), shop.getComponent().getClassName());
		assertEquals(2, shop.getIntExtra("bid", 0));
	}

	/** After a kind is picked in the spinner, a new radius searches that kind still. */
	@Test
	public void mapKeepsTheSpinnersKindWhenTheRadiusChanges() throws Exception {
		ActivityMap activity = widestNearbyMap();
		MapView map = map(activity);

		((Spinner) activity.findViewById(R.id.rank_term)).setSelection(1);
		// The spinner's pick narrows the map to the same two branches as the kind strip does.
		waitFor(() -> markers(map).equals(List.of("蜀香火锅园区店", "蜀香火锅观前店")));
		((ViewGroup) activity.findViewById(R.id.layout_distance)).getChildAt(1).performClick();
		// The middle radius drops below two markers; back at the widest, only the two of the
		// picked kind must show, not the four of all kinds, which shows the kind was kept across
		// both new searches.
		waitFor(() -> markers(map).size() < 2);
		((ViewGroup) activity.findViewById(R.id.layout_distance)).getChildAt(2).performClick();
		waitFor(() -> markers(map).size() >= 2);
		assertEquals(List.of("蜀香火锅园区店", "蜀香火锅观前店"), markers(map));
	}

	/** From the shop page's address the map shows that shop alone, with the icon of its kind. */
	@Test
	public void shopAddressShowsTheShopOnTheMap() throws Exception {
		logIn("13800000001", "123456").updateClientInfo();
		locateAt(31.306, 120.674);
		// Tapping branch 2's address starts the map for that shop, so only its marker shows
		// although a nearby fix is set.
		ActivityShopDetail detail = start(ActivityShopDetail.class, new Intent(app, ActivityShopDetail.class).putExtra("bid", 2));
		waitFor(() -> text(detail, R.id.txt_shopaddress).equals("湖东路20号"));
		detail.findViewById(R.id.txt_shopaddress).performClick();
		ActivityMap activity = start(ActivityMap.class, shadowOf(detail).getNextStartedActivity());
		MapView map = (MapView) ((ViewGroup) activity.findViewById(R.id.layout_content)).getChildAt(0);
		waitFor(() -> markers(map).equals(List.of("蜀香火锅园区店")));
	}

	/** Taps the row of the list that shows this text. */
	private static void tap(ListView list, String label) {
		// Builds each row through the adapter and clicks the first TextView row whose text equals
		// the label; no match fails the test with the label as its message.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (row instanceof TextView && label.contentEquals(((TextView) row).getText())) {
				row.performClick();
				return;
			}
		}
		throw new AssertionError(label);
	}

	/** Nearby shops of every kind, nearest first, then of the kind picked in the filter bar, then by the order picked. */
	@Test
	@Config(shadows = AppTestBase.DeviceGeocoder.class)
	public void nearbyListsShopsByKindAndOrder() throws Exception {
		// locateAt sets the device fix, setLocation gives the client the same point with longitude
		// first, and the DeviceGeocoder shadow supplies the address text checked above the list.
		logIn("13800000001", "123456").updateClientInfo();
		locateAt(31.306, 120.674);
		app.getWowClient().setLocation(120.674, 31.306);
		ActivityNearMe near = start(ActivityNearMe.class, new Intent(app, ActivityNearMe.class).putExtra("kind", 0));
		waitFor(() -> rows(near, R.id.txt_shopname).size() == 6);
		// With every kind, all six nearby shops are listed nearest first.
		assertEquals("佳丽美发湖西店", rows(near, R.id.txt_shopname).get(0));
		assertEquals(app.getString(R.string.my_loction_str) + "姑苏区观前街1号",
				((TextView) near.findViewById(R.id.txt_myplcae)).getText().toString());

		((ViewGroup) near.findViewById(R.id.filter_bar)).getChildAt(0).performClick();
		// The first filter item's popup holds two lists, the kind in the system list id and a
		// sub-kind in listView2; picking a kind and then its all-entry refilters the list to that
		// kind.
		View kinds = shadowOf(app).getLatestPopupWindow().getContentView();
		tap(((ListView) kinds.findViewById(android.R.id.list)), "美食");
		tap((ListView) kinds.findViewById(R.id.listView2), "全部");
		waitFor(() -> rows(near, R.id.txt_shopname).equals(List.of("蜀香火锅园区店", "蜀香火锅观前店")));
		((ViewGroup) near.findViewById(R.id.filter_bar)).getChildAt(2).performClick();
		// The third filter item's popup sets the order; the option picked reverses the two shops.
		tap((ListView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.listView), "人气最高");
		waitFor(() -> rows(near, R.id.txt_shopname).equals(List.of("蜀香火锅观前店", "蜀香火锅园区店")));
	}

	/** A kind picked while the first page still loads replaces that load; the list shows the picked kind. */
	@Test
	@Config(shadows = AppTestBase.DeviceGeocoder.class)
	public void nearbyKindPickedWhileLoadingListsThatKind() throws Exception {
		logIn("13800000001", "123456").updateClientInfo();
		locateAt(31.306, 120.674);
		app.getWowClient().setLocation(120.674, 31.306);
		ActivityNearMe near;
		// The server answers nothing while its lock is held, so the first page is still loading when the kind is picked.
		synchronized (server) {
			near = start(ActivityNearMe.class, new Intent(app, ActivityNearMe.class).putExtra("kind", 0));
			((ViewGroup) near.findViewById(R.id.filter_bar)).getChildAt(0).performClick();
			View kinds = shadowOf(app).getLatestPopupWindow().getContentView();
			tap(((ListView) kinds.findViewById(android.R.id.list)), "美食");
			tap((ListView) kinds.findViewById(R.id.listView2), "全部");
		}
		// A final copy of the activity for the lambda below, since near is assigned inside the
		// synchronized block.
		ActivityNearMe shown = near;
		// Waits for any rows, then requires exactly the picked kind's two shops, so rows from the
		// first load's answer would fail the check.
		waitFor(() -> !rows(shown, R.id.txt_shopname).isEmpty());
		assertEquals(List.of("蜀香火锅园区店", "蜀香火锅观前店"), rows(near, R.id.txt_shopname));
	}

	/** In a locale that writes a decimal comma, the nearby list still shows its shops. */
	@Test
	@Config(shadows = AppTestBase.DeviceGeocoder.class)
	public void nearbyListShowsItsShopsInACommaLocale() throws Exception {
		logIn("13800000001", "123456").updateClientInfo();
		locateAt(31.306, 120.674);
		app.getWowClient().setLocation(120.674, 31.306);
		// Set after the location calls and before the screen starts, so the screen's own handling
		// of numbers runs under the comma locale.
		Locale.setDefault(Locale.GERMANY);
		ActivityNearMe near = start(ActivityNearMe.class, new Intent(app, ActivityNearMe.class).putExtra("kind", 0));
		ListView list = (ListView) near.findViewById(android.R.id.list);
		// Counts data rows directly from the adapter, then reads the shop name of the first one.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 6);
		View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
		assertEquals("佳丽美发湖西店", text(row, R.id.txt_shopname));
	}
}
