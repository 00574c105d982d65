package org.melneren.wow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import galvorix.magi.ShadowMagi;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMagi.class, instrumentedPackages = "galvorix.magi")
public class CaptureActivityTest {

	@After
	public void tearDown() throws Exception {
		ShadowMagi.reset();
		WowApp.instance = null;
	}

	/** Scans the code on a scanner started with the caller's extras; returns what it started. */
	private Intent scan(Intent start, String code) {
		CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class, start).setup().get();
		activity.handleDecode(code);
		assertTrue(activity.isFinishing());
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(code, next.getStringExtra("qrcode"));
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
		return next;
	}

	/**
	 * From an unused coupon (ActivityUnusedCoupon) the code goes to the self check with the coupon's ucid;
	 * from a card (ActivityCardDetail) to buying with the card's id, type and times left.
	 */
	@Test
	public void codeGoesWhereTheScannerWasStartedFrom() {
		Intent start = new Intent(RuntimeEnvironment.getApplication(), CaptureActivity.class);
		start.putExtra(CaptureActivity.ExtraUCID, "77");
		start.putExtra(CaptureActivity.ExtraFrom, "unuse");
		Intent next = scan(start, "shop-qr-1");
		assertEquals(ActivityCheckCodeBySelf.class.getName(), next.getComponent().getClassName());
		assertEquals("77", next.getStringExtra(CaptureActivity.ExtraUCID));

		start = new Intent(RuntimeEnvironment.getApplication(), CaptureActivity.class);
		start.putExtra(CaptureActivity.ExtraFrom, "carddetail");
		start.putExtra("cardid", 5);
		start.putExtra("type", 2);
		start.putExtra("lasttimes", "3");
		next = scan(start, "shop-qr-2");
		assertEquals(ActivityBuyCard.class.getName(), next.getComponent().getClassName());
		assertEquals(5, next.getIntExtra("cardid", 0));
		assertEquals(2, next.getIntExtra("type", 1));
		assertEquals("3", next.getStringExtra("lasttimes"));
	}
}
