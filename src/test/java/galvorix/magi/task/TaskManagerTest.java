/*
 * Checks TaskManager under Robolectric: a task's perform runs on a worker thread, its result and
 * each indicator report reach callbacks on the main looper, and cancelling a handle or destroying
 * a category keeps callbacks from running. Each test initialises Magi afresh under the ShadowMagi
 * shadow and clears its static instance afterwards. Callbacks only append to shared lists, which
 * the tests read after pumping the main looper.
 */
package galvorix.magi.task;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import galvorix.magi.Magi;
import galvorix.magi.ShadowMagi;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShadowMagi.class, instrumentedPackages = "galvorix.magi")
public class TaskManagerTest {

	private TaskManager manager;
	/** what each callback saw, in order, and whether it ran on the UI thread */
	private final List<Object> seen = new ArrayList<Object>();
	/**
	 * Parallel to seen: entry i is true when callback i ran on the main looper's thread.
	 */
	private final List<Boolean> onUi = new ArrayList<Boolean>();

	@Before
	public void setUp() {
		Magi.initSystem(RuntimeEnvironment.getApplication(), "YOUR_MAGI_TOKEN");
		manager = new TaskManager();
	}

	@After
	public void tearDown() throws Exception {
		// Clears Magi's static instance so the next test's initSystem does not find this one.
		ShadowMagi.reset();
	}

	private <T> Callback<T> recorder() {
		return new Callback<T>() {
			@Override
			public void onCallback(T data) {
				seen.add(data);
				onUi.add(Looper.myLooper() == getMainLooper());
			}
		};
	}

	/** Runs the UI thread's queue until n callbacks have run, for at most 5 s. */
	private void idleUntilSeen(int n) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		// Callbacks posted to the main looper run only when the test idles it, so the loop pumps
		// it and sleeps briefly to let the worker post. Once 5 s have passed, the assert reports
		// how many callbacks did arrive.
		while (seen.size() < n && System.currentTimeMillis() < end) {
			shadowOf(getMainLooper()).idle();
			Thread.sleep(5);
		}
		assertEquals(n, seen.size());
	}

	@Test
	public void callbackGetsResultOnUiThread() throws Exception {
		final Thread[] worker = new Thread[1];
		TaskHandle handle = manager.arrange(new Task<String>() {
			@Override
			public String perform(TaskIndicator indicator) {
				worker[0] = Thread.currentThread();
				return "done";
			}
		});
		handle.addCallback(recorder());
		handle.addCallback(recorder());
		handle.pullTrigger();
		idleUntilSeen(2);
		// The task ran off the main thread, even though both of its callbacks ran on it.
		assertNotSame(getMainLooper().getThread(), worker[0]);
		assertEquals("done", seen.get(0));
		assertEquals("done", seen.get(1));
		assertTrue(onUi.get(0) && onUi.get(1));
	}

	@Test
	public void reportReachesItsCallbackOnUiThread() throws Exception {
		final Callback<Integer> reported = recorder();
		TaskHandle handle = manager.arrange(new Task<String>() {
			@Override
			public String perform(TaskIndicator indicator) {
				indicator.report(42, reported);
				return null;
			}
		});
		handle.addCallback(recorder());
		handle.pullTrigger();
		idleUntilSeen(2);
		// The report is delivered before the result, so seen holds 42 first and then the null that
		// perform returned.
		assertEquals(42, seen.get(0));
		assertEquals(null, seen.get(1));
		assertTrue(onUi.get(0) && onUi.get(1));
	}

	@Test
	public void cancelStopsCallbacksAndReports() throws Exception {
		final CountDownLatch started = new CountDownLatch(1), go = new CountDownLatch(1), ended = new CountDownLatch(1);
		final boolean[] shouldCancel = new boolean[1];
		final Callback<String> reported = recorder();
		TaskHandle handle = manager.arrange(new Task<String>() {
			@Override
			public String perform(TaskIndicator indicator) {
				started.countDown();
				try {
					go.await(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {/**/}
				shouldCancel[0] = indicator.shouldCancel();
				indicator.report("late", reported);
				ended.countDown();
				return "late";
			}
		});
		handle.addCallback(recorder());
		handle.pullTrigger();
		assertTrue(started.await(5, TimeUnit.SECONDS));
		// Cancels while perform is blocked on go, so the task reads shouldCancel as true, and both
		// its late report and its result must be dropped.
		handle.cancel();
		go.countDown();
		assertTrue(ended.await(5, TimeUnit.SECONDS));
		// Gives anything the worker posted time to be queued before the looper is idled, so an
		// empty seen means the callbacks were dropped, not just late.
		Thread.sleep(50);
		shadowOf(getMainLooper()).idle();
		assertTrue(shouldCancel[0]);
		assertTrue(seen.isEmpty());
	}

	@Test
	public void categoryOfOneRunsOneAtATimeAndDestroyCancels() throws Exception {
		final CountDownLatch started = new CountDownLatch(1), go = new CountDownLatch(1), ended = new CountDownLatch(1);
		final boolean[] secondRan = new boolean[1];
		// A category that runs one task at a time: the second task has to wait while the first is
		// blocked.
		TaskCategory category = manager.createCategory(1);
		TaskHandle first = category.arrange(new Task<String>() {
			@Override
			public String perform(TaskIndicator indicator) {
				started.countDown();
				try {
					go.await(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {/**/}
				ended.countDown();
				return "first";
			}
		}, false);
		TaskHandle second = category.arrange(new Task<String>() {
			@Override
			public String perform(TaskIndicator indicator) {
				secondRan[0] = true;
				return "second";
			}
		}, false);
		first.addCallback(recorder());
		second.addCallback(recorder());
		first.pullTrigger();
		second.pullTrigger();
		assertTrue(started.await(5, TimeUnit.SECONDS));
		Thread.sleep(100);
		assertFalse(secondRan[0]);
		// Destroyed while the first task is still blocked: once that task ends, its result is not
		// delivered and the queued second task never runs.
		category.destroy();
		go.countDown();
		assertTrue(ended.await(5, TimeUnit.SECONDS));
		Thread.sleep(100);
		shadowOf(getMainLooper()).idle();
		assertFalse(secondRan[0]);
		assertTrue(seen.isEmpty());
	}
}
