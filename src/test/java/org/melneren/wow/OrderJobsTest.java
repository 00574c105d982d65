/*
 * Walks the order centre, unused-coupon, code-gallery, comment and prize screens against the test
 * server. Orders are placed through the client, and the server's orders and user_coupons arrays
 * are read to see each action land. Most tests open ActivityNewMyOrder through orders, which waits
 * for each load to finish before a tab is changed or a row is clicked, and reach its groups
 * through groups. Pull-to-refresh lists are read through rows and opened through open from
 * CouponJobsTest. Two tests cut the network midway and check that the screen keeps what it shows,
 * reports the failure by toast and stays open.
 */
package org.melneren.wow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.melneren.wow.CouponJobsTest.open;
import static org.melneren.wow.CouponJobsTest.rows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;

import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.junit.Test;
import org.melneren.wow.client.CommentItem;
import org.melneren.wow.client.CouponItem;
import org.melneren.wow.client.WowClient;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class OrderJobsTest extends AppTestBase {

	/** The order centre as FragmentWode opens it, on the tab of this id once its list has loaded. */
	private ActivityNewMyOrder orders(int tab) throws Exception {
		ActivityNewMyOrder orders = open(ActivityNewMyOrder.class, new Intent(app, ActivityNewMyOrder.class).putExtra("type", 2));
		PullToRefreshExpandableListView list = orders.findViewById(R.id.list);
		// Each wait lets the load started by opening, or by the tab click, finish, so callers get
		// a settled list.
		waitFor(() -> !list.isRefreshing());
		// The available tab is the one shown on opening, so it needs no click.
		if (tab != R.id.txt_tab_available) {
			orders.findViewById(tab).performClick();
			waitFor(() -> !list.isRefreshing());
		}
		return orders;
	}

	/** Logs in, orders two coupons unpaid and opens the order centre on its unpaid tab. */
	private ActivityNewMyOrder twoUnpaidOrders() throws Exception {
		WowClient client = logIn("13800000001", "123456");
		// Two orders are placed, one per call; the later one is listed first in the tab.
		client.padMoney("1", "330.0", "1", 1);
		client.padMoney("11", "0.0", "2", 2);
		// These tests find their unpaid orders on the txt_tab_expired tab.
		return orders(R.id.txt_tab_expired);
	}

	private static ExpandableListView groups(Activity orders) {
		// The pull-to-refresh wrapper holds the ExpandableListView that owns the groups and the
		// click listeners.
		return ((PullToRefreshExpandableListView) orders.findViewById(R.id.list)).getRefreshableView();
	}

	@Test
	public void unpaidOrdersShowInTheirTabToPayOrCancel() throws Exception {
		ActivityNewMyOrder orders = twoUnpaidOrders();
		ExpandableListView list = groups(orders);
		// Each order is one group.
		assertEquals(2, list.getExpandableListAdapter().getGroupCount());

		// Flat position 0 is group 0, the order placed last, O2002; clicking it starts payment
		// with that order id and its number 2.
		list.performItemClick(new View(app), 0, 0);
		waitFor(() -> shadowOf(orders).peekNextStartedActivity() != null);
		Intent pay = shadowOf(orders).getNextStartedActivity();
		assertEquals(ActivityBuyCoupon.class.getName(), pay.getComponent().getClassName());
		assertEquals("O2002", pay.getStringExtra("oid"));
		assertEquals(2, pay.getIntExtra("number", 0));

		// Flat position 1 is group 1, the order placed first; after confirm, server row 0 turns to
		// status 2, row 1 stays 0 and one group remains.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		ShadowDialog.getLatestDialog().findViewById(R.id.txt_confirm).performClick();
		waitFor(() -> "订单已取消".equals(ShadowToast.getTextOfLatestToast()));
		JSONArray rows = server.data().getJSONArray("orders");
		assertEquals(2, rows.getJSONObject(0).getInt("status"));
		assertEquals(0, rows.getJSONObject(1).getInt("status"));
		assertEquals(1, list.getExpandableListAdapter().getGroupCount());
	}

	@Test
	public void unpaidOrdersShowTheirPriceInACommaLocale() throws Exception {
		logIn("13800000001", "123456").padMoney("1", "330.0", "1", 1);
		// A comma locale for the price, checked the same way as in the older list: the expected
		// text comes from the same resource and 117.67f.
		Locale.setDefault(Locale.GERMANY);
		ExpandableListView list = groups(orders(R.id.txt_tab_expired));
		assertEquals(1, list.getExpandableListAdapter().getGroupCount());
		View row = list.getExpandableListAdapter().getGroupView(0, false, null, list);
		assertEquals(app.getString(R.string.coupon_item_needpay, 117.67f), text(row, R.id.tv_market_price));
	}

	@Test
	public void aNetworkFailureInTheOrderCentreKeepsTheOrdersAndSaysSo() throws Exception {
		ActivityNewMyOrder orders = twoUnpaidOrders();
		PullToRefreshExpandableListView pull = orders.findViewById(R.id.list);
		ExpandableListView list = groups(orders);
		assertEquals(2, list.getExpandableListAdapter().getGroupCount());

		// With the network cut, the cancel cannot reach the server, so the toast reports the send
		// failure and both groups stay.
		cutNetwork();
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		ShadowDialog.getLatestDialog().findViewById(R.id.txt_confirm).performClick();
		waitFor(() -> sendFailedToast().equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(2, list.getExpandableListAdapter().getGroupCount());

		// The toast count is taken first so the wait needs a toast newer than the cancel's
		// failure.
		int toasts = ShadowToast.shownToastCount();
		// Switching to the available tab starts a load that fails too; the screen must stop
		// refreshing, report it and stay open.
		orders.findViewById(R.id.txt_tab_available).performClick();
		waitFor(() -> !pull.isRefreshing() && ShadowToast.shownToastCount() > toasts);
		assertEquals(sendFailedToast(), ShadowToast.getTextOfLatestToast());
		assertFalse(orders.isFinishing());
	}

	/** The same in ActivityMyOrder, the older order centre. */
	@Test
	public void aNetworkFailureInTheOlderOrderCentreKeepsTheOrder() throws Exception {
		WowClient client = logIn("13800000001", "123456");
		client.padMoney("1", "330.0", "1", 1);
		ActivityMyOrder orders = open(ActivityMyOrder.class, new Intent(app, ActivityMyOrder.class).putExtra("type", 1));
		ListView list = ((PullToRefreshListView) orders.findViewById(R.id.list)).getRefreshableView();
		// The older list has no groups; its one order sits at position 1 after the header.
		ListAdapter rows = rows(orders.findViewById(R.id.list));
		waitFor(() -> rows.getCount() == 1);

		cutNetwork();
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		ShadowDialog.getLatestDialog().findViewById(R.id.txt_confirm).performClick();
		waitFor(() -> sendFailedToast().equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, rows.getCount());

		int toasts = ShadowToast.shownToastCount();
		// Opening the order also needs the network, so it too ends with the failure toast, and the
		// screen stays open.
		list.performItemClick(null, 1, 0);
		waitFor(() -> ShadowToast.shownToastCount() > toasts);
		assertEquals(sendFailedToast(), ShadowToast.getTextOfLatestToast());
		assertFalse(orders.isFinishing());
	}

	@Test
	public void unusedCouponOpensFromTheListWithItsCodesAndIsRefunded() throws Exception {
		logIn("13800000001", "123456");
		ActivityNewMyOrder orders = orders(R.id.txt_tab_available);
		ExpandableListView list = groups(orders);
		// One coupon order sits under the available tab.
		assertEquals(1, list.getExpandableListAdapter().getGroupCount());
		list.performItemClick(new View(app), 0, 0);
		// Clicking group 0 expands it; its three codes arrive as children after the click, so the
		// count is waited for.
		waitFor(() -> list.getExpandableListAdapter().getChildrenCount(0) == 3);
		// Flat position 3 is the third child, counting group 0 at 0 and its children at 1 to 3.
		list.performItemClick(new View(app), 3, 0);
		ActivityUnusedCoupon unused = open(ActivityUnusedCoupon.class, shadowOf(orders).getNextStartedActivity());
		ListAdapter codes = rows(unused.findViewById(R.id.list));
		waitFor(() -> codes.getCount() == 3);
		assertEquals("园区店双人餐", text(unused, R.id.coupon_item_name));

		((PullToRefreshListView) unused.findViewById(R.id.list)).getRefreshableView().performItemClick(null, 2, 0);
		// Position 2 is the second code after the list's header, and clicking it opens the gallery
		// of all three codes.
		ActivityCodeGallery gallery = open(ActivityCodeGallery.class, shadowOf(unused).getNextStartedActivity());
		ViewPager pager = gallery.findViewById(R.id.viewpager);
		assertEquals(3, pager.getAdapter().getCount());
		// Pages are added only once the pager lays them out, so the wait comes before reading the
		// first page's image.
		waitFor(() -> pager.getChildCount() > 0);
		assertNotNull(((ImageView) pager.getChildAt(0).findViewById(R.id.photo_show)).getDrawable());

		unused.findViewById(R.id.txt_checkcode).performClick();
		// The scanner gets user coupon 4 under CaptureActivity.ExtraUCID.
		assertEquals("4", shadowOf(unused).getNextStartedActivity().getStringExtra(CaptureActivity.ExtraUCID));
		unused.findViewById(R.id.txt_right).performClick();
		// In this refund dialog, txt_cancel is the button that submits; the screen then finishes
		// with the submitted toast.
		ShadowDialog.getLatestDialog().findViewById(R.id.txt_cancel).performClick();
		waitFor(() -> unused.isFinishing());
		assertEquals("退款申请已提交", ShadowToast.getTextOfLatestToast());
		JSONArray mine = server.data().getJSONArray("user_coupons");
		// Each user coupon of order O1004 must be at status 6 after the refund.
		for (int i = 0; i < mine.length(); i++)
			if ("O1004".equals(mine.getJSONObject(i).getString("order_id")))
				assertEquals(6, mine.getJSONObject(i).getInt("status"));
	}

	/** Back from the scanner without redeeming, the coupon reloads and a code opens the gallery with each code once. */
	@Test
	public void unusedCouponBackFromTheScannerShowsEachCodeOnceInTheGallery() throws Exception {
		logIn("13800000001", "123456");
		// Opened by ucid alone, the screen loads coupon 4 and its three codes.
		ActivityUnusedCoupon unused = open(ActivityUnusedCoupon.class, new Intent(app, ActivityUnusedCoupon.class).putExtra("ucid", "4"));
		ListAdapter codes = rows(unused.findViewById(R.id.list));
		waitFor(() -> codes.getCount() == 3);
		// The first item is kept by reference, so the wait ends only when a reload has put a new
		// object in its place.
		Object first = codes.getItem(0);
		unused.findViewById(R.id.txt_checkcode).performClick();
		Intent scanner = shadowOf(unused).getNextStartedActivityForResult().intent;
		// A cancelled scanner result is enough to make the screen reload.
		shadowOf(unused).receiveResult(scanner, Activity.RESULT_CANCELED, null);
		waitFor(() -> codes.getItem(0) != first);

		((PullToRefreshListView) unused.findViewById(R.id.list)).getRefreshableView().performItemClick(null, 2, 0);
		// Position 2, after the header, is the second code, so the gallery gets the three codes
		// once each, in order, and starts at index 1.
		Intent gallery = shadowOf(unused).getNextStartedActivity();
		assertEquals(Arrays.asList("800000000004", "800000000005", "800000000006"), gallery.getStringArrayListExtra("photos"));
		assertEquals(1, gallery.getIntExtra("position", -1));
	}

	@Test
	public void usedCouponIsReviewedOnceAndTheReviewListed() throws Exception {
		logIn("13800000001", "123456");
		ActivityNewMyOrder orders = orders(R.id.txt_tab_uncomment);
		groups(orders).performItemClick(new View(app), 0, 0);
		waitFor(() -> shadowOf(orders).peekNextStartedActivityForResult() != null);
		// The review screen is started for a result, and the loop reuses this one intent for both
		// attempts.
		Intent intent = shadowOf(orders).getNextStartedActivityForResult().intent;
		// The first commit succeeds and the second is refused as already reviewed, so a coupon
		// takes one review.
		for (String expected : new String[] { "评论成功", "您已评论过该优惠券" }) {
			ActivityComment comment = open(ActivityComment.class, intent);
			((EditText) comment.findViewById(R.id.edit_comment)).setText("画面清晰，座位舒服");
			((RatingBar) comment.findViewById(R.id.rating_score)).setRating(4);
			comment.findViewById(R.id.btn_commit).performClick();
			waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
		}
		ActivityCommentsList list = open(ActivityCommentsList.class, new Intent(app, ActivityCommentsList.class).putExtra("coupon", 11));
		ListAdapter comments = rows(list.findViewById(R.id.list));
		// The list shows two comments, the new one first, with the 4 set on the rating bar.
		waitFor(() -> comments.getCount() == 2);
		assertEquals("画面清晰，座位舒服", ((CommentItem) comments.getItem(0)).content);
		assertEquals(4, ((CommentItem) comments.getItem(0)).score);
		// Once reviewed, the coupon leaves the uncomment tab.
		assertEquals(0, groups(orders(R.id.txt_tab_uncomment)).getExpandableListAdapter().getGroupCount());
		ExpandableListView used = groups(orders(R.id.txt_tab_used));
		used.performItemClick(new View(app), 0, 0);
		// In the used tab, the expanded group's first child carries the code in its name field.
		assertEquals("800000000002", ((CouponItem) used.getExpandableListAdapter().getChild(0, 0)).name);
	}

	@Test
	public void prizesWonShowTheirCouponAndDetail() throws Exception {
		logIn("13800000001", "123456");
		ActivityMyGift gifts = open(ActivityMyGift.class, new Intent(app, ActivityMyGift.class));
		ListAdapter rows = rows(gifts.findViewById(R.id.list));
		waitFor(() -> rows.getCount() == 1);
		((PullToRefreshListView) gifts.findViewById(R.id.list)).getRefreshableView().performItemClick(null, 1, 0);
		ActivityUnusedCoupon unused = open(ActivityUnusedCoupon.class, shadowOf(gifts).getNextStartedActivity());
		waitFor(() -> "100元代金券".equals(text(unused, R.id.coupon_item_name)));
		// A prize coupon shows an empty txt_right.
		assertEquals("", text(unused, R.id.txt_right));
		// A CouponItem holding only user_coupon_id 7, passed as its toString text, is enough for
		// the screen to load the same prize.
		CouponItem coupon = new CouponItem();
		coupon.user_coupon_id = "7";
		ActivityUnusedCoupon fromCoupon = open(ActivityUnusedCoupon.class, new Intent(app, ActivityUnusedCoupon.class)
				.putExtra("coupon", coupon.toString()));
		waitFor(() -> "100元代金券".equals(text(fromCoupon, R.id.coupon_item_name)));

		// Prize 3's detail shows its name, the count left and how it is claimed.
		ActivityPrizeDetail prize = open(ActivityPrizeDetail.class, new Intent(app, ActivityPrizeDetail.class).putExtra("id", "3"));
		waitFor(() -> "100元代金券".equals(text(prize, R.id.tv_prize_name)));
		assertEquals("剩余10张", text(prize, R.id.tv_prize_num));
		assertTrue(text(prize, R.id.tv_prize_way).contains("到店领取"));
	}
}
