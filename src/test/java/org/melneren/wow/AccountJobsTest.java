/*
 * Drives the account screens end to end under Robolectric against the test server. The tests cover
 * profile fields, nickname, password, face and album photos through the camera or gallery and the
 * crop screen, referrers, another user's card with friend requests, and the city list with its
 * letter bar. Each test logs in first, clicks views, then checks what the screens show and what
 * the server and the logged-in client hold. Screens started for a result run through child, which
 * hands their result back to the caller. pick and find locate dialog list rows by text.
 * MediaStoreProvider serves picked images from cache files through the content resolver.
 */
package org.melneren.wow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.method.PasswordTransformationMethod;
import android.widget.GridView;
import android.widget.ImageView;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.branenia.wch.replicaisland.crop.CropImageActivity;
import com.branenia.wch.replicaisland.crop.CropUtil;

import galvorix.magi.utils.DataWithCode;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.melneren.wow.client.WowClient;
import org.melneren.wow.widget.NotifyDialog;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * logIn, server, app, waitFor, text and locateAt come from AppTestBase.
 */
public class AccountJobsTest extends AppTestBase {
	/**
	 * Lets the steps given to child act on a screen and throw, so they can assert and click
	 * freely.
	 */
	interface Act<T> {
		void on(T screen) throws Exception;
	}

