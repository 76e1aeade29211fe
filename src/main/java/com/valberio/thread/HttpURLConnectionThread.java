/*
 * Fetches from the address held in string by way of HttpUtil.httpURLConnection on a separate
 * thread. It then sends the result string to the caller's handler, tagged with the caller's what
 * code.
 */
package com.valberio.thread;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.valberio.util.HttpUtil;

/*通过HttpURLConnection获取网络数据*/
public class HttpURLConnectionThread extends Thread {
	private String string;
	private Context context;
	private Handler handler;
	private Integer what;

	public HttpURLConnectionThread(Context context, Handler handler,String string,Integer what) {
		this.context = context;
		this.handler = handler;
		this.string = string;
		this.what=what;
	}

	public void run() {
		super.run();

		// This call blocks for the whole request, which is why it runs off the handler's thread.
		String result = HttpUtil.httpURLConnection(context, string);
		Message m = new Message();
		m.obj = result;

		m.what = what;
		handler.sendMessage(m);
	}
}
