/*
 * Shows one doctor's profile and lets the user submit a free consultation request for that doctor.
 * onCreate wires the back button and calls initView. initView reads the doctor id, an intro text
 * and an integer id list from the launching intent, joins the list into ih_ids, and starts the
 * detail request. Both request threads reply through the one Handler: message 1 goes to getJson,
 * which builds a Doctor and renders it through next, and message 2 goes to commitJson. commit
 * depends on ih_ids and doctorId, which initView sets first.
 */
package com.valberio.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.JsonReader;
import android.util.JsonToken;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.valberio.bean.Doctor;
import com.valberio.thread.HttpPostThread;
import com.valberio.thread.HttpURLConnectionThread;
import com.valberio.util.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * @ClassName: DoctorDetailActivity
 */
public class DoctorDetailActivity extends Activity{

	private CircleImageView civ_head;
	private TextView tv_name, tv_ke, tv_zhiwei, tv_hospital, tv_zhuzhi, tv_detail, tv_jieshao, tv_cost, tv_number;
	private Button btn_wenzhen;

	/**
	 * Set by getJson and read by next. It stays null until a detail response has been parsed.
	 */
	private Doctor doctor;

	private ImageLoader imageloader = ImageLoader.getInstance();

	/**
	 * Comma-joined form of list_id, built once in initView and posted by commit under the key
	 * "ih_ids".
	 */
	private String ih_ids;
	private int doctorId;
	private String intro;

