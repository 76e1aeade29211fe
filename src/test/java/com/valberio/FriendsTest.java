/*
 * Tests the friend features: paging of the friend list, searching for a user and sending a
 * request, accepting a request from a tapped push notification, and viewing and editing a friend
 * with their records and devices. Friendships are directed rows in the server's `friends` list,
 * each with an `owner`, a `friend` and a `status` that is "0" while pending and "1" once
 * confirmed. The tests often write these rows directly to set up a state, then check how the
 * screens show them or how a screen changed them. The helpers `id` and `relation` look up users
 * and rows by mobile number and are used on both sides of each check.
 */
package com.valberio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.valberio.activity.AddFriendInfoActivity;
import com.valberio.activity.AddRelativesActivity;
import com.valberio.activity.FriendDeviceListActivtiy;
import com.valberio.activity.FriendInfoActivity;
import com.valberio.activity.FriendItemActivity;
import com.valberio.activity.FriendRecordActivity;
import com.valberio.activity.FriendRecordDetailActivity;
import com.valberio.activity.FriendSetActivity;
import com.valberio.activity.MainActivity;
import com.valberio.activity.R;
import com.valberio.activity.RelativesActivity;
import com.valberio.activity.UpdateFriendActivity;
import com.valberio.service.HeartService;
import com.valberio.util.HttpUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

import cn.jpush.android.api.JPushInterface;
import stubs.StubServer;

public class FriendsTest extends AppTest {

	/**
	 * Returns the server-side id of the user with this mobile number, so rows can refer to users
	 * the way the server stores them.
	 */
	private static Object id(String mobile) {
		return StubServer.find(server.users, "mobile", mobile).get("id");
	}

	/**
	 * Does a linear scan for the directed row from `owner` to `friend`, returning the first match
	 * or null. A confirmed friendship needs both directions, so callers check the two separately.
	 */
	private static Map<String, Object> relation(String owner, String friend) {
		for (Map<String, Object> f : server.friends) {
			if (f.get("owner").equals(id(owner)) && f.get("friend").equals(id(friend))) {
				return f;
			}
		}
		return null;
	}

	/** Makes the two users friends on the server, each with a note and a relation for the other. */
	private static void befriend(String a, String b, String note, String relation) {
		server.friends.add(new HashMap<>(Map.of("owner", id(a), "friend", id(b), "name", note, "relation", relation, "status", "1")));
		server.friends.add(new HashMap<>(Map.of("owner", id(b), "friend", id(a), "name", "朋友", "relation", "朋友", "status", "1")));
	}

	/**
	 * Opens the first row of the friend list, so it reaches the intended friend only when that
	 * friend sorts first. Every caller has exactly one friend, which makes this hold.
	 */
	private static FriendItemActivity openFriend(String me, String friend) {
		login(me, "secret1");
		RelativesActivity relatives = start(RelativesActivity.class);
		tapRow(list(relatives, R.id.lv_relatives), 0);
		return next(relatives, FriendItemActivity.class);
	}

	@Test
	public void friendListShowsConfirmedFriendsPaged() {
		String me = newUser("主人");
		String pending = newUser("待确认");
		// One pending row plus 11 confirmed friends. The list shows 9 rows, then 11 after a pull,
		// so the pending row is never counted.
		server.friends.add(new HashMap<>(Map.of("owner", id(me), "friend", id(pending), "name", "p", "relation", "r", "status", "0")));
		for (int i = 1; i <= 11; i++) {
			befriend(me, newUser("亲友" + i), "备注" + i, "关系" + i);
		}
		login(me, "secret1");
		PullToRefreshListView list = list(start(RelativesActivity.class), R.id.lv_relatives);
		assertEquals(9, rows(list));
		assertEquals("亲友1", text(row(list, 0), R.id.tv_name));
		assertEquals("备注:备注1", text(row(list, 0), R.id.tv_beizhu));
		assertEquals("关系1", text(row(list, 0), R.id.tv_relative));
		failedPull(list);
		pull(list);
		waitFor(() -> rows(list) == 11);
		assertEquals("亲友11", text(row(list, 10), R.id.tv_name));
	}

