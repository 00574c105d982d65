package org.melneren.wow;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.melneren.wow.client.WowClient;
import org.melneren.wow.toolbox.ImgFactory;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import apiserver.ApiServer;
import apiserver.ServerAnswers;
import galvorix.magi.Magi;
import galvorix.magi.ShadowMagi;
import galvorix.magi.task.TaskManager;

/**
 * The jobs' tests run the real WowApp from the manifest behind the licence check (ShadowMagi), against
 * the API server replacement started in the test JVM and reached through the JVM's proxy setting.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMagi.class, instrumentedPackages = "galvorix.magi")
public abstract class AppTestBase {
	private static final Locale LOCALE = Locale.getDefault();

	protected ApiServer server;
	protected WowApp app;

	@Before
	public void startServer() throws Exception {
		server = ApiServer.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		app = (WowApp) RuntimeEnvironment.getApplication();
	}

	/** A test may set the device's locale; the next one starts with the JVM's again. */
	@After
	public void restoreLocale() {
		Locale.setDefault(LOCALE);
	}

	@After
	public void stopServer() throws Exception {
		// The test's tasks and image loads end while its server still answers. What they post then waits
		// on the main looper, which Robolectric clears after the test, so none reaches a later test.
		finish(field(TaskManager.class, app.getTaskManager(), "workers"));
		Field images = ImgFactory.class.getDeclaredField("instance");
		images.setAccessible(true);
		ImgFactory loader = (ImgFactory) images.get(null);
		if (loader != null)
			finish(field(ImgFactory.class, loader, "executor"));
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop();
		ShadowMagi.reset();
		WowApp.instance = null;
		images.set(null, null);
	}

	private static Object field(Class<?> type, Object owner, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/** Lets the executor's running tasks end, and takes no more. */
	private static void finish(Object executor) throws InterruptedException {
		ExecutorService tasks = (ExecutorService) executor;
		tasks.shutdown();
		assertTrue("the test's tasks still run", tasks.awaitTermination(10, TimeUnit.SECONDS));
	}

	/** Starts the app's modules and logs this user in, as ActivityLogin does. */
	protected WowClient logIn(String mobile, String password) throws Exception {
		Magi.getInstance().initAllModules();
		WowClient client = app.getWowClient();
		client.login(mobile, password);
		return client;
	}

	/** Points the app's HTTP at a closed port: from now on every request fails to connect (stopServer clears it). */
	protected static void cutNetwork() throws IOException {
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		}
	}

	/** The toast ActivityBase.onException shows for a request that could not be sent. */
	protected String sendFailedToast() {
		return app.getString(R.string.request_exception);
	}

	/** Gives the platform's location service a fix, with the location permissions granted. */
	protected void locateAt(double lat, double lon) {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setTime(System.currentTimeMillis());
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
	}

	/**
	 * The device's geocoder, for the tests that declare it (@Config(shadows = AppTestBase.DeviceGeocoder.class)):
	 * every point lies at 苏州市姑苏区观前街1号.
	 */
	@Implements(Geocoder.class)
	public static class DeviceGeocoder {
		@Implementation
		protected static boolean isPresent() {
			return true;
		}

		@Implementation
		protected List<Address> getFromLocation(double lat, double lon, int max) {
			Address address = new Address(Locale.CHINA);
			address.setLocality("苏州市");
			address.setSubLocality("姑苏区");
			address.setThoroughfare("观前街");
			address.setSubThoroughfare("1号");
			address.setAddressLine(0, "苏州市姑苏区观前街1号");
			return List.of(address);
		}
	}

	/** The text of the TextView of this id on the screen. */
	protected static String text(Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Runs the UI thread's queue (its clock too) until the condition holds, for at most 10 s. */
	protected void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(5);
		}
	}

	/** How many broadcast receivers of this screen's own classes are registered. */
	protected int receiversOf(Class<?> screen) {
		return (int) shadowOf(app).getRegisteredReceivers().stream()
				.filter(w -> w.broadcastReceiver.getClass().getEnclosingClass() == screen).count();
	}

	/**
	 * The life countdown of the games screen that open starts and whose timer countdown reads, for a user with 3
	 * lives: a refused life query shows its message, a wait of 0 s is asked again only after a pause, and a running
	 * countdown stops with the screen.
	 */
	protected <T extends Activity> void checkLifeCountdown(Supplier<ActivityController<T>> open, Function<T, Timer> countdown)
			throws Exception {
		logIn("13800000002", "123456");
		JSONObject lives = new JSONObject().put("womi", 800).put("game_life", 3);
		ServerAnswers.answer(server, "Game/GetGameLife", 1, "获取生命失败", null);
		open.get();
		waitFor(() -> "获取生命失败".equals(ShadowToast.getTextOfLatestToast()));

		AtomicInteger asked = ServerAnswers.answer(server, "Game/GetGameLife", 0, "0", lives);
		open.get();
		long end = System.currentTimeMillis() + 2000;
		waitFor(() -> System.currentTimeMillis() > end);
		assertEquals(1, asked.get());

		ServerAnswers.answer(server, "Game/GetGameLife", 0, "120", lives);
		ActivityController<T> screen = open.get();
		waitFor(() -> {
			List<String> shown = new ArrayList<>();
			FriendJobsTest.texts(screen.get().getWindow().getDecorView(), shown);
			return shown.stream().anyMatch(text -> text.matches("01:5\\d"));
		});
		Timer timer = countdown.apply(screen.get());
		screen.destroy();
		assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
			@Override
			public void run() {
			}
		}, 1000));
	}

	/** Waits as waitFor does until the server's live state passes the check, read under the lock that its calls change it under. */
	protected void waitForServer(Predicate<JSONObject> check) throws InterruptedException {
		waitFor(() -> {
			synchronized (server) {
				return check.test(server.data());
			}
		});
	}
}
