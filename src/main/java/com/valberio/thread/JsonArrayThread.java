/*
 * Runs one HttpUtil.httpClientJsonArray request on its own thread, posting a JSONArray to a URL.
 * It sends the returned string to the caller's handler, tagged with the caller's what code.
 */
package com.valberio.thread;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.valberio.util.HttpUtil;

import org.json.JSONArray;

// 提交JSONArray数据的Http请求线程
public class JsonArrayThread extends Thread {

	private String url;
	private Context context;
	private JSONArray data;
	private Handler handler;
	private Integer what;

	public JsonArrayThread(Context context, Handler handler, String url, JSONArray data, Integer what) {
		this.context = context;
		this.handler = handler;
		this.url = url;
		this.data = data;
		this.what = what;
	}

	public void run() {
		super.run();
		String result = HttpUtil.httpClientJsonArray(context, url, data);
		Message m = new Message();
		m.obj = result;

		// The Integer is unboxed here, so a null code fails on this thread before any message is
		// sent.
		m.what = what;
		handler.sendMessage(m);
	}

}
