/*
 * Lists the user's own records a page at a time. getRecord asks for the page at offset start and
 * moves start forward at once; the network thread replies through handler with what 1. recordJson
 * then appends the parsed records to list and refreshes the adapter. A pull in either direction
 * asks for the next page only if the last reply had resCode 200. A tap opens RecordDetailActivity
 * for that record's id.
 */
package com.valberio.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.JsonReader;
import android.util.JsonToken;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.valberio.bean.Record;
import com.valberio.thread.HttpURLConnectionThread;
import com.valberio.util.Utils;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * 我的病历列表：分页读取自己的病历，点击查看详情，问诊进入病历选择
 */
public class RecordActivity extends Activity implements AdapterView.OnItemClickListener {
	/**
	 * Shows records from list; each pull appends a page and never reloads the list from the start.
	 */
	private PullToRefreshListView lv_record;
	private List<Record> list = new ArrayList<Record>();
	private MyAdapter adapter = new MyAdapter();
	/**
	 * Offset sent for the next page request. getRecord adds count right after starting a request,
	 * so successive requests use 0, 7, 14 and so on.
	 */
	private int start = 0;
	/**
	 * Page size, sent as the limit parameter.
	 */
	private int count = 7;
	/**
	 * Set to "success" or "error" from the last parsed resCode. It stays null until a reply
	 * parses, so a pull before then only shows a toast.
	 */
	private String updateResult;
	/**
	 * Created on the UI thread, so replies are handled on the main thread where views and list may
	 * be touched.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				String result = msg.obj.toString();
				if (result.equals("")) {
					Utils.showToast(getApplicationContext(), "加载失败，请检查网络状态...");
					// Example: after the first page start is 7, and the request for offset 7 moves
					// it to 14. If that reply is empty, start goes back to 7, so the next pull
					// asks for offset 7 again.
					start = start - count;// 这一页没有取到，下次重新请求
				} else {
					recordJson(result);
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record);
		back();
		initView();
		// First page load, independent of updateResult.
		getRecord();
	}

	private void back() {
		ImageView iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void initView() {
		TextView tv_wenzhen = (TextView) findViewById(R.id.tv_wenzhen);
		tv_wenzhen.setVisibility(View.VISIBLE);
		tv_wenzhen.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(RecordActivity.this, WenZhenChooseActivity.class));
			}
		});
		lv_record = (PullToRefreshListView) findViewById(R.id.lv_record);
		// BOTH enables the pull gesture at both the top and the bottom of the list.
		lv_record.setMode(PullToRefreshBase.Mode.BOTH);
		lv_record.setAdapter(adapter);
		lv_record.setOnItemClickListener(this);
		// 下拉和上拉都加载下一页
		lv_record.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// A pull loads more only if the previous reply had resCode 200. After an "error"
				// reply, every later pull just shows a toast.
				if ("success".equals(updateResult)) {
					getRecord();
				} else {
					Toast.makeText(getApplicationContext(), "加载失败，请重新加载！", 3000).show();
				}
				// Called before the reply arrives, so the indicator closes at once and the rows
				// appear later when handler runs.
				lv_record.onRefreshComplete();
			}
		});
	}

	public void getRecord() {
		String url = "http://ios.health.example:7777/illness/history/list?start=" + start + "&limit=" + count;
		new HttpURLConnectionThread(this, handler, url, 1).start();
		// The offset moves forward before the reply, so two quick pulls ask for different pages.
		start = start + count;
	}

	/**
	 * Streams the top-level object. Under "result" only resCode is read; under "list" each object
	 * becomes a Record from id, title and create_time. A null value is skipped, leaving that field
	 * at its default (id 0, title null). Records are appended to list, and the adapter is notified
	 * once after the whole object has been read.
	 */
	private void recordJson(String result) {
		try {
			JsonReader reader = new JsonReader(new StringReader(result));
			reader.beginObject();
			while (reader.hasNext()) {
				String name = reader.nextName();
				if ("result".equals(name)) {
					reader.beginObject();
					while (reader.hasNext()) {
						if ("resCode".equals(reader.nextName())) {
							// Android's JsonReader.nextString also returns a bare number as text,
							// so both 200 and "200" count as success.
							updateResult = "200".equals(reader.nextString()) ? "success" : "error";
						} else {
							reader.skipValue();
						}
					}
					reader.endObject();
				} else if ("list".equals(name)) {
					reader.beginArray();
					while (reader.hasNext()) {
						Record record = new Record();
						reader.beginObject();
						while (reader.hasNext()) {
							String key = reader.nextName();
							// Typed reads throw on a JSON null, so null values are skipped before
							// nextInt or nextString is tried.
							if (reader.peek() == JsonToken.NULL) {
								reader.skipValue();
							} else if ("id".equals(key)) {
								// nextInt also accepts a quoted integer; a non-integer throws
								// NumberFormatException, which the catch below handles.
								record.setId(reader.nextInt());
							} else if ("title".equals(key)) {
								record.setTitle(reader.nextString());
							} else if ("create_time".equals(key)) {
								record.setTime(reader.nextString());
							} else {
								reader.skipValue();
							}
						}
						reader.endObject();
						list.add(record);
					}
					reader.endArray();
				} else {
					reader.skipValue();
				}
			}
			reader.endObject();
			reader.close();
			adapter.notifyDataSetChanged();
		} catch (NumberFormatException | IOException e) {
			Utils.showToast(getApplicationContext(), "服务器错误");
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// 第0行是下拉刷新的头部
		Intent intent = new Intent(this, RecordDetailActivity.class);
		// Example: the first record sits at list position 1, which maps to list index 0.
		intent.putExtra("id", list.get(position - 1).getId());
		startActivity(intent);
	}

	/**
	 * Reads the activity's list directly, so appends show after notifyDataSetChanged; item ids are
	 * just positions.
	 */
	class MyAdapter extends BaseAdapter {
		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup vg) {
			if (convertView == null) {
				// Inflates only when no recycled row is supplied; a recycled row gets both texts
				// overwritten below.
				convertView = LayoutInflater.from(RecordActivity.this).inflate(R.layout.activity_record_item, null);
			}
			((TextView) convertView.findViewById(R.id.tv_title)).setText(list.get(position).getTitle());
			((TextView) convertView.findViewById(R.id.tv_time)).setText(list.get(position).getTime());
			return convertView;
		}
	}
}
