/*
 * Tests the notice board: the "nearby" and "mine" tabs with their paging, the detail screen, and
 * posting a lost-item notice. The `post` helper creates notices through the app's HTTP helper
 * under whichever user is logged in, so login order decides who owns each notice. The `tab` helper
 * finds a tab's list as a child of the board's fragment container and waits for it to fill. A last
 * test checks that only one tab is visible after the board is recreated.
 */
package com.valberio;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.valberio.activity.AddHelperActivity;
import com.valberio.activity.AddHelperDetailActivity;
import com.valberio.activity.HelperActivity;
import com.valberio.activity.HelperDetailActivity;
import com.valberio.activity.R;
import com.valberio.util.HttpUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

public class HelperTest extends AppTest {

	/** A notice posted on the server by the logged-in user. */
	private static void post(String title) throws Exception {
		// Sends the same fixed fields with every notice, and only the title varies, so the detail
		// checks can compute every expected value from the title.
		JSONObject notice = new JSONObject().put("title", title).put("address", title + "地址").put("name", "联系人")
				.put("mobile", "13800000000").put("qq", "10001").put("date", "2026-12-01").put("type_id", "2")
				.put("description", title + "描述").put("type", "0");
		HttpUtil.httpClient(RuntimeEnvironment.getApplication(), "http://api.app.example:7777/useritem/create", notice);
	}

	/** The list of the board's tab that is the container's given child. */
	private static PullToRefreshListView tab(HelperActivity board, int child) {
		// The container gains tab children as tabs are shown, so this waits until the requested
		// index exists and then until its list has an adapter with at least one row.
		waitFor(() -> ((ViewGroup) board.findViewById(R.id.helperFragment)).getChildCount() > child);
		PullToRefreshListView list = (PullToRefreshListView) ((ViewGroup) board.findViewById(R.id.helperFragment))
				.getChildAt(child).findViewById(R.id.lv_helper);
		waitFor(() -> list.getRefreshableView().getAdapter() != null && rows(list) > 0);
		return list;
	}

	@Test
	public void boardAndDetail() throws Exception {
		login(newUser("发布者"), "secret1");
		for (int i = 1; i <= 5; i++) {
			post("其他启事" + i);
		}
		login(newUser("浏览者"), "secret1");
		post("我的启事");
		HelperActivity board = start(HelperActivity.class);
		PullToRefreshListView nearby = tab(board, 0);
		// Five notices by another user and one by the browser: the first page shows 4. Newest
		// comes first, so the order is "我的启事", then 其他启事5 down to 1, and row 5 after the pull is
		// 其他启事1.
		assertEquals(4, rows(nearby));
		assertEquals("我的启事", text(row(nearby, 0), R.id.tv_title));
		assertEquals("手机", text(row(nearby, 0), R.id.tv_type));
		assertEquals("我的启事地址", text(row(nearby, 0), R.id.tv_address));
		failedPull(nearby);
		pull(nearby);
		waitFor(() -> rows(nearby) >= 6 && "其他启事1".equals(text(row(nearby, 5), R.id.tv_title)));
		tapRow(nearby, 5);
		HelperDetailActivity detail = next(board, HelperDetailActivity.class);
		waitFor(() -> !text(detail, R.id.tv_title).isEmpty());
		assertEquals("其他启事1", text(detail, R.id.tv_title));
		assertEquals("其他启事1地址", text(detail, R.id.tv_address));
		assertEquals("2026-12-01", text(detail, R.id.tv_time));
		assertEquals("联系人", text(detail, R.id.tv_name));
		assertEquals("13800000000", text(detail, R.id.tv_phone));
		assertEquals("10001", text(detail, R.id.tv_qq));
		assertEquals("手机", text(detail, R.id.tv_type));
		assertEquals("其他启事1描述", text(detail, R.id.tv_miaoshu));

		// Four more notices under the browser's account bring their own notices to five: the
		// "mine" tab shows 4 on its first page and 5 after a pull.
		for (int i = 2; i <= 5; i++) {
			post("我的启事");
		}
		click(board, R.id.rb_release);
		PullToRefreshListView mine = tab(board, 1);
		assertEquals(4, rows(mine));
		assertEquals("我的启事", text(row(mine, 0), R.id.tv_title));
		failedPull(mine);
		pull(mine);
		waitFor(() -> rows(mine) == 5);
	}

	@Test
	public void postALostNotice() {
		login(newUser("失主"), "secret1");
		HelperActivity board = start(HelperActivity.class);
		click(board, R.id.tv_addHelper);
		AddHelperActivity choose = next(board, AddHelperActivity.class);
		click(choose, R.id.btn_xun);
		AddHelperDetailActivity add = next(choose, AddHelperDetailActivity.class);
		assertEquals("寻物启事", text(add, R.id.tv_title));
		type(add, R.id.et_title, "丢失钱包");
		type(add, R.id.et_address, "公园");
		// A send with only a title and an address must fail validation.
		click(add, R.id.tv_send);
		waitForToast("请填写完整数据！");
		click(add, R.id.et_time);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The month argument of `updateDate` is zero-based, so 11 shows as month 12 in the date
		// field.
		picker.updateDate(2026, 11, 3);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		click(add, R.id.et_type);
		AlertDialog types = ShadowAlertDialog.getLatestAlertDialog();
		// Taps the third item of the type chooser; the test expects the field to read "包"
		// afterwards.
		org.robolectric.Shadows.shadowOf(types).clickOnItem(2);
		type(add, R.id.et_name, "王先生");
		type(add, R.id.et_phone, "12345678901");
		type(add, R.id.et_QQ, "12345");
		type(add, R.id.et_detail, "黑色钱包");
		waitFor(() -> "包".equals(text(add, R.id.et_type)) && text(add, R.id.et_time).startsWith("2026-12-3"));
		click(add, R.id.tv_send);
		// Everything is filled in, but "12345678901" fails the phone check; "17712340000" passes
		// it.
		waitForToast("请填写正确手机号！");
		type(add, R.id.et_phone, "17712340000");
		click(add, R.id.tv_send);
		waitForToast("发布成功！");
		// Index 0 expects the server's notice list to be empty when this test starts. The stored
		// date ends in a space, which the assertion keeps.
		Map<String, Object> notice = server.notices.get(0);
		assertEquals("丢失钱包", notice.get("title"));
		assertEquals("1", notice.get("type"));
		assertEquals("包", notice.get("typename"));
		assertEquals("2026-12-3 ", notice.get("date"));
		PullToRefreshListView nearby = tab(start(HelperActivity.class), 0);
		assertEquals("丢失钱包", text(row(nearby, 0), R.id.tv_title));
	}

	/** The number of the container's children that show. */
	private static int shown(Activity a, int container) {
		// Counts only children whose visibility is `VISIBLE`; both `INVISIBLE` and `GONE` are left
		// out.
		ViewGroup group = (ViewGroup) a.findViewById(container);
		int shown = 0;
		for (int i = 0; i < group.getChildCount(); i++) {
			shown += group.getChildAt(i).getVisibility() == View.VISIBLE ? 1 : 0;
		}
		return shown;
	}

	@Test
	public void recreatedBoardShowsOneTab() {
		ActivityController<HelperActivity> board = Robolectric.buildActivity(HelperActivity.class).setup();
		// After recreation exactly one tab must remain visible, checked once `waitFor` has made
		// one pass.
		board.recreate();
		waitFor(() -> true);
		assertEquals(1, shown(board.get(), R.id.helperFragment));
	}
}
