/*
 * Shows a pull-to-refresh list of Helper entries fetched page by page from a server. getData
 * starts an HttpURLConnectionThread for the page at offset start, with count items, and advances
 * start. The thread posts the response to handler with what 1, and getJson parses it, appends
 * entries to the shared list, rebinds the adapter, installs the refresh listener and restores the
 * saved scroll position. Pulling in either direction runs LoadaDataThread, which only checks
 * updateResult from the last parse and, on success, requests the next page. Entries are only
 * appended, never cleared.
 */
package com.valberio.fragment;

import android.app.Fragment;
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
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.valberio.activity.CircleImageView;
import com.valberio.activity.R;
import com.valberio.bean.Helper;
import com.valberio.thread.HttpURLConnectionThread;
import com.valberio.util.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public class ReleaseFragment extends Fragment {

	/**
	 * Offset of the next page. For example, it goes from 0 to 4 on the first request and returns
	 * to 0 if that response comes back empty.
	 */
	private int start = 0;
	private int count = 4;
	private View view;
	/**
	 * Holds "success" or "error" from the last resCode; it is null until a response is parsed, so
	 * a pull before then is treated as a failure.
	 */
	private String updateResult;
	private PullToRefreshListView lv_helper;
	private MyAdapter adapter;
	/**
	 * The same list object is handed to every adapter, so appended entries need only a notify or a
	 * rebind to appear.
	 */
	private List<Helper> list = new ArrayList<Helper>();
	/**
	 * Index of the first visible row when scrolling last stopped, reapplied after each rebind so
	 * the list does not jump to the top.
	 */
	private int position;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.activity_helper_list, container,
				false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initView();

	}

	private void initView() {
		if (lv_helper == null) {
			lv_helper = (PullToRefreshListView) view.findViewById(R.id.lv_helper);
		}
		if (adapter == null) {
			adapter = new MyAdapter(list);
		}
		// Labels and the scroll listener are set up before the first request; the refresh listener
		// is attached only later, in getJson.
		initPull();
		location();
		getData();
	}

	/**
	 * Expects an object with a "result" object (holding "resCode" and "errMsg") and a "list" array
	 * of entry objects. Each entry becomes one Helper appended to list.
	 */
	public void getJson(String json) {
		try {
			JsonReader jr = new JsonReader(new StringReader(json));
			jr.beginObject();
			while (jr.hasNext()) {
				if ("result".equals(jr.nextName())) {
					jr.beginObject();
					while (jr.hasNext()) {
						if ("resCode".equals(jr.nextName())) {
							// JsonReader.nextString also returns a number token in string form, so
							// both 200 and "200" count as success.
							if ("200".equals(jr.nextString())) {
								updateResult = "success";
							} else {
								updateResult = "error";
							}
						}

						if ("errMsg".equals(jr.nextName())) {
							jr.skipValue();
						}

					}
					jr.endObject();
				}

				if (jr.nextName().equals("list")) {
					jr.beginArray();
					while (jr.hasNext()) {
						jr.beginObject();
						Helper helper = new Helper();
						while (jr.hasNext()) {
							String name = jr.nextName();
							if ("id".equals(name)) {
								// nextString throws on a JSON null, so the null is consumed with
								// skipValue and that Helper field stays unset; every field below
								// follows the same rule.
								if (jr.peek() == JsonToken.NULL) {
									jr.skipValue();
								} else {
									helper.setId(jr.nextString());
								}
							} else if ("user_id".equals(name)) {
								if (jr.peek() == JsonToken.NULL) {
									jr.skipValue();
								} else {
									helper.setUser_id(jr.nextString());
								}
							} else if ("type_id".equals(name)) {
								if (jr.peek() == JsonToken.NULL) {
									jr.skipValue();
								} else {
									helper.setType_id(jr.nextString());
								}
							} else if ("title".equals(name)) {
								if (jr.peek() == JsonToken.NULL) {
									jr.skipValue();
								} else {
									helper.setTitle(jr.nextString());
								}
							} else if ("date".equals(name)) {
								if (jr.peek() == JsonToken.NULL) {
									jr.skipValue();
								} else {
									helper.setDate(jr.nextString());
								}
							} else if (name.equals("address")) {
								if (jr.peek() == JsonToken.NULL) {
									jr.skipValue();
								} else {
									helper.setAddress(jr.nextString());
								}
							} else if (name.equals("username")) {
								if (jr.peek() == JsonToken.NULL) {
									jr.skipValue();
								} else {
									helper.setUsername(jr.nextString());
								}
							} else if (name.equals("name")) {
								if (jr.peek() == JsonToken.NULL) {
									jr.skipValue();
								} else {
									helper.setName(jr.nextString());
								}
							} else if (name.equals("icourl")) {
								if (jr.peek() == JsonToken.NULL) {
									jr.skipValue();
								} else {
									helper.setIcourl(jr.nextString());
								}
							} else if (name.equals("typename")) {
								if (jr.peek() == JsonToken.NULL) {
									jr.skipValue();
								} else {
									helper.setTypename(jr.nextString());
								}
							} else if (name.equals("typeicourl")) {
								if (jr.peek() == JsonToken.NULL) {
									jr.skipValue();
								} else {
									helper.setTypeicourl(jr.nextString());
								}
							} else if (name.equals("mobile")) {
								if (jr.peek() == JsonToken.NULL) {
									jr.skipValue();
								} else {
									helper.setMobile(jr.nextString());
								}
							} else if (name.equals("qq")) {
								if (jr.peek() == JsonToken.NULL) {
									jr.skipValue();
								} else {
									helper.setQq(jr.nextString());
								}
							} else if (name.equals("description")) {
								if (jr.peek() == JsonToken.NULL) {
									jr.skipValue();
								} else {
									helper.setDescription(jr.nextString());
								}
							} else if (name.equals("type")) {
								if (jr.peek() == JsonToken.NULL) {
									jr.skipValue();
								} else {
									helper.setType(jr.nextString());
								}
							} else if (name.equals("publishdate")) {
								if (jr.peek() == JsonToken.NULL) {
									jr.skipValue();
								} else {
									helper.setPublishdate(jr.nextString());
								}
							}
						}
						list.add(helper);
						jr.endObject();
					}
					jr.endArray();

				}
			}
			jr.endObject();
			jr.close();
			// setAdapter resets the scroll, which is why setSelection with the saved position
			// comes after it.
			adapter = new MyAdapter(list);
			lv_helper.setAdapter(adapter);
			// Registers the refresh listener again on each successful parse, replacing the
			// previous one.
			updataData();
			lv_helper.getRefreshableView().setSelection(position);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Created on the main thread with the fragment, so handleMessage runs on the UI thread. For
	 * what 1, obj carries the response body.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				String result = msg.obj.toString();
				if (result.equals("")) {
					Utils.showToast(getActivity(), "加载失败，请检查网络状态...");
					// Undoes the advance made in getData. For example, start is 8 after requesting
					// offset 4, and an empty reply sets it back to 4 so the same page is asked
					// again.
					start = start - count;// 这一页没有取到，下次重新请求
				} else {
					getJson(result);
				}
			}
		};
	};

	// 联网获取json信息
	private void getData() {
		// For start 4 and count 4, the query becomes start=4&limit=4.
		String url = "http://api.service.example:7777/useritem/list?start="
				+ start + "&limit=" + count;
		new HttpURLConnectionThread(getActivity(), handler, url, 1).start();
		// Advanced when the request is sent, not when it succeeds, so the next call asks for the
		// following page.
		start = start + count;
	}

	// pull效果设置
	private void initPull() {
		// BOTH enables the header for pull-down and the footer for pull-up.
		lv_helper.setMode(PullToRefreshBase.Mode.BOTH);
		// The flags (true, false) select the header labels; (false, true) below selects the
		// footer.
		ILoadingLayout startlab = lv_helper.getLoadingLayoutProxy(true, false);
		startlab.setPullLabel("下拉刷新...");
		startlab.setRefreshingLabel("正在刷新...");
		startlab.setReleaseLabel("放开刷新...");
		ILoadingLayout endlab = lv_helper.getLoadingLayoutProxy(false, true);
		endlab.setPullLabel("上拉加载...");
		endlab.setRefreshingLabel("正在载入...");
		endlab.setReleaseLabel("放开加载...");
	}

	// 加载数据
	public void updataData() {
		// Both directions do the same thing: they append the next page rather than reloading from
		// offset 0.
		lv_helper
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

	// 记录滑动item
	private void location() {
		lv_helper.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Recorded only when scrolling stops, not on every scroll frame.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					position = lv_helper.getRefreshableView().getFirstVisiblePosition();
				}

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}

		});
	}

	/**
	 * Does no network work in the background; it only reports the outcome of the last parse, and
	 * the fetch itself starts from onPostExecute on the UI thread.
	 */
	class LoadaDataThread extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			if ("success".equals(updateResult)) {
				return "success";
			}
			return "error";
		}

		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			if ("success".equals(s)) {
				getData();
				// The new page is not here yet; it shows when its response reaches getJson, which
				// rebinds the adapter.
				adapter.notifyDataSetChanged();
				// Called in both branches so the pull indicator is always dismissed.
				lv_helper.onRefreshComplete();
			} else {
				Toast.makeText(getActivity(), "加载失败，请重新加载！", 3000).show();
				lv_helper.onRefreshComplete();
			}

		}

	}
	class MyAdapter extends BaseAdapter {

		private List<Helper> list;
		private ImageLoader imageloader = ImageLoader.getInstance();

		public MyAdapter(List<Helper> list) {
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
			// The row index doubles as the item id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh = null;
			// A fresh row is inflated only when no recycled view is offered; otherwise its cached
			// holder is reused from the tag.
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = getActivity().getLayoutInflater().inflate(
						R.layout.activity_helper_list_item, null);
				vh.tv_title = (TextView) convertView
						.findViewById(R.id.tv_title);
				vh.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
				vh.tv_type = (TextView) convertView.findViewById(R.id.tv_type);
				vh.tv_address = (TextView) convertView
						.findViewById(R.id.tv_address);
				vh.tv_intro = (TextView) convertView
						.findViewById(R.id.tv_intro);
				vh.civ_head = (CircleImageView) convertView
						.findViewById(R.id.civ_head);
				vh.iv_typeIcon = (ImageView) convertView
						.findViewById(R.id.iv_typeIcon);
				vh.iv_rightTop = (ImageView) convertView
						.findViewById(R.id.iv_rightTop);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			vh.tv_title.setText(list.get(position).getTitle());
			vh.tv_time.setText(list.get(position).getPublishdate());
			vh.tv_type.setText(list.get(position).getTypename());
			vh.tv_address.setText(list.get(position).getAddress());
			vh.tv_intro.setText(list.get(position).getDescription());
			// Every row gets the same fixed corner drawable.
			vh.iv_rightTop.setImageResource(R.drawable.shi);
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.loadfail)
					.showImageOnFail(R.drawable.loadfail).cacheOnDisk(true)// 设置下载的图片是否缓存在SD卡中
					.build();
			// As in loadHead, the loader is given a default configuration before its first display
			// call.
			imageloader.init(ImageLoaderConfiguration
					.createDefault(getActivity()));
			// 下载网络图片
			imageloader.displayImage(list.get(position).getIcourl(),
					vh.civ_head, options);
			imageloader.displayImage(list.get(position).getTypeicourl(),
					vh.iv_typeIcon, options);
			return convertView;
		}

		/**
		 * Caches the row's child views so findViewById runs once per inflated row.
		 */
		class ViewHolder {
			CircleImageView civ_head;
			ImageView iv_typeIcon;
			TextView tv_title, tv_time, tv_type, tv_address, tv_intro;
			ImageView iv_rightTop;
		}

	}
	
	

}