	@Test
	public void findAndAdd() {
		String me = newUser("甲");
		String other = newUser("乙");
		login(me, "secret1");
		AddRelativesActivity add = start(AddRelativesActivity.class);
		click(add, R.id.btn_search);
		// The search checks run in a fixed order: an empty field, a number too short to be a
		// mobile, and the user's own number each get their own toast before any lookup happens.
		waitForToast("请输入手机号！");
		type(add, R.id.et_search, "1234");
		click(add, R.id.btn_search);
		waitForToast("请输入正确的手机号码！");
		type(add, R.id.et_search, me);
		click(add, R.id.btn_search);
		waitForToast("不能添加自己为好友！");
		type(add, R.id.et_search, other);
		click(add, R.id.btn_search);
		waitFor(add::isFinishing);
		AddFriendInfoActivity info = next(add, AddFriendInfoActivity.class);
		assertEquals("乙", text(info, R.id.tv_name));
		assertEquals("男", text(info, R.id.tv_gender));
		click(info, R.id.btn_add);
		FriendSetActivity set = next(info, FriendSetActivity.class);
		type(set, R.id.et_beizhu, "小乙");
		type(set, R.id.et_relation, "同学");
		click(set, R.id.btn_send);
		waitForToast("请求发送成功，请等待好友确认！");
		next(set, RelativesActivity.class);
		// A sent request is stored as pending ("0") with the note typed on the settings screen.
		assertEquals("0", relation(me, other).get("status"));
		assertEquals("小乙", relation(me, other).get("name"));

		// Marks the request confirmed by hand and sends again from a fresh settings screen, which
		// must then report that the friend already exists.
		relation(me, other).put("status", "1");
		FriendSetActivity again = start(FriendSetActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), FriendSetActivity.class).putExtra("friendId", "" + id(other)));
		type(again, R.id.et_beizhu, "小乙");
		type(again, R.id.et_relation, "同学");
		click(again, R.id.btn_send);
		waitForToast("好友已存在！");
	}

	@Test
	public void unknownMobileIsNotFound() {
		login(newUser("丙"), "secret1");
		AddRelativesActivity add = start(AddRelativesActivity.class);
		// The number belongs to no registered user, and the screen reports this with the
		// network-failure toast.
		type(add, R.id.et_search, "13900000001");
		click(add, R.id.btn_search);
		waitForToast("加载失败，请检查网络状态...");
	}

	/**
	 * Launches the main screen with the extras a push notification carries, including a JSON
	 * payload with the requester's id and the type "friend". Clearing started services first
	 * ensures the later check sees the heart service started by this launch and not by an earlier
	 * one.
	 */
	private static MainActivity pushTapped(String requester) throws Exception {
		Intent push = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
				.putExtra(JPushInterface.EXTRA_NOTIFICATION_TITLE, "好友请求")
				.putExtra(JPushInterface.EXTRA_ALERT, "有人请求添加您为好友")
				.putExtra(JPushInterface.EXTRA_EXTRA, new JSONObject().put("id", "" + id(requester)).put("type", "friend").toString());
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		MainActivity main = start(MainActivity.class, push);
		startedService(HeartService.class);
		return main;
	}

	@Test
	public void acceptRequestFromPush() throws Exception {
		String requester = newUser("请求者");
		String me = newUser("接收者");
		server.friends.add(new HashMap<>(Map.of("owner", id(requester), "friend", id(me), "name", "r", "relation", "r", "status", "0")));
		login(me, "secret1");
		// Accepting must confirm the pending row and create the reverse row, so that each side
		// then sees exactly one friend.
		pushTapped(requester);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("有人请求添加您为好友", text(dialog.findViewById(R.id.tv_content), R.id.tv_content));
		dialog.findViewById(R.id.btn_ok).performClick();
		waitForToast("添加好友成功！");
		assertEquals("1", relation(requester, me).get("status"));
		assertEquals("1", relation(me, requester).get("status"));
		assertEquals(1, rows(list(start(RelativesActivity.class), R.id.lv_relatives)));
		login(requester, "secret1");
		assertEquals(1, rows(list(start(RelativesActivity.class), R.id.lv_relatives)));

		String stranger = newUser("陌生人");
		// This user never sent a request, so accepting fails and no row is created in either
		// direction.
		pushTapped(stranger);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		waitForToast("添加好友失败！");
		assertEquals(null, relation(requester, stranger));
		assertEquals(null, relation(stranger, requester));
	}

	@Test
	public void cancelledRequestSendsNothing() throws Exception {
		String requester = newUser("请求者二");
		String me = newUser("接收者二");
		server.friends.add(new HashMap<>(Map.of("owner", id(requester), "friend", id(me), "name", "r", "relation", "r", "status", "0")));
		login(me, "secret1");
		pushTapped(requester);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancle).performClick();
		// The check runs only after one pass of `waitFor`. Cancelling must leave the request
		// pending and must not create the reverse row.
		waitFor(() -> true);
		assertEquals("0", relation(requester, me).get("status"));
		assertEquals(null, relation(me, requester));
	}

	@Test
	public void friendDetailsAndUpdate() {
		String me = newUser("丁");
		String friend = newUser("戊");
		befriend(me, friend, "老戊", "同事");
		FriendItemActivity item = openFriend(me, friend);
		assertEquals("老戊", text(item, R.id.tv_username));
		click(item, R.id.tv_toupdate);
		FriendInfoActivity info = next(item, FriendInfoActivity.class);
		assertEquals("联系方式：" + friend, text(info, R.id.tv_phone));
		assertEquals("关系：同事", text(info, R.id.tv_relation));
		assertEquals("性别：男", text(info, R.id.tv_sex));
		click(info, R.id.ll_update);
		UpdateFriendActivity update = next(info, UpdateFriendActivity.class);
		type(update, R.id.et_name, "戊哥");
		type(update, R.id.et_relation, "朋友");
		// After the update the app returns to the friend list, whose first row must show the new
		// note and relation.
		click(update, R.id.tv_finish);
		waitForToast("修改成功！");
		PullToRefreshListView list = list(next(update, RelativesActivity.class), R.id.lv_relatives);
		assertEquals("备注:戊哥", text(row(list, 0), R.id.tv_beizhu));
		assertEquals("朋友", text(row(list, 0), R.id.tv_relative));
	}

	@Test
	public void friendRecords() throws Exception {
		String me = newUser("己");
		String friend = newUser("庚");
		befriend(me, friend, "庚", "父亲");
		// The record is created while logged in as the friend, so it belongs to them. The doctor's
		// analysis and suggestion are then written straight onto the server row, since the app has
		// no screen that sets them.
		login(friend, "secret1");
		JSONObject record = new JSONObject().put("title", "体检报告").put("blood", "血常规正常");
		// The reply must contain a quoted "200", which is how the test tells that creation
		// succeeded.
		assertTrue(HttpUtil.httpClient(RuntimeEnvironment.getApplication(), "http://api.example:7777/illness/history/create", record)
				.contains("\"200\""));
		Map<String, Object> row = server.records.get(server.records.size() - 1);
		row.put("analyzed", "指标正常");
		row.put("suggest", "注意休息");
		FriendItemActivity item = openFriend(me, friend);
		click(item, R.id.tv_friendrecord);
		FriendRecordActivity records = next(item, FriendRecordActivity.class);
		PullToRefreshListView list = list(records, R.id.lv_record);
		assertEquals("体检报告", text(row(list, 0), R.id.tv_title));
		tapRow(list, 0);
		FriendRecordDetailActivity detail = next(records, FriendRecordDetailActivity.class);
		waitFor(() -> !text(detail, R.id.tv_blood).isEmpty());
		assertEquals("血常规正常", text(detail, R.id.tv_blood));
		assertEquals("指标正常", text(detail, R.id.tv_fenxi));
		assertEquals("注意休息", text(detail, R.id.tv_jianyi));
		assertEquals("庚", text(detail, R.id.tv_name));
		assertEquals("男", text(detail, R.id.tv_sex));
		refusedPullStops(list);
	}

	@Test
	public void friendDevices() {
		String me = newUser("辛");
		String friend = newUser("壬");
		befriend(me, friend, "壬", "母亲");
		login(friend, "secret1");
		// The device is linked under the friend's session, so it appears in the friend's device
		// list as seen by the other user. The bind reply must contain a quoted "ok".
		Map<String, String> bind = new HashMap<>(Map.of("deviceid", "1", "serial", "BP-" + friend));
		assertTrue(HttpUtil.httpPost(RuntimeEnvironment.getApplication(), bind, "http://api.service.example:7777/userdevice/link")
				.contains("\"ok\""));
		FriendItemActivity item = openFriend(me, friend);
		click(item, R.id.tv_frienddevice);
		FriendDeviceListActivtiy devices = next(item, FriendDeviceListActivtiy.class);
		PullToRefreshListView list = list(devices, R.id.lv_hardware);
		assertEquals(1, rows(list));
		assertEquals("血压计", text(row(list, 0), R.id.tv_name));
		assertEquals("设备号：BP-" + friend, text(row(list, 0), R.id.tv_number));
		refusedPullStops(list);
	}
}
