/*
 * Drives the message centre, the system-message list and the game screens under Robolectric
 * against the test server from AppTestBase. Each test then checks both what the screens show and
 * what the server's data holds afterwards. The helpers read the server's "messages" array
 * directly, so assertions see the server's own state rather than the app's copy. Row lookups and
 * clicks come from FriendJobsTest: find yields the list, the row view and its position, or null
 * when no row shows the text.
 */
package org.melneren.wow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.melneren.wow.FriendJobsTest.click;
import static org.melneren.wow.FriendJobsTest.confirm;
import static org.melneren.wow.FriendJobsTest.find;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.melneren.wow.client.WowClient;
import org.melneren.wow.client.WowRsp;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class MessageJobsTest extends AppTestBase {

	/**
	 * Builds the activity with the given intent and runs it through setup, so it is created,
	 * started and resumed before the test touches its views.
	 */
	private <T extends Activity> T open(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/**
	 * Assumes the seeded messages sit in id order from 1, so id 3 is read from index 2; call it
	 * only before any message is deleted.
	 */
	private JSONObject message(int id) {
		return server.data().optJSONArray("messages").optJSONObject(id - 1);
	}

	/**
	 * Collects the ids still present on the server, which is how the tests see that a delete
	 * reached it.
	 */
	private List<Integer> ids() {
		List<Integer> ids = new ArrayList<>();
		for (int i = 0; i < server.data().optJSONArray("messages").length(); i++)
			ids.add(server.data().optJSONArray("messages").optJSONObject(i).optInt("id"));
		return ids;
	}

	/**
	 * Counts the server's messages for user uid of the given type whose is_read is 0; for example
	 * unread(1, 2) falls to 0 once message 3 is opened.
	 */
	private int unread(int uid, int type) {
		int count = 0;
		for (int i = 0; i < server.data().optJSONArray("messages").length(); i++) {
			JSONObject m = server.data().optJSONArray("messages").optJSONObject(i);
			if (m.optInt("uid") == uid && m.optInt("type") == type && m.optInt("is_read") == 0)
				count++;
		}
		return count;
	}

	@Test
	public void openingAnUnreadMessageMarksItReadAndLongPressDeletesIt() throws Exception {
		WowClient client = logIn("13800000001", "123456");
		ActivityMessageList centre = open(ActivityMessageList.class, new Intent(app, ActivityMessageList.class));
		// The list loads in the background, so both states are waited for; the second wait checks
		// that the first message_isread view found is shown before anything is opened.
		waitFor(() -> "签到提醒".equals(text(centre, R.id.txt_messagetitle)));
		waitFor(() -> centre.findViewById(R.id.message_isread).getVisibility() == View.VISIBLE);
		// Used as a waitFor condition, click is retried until it returns true, that is until the
		// row is there and has been clicked.
		waitFor(() -> click(centre, 0, "好友申请"));
		Intent intent = shadowOf(centre).getNextStartedActivity();
		// The default of true makes a missing extra fail the check, so this proves the list passed
		// false for the unread message.
		assertFalse(intent.getBooleanExtra("hasRead", true));
		// Starting the detail changes nothing yet: the unread count is still 3 until the detail
		// screen loads.
		assertEquals(3, client.getLoginUser().message_notread);

		ActivityMessageDetial detail = open(ActivityMessageDetial.class, intent);
		waitFor(() -> "好友申请".equals(text(detail, R.id.txt_msgtitle)));
		// Loading the detail marks message 3 read on the server and drops the logged-in user's
		// unread count from 3 to 2.
		assertEquals(1, message(3).optInt("is_read"));
		assertEquals(2, client.getLoginUser().message_notread);
		assertEquals(0, unread(1, 2));

		// find's array is unpacked as list, row view and position so the list's own long-press
		// listener can be called as a real long press would call it.
		Object[] row = find(centre, "好友申请");
		ListView list = (ListView) row[0];
		list.getOnItemLongClickListener().onItemLongClick(list, (View) row[1], (Integer) row[2], 0);
		// confirm answers the delete dialog; the delete waited for below follows from this answer.
		confirm();
		waitFor(() -> find(centre, "好友申请") == null);
		assertFalse(ids().contains(3));
		// Only message 3 goes; the other four stay on the server.
		assertTrue(ids().containsAll(Arrays.asList(1, 2, 4, 5)));
	}

	@Test
	public void systemMessagesAreReadOnOpeningAndClearedAll() throws Exception {
		logIn("13800000001", "123456");
		ActivitySysMessageList sys = open(ActivitySysMessageList.class, new Intent(app, ActivitySysMessageList.class));
		// Opening the list marks user 1's type 1 messages read, which the second wait sees on the
		// server.
		waitFor(() -> find(sys, "签到提醒") != null && find(sys, "欢迎使用") != null);
		waitFor(() -> unread(1, 1) == 0);
		// txt_right asks to clear the system messages; after confirm messages 1, 2 and 4 are gone
		// while 3 and 5 stay.
		sys.findViewById(R.id.txt_right).performClick();
		confirm();
		waitFor(() -> find(sys, "签到提醒") == null);
		assertFalse(ids().contains(1) || ids().contains(2) || ids().contains(4));
		assertTrue(ids().containsAll(Arrays.asList(3, 5)));

		// A second clear with these arguments finds nothing left, and the server answers with its
		// empty-case message instead of deleting.
		WowRsp again = app.getWowClient().DeleteMessage("", 0, 1, 1, null);
		assertEquals("没有可删除的消息", again.info());
	}

	@Test
	public void gameListShowsTheTypesGamesAndOpensThem() throws Exception {
		WowClient client = logIn("13800000001", "123456");
		ActivityWebGameList games = open(ActivityWebGameList.class, new Intent(app, ActivityWebGameList.class)
				.putExtra("type", 2).putExtra("title", "休闲游戏"));
		// find with two texts needs both in one row, so this waits until each game's row also has
		// its second line.
		waitFor(() -> find(games, "跑酷英雄", "充值送涡米") != null && find(games, "金石板", "玩过人数：5120") != null);
		assertTrue(find(games, "摇骰子") != null);
		// Only type 2 games are listed here; 天天消除 is opened under type 1 in the next test.
		assertNull(find(games, "天天消除"));

		click(games, 0, "金石板");
		waitFor(() -> shadowOf(games).peekNextStartedActivity() != null);
		Intent web = shadowOf(games).getNextStartedActivity();
		// A web game opens ActivityWebView straight away, with the login token appended as the
		// url's token value.
		assertEquals(ActivityWebView.class.getName(), web.getComponent().getClassName());
		assertEquals("http://game.example/stone/index.html?token=" + client.tryGetToken(), web.getStringExtra("url"));

		click(games, 0, "跑酷英雄");
		// An app game opens its detail screen instead, with the game passed as JSON text holding
		// gid 4.
		Intent detail = shadowOf(games).getNextStartedActivity();
		assertEquals(ActivityGameDetail.class.getName(), detail.getComponent().getClassName());
		assertTrue(detail.getStringExtra("game").contains("\"gid\":4"));
	}

	@Test
	public void downloadRewardReachesTheServerOnceAndAnInstalledGameLaunches() throws Exception {
		WowClient client = logIn("13800000001", "123456");
		// A device has the download manager's provider, which WowApp.startDownloadAPK asks about.
		PackageInfo downloads = new PackageInfo();
		downloads.packageName = "com.android.providers.downloads";
		shadowOf(app.getPackageManager()).installPackage(downloads);
		ActivityWebGameList games = open(ActivityWebGameList.class, new Intent(app, ActivityWebGameList.class)
				.putExtra("type", 1).putExtra("title", "热门手游"));
		waitFor(() -> click(games, 0, "天天消除"));
		Intent intent = shadowOf(games).getNextStartedActivity();

		ActivityGameDetail detail = open(ActivityGameDetail.class, intent);
		View download = detail.findViewById(R.id.btn_download);
		// The button's tag appears only after the detail has loaded, so the click waits for it.
		waitFor(() -> download.getTag() != null);
		download.performClick();
		waitFor(() -> "下载奖励50喔米已到账".equals(ShadowToast.getTextOfLatestToast()));
		// The reward raises the balance from 5000 to 5050, and the button turns to its downloading
		// label.
		assertEquals(5050, server.user("13800000001").optInt("womi"));
		assertEquals("正在下载", ((TextView) download).getText().toString());
		// Asking for the same game's reward again is refused and leaves the balance at 5050, so
		// the reward is paid once.
		WowRsp again = client.DownloadGameWomi(1, null);
		assertEquals("已经领取过该游戏的下载奖励", again.info());
		assertEquals(5050, server.user("13800000001").optInt("womi"));

		PackageInfo game = new PackageInfo();
		game.packageName = "com.example.xiaochu";
		shadowOf(app.getPackageManager()).installPackage(game);
		// The package manager has to resolve a launcher intent for the package before the app can
		// start it; this entry points that intent at the game's Main activity.
		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = new ActivityInfo();
		launcher.activityInfo.packageName = game.packageName;
		launcher.activityInfo.name = "com.example.xiaochu.Main";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER).setPackage(game.packageName), launcher);
		// Reopened with installed set to byte 1 and the package now present, the button reads 启动,
		// and a click starts the resolved Main activity.
		ActivityGameDetail installed = open(ActivityGameDetail.class, intent.putExtra("installed", (byte) 1));
		View start = installed.findViewById(R.id.btn_download);
		waitFor(() -> "启动".equals(((TextView) start).getText().toString()));
		start.performClick();
		assertEquals("com.example.xiaochu.Main", shadowOf(installed).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aGameRowReusedForAWebGameShowsThatGamesLabelsAndNoBadges() throws Exception {
		logIn("13800000001", "123456");
		ActivityWebGameList games = open(ActivityWebGameList.class, new Intent(app, ActivityWebGameList.class)
				.putExtra("type", 2).putExtra("title", "休闲游戏"));
		waitFor(() -> find(games, "跑酷英雄", "热度：") != null && find(games, "金石板") != null);
		Object[] appGame = find(games, "跑酷英雄"), webGame = find(games, "金石板");
		ListView list = (ListView) appGame[0];
		// Passing the app game's row as the convert view makes the adapter reuse it for the web
		// game at its position, as a scrolling list would.
		View row = list.getAdapter().getView((Integer) webGame[2], (View) appGame[1], list);
		// The reused row must be reset for the web game: its name and score label show, players
		// and introduction stay visible, and the first badge image is hidden.
		assertEquals("金石板", text(row, R.id.txt_game_name));
		assertEquals("评分：", text(row, R.id.label_score));
		assertEquals(View.VISIBLE, row.findViewById(R.id.txt_game_players).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.layout_introduction).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.img_logo1).getVisibility());
	}
}
