/*
 * Shows the user's finished trainings (status=1 on the list request) in a pull-to-refresh list,
 * topped by summary totals. initView fires two requests through HttpURLConnectionThread that share
 * one handler. Code 2 returns the totals, which trainSumJson parses and setData shows. Code 1
 * returns one page of records; getJson appends them to list, rebuilds the adapter, refreshes
 * trainIdList, installs the refresh listener and restores the saved scroll position. Paging rests
 * on start and count: each trainList call advances start by count when it sends, and the handler
 * rolls it back when a page reply is empty. A pull in either direction runs LoadaDataThread, which
 * asks for the next page only if the last page reply carried resCode "200".
 */
package com.valberio.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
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
import com.valberio.bean.TrainSum;
import com.valberio.bean.UserTrain;
import com.valberio.thread.HttpURLConnectionThread;
import com.valberio.util.Utils;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public class UserFinishTrainListActivity extends Activity implements
		View.OnClickListener {

	private PullToRefreshListView lv_trainList;
	private TextView tv_trained, tv_calorie, tv_days, tv_finishtimes;
	/**
	 * Every parsed page is appended here and nothing in this class clears it, so a pull, up or
	 * down, adds the next page below the ones already shown.
	 */
	private List<UserTrain> list = new ArrayList<UserTrain>();
	public int trainId;
	/**
	 * First visible row, recorded when scrolling stops and reapplied by getJson after the adapter
	 * is replaced.
	 */
	public int position;
	private TrainSum sum;
	private MyAdapter adapter;
	public SharedPreferences sharedpreferences;
	/**
	 * Offset of the next page to request; e.g. the first call asks for start=0&limit=7 and leaves
	 * start at 7, and the next asks for 7 and leaves 14.
	 */
	public int start = 0;
	public int count = 7;
	/**
	 * "success" if the last page reply had resCode "200", "error" otherwise, and null before any
	 * reply; LoadaDataThread checks it before loading more.
	 */
	private String updateResult;
	private List<Integer> trainIdList = new ArrayList<Integer>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_userfinishtrainlist);
		sharedpreferences = getSharedPreferences("miaoyi", Context.MODE_PRIVATE);
		back();
		initView();
	}

	// 返回键
	private void back() {
		ImageView iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}

	public void initView() {
		lv_trainList = (PullToRefreshListView) findViewById(R.id.lv_trainFinishList);
		tv_trained = (TextView) findViewById(R.id.tv_trained);
		tv_calorie = (TextView) findViewById(R.id.tv_calorie);
		tv_days = (TextView) findViewById(R.id.tv_days);
		tv_finishtimes = (TextView) findViewById(R.id.tv_finishtimes);

		// Both requests run at once and may answer in either order; the handler tells them apart
		// by msg.what.
		trainSum();
		trainList();
		initPull();
		location();
	}

	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			String result = msg.obj.toString();
			if (msg.what == 1) {
				if (result.equals("")) {

					Utils.showToast(getApplicationContext(), "加载失败，请检查网络状态...");
					// Undoes the advance made in trainList: if the request for offset 7 left start
					// at 14, this sets it back to 7 so the next pull asks for the same page.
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
		};
	};

	public void trainList() {
		String url = "http://api.training-service.example:7777/usertrain/list?status=1&start="
				+ start + "&limit=" + count;
		HttpURLConnectionThread thread = new HttpURLConnectionThread(this,
				handler, url, 1);
		thread.start();
		// 下一页的起始位置
		start = count + start;
	}

	public void trainSum() {
		String url = "http://api.training-service.example:7777/usertrain/sum";
		HttpURLConnectionThread thread = new HttpURLConnectionThread(this,
				handler, url, 2);
		thread.start();
	}

	public void trainSumJson(String result) {
		try {

			JsonReader reader = new JsonReader(new StringReader(result));
			reader.beginObject();
			while (reader.hasNext()) {
				if ("result".equals(reader.nextName())) {
					reader.beginObject();
					while (reader.hasNext()) {
						if (reader.nextName().equals("resCode")) {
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
					// A fresh TrainSum per reply; every value is read as a string, and unknown
					// keys are consumed and ignored.
					sum = new TrainSum();
					while (reader.hasNext()) {
						String name = reader.nextName();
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
					// Runs as soon as the sum object closes, so the header updates before the
					// outer object finishes parsing.
					setData();
				}
			}
			reader.endObject();
			reader.close();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void setData() {
		tv_trained.setText(sum.getTrained());
		// Units are appended to the raw strings, e.g. calorie "320" shows as "320千卡".
		tv_calorie.setText(sum.getCalorie() + "千卡");
		tv_days.setText(sum.getDays() + "天");
		tv_finishtimes.setText(sum.getFinishtimes() + "次");
	}

	public void getJson(String result) {
		try {
			JsonReader reader = new JsonReader(new StringReader(result));
			reader.beginObject();
			while (reader.hasNext()) {
				if ("result".equals(reader.nextName())) {
					reader.beginObject();
					while (reader.hasNext()) {
						if (reader.nextName().equals("resCode")) {
							// resCode is compared as text, so only the exact string "200" enables
							// further paging.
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
				if (reader.nextName().equals("logList")) {
					reader.beginArray();
					while (reader.hasNext()) {
						reader.beginObject();
						UserTrain train = new UserTrain();
						while (reader.hasNext()) {
							String name = reader.nextName();
							// Every field value goes through nextString, so all of a record's
							// values are kept as strings; unmatched keys are read and dropped.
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
							}else if (name.equals("iconurl")) {
								train.setIconUrl(value);
							}

						}
						list.add(train);
						reader.endObject();
					}
					reader.endArray();
				}
			}
			reader.endObject();
			reader.close();
			// The adapter is recreated over the whole accumulated list; replacing it resets the
			// scroll, which is why the saved position is restored below.
			adapter = new MyAdapter(list);
			lv_trainList.setAdapter(adapter);
			trainIdList.clear();
			for (int i = 0; i < list.size(); i++) {
				// A non-numeric id throws NumberFormatException here, which lands in the catch
				// after the adapter is set but before the refresh listener and scroll position are
				// applied.
				trainIdList.add(Integer.parseInt(list.get(i).getId()));
			}

			// Each call replaces the previous refresh listener, so only one is active.
			updataData();
			
			lv_trainList.getRefreshableView()
			.setSelection(position);

		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	class MyAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private List<UserTrain> list;
		private View v;

		/**
		 * Keeps the list reference it is given, so appends made by getJson become visible on
		 * notifyDataSetChanged.
		 */
		public MyAdapter(List<UserTrain> list) {
			inflater = LayoutInflater.from(UserFinishTrainListActivity.this);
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
		public View getView(final int position, View convertView, ViewGroup arg2) {
			ViewHolder vh;
			// Inflates and caches the row's views only for a new row; recycled rows reuse the
			// ViewHolder stored in their tag.
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = inflater.inflate(
						R.layout.activity_userfinishtrainlist_item, null);
				vh.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
				vh.tv_status = (TextView) convertView
						.findViewById(R.id.tv_status);
				vh.tv_percent = (TextView) convertView
						.findViewById(R.id.tv_percent);
				vh.tv_date = (TextView) convertView.findViewById(R.id.tv_date);
				vh.tv_days = (TextView) convertView.findViewById(R.id.tv_days);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			vh.tv_title.setText(list.get(position).getTitle());
			vh.tv_percent.setText(list.get(position).getPercent() + "%");
			vh.tv_days.setText("训练第" + list.get(position).getPeriodTimes()
					+ "天");
			vh.tv_date.setText(list.get(position).getTrainDate());
			// Any status other than "0" counts as finished; e.g. "1" shows 已完成, while "0" shows
			// the in-training text.
			if (!list.get(position).getStatus().equals("0")) {
				vh.tv_status.setText("已完成");
			} else {
				vh.tv_status.setText("正在训练中...");
			}

			return convertView;
		}

		class ViewHolder {
			TextView tv_title, tv_status, tv_percent, tv_date, tv_days;

		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.tv_addTrain:
			Intent intent = new Intent(this, TrainListActivity.class);
			startActivity(intent);

			break;
		}
	}

	private void initPull() {
		// BOTH allows pulling down at the top and up at the bottom; the proxy flags (true,false)
		// select the header labels and (false,true) the footer labels.
		lv_trainList.setMode(PullToRefreshBase.Mode.BOTH);
		ILoadingLayout startLabels = lv_trainList.getLoadingLayoutProxy(true,
				false);
		startLabels.setPullLabel("下拉刷新...");
		startLabels.setRefreshingLabel("正在刷新...");
		startLabels.setReleaseLabel("放开刷新...");
		ILoadingLayout endLabels = lv_trainList.getLoadingLayoutProxy(false,
				true);
		endLabels.setPullLabel("上拉加载...");
		endLabels.setRefreshingLabel("正在载入...");
		endLabels.setReleaseLabel("放开加载...");
	}

	/**
	 * Pull-down and pull-up run the same task, so both load the next page rather than reloading
	 * from the start.
	 */
	public void updataData() {
		lv_trainList
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {

						LoadaDataThread thread = new LoadaDataThread();
						thread.execute();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {

						LoadaDataThread thread = new LoadaDataThread();
						thread.execute();
					}
				});
	}

	/**
	 * doInBackground only reads updateResult; the page request itself is started from
	 * onPostExecute on the main thread.
	 */
	class LoadaDataThread extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... arg0) {

			if ("success".equals(updateResult)) {
				return "success";

			} else {

				return "error";
			}

		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if ("success".equals(result)) {
				trainList();
				// Runs right after the request is sent, before the new page arrives, and the
				// refresh indicator is closed at once; the new rows appear when getJson rebuilds
				// the adapter.
				adapter.notifyDataSetChanged();
				lv_trainList.onRefreshComplete();

			} else {

				Toast.makeText(getApplicationContext(), "加载失败，请重新加载！", 3000).show();
				lv_trainList.onRefreshComplete();

			}

		}
	}

	// 停止滚动时记录首个可见位置
	private void location() {
		lv_trainList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Only the idle state is recorded, so the saved row is where scrolling came to
				// rest.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					position = lv_trainList
							.getRefreshableView()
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
