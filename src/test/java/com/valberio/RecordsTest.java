/*
 * Tests medical records and consultations: creating a record with a picked picture, paging the
 * record list, choosing records and then a hospital and a doctor for a consultation, and reading a
 * doctor's reply. The `record` helper creates records through the app's HTTP helper and then
 * writes the analysis and suggestion straight onto the server row, so the detail screens have
 * every field to show. The consultation test follows one path through four screens, carrying the
 * ids of the selected records, and checks the purchase the server stored.
 */
package com.valberio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.valberio.activity.DoctorActivity;
import com.valberio.activity.DoctorDetailActivity;
import com.valberio.activity.HospitalActivity;
import com.valberio.activity.MainActivity;
import com.valberio.activity.R;
import com.valberio.activity.RecordActivity;
import com.valberio.activity.RecordDetailActivity;
import com.valberio.activity.WenZhenChooseActivity;
import com.valberio.activity.WenZhenDetailActivity;
import com.valberio.activity.WenZhenDoctorActivity;
import com.valberio.activity.addimage.CreateBingLiActivity;
import com.valberio.util.HttpUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import stubs.StubServer;

public class RecordsTest extends AppTest {

	/** A record of the logged-in user, made on the server; the doctor's analysis and suggestion added. */
	private static Map<String, Object> record(String title) throws Exception {
		// Creates the record under the current session and finds the server row by the id in the
		// reply. That id arrives as a string, so it is parsed to an Integer to match how the
		// server stores it.
		String reply = HttpUtil.httpClient(RuntimeEnvironment.getApplication(), "http://api.example:7777/illness/history/create",
				new JSONObject().put("title", title).put("blood", title + "血检"));
		Map<String, Object> row = StubServer.find(server.records, "id", Integer.valueOf(new JSONObject(reply).getString("id")));
		row.put("analyzed", title + "分析");
		row.put("suggest", title + "建议");
		return row;
	}

	@Test
	public void createRecordWithPicture() throws Exception {
		login(newUser("病人甲"), "secret1");
		CreateBingLiActivity create = start(CreateBingLiActivity.class);
		click(create, R.id.btn_commit);
		waitForToast("请填写病历标题！");
		type(create, R.id.et_title, "感冒");
		type(create, R.id.et_patient, "病人甲");
		type(create, R.id.et_blood, "白细胞偏高");
		click(create, R.id.btn_image);
		// Tapping the image button must start a pick intent. The test answers that intent with a
		// temporary file, and the upload must then be linked to the new record and serve back the
		// same bytes.
		Intent pick = shadowOf(create).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		File picture = File.createTempFile("picture", ".jpg");
		Files.write(picture.toPath(), "picture bytes".getBytes("UTF-8"));
		shadowOf(create).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		click(create, R.id.btn_commit);
		waitForToast("病历创建成功！");
		Map<String, Object> row = server.records.get(server.records.size() - 1);
		assertEquals("感冒", row.get("title"));
		assertEquals("白细胞偏高", row.get("blood"));
		Map<String, Object> image = server.images.get(server.images.size() - 1);
		// `for_id` is stored as a string, so the record id is converted before comparing.
		assertEquals(String.valueOf(row.get("id")), image.get("for_id"));
		assertArrayEquals("picture bytes".getBytes("UTF-8"), new URL((String) image.get("url")).openStream().readAllBytes());
		RecordActivity records = start(RecordActivity.class);
		PullToRefreshListView list = list(records, R.id.lv_record);
		assertEquals("感冒", text(row(list, 0), R.id.tv_title));
		tapRow(list, 0);
		RecordDetailActivity detail = next(records, RecordDetailActivity.class);
		waitFor(() -> "白细胞偏高".equals(text(detail, R.id.tv_blood)));
	}

	@Test
	public void myRecords() throws Exception {
		login(newUser("病人乙"), "secret1");
		for (int i = 1; i <= 8; i++) {
			record("病历" + i);
		}
		RecordActivity records = start(RecordActivity.class);
		PullToRefreshListView list = list(records, R.id.lv_record);
		// Eight records: the first page shows 7, and a pull adds the eighth at row 7, so this list
		// runs oldest first.
		assertEquals(7, rows(list));
		failedPull(list);
		pull(list);
		waitFor(() -> rows(list) == 8);
		assertEquals("病历8", text(row(list, 7), R.id.tv_title));
		tapRow(list, 7);
		RecordDetailActivity detail = next(records, RecordDetailActivity.class);
		waitFor(() -> !text(detail, R.id.tv_blood).isEmpty());
		assertEquals("病历8血检", text(detail, R.id.tv_blood));
		assertEquals("病历8分析", text(detail, R.id.tv_fenxi));
		assertEquals("病历8建议", text(detail, R.id.tv_jianyi));
		assertEquals("病人乙", text(detail, R.id.tv_name));
		assertEquals("男", text(detail, R.id.tv_sex));
	}

