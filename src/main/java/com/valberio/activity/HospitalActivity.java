/*
 * Lists hospitals page by page and opens DoctorActivity for the one tapped. initData requests
 * count rows at offset start and advances start immediately. The reply reaches handler as message
 * 1, and getJson appends the parsed Hospital objects to list, builds a new adapter, refills
 * idList, installs the pull-to-refresh listener and restores the last resting scroll position. A
 * pull in either direction runs LoadaDataThread, which asks for the next page only when the last
 * parsed resCode was 200. The list_id array from the launching intent is passed on unchanged to
 * the doctor screen.
 */
package com.valberio.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.JsonReader;
import android.util.JsonToken;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.valberio.bean.Hospital;
import com.valberio.thread.HttpURLConnectionThread;
import com.valberio.util.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public class HospitalActivity extends Activity implements AdapterView.OnItemClickListener {

	/**
	 * First visible row, recorded when scrolling stops, so the list returns there after getJson
	 * replaces the adapter.
	 */
	public int position;

	/**
	 * Offset of the next page to request. initData adds count after each request, so with count 6
	 * successive calls ask for start=0, 6, 12 and so on.
	 */
	public int start = 0;
	public int count = 6;

	/**
	 * Set from the resCode of the last parsed reply: "success" for "200" and "error" for anything
	 * else. It stays null until some reply carries resCode, and LoadaDataThread treats null as an
	 * error.
	 */
	private String updateResult;

	private PullToRefreshListView lv_hospital;

	/**
	 * Grows across pages and is never cleared here, so each page is appended after the earlier
	 * ones.
	 */
	private List<Hospital> list = new ArrayList<>();

	/**
	 * Integer forms of each hospital id, in the same order as list. It is cleared and refilled
	 * after every parse.
	 */
	private List<Integer> idList = new ArrayList<>();

	public int hospitalId;
	private String intro;

	private MyAdapter adapter;

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				String result = msg.obj.toString().trim();
				if (result.equals("")) {
					Utils.showToast(getApplicationContext(), "加载失败，请检查网络状态...");
					// For example, after a request at start=6, initData has already moved start to
					// 12, and subtracting count puts it back to 6.
					start = start - count;// 这一页没有取到，下次重新请求
				} else {
					getJson(result);
				}
			}
		};
	};

	private ArrayList<Integer> list_id = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hospital);
		back();
		initView();
	}

	public void initView() {
		Intent intent = getIntent();
		// The extras must carry an integer list under "list_id". It is kept only to forward to
		// DoctorActivity.
		list_id = intent.getExtras().getIntegerArrayList("list_id");
		lv_hospital = (PullToRefreshListView) findViewById(R.id.lv_hospital);
		// The refresh listener is not set here. getJson installs it through updataData once a page
		// has been parsed.
		initData();
		initPull();
		location();
		lv_hospital.setOnItemClickListener(this);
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
	 * Reads a "result" object whose resCode sets updateResult, then a "hospitals" array of objects
	 * whose id, name, address, imageurl and intro go into new Hospital instances, skipping JSON
	 * nulls. After the whole reply is read it puts a new adapter over the shared list, refills
	 * idList and restores the scroll position. On a read or number error, hospitals added before
	 * the failure stay in list and a toast is shown.
	 */
	public void getJson(String result) {
		try {
			JsonReader reader = new JsonReader(new StringReader(result));

			reader.beginObject();
			while (reader.hasNext()) {

				if ("result".equals(reader.nextName())) {
					reader.beginObject();
					while (reader.hasNext()) {
						// Each pass reads two names in turn: the string under resCode, and then
						// the name errMsg, whose value is skipped.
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

				if (reader.nextName().equals("hospitals")) {
					reader.beginArray();
					while (reader.hasNext()) {
						reader.beginObject();
						Hospital ho = new Hospital();
						while (reader.hasNext()) {
							String name = reader.nextName();
							if ("id".equals(name)) {
								if (reader.peek() == JsonToken.NULL) {
									reader.skipValue();
									continue;
								}
								ho.setId(reader.nextString());
							} else if ("name".equals(name)) {
								if (reader.peek() == JsonToken.NULL) {
									reader.skipValue();
									continue;
								}
								ho.setName(reader.nextString());
							} else if ("address".equals(name)) {
								if (reader.peek() == JsonToken.NULL) {
									reader.skipValue();
									continue;
								}
								ho.setAddress(reader.nextString());
							} else if ("imageurl".equals(name)) {
								if (reader.peek() == JsonToken.NULL) {
									reader.skipValue();
									continue;
								}
								ho.setImageurl(reader.nextString());
							} else if ("intro".equals(name)) {
								if (reader.peek() == JsonToken.NULL) {
									reader.skipValue();
									continue;
								}
								ho.setIntro(reader.nextString());
							}
						}
						// Added only after every key of this object has been read.
						list.add(ho);
						reader.endObject();
					}
					reader.endArray();
				}

			}
			reader.endObject();
			reader.close();

			adapter = new MyAdapter(list);
			lv_hospital.setAdapter(adapter);
			idList.clear();
			for (int i = 0; i < list.size(); i++) {
				// Integer.parseInt throws NumberFormatException for a missing or non-numeric id,
				// which sends control to the catch below.
				idList.add(Integer.parseInt(list.get(i).getId()));
			}
			// Called on every successful parse. Each call registers a new listener in place of the
			// earlier one.
			updataData();
			lv_hospital.getRefreshableView().setSelection(position);
		} catch (NumberFormatException | Resources.NotFoundException | IOException e) {
			Utils.showToast(getApplicationContext(), "服务器错误");
		}
	}

	public void initData() {
		String url = "http://api.app-service.example:7777/hospital/search?start="
				+ start + "&limit=" + count;
		new HttpURLConnectionThread(this, handler, url, 1).start();
		// Advanced right away rather than when the reply arrives, which is why handler subtracts
		// count again when the reply is empty.
		start = start + count;
	}

	private void initPull() {
		// BOTH allows pulling at the top and at the bottom. The two proxies below label the start
		// and end indicators.
		lv_hospital.setMode(PullToRefreshBase.Mode.BOTH);

		ILoadingLayout startLabels = lv_hospital
				.getLoadingLayoutProxy(true, false);
		startLabels.setPullLabel("下拉刷新...");
		startLabels.setRefreshingLabel("正在刷新...");
		startLabels.setReleaseLabel("放开刷新...");

		ILoadingLayout endLabels = lv_hospital.getLoadingLayoutProxy(false,
				true);
		endLabels.setPullLabel("上拉加载...");
		endLabels.setRefreshingLabel("正在载入...");
		endLabels.setReleaseLabel("放开加载...");
	}

	/**
	 * Both directions start a LoadaDataThread, so pulling down also fetches the next page rather
	 * than reloading the first one.
	 */
	public void updataData() {
		lv_hospital
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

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
		lv_hospital
				.setOnScrollListener(new AbsListView.OnScrollListener() {

					@Override
					public void onScrollStateChanged(AbsListView view,
							int scrollState) {
						// Recorded only when the list comes to rest, so the stored index is the
						// settled top row.
						if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
							position = lv_hospital.getRefreshableView()
									.getFirstVisiblePosition();
						}
					}

					@Override
					public void onScroll(AbsListView view, int firstVisibleItem,
							int visibleItemCount, int totalItemCount) {
					}
				});
	}

	/**
	 * doInBackground does no network work; it only reports the status of the previous reply. On
	 * the UI thread, onPostExecute then either requests the next page or shows a toast, and in
	 * both cases onRefreshComplete ends the pull indicator.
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
				initData();
				// The new rows arrive later through handler, so this notify only redraws the rows
				// already present. getJson then installs a fresh adapter.
				adapter.notifyDataSetChanged();
				lv_hospital.onRefreshComplete();
			} else {
				Toast.makeText(getApplicationContext(), "加载失败，请重新加载！", 3000)
						.show();
				lv_hospital.onRefreshComplete();
			}
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// The clicked position is taken as one past the data index, so position - 1 picks the same
		// hospital in idList and list, which are filled in the same order.
		hospitalId = idList.get(position - 1);
		intro = list.get(position - 1).getIntro();

		Intent intent = new Intent(HospitalActivity.this, DoctorActivity.class);
		intent.putExtra("id", hospitalId);
		intent.putExtra("intro", intro);
		intent.putIntegerArrayListExtra("list_id",list_id);
		startActivity(intent);
	}

	class MyAdapter extends BaseAdapter {

		private LayoutInflater inflater = LayoutInflater
				.from(HospitalActivity.this);
		private List<Hospital> list;
		private ImageLoader imageloader = ImageLoader.getInstance();
		private View v;

		/**
		 * Keeps a reference to the list it is given, so rows appended to that list reach this
		 * adapter after notifyDataSetChanged.
		 */
		public MyAdapter(List<Hospital> list) {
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

		class ViewHolder {
			TextView tv_name;
			TextView tv_intro;
			CircleImageView civ_head;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup vg) {

			ViewHolder vh;
			// A recycled row carries its ViewHolder in its tag, so findViewById runs only when a
			// row is first inflated.
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = inflater
						.inflate(R.layout.activity_hospital_item, null);
				vh.tv_name = (TextView) convertView
						.findViewById(R.id.tv_hospitalname);
				vh.tv_intro = (TextView) convertView
						.findViewById(R.id.tv_hospitalintro);
				vh.civ_head = (CircleImageView) convertView
						.findViewById(R.id.civ_head);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}

			vh.tv_name.setText(list.get(position).getName());
			vh.tv_intro.setText(list.get(position).getIntro());
			// Shows the loadfail drawable while the image loads and when it fails, and caches
			// downloaded images on disk.
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.loadfail)
					.showImageOnFail(R.drawable.loadfail).cacheOnDisk(true)
					.build();

			// The shared ImageLoader instance is initialised with the default configuration on
			// every row, before displayImage uses it.
			imageloader.init(ImageLoaderConfiguration
					.createDefault(HospitalActivity.this));

			imageloader.displayImage(list.get(position).getImageurl(),
					vh.civ_head, options);

			return convertView;

		}

	}

}
