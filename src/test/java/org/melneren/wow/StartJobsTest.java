/*
 * Covers the app's first screens: the splash screen, which after setup and window focus starts
 * either the main screen or the screen named by a view link, and the welcome pager. The splash
 * tests also read the city and area the client holds afterwards and the startup image URL saved to
 * preferences.
 */
package org.melneren.wow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartJobsTest extends AppTestBase {

	/**
	 * Sets window focus after setup, polls until a screen is started, requires the splash to be
	 * finishing and returns the started intent.
	 */
	private Intent splash(Intent start) throws Exception {
		ActivityLoading activity = Robolectric.buildActivity(ActivityLoading.class, start).setup().windowFocusChanged(true).get();
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		assertTrue(activity.isFinishing());
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void splashUploadsLocationUpdatesClientAndOpensMainOrLink() throws Exception {
		locateAt(31.23, 121.47);
		Intent main = splash(new Intent(app, ActivityLoading.class));
		assertEquals(ActivityMain.class.getName(), main.getComponent().getClassName());
		assertEquals(0, main.getIntExtra("tab", -1));
		assertEquals("上海", app.getWowClient().getCurrentCity());
		assertEquals(3000, app.getWowClient().getCurrentAreaId());
		assertEquals("http://img.example/startup.png", app.getSharedPreferences("imgurltxt", 0).getString("imgurl", null));

		// A view intent for the businessDetail link opens the shop page, passing the link's id as
		// bid.
		Intent shop = splash(new Intent(Intent.ACTION_VIEW, Uri.parse("wowapp://org.melneren.wow/businessDetail?id=2")));
		assertEquals(ActivityShopDetail.class.getName(), shop.getComponent().getClassName());
		assertEquals(2, shop.getIntExtra("bid", 0));
	}

	@Test
	public void splashWithoutFixOpensMainInServersDefaultCity() throws Exception {
		// Without locateAt there is no fix, so the city and area come from the server's defaults.
		Intent main = splash(new Intent(app, ActivityLoading.class));
		assertEquals(ActivityMain.class.getName(), main.getComponent().getClassName());
		assertEquals("苏州", app.getWowClient().getCurrentCity());
		assertEquals(1000, app.getWowClient().getCurrentAreaId());
	}

	@Test
	public void welcomeGuideSwallowsBackAndClosesOnLastPage() {
		ActivityWelcome activity = Robolectric.buildActivity(ActivityWelcome.class).setup().get();
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(activity.isFinishing());
		ViewPager pager = (ViewPager) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(3, pager.getAdapter().getCount());
		// Moves to the last of the three pages and idles the main looper so the pager lays it out;
		// clicking each child that has a click listener must then close the guide.
		pager.setCurrentItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			if (page.hasOnClickListeners())
				page.performClick();
		}
		assertTrue(activity.isFinishing());
	}
}
