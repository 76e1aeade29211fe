/*
 * Shows a paged list of the devices belonging to the friend passed in the "friend" intent extra,
 * with pull-to-refresh at both ends of the list. initData builds a request from start and count,
 * starts an HttpURLConnectionThread and advances start at once. The thread's reply comes back to
 * handler as message 1, which either rolls start back on an empty body or hands the JSON to
 * getJson. getJson appends the parsed devices to the shared list, rebinds the adapter, installs
 * the refresh listener and restores the scroll position kept by the scroll listener. A pull in
 * either direction runs LoadaDataThread, which checks the last parsed status and, on success,
 * requests the next page.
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
import com.valberio.bean.HardWareList;
import com.valberio.bean.Relatives;
import com.valberio.thread.HttpURLConnectionThread;
import com.valberio.util.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public class FriendDeviceListActivtiy extends Activity {
	/**
	 * Offset of the next page to request; each initData call adds count, so two calls move it from
	 * 0 to 14.
	 */
	public int start = 0;
	public int count = 7;
	// listview
	private PullToRefreshListView lv_input;
	private MyAdapter adapter;
	/**
	 * First visible row, saved when scrolling stops; getJson scrolls back to it after setting a
	 * new adapter, so the list does not jump to the top.
	 */
	public int position;
	public int trainId;
	private Relatives relatives;

	/**
	 * Set by getJson to "success" when resCode is "200" and to "error" otherwise; it stays null
	 * until a result object is parsed, and LoadaDataThread treats null as an error.
	 */
	private String updateResult;
	/**
	 * Collects devices across pages; nothing here clears it, so each page is appended after the
	 * earlier ones.
	 */
	private List<HardWareList> list = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hardwarelist);
		back();
		lv_input = (PullToRefreshListView) findViewById(R.id.lv_hardware);
		// Must be read before initData, which builds the request from relatives.getId().
		relatives = (Relatives) getIntent().getSerializableExtra("friend");
		// Each initData call sends one request and advances start, so with start 0 and count 7 the
		// two calls in onCreate ask for offsets 0 and 7 and leave start at 14.
		initData();
		initPull();
		location();
		initData();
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

	/**
	 * Created while the activity is being built on the main thread, so handleMessage runs there
	 * and getJson may touch the views.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				String result = msg.obj.toString();
				if (result.equals("")) {
					Utils.showToast(getApplicationContext(), "加载失败，请检查网络状态...");
					// Undoes the advance made by initData so the same page is asked for again: a
					// failed request for offset 7 leaves start at 14, and this puts it back to 7.
					start -= count;// 这一页没有取到，下次重新请求
				} else {
					getJson(result);
				}
				break;
			}
		};
	};

	/**
	 * start is advanced before the reply arrives, because the request runs on another thread and
	 * this method returns at once.
	 */
	public void initData() {
		String url = "http://api.devicehub.example:7777/userdevice/list?userid="
				+ relatives.getId() + "&start=" + start + "&limit=" + count;
		new HttpURLConnectionThread(FriendDeviceListActivtiy.this, handler,
				url, 1).start();
		start += count;

	}

	/**
	 * Expects a top-level object with a "result" object holding resCode and errMsg, and a
	 * "deviceList" array of objects whose values are all strings; an IOException from the reader
	 * ends in a toast.
	 */
	public void getJson(String result) {
		try {
			JsonReader reader = new JsonReader(new StringReader(result));
			reader.beginObject();
			while (reader.hasNext()) {
				if (("result").equals(reader.nextName())) {
					reader.beginObject();
					while (reader.hasNext()) {
						if (reader.nextName().equals("resCode")) {
							// Only the exact string "200" counts as success.
							if ("200".equals(reader.nextString())) {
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

				if (reader.nextName().equals("deviceList")) {
					reader.beginArray();
					while (reader.hasNext()) {
						reader.beginObject();
						HardWareList hardware = new HardWareList();
						while (reader.hasNext()) {
							String name = reader.nextName();
							// Every value is read as a string; keys other than the six below are
							// read and dropped.
							String value = reader.nextString();
							if (name.equals("userid")) {
								hardware.setUserid(value);
							} else if (name.equals("deviceid")) {
								hardware.setDeviceid(value);
							} else if (name.equals("name")) {
								hardware.setName(value);
							} else if (name.equals("iconurl")) {
								hardware.setIconurl(value);
							} else if (name.equals("intro")) {
								hardware.setIntro(value);
							} else if (name.equals("serial")) {
								hardware.setSerial(value);
							}
						}
						// A device is added even when some keys are absent, leaving those fields
						// unset.
						list.add(hardware);
						reader.endObject();
					}
					reader.endArray();
				}
			}
			reader.endObject();
			reader.close();
			// A new adapter is built on each response over the same shared list, so it shows every
			// page loaded so far.
			adapter = new MyAdapter(list);
			lv_input.setAdapter(adapter);
			// The refresh listener is installed only here, after a response has been parsed.
			updataData();
			lv_input.getRefreshableView().setSelection(position);
		} catch (NumberFormatException | Resources.NotFoundException | IOException e) {
			Utils.showToast(getApplicationContext(), "服务器错误");
		}
	}

	private void initPull() {
		// BOTH turns on pull-down at the top and pull-up at the bottom; the header labels are set
		// through the proxy for (true, false) and the footer labels through the proxy for (false,
		// true).
		lv_input.setMode(PullToRefreshBase.Mode.BOTH);
		ILoadingLayout startLabels = lv_input.getLoadingLayoutProxy(true,
				false);
		startLabels.setPullLabel("下拉刷新...");// 刚下拉时，显示的提示
		startLabels.setRefreshingLabel("正在刷新...");// 刷新时
		startLabels.setReleaseLabel("放开刷新...");// 下来达到一定距离时，显示的提示

		ILoadingLayout endLabels = lv_input.getLoadingLayoutProxy(false, true);
		endLabels.setPullLabel("上拉加载...");
		endLabels.setRefreshingLabel("正在载入...");// 刷新时
		endLabels.setReleaseLabel("放开加载...");// 下来达到一定距离时，显示的提示

	}

	public void updataData() {
		// Both directions do the same thing; pulling down neither resets start nor clears the
		// list.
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

	private void location() {
		lv_input.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				// The position is saved only when scrolling comes to rest, not on every scroll
				// step.
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE: {
					position = lv_input.getRefreshableView()
							.getFirstVisiblePosition();
				}

				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});

	}

	/**
	 * Makes no request itself: doInBackground only turns updateResult into "success" or "error",
	 * and onPostExecute acts on it on the main thread.
	 */
	class LoadaDataThread extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			return "success".equals(updateResult) ? "success" : "error";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if ("success".equals(result)) {
				// initData only sends the request; the new rows arrive later through handler, so
				// this redraw and the end of the refresh happen before that page is shown.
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

	class MyAdapter extends BaseAdapter {

		private LayoutInflater inflater = LayoutInflater
				.from(FriendDeviceListActivtiy.this);
		private List<HardWareList> list;
		private ImageLoader imageloader = ImageLoader.getInstance();

		public MyAdapter(List<HardWareList> list) {
			super();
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
			// A row view is inflated only when none is recycled; its child views are found once
			// and kept in the tag.
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = inflater.inflate(
						R.layout.activity_hardwarelist_item, null);
				vh.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
				vh.tv_number = (TextView) convertView
						.findViewById(R.id.tv_number);
				vh.tv_from = (TextView) convertView.findViewById(R.id.tv_from);
				vh.civ = (CircleImageView) convertView.findViewById(R.id.civ);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			vh.tv_name.setText(list.get(position).getName());
			vh.tv_number.setText("设备号：" + list.get(position).getSerial());
			vh.tv_from.setText((list.get(position).getIntro()));

			// 显示图片配置
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.loadfail) // 设置图片在下载期间显示的图片
					.showImageOnFail(R.drawable.loadfail) // 设置图片加载/解码过程中错误时候显示的图片
					.cacheOnDisk(true) // 设置下载的图片是否缓存在SD卡中
					.build(); // 创建配置过得DisplayImageOption对象

			// The shared image loader is given a default configuration before displayImage is
			// used.
			imageloader.init(ImageLoaderConfiguration
					.createDefault(FriendDeviceListActivtiy.this));
			// The loadfail drawable is shown while the icon downloads and also when loading fails.
			imageloader.displayImage(list.get(position).getIconurl(), vh.civ,
					options);
			return convertView;
		}

		class ViewHolder {
			CircleImageView civ;
			TextView tv_name;
			TextView tv_number;
			TextView tv_from;
		}
	}
}
