/*
 * Shows one training plan's details, chosen by the int extra "id" in the launching intent, and
 * lets the user join it. initData requests the detail with message code 1; getJson parses the
 * "train" object, fills the views and loads the icon as the layout background. The join button
 * posts the train id with code 2; create parses the returned "log", keeps its id in logId and
 * starts UserTrainService with it. Both replies come back through one Handler, where an empty
 * string means the request failed.
 */
package com.valberio.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.JsonReader;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valberio.bean.Train;
import com.valberio.service.UserTrainService;
import com.valberio.thread.HttpPostThread;
import com.valberio.thread.HttpURLConnectionThread;
import com.valberio.util.Utils;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

public class TrainDetailActivity extends Activity {
	private TextView tv_title, tv_diffcult, tv_part, tv_wancheng, tv_leiji,
			tv_xiaohao, tv_content;
	private Button btn_join;
	private LinearLayout ll_train;
	/**
	 * Taken from the launching intent's "id" extra in initView and used by both requests.
	 */
	private int trainId;
	private Train train;
	/**
	 * Set from the "id" field of the joined log; if that field is absent it stays null and is
	 * still passed to the service.
	 */
	private String logId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_traindetail);
		back();
		initView();
	}

	private void back() {
		ImageView iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	public void initView() {
		Intent intent = getIntent();
		// getExtras() must be non-null; a missing "id" key yields 0.
		trainId = intent.getExtras().getInt("id");
		tv_title = (TextView) findViewById(R.id.tv_traintitle);
		tv_diffcult = (TextView) findViewById(R.id.tv_difficulty);
		tv_part = (TextView) findViewById(R.id.tv_part);
		tv_wancheng = (TextView) findViewById(R.id.tv_wancheng);
		tv_leiji = (TextView) findViewById(R.id.tv_leiji);
		tv_xiaohao = (TextView) findViewById(R.id.tv_xiaohao);
		tv_content = (TextView) findViewById(R.id.tv_content);
		ll_train = (LinearLayout) findViewById(R.id.ll_train);
		btn_join = (Button) findViewById(R.id.btn_join);
		btn_join.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The button is relabelled and disabled as soon as the request is sent, without
				// waiting for the reply, so a second tap cannot post again.
				joinData();
				btn_join.setText("已参加");
				btn_join.setEnabled(false);
			}
		});
		initData();
	}

	public void joinData() {
		String url = "http://api.fitness-app.example:7777/usertrain/create";
		Map<String, String> data = new HashMap<String, String>();
		// Sent as decimal text, so id 12 becomes "12".
		data.put("trainid", trainId + "");
		// HttpPostThread takes the message code before the data and the URL, a different argument
		// order from HttpURLConnectionThread.
		new HttpPostThread(this, handler, 2, data, url).start();

	}

	public void initData() {

		String url = "http://api.fitness-app.example:7777/train/detail?id=" + trainId;
		new HttpURLConnectionThread(getApplicationContext(), handler, url, 1)
				.start();
	}

	/**
	 * Runs on the main thread; code 1 carries the detail reply and code 2 the join reply.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String result = msg.obj.toString();
			if (msg.what == 1) {
				if (result.equals("")) {
					Utils.showToast(getApplicationContext(), "加载失败，请检查网络状态...");
				} else {
					getJson(result);
				}
			}
			if (msg.what == 2) {

				if (result.equals("")) {
					Utils.showToast(getApplicationContext(), "加载失败，请检查网络状态...");
				} else {
					create(result);
				}
			}

		}
	};

	/**
	 * Parses the join reply's "log" object into a new Train that replaces the displayed one,
	 * without calling setData, then starts UserTrainService with the log id.
	 */
	public void create(String result) {
		try {
			JsonReader reader = new JsonReader(new StringReader(result));
			reader.beginObject();
			while (reader.hasNext()) {
				String name1 = reader.nextName();
				if ("result".equals(name1)) {
					reader.beginObject();
					while (reader.hasNext()) {
						String name = reader.nextName();
						if (name.equals("resCode")) {

							reader.skipValue();
						}
						if (reader.nextName().equals("errMsg")) {
							reader.skipValue();
						}
					}
					reader.endObject();
				}
				if (reader.nextName().equals("log")) {
					reader.beginObject();
					train = new Train();
					while (reader.hasNext()) {
						String name = reader.nextName();
						String value = reader.nextString();
						if (name.equals("id")) {
							train.setId(value);
							logId = value;
						} else if (name.equals("title")) {
							train.setTitle(value);
						} else if (name.equals("iconurl")) {
							train.setIconurl(value);
						} else if (name.equals("difficulty")) {
							train.setDifficulty(value);
						} else if (name.equals("part")) {
							train.setPart(value);
						} else if (name.equals("task")) {
							train.setTask(value);
						} else if (name.equals("lastday")) {
							train.setLastday(value);
						} else if (name.equals("suitgroup")) {
							train.setSuitgroup(value);
						} else if (name.equals("length")) {
							train.setLength(value);
						} else if (name.equals("calorie")) {
							train.setCalorie(value);
						} else if (name.equals("content")) {
							train.setContent(value);
						}
					}
					reader.endObject();
				}
			}
			reader.endObject();
			reader.close();
			// Reached only when the whole reply parses without one of the caught exceptions, so a
			// failed parse starts no service.
			Intent intent = new Intent(this, UserTrainService.class);
			intent.putExtra("logId", logId);
			startService(intent);
		} catch (NumberFormatException | Resources.NotFoundException | IOException e) {
			Utils.showToast(getApplicationContext(), "服务器错误");
		}
	}

	/**
	 * Parses the detail reply and calls setData as soon as the "train" object has been read;
	 * fields other than those listed are read and ignored.
	 */
	public void getJson(String result) {
		try {
			JsonReader reader = new JsonReader(new StringReader(result));
			reader.beginObject();
			while (reader.hasNext()) {
				String name1 = reader.nextName();
				if ("result".equals(name1)) {
					reader.beginObject();
					while (reader.hasNext()) {
						String name = reader.nextName();
						if (name.equals("resCode")) {

							reader.skipValue();
						}
						if (reader.nextName().equals("errMsg")) {
							reader.skipValue();
						}
					}
					reader.endObject();
				}
				if (reader.nextName().equals("train")) {
					reader.beginObject();
					train = new Train();
					while (reader.hasNext()) {
						String name = reader.nextName();
						String value = reader.nextString();
						if (name.equals("id")) {
							train.setId(value);
						} else if (name.equals("title")) {
							train.setTitle(value);
						} else if (name.equals("iconurl")) {
							train.setIconurl(value);
						} else if (name.equals("difficulty")) {
							train.setDifficulty(value);
						} else if (name.equals("part")) {
							train.setPart(value);
						} else if (name.equals("task")) {
							train.setTask(value);
						} else if (name.equals("lastday")) {
							train.setLastday(value);
						} else if (name.equals("suitgroup")) {
							train.setSuitgroup(value);
						} else if (name.equals("length")) {
							train.setLength(value);
						} else if (name.equals("calorie")) {
							train.setCalorie(value);
						} else if (name.equals("content")) {
							train.setContent(value);
						}
					}
					reader.endObject();
					setData();
				}
			}
			reader.endObject();
			reader.close();

		} catch (NumberFormatException | Resources.NotFoundException | IOException e) {
			Utils.showToast(getApplicationContext(), "服务器错误");
		}
	}

	/**
	 * Requires train to be set; the text views get their labels and units added, and the icon
	 * download begins last.
	 */
	public void setData() {
		tv_title.setText(train.getTitle());
		tv_diffcult.setText("难度：" + train.getDifficulty());
		tv_part.setText("锻炼部位：" + train.getPart());
		tv_wancheng.setText(train.getTask());
		tv_leiji.setText(train.getLastday() + "天");
		tv_xiaohao.setText(train.getCalorie() + "千卡");
		tv_content.setText(train.getContent());
		new DownloadImageTask().execute(train.getIconurl());
	}

	/**
	 * Downloads the icon on a background thread and sets it as the layout background on the UI
	 * thread.
	 */
	private class DownloadImageTask extends AsyncTask<String, Void, Drawable> {

		protected Drawable doInBackground(String... urls) {

			return Utils.loadImageFromNetwork(TrainDetailActivity.this,
					urls[0]);
		}

		protected void onPostExecute(Drawable result) {
			ll_train.setBackground(result);
		}

	}
}
