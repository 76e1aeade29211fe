/*
 * Reports a training log as finished ten minutes after the service is started for it. onStart
 * takes logId from the intent extras and starts a TimeCount countdown. When the countdown ends, it
 * restores the id it captured, and finishData posts that id on an HttpPostThread. The reply
 * returns to handler as message what 1. An empty string shows a toast, and any other reply goes to
 * finish, which reads the result block and fills train from the log object.
 */
package com.valberio.service;

import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.JsonReader;

import com.valberio.bean.Train;
import com.valberio.thread.HttpPostThread;
import com.valberio.util.Utils;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

public class UserTrainService extends Service {
	/**
	 * Holds only the newest countdown; replacing the reference does not cancel an earlier timer,
	 * so each started log still gets its own report.
	 */
	TimeCount tc;
	
	/**
	 * Replaced by a new Train each time a reply contains a log object.
	 */
	private Train train;
	
	/**
	 * Shared by onStart and finishData, and overwritten on every start, which is why TimeCount
	 * keeps its own copy.
	 */
	private  String logId;

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				String result = msg.obj.toString();
				if (result.equals("")) {
					Utils.showToast(UserTrainService.this.getApplicationContext(), "加载失败，请检查网络连接...");
				} else {
					finish(result);
				}
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	
	
	// 解析JSON
		public void finish(String result) {
			JsonReader reader;
			try {
				reader = new JsonReader(new StringReader(result));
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

					if (reader.nextName().equals("log")) {
						reader.beginObject();
							train= new Train();
						while (reader.hasNext()) {
							String name = reader.nextName();
							// nextString accepts JSON numbers as well as strings, so numeric
							// fields such as length or calorie arrive as their text; names not
							// listed below are read and dropped.
							String value = reader.nextString();
							
							if (name.equals("id")) {
								train.setId(value);
							}else if (name.equals("title")) {
								train.setTitle(value);
							}else if (name.equals("iconurl")) {
								train.setIconurl(value);
							}else if (name.equals("difficulty")) {
								train.setDifficulty(value);
							}else if (name.equals("part")) {
								train.setPart(value);
							}else if (name.equals("task")) {
								train.setTask(value);
							}else if (name.equals("lastday")) {
								train.setLastday(value);
							}else if (name.equals("suitgroup")) {
								train.setSuitgroup(value);
							}else if (name.equals("length")) {
								train.setLength(value);
							}else if (name.equals("calorie")) {
								train.setCalorie(value);
							}else if (name.equals("content")) {
								train.setContent(value);
							}
						}
						reader.endObject();
					}
				}
				reader.endObject();
				reader.close();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				// Malformed JSON arrives here and is only printed, so train may be left partly
				// filled.
				e.printStackTrace();
			}
		}
	
	
	public void finishData() {
		String url = "http://api.service.example:7777/usertrain/finish";
		Map<String, String> data = new HashMap<String, String>();
		data.put("logid", logId);
		// The reply comes back as what 1, which handler passes to finish.
		new HttpPostThread(this, handler, 1, data, url).start();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		if (intent == null) {// 系统重启服务时没有intent，也就没有要上报的训练
			return;
		}
		// Callers must start the service with a "logId" string extra; the TimeCount built next
		// captures it.
		logId= intent.getExtras().getString("logId");
		// The total is 600000 ms with 1000 ms ticks, so onTick runs about once a second and does
		// nothing; only onFinish acts.
		tc = new TimeCount(1000 * 60*10, 1000);
		tc.start();
		
	}

	class TimeCount extends CountDownTimer {
		/**
		 * Set when the TimeCount is built, right after onStart stores logId. For example, a start
		 * for log A followed by one for B makes A's timer post A and B's timer post B.
		 */
		private final String log = logId;// 本次计时的训练记录，再参加别的训练也不变

		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			// A later start may have overwritten logId, so this timer's own id is put back before
			// finishData reads it.
			logId = log;
			finishData();
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
		}
	}
}
