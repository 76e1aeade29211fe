/*
 * Runs one HttpUtil.httpPost request with form-style map data on its own thread. It sends the
 * returned string to the caller's handler, tagged with the caller's what code. The constructor
 * takes what before data and url.
 */
package com.valberio.thread;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.valberio.util.HttpUtil;

import java.util.Map;

//Http post 请求线程
public class HttpPostThread extends Thread {

	private String url;
	private Map<String, String> data;
	private Context context;
	private Handler handler;
	private Integer what;

	public HttpPostThread(Context context, Handler handler,Integer what, Map<String, String> data, String url) {
		this.context = context;
		this.handler = handler;
		this.what=what;
		this.data = data;
		this.url = url;
	}

	public void run() {
		super.run();
		// The request blocks only this thread; the handler's thread sees the result through the
		// message.
		String result = HttpUtil.httpPost(context,data,url);
		Message m = new Message();
		m.obj = result;
		m.what = what;
		handler.sendMessage(m);
	}
}
