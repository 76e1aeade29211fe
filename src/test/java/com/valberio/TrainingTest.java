/*
 * Checks the training screens and UserTrainService against the test server's live trainLogs.
 * Courses are joined over HTTP or through the UI, and sessions are finished by the service or by a
 * direct /usertrain/finish. The tests read, and sometimes edit, those stored maps in place.
 */
package com.valberio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.valberio.activity.R;
import com.valberio.activity.TrainActivity;
import com.valberio.activity.TrainDetailActivity;
import com.valberio.activity.TrainListActivity;
import com.valberio.activity.UserFinishTrainListActivity;
import com.valberio.service.UserTrainService;
import com.valberio.util.HttpUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.Map;

import stubs.StubServer;

public class TrainingTest extends AppTest {

	/** Joins the course on the server as the logged-in user; returns the log. */
	private static Map<String, Object> join(int trainId) throws Exception {
		String reply = HttpUtil.httpPost(RuntimeEnvironment.getApplication(), Map.of("trainid", "" + trainId),
				"http://api.fitness-app.example:7777/usertrain/create");
		// logItem writes every value with String.valueOf, so the reply's id is a string and is
		// turned back into the Integer the stored map holds. Joining an open course again returns
		// that same log.
		return StubServer.find(server.trainLogs, "id", Integer.valueOf(new JSONObject(reply).getJSONObject("log").getString("id")));
	}

	@Test
	public void trainingHome() throws Exception {
		login(newUser("学员甲"), "secret1");
		// Creates eight open logs in join order; joining course 1 again below gives back its open
		// log, which is then finished once.
		for (int id = 1; id <= 8; id++) {
			join(id);
		}
		HttpUtil.httpPost(RuntimeEnvironment.getApplication(), Map.of("logid", "" + join(1).get("id")),
				"http://api.service.example:7777/usertrain/finish");
		TrainActivity train = start(TrainActivity.class);
		PullToRefreshListView list = list(train, R.id.lv_trainNowList);
		waitFor(() -> !text(train, R.id.tv_trained).isEmpty());
		// One finish gives trained 1, calorie 30 from course 1 and one distinct date. finishtimes
		// stays 0 because no log has status "1".
		assertEquals("1", text(train, R.id.tv_trained));
		assertEquals("30千卡", text(train, R.id.tv_calorie));
		assertEquals("1天", text(train, R.id.tv_days));
		assertEquals("0次", text(train, R.id.tv_finishtimes));
		assertEquals(7, rows(list));
		assertEquals("晨间拉伸", text(row(list, 0), R.id.tv_title));
		assertEquals("正在训练中...", text(row(list, 0), R.id.tv_status));
		// percent = period_times * 100 / lastday in integer division; 14% after one day means a
		// lastday of 7, as 100 / 7 = 14.
		assertEquals("14%", text(row(list, 0), R.id.tv_percent));
		failedPull(list);
		// After a failed pull, a good pull must reach exactly 8 rows, the last being the eighth
		// log joined.
		pull(list);
		waitFor(() -> rows(list) == 8);
		assertEquals("全身燃脂", text(row(list, 7), R.id.tv_title));
		refusedPullStops(list);
	}

	@Test
	public void joinACourseAndFinishASession() throws Exception {
		login(newUser("学员乙"), "secret1");
		TrainActivity train = start(TrainActivity.class);
		click(train, R.id.tv_addTrain);
		TrainListActivity courses = next(train, TrainListActivity.class);
		PullToRefreshListView list = list(courses, R.id.lv_trainList);
		assertEquals(7, rows(list));
		assertEquals("难度：初级", text(row(list, 0), R.id.tv_difficulty));
		failedPull(list);
		pull(list);
		waitFor(() -> rows(list) == 8);
		tapRow(list, 7);
		TrainDetailActivity detail = next(courses, TrainDetailActivity.class);
		waitFor(() -> !text(detail, R.id.tv_traintitle).isEmpty());
		assertEquals("全身燃脂", text(detail, R.id.tv_traintitle));
		assertEquals("难度：高级", text(detail, R.id.tv_difficulty));
		assertEquals("锻炼部位：全身", text(detail, R.id.tv_part));
		assertEquals("跳绳500次", text(detail, R.id.tv_wancheng));
		// 120千卡 is what each finished session of this course adds to the sums checked below.
		assertEquals("21天", text(detail, R.id.tv_leiji));
		assertEquals("120千卡", text(detail, R.id.tv_xiaohao));
		click(detail, R.id.btn_join);
		assertEquals("已参加", text(detail, R.id.btn_join));
		assertFalse(detail.findViewById(R.id.btn_join).isEnabled());
		Intent session = startedService(UserTrainService.class);
		// Nothing else joined in between, so the newest entry of trainLogs is the log just made,
		// and the service's logId must name it.
		Map<String, Object> log = server.trainLogs.get(server.trainLogs.size() - 1);
		assertEquals(String.valueOf(log.get("id")), session.getStringExtra("logId"));
		PullToRefreshListView now = list(start(TrainActivity.class), R.id.lv_trainNowList);
		assertEquals("全身燃脂", text(row(now, 0), R.id.tv_title));

		Robolectric.buildService(UserTrainService.class, session).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
		// log is the live server map, so the finish shows without a refetch: period_times goes
		// from 0 to 1.
		waitFor(() -> Integer.valueOf(1).equals(log.get("period_times")));
		TrainActivity after = start(TrainActivity.class);
		waitFor(() -> "120千卡".equals(text(after, R.id.tv_calorie)));
		assertEquals("1", text(after, R.id.tv_trained));
		// two courses joined within ten minutes: each session is reported for its own course
		Map<String, Object> first = join(1);
		Map<String, Object> second = join(2);
		ServiceController<UserTrainService> twice = Robolectric.buildService(UserTrainService.class,
				new Intent().putExtra("logId", "" + first.get("id"))).create().startCommand(0, 1);
		// withIntent feeds a second command to the same service object, which already holds the
		// first log.
		twice.withIntent(new Intent().putExtra("logId", "" + second.get("id"))).startCommand(0, 2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
		// Both must be exactly 1: a same-day repeat for one log changes nothing on the server, so
		// a 0 on either means that log was never reported.
		waitFor(() -> Integer.valueOf(1).equals(first.get("period_times")) && Integer.valueOf(1).equals(second.get("period_times")));
		// restarted by the system with no intent: nothing to report
		Robolectric.buildService(UserTrainService.class).create().get().onStart(null, 2);
	}

	@Test
	public void finishedCourses() throws Exception {
		login(newUser("学员丙"), "secret1");
		join(2);
		Map<String, Object> done = join(3);
		// Marking this log finished by hand adds no finish row; status "1" alone puts it in the
		// finished list and in finishtimes.
		done.put("status", "1");
		done.put("period_times", 7);
		done.put("percent", 100);
		done.put("train_date", "2026-12-01");
		UserFinishTrainListActivity finished = start(UserFinishTrainListActivity.class);
		PullToRefreshListView list = list(finished, R.id.lv_trainFinishList);
		assertEquals(1, rows(list));
		assertEquals("肩颈放松", text(row(list, 0), R.id.tv_title));
		assertEquals("训练第7天", text(row(list, 0), R.id.tv_days));
		assertEquals("2026-12-01", text(row(list, 0), R.id.tv_date));
		assertEquals("已完成", text(row(list, 0), R.id.tv_status));
		waitFor(() -> "1次".equals(text(finished, R.id.tv_finishtimes)));
		refusedPullStops(list);
	}
}
