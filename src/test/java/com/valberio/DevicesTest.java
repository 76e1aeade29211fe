/*
 * Drives the hardware and input tabs of the main screen through a running app against the test
 * server that the shared base class provides. A few helpers open the hardware tab, open its popup
 * and walk through the binding screen, and the tests chain them. Each test starts from a fresh
 * login made with `newUser`, so device bindings and measurements from one test never show up in
 * another. Most checks read toasts, list rows, or the server's recorded `bindings`, and they wait
 * for these because the screens load their data asynchronously.
 */
package com.valberio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.PopupWindow;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.valberio.activity.BindDeviceActivity;
import com.valberio.activity.HardWareListActivity;
import com.valberio.activity.InputListActivtiy;
import com.valberio.activity.LoginActivity;
import com.valberio.activity.MainActivity;
import com.valberio.activity.R;
import com.valberio.activity.XueTangActivity;
import com.valberio.activity.XueYaActivity;
import com.valberio.activity.XueYangActivity;
import com.valberio.util.HttpUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;

public class DevicesTest extends AppTest {

	/**
	 * Returns only once the hardware list view exists, because that tab inflates its list after
	 * the click and callers read it straight away.
	 */
	private static MainActivity hardwareTab() {
		MainActivity main = start(MainActivity.class);
		click(main, R.id.tv_hardware);
		waitFor(() -> main.findViewById(R.id.lv_hardware) != null);
		return main;
	}

	/** Opens the tab's popup and taps one of its buttons. */
	private static void popup(MainActivity main, int button) {
		click(main, R.id.ll_list);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		popup.getContentView().findViewById(button).performClick();
	}

	/**
	 * Taps the first catalog row, so every binding here goes to the catalog's first device, and
	 * submits the given serial.
	 */
	private static BindDeviceActivity bind(MainActivity main, PullToRefreshListView catalog, String serial) {
		tapRow(catalog, 0);
		BindDeviceActivity bind = next(main, BindDeviceActivity.class);
		type(bind, R.id.et_device, serial);
		click(bind, R.id.btn_bind);
		return bind;
	}

	@Test
	public void catalogAndBinding() {
		MainActivity main = hardwareTab();
		PullToRefreshListView catalog = list(main, R.id.lv_hardware);
		assertEquals(10, rows(catalog));
		assertEquals("血压计", text(row(catalog, 0), R.id.tv_name));
		// A failed pull comes first so that the following successful pull proves the list
		// recovers. The catalog then grows from its first page of 10 rows to 12.
		failedPull(catalog);
		pull(catalog);
		waitFor(() -> rows(catalog) == 12);
		tapRow(catalog, 0);
		assertEquals("您还没有登录，请先登录！", ShadowToast.getTextOfLatestToast());
		next(main, LoginActivity.class);

		login(newUser("用户甲"), "secret1");
		// `nanoTime` makes the serial unique, so the first submit succeeds even against server
		// data that persists between runs. The third bind reuses the serial and must hit the
		// duplicate toast.
		String serial = "SN-" + System.nanoTime();
		// An empty serial must be rejected before anything is sent, and the same screen is then
		// reused for the valid serial.
		BindDeviceActivity empty = bind(main, catalog, "");
		waitForToast("请输入设备号！");
		type(empty, R.id.et_device, serial);
		click(empty, R.id.btn_bind);
		waitForToast("数据提交成功！");
		assertEquals(serial, server.bindings.get(server.bindings.size() - 1).get("serial"));
		bind(main, catalog, serial);
		waitForToast("存在重复数据，请联系管理员！");
	}

	@Test
	public void myDevices() {
		String mobile = newUser("用户乙");
		login(mobile, "secret1");
		// Links a device straight through the HTTP helper under the current session, so the "my
		// devices" list has exactly one row to show.
		HttpUtil.httpPost(RuntimeEnvironment.getApplication(), Map.of("deviceid", "3", "serial", "OX-" + mobile),
				"http://api.service.example:7777/userdevice/link");
		MainActivity main = hardwareTab();
		popup(main, R.id.btn_hardware);
		PullToRefreshListView list = list(next(main, HardWareListActivity.class), R.id.lv_hardware);
		assertEquals(1, rows(list));
		assertEquals("血氧仪", text(row(list, 0), R.id.tv_name));
		assertEquals("设备号：OX-" + mobile, text(row(list, 0), R.id.tv_number));
		refusedPullStops(list);
	}

	@Test
	public void popupAsksToLogIn() {
		MainActivity main = hardwareTab();
		popup(main, R.id.btn_input);
		assertEquals("您还没有登录，请先登录！", ShadowToast.getTextOfLatestToast());
		next(main, LoginActivity.class);
	}

