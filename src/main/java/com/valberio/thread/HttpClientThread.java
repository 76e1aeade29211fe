/*
 * Runs one HttpUtil.httpClient request on its own thread, posting a JSONObject to a URL. It sends
 * the returned string to the caller's handler in a new Message tagged with the caller's what code.
 */
package com.valberio.thread;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.valberio.util.HttpUtil;

import org.json.JSONObject;

// 提交JSONObject数据的Http Client请求线程
public class HttpClientThread extends Thread {

	private String url;
	private Context context;
	private JSONObject data;
	private Handler handler;
	private Integer what;

	public HttpClientThread(Context context, Handler handler, String url, JSONObject data, Integer what) {
		this.context = context;
		this.handler = handler;
		this.url = url;
		this.data = data;
		this.what = what;
	}

	public void run() {
		super.run();
		
		// Blocks this worker thread for the whole request, not the handler's thread.
		String result = HttpUtil.httpClient(context, url, data);
		Message m = new Message();
		m.obj = result;

		// The Integer is unboxed into the int field, so callers must pass a non-null code.
		m.what = what;
		handler.sendMessage(m);
	}

}
