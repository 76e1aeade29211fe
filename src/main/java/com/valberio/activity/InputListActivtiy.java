/*
 * Shows a pull-to-refresh list of the user's logged records, fetched from a server one page at a
 * time. initData builds a paged request and starts HttpURLConnectionThread, whose reply comes back
 * to the handler as message 1. getJson then parses the reply, appends its records to the shared
 * list, rebinds the adapter and restores the scroll position saved by location(). A pull at either
 * end starts LoadaDataThread, which checks the outcome stored by the last parse and, on success,
 * requests the next page. The start offset moves ahead before each reply arrives and moves back
 * when a reply is empty.
 */
package com.valberio.activity;

import android.app.Activity;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.JsonReader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.valberio.bean.InputList;
import com.valberio.thread.HttpURLConnectionThread;
import com.valberio.util.Utils;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public class InputListActivtiy extends Activity {
	private PullToRefreshListView lv_input;
	private MyAdapter adapter;
	/**
	 * Offset of the next page to request; with count 7, successive requests ask for start 0, 7, 14
	 * and so on.
	 */
	public int start = 0;
	public int count = 7;
	/**
	 * Each parsed page is appended here and the list is never cleared; MyAdapter holds this same
	 * list, so pages accumulate in the view.
	 */
	private List<InputList> list = new ArrayList<InputList>();
	/**
	 * Set to "success" when the last parsed reply had resCode 200 and to "error" otherwise; it
	 * stays null until a result object has been parsed.
	 */
	private String updateResult;
	public int trainId;
	/**
	 * Runs on the main thread; what 1 matches the code passed in initData, and an empty string
	 * marks a failed request.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 1) {
				String result = msg.obj.toString();
				if (result.equals("")) {
					Utils.showToast(getApplicationContext(), "加载失败，请检查网络状态...");
					// Undoes the advance made in initData: if the request for start 7 failed,
					// start had moved to 14 and now returns to 7, so the same page is requested
					// again.
					start -= count;// 这一页没有取到，下次重新请求
				} else {
					getJson(result); // json解析 并显示到页面
				}
			}
		}
	};
	/**
	 * First visible row, recorded by the scroll listener and reapplied after each rebind.
	 */
	public int position;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_inputlist);
		back();
		lv_input = (PullToRefreshListView) findViewById(R.id.lv_input);
		initData();
		initPull();
		location();
		initData();
	}

	public void initData() {
		String url = "http://api.backend.example:7777/userrecord/listlog?start="
				+ start + "&limit=" + count;

		new HttpURLConnectionThread(this, handler, url, 1).start();
		// The offset moves ahead as soon as the request starts, before any reply; the handler
		// subtracts count again if the reply is empty.
		start += count;
	}

	/**
	 * 返回按钮
	 */
	private void back() {
		ImageView iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Json解析
	 */
	public void getJson(String result) {
		// Expects a top-level object that holds a result object, whose resCode sets updateResult,
		// and a list array of records.
		try {
			InputList input = null;
			JsonReader reader = new JsonReader(new StringReader(result));
			reader.beginObject();
			while (reader.hasNext()) {
				if ("result".equals(reader.nextName())) {
					reader.beginObject();
					while (reader.hasNext()) {
						if (reader.nextName().equals("resCode")) {
							String resCode = reader.nextString();
							if ("200".equals(resCode)) {
								updateResult = "success";
							} else {
								updateResult = "error";
							}
						}
						if (reader.nextName().equals("errMsg")) {
							reader.skipValue();
						}
					}
					reader.endObject();
				}
				if (reader.nextName().equals("list")) {
					reader.beginArray();

					while (reader.hasNext()) {
						reader.beginObject();
						input = new InputList();
						while (reader.hasNext()) {
							String name = reader.nextName();
							// Each record field is read with nextString and kept as text; names
							// that match none of the cases below are read and dropped.
							String value = reader.nextString();

							if (name.equals("id")) {
								input.setId(value);
							} else if (name.equals("userid")) {
								input.setUserid(value);
							} else if (name.equals("typename")) {
								input.setTypename(value);
							} else if (name.equals("name")) {
								input.setName(value);
							} else if (name.equals("unit")) {
								input.setUnit(value);
							} else if (name.equals("date")) {
								input.setDate(value);
							} else if (name.equals("value")) {
								input.setValue(value);
							}
						}
						list.add(input);
						reader.endObject();
					}
					reader.endArray();

				}

			}
			reader.endObject();

			reader.close();
			// A new adapter is built over the same growing list on every parse, which redraws the
			// rows; the selection below then scrolls back to the saved row.
			adapter = new MyAdapter(list);
			lv_input.setAdapter(adapter);
			// The refresh listener is only set here, so pulls start loads only after a first reply
			// has been parsed.
			updataData();
			lv_input.getRefreshableView().setSelection(position);

		} catch (NumberFormatException e) {
			Utils.showToast(getApplicationContext(), "服务器错误");
		} catch (Resources.NotFoundException e) {
			Utils.showToast(getApplicationContext(), "服务器错误");
		} catch (IOException e) {
			Utils.showToast(getApplicationContext(), "服务器错误");
		}
	}

	/**
	 * 下拉刷新
	 */
	private void initPull() {
		lv_input.setMode(PullToRefreshBase.Mode.BOTH);
		ILoadingLayout startLabels = lv_input.getLoadingLayoutProxy(true, false);
		startLabels.setPullLabel("下拉刷新...");// 刚下拉时，拉到一定距离显示的提示
		startLabels.setRefreshingLabel("正在刷新...");// 刷新时
		startLabels.setReleaseLabel("放开刷新...");// 下来达到一定距离时，显示的提示

		ILoadingLayout endLabels = lv_input
				.getLoadingLayoutProxy(false, true);
		endLabels.setPullLabel("上拉加载...");
		endLabels.setRefreshingLabel("正在载入...");
		endLabels.setReleaseLabel("放开加载...");
	}

	/**
	 * 数据更新
	 */
	public void updataData() {
		// Both directions run the same task, so pulling down or pulling up each requests the next
		// page rather than reloading from the start.
		lv_input.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				new LoadaDataThread().execute();

			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				new LoadaDataThread().execute();

			}
		});
	}

	/**
	 * doInBackground only turns updateResult into "success" or "error"; the actual request is
	 * started in onPostExecute through initData.
	 */
	class LoadaDataThread extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			if ("success".equals(updateResult)) {
				return "success";
			} else {
				return "error";
			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if ("success".equals(result)) {

				// initData only starts the request, and the new rows arrive later through the
				// handler, so this notify redraws the current rows and the indicator closes before
				// the new page is shown.
				initData();
				adapter.notifyDataSetChanged();
				lv_input.onRefreshComplete();
			} else {
				Toast.makeText(getApplicationContext(), "加载失败，请重新加载！", 3000)
						.show();
				lv_input.onRefreshComplete();
			}

		}

	}

	/**
	 * Binds each InputList to a row showing its type name, its name, its value with the unit, and
	 * its date; rows are reused through a ViewHolder stored in each view's tag.
	 */
	class MyAdapter extends BaseAdapter {
		private List<InputList> list;
		private LayoutInflater inflater = LayoutInflater
				.from(InputListActivtiy.this);
		private View v;

		public MyAdapter(List<InputList> list) {

			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = inflater.inflate(R.layout.activity_inputlist_item,
						null);
				vh.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
				vh.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
				vh.tv_data = (TextView) convertView.findViewById(R.id.tv_data);
				vh.tv_date = (TextView) convertView.findViewById(R.id.tv_date);

				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();// 视图已经加载过 ，直接调用
			}

			vh.tv_title.setText(list.get(position).getTypename());
			vh.tv_name.setText(list.get(position).getName());
			// Value and unit share one text view, separated by three spaces: a value of 120 with
			// unit mmHg shows as "120   mmHg".
			vh.tv_data.setText(list.get(position).getValue()+"   "
					+list.get(position).getUnit());
			vh.tv_date.setText(list.get(position).getDate());

			return convertView;
		}

		class ViewHolder {
			TextView tv_title;
			TextView tv_name;
			TextView tv_data;
			TextView tv_date;
		}
	}

	/**
	 * 定位上次位置
	 */
	private void location() {
		lv_input.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The position is recorded only when scrolling comes to rest.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					position = lv_input.getRefreshableView()
							.getFirstVisiblePosition();

				}

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});
	}
}
