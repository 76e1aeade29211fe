/*
 * Uploads one file to a URL through HttpUtil.upload on its own thread. It sends the returned
 * string to the caller's handler, tagged with the caller's what code.
 */
package com.valberio.thread;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.valberio.util.HttpUtil;

import java.io.File;

public class UploadThread extends Thread {

	private File file;
	private Context context;
	private String url;
	private Handler handler;
	private Integer what;

	public UploadThread(Context context, Handler handler, File file, String url, Integer what) {
		this.context = context;
		this.handler = handler;
		this.file = file;
		this.url = url;
		this.what = what;
	}

	public void run() {
		super.run();

		// The upload blocks this thread until HttpUtil returns its result string.
		String result = HttpUtil.upload(context, file, url);
		Message m = new Message();
		m.obj = result;
		m.what = what;
		handler.sendMessage(m);
	}
}