	/** The input tab's button with the given type name, tapped; returns the screen it opens. */
	private static <T extends Activity> T enter(MainActivity main, String typename, Class<T> screen) {
		click(main, R.id.rb_input);
		// Waits until the input tab's fifth button reads "血压", which shows that its labels have
		// arrived. Only then can the labels be matched by text.
		waitFor(() -> main.findViewById(R.id.btn_five) != null && "血压".equals(text(main, R.id.btn_five)));
		// Clicks whichever of the five buttons carries the given type name. If none matches,
		// nothing is clicked and `next` fails.
		for (int id : new int[] {R.id.btn_one, R.id.btn_two, R.id.btn_three, R.id.btn_four, R.id.btn_five}) {
			if (typename.equals(text(main, id))) {
				click(main, id);
			}
		}
		T activity = next(main, screen);
		// Reads the screen's private `recordId` list by reflection and waits until it is filled,
		// since a commit made before then would have nothing to submit against.
		waitFor(() -> !((List<?>) ReflectionHelpers.getField(activity, "recordId")).isEmpty());
		return activity;
	}

	@Test
	public void measurementsAndHistory() {
		login(newUser("用户丙"), "secret1");
		// While the server is down, opening the input tab and tapping its first button must each
		// give the network-failure toast. The `finally` block turns the server back on even if an
		// assertion fails, so the rest of the test runs against a live server.
		server.down = true;
		try {
			MainActivity early = hardwareTab();
			click(early, R.id.rb_input);
			waitForToast("加载失败，请检查网络状态...");
			// Clears earlier toasts so the second wait can only pass on a toast raised by the
			// button tap.
			ShadowToast.reset();
			click(early, R.id.btn_one);
			waitForToast("加载失败，请检查网络状态...");
		} finally {
			server.down = false;
		}
		// Type id "999" is one the server does not answer for, so this submit must end in the
		// network-failure toast.
		XueTangActivity none = start(XueTangActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				XueTangActivity.class).putExtra("id", "999").putExtra("type", "血糖"));
		type(none, R.id.et_type, "5.1");
		click(none, R.id.btn_commit);
		waitForToast("加载失败，请检查网络状态...");

		MainActivity main = hardwareTab();
		XueYaActivity xueya = enter(main, "血压", XueYaActivity.class);
		assertEquals("血压", text(xueya, R.id.tv_title));
		type(xueya, R.id.et_gaoya, "120");
		type(xueya, R.id.et_diya, "80");
		click(xueya, R.id.btn_commit);
		waitForToast("请填写完整的数据！");
		type(xueya, R.id.et_maibo, "70");
		// Saves the session before wiping the `cookie` preferences. A submit with no cookie must
		// end in the server-error toast, and writing the saved value back makes the same submit
		// succeed.
		SharedPreferences cookie = xueya.getSharedPreferences("cookie", 0);
		String session = cookie.getString("cookie", null);
		cookie.edit().clear().commit();
		click(xueya, R.id.btn_commit);
		waitForToast("服务器错误！");
		cookie.edit().putString("cookie", session).commit();
		click(xueya, R.id.btn_commit);
		waitForToast("数据提交成功！");

		XueYangActivity xueyang = enter(main, "血氧", XueYangActivity.class);
		type(xueyang, R.id.et_baohe, "98");
		type(xueyang, R.id.et_maibo, "72");
		cookie.edit().clear().commit();
		click(xueyang, R.id.btn_commit);
		waitForToast("服务器错误！");
		cookie.edit().putString("cookie", session).commit();
		click(xueyang, R.id.btn_commit);
		waitForToast("数据提交成功！");

		XueTangActivity xuetang = enter(main, "胆固醇", XueTangActivity.class);
		assertEquals("胆固醇", text(xuetang, R.id.tv_title));
		type(xuetang, R.id.et_type, "4.5");
		click(xuetang, R.id.btn_commit);
		waitForToast("数据提交成功！");

		popup(main, R.id.btn_input);
		PullToRefreshListView history = list(next(main, InputListActivtiy.class), R.id.lv_input);
		// Six rows make up the history: 1 cholesterol value, plus 2 blood-oxygen values, plus 3
		// blood-pressure values. The newest submission comes first, so row 0 is the cholesterol
		// value and rows 3 to 5 hold the blood-pressure values in the order they were entered.
		waitFor(() -> rows(history) == 6);
		assertEquals("胆固醇", text(row(history, 0), R.id.tv_title));
		assertEquals("4.5   mmol/L", text(row(history, 0), R.id.tv_data));
		assertEquals("高压", text(row(history, 3), R.id.tv_name));
		assertEquals("120   mmHg", text(row(history, 3), R.id.tv_data));
		assertEquals("脉搏", text(row(history, 5), R.id.tv_name));
		assertEquals("70   次/分", text(row(history, 5), R.id.tv_data));
		refusedPullStops(history);
	}
}
