/*
 * Shows a paged list of training items fetched over HTTP, with pull gestures at both ends of the
 * list. onCreate wires the back button and initView, which sets the pull labels, starts scroll
 * tracking, requests the first page and attaches the row click handler. The HTTP thread returns
 * each response to handler with code 1. The handler either rolls the page offset back on an empty
 * body or passes the body to getJson. getJson appends the parsed Train objects to list, rebuilds
 * the adapter and id list, installs the refresh listener and restores the saved scroll position.
 * Clicking a row opens TrainDetailActivity with that row's id.
 */
package com.valberio.activity;

import android.app.Activity;
import android.content.Intent;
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.valberio.bean.Train;
import com.valberio.thread.HttpURLConnectionThread;
import com.valberio.util.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * 训练列表
 */
public class TrainListActivity extends Activity implements AdapterView.OnItemClickListener {
	
	private PullToRefreshListView lv_trainList;
	private MyAdapter adapter;
	/**
	 * Set by getJson to "success" when resCode is "200" and to "error" otherwise, and null before
	 * any reply; LoadaDataThread reads it to decide whether another page may be requested.
	 */
	private String updateResult;
	/**
	 * Shared with the adapter and never cleared, so each parsed page is appended after the
	 * previous ones.
	 */
	private List<Train> list = new ArrayList<>();
	/**
	 * Offset of the next page to request. initData adds count after sending, and the handler
	 * subtracts it again on an empty reply; e.g. first request uses 0 and leaves 7, a failed reply
	 * returns it to 0.
	 */
	public int start = 0;
	public int count = 7;
	/**
	 * First visible row, saved when scrolling stops and reapplied by getJson after the adapter is
	 * replaced so the list does not jump back to the top.
	 */
	public int position;
	/**
	 * Parsed ids in the same order as list, so a row index maps straight to its train id.
	 */
	private List<Integer> trainIdList = new ArrayList<>();
	public  int trainId;
	
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				String result =  msg.obj.toString();
				// An empty body is how a failed request reaches this handler.
				if(result.equals("")) {
					Utils.showToast(getApplicationContext(), "加载失败，请检查网络状态...");
					start = start - count;// 这一页没有取到，下次重新请求
				} else {
					getJson(result);
				}
			}
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_trainlist);
		back();
		initView();
		
	}
	
	private void back() {
		ImageView iv_back = (ImageView)findViewById(R.id.iv_back);
		iv_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	public void initView() {
		lv_trainList = (PullToRefreshListView) findViewById(R.id.lv_trainList);
		// initPull must run before location and the click listener because it assigns
		// lv_trainList.
		initPull();
		location();
		initData();
		lv_trainList.setOnItemClickListener(this);
	}
	
	/**
	 * The top-level object must hold a "result" object followed by "trainList": each check
	 * consumes the next name, so the keys are matched in that order. Errors from JsonReader, such
	 * as malformed input, are IOException subclasses and end in the server-error toast.
	 */
	public void getJson(String result) {
		try {
			JsonReader reader = new JsonReader(new StringReader(result));
			reader.beginObject();
			while (reader.hasNext()) {
				if ("result".equals(reader.nextName())) {
					reader.beginObject();
					while (reader.hasNext()) {
						if (reader.nextName().equals("resCode")) {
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
				if (reader.nextName().equals("trainList")) {
					reader.beginArray();
					while (reader.hasNext()) {
						reader.beginObject();
						Train train = new Train();
						while (reader.hasNext()) {
							String name = reader.nextName();
							// Every value is read with nextString, which also returns JSON numbers
							// in their text form; unknown keys are read and dropped.
							String value = reader.nextString();
							if (name.equals("id")) {
								train.setId(value);
							} else if (name.equals("title")) {
								train.setTitle(value);
							} else if (name.equals("iconurl")) {
								train.setIconurl(value);
							} else if (name.equals("difficulty")) {
								train.setDifficulty(value);
							} else if (name.equals("part")) {
								train.setPart(value);
							} else if (name.equals("task")) {
								train.setTask(value);
							} else if (name.equals("lastday")) {
								train.setLastday(value);
							} else if (name.equals("suitgroup")) {
								train.setSuitgroup(value);
							} else if (name.equals("length")) {
								train.setLength(value);
							} else if (name.equals("calorie")) {
								train.setCalorie(value);
							} else if (name.equals("content")) {
								train.setContent(value);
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
			// Each page builds a new adapter over the same growing list instead of notifying the
			// old one.
			adapter = new MyAdapter(list);
			lv_trainList.setAdapter(adapter);
			// list holds every loaded page, so rebuild the id list from scratch
			trainIdList.clear();
			for(int i = 0; i < list.size(); i++) {
				// A non-numeric id throws NumberFormatException, which is caught below and shown
				// as a server error.
				trainIdList.add(Integer.parseInt(list.get(i).getId()));
			}
			// The refresh listener is only installed here, so pull gestures do nothing until the
			// first page has been parsed.
			updataData();
			lv_trainList.getRefreshableView().setSelection(position);
		} catch (NumberFormatException | Resources.NotFoundException | IOException e) {
			Utils.showToast(getApplicationContext(), "服务器错误");
		}
	}
	
	public void initData() {
		// Builds the page query from the current offset and page size. With start 7 and count 7 it
		// asks for items 7 to 13.
		String url = "http://api.fitapp.example:7777/train/list?start="+start+"&limit="+count;
		new HttpURLConnectionThread(this, handler, url,1).start();
		// Advanced right after the request starts, before any reply, which is why the handler has
		// to undo it on failure.
		start = count+start;
	}

	private void initPull() {
		lv_trainList = (PullToRefreshListView) findViewById(R.id.lv_trainList);
		// BOTH enables pull-down on the header and pull-up on the footer; the proxy flags
		// (true,false) and (false,true) choose which end gets each label set.
		lv_trainList.setMode(PullToRefreshBase.Mode.BOTH);
		ILoadingLayout startLabels = lv_trainList.getLoadingLayoutProxy(true, false);
		startLabels.setPullLabel("下拉刷新...");
		startLabels.setRefreshingLabel("正在刷新...");
		startLabels.setReleaseLabel("放开刷新...");
		ILoadingLayout endLabels = lv_trainList.getLoadingLayoutProxy(false, true);
		endLabels.setPullLabel("上拉加载...");
		endLabels.setRefreshingLabel("正在载入...");
		endLabels.setReleaseLabel("放开加载...");
	}
	/**
	 * Both pull directions run this task, and on success each one requests the next page rather
	 * than reloading from the start. doInBackground only reads updateResult, and onPostExecute
	 * runs on the main thread.
	 */
	class LoadaDataThread extends AsyncTask<Void, Void, String>{

		@Override
		protected String doInBackground(Void... params) {
			if("success".equals(updateResult)) {
				return "success";
			} else {
				return "error";
			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if("success".equals(result)) {
				initData();
				// The new page is still in flight here; when it arrives, getJson replaces the
				// adapter.
				adapter.notifyDataSetChanged();
				// The refresh indicator is ended in both branches so it stops spinning whatever
				// the outcome.
				lv_trainList.onRefreshComplete();
			} else {
				Toast.makeText(getApplicationContext(), "加载失败，请重新加载！", 3000).show();
				lv_trainList.onRefreshComplete();
			}
		}
	}

	public void updataData() {
		lv_trainList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				new LoadaDataThread().execute();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				new LoadaDataThread().execute();
			}
		});
	}
	private void location() {
		lv_trainList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if(scrollState  == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					// Recorded only once the list is idle, so the saved row is the one the user
					// stopped on.
					position = lv_trainList.getRefreshableView().getFirstVisiblePosition();
				}
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
		
	}
	/**
	 * Binds each Train to a row with a tag-held ViewHolder and fetches the row background image
	 * asynchronously. Item ids are simply row positions.
	 */
	class MyAdapter extends BaseAdapter {

		private LayoutInflater inflater = LayoutInflater
				.from(TrainListActivity.this);
		private View v;
		private List<Train> list;
		private ImageLoader imageloader = ImageLoader.getInstance();
		private int urlPosition;

		public MyAdapter(List<Train> list) {
			this.list = list;
		}
		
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
			ViewHolder vh;
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = inflater.inflate(
						R.layout.activity_trainlist_item, null);
				vh.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
				vh.tv_difficulty = (TextView) convertView.findViewById(R.id.tv_difficulty);
				vh.tv_length = (TextView) convertView.findViewById(R.id.tv_length);
				vh.tv_suitgroup = (TextView) convertView.findViewById(R.id.tv_suitgroup);
				vh.lv_train_item = (LinearLayout) convertView.findViewById(R.id.lv_train_item);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			vh.tv_title.setText(list.get(position).getTitle());
			vh.tv_difficulty.setText("难度："+list.get(position).getDifficulty());
			vh.tv_length.setText("时长："+list.get(position).getLength());
			vh.tv_suitgroup.setText("适合人群："+list.get(position).getSuitgroup());
			vh.iconurl = list.get(position).getIconurl();// 只有这一行当前图标的下载才设置背景
			// A new download starts on every bind, including for recycled rows; nothing is cached
			// here.
			new DownloadImageTask(vh).execute(list.get(position).getIconurl());
			return convertView;
		}
		private class DownloadImageTask extends AsyncTask<String, Void, Drawable> {
			 private ViewHolder vh;
			 private String url;
		     public DownloadImageTask(ViewHolder vh) {
		         this.vh = vh;
		     }
		     protected Drawable doInBackground(String... urls) {
		         // The URL is kept so onPostExecute can compare it with the holder's current icon.
		         // For example, if a recycled row moved from item A to item B, A's late result no
		         // longer matches and is ignored.
		         url = urls[0];
		         return Utils.loadImageFromNetwork(TrainListActivity.this,urls[0]);
		     }
		     protected void onPostExecute(Drawable result) {
		         // TextUtils.equals treats two nulls as equal and does not throw on null.
		         if (TextUtils.equals(url, vh.iconurl)) {
		             vh.lv_train_item.setBackground(result);
		         }
		     }
		}

		class ViewHolder {
			TextView tv_title;
			TextView tv_difficulty;
			TextView tv_length;
			TextView tv_suitgroup;
			LinearLayout lv_train_item;
			String iconurl;
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {
		// The position counts the header that the pull-to-refresh list adds at row 0, so
		// subtracting one gives the index into trainIdList.
		trainId = trainIdList.get(position-1);
		Intent intent = new Intent(this,TrainDetailActivity.class);
		// Passed as an int extra under "id".
		intent.putExtra("id",trainId);
		startActivity(intent);
	}

}
