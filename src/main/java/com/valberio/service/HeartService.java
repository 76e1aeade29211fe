/*
 * Sends a heartbeat every ten minutes while the service runs. Each start clears the time handler
 * and schedules a task that reads the saved token and posts it on an HttpPostThread. The thread
 * returns its reply to handler as message what 1. An empty string shows a toast, and any other
 * reply goes to getJson. onDestroy clears the same handler so no further beat is scheduled.
 */
package com.valberio.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.JsonReader;
import android.util.Log;

import com.valberio.thread.HttpPostThread;
import com.valberio.util.Utils;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

public class HeartService extends Service {

	private SharedPreferences sharedpreferences;

	/**
	 * Built with no looper argument, so handleMessage runs on the thread that created the service,
	 * not on the network thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				String result = msg.obj.toString();
				if (result.equals("")) {
					Utils.showToast(HeartService.this.getApplicationContext(),"加载失败，请检查网络连接...");
				} else {
					getJson(result);
				}
			}
		}
	};

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

	}

	// 发送心跳
	public void sendHeart() {
		// The token is read again on each beat, so a token saved later is used on the next send;
		// when none is stored, null goes into the map.
		sharedpreferences = this.getSharedPreferences("miaoyi", Context.MODE_PRIVATE);
		String token = sharedpreferences.getString("token", null);
		String url = "http://ios.service.example:7777/user/heart";
		Map<String, String> data = new HashMap<String, String>();
		data.put("token", token);
		new HttpPostThread(this.getApplicationContext(), handler, 1, data, url).start();
	}

	// 解析JSON
	public void getJson(String result) {
		try {
			JsonReader reader = new JsonReader(new StringReader(result));
			reader.beginObject();
			while (reader.hasNext()) {
				if ("result".equals(reader.nextName())) {
					reader.beginObject();
					while (reader.hasNext()) {

						if ("resCode".equals(reader.nextName())) {
							System.out.println(reader.nextString());
						}

						if ("errMsg".equals(reader.nextName())) {
							System.out.println(reader.nextString());
						}
					}
					reader.endObject();
				}

				// An "ok" status needs no action; any other value is written to the error log
				// under the tag login.
				if ("status".equals(reader.nextName())) {
					String status = reader.nextString();
					if ("ok".equals(status)) {
						 
					} else {
						Log.e("login", "自动登录失败！");
					}
				}
			}
			reader.endObject();
			reader.close();
		} catch (IOException e) {

			// Malformed JSON from JsonReader arrives as an IOException and is only printed;
			// nothing is retried until the next scheduled beat.
			e.printStackTrace();
		}
	}

	// 心跳计时，再次启动服务时只保留一条
	private final Handler time = new Handler();

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// Passing null removes every pending callback and message on time, including a
		// self-reposting task left from an earlier start.
		time.removeCallbacksAndMessages(null);
		Runnable task = new Runnable() {
			public void run() {
				sendHeart();
				// The task reposts itself after each send: 1000 * 60 * 10 = 600000 ms, which is
				// ten minutes between beats.
				time.postDelayed(this, 1000 * 60 * 10);
			}
		};
		// The first beat also waits the full ten minutes, so none is sent at start.
		time.postDelayed(task, 1000 * 60 * 10); // initial delay
	}

	@Override
	public void onDestroy() {
		// Without this, the pending runnable would still fire and keep sending after the service
		// is gone.
		time.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

}
