package org.melneren.wow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import galvorix.magi.Magi;

/** Scanning a code with the camera, self-redeeming a coupon's codes at a branch, paying with a card at a branch. */
public class ScanJobsTest extends AppTestBase {

	/** Opens the scanner as a user does, lets the device make its surface and hands the camera a frame holding the code. */
	private CaptureActivity scan(String code) throws Exception {
		CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class, new Intent(app, CaptureActivity.class))
				.setup().get();
		shadowOf(camera(activity)).invokePreviewCallback(frame(code));
		return activity;
	}

	/** Lets the device make the scanner's surface and gives the camera it then opens. */
	private static Camera camera(CaptureActivity activity) throws Exception {
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) activity.findViewById(R.id.surface_preview))
				.getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
		Field camera = CaptureActivity.class.getDeclaredField("camera");
		camera.setAccessible(true);
		return (Camera) camera.get(activity);
	}

	/** A 640x480 NV21 preview frame (the camera's default size): the QR code in the luminance plane. */
	private static byte[] frame(String code) throws Exception {
		int width = 640, height = 480;
		byte[] frame = new byte[width * height * 3 / 2];
		Arrays.fill(frame, (byte) 255);
		BitMatrix qr = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 400, 400);
		for (int y = 0; y < 400; y++)
			for (int x = 0; x < 400; x++)
				if (qr.get(x, y))
					frame[(y + 40) * width + x + 120] = 0;
		return frame;
	}

	private Intent next(Activity activity) throws Exception {
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	private static JSONObject row(List<JSONObject> rows, int id) {
		return rows.stream().filter(r -> r.optInt("id") == id).findFirst().get();
	}

	private List<JSONObject> table(String name) {
		List<JSONObject> rows = new ArrayList<>();
		for (int i = 0; i < server.data().optJSONArray(name).length(); i++)
			rows.add(server.data().optJSONArray(name).optJSONObject(i));
		return rows;
	}

	/** A branch's code shows the branch's coupons: its free coupon to claim first (now the user's), the others listed. */
	@Test
	public void scannedShopCodeShowsThatShopsCoupons() throws Exception {
		logIn("13800000001", "123456");
		CaptureActivity capture = scan("WOW-B-0002");
		Intent shown = next(capture);
		assertEquals(ActivityScanResult.class.getName(), shown.getComponent().getClassName());
		assertTrue(capture.isFinishing());

		ActivityScanResult result = Robolectric.buildActivity(ActivityScanResult.class, shown).setup().get();
		assertEquals("蜀香火锅园区店", text(result, R.id.txt_show_result));
		assertEquals("园区店50元代金券", text(result, R.id.txt_shop_name));
		assertEquals("立即领取", text(result, R.id.txt_is_empty));
		ListView list = (ListView) result.findViewById(android.R.id.list);
		TextView other = (TextView) list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(R.id.coupon_item_name);
		assertEquals("园区店双人餐", other.getText().toString());
		assertEquals(1 + list.getHeaderViewsCount() + list.getFooterViewsCount(), list.getAdapter().getCount());

		result.findViewById(R.id.layout_coupon).performClick();
		Intent claimed = shadowOf(result).getNextStartedActivity();
		assertEquals(ActivityUnusedCoupon.class.getName(), claimed.getComponent().getClassName());
		JSONObject gift = row(table("user_coupons"), Integer.parseInt(claimed.getStringExtra("ucid")));
		assertEquals(1, gift.getInt("uid"));
		assertEquals(7, gift.getInt("coupon_id"));
		assertEquals(2, gift.getInt("status"));
	}

	/** A code that is no branch's is shown as it reads; a web address opens as a page. */
	@Test
	public void textCodeIsShownAndNewsCodeOpensItsPage() throws Exception {
		logIn("13800000001", "123456");
		CaptureActivity capture = scan("TABLE-12");
		waitFor(() -> text(capture, R.id.txt_scan_result).equals("TABLE-12"));

		CaptureActivity news = scan("http://web.example/act/1.html");
		Intent page = next(news);
		assertEquals(ActivityWebView.class.getName(), page.getComponent().getClassName());
		assertEquals("http://web.example/act/1.html", page.getStringExtra(ActivityWebView.ExtraURLStr));
	}

	/** A user scans a branch's code logged out and is asked to log in; logged in, the same scanner reads the code. */
	@Test
	public void scannerReadsAgainAfterALookupFails() throws Exception {
		Magi.getInstance().initAllModules();
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, new Intent(app, CaptureActivity.class))
				.setup().get();
		Camera camera = camera(capture);
		byte[] frame = frame("WOW-B-0002");
		shadowOf(camera).invokePreviewCallback(frame);
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

		app.getWowClient().login("13800000001", "123456");
		// the user looks away from the code and back at it
		byte[] none = new byte[frame.length];
		Arrays.fill(none, (byte) 255);
		shadowOf(camera).invokePreviewCallback(none);
		waitFor(() -> {
			shadowOf(camera).invokePreviewCallback(frame);
			return shadowOf(capture).peekNextStartedActivity() != null;
		});
		assertEquals(ActivityScanResult.class.getName(), shadowOf(capture).getNextStartedActivity().getComponent().getClassName());
	}

	private static List<CheckBox> boxes(View v, List<CheckBox> found) {
		if (v instanceof CheckBox)
			found.add((CheckBox) v);
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				boxes(((ViewGroup) v).getChildAt(i), found);
		return found;
	}

	/** Logs in and opens the self check of user coupon 4, with its three codes, at the branch of WOW-B-0002. */
	private ActivityCheckCodeBySelf selfCheck() throws Exception {
		logIn("13800000001", "123456");
		Intent intent = new Intent(app, ActivityCheckCodeBySelf.class).putExtra(CaptureActivity.ExtraUCID, "4")
				.putExtra("qrcode", "WOW-B-0002");
		ActivityCheckCodeBySelf check = Robolectric.buildActivity(ActivityCheckCodeBySelf.class, intent).setup().get();
		ListView list = (ListView) check.findViewById(android.R.id.list);
		waitFor(() -> boxes(list, new ArrayList<>()).size() == 3);
		return check;
	}

	/** Two of an order's three codes are redeemed at the scanned branch: used on the server, listed on the result. */
	@Test
	public void redeemingCodesRemovesThemAndTheResultListsThem() throws Exception {
		ActivityCheckCodeBySelf check = selfCheck();
		ListView list = (ListView) check.findViewById(android.R.id.list);
		assertEquals("蜀香火锅园区店", text(check, R.id.txt_shop_name));
		List<CheckBox> rows = boxes(list, new ArrayList<>());
		rows.get(0).performClick();
		rows.get(2).performClick();
		check.findViewById(R.id.txt_use).performClick();
		Intent result = next(check);

		assertEquals(ActivityCheckReult.class.getName(), result.getComponent().getClassName());
		List<String> codes = Arrays.asList(result.getStringArrayExtra("codes"));
		assertEquals(2, codes.size());
		assertTrue(codes.containsAll(List.of("800000000004", "800000000006")));
		assertEquals(3, row(table("user_coupons"), 4).getInt("status"));
		assertEquals(2, row(table("user_coupons"), 5).getInt("status"));
		assertEquals(3, row(table("user_coupons"), 6).getInt("status"));
		waitFor(() -> boxes(list, new ArrayList<>()).size() == 1);

		ActivityCheckReult shown = Robolectric.buildActivity(ActivityCheckReult.class, result).setup().get();
		assertEquals("园区店双人餐", text(shown, R.id.coupon_item_name));
		assertEquals("蜀香火锅园区店", text(shown, R.id.coupon_item_info));
		ListView done = (ListView) shown.findViewById(android.R.id.list);
		assertEquals(2 + done.getHeaderViewsCount() + done.getFooterViewsCount(), done.getAdapter().getCount());
	}

	/** At another branch the coupon is refused and the screen closes. */
	@Test
	public void couponOfAnotherBranchIsRefused() throws Exception {
		logIn("13800000001", "123456");
		Intent intent = new Intent(app, ActivityCheckCodeBySelf.class).putExtra(CaptureActivity.ExtraUCID, "4")
				.putExtra("qrcode", "WOW-B-0001");
		ActivityCheckCodeBySelf check = Robolectric.buildActivity(ActivityCheckCodeBySelf.class, intent).setup().get();
		waitFor(check::isFinishing);
		assertEquals("该优惠券不能在本店使用", ShadowToast.getTextOfLatestToast());
		assertEquals(2, row(table("user_coupons"), 4).getInt("status"));
	}

	/** Tapping a code of the self check opens the gallery on that code, among the listed codes. */
	@Test
	public void selfCheckCodeOpensTheGalleryOnIt() throws Exception {
		ActivityCheckCodeBySelf check = selfCheck();
		ListView list = (ListView) check.findViewById(android.R.id.list);
		list.performItemClick(null, list.getHeaderViewsCount() + 1, 0);
		Intent gallery = shadowOf(check).getNextStartedActivity();
		assertEquals(ActivityCodeGallery.class.getName(), gallery.getComponent().getClassName());
		assertEquals(Arrays.asList("800000000004", "800000000005", "800000000006"), gallery.getStringArrayListExtra("photos"));
		assertEquals(1, gallery.getIntExtra("position", -1));
	}

	/** More than the balance is refused; an amount within it is paid, taken off the card, and shown on the receipt. */
	@Test
	public void payingWithACardLowersItsBalanceAndTheReceiptShowsTheAmount() throws Exception {
		logIn("13800000001", "123456");
		Intent intent = new Intent(app, ActivityBuyCard.class).putExtra("cardid", 4).putExtra("type", 1)
				.putExtra("lasttimes", "200.00").putExtra("qrcode", "WOW-B-0001");
		ActivityBuyCard buy = Robolectric.buildActivity(ActivityBuyCard.class, intent).setup().get();
		waitFor(() -> text(buy, R.id.txt_shop_name).equals("蜀香火锅观前店"));
		EditText amount = (EditText) buy.findViewById(R.id.edt_buynum);
		amount.setText("500");
		buy.findViewById(R.id.btn_payorder).performClick();
		waitFor(() -> "卡内余额不足".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("200.00", row(table("cards"), 4).getString("card_last_times"));

		amount.setText("25.5");
		buy.findViewById(R.id.btn_payorder).performClick();
		Intent receipt = next(buy);
		assertEquals(ActivityCardSuccess.class.getName(), receipt.getComponent().getClassName());
		assertEquals("174.50", row(table("cards"), 4).getString("card_last_times"));
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(buy).getResultCode());

		ActivityCardSuccess success = Robolectric.buildActivity(ActivityCardSuccess.class, receipt).setup().get();
		assertEquals("25.50", text(success, R.id.txt_price));
		assertEquals("蜀香火锅观前店", text(success, R.id.txt_shopname));
	}

	/** A count card pays in whole uses, also with the uses left as the card's detail writes them after a payment. */
	@Test
	public void countCardPaysInUsesAfterTheDetailRewroteThem() throws Exception {
		logIn("13800000001", "123456");
		Intent intent = new Intent(app, ActivityBuyCard.class).putExtra("cardid", 2).putExtra("type", 2)
				.putExtra("lasttimes", "5.00").putExtra("qrcode", "WOW-B-0005");
		ActivityBuyCard buy = Robolectric.buildActivity(ActivityBuyCard.class, intent).setup().get();
		assertEquals("最多消费5次", ((EditText) buy.findViewById(R.id.edt_buynum)).getHint().toString());
		waitFor(() -> text(buy, R.id.txt_shop_name).equals("佳丽美发木渎店"));
		((EditText) buy.findViewById(R.id.edt_buynum)).setText("2");
		buy.findViewById(R.id.btn_payorder).performClick();
		assertEquals(ActivityCardSuccess.class.getName(), next(buy).getComponent().getClassName());
		assertEquals(3, row(table("cards"), 2).getInt("card_last_times"));
	}

	/** Without a network the card payment screen says so, on loading and on paying, and stays open. */
	@Test
	public void aNetworkFailureOnTheCardPaymentScreenSaysSoAndKeepsIt() throws Exception {
		logIn("13800000001", "123456");
		cutNetwork();
		Intent intent = new Intent(app, ActivityBuyCard.class).putExtra("cardid", 4).putExtra("type", 1)
				.putExtra("lasttimes", "200.00").putExtra("qrcode", "WOW-B-0001");
		ActivityBuyCard buy = Robolectric.buildActivity(ActivityBuyCard.class, intent).setup().get();
		waitFor(() -> sendFailedToast().equals(ShadowToast.getTextOfLatestToast()));
		int toasts = ShadowToast.shownToastCount();
		((EditText) buy.findViewById(R.id.edt_buynum)).setText("25.5");
		buy.findViewById(R.id.btn_payorder).performClick();
		waitFor(() -> ShadowToast.shownToastCount() > toasts);
		assertEquals(sendFailedToast(), ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(buy.isFinishing());
	}
}
