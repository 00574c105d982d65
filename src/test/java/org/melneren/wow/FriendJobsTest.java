/*
 * Drives the friend, hiring and loan screens under Robolectric against the AppTestBase server,
 * switching users with logIn and login so one test can act as both sides of a request. Rows are
 * found by what they show. lists walks the window for ListViews that have adapters, find builds
 * each adapter row and gathers its visible texts, and click presses a button in the first row
 * showing every given text. click returns false until such a row exists, so it is wrapped in
 * waitFor to retry while data loads. Results are then checked in the server's friends, employs and
 * borrows tables and in each user's womi.
 */
package org.melneren.wow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import galvorix.magi.utils.DataWithCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.melneren.wow.client.WorkItem;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class FriendJobsTest extends AppTestBase {

	/** The phone's contacts: contact 7, whose number is written the way people write it. */
	public static class PhoneContacts extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Matches by URI prefix, so any path under Phone.CONTENT_URI gets the number cursor
			// and every other URI gets the contact cursor.
			if (uri.toString().startsWith(Phone.CONTENT_URI.toString())) {
				MatrixCursor phones = new MatrixCursor(new String[] { Phone.NUMBER });
				if ("7".equals(args[0]))
					phones.addRow(new Object[] { "+86 138-0000-0002" });
				return phones;
			}
			MatrixCursor contacts = new MatrixCursor(new String[] { ContactsContract.Contacts._ID });
			contacts.addRow(new Object[] { 7 });
			return contacts;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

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

	private <T extends Activity> T open(Class<T> screen, Intent intent) {
		// A null intent opens the screen with no extras. An intent taken from
		// getNextStartedActivity keeps its component and extras.
		return Robolectric.buildActivity(screen, intent == null ? new Intent(app, screen) : intent).setup().get();
	}

	/** The visible texts of a view and its children. */
	static void texts(View v, List<String> out) {
		// A hidden view is skipped together with its whole subtree, so texts inside GONE or
		// INVISIBLE containers never match.
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView)
			out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), out);
	}

	/**
	 * Collects every ListView that has an adapter, depth-first. Lists without an adapter are left
	 * out because find reads each list's adapter.
	 */
	static void lists(View v, List<ListView> out) {
		if (v instanceof ListView && ((ListView) v).getAdapter() != null)
			out.add((ListView) v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				lists(((ViewGroup) v).getChildAt(i), out);
	}

	/** The list, row and position of the row, drawn by one of the screen's lists, that shows all these texts; or null. */
	static Object[] find(Activity screen, String... shown) {
		List<ListView> lists = new ArrayList<>();
		lists(screen.getWindow().getDecorView(), lists);
		for (ListView list : lists)
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				// Each row is built fresh with getView(i, null, list), so a match does not depend
				// on what is laid out on screen. i counts in the list's own adapter, headers
				// included, so it is the position performItemClick expects.
				View row = list.getAdapter().getView(i, null, list);
				List<String> texts = new ArrayList<>();
				texts(row, texts);
				if (texts.containsAll(Arrays.asList(shown)))
					return new Object[] { list, row, i };
			}
		return null;
	}

	/** Clicks the view of this id in the row that shows these texts (the row itself when id is 0); false while there is none. */
	static boolean click(Activity screen, int id, String... shown) {
		Object[] found = find(screen, shown);
		if (found == null)
			return false;
		View row = (View) found[1];
		if (id == 0)
			((ListView) found[0]).performItemClick(row, (Integer) found[2], (Integer) found[2]);
		else
			row.findViewById(id).performClick();
		return true;
	}

	static void confirm() {
		// Presses the confirm button of the most recently shown dialog, and throws if no dialog
		// has been shown yet.
		ShadowDialog.getLatestDialog().findViewById(R.id.txt_confirm).performClick();
	}

	private List<String> friendRows() {
		List<String> rows = new ArrayList<>();
		JSONArray friends = server.data().optJSONArray("friends");
		for (int i = 0; i < friends.length(); i++) {
			JSONObject f = friends.optJSONObject(i);
			// Each friend row becomes uid>friend_uid:status. For example, 3>2:0 is a pending
			// request from user 3 to user 2, and accepting it yields the mutual pair 3>2:1 and
			// 2>3:1.
			rows.add(f.optInt("uid") + ">" + f.optInt("friend_uid") + ":" + f.optInt("status"));
		}
		return rows;
	}

	private JSONObject last(String table) {
		JSONArray rows = server.data().optJSONArray(table);
		// Gives the newest row of a table. An empty table gives null, since optJSONObject(-1)
		// returns null.
		return rows.optJSONObject(rows.length() - 1);
	}

	@Test
	public void requestAcceptedMakesFriendsAndDeleteEndsIt() throws Exception {
		logIn("13800000003", "654321");
		ActivitySendApply apply = open(ActivitySendApply.class, null);
		// The provider is registered under the contacts authority before the pick result is handed
		// back, so the screen's query finds it.
		Robolectric.buildContentProvider(PhoneContacts.class).create(ContactsContract.AUTHORITY);
		apply.findViewById(R.id.btn_showmail).performClick();
		Intent pick = shadowOf(apply).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Hands back contact 7's URI the way the picker does. The screen reads the contact's
		// number and shows it with the country prefix, spaces and dashes removed.
		shadowOf(apply).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
		EditText mobile = (EditText) apply.findViewById(R.id.edit_nick);
		assertEquals("13800000002", mobile.getText().toString());
		apply.findViewById(R.id.btn_commit).performClick();
		waitFor(apply::isFinishing);
		assertEquals("好友申请已发送", ShadowToast.getTextOfLatestToast());
		// A sent request is stored with status 0.
		assertTrue(friendRows().contains("3>2:0"));

		app.getWowClient().login("13800000002", "123456");
		ActivityFriendList requests = open(ActivityFriendList.class,
				new Intent(app, ActivityFriendList.class).putExtra("currentitem", 1));
		// The other user opens the requests tab (currentitem 1) and accepts, and both directions
		// become status 1.
		waitFor(() -> click(requests, R.id.btn_left, "小刚", "同意"));
		waitFor(() -> friendRows().containsAll(Arrays.asList("3>2:1", "2>3:1")));

		ActivityFriendList friends = open(ActivityFriendList.class, null);
		// Clicking the friend's row opens their profile with the uid as a string extra. Deleting
		// asks for confirmation and then removes both direction rows.
		waitFor(() -> click(friends, 0, "小刚", "138****0003"));
		Intent profile = shadowOf(friends).getNextStartedActivity();
		assertEquals(ActivityAllUserInfo.class.getName(), profile.getComponent().getClassName());
		assertEquals("3", profile.getStringExtra("uid"));
		assertTrue(click(friends, R.id.btn_left, "小刚", "删除"));
		confirm();
		waitFor(() -> !friendRows().contains("3>2:1") && !friendRows().contains("2>3:1"));
		waitFor(() -> "已删除好友".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void requestsToUnknownOrOwnMobileAreRefusedAndRejectDropsRequest() throws Exception {
		logIn("13800000001", "123456");
		ActivitySendApply apply = open(ActivitySendApply.class, null);
		EditText mobile = (EditText) apply.findViewById(R.id.edit_nick);
		// An unregistered number and the user's own number are each refused by toast, and the
		// screen stays open.
		mobile.setText("13900000000");
		apply.findViewById(R.id.btn_commit).performClick();
		waitFor(() -> "该手机号还没有注册".equals(ShadowToast.getTextOfLatestToast()));
		mobile.setText("13800000001");
		apply.findViewById(R.id.btn_commit).performClick();
		waitFor(() -> "不能添加自己为好友".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(apply.isFinishing());

		ActivityFriendList requests = open(ActivityFriendList.class,
				new Intent(app, ActivityFriendList.class).putExtra("currentitem", 1));
		// Rejecting leaves no pending 3>1:0 row and shows its own toast.
		waitFor(() -> click(requests, R.id.btn_right, "小刚", "拒绝"));
		waitFor(() -> !friendRows().contains("3>1:0"));
		waitFor(() -> "已拒绝好友申请".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void hiringCostsWomiAndShowsTheHireWithItsEarnings() throws Exception {
		logIn("13800000001", "123456");
		ActivityWorker hall = open(ActivityWorker.class, null);
		// Confirming the hire of the worker priced 100 takes 5000 - 100 = 4900 womi and stores an
		// employ row for uid 3. The header then shows the new balance.
		waitFor(() -> click(hall, R.id.worktome, "小刚", "100"));
		confirm();
		waitFor(() -> "雇佣成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(4900, server.user("13800000001").optInt("womi"));
		assertEquals(3, last("employs").optInt("worker_uid"));
		TextView womi = (TextView) hall.findViewById(R.id.txt_womi);
		waitFor(() -> "我的喔米:4900".equals(womi.getText().toString()));

		// Confirming the list refresh costs 20 more, 4900 - 20 = 4880, and the button keeps its
		// price label.
		hall.findViewById(R.id.refreshlist).performClick();
		confirm();
		waitFor(() -> server.user("13800000001").optInt("womi") == 4880);
		assertEquals("换一批(20喔米)", ((TextView) hall.findViewById(R.id.refreshlist)).getText().toString());

		hall.findViewById(R.id.workship).performClick();
		ActivityWorkRelation relation = open(ActivityWorkRelation.class, shadowOf(hall).getNextStartedActivity());
		// In the relations screen the notify button sets is_message on the newest employ row. The
		// other hire's info button opens its earnings, whose row shows +10 and whose title names
		// that worker's worth changes.
		waitFor(() -> click(relation, R.id.notify, "小刚", "100喔米"));
		waitFor(() -> last("employs").optInt("is_message") == 1);
		assertTrue(click(relation, R.id.showimformation, "小红", "200喔米"));
		ActivityProfitDetail profit = open(ActivityProfitDetail.class, shadowOf(relation).getNextStartedActivity());
		waitFor(() -> click(profit, 0, "小红打工收益", "收益：+10"));
		assertEquals("身价变动(小红)", ((TextView) profit.findViewById(R.id.txt_center)).getText().toString());

		// As the hired user, the screen shows the employer and the price 100. Its status text must
		// match hh:mm:ss with the hour 07 or 08.
		app.getWowClient().login("13800000003", "654321");
		ActivityWorkRelation worker = open(ActivityWorkRelation.class, null);
		waitFor(() -> "小明".equals(((TextView) worker.findViewById(R.id.nickname)).getText().toString()));
		assertEquals("100", ((TextView) worker.findViewById(R.id.txt_price)).getText().toString());
		assertTrue(((TextView) worker.findViewById(R.id.txt_status)).getText().toString().matches("0[78]:\\d\\d:\\d\\d"));
	}

	@Test
	public void worthChangesAreListedAndHiringWithoutWomiIsRefused() throws Exception {
		logIn("13800000001", "123456");
		ActivityWorth worth = open(ActivityWorth.class, null);
		// The worth screen lists a rise of 10 from being hired and a fall of 10.
		waitFor(() -> click(worth, 0, "被小红雇佣", "身价：+10"));
		assertTrue(click(worth, 0, "身价回落", "身价：-10"));

		app.getWowClient().login("13800000003", "654321");
		ActivityWorker hall = open(ActivityWorker.class, null);
		// A user without enough womi is refused after confirming, and employs still holds only the
		// one row it had.
		waitFor(() -> click(hall, R.id.worktome, "小红"));
		confirm();
		waitFor(() -> "喔米不足，无法雇佣".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, server.data().optJSONArray("employs").length());
	}

	@Test
	public void loanAskedGrantedAndRepaidMovesWomi() throws Exception {
		logIn("13800000002", "123456");
		ActivityLoanList loans = open(ActivityLoanList.class, null);
		// The borrower asks a friend for 100. The ask is stored with status 1 and the screen
		// closes.
		waitFor(() -> click(loans, R.id.borrowwomi, "小明", "借米"));
		ActivityBorrowWomi ask = open(ActivityBorrowWomi.class, shadowOf(loans).getNextStartedActivity());
		((EditText) ask.findViewById(R.id.et_wominum)).setText("100");
		ask.findViewById(R.id.btn_borrow).performClick();
		waitFor(ask::isFinishing);
		assertEquals(1, last("borrows").optInt("status"));

		app.getWowClient().login("13800000001", "123456");
		ActivityLoanList lender = open(ActivityLoanList.class, null);
		((ViewPager) lender.findViewById(R.id.store_pager)).setCurrentItem(2);
		waitFor(() -> click(lender, R.id.btn_left, "小红", "100喔米", "同意"));
		waitFor(() -> last("borrows").optInt("status") == 2);
		assertEquals(4900, server.user("13800000001").optInt("womi"));
		assertEquals(900, server.user("13800000002").optInt("womi"));
		ActivityLoanList debts = open(ActivityLoanList.class, null);
		((ViewPager) debts.findViewById(R.id.store_pager)).setCurrentItem(1);
		waitFor(() -> click(debts, R.id.btn_left, "小红", "100喔米", "还不还钱！"));
		waitFor(() -> last("borrows").optInt("is_message") == 1);

		app.getWowClient().login("13800000002", "123456");
		ActivityLoanList borrower = open(ActivityLoanList.class, null);
		// The borrower repays after confirming. Status becomes 3 and the 100 goes back, leaving
		// 5000 and 800.
		waitFor(() -> click(borrower, R.id.btn_left, "100喔米", "有钱，还他"));
		confirm();
		waitFor(() -> last("borrows").optInt("status") == 3);
		assertEquals(5000, server.user("13800000001").optInt("womi"));
		assertEquals(800, server.user("13800000002").optInt("womi"));
	}

	private static int users(HeaderViewListAdapter rows) {
		// Counts only wrapped rows whose DataWithCode code is 1, so rows of any other code are
		// left out.
		int n = 0;
		for (int i = 0; i < rows.getWrappedAdapter().getCount(); i++)
			if (((DataWithCode) rows.getWrappedAdapter().getItem(i)).code == 1)
				n++;
		return n;
	}

	/** With 12 friends, four of whom are owed, a pull-up loads the friends past the first page. */
	@Test
	public void loanListLoadsFriendsPastAPageWithDebts() throws Exception {
		logIn("13800000001", "123456");
		// Makes the additions while holding the server's monitor, so they land together for any
		// code that locks the same object. uids 100 to 110 add 11 friends copied from users row 1;
		// the toString round trip makes each copy a separate object. uids 100 to 103 add four
		// borrows of 50 at status 2.
		synchronized (server) {
			JSONObject data = server.data();
			for (int uid = 100; uid < 111; uid++) {
				data.getJSONArray("users").put(new JSONObject(data.getJSONArray("users").getJSONObject(1).toString())
						.put("uid", uid).put("mobile", "139000001" + uid).put("user_nick", "友" + uid));
				data.getJSONArray("friends").put(new JSONObject().put("uid", 1).put("friend_uid", uid).put("status", 1));
				if (uid < 104)
					data.getJSONArray("borrows").put(new JSONObject().put("id", uid).put("uid", 1).put("lender_uid", uid)
							.put("womi", 50).put("status", 2).put("borrow_date", 1735693200));
			}
		}
		ActivityLoanList loans = open(ActivityLoanList.class, null);
		waitFor(() -> find(loans, "友100") != null);
		ListView list = (ListView) find(loans, "友100")[0];
		HeaderViewListAdapter rows = (HeaderViewListAdapter) list.getAdapter();
		// The first load shows 8 user rows, and the pull list must allow both directions for a
		// pull-up to be possible.
		waitFor(() -> users(rows) == 8);
		PullToRefreshListView pull = (PullToRefreshListView) list.getParent().getParent();
		assertEquals(PullToRefreshBase.Mode.BOTH, pull.getMode());
		@SuppressWarnings("unchecked")
		PullToRefreshBase.OnRefreshListener2<ListView> holder = (PullToRefreshBase.OnRefreshListener2<ListView>) rows.getWrappedAdapter();
		holder.onPullUpToRefresh(pull);
		waitFor(() -> users(rows) == 12);
	}

	@Test
	public void loanOverCreditIsRefusedAndAnAskCanBeCancelled() throws Exception {
		logIn("13800000002", "123456");
		ActivityBorrowWomi ask = open(ActivityBorrowWomi.class,
				new Intent(app, ActivityBorrowWomi.class).putExtra("uid", "1"));
		((EditText) ask.findViewById(R.id.et_wominum)).setText("600");
		ask.findViewById(R.id.btn_borrow).performClick();
		waitFor(() -> "借米数量超出你的信用额度".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ask.isFinishing());

		ActivityLoanList loans = open(ActivityLoanList.class, null);
		((ViewPager) loans.findViewById(R.id.store_pager)).setCurrentItem(3);
		waitFor(() -> click(loans, R.id.borrowwomi, "小明", "300", "取消"));
		confirm();
		waitForServer(data -> data.optJSONArray("borrows").optJSONObject(0).optInt("status") == 5);
	}

	@Test
	public void loanOfMoreDigitsThanALongHoldsIsRefused() throws Exception {
		logIn("13800000002", "123456");
		ActivityBorrowWomi ask = open(ActivityBorrowWomi.class, new Intent(app, ActivityBorrowWomi.class).putExtra("uid", "1"));
		((EditText) ask.findViewById(R.id.et_wominum)).setText("12345678901234567890");
		ask.findViewById(R.id.btn_borrow).performClick();
		assertEquals("请输入正确数量", ShadowToast.getTextOfLatestToast());
		assertFalse(ask.isFinishing());
	}

	/** A borrowing user's row without a borrow list still reads. */
	@Test
	public void borrowerRowWithoutBorrowListReads() {
		// The JSON has no borrowlist key, yet restore still returns the item with an empty list.
		WorkItem item = WorkItem.restore("{\"uid\":\"7\",\"user_nick\":\"小王\",\"is_borrow\":1}");
		assertNotNull(item);
		assertEquals("7", item.uid);
		assertEquals(0, item.borrowlist.size());
	}

	@Test
	public void hiringHallWithNoStrangersRefreshesAndListensOnceForTheUser() throws Exception {
		logIn("13800000001", "123456");
		// Adding user 3 as a friend leaves the hall with no strangers, so a page shows its empty
		// image.
		server.data().getJSONArray("friends").put(new JSONObject().put("uid", 1).put("friend_uid", 3).put("status", 1));
		ActivityController<ActivityWorker> screen = Robolectric.buildActivity(ActivityWorker.class).setup();
		ActivityWorker hall = screen.get();
		ViewGroup pages = (ViewGroup) hall.findViewById(R.id.store_pager);
		waitFor(() -> IntStream.range(0, pages.getChildCount())
				.anyMatch(i -> pages.getChildAt(i).findViewById(R.id.img_empty).getVisibility() == View.VISIBLE));
		hall.findViewById(R.id.refreshlist).performClick();
		confirm();
		// The refresh still costs 20: 5000 - 20 = 4980.
		waitFor(() -> "我的喔米:4980".equals(text(hall, R.id.txt_womi)));
		// Pausing and resuming must not register a second receiver, and destroy must remove the
		// one that was registered.
		screen.pause().resume();
		assertEquals(1, receiversOf(ActivityWorker.class));
		screen.destroy();
		assertEquals(0, receiversOf(ActivityWorker.class));
	}
}
