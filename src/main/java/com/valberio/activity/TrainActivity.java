/*
 * Shows the user's current training list and a summary of their training totals, both fetched over
 * HTTP on background threads that report back through one Handler, keyed by message code 1 (a list
 * page) or 2 (the summary). onCreate wires up the views, loads the avatar, then requests the
 * summary and the first page. Each list response is appended to the shared list, rebound to a new
 * adapter, and the saved scroll position is restored. Pull-down and pull-up both run a task that
 * asks for the next page only if the last parsed resCode was "200". Each row downloads its own
 * background image whenever it is bound.
 */
package com.valberio.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.JsonReader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.valberio.bean.TrainSum;
import com.valberio.bean.UserTrain;
import com.valberio.thread.HttpURLConnectionThread;
import com.valberio.util.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public class TrainActivity extends Activity implements View.OnClickListener {
	private TextView tv_addTrain, tv_toFinishList, tv_trained, tv_calorie,
			tv_days, tv_finishtimes;
	private CircleImageView civ_head;
	private PullToRefreshListView lv_trainList;
	private ImageLoader imageloader = ImageLoader.getInstance();
	private List<UserTrain> list = new ArrayList<UserTrain>();
	private MyAdapter adapter;
	/**
	 * start is the offset of the next page to request and count is the page size; with count 7 the
	 * requests ask for offsets 0, 7, 14 and so on.
	 */
	public int start = 0;
	public int count = 7;
	/**
	 * Rebuilt from list after every parse, holding each id parsed as an int; a non-numeric id
	 * throws NumberFormatException, which getJson catches and reports with a toast.
	 */
	private List<Integer> trainIdList = new ArrayList<Integer>();
	public SharedPreferences sharedpreferences;
	/**
	 * Index of the first visible row, recorded when scrolling stops and reapplied after each parse
	 * so that swapping in a new adapter keeps the user's place.
	 */
	public int position;
	public int trainId;
	/**
	 * "success" or "error" depending on whether the last list response's resCode was "200"; null
	 * until such a response is parsed, and read by LoadaDataThread.
	 */
	private String updateResult;
	/**
	 * Filled by trainSumJson just before setData reads it, so setData must not run earlier.
	 */
	private TrainSum sum;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_train);
		// loadHead reads the saved avatar URL from this preference file under the key "photo".
		sharedpreferences = getSharedPreferences("miaoyi", Context.MODE_PRIVATE);
		back();
		initView();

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

	public void initView() {
		tv_addTrain = (TextView) findViewById(R.id.tv_addTrain);
		civ_head = (CircleImageView) findViewById(R.id.civ_head);
		lv_trainList = (PullToRefreshListView) findViewById(R.id.lv_trainNowList);
		tv_trained = (TextView) findViewById(R.id.tv_trained);
		tv_calorie = (TextView) findViewById(R.id.tv_calorie);
		tv_days = (TextView) findViewById(R.id.tv_days);
		tv_toFinishList = (TextView) findViewById(R.id.tv_toFinishList);
		tv_finishtimes = (TextView) findViewById(R.id.tv_finishtimes);

		tv_addTrain.setOnClickListener(this);
		tv_toFinishList.setOnClickListener(this);
		// The summary and first-page requests go out before the pull and scroll listeners are set;
		// the refresh listener itself is attached only in updataData, after the first list
		// response has been parsed.
		loadHead();
		trainSum();
		trainNow();

		initPull();
		location();

	}

	public void loadHead() {
		// Null when no photo has been saved, which falls back to the bundled default image.
		String imageUrl = sharedpreferences.getString("photo", null);
		if (imageUrl != null) {
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.userphoto).showImageOnFail(R.drawable.userphoto)
					.cacheOnDisk(true).build();
			// Configures the shared singleton loader with defaults before it is used to display
			// the image.
			imageloader.init(ImageLoaderConfiguration.createDefault(this));
			imageloader.displayImage(imageUrl, civ_head, options);
		} else {
			civ_head.setImageResource(R.drawable.userphoto);
		}
	}

	public void trainNow() {
		// On the first call this asks for start=0&limit=7.
		String url = "http://api.fitness-app.example:7777/usertrain/listNow?start="
				+ start + "&limit=" + count;
		new HttpURLConnectionThread(this, handler, url, 1).start();
		// start moves forward as soon as the request is sent, not when it answers (the handler moves
		// it back when the request fails). Two calls in a row ask for consecutive pages.
		start = count + start;
	}

	public void trainSum() {
		String url = "http://api.fitness-app.example:7777/usertrain/sum";
		new HttpURLConnectionThread(this, handler, url, 2).start();

	}

	/**
	 * Expects an object with a "result" object and a "sum" object of values; setData runs as soon
	 * as "sum" has been read, and keys other than the four shown are read and ignored. Parse
	 * failures of the caught kinds show a toast.
	 */
	public void trainSumJson(String result) {
		try {
			JsonReader reader = new JsonReader(new StringReader(result));
			reader.beginObject();
			while (reader.hasNext()) {
				String name1 = reader.nextName();
				if ("result".equals(name1)) {
					reader.beginObject();
					while (reader.hasNext()) {
						String name = reader.nextName();
						if (name.equals("resCode")) {
							// Unlike getJson, the resCode is skipped here, so the summary is shown
							// whatever code comes back.
							reader.skipValue();
						}
						if (reader.nextName().equals("errMsg")) {
							reader.skipValue();
						}
					}
					reader.endObject();
				}
				if (reader.nextName().equals("sum")) {
					reader.beginObject();
					sum = new TrainSum();
					while (reader.hasNext()) {
						String name = reader.nextName();
						// Every value is read through nextString, which also accepts JSON numbers
						// and returns them as text.
						String value = reader.nextString();
						if (name.equals("trained")) {
							sum.setTrained(value);
						} else if (name.equals("calorie")) {
							sum.setCalorie(value);
						} else if (name.equals("finishtimes")) {
							sum.setFinishtimes(value);
						} else if (name.equals("days")) {
							sum.setDays(value);
						}
					}
					reader.endObject();
					setData();

				}
			}
			reader.endObject();
			reader.close();
		} catch (NumberFormatException | Resources.NotFoundException | IOException e) {
			Utils.showToast(getApplicationContext(), "服务器错误");
		}
	}

	/**
	 * Appends the display units to each total; sum must already be set.
	 */
	public void setData() {
		tv_trained.setText(sum.getTrained());// 累计训练
		tv_calorie.setText(sum.getCalorie() + "千卡");// 消耗热量
		tv_days.setText(sum.getDays() + "天");// 训练天数
		tv_finishtimes.setText(sum.getFinishtimes() + "次");// 完成课程 数量
	}

	/**
	 * Created on the main thread, so handleMessage runs on the UI thread and may touch views;
	 * msg.obj must be non-null, and an empty string means the request failed.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String result = msg.obj.toString();
			if (msg.what == 1) {

				if (result.equals("")) {
					Utils.showToast(getApplicationContext(), "加载失败，请检查网络状态...");
					// Example: a request sent at offset 7 leaves start at 14; if it fails, start
					// drops back to 7, so the next request asks for the same page again.
					start = start - count;// 这一页没有取到，下次重新请求
				} else {
					getJson(result);
				}
			}
			if (msg.what == 2) {

				if (result.equals("")) {
					Utils.showToast(getApplicationContext(), "加载失败，请检查网络状态...");
				} else {
					trainSumJson(result);
				}
			}
		}

	};

	/**
	 * Parses one list page and appends its entries to list, which is never cleared, so pages
	 * accumulate. It records updateResult, binds a new adapter over the same list, rebuilds
	 * trainIdList, re-attaches the refresh listener and scrolls back to position.
	 */
	public void getJson(String result) {

		try {
			JsonReader reader = new JsonReader(new StringReader(result));
			reader.beginObject();
			while (reader.hasNext()) {
				String name1 = reader.nextName();
				if ("result".equals(name1)) {
					reader.beginObject();
					while (reader.hasNext()) {
						String name = reader.nextName();
						if (name.equals("resCode")) {

							// The code is compared as text, so both "200" and the number 200 count
							// as success.
							if ("200".equals
									(reader.nextString())){
								updateResult = "success";
							}else{
								updateResult = "error";
							}
						}
						if (reader.nextName().equals("errMsg")) {
							reader.skipValue();
						}
					}
					reader.endObject();
				}

				if (reader.nextName().equals("logList")) {
					reader.beginArray();
					while (reader.hasNext()) {
						reader.beginObject();
						UserTrain train = new UserTrain();
						while (reader.hasNext()) {
							String name = reader.nextName();
							String value = reader.nextString();
							if (name.equals("id")) {
								train.setId(value);
							} else if (name.equals("train_id")) {
								train.setTitle(value);
							} else if (name.equals("user_id")) {
								train.setUserId(value);
							} else if (name.equals("title")) {
								train.setTitle(value);
							} else if (name.equals("percent")) {
								train.setPercent(value);
							} else if (name.equals("status")) {
								train.setStatus(value);
							} else if (name.equals("train_date")) {
								train.setTrainDate(value);
							} else if (name.equals("period_times")) {
								train.setPeriodTimes(value);
							} else if (name.equals("iconurl")) {
								train.setIconUrl(value);
							}
						}
						// Appended to the entries from earlier pages rather than replacing them.
						list.add(train);
						reader.endObject();
					}
					reader.endArray();
				}
			}

			reader.endObject();
			reader.close();
			// MyAdapter keeps a reference to this same list, so later appends show up once the
			// adapter is notified.
			adapter = new MyAdapter(list);
			lv_trainList.setAdapter(adapter);
			trainIdList.clear();
			for (int i = 0; i < list.size(); i++)
				trainIdList.add(Integer.parseInt(list.get(i).getId()));

			// Attaching the listener here means pulling does nothing until a list response has
			// been parsed.
			updataData();
			lv_trainList.getRefreshableView().setSelection(position);

		} catch (NumberFormatException | Resources.NotFoundException | IOException e) {
			Utils.showToast(getApplicationContext(), "服务器错误");
		}

	}

	/**
	 * Opens the other training screens without finishing this one, so pressing back returns here.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_addTrain:
			Intent intent = new Intent(this, TrainListActivity.class);
			startActivity(intent);

			break;
		case R.id.tv_toFinishList:
			Intent i = new Intent(this, UserFinishTrainListActivity.class);
			this.startActivity(i);

			break;
		default:
			break;
		}
	}

	/**
	 * getItemId returns the row position, so ids are not stable across appends.
	 */
	class MyAdapter extends BaseAdapter {

		private LayoutInflater inflater = LayoutInflater
				.from(TrainActivity.this);
		private List<UserTrain> list;
		private ImageLoader imageloader = ImageLoader.getInstance();
		private View v;
		private int urlPosition;

		public MyAdapter(List<UserTrain> list) {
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

		@SuppressWarnings("deprecation")
		public View getView(final int position, View convertView, ViewGroup vg) {
			ViewHolder vh;
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = inflater.inflate(R.layout.activity_train_item,
						null);
				vh.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
				vh.tv_status = (TextView) convertView
						.findViewById(R.id.tv_status);
				vh.tv_percent = (TextView) convertView
						.findViewById(R.id.tv_percent);

				vh.progressbar_updown = (ProgressBar) convertView
						.findViewById(R.id.progressbar_updown);
				vh.lv_item = (LinearLayout) convertView
						.findViewById(R.id.lv_item);

				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			vh.tv_title.setText(list.get(position).getTitle());
			// Only status "0" is shown as in training; any other value, such as "1", is shown as
			// finished.
			if (!list.get(position).getStatus().equals("0")) {
				vh.tv_status.setText("已完成");
			} else {
				vh.tv_status.setText("正在训练中...");
			}
			// A percent of "40" is shown as "40%".
			vh.tv_percent.setText(list.get(position).getPercent() + "%");
			// A new download starts every time a row is bound, including for recycled rows; only the
			// download for the row's current icon sets its background.
			vh.iconUrl = list.get(position).getIconUrl();
			new DownloadImageTask(vh).execute(list.get(position).getIconUrl());

			return convertView;
		}

		class ViewHolder {
			TextView tv_status;
			TextView tv_title;
			TextView tv_percent;
			ProgressBar progressbar_updown;
			LinearLayout lv_item;
			/**
			 * The icon URL this row currently shows, which DownloadImageTask compares against
			 * before applying a result.
			 */
			String iconUrl;
		}

		/**
		 * Loads the drawable on a background thread; onPostExecute runs on the UI thread, where
		 * the background can be set.
		 */
		private class DownloadImageTask extends
				AsyncTask<String, Void, Drawable> {
			private ViewHolder vh;
			private String url;

			public DownloadImageTask(ViewHolder vh) {
				this.vh = vh;
			}

			protected Drawable doInBackground(String... urls) {
				// Kept so onPostExecute can check whether the row still wants this image.
				url = urls[0];
				return Utils.loadImageFromNetwork(TrainActivity.this, urls[0]);
			}

			protected void onPostExecute(Drawable result) {
				// TextUtils.equals counts two nulls as equal, so a row with no icon URL still
				// accepts its result.
				if (TextUtils.equals(url, vh.iconUrl)) {
					vh.lv_item.setBackground(result);
				}
			}
		}

	}

	/**
	 * Enables both directions and sets separate labels on the header (start) and footer (end)
	 * loading layouts.
	 */
	private void initPull() {
		lv_trainList.setMode(PullToRefreshBase.Mode.BOTH);
		ILoadingLayout startLabels = lv_trainList.getLoadingLayoutProxy(true,
				false);

		startLabels.setPullLabel("下拉刷新...");// 刚下拉时，显示的提示

		startLabels.setRefreshingLabel("正在刷新...");// 刷新时

		startLabels.setReleaseLabel("放开刷新...");// 下拉达到一定距离时，显示的提示

		ILoadingLayout endLabels = lv_trainList.getLoadingLayoutProxy(false,
				true);
		endLabels.setPullLabel("上拉加载...");// 刚上拉时，显示的提示

		endLabels.setRefreshingLabel("正在载入...");// 加载时

		endLabels.setReleaseLabel("放开加载...");// 上拉达到一定距离时，显示的提示
	}

	/**
	 * Each call installs a new listener in place of the previous one. Pull-down and pull-up behave
	 * the same way: both fetch the next page and append it, so pull-down does not reload from the
	 * top.
	 */
	public void updataData() {

		lv_trainList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				new LoadaDataThread().execute();
			}

			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				new LoadaDataThread().execute();
			}

		});
	}

	/**
	 * Makes no network call. It only checks the outcome of the last list parse. On success it
	 * requests the next page; either way it ends the refresh animation.
	 */
	class LoadaDataThread extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {

			// Defaults to "error", so a null updateResult counts as failure.
			String loadResult = "error";
			if ("success".equals(updateResult))
				loadResult = "success";
			return loadResult;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (!("success".equals(result))) {
				Toast.makeText(getApplicationContext(), "加载失败，请重新加载！",
						3000).show();
				lv_trainList.onRefreshComplete();
			} else {
				// Sends the next-page request; notifyDataSetChanged redraws the current list at
				// once, and the new page appears once getJson binds a fresh adapter.
				trainNow();
				adapter.notifyDataSetChanged();
				lv_trainList.onRefreshComplete();

			}
		}
	}

	/**
	 * Stores the first visible position only when scrolling comes to rest, not on each scroll
	 * event.
	 */
	private void location() {

		lv_trainList.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
					position = lv_trainList.getRefreshableView()
							.getFirstVisiblePosition();
			}

			@Override
			public void onScroll(AbsListView v, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});
	}
}