	/**
	 * initView replaces this empty list with the intent's "list_id" extra. That extra must be
	 * present, because its size is read straight away.
	 */
	private ArrayList<Integer> list_id = new ArrayList<Integer>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_doctordetail);
		back();
		initView();
	}

	private void back() {
		ImageView iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}

	public void initView() {
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// The launching intent must carry an extras Bundle. If the "id" key is absent,
		// Bundle.getInt returns 0.
		doctorId = bundle.getInt("id");
		intro = bundle.getString("intro");
		list_id = bundle.getIntegerArrayList("list_id");
		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_ke = (TextView) findViewById(R.id.tv_ke);
		tv_zhiwei = (TextView) findViewById(R.id.tv_zhiwei);
		tv_hospital = (TextView) findViewById(R.id.tv_hospital);
		tv_zhuzhi = (TextView) findViewById(R.id.tv_zhuzhi);
		tv_detail = (TextView) findViewById(R.id.tv_detail);
		tv_jieshao = (TextView) findViewById(R.id.tv_jieshao);
		tv_cost = (TextView) findViewById(R.id.tv_cost);
		tv_number = (TextView) findViewById(R.id.tv_number);
		civ_head = (CircleImageView) findViewById(R.id.civ_head);
		btn_wenzhen = (Button) findViewById(R.id.btn_wenzhen);

		// A comma goes between elements but not after the last one. For example, [3, 7, 12]
		// becomes "3,7,12" and an empty list becomes "".
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < list_id.size(); i++) {
			sb.append(list_id.get(i));
			if (i < list_id.size() - 1) {
				sb.append(",");
			}
		}
		ih_ids = sb.toString();

		btn_wenzhen.setOnClickListener(new Button.OnClickListener() {

			public void onClick(View v) {
				commit();
			}
		});
		// The request starts only after every view is looked up, because the reply fills those
		// views through next.
		initData();
	}

	/**
	 * Parses the reply to the purchase request. Inside the "result" object, a resCode of "200"
	 * shows a success toast, opens MainActivity and closes this screen. Any other code shows a
	 * network-error toast. The "purchase" value is skipped. IOException, NumberFormatException and
	 * Resources.NotFoundException are turned into a server-error toast.
	 */
	public void commitJson(String result) {
		try {
			JsonReader reader = new JsonReader(new StringReader(result));
			reader.beginObject();
			while (reader.hasNext()) {
				if ("result".equals(reader.nextName())) {
					reader.beginObject();
					while (reader.hasNext()) {
						if (reader.nextName().equals("resCode")) {
							// nextString also returns a JSON number as text, so both "resCode":200
							// and "resCode":"200" take the success branch.
							if ("200".equals(reader.nextString())) {

								Utils.showToast(this, "免费问诊成功，请等待工作人员联系您！");

								Intent intent = new Intent(this, MainActivity.class);
								startActivity(intent);
								finish();

							} else {
								Utils.showToast(this, "网络错误！");
							}
						}
						if (reader.nextName().equals("errMsg")) {
							reader.skipValue();
						}
					}
					reader.endObject();
				}

				if (reader.nextName().equals("purchase")) {

					reader.skipValue();
				}

			}
			reader.endObject();
			reader.close();
		} catch (NumberFormatException e) {
			Utils.showToast(getApplicationContext(), "服务器错误");
		} catch (Resources.NotFoundException e) {
			Utils.showToast(getApplicationContext(), "服务器错误");
		} catch (IOException e) {
			Utils.showToast(getApplicationContext(), "服务器错误");
		}
	}

	/**
	 * Parses the detail reply. The values inside "result" are skipped. Each known key in the
	 * "doctor" object is copied into a new Doctor through its setter. A key whose value is JSON
	 * null is consumed without calling the setter, so that Doctor field keeps its default.
	 */
	public void getJson(String result) {
		try {
			JsonReader reader = new JsonReader(new StringReader(result));
			reader.beginObject();
			while (reader.hasNext()) {
				if ("result".equals(reader.nextName())) {
					reader.beginObject();
					while (reader.hasNext()) {
						if (reader.nextName().equals("resCode")) {

							reader.skipValue();
						}
						if (reader.nextName().equals("errMsg")) {
							reader.skipValue();
						}
					}
					reader.endObject();
				}

				if (reader.nextName().equals("doctor")) {
					reader.beginObject();
					// Each parsed response creates a fresh Doctor, which replaces any earlier one.
					doctor = new Doctor();
					while (reader.hasNext()) {
						String name = reader.nextName();
						if (name.equals("id")) {
							if (reader.peek() == JsonToken.NULL) {
								reader.skipValue();
							} else {
								doctor.setId(reader.nextString());
							}
						} else if (name.equals("hospital_id")) {
							if (reader.peek() == JsonToken.NULL) {
								reader.skipValue();
							} else {
								doctor.setHospital_id(reader.nextString());
							}
						} else if (name.equals("name")) {
							if (reader.peek() == JsonToken.NULL) {
								reader.skipValue();
							} else {
								doctor.setName(reader.nextString());
							}
						} else if (name.equals("photo")) {
							if (reader.peek() == JsonToken.NULL) {
								reader.skipValue();
							} else {
								doctor.setPhoto(reader.nextString());
							}
						} else if (name.equals("education")) {
							if (reader.peek() == JsonToken.NULL) {
								reader.skipValue();
							} else {
								doctor.setEducation(reader.nextString());
							}
						} else if (name.equals("speciality")) {
							if (reader.peek() == JsonToken.NULL) {
								reader.skipValue();
							} else {
								doctor.setSpeciality(reader.nextString());
							}
						} else if (name.equals("achievement")) {
							if (reader.peek() == JsonToken.NULL) {
								reader.skipValue();
							} else {
								doctor.setAchievement(reader.nextString());
							}
						} else if (name.equals("honor")) {
							if (reader.peek() == JsonToken.NULL) {
								reader.skipValue();
							} else {
								doctor.setHonor(reader.nextString());
							}
						} else if (name.equals("flow")) {
							if (reader.peek() == JsonToken.NULL) {
								reader.skipValue();
							} else {
								doctor.setFlow(reader.nextString());
							}
						} else if (name.equals("weight")) {
							if (reader.peek() == JsonToken.NULL) {
								reader.skipValue();
							} else {
								doctor.setWeight(reader.nextString());
							}
						} else if (name.equals("charge")) {
							if (reader.peek() == JsonToken.NULL) {
								reader.skipValue();
							} else {
								doctor.setCharge(reader.nextString());
							}
						} else if (name.equals("involved")) {
							if (reader.peek() == JsonToken.NULL) {
								reader.skipValue();
							} else {
								doctor.setInvolved(reader.nextString());
							}
						} else if (name.equals("department")) {
							if (reader.peek() == JsonToken.NULL) {
								reader.skipValue();
							} else {
								doctor.setDepartment(reader.nextString());
							}
						} else if (name.equals("title")) {
							if (reader.peek() == JsonToken.NULL) {
								reader.skipValue();
							} else {
								doctor.setTitle(reader.nextString());
							}
						}
					}

					reader.endObject();
				}
			}
			reader.endObject();
			reader.close();
			// Rendering happens only after the whole object has been read without an exception. On
			// a caught exception the user sees the error toast instead of a half-filled screen.
			next();
		} catch (NumberFormatException e) {
			Utils.showToast(getApplicationContext(), "服务器错误");
		} catch (Resources.NotFoundException e) {
			Utils.showToast(getApplicationContext(), "服务器错误");
		} catch (IOException e) {
			Utils.showToast(getApplicationContext(), "服务器错误");
		}
	}

	/**
	 * Copies the parsed Doctor into the views and loads the photo. The intro text comes from the
	 * intent, not from the response.
	 */
	private void next() {
		tv_name.setText(doctor.getName());
		tv_ke.setText(doctor.getDepartment());
		tv_zhiwei.setText(doctor.getTitle());
		tv_hospital.setText(doctor.getEducation());
		tv_zhuzhi.setText(doctor.getSpeciality());
		tv_detail.setText(doctor.getFlow());
		tv_jieshao.setText(intro);
		// For example, a charge of "50" is shown as "￥50/次".
		tv_cost.setText("￥" + doctor.getCharge() + "/次");
		tv_number.setText(doctor.getInvolved());
		// The same loadfail drawable is shown while loading and on failure. Disk caching lets a
		// repeat visit reuse the downloaded photo.
		DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.loadfail)
				.showImageOnFail(R.drawable.loadfail).cacheOnDisk(true).build();
		// Configures the shared ImageLoader singleton with defaults for this context before
		// displayImage uses it.
		imageloader.init(ImageLoaderConfiguration.createDefault(this));
		imageloader.displayImage(doctor.getPhoto(), civ_head, options);

	}

	public void initData() {

		// The doctor id goes into the query string. Message code 1 routes the reply to getJson.
		String url = "http://api.service.example:7777/doctor/detail?id=" + doctorId;
		new HttpURLConnectionThread(this, handler, url, 1).start();
	}

	/**
	 * Posts the joined ids, the doctor id and a "comment" key with a null value. Message code 2
	 * routes the reply to commitJson.
	 */
	public void commit() {
		String url = "http://api.service.example:7777/purchase/create";
		Map<String, String> data = new HashMap<String, String>();
		data.put("ih_ids", ih_ids);
		data.put("doctor_id", String.valueOf(doctorId));
		data.put("comment", null);
		new HttpPostThread(this, handler, 2, data, url).start();
	}

	/**
	 * Created during construction on the main thread, so handleMessage runs on the UI thread and
	 * may update views. msg.obj must be non-null, because toString is called on it.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				String result = msg.obj.toString();
				// An empty reply counts as a network failure and is not parsed.
				if (result.equals("")) {
					Utils.showToast(getApplicationContext(), "加载失败，请检查网络状态...");
				} else {
					getJson(result);
				}
			}
			if (msg.what == 2) {
				String result = msg.obj.toString();
				if (result.equals("")) {
					Utils.showToast(getApplicationContext(), "加载失败，请检查网络状态...");
				} else {
					commitJson(result);
				}
			}
		}
	};
}