	@Test
	public void askADoctor() throws Exception {
		login(newUser("病人丙"), "secret1");
		Object first = record("头痛").get("id");
		Object second = record("发烧").get("id");
		// Together with the two records above and the one below, this loop makes 12 records in
		// total (2 + 9 + 1). The chooser therefore needs a pull to show the twelfth.
		for (int i = 3; i < 12; i++) {
			record("咳嗽" + i);
		}
		Object twelfth = record("咳嗽12").get("id");
		RecordActivity records = start(RecordActivity.class);
		click(records, R.id.tv_wenzhen);
		WenZhenChooseActivity choose = next(records, WenZhenChooseActivity.class);
		PullToRefreshListView recordList = list(choose, R.id.lv_record);
		tapRow(recordList, 0);
		tapRow(recordList, 1);
		failedPull(recordList);
		pull(recordList);
		waitFor(() -> rows(recordList) == 12);
		// The checks made on rows 0 and 1 must survive the pull, while untouched rows stay
		// unchecked.
		assertTrue(((CheckBox) row(recordList, 0).findViewById(R.id.cb)).isChecked());
		assertTrue(((CheckBox) row(recordList, 1).findViewById(R.id.cb)).isChecked());
		assertFalse(((CheckBox) row(recordList, 2).findViewById(R.id.cb)).isChecked());
		tapRow(recordList, 11);
		click(choose, R.id.tv_finish);
		HospitalActivity hospitals = next(choose, HospitalActivity.class);
		PullToRefreshListView hospitalList = list(hospitals, R.id.lv_hospital);
		assertEquals(6, rows(hospitalList));
		failedPull(hospitalList);
		pull(hospitalList);
		waitFor(() -> rows(hospitalList) == 8);
		// Row 6 is the seventh hospital, which is only reachable after the pull grew the list from
		// 6 rows to 8.
		tapRow(hospitalList, 6);
		DoctorActivity doctors = next(hospitals, DoctorActivity.class);
		PullToRefreshListView doctorList = list(doctors, R.id.lv_doctor);
		failedPull(doctorList);
		pull(doctorList);
		waitFor(() -> rows(doctorList) == 8);
		tapRow(doctorList, 7);
		DoctorDetailActivity doctor = next(doctors, DoctorDetailActivity.class);
		waitFor(() -> !text(doctor, R.id.tv_name).isEmpty());
		assertEquals("周强", text(doctor, R.id.tv_name));
		assertEquals("神经内科", text(doctor, R.id.tv_ke));
		assertEquals("主任医师", text(doctor, R.id.tv_zhiwei));
		assertEquals("￥0/次", text(doctor, R.id.tv_cost));
		assertEquals("肿瘤专科医院", text(doctor, R.id.tv_jieshao));
		click(doctor, R.id.btn_wenzhen);
		waitForToast("免费问诊成功，请等待工作人员联系您！");
		next(doctor, MainActivity.class);
		Map<String, Object> purchase = server.purchases.get(server.purchases.size() - 1);
		// The purchase lists the ids in list order: the first, the second and the twelfth record.
		// Tapping the eighth doctor (row 7) is expected to send doctor id "8".
		assertEquals(Arrays.asList(first, second, twelfth), purchase.get("ih_ids"));
		assertEquals("8", purchase.get("doc_id"));
		// Opening the chooser again must start with no checks, so a selection does not carry over
		// to the next consultation.
		click(records, R.id.tv_wenzhen);
		PullToRefreshListView again = list(next(records, WenZhenChooseActivity.class), R.id.lv_record);
		assertFalse(((CheckBox) row(again, 0).findViewById(R.id.cb)).isChecked());
		refusedPullStops(again);
	}

	@Test
	public void myConsultations() throws Exception {
		login(newUser("病人戊"), "secret1");
		Object record = record("胃痛").get("id");
		// Twelve consultations on one record, all with doctor "8". Only the earliest gets a reply,
		// and it is expected to appear at row 0.
		for (int i = 0; i < 12; i++) {
			HttpUtil.httpPost(RuntimeEnvironment.getApplication(), Map.of("ih_ids", "" + record, "doctor_id", "8"),
					"http://api.service.example:7777/purchase/create");
		}
		server.purchases.get(server.purchases.size() - 12).put("reply", "多喝水");
		RecordDetailActivity detail = start(RecordDetailActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), RecordDetailActivity.class).putExtra("id", (Integer) record));
		click(detail, R.id.btn_wenzhen);
		WenZhenDoctorActivity asked = next(detail, WenZhenDoctorActivity.class);
		PullToRefreshListView askedList = list(asked, R.id.lv_doctor);
		// The first page holds 10 consultations, and the pull brings all 12.
		assertEquals(10, rows(askedList));
		failedPull(askedList);
		pull(askedList);
		waitFor(() -> rows(askedList) == 12);
		assertEquals("周强", text(row(askedList, 0), R.id.tv_name));
		assertEquals("主任医师", text(row(askedList, 0), R.id.tv_zhiwei));
		assertEquals("肿瘤医院", text(row(askedList, 0), R.id.tv_zhuzhi));
		tapRow(askedList, 0);
		WenZhenDetailActivity answer = next(asked, WenZhenDetailActivity.class);
		waitFor(() -> !text(answer, R.id.tv_name).isEmpty());
		assertEquals("神经内科", text(answer, R.id.tv_ke));
		assertEquals("肿瘤医院", text(answer, R.id.tv_hospital));
		assertEquals("多喝水", text(answer, R.id.tv_result));
		refusedPullStops(askedList);
	}

	@Test
	public void consultationNeedsRecords() {
		login(newUser("病人丁"), "secret1");
		// An empty list of record ids must give the "网络错误" toast and open no further screen.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DoctorDetailActivity.class)
				.putExtra("id", 1).putExtra("intro", "").putIntegerArrayListExtra("list_id", new java.util.ArrayList<Integer>());
		DoctorDetailActivity doctor = start(DoctorDetailActivity.class, intent);
		click(doctor, R.id.btn_wenzhen);
		waitForToast("网络错误！");
		assertNull(shadowOf(doctor).getNextStartedActivity());
	}
}
