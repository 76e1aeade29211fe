package com.valberio;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.valberio.activity.LoginActivity;
import com.valberio.activity.R;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.StubServer;

/** Runs the app under Robolectric against the stub server, driving it as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected static StubServer server;
	private static int mobiles;

	@BeforeClass
	public static void startServer() throws IOException {
		if (server == null) {
			server = StubServer.start(Paths.get(System.getProperty("stubs.dir"), "server", "data.txt"));
		}
	}

	/** Lets the app's threads and the main looper run until the condition holds. */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Lets the app's threads and the main looper run for the given time. */
	protected static void runFor(long millis) {
		long end = System.currentTimeMillis() + millis;
		waitFor(() -> System.currentTimeMillis() >= end);
	}

	protected static void waitForToast(String text) {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	protected static <T extends Activity> T start(Class<T> activity) {
		return start(activity, new Intent(RuntimeEnvironment.getApplication(), activity));
	}

	protected static <T extends Activity> T start(Class<T> activity, Intent intent) {
		return Robolectric.buildActivity(activity, intent).setup().get();
	}

	/** Waits until the app starts the given service; returns the intent it started it with. */
	protected static Intent startedService(Class<?> service) {
		Intent[] found = new Intent[1];
		waitFor(() -> {
			for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;) {
				if (i.getComponent().getClassName().equals(service.getName())) {
					found[0] = i;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	/** Opens the activity that the given one started last. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T next(Activity from, Class<T> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertTrue("expected " + expected.getSimpleName() + " but got " + intent,
				intent != null && intent.getComponent().getClassName().equals(expected.getName()));
		return start(expected, intent);
	}

	protected static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	protected static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	protected static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	protected static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("miaoyi", Context.MODE_PRIVATE);
	}

	/** A new user known to the server, with password "secret1"; returns the mobile. */
	protected static String newUser(String name) {
		String mobile = String.valueOf(13800000000L + ++mobiles + System.nanoTime() % 100000 * 1000);
		String code = server.sendSms(mobile);
		server.register(mobile, code, "u" + mobile, name, "1", "secret1", name + "@mail.example");
		return mobile;
	}

	/** Logs in through LoginActivity. */
	protected static void login(String mobile, String password) {
		LoginActivity login = start(LoginActivity.class);
		type(login, R.id.et_phonenumber, mobile);
		type(login, R.id.et_pwd, password);
		click(login, R.id.btn_login);
		waitFor(login::isFinishing);
	}

	/** The screen's pull-to-refresh list, once its first rows have arrived. */
	protected static PullToRefreshListView list(Activity a, int id) {
		PullToRefreshListView list = (PullToRefreshListView) a.findViewById(id);
		waitFor(() -> list.getRefreshableView().getAdapter() != null && rows(list) > 0);
		return list;
	}

	/** The rows a pull-to-refresh list shows, its loading header and footer left out. */
	protected static int rows(PullToRefreshListView list) {
		return ((HeaderViewListAdapter) list.getRefreshableView().getAdapter()).getWrappedAdapter().getCount();
	}

	/** The view the list shows for the row with the given index. */
	protected static View row(PullToRefreshListView list, int index) {
		return ((HeaderViewListAdapter) list.getRefreshableView().getAdapter()).getWrappedAdapter()
				.getView(index, null, list.getRefreshableView());
	}

	/** Taps the row with the given index, 0 being the first row under the pull header. */
	protected static void tapRow(PullToRefreshListView list, int index) {
		ListView lv = list.getRefreshableView();
		int position = index + 1;
		lv.setSelection(position);
		waitFor(() -> position >= lv.getFirstVisiblePosition() && position <= lv.getLastVisiblePosition());
		lv.performItemClick(lv.getChildAt(position - lv.getFirstVisiblePosition()), position, lv.getItemIdAtPosition(position));
	}

	/** Pulls while the server cannot be reached: the page fails, and the next pull asks for it again. */
	protected static void failedPull(PullToRefreshListView list) {
		ShadowToast.reset();
		server.down = true;
		try {
			pull(list);
			waitForToast("加载失败，请检查网络状态...");
		} finally {
			server.down = false;
		}
	}

	/** Ends the session so that the next page is refused; a pull after that says so and stops refreshing. */
	protected static void refusedPullStops(PullToRefreshListView list) {
		RuntimeEnvironment.getApplication().getSharedPreferences("cookie", Context.MODE_PRIVATE).edit().clear().commit();
		Object shown = list.getRefreshableView().getAdapter();
		pull(list);
		waitFor(() -> list.getRefreshableView().getAdapter() != shown);
		pull(list);
		waitForToast("加载失败，请重新加载！");
		assertFalse(list.isRefreshing());
	}

	/** Scrolls the list to its top and drags it down, as a finger pulling for more. */
	protected static void pull(PullToRefreshListView list) {
		list.getRefreshableView().setSelection(0);
		waitFor(() -> list.getRefreshableView().getFirstVisiblePosition() <= 1);
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 20, 0));
		for (int y = 40; y <= 1200; y += 40) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 1200, 0));
	}
}
