/*
 * Shows the user's devices in a pull-to-refresh list that grows one page at a time. initData
 * builds a paged query from start and count, starts an HttpURLConnectionThread that reports to
 * handler with code 1, and moves start forward by one page. getJson appends each deviceList entry
 * to the shared list and records in updateResult whether resCode was 200. It then rebinds a new
 * MyAdapter and returns to the row saved by the scroll listener. A pull in either direction runs
 * LoadaDataThread, which requests the next page only when the previous reply succeeded.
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
import com.valberio.thread.HttpURLConnectionThread;
import com.valberio.util.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/** 硬件列表页面 */

public class HardWareListActivity extends Activity {
	private PullToRefreshListView lv_input;
	private MyAdapter adapter;
	/**
	 * With count 7, the first request asks for start=0 and the next for start=7.
	 */
	public int start = 0;// 下拉刷新分页数据起始坐标
	public int count = 7;// 下拉刷新分页数据数量
	public int trainId;
	/**
	 * Set by getJson to success when resCode is 200 and to error otherwise; it stays null until a
	 * reply with a result member arrives.
	 */
	private String updateResult;
	/**
	 * Holds every page received and is never cleared, so each new page is appended after the rows
	 * already shown.
	 */
	private List<HardWareList> list = new ArrayList<HardWareList>();
	/**
	 * First visible row, saved when scrolling stops and reapplied after each rebind.
	 */
	public int position;

	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				String result = msg.obj.toString();
				if (result.equals("")) {
					Utils.showToast(getApplicationContext(),
							"加载失败，请检查网络状态...");
					// Undoes the advance made in initData: for example, start 14 falls back to 7,
					// so the same page is requested again.
					start = start - count;// 这一页没有取到，下次重新请求
				} else {
					getJson(result);
				}
			}
		}

	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hardwarelist);
		back();
		lv_input = (PullToRefreshListView) findViewById(R.id.lv_hardware);
		initData();// 初始化返回数据
		// The refresh listener is not installed here; getJson installs it through updataData once
		// a reply has been parsed.
		initPull();// 初始化下拉刷新
		location();// 加载列表后定位
		initData();// 初始化数据

	}

	private void back() {// 返回键事件
		ImageView iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				HardWareListActivity.this.finish();
			}
		});
	}

	/** 初始化数据 */
	public void initData() {
		// With start 7 and count 7, the query asks for the seven rows beginning at offset 7.
		String url = "http://api.appserver.example:7777/userdevice/list?start="
				+ start + "&limit=" + count;

		HttpURLConnectionThread postThread = new HttpURLConnectionThread(this,
				handler, url, 1);
		postThread.start();
		// start advances when the request is sent; the handler moves it back when the request fails.
		start = start + count;
	}

	/** 解析json数据 */
	public void getJson(String result) {
		try {
			// resCode is compared as the string 200. Every device member is read with nextString,
			// and members other than the six known names are read and dropped.
			JsonReader reader = new JsonReader(new StringReader(result));

			reader.beginObject();
			while (reader.hasNext()) {
				if ("result".equals(reader.nextName())) {
					reader.beginObject();
					while (reader.hasNext()) {
						if (reader.nextName().equals("resCode")) {
							String str = reader.nextString();
							if ("200".equals(str)) {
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
						// An entry is added even when some members are absent; those fields stay
						// unset.
						list.add(hardware);
						reader.endObject();
					}
					reader.endArray();
				}
			}
			reader.endObject();
			reader.close();
			// A new adapter over the same list is bound each time. setSelection below then moves
			// back to the row saved by the scroll listener.
			adapter = new MyAdapter(list);
			lv_input.setAdapter(adapter);
			// Each call sets the refresh listener again, replacing the one set for the previous
			// page.
			updataData();
			ListView lv = lv_input.getRefreshableView();
			lv.setSelection(position);
		} catch (NumberFormatException | Resources.NotFoundException
				| IOException e) {
			Utils.showToast(getApplicationContext(), "服务器错误");
		}

	}

	/** 下拉刷新 */
	private void initPull() {
		// BOTH enables pull-down at the top and pull-up at the bottom; the two label proxies set
		// the texts for each end separately.
		lv_input.setMode(PullToRefreshBase.Mode.BOTH);
		ILoadingLayout startLabels = lv_input.getLoadingLayoutProxy(true, false);
		startLabels.setPullLabel("下拉刷新...");
		startLabels.setRefreshingLabel("正在刷新...");
		startLabels.setReleaseLabel("放开刷新...");

		ILoadingLayout endLabels = lv_input
				.getLoadingLayoutProxy(false, true);
		endLabels.setPullLabel("上拉加载...");
		endLabels.setRefreshingLabel("正在载入...");
		endLabels.setReleaseLabel("放开加载...");
	}

	/** 下拉刷新更新数据 */
	public void updataData() {
		lv_input.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// Both pull directions do the same thing: they fetch the next page, because start
				// only moves forward except on failure.
				new LoadaDataThread().execute();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				new LoadaDataThread().execute();
			}

		});// end PulltoRefresh
	}

	private void location() {// 加载列表后定位
		lv_input.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					ListView lv = lv_input.getRefreshableView();
					// Only the resting position is stored, so the value getJson restores is where
					// the user stopped.
					position = lv.getFirstVisiblePosition();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// nothing
			}
		});
	}

	/** 加载新数据线程 */
	class LoadaDataThread extends AsyncTask<Void, Void, String> {// 加载数据线程，可以进行异步处理

		@Override
		protected String doInBackground(Void... params) {// 子线程内执行方法
			// Does no I/O. It only turns the outcome of the previous reply into a string for
			// onPostExecute, which runs on the main thread.
			if ("success".equals(updateResult)) {
				return "success";
			} else {
				return "error";
			}
		}

		@Override
		protected void onPostExecute(String result) {// 执行完doInBackgroud()后调用，该方法在主UI线程中执行
			super.onPostExecute(result);
			if ("success".equals(result)) {
				// Starts the request for the next page. notifyDataSetChanged redraws the rows
				// already present; the new rows appear when getJson rebinds.
				initData();
				adapter.notifyDataSetChanged();
				lv_input.onRefreshComplete();
			} else {
				Toast.makeText(getApplicationContext(), "加载失败，请重新加载！",
						3000).show();
				// The refresh indicator is cleared in both branches, so the list never stays in
				// the refreshing state.
				lv_input.onRefreshComplete();
			}
		}

	}

	/** 自定义适配器 */
	class MyAdapter extends BaseAdapter {
		/**
		 * Holds the activity's own list object, so entries that getJson appends are seen by this
		 * adapter too.
		 */
		private List<HardWareList> list;
		private LayoutInflater inflater = LayoutInflater
				.from(HardWareListActivity.this);
		private ImageLoader imageloader = ImageLoader.getInstance();

		public MyAdapter(List<HardWareList> list) {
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
		public View getView(int position, View convertView, ViewGroup vg) {
			// Rows are recycled: a view is inflated only when convertView is null, and its child
			// views are cached in a ViewHolder stored as the tag.
			ViewHolder vh = null;
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = inflater.inflate(R.layout.activity_hardwarelist_item, null);
				vh.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
				vh.tv_number = (TextView) convertView.findViewById(R.id.tv_number);
				vh.tv_from = (TextView) convertView.findViewById(R.id.tv_from);
				vh.civ = (CircleImageView) convertView.findViewById(R.id.civ);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			vh.tv_name.setText(list.get(position).getName());
			String sn = "设备号：" + list.get(position).getSerial();
			vh.tv_number.setText(sn);
			vh.tv_from.setText(list.get(position).getIntro());
			// The loadfail drawable is shown both while an icon loads and when it fails;
			// downloaded icons are cached on disk.
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.loadfail)
					.showImageOnFail(R.drawable.loadfail).cacheOnDisk(true)
					.build();// 缓存
			imageloader.init(ImageLoaderConfiguration
					.createDefault(HardWareListActivity.this));
			// 显示图标
			imageloader.displayImage(list.get(position).getIconurl(), vh.civ,
					options);

			return convertView;
		}

		class ViewHolder {
			TextView tv_name, tv_number, tv_from;
			CircleImageView civ;
		}

	}

}
