/*
 * Drives the food-ordering screens under Robolectric against the AppTestBase server, and checks
 * both what the screens show and the rows the server stores. Most tests open a screen with start
 * and follow each screen it launches with next. A child screen's result is handed back to its
 * caller by hand through receiveResult. list and rows reach the ListView inside a pull list and
 * skip its header, so adapter row 0 is the first shop, tip or bill. Placed orders and card
 * balances are read straight from the server's food_orders and cards tables through lastOrder and
 * card.
 */
package org.melneren.wow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pingplusplus.android.PaymentActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.melneren.wow.client.FoodTypeItem;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class FoodJobsTest extends AppTestBase {

	/**
	 * Sets the intent's component to type before building, so intents taken from
	 * getNextStartedActivity and bare intents both open the right screen. setup runs the screen
	 * through create, start and resume before get returns it.
	 */
	private <T extends Activity> T start(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent.setClass(app, type)).setup().get();
	}

	/**
	 * Takes the last intent that from started, which also removes it, so each launch can be
	 * followed only once. It fails unless that intent names type, then starts the screen with the
	 * same extras.
	 */
	private <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return start(type, intent);
	}

	/** The list of a pull list layout under root. */
	private static ListView list(View root) {
		return ((PullToRefreshListView) root.findViewById(R.id.list)).getRefreshableView();
	}

	/** The rows of a list, without the pull list's header and footer. */
	private static Adapter rows(ListView list) {
		Adapter rows = list.getAdapter();
		return rows instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) rows).getWrappedAdapter() : rows;
	}

	/** A dish of branch 1 as the menu hands it on: 麻辣锅底 48, 肥牛 32. */
	private static FoodTypeItem dish(int id, String name, double price, int count) {
		FoodTypeItem item = new FoodTypeItem();
		item.id = id;
		item.name = name;
		item.price = price;
		item.count = count;
		return item;
	}

	/**
	 * Builds the intent the menu hands to the ordering screen: the dishes as an ArrayList under
	 * listfood, branch id 1 and iscantake 1. For dish(1, …, 48, 1) and dish(3, …, 32, 2) the total
	 * is 48 + 2 × 32 = 112.
	 */
	private Intent order(FoodTypeItem... dishes) {
		ArrayList<FoodTypeItem> list = new ArrayList<>(java.util.Arrays.asList(dishes));
		return new Intent().putExtra("listfood", list).putExtra("sid", 1).putExtra("iscantake", 1).putExtra("name", "蜀香火锅观前店");
	}

	/**
	 * Gives the newest order row on the server. With no orders the index is -1, and getJSONObject
	 * throws.
	 */
	private JSONObject lastOrder() throws Exception {
		JSONArray orders = server.data().getJSONArray("food_orders");
		return orders.getJSONObject(orders.length() - 1);
	}

	/** Picks the item at index in the panel of the filter bar's tab. */
	private void pick(Activity screen, int tab, int index) {
		((ViewGroup) screen.findViewById(R.id.filter_bar)).getChildAt(tab).performClick();
		// The tab click opens a popup window whose listView holds the choices. The view from
		// getView is clicked directly rather than through performItemClick, so this relies on a
		// click listener set on the row view itself.
		ListView items = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.listView);
		items.getAdapter().getView(index, null, items).performClick();
	}

	/**
	 * The loop has no end test: an id that is not in cards ends in the JSONException that
	 * getJSONObject throws once it runs past the last row.
	 */
	private JSONObject card(int id) throws Exception {
		JSONArray cards = server.data().getJSONArray("cards");
		for (int i = 0;; i++)
			if (cards.getJSONObject(i).getInt("id") == id)
				return cards.getJSONObject(i);
	}

	@Test
	public void restaurantsAreListedByKindAndOrderAndFoundByName() throws Exception {
		logIn("13800000001", "123456").updateClientInfo();
		app.getWowClient().updateLocation(121.484, 31.238);
		ActivityShopSearch search = start(ActivityShopSearch.class, new Intent());
		ListView shops = list(search.findViewById(R.id.layout_pull_fresh_list));
		// Three branches come back for the location set above. Picking the second entry of the
		// second tab puts another branch first, and picking the second entry of the first tab then
		// narrows the list to two rows.
		waitFor(() -> rows(shops).getCount() == 3);
		assertEquals("蜀香火锅观前店", text(rows(shops).getView(0, null, shops), R.id.coupon_item_info));
		pick(search, 1, 1);
		waitFor(() -> "老外滩西餐厅".equals(text(rows(shops).getView(0, null, shops), R.id.coupon_item_info)));
		assertEquals("0.00m", text(rows(shops).getView(0, null, shops), R.id.tv_sale_num));
		pick(search, 0, 1);
		waitFor(() -> rows(shops).getCount() == 2);
		assertEquals("蜀香火锅园区店", text(rows(shops).getView(0, null, shops), R.id.coupon_item_info));

		((EditText) search.findViewById(R.id.edit_search)).setText("园区");
		ListView tips = list(search.findViewById(R.id.layout_container));
		waitFor(() -> rows(tips).getCount() == 1);
		// Position 1 is the first tip, because position 0 is the pull list's header. The click
		// opens the menu of branch 2 and passes on its name and iscantake.
		tips.performItemClick(null, 1, 1);
		Intent menu = shadowOf(search).getNextStartedActivity();
		assertEquals(ActivityFoodShopDetail.class.getName(), menu.getComponent().getClassName());
		assertEquals(2, menu.getIntExtra("sid", 0));
		assertEquals("蜀香火锅园区店", menu.getStringExtra("name"));
		assertEquals(1, menu.getIntExtra("iscantake", 0));
	}

	@Test
	public void dishesChangeTheServersCartAndTheTotal() throws Exception {
		logIn("13800000001", "123456");
		ActivityFoodShopDetail menu = start(ActivityFoodShopDetail.class, new Intent().putExtra("sid", 1).putExtra("name", "蜀香火锅观前店").putExtra("iscantake", 1));
		ListView types = menu.findViewById(R.id.list1), dishes = menu.findViewById(R.id.list2);
		// Waits for the three dish types and enough dish rows to be drawn. Child 2 is the row that
		// carries the type label checked next, and it shows dish 3 at 32.
		waitFor(() -> types.getChildCount() == 3 && dishes.getChildCount() > 2);
		assertEquals("荤菜", text(dishes.getChildAt(2), R.id.txt_type_name));
		JSONArray cart = server.data().getJSONArray("cart");
		dishes.getChildAt(2).findViewById(R.id.img_addbtn).performClick();
		// cart is the server's live array, so these waits see the server rows change. One tap on
		// the add image gives num 1, the plus button gives num 2, and the bottom total becomes 2 ×
		// 32 = 64.
		waitFor(() -> cart.length() == 1 && cart.optJSONObject(0).optInt("num") == 1);
		dishes.getChildAt(2).findViewById(R.id.btn_add).performClick();
		waitFor(() -> cart.optJSONObject(0).optInt("num") == 2 && "￥64".equals(text(menu, R.id.btn_count)));
		assertEquals(3, cart.optJSONObject(0).optInt("dish_id"));
		TextView name = dishes.getChildAt(2).findViewById(R.id.txt_name), price = dishes.getChildAt(2).findViewById(R.id.txt_price);
		assertEquals("肥牛 ￥32.0", name.getText() + " " + price.getText());
		// The name and the price must both be laid out and shown. The name's parent must also be
		// at least as wide as the name's character count times its text size, so the price cannot
		// squeeze the name out.
		assertTrue(name.isShown() && name.getWidth() > 0 && price.isShown() && price.getWidth() > 0);
		assertTrue(((View) name.getParent()).getWidth() >= name.length() * name.getTextSize());

		// Clicking row 0 opens the detail of dish 1. Its add and confirm buttons finish it with a
		// result, which is passed back by hand and adds dish 1 to the cart: 64 + 48 = 112.
		dishes.performItemClick(dishes.getChildAt(0), 0, 0);
		ActivityFoodDetail detail = next(menu, ActivityFoodDetail.class);
		assertEquals("麻辣锅底", text(detail, R.id.txt_name));
		detail.findViewById(R.id.btn_add).performClick();
		detail.findViewById(R.id.btn_sure).performClick();
		assertTrue(detail.isFinishing());
		shadowOf(menu).receiveResult(new Intent(menu, ActivityFoodDetail.class), shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
		waitFor(() -> cart.length() == 2 && "￥112".equals(text(menu, R.id.btn_count)));

		// The popup counts units, not lines: two of dish 3 plus one of dish 1 make 3. Clearing
		// empties the server cart and brings back the empty label.
		menu.findViewById(R.id.img_num_btn).performClick();
		View popup = shadowOf(app).getLatestPopupWindow().getContentView();
		assertEquals("您点了3道菜", text(popup, R.id.txt_foodcount));
		popup.findViewById(R.id.btn_clear).performClick();
		waitFor(() -> cart.length() == 0 && menu.findViewById(R.id.txt_label).getVisibility() == View.VISIBLE);
	}

	@Test
	public void dineInOrderWithASeatIsMadeAndItsSeatThenRefused() throws Exception {
		logIn("13800000001", "123456");
		ActivityChooseType choose = start(ActivityChooseType.class, order(dish(1, "麻辣锅底", 48, 1), dish(3, "肥牛", 32, 2)));
		assertEquals("总价:￥112", text(choose, R.id.btn_count));
		choose.findViewById(R.id.layout_pos_time).performClick();
		ActivityDeskLayout desks = next(choose, ActivityDeskLayout.class);
		ListView seats = list(desks.getWindow().getDecorView());
		// Waits until the second row is drawn with a third seat cell. That cell must not be
		// clickable, while the second cell is, and picking it returns the seat's name as the
		// result.
		waitFor(() -> seats.getChildCount() > 1 && seats.getChildAt(1).findViewById(R.id.txt_three) != null);
		View row = seats.getChildAt(1);
		assertFalse(row.findViewById(R.id.txt_three).isClickable());
		row.findViewById(R.id.txt_two).performClick();
		assertEquals("大厅2号桌", shadowOf(desks).getResultIntent().getStringExtra("name"));
		shadowOf(choose).receiveResult(new Intent(choose, ActivityDeskLayout.class), shadowOf(desks).getResultCode(), shadowOf(desks).getResultIntent());
		assertEquals("大厅2号桌", text(choose, R.id.txt_pos_time));

		((CheckBox) choose.findViewById(R.id.ckb_xianjin)).setChecked(true);
		choose.findViewById(R.id.btn_sure).performClick();
		waitFor(() -> shadowOf(choose).peekNextStartedActivity() != null);
		ActivityPayFoodSuc done = next(choose, ActivityPayFoodSuc.class);
		assertEquals("您已提交成功，请等待商家确认~", text(done, R.id.txt_msg));
		JSONObject made = lastOrder();
		assertEquals(1, made.getInt("type"));
		assertEquals(2, made.getInt("seat"));
		assertEquals(4, made.getInt("pay_type"));
		assertEquals(112, made.getDouble("price"), 0.001);
		assertEquals(made.getString("order_id"), done.getIntent().getStringExtra("orderid"));

		ActivityChooseType again = start(ActivityChooseType.class, order(dish(1, "麻辣锅底", 48, 1)));
		// A second order is given the same seat, id 2, in the form the desk layout returns it. The
		// server refuses it with a toast because the first order now holds that seat.
		shadowOf(again).receiveResult(new Intent(again, ActivityDeskLayout.class), 1, new Intent().putExtra("id", 2).putExtra("name", "大厅2号桌"));
		((CheckBox) again.findViewById(R.id.ckb_xianjin)).setChecked(true);
		again.findViewById(R.id.btn_sure).performClick();
		waitFor(() -> "该座位已被占用".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void aDineInOrderThatCannotBeSentSaysSo() throws Exception {
		logIn("13800000001", "123456");
		ActivityChooseType choose = start(ActivityChooseType.class, order(dish(1, "麻辣锅底", 48, 1)));
		choose.findViewById(R.id.layout_pos_time).performClick();
		assertEquals(ActivityDeskLayout.class.getName(), shadowOf(choose).getNextStartedActivity().getComponent().getClassName());
		shadowOf(choose).receiveResult(new Intent(choose, ActivityDeskLayout.class), 1, new Intent().putExtra("id", 1).putExtra("name", "大厅1号桌"));
		((CheckBox) choose.findViewById(R.id.ckb_xianjin)).setChecked(true);
		// With the network cut the send fails. The failure toast shows, no screen is started, and
		// the ordering screen stays open for another try.
		cutNetwork();
		choose.findViewById(R.id.btn_sure).performClick();
		waitFor(() -> sendFailedToast().equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(null, shadowOf(choose).peekNextStartedActivity());
		assertFalse(choose.isFinishing());
	}

	@Test
	public void aBranchWithNoSeatsShowsItsSeatMap() throws Exception {
		logIn("13800000001", "123456");
		ActivityDeskLayout desks = start(ActivityDeskLayout.class, new Intent().putExtra("sid", 2));
		// Branch 2 has no seats, so the empty view shows. The seat map picture still opens the
		// gallery, with the branch's single photo in the photos extra.
		waitFor(() -> desks.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
		desks.findViewById(R.id.img_pic).performClick();
		Intent gallery = shadowOf(desks).getNextStartedActivity();
		assertEquals("[http://img.example/seats.png]", gallery.getStringArrayListExtra("photos").toString());
	}

	@Test
	public void takeAwayOrderWithATimeIsPaidByCard() throws Exception {
		logIn("13800000001", "123456");
		ActivityChooseType choose = start(ActivityChooseType.class, order(dish(1, "麻辣锅底", 48, 1), dish(3, "肥牛", 32, 2)));
		// txt_type_outside switches the order to take-away, so the same row now opens the time
		// picker.
		choose.findViewById(R.id.txt_type_outside).performClick();
		choose.findViewById(R.id.layout_pos_time).performClick();
		ActivityChooseTime times = next(choose, ActivityChooseTime.class);
		ListView slots = list(times.getWindow().getDecorView());
		// Six time slots load. Choosing position 2 returns 12:00, which the ordering screen then
		// shows.
		waitFor(() -> rows(slots).getCount() == 6);
		slots.performItemClick(null, 2, 2);
		shadowOf(choose).receiveResult(new Intent(choose, ActivityChooseTime.class), shadowOf(times).getResultCode(), shadowOf(times).getResultIntent());
		assertEquals("12:00", text(choose, R.id.txt_pos_time));
		// A take-away order goes to the checkout screen instead of straight to success. The
		// checkout shows the pick-up time and a card balance of 200.00.
		choose.findViewById(R.id.btn_sure).performClick();

		ActivityShowFoodResult checkout = next(choose, ActivityShowFoodResult.class);
		assertEquals("取餐时间:12:00", text(checkout, R.id.txt_pos_time));
		waitFor(() -> text(checkout, R.id.txt_card_money).equals("储值卡余额:￥200.00"));
		((CheckBox) checkout.findViewById(R.id.ckb_card)).setChecked(true);
		checkout.findViewById(R.id.txt_pay).performClick();
		waitFor(() -> shadowOf(checkout).peekNextStartedActivity() != null);
		assertEquals("结账成功", text(next(checkout, ActivityPayFoodSuc.class), R.id.txt_center));
		// Paying 112 by card stores the order with type 2, take_time 12:00, pay_type 3 and status
		// 1 at once. Card 4's balance drops from 200 to 200 - 112 = 88.00.
		JSONObject made = lastOrder();
		assertEquals(2, made.getInt("type"));
		assertEquals("12:00", made.getString("take_time"));
		assertEquals(3, made.getInt("pay_type"));
		assertEquals(1, made.getInt("status"));
		assertEquals("88.00", card(4).getString("card_last_times"));
	}

	/** Logs in and opens the checkout of two lemonades to take away at a shop that has no card for the user. */
	private ActivityShowFoodResult lemonadeCheckout() throws Exception {
		logIn("13800000001", "123456");
		// Passes the extras the ordering screen hands on: the list, sid 7, eattype 2 and txtpos.
		// Two lemonades at 12 make 24.
		Intent intent = new Intent().putExtra("list", new ArrayList<>(java.util.Arrays.asList(dish(10, "柠檬水", 12, 2)))).putExtra("sid", 7)
				.putExtra("eattype", 2).putExtra("txtpos", "11:30").putExtra("name", "老外滩西餐厅");
		ActivityShowFoodResult checkout = start(ActivityShowFoodResult.class, intent);
		waitFor(() -> text(checkout, R.id.txt_card_money).equals("储值卡余额:￥0(余额不足)"));
		return checkout;
	}

	@Test
	public void onlinePayGoesThroughPingppAndANoCardShopRefusesTheCard() throws Exception {
		ActivityShowFoodResult checkout = lemonadeCheckout();
		((CheckBox) checkout.findViewById(R.id.ckb_card)).setChecked(true);
		checkout.findViewById(R.id.txt_pay).performClick();
		assertEquals("余额不足,请选择别的支付方式", ShadowToast.getTextOfLatestToast());

		((CheckBox) checkout.findViewById(R.id.ckb_zhifubao)).setChecked(true);
		checkout.findViewById(R.id.txt_pay).performClick();
		waitFor(() -> shadowOf(checkout).peekNextStartedActivity() != null);
		Intent charge = shadowOf(checkout).getNextStartedActivity();
		// This copy of the started intent is the request receiveResult matches, so each payment
		// result is routed back to checkout.
		Intent payment = new Intent(charge).setComponent(charge.getComponent());
		// The charge amount is in cents: 24 × 100 = 2400.
		assertEquals(2400, new JSONObject(charge.getStringExtra("com.pingplusplus.android.PaymentActivity.CHARGE")).getInt("amount"));
		// Run while answer still holds fail, the payment screen's result makes checkout show the
		// failure toast and leaves the order at status 0.
		Activity unpaid = start(PaymentActivity.class, new Intent(charge));
		shadowOf(checkout).receiveResult(payment, shadowOf(unpaid).getResultCode(), shadowOf(unpaid).getResultIntent());
		assertEquals("付款失败", ShadowToast.getTextOfLatestToast());
		assertEquals(0, lastOrder().getInt("status"));
		// answer is put back to fail in finally, so a failure inside the try cannot leave success
		// set for later tests.
		PaymentActivity.answer = "success";
		try {
			Activity paid = start(PaymentActivity.class, new Intent(charge));
			shadowOf(checkout).receiveResult(payment, shadowOf(paid).getResultCode(), shadowOf(paid).getResultIntent());
		} finally {
			PaymentActivity.answer = "fail";
		}
		// A successful result opens the success screen with the new order id. The order's status
		// only turns 1 once the server is told the charge succeeded.
		assertEquals(lastOrder().getString("order_id"), next(checkout, ActivityPayFoodSuc.class).getIntent().getStringExtra("orderid"));
		server.chargeSucceeded(lastOrder().getString("order_id"));
		assertEquals(1, lastOrder().getInt("status"));
	}

	@Test
	public void anOrderThatCannotBeMadeClosesTheProgressAndSaysSo() throws Exception {
		ActivityShowFoodResult checkout = lemonadeCheckout();
		// The network is cut after the checkout has loaded. Placing the order fails with a toast,
		// and the progress dialog must be dismissed, not left showing.
		cutNetwork();
		((CheckBox) checkout.findViewById(R.id.ckb_zhifubao)).setChecked(true);
		checkout.findViewById(R.id.txt_pay).performClick();
		waitFor(() -> "下单失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void ordersAreListedByShopAndShowTheirBill() throws Exception {
		org.melneren.wow.client.WowClient client = logIn("13800000001", "123456");
		// Places two orders through the client directly, and status 0 marks each as accepted. The
		// third claims 10 for two dishes at 12 each and is refused with the amount-error info.
		assertEquals(0, client.getOrder(1, 112, 1, 1, "大厅1号桌", 4, "1:1|3:2", null).status());
		assertEquals(0, client.getOrder(7, 24, 2, 0, "11:30", 1, "10:2", null).status());
		assertEquals("订单金额有误", client.getOrder(7, 10, 2, 0, "11:30", 1, "10:2", null).info());
		ActivityFoodOrders orders = start(ActivityFoodOrders.class, new Intent());
		ListView bills = list(orders.findViewById(R.id.layout_pull_fresh_list));
		// Two bills load. Row 0 is the take-away order placed second, and row 1 is the dine-in
		// order with its table.
		waitFor(() -> rows(bills).getCount() == 2);
		assertEquals("外带", text(rows(bills).getView(0, null, bills), R.id.txt_pos_time));
		assertEquals("桌号:大厅1号桌", text(rows(bills).getView(1, null, bills), R.id.txt_pos_time));

		((EditText) orders.findViewById(R.id.edit_search)).setText("观前");
		ListView tips = list(orders.findViewById(R.id.layout_container));
		waitFor(() -> rows(tips).getCount() == 1);
		tips.performItemClick(null, 1, 1);
		waitFor(() -> rows(bills).getCount() == 1);
		bills.performItemClick(null, 1, 1);
		ActivityFoodOrderDetail bill = next(orders, ActivityFoodOrderDetail.class);
		// The bill detail loads asynchronously. pay_type 4 from the first getOrder shows as cash,
		// along with the branch name, the waiting status and two dish lines.
		waitFor(() -> text(bill, R.id.txt_paytype).equals("支付方式:现金支付"));
		assertEquals("蜀香火锅观前店", text(bill, R.id.txt_name));
		assertEquals("订单状态:等待接单", text(bill, R.id.txt_status));
		assertEquals(2, ((ListView) bill.findViewById(R.id.listview)).getAdapter().getCount());
	}
}