	private <T extends Activity> T start(Class<T> type, Intent intent) {
		// setup runs the activity through create, start, resume and visible, so its views are
		// usable as soon as this returns.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Runs the screen the caller started for a result, lets the user act on it, and hands its result back. */
	private <T extends Activity> T child(Activity caller, Class<T> type, Act<T> act) throws Exception {
		// Takes the caller's next startActivityForResult and fails if it opened a different
		// screen.
		IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
		assertEquals(type.getName(), started.intent.getComponent().getClassName());
		T screen = start(type, started.intent);
		act.on(screen);
		// Waits for the screen to finish itself, then feeds its result code and intent to the
		// caller's onActivityResult as the system would.
		waitFor(screen::isFinishing);
		shadowOf(caller).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		return screen;
	}

	private static String value(Activity a, int row) {
		// Reads a profile row's value: the row is a LinearLayout whose second child is the
		// TextView holding the value.
		return ((TextView) ((LinearLayout) a.findViewById(row)).getChildAt(1)).getText().toString();
	}

	/** Taps the row of this text in a list of the dialog shown last. */
	private void pick(String text) throws Exception {
		// The dialog's list may fill after the dialog is shown, so this waits until the row
		// exists, then looks it up again to click it.
		waitFor(() -> find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text) != null);
		find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text).performClick();
	}

	private static View find(View v, String text) {
		// Checks rows only in visible ListViews. A HeaderViewListAdapter is unwrapped so positions
		// index the data rows, and each item must be a DataWithCode matched by the string of its
		// data. The view returned is built anew by getView for that position rather than taken
		// from the screen. When no row matches, the search goes depth first through the children.
		if (v instanceof ListView && v.getVisibility() == View.VISIBLE) {
			ListAdapter a = ((ListView) v).getAdapter();
			if (a instanceof HeaderViewListAdapter)
				a = ((HeaderViewListAdapter) a).getWrappedAdapter();
			for (int i = 0; a != null && i < a.getCount(); i++)
				if (text.equals(String.valueOf(((DataWithCode) a.getItem(i)).data)))
					return a.getView(i, null, (ViewGroup) v);
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}

	@Test
	public void profileEditsAreSavedOnLeaving() throws Exception {
		logIn("13800000001", "123456");
		ActivityUserInfo profile = start(ActivityUserInfo.class, new Intent());
		// This user starts as 男. The picks below are later checked as stored codes: 女 as sex 2, 上海
		// as city 2 and 南京东路 as area 30011.
		assertEquals("男", value(profile, R.id.layout_sex));
		profile.findViewById(R.id.layout_sex).performClick();
		pick("女");
		profile.findViewById(R.id.layout_birthday).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The month is zero-based: (1991, 2, 15) is 15 March, shown as 1991-3-15 and saved as
		// 1991-03-15.
		date.updateDate(1991, 2, 15);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		profile.findViewById(R.id.layout_city).performClick();
		pick("上海");
		profile.findViewById(R.id.layout_area).performClick();
		pick("黄浦区");
		// The area is picked in two steps, district then street, and the row then shows only the
		// street.
		pick("南京东路");
		profile.findViewById(R.id.layout_gexingqianming).performClick();
		child(profile, ActivityUserSignature.class, s -> {
			assertEquals("爱吃火锅", ((EditText) s.findViewById(R.id.edt_user_signature)).getText().toString());
			((EditText) s.findViewById(R.id.edt_user_signature)).setText("天天向上");
			s.findViewById(R.id.txt_right).performClick();
		});
		profile.findViewById(R.id.layout_references).performClick();
		child(profile, ActivityAddReference.class, s -> {
			((EditText) s.findViewById(R.id.edit_nick)).setText("13800000003");
			s.findViewById(R.id.txt_right).performClick();
		});
		assertEquals("女", value(profile, R.id.layout_sex));
		assertEquals("1991-3-15", value(profile, R.id.layout_birthday));
		assertEquals("上海", value(profile, R.id.layout_city));
		assertEquals("南京东路", value(profile, R.id.layout_area));
		assertEquals("天天向上", value(profile, R.id.layout_gexingqianming));
		// An 11-digit referrer mobile keeps its first two and last five digits: 13800000003 is
		// shown as 13****00003.
		assertEquals("13****00003", value(profile, R.id.layout_references));

		// Leaving the profile is what sends the edits, so the server is read only after the screen
		// has finished.
		profile.findViewById(R.id.txt_left).performClick();
		waitFor(profile::isFinishing);
		JSONObject user = server.user("13800000001");
		assertEquals(2, user.getInt("sex"));
		assertEquals("1991-03-15", user.getString("birthday"));
		assertEquals(2, user.getInt("city"));
		assertEquals(30011, user.getInt("area"));
		assertEquals("天天向上", user.getString("signature"));
		assertEquals("13800000003", user.getString("tjr_mobile"));
		// The client's logged-in user is updated as well, with the street's name as areaName.
		assertEquals("南京东路", app.getWowClient().getLoginUser().areaName);
	}

	@Test
	public void nickChangeReachesServerAndProfile() throws Exception {
		logIn("13800000002", "123456");
		ActivityUserInfo profile = start(ActivityUserInfo.class, new Intent());
		profile.findViewById(R.id.layout_change_nickname).performClick();
		child(profile, ActivityChangeNick.class, s -> {
			assertEquals("小红", ((EditText) s.findViewById(R.id.edit_nick)).getText().toString());
			((EditText) s.findViewById(R.id.edit_nick)).setText("红红");
			s.findViewById(R.id.txt_right).performClick();
		});
		assertEquals("昵称修改成功", ShadowToast.getTextOfLatestToast());
		assertEquals("红红", ((TextView) profile.findViewById(R.id.txt_nick_name)).getText().toString());
		assertEquals("红红", server.user("13800000002").getString("user_nick"));
		assertEquals("红红", app.getWowClient().getLoginUser().nickName);
	}

	@Test
	public void wrongOldPasswordIsRefusedThenNewOneIsSet() throws Exception {
		logIn("13800000003", "654321");
		ActivityChangePswd screen = start(ActivityChangePswd.class, new Intent());
		EditText fresh = (EditText) screen.findViewById(R.id.edit_new_password);
		// The eye button toggles the new password between plain and masked text, and a second
		// click brings the mask back.
		screen.findViewById(R.id.btn_show_new_pwd).performClick();
		assertFalse(fresh.getTransformationMethod() instanceof PasswordTransformationMethod);
		screen.findViewById(R.id.btn_show_new_pwd).performClick();
		assertTrue(fresh.getTransformationMethod() instanceof PasswordTransformationMethod);
		((EditText) screen.findViewById(R.id.edit_old_password)).setText("111111");
		fresh.setText("abcdef");
		screen.findViewById(R.id.btn_commit).performClick();
		// The server refuses a wrong old password with a toast, and the screen stays open. With
		// the right one the screen finishes and the server holds the new password.
		waitFor(() -> "原密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(screen.isFinishing());
		((EditText) screen.findViewById(R.id.edit_old_password)).setText("654321");
		screen.findViewById(R.id.btn_commit).performClick();
		waitFor(screen::isFinishing);
		assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());
		assertEquals("abcdef", server.user("13800000003").getString("password"));
	}

	private static void writePng(File file, int width, int height) throws Exception {
		file.getParentFile().mkdirs();
		// An all-black RGB PNG of the given size, with its parent folders created first.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
	}

	@Test
	public void faceFromCameraIsCroppedAndUploaded() throws Exception {
		logIn("13800000001", "123456");
		ActivityUserInfo profile = start(ActivityUserInfo.class, new Intent());
		profile.findViewById(R.id.layout_change_face).performClick();
		// Item 0 of the face dialog starts the camera.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		IntentForResult camera = shadowOf(profile).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// Acts as the camera: writes a 300 by 200 photo to the file the app passed as EXTRA_OUTPUT
		// and returns RESULT_OK with an empty intent.
		writePng(new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 300, 200);
		shadowOf(profile).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
		child(profile, CropImageActivity.class, crop -> {
			waitFor(() -> ((ImageView) crop.findViewById(R.id.image)).getDrawable() != null);
			crop.findViewById(R.id.save).performClick();
		});
		waitFor(() -> "头像已更新".equals(ShadowToast.getTextOfLatestToast()));
		String face = server.user("13800000001").getString("face");
		assertEquals(face, app.getWowClient().getLoginUser().face);
		BufferedImage uploaded = ImageIO.read(new URL(face));
		// The saved face is square, 200 by 200, from the 300 by 200 photo, and is read back from
		// the URL the server stored.
		assertEquals(200, uploaded.getWidth());
		assertEquals(200, uploaded.getHeight());
	}

	/** The device's media store as the gallery and CropImageActivity use it: rows of files with their path. */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * Backing file of each inserted row, keyed by the row's Uri string.
		 */
		private final Map<String, File> files = new HashMap<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Row ids count up from 1 while file names count from 0, so the first insert gives row
			// id 1 and media0.png.
			Uri row = ContentUris.withAppendedId(uri, files.size() + 1);
			File file = new File(getContext().getCacheDir(), "media" + files.size() + ".png");
			files.put(row.toString(), file);
			// Registers stream suppliers on the shadow resolver, so opening the row for reading or
			// writing opens its file.
			ShadowContentResolver resolver = shadowOf(getContext().getContentResolver());
			resolver.registerInputStreamSupplier(row, () -> {
				try {
					return new FileInputStream(file);
				} catch (FileNotFoundException e) {
					throw new UncheckedIOException(e);
				}
			});
			resolver.registerOutputStreamSupplier(row, () -> {
				try {
					return new FileOutputStream(file);
				} catch (FileNotFoundException e) {
					throw new UncheckedIOException(e);
				}
			});
			return row;
		}

		@Override
		public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
			// Only the DATA column exists, and the selection, arguments and order are ignored. A
			// known row gives one row with its file path, and any other Uri gives an empty cursor.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			if (files.containsKey(uri.toString()))
				cursor.addRow(new Object[] { files.get(uri.toString()).getPath() });
			return cursor;
		}

		@Override
		public int delete(Uri uri, String where, String[] args) {
			// Returns 1 when the row existed and 0 otherwise; update below counts the same way
			// without changing anything.
			return files.remove(uri.toString()) == null ? 0 : 1;
		}

		@Override
		public int update(Uri uri, ContentValues values, String where, String[] args) {
			return files.containsKey(uri.toString()) ? 1 : 0;
		}

		@Override
		public String getType(Uri uri) {
			return "image/png";
		}
	}

	private String pictures(int uid) throws Exception {
		java.util.List<Integer> ids = new java.util.ArrayList<>();
		// Ids of the server's pictures owned by uid, in stored order, rendered like [1, 2, 5].
		for (int i = 0; i < server.data().getJSONArray("pictures").length(); i++)
			if (server.data().getJSONArray("pictures").getJSONObject(i).getInt("uid") == uid)
				ids.add(server.data().getJSONArray("pictures").getJSONObject(i).getInt("id"));
		return ids.toString();
	}

	@Test
	public void albumPhotoFromGalleryIsAddedDeletedAndViewed() throws Exception {
		logIn("13800000001", "123456");
		MediaStoreProvider media = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		Uri picked = media.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
		writePng(new File(media.files.get(picked.toString()).getPath()), 120, 160);
		ActivityPhotoAlbum album = start(ActivityPhotoAlbum.class, new Intent());
		GridView grid = (GridView) album.findViewById(R.id.gridview);
		waitFor(() -> grid.getAdapter() != null);
		// There are three cells before the upload. Clicking position 2 opens the source dialog,
		// whose item 1 starts the gallery pick.
		assertEquals(3, grid.getAdapter().getCount());
		grid.performItemClick(null, 2, 2);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		IntentForResult gallery = shadowOf(album).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
		shadowOf(album).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
		child(album, CropImageActivity.class, crop -> {
			waitFor(() -> ((ImageView) crop.findViewById(R.id.image)).getDrawable() != null);
			crop.findViewById(R.id.save).performClick();
		});
		waitFor(() -> grid.getAdapter().getCount() == 4);
		assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
		// The upload adds picture 5 to this user's pictures 1 and 2.
		assertEquals("[1, 2, 5]", pictures(1));

		// txt_right turns on the delete marks on the cells.
		album.findViewById(R.id.txt_right).performClick();
		View first = grid.getAdapter().getView(0, null, grid);
		assertEquals(View.VISIBLE, first.findViewById(R.id.img_delete).getVisibility());
		// Confirming in the NotifyDialog then deletes picture 1 on the server.
		first.findViewById(R.id.img_delete).performClick();
		((NotifyDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.txt_confirm).performClick();
		waitFor(() -> grid.getAdapter().getCount() == 3);
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertEquals("[2, 5]", pictures(1));

		// After the delete, position 1 opens the full-screen gallery at index 1 of the user's two
		// remaining photos.
		grid.performItemClick(null, 1, 1);
		Intent view = shadowOf(album).getNextStartedActivity();
		ActivityGallery full = start(ActivityGallery.class, view);
		assertEquals(2, ((ViewPager) full.findViewById(R.id.viewpager)).getAdapter().getCount());
		assertEquals(1, ((ViewPager) full.findViewById(R.id.viewpager)).getCurrentItem());
		waitFor(() -> full.findViewById(R.id.loading).getVisibility() == View.GONE);
		assertTrue(view.getStringArrayListExtra("photos").get(1).contains("/upload/"));
	}

	/** A picked photo still goes on to the crop screen when the album was recreated meanwhile. */
	@Test
	public void albumRecreatedWhileThePickerIsOpenStillCropsThePhoto() throws Exception {
		logIn("13800000001", "123456");
		ActivityController<ActivityPhotoAlbum> controller = Robolectric.buildActivity(ActivityPhotoAlbum.class, new Intent()).setup();
		ActivityPhotoAlbum album = controller.get();
		GridView grid = (GridView) album.findViewById(R.id.gridview);
		waitFor(() -> grid.getAdapter() != null);
		grid.performItemClick(null, 2, 2);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(Intent.ACTION_PICK, shadowOf(album).getNextStartedActivityForResult().intent.getAction());

		// Recreating the activity drops the instance that started the picker. The pick result is
		// sent straight to the new instance with the pick request code and must still start
		// CropImageActivity with the picked Uri as its data extra.
		ActivityPhotoAlbum again = controller.recreate().get();
		Uri picked = Uri.parse("content://media/external/images/media/7");
		again.onActivityResult(CropUtil.REQUEST_CODE_PHOTO_PICKED_WITH_DATA, Activity.RESULT_OK, new Intent().setData(picked));
		IntentForResult crop = shadowOf(again).getNextStartedActivityForResult();
		assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
		assertEquals(picked, crop.intent.getParcelableExtra("data"));
	}

	@Test
	public void unknownReferrerIsRefusedAndShortOneIsMasked() throws Exception {
		WowClient client = logIn("13800000001", "123456");
		ActivityUserInfo profile = start(ActivityUserInfo.class, new Intent());
		profile.findViewById(R.id.layout_references).performClick();
		child(profile, ActivityAddReference.class, s -> {
			((EditText) s.findViewById(R.id.edit_nick)).setText("13900000009");
			s.findViewById(R.id.txt_right).performClick();
		});
		// Leaving sends the unknown referrer: the server refuses it with a toast and a
		// NotifyDialog, the screen stays open, and the stored referrer stays empty.
		profile.findViewById(R.id.txt_left).performClick();
		waitFor(() -> "推荐人不存在".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(ShadowDialog.getLatestDialog() instanceof NotifyDialog);
		assertFalse(profile.isFinishing());
		assertEquals("", server.user("13800000001").getString("tjr_mobile"));

		// A four-digit referrer, set on the server and pulled into the client by UpdateUserInfo,
		// is masked entirely as ****.
		server.user("13800000001").put("tjr_mobile", "8866");
		client.UpdateUserInfo();
		assertEquals("****", value(start(ActivityUserInfo.class, new Intent()), R.id.layout_references));
	}

	private ActivityAllUserInfo card(String uid) throws Exception {
		ActivityAllUserInfo card = start(ActivityAllUserInfo.class, new Intent().putExtra("uid", uid));
		// The card loads asynchronously, and it counts as ready once both the nickname and the
		// photo count are filled in.
		waitFor(() -> ((TextView) card.findViewById(R.id.txt_nickname)).length() > 0
				&& ((TextView) card.findViewById(R.id.txt_photo)).length() > 0);
		return card;
	}

	@Test
	public void strangersCardShowsReviewedPhotosAndSendsFriendRequest() throws Exception {
		logIn("13800000001", "123456");
		ActivityAllUserInfo card = card("3");
		assertEquals("昵称:小刚", text(card, R.id.txt_nickname));
		// A stranger's birthday is hidden behind a prompt to become friends.
		assertEquals("成为好友查看", text(card, R.id.txt_birthday));
		assertEquals("相册(1)", text(card, R.id.txt_photo));
		((GridView) card.findViewById(R.id.gridview)).performItemClick(null, 0, 0);
		ActivityGallery full = start(ActivityGallery.class, shadowOf(card).getNextStartedActivity());
		assertEquals(1, ((ViewPager) full.findViewById(R.id.viewpager)).getAdapter().getCount());
		// The gallery receives only the one photo the card counts.
		assertEquals("[http://img.example/pic3.png]", full.getIntent().getStringArrayListExtra("photos").toString());

		card.findViewById(R.id.txt_right).performClick();
		waitFor(card::isFinishing);
		assertEquals("好友申请已发送", ShadowToast.getTextOfLatestToast());
		// The request is stored as a friends row from uid 1 to uid 3 with status 0.
		assertTrue(server.data().getJSONArray("friends").toString().contains("{\"uid\":1,\"friend_uid\":3,\"status\":0}"));
	}

	@Test
	public void friendsSeeBirthdayAndARequestIsNotSentTwice() throws Exception {
		logIn("13800000003", "654321");
		card("1").findViewById(R.id.txt_right).performClick();
		// User 3 already has a request pending to user 1, so sending again is refused with a
		// toast.
		waitFor(() -> "已经发送过好友申请，请等待对方同意".equals(ShadowToast.getTextOfLatestToast()));
		// Adding a status-1 row from 3 to 1 makes them friends, so the card then shows the
		// birthday and hides the add button.
		server.data().getJSONArray("friends").put(new JSONObject().put("uid", 3).put("friend_uid", 1).put("status", 1));
		ActivityAllUserInfo friend = card("1");
		assertEquals("1990-05-01", text(friend, R.id.txt_birthday));
		assertEquals(View.GONE, friend.findViewById(R.id.txt_right).getVisibility());
	}

	private static ListView list(View v) {
		// Searches the children before the view itself, so a ListView nested inside another is
		// returned first.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ListView found = list(((ViewGroup) v).getChildAt(i));
			if (found != null)
				return found;
		}
		return v instanceof ListView ? (ListView) v : null;
	}

	private static void touch(View letters, int letter) {
		// Presses at x 1 and at the middle of the letter's cell, matching MyLetterListView's
		// mapping. For N, index 13, and a height of 520, y is 270, and 270 / 520 * 26 = 13.5 maps
		// back to 13.
		letters.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, letters.getHeight() * (letter + 0.5f) / 26, 0));
	}

	@Test
	@Config(shadows = AppTestBase.DeviceGeocoder.class)
	public void cityChosenWithTheLetterBarBecomesTheClients() throws Exception {
		WowClient client = logIn("13800000001", "123456");
		client.setCityInfo(1, "苏州", 1000);
		// The located city appears as 苏州市, using the DeviceGeocoder shadow configured for this
		// test.
		locateAt(31.31, 120.62);
		ActivityCity screen = start(ActivityCity.class, new Intent());
		waitFor(() -> text(screen, R.id.selected_city).equals("苏州市"));
		ListView cities = list(screen.getWindow().getDecorView());
		waitFor(() -> cities.getAdapter() != null && cities.getAdapter().getCount() > 8);
		// Loads the next page of cities, so the list grows past 13 rows.
		screen.onPullUpToRefresh(null);
		waitFor(() -> cities.getAdapter().getCount() > 13);
		View letters = screen.findViewById(R.id.cityLetterListView);
		touch(letters, 'N' - 'A');
		assertEquals("N", text(screen, R.id.overlay));
		// The list moves to the touched letter's section on its next layout, so getChildAt(0) is
		// read only once no layout is pending.
		waitFor(() -> !cities.isLayoutRequested());
		assertEquals("南京", text(cities.getChildAt(0), R.id.txt_log_remark));
		touch(letters, 'S' - 'A');
		assertEquals("S", text(screen, R.id.overlay));
		// Position 9 is clicked after the jump to S. The click finishes the screen at once with
		// RESULT_OK, and the client then holds 上海 with area id 3000.
		cities.performItemClick(null, 9, 0);
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals("上海", client.getCurrentCity());
		assertEquals(3000, client.getCurrentAreaId());
	}
}
