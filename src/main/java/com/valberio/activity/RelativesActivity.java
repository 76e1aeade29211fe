/*
 * Shows the user's relatives in a pull-to-refresh list, loaded page by page from a friend-list
 * endpoint. initData requests the page at start with size count on an HttpURLConnectionThread and
 * advances start at once. The handler passes the response to getJson, which appends each entry
 * whose status is "1" to the shared list, rebuilds the adapter, reinstalls the refresh listener
 * and restores the saved scroll position. A pull in either direction runs LoadaDataThread, which
 * requests the next page only if the last parse reported resCode 200. Tapping a row opens
 * FriendItemActivity with that Relatives object.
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

/**
 * 亲戚列表界面
 * 
 */
public class RelativesActivity extends Activity implements AdapterView.OnItemClickListener {
	private PullToRefreshListView lv_relatives;
	private TextView tv_add;
	/**
	 * Offset of the next page to request. It is advanced by count when a request is sent and
	 * rolled back by count if that response is empty.
	 */
	public int start=0;
	public int count=10;
	/**
	 * Last "status" value read from a list entry. It is shared across entries, so an entry without
	 * a status field reuses the previous entry's value.
	 */
	private String status;
	private RelativesAdapter adapter;
	/**
	 * First visible row saved when scrolling stops, reapplied after each parse so a reload does
	 * not jump the list back to the top.
	 */
	public int position;
	private String friendId;
	/**
	 * Either "success" or "error", set from the last parsed resCode and read by LoadaDataThread to
	 * decide whether to request another page.
	 */
	private String updateResult;
	/**
	 * Every parse appends to this list and it is never cleared here, so the pages accumulate, and
	 * the adapter and onItemClick both index into it.
	 */
	private List<Relatives> list=new ArrayList<Relatives>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_relatives);
		back();// 处理返回事件
		initView();
		
	}
	private void back() {
		ImageView iv_back = (ImageView)findViewById(R.id.iv_back);
		iv_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	/**
	 * 初始化界面数据
	 */
	public void initView(){
		lv_relatives=(PullToRefreshListView)findViewById(R.id.lv_relatives);
		tv_add=(TextView)findViewById(R.id.tv_add);
		tv_add.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(RelativesActivity.this,AddRelativesActivity.class);
				startActivity(intent);
				finish();
			}
		});
		lv_relatives.setOnItemClickListener(this);
		// The pull labels are set up first, then the scroll listener is installed, and only then
		// is the first page requested.
		initPull();
		location();
		initData();
		
		
	}
    /**
     * Parses the "result" block into updateResult and the "list" array into Relatives objects,
     * then binds a fresh adapter over the accumulated list and restores the saved row.
     */
    public void getJson(String result) {
        
        try {
            JsonReader reader = new JsonReader(new StringReader(result));
            reader.beginObject();
            while (reader.hasNext()) {
                if (("result".equals(reader.nextName()))) {
                    reader.beginObject();
                    while (reader.hasNext()) {
                        if (reader.nextName().equals("resCode")) {
                            // Only the exact text "200" counts as success. JsonReader also returns
                            // a numeric 200 as "200", so either form works.
                            if (("200").equals(reader.nextString())) {
                               updateResult="success";
                            } else {
                                updateResult="error";
                            }

                        }
                        if (reader.nextName().equals("errMsg")) {
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                }
                if (reader.nextName().equals("status")) {
                    if ("ok".equals(reader.nextString())) {                 	
                    }                   
                }
                // Each array element is read field by field into a new Relatives, and unknown
                // field names are ignored.
                if (reader.nextName().equals("list")) {
                    reader.beginArray();
                    while (reader.hasNext()) {
    					reader.beginObject();
    					
    					Relatives relatives=new Relatives();
                           while (reader.hasNext()) {
                    		String name = reader.nextName();
                        	if(name.equals("id")){
                        		// A JSON null is skipped, leaving that property unset, because
                        		// calling nextString on a null token would throw.
                        		if (reader.peek() == JsonToken.NULL) {
									reader.skipValue();
									 continue;
								}
                        		relatives.setId(reader.nextString());
                        	}else if(name.equals("name")){
                        		if (reader.peek() == JsonToken.NULL) {
									reader.skipValue();
									 continue;
								}
                        		relatives.setName(reader.nextString());
                        	}else if(name.equals("iconurl")){
                        		if (reader.peek() == JsonToken.NULL) {
									reader.skipValue();
									 continue;
								}
                        		relatives.setIconurl(reader.nextString());
                        	}else if(name.equals("mobile")){
                        		if (reader.peek() == JsonToken.NULL) {
									reader.skipValue();
									 continue;
								}
                        		relatives.setMobile(reader.nextString());
                        	}else if(name.equals("username")){
                        		if (reader.peek() == JsonToken.NULL) {
									reader.skipValue();
									 continue;
								}
                        		relatives.setUsername(reader.nextString());
                        	}else if(name.equals("intro")){
                        		if (reader.peek() == JsonToken.NULL) {
									reader.skipValue();
									 continue;
								}
                        		relatives.setIntro(reader.nextString());
                        	}else if(name.equals("gender")){
                        		if (reader.peek() == JsonToken.NULL) {
									reader.skipValue();
									 continue;
								}
                        		relatives.setGender(reader.nextString());
                        	}else if(name.equals("relation")){
                        		if (reader.peek() == JsonToken.NULL) {
									reader.skipValue();
									 continue;
								}
                        		relatives.setRelation(reader.nextString());
                        	}else if(name.equals("status")){
                        		status=reader.nextString();
                        	}
                          
                    } 
                   // Entries are kept only when their status is "1". For example, an entry with
                   // status "0" is parsed but dropped.
                   if(status.equals("1")){
                    	list.add(relatives);
                    }
                    reader.endObject();
                }
               reader.endArray();
               }
            }
            reader.endObject();
            reader.close();
            // A new adapter is built on each parse, which resets the list view. That is why the
            // saved position is applied again just below.
            adapter =new RelativesAdapter(list);
			lv_relatives.setAdapter(adapter);
			// The refresh listener is only installed after a response has been parsed, and it is
			// reinstalled on every later parse.
			updataData();
			lv_relatives.getRefreshableView().setSelection(position);
        } catch (NumberFormatException e) {
            Utils.showToast(getApplicationContext(), "服务器错误");
        } catch (Resources.NotFoundException e) {
            Utils.showToast(getApplicationContext(), "服务器错误");
        } catch (IOException e) {
            Utils.showToast(getApplicationContext(), "服务器错误");
        }

    }
	 
   private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    String result = msg.obj.toString();// 为消息对象的obj属性
                    if (result.equals("")) {
                        Utils.showToast(getApplicationContext(), "加载失败，请检查网络状态...");
                        // Example: a request sent at start 10 moved start to 20, and an empty
                        // reply moves it back to 10 so the same page is requested again.
                        start=start-count;// 这一页没有取到，下次重新请求
                    } else {
                       getJson(result);
                    }
                default:
                    break;
            }
        }

    };
	 public void initData(){
			 // Example: with start 0 and count 10, this asks for start=0&limit=10 and then sets
			 // start to 10 before any reply arrives.
			 String url="http://api.service.example:7777/friend/list?start="+start+"&limit="+count;
			 HttpURLConnectionThread thread=new HttpURLConnectionThread(this, handler, url, 1);
	 		 thread.start();
	 		 start=start+count;
		 
	 }
	 private void initPull() {
			lv_relatives = (PullToRefreshListView) findViewById(R.id.lv_relatives);
			// BOTH enables the pull-down header and the pull-up footer, each labelled separately
			// below.
			lv_relatives.setMode(PullToRefreshBase.Mode.BOTH);
			ILoadingLayout startLabels = lv_relatives
					.getLoadingLayoutProxy(true, false);
			startLabels.setPullLabel("下拉刷新...");// 刚下拉时，显示的提示
			startLabels.setRefreshingLabel("正在刷新...");// 刷新时
			startLabels.setReleaseLabel("放开刷新...");// 下拉达到一定距离时，显示的提示

			ILoadingLayout endLabels = lv_relatives.getLoadingLayoutProxy(
					false, true);
			endLabels.setPullLabel("上拉加载...");// 刚上拉时，显示的提示
			endLabels.setRefreshingLabel("正在载入...");// 刷新时
			endLabels.setReleaseLabel("放开加载...");// 上拉达到一定距离时，显示的提示

		}
	    public void updataData() {

		// Both directions run the same task, so a pull-down also loads the next page rather than
		// reloading from the first one.
		lv_relatives.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// 下拉刷新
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
	  * doInBackground only reads updateResult, and onPostExecute runs on the UI thread, where it
	  * may start the next request. Both branches call onRefreshComplete so the pull indicator
	  * never stays spinning.
	  */
	 class LoadaDataThread extends AsyncTask<Void, Void, String> {

			@Override
			protected String doInBackground(Void... params) {
				String isOk = null;
				if ("success".equals(updateResult)) {
					isOk = "success";
				} else {
					isOk = "error";
				}
				return isOk;
			}

			@Override
			protected void onPostExecute(String isOk) {
				super.onPostExecute(isOk);
				if ("success".equals(isOk)) {
					initData();
					// The notify happens before the new page arrives, and those new rows appear
					// when getJson later rebuilds the adapter.
					adapter.notifyDataSetChanged();

					lv_relatives.onRefreshComplete();
				} else {
					Toast.makeText(getApplicationContext(), "加载失败，请重新加载！",
							3000).show();
					lv_relatives.onRefreshComplete();
				}
			}
		}
	 
	 /**
	  * Holds a reference to the activity's list rather than a copy, so entries appended by getJson
	  * are visible to it.
	  */
	 class RelativesAdapter extends BaseAdapter{
		 	private LayoutInflater inflater=LayoutInflater.from(RelativesActivity.this);
			private List<Relatives> list;
			private ImageLoader imageloader = ImageLoader.getInstance();
			private View v;
			private int urlPosition;
			
		
		public RelativesAdapter(List<Relatives> list){
			this.list=list;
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
			// The row position doubles as the item id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup arg2) {
			ViewHolder vh;
			// A new row is inflated only when there is no recycled view, and recycled rows reuse
			// the ViewHolder stored in their tag to skip the findViewById lookups.
			if(convertView==null){
				vh=new ViewHolder();
				convertView=inflater.inflate(R.layout.activity_relatives_item, null);
				vh.tv_name=(TextView)convertView.findViewById(R.id.tv_name);
				vh.tv_beizhu=(TextView)convertView.findViewById(R.id.tv_beizhu);
				vh.tv_relative=(TextView)convertView.findViewById(R.id.tv_relative);
				vh.civ_head=(CircleImageView)convertView.findViewById(R.id.civ_head);
				convertView.setTag(vh);
			}else{
				vh=(ViewHolder)convertView.getTag();
			}
			vh.tv_name.setText(list.get(position).getUsername());
			vh.tv_beizhu.setText("备注:"+list.get(position).getName());
			vh.tv_relative.setText(list.get(position).getRelation());
			// While an image loads and if it fails, the loadfail drawable is shown, and fetched
			// icons are cached on disk.
			DisplayImageOptions options = new DisplayImageOptions.Builder()
	        .showImageOnLoading(R.drawable.loadfail)
	        .showImageOnFail(R.drawable.loadfail)
	        .cacheOnDisk(true)
	        .build();
			 // The Universal Image Loader singleton is given a default configuration before each
			 // display call.
			 imageloader.init(ImageLoaderConfiguration.createDefault(RelativesActivity.this));
			 imageloader.displayImage(list.get(position).getIconurl(),vh.civ_head,options);
			return convertView;
		}
		class ViewHolder{
			CircleImageView civ_head;
			TextView tv_name;
			TextView tv_beizhu;
			TextView tv_relative;
		}
		
	}
	 private void location(){
		 lv_relatives.setOnScrollListener(new AbsListView.OnScrollListener() {
				
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					// The position is recorded only once scrolling stops, not on every scroll
					// frame.
					if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
						position=lv_relatives.getRefreshableView().getFirstVisiblePosition();
					}					
				}
				
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					
				}
			});
	 }
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent =new Intent(RelativesActivity.this,FriendItemActivity.class);
		Bundle bundle=new Bundle();
		// The pull-to-refresh view adds a header row at index 0 of the inner ListView, so clicked
		// positions are one higher than list indexes.
		bundle.putSerializable("friend", list.get(position-1));
		intent.putExtras(bundle);
		startActivity(intent);
		
	}
}
