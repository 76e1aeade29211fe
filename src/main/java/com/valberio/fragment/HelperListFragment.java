/*
 * Shows a paged list of Helper items in a pull-to-refresh list, four items per request. A
 * background HTTP thread fetches a page and posts it to the handler. getJson then turns each item
 * into a Helper, appends it to the shared list, records its numeric id in a parallel list, binds a
 * new adapter and registers the refresh listener. A pull in either direction checks the last parse
 * result and, if it succeeded, requests the next page from the offset that getData keeps
 * advancing. Tapping a row opens HelperDetailActivity with that item's id.
 */
package com.valberio.fragment;

import android.app.Fragment;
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
import com.valberio.activity.CircleImageView;
import com.valberio.activity.HelperDetailActivity;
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

/**
 *互助模块片段 
 *
 */
public class HelperListFragment extends Fragment implements AdapterView.OnItemClickListener{
	private PullToRefreshListView lv_helper;//下拉刷新和上拉加载更多的ListView
	private String updateResult;//存储刷新时加载数据的结果
	private MyAdapter adapter;//适配器
	private View view;//当前片段界面的View
	/**
	 * start is the offset of the next page and count the page size of 4; getData adds count per
	 * request, and the handler takes it back when a response is empty.
	 */
	private int start=0, count=4;//读取数据的起始和读取的条目数
	/**
	 * Grows page by page and is never cleared; each adapter wraps this same list.
	 */
	private List<Helper> list=new ArrayList<Helper>();//定义集合存储读取的内容
	/**
	 * Kept parallel to list: entry i is the id of list item i as an int, which onItemClick passes
	 * to the detail screen.
	 */
	private List<Integer> helperIdList=new ArrayList<Integer>();//定义集合存储条目的id
	private int position;//刷新和加载数据后listview自动定位到当前条目
	
	//绘制片段界面
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.activity_helper_list, container, false);
		return view;
	}
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initView();
	}
	/**
	 * 初始化界面
	 */
	private void initView() {
		if(lv_helper==null){
			lv_helper=(PullToRefreshListView) view.findViewById(R.id.lv_helper);
		}
		if(adapter==null)
			adapter=new MyAdapter(list);
		initPull();//对刷新和加载样式进行修改
		location();//listview滚动时记住当前条目的位置
		getData();//加载数据
		lv_helper.setOnItemClickListener(this);
	}
	/**
	 * 获取json数据
	 * @param result 获取json数据的结果
	 */
	public void getJson(String result){
		JsonReader jsonReader;
		try {
			jsonReader = new JsonReader(new StringReader(result));
			// The top-level object must name "result" first and "list" next, because the loop
			// reads the second name right after the result block.
			jsonReader.beginObject();
			while (jsonReader.hasNext()) {
			 if("result".equals(jsonReader.nextName())){
			  jsonReader.beginObject();
			  // Each pass reads two names, so the result object is expected to hold resCode
			  // followed by errMsg; the value of errMsg is skipped.
			  while(jsonReader.hasNext()){
			   if("resCode".equals(jsonReader.nextName())){
			    String str=jsonReader.nextString();
			    // Any other code, such as "500", sets updateResult to error, which the next pull
			    // gesture reads.
			    if("200".equals(str)){
			    	updateResult="success";//加载成功
			    }else{
			    	updateResult="error";//加载失败
			    }
			   }
			   if("errMsg".equals(jsonReader.nextName())){
				   jsonReader.skipValue();
			   }
			  }
			  jsonReader.endObject();
			 }
			 if (jsonReader.nextName().equals("list")){
					jsonReader.beginArray();
					while (jsonReader.hasNext()) {
						jsonReader.beginObject();
						Helper helper=new Helper();
						// Only the names tested below are handled, and each branch consumes its
						// value, so an item is expected to carry no other names.
						while (jsonReader.hasNext()) {
							String name = jsonReader.nextName();
							if ("id".equals(name)){
								// A JSON null is skipped and the setter is not called; continue
								// goes straight to the next name, so "qq": null leaves qq unset
								// while the later fields are still read. Every branch below
								// follows the same pattern.
								if(jsonReader.peek()==JsonToken.NULL){
									jsonReader.skipValue(); //skip the data
									continue;
								}
								// nextString also accepts a numeric value, so an id sent as 42 is
								// stored as the string "42".
								helper.setId(jsonReader.nextString()); 
							}
							else if ("user_id".equals(name)){
								if(jsonReader.peek()==JsonToken.NULL){
									jsonReader.skipValue(); //skip the data
									continue;
								}
								helper.setUser_id(jsonReader.nextString()); 
							}
							else if ("type_id".equals(name)){
								if(jsonReader.peek()==JsonToken.NULL){
									jsonReader.skipValue(); //skip the data
									continue;
								}
								helper.setType_id(jsonReader.nextString()); 
							}
							else if ("title".equals(name)){
								if(jsonReader.peek()==JsonToken.NULL){
									jsonReader.skipValue(); //skip the data
									continue;
								}
								helper.setTitle(jsonReader.nextString()); 
							}
							else if ("date".equals(name)){
								if(jsonReader.peek()==JsonToken.NULL){
									jsonReader.skipValue(); //skip the data
									continue;
								}
								helper.setDate(jsonReader.nextString());
							}
							else if (name.equals("address")){
								if(jsonReader.peek()==JsonToken.NULL){
									jsonReader.skipValue(); //skip the data
									continue;
								}
								helper.setAddress(jsonReader.nextString()); 
							}
							else if (name.equals("username")){
								if(jsonReader.peek()==JsonToken.NULL){
									jsonReader.skipValue(); //skip the data
									continue;
								}
								helper.setUsername(jsonReader.nextString()); 
							}
							else if (name.equals("name")){
								if(jsonReader.peek()==JsonToken.NULL){
									jsonReader.skipValue(); //skip the data
									continue;
								}
								helper.setName(jsonReader.nextString()); 
							}
							else if (name.equals("icourl")){
								if(jsonReader.peek()==JsonToken.NULL){
									jsonReader.skipValue(); //skip the data
									continue;
								}
								helper.setIcourl(jsonReader.nextString()); 
							}
							else if (name.equals("typename")){
								if(jsonReader.peek()==JsonToken.NULL){
									jsonReader.skipValue(); //skip the data
									continue;
								}
								helper.setTypename(jsonReader.nextString()); 
							}
							else if (name.equals("typeicourl")){
								if(jsonReader.peek()==JsonToken.NULL){
									jsonReader.skipValue(); //skip the data
									continue;
								}
								helper.setTypeicourl(jsonReader.nextString()); 
							}
							else if (name.equals("mobile")){
								if(jsonReader.peek()==JsonToken.NULL){
									jsonReader.skipValue(); //skip the data
									continue;
								}
								helper.setMobile(jsonReader.nextString()); 
							}
							else if (name.equals("qq")){
								if(jsonReader.peek()==JsonToken.NULL){
									jsonReader.skipValue(); //skip the data
									continue;
								}
								helper.setQq(jsonReader.nextString()); 
							}
							else if (name.equals("description")){
								if(jsonReader.peek()==JsonToken.NULL){
									jsonReader.skipValue(); //skip the data
									continue;
								}
								helper.setDescription(jsonReader.nextString()); 
							}
							else if (name.equals("type")){
								if(jsonReader.peek()==JsonToken.NULL){
									jsonReader.skipValue(); //skip the data
									continue;
								}
								helper.setType(jsonReader.nextString()); 
							}
							else if (name.equals("publishdate")){
								if(jsonReader.peek()==JsonToken.NULL){
									jsonReader.skipValue(); //skip the data
									continue;
								}
								helper.setPublishdate(jsonReader.nextString()); 
							}
						}
						 // Appends to the shared list: after a second page of 4 items it holds 8.
						 list.add(helper);
						jsonReader.endObject();
					}
					jsonReader.endArray();
				}
			}
			jsonReader.endObject();
			jsonReader.close();//关闭json解析器
			// The new adapter wraps the same shared list; setAdapter resets the scroll, which is
			// why the saved position is re-applied below.
			adapter=new MyAdapter(list);
			lv_helper.setAdapter(adapter);
			// 只追加新加载条目的id，使其与list一一对应
			for(int i=helperIdList.size();i<list.size();i++){
				// Worked through: after the first page, both lists hold 4 entries; a second page
				// makes list 8 long, so i runs from 4 to 7. A non-numeric id throws
				// NumberFormatException, caught below, which skips the remaining ids of that page,
				// the listener and the selection.
				helperIdList.add(Integer.parseInt(list.get(i).getId()));
			}
			// The refresh listener is registered only here, so pull gestures start requests only
			// after a first page has been parsed.
			updataData();
			lv_helper.getRefreshableView().setSelection(position);
		}catch (NumberFormatException e) {
			e.printStackTrace();
		}catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}catch (IOException e) {
			e.printStackTrace();
		}
	
	}
	/**
	 * 加载数据
	 */
	private void getData() {
		String url="http://api.appservice.example:7777/useritem/list?start="+start+"&limit="+count;
		Thread thread = new HttpURLConnectionThread(getActivity(),handler, url,1);
		thread.start();
		// The offset advances as soon as the request starts; the handler moves it back when the
		// request fails. Successive calls ask for start=0, 4, 8 with limit 4. A pull-down also
		// comes through here, so it fetches the next page instead of reloading the first.
		start=start+count;//自增
	}
    /**
     * 读取数据完成的handler
     */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if(msg.what==1){
				String result=msg.obj.toString();
				// An empty string marks a failed fetch: start, already moved from 0 to 4 by
				// getData, drops back to 0.
				if(result.equals("")){
					Utils.showToast(getActivity(), "加载失败，请检查网络状态...");
					start=start-count;// 这一页没有取到，下次重新请求
				}else{
					getJson(result);//调用解析json数据的方法
				}
			}
		};
	};
	/**
	 * 对刷新和加载样式进行修改
	 */
	private void initPull() {
		// BOTH allows pulling down at the top and up at the bottom; the two proxies below label
		// the start and end separately.
		lv_helper.setMode(PullToRefreshBase.Mode.BOTH);
		ILoadingLayout startLabels = lv_helper.getLoadingLayoutProxy(true,false);
		startLabels.setPullLabel("下拉刷新...");// 刚下拉时，显示的提示
		startLabels.setRefreshingLabel("正在刷新...");// 刷新时
		startLabels.setReleaseLabel("放开刷新...");// 下来达到一定距离时，显示的提示
		ILoadingLayout endLabels = lv_helper.getLoadingLayoutProxy(false,true);
		endLabels.setPullLabel("上拉加载...");// 刚上拉时，显示的提示
		endLabels.setRefreshingLabel("正在载入...");// 刷新时
		endLabels.setReleaseLabel("放开加载...");// 上拉达到一定距离时，显示的提示
	}
	/**
	 * ListView下拉刷新和上拉加载的事件监听
	 */
	public void updataData() {
		// Both directions do the same thing: run a task that checks the last parse result and, on
		// success, fetches the next page.
		lv_helper.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			// 下拉刷新（要做的操作）
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				new LoadaDataThread().execute();// 异步线程启动
			}
			// 上拉加载更多（要做的操作）
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				new LoadaDataThread().execute();// 异步线程启动
			}
		});
	}
	/**
	 * listview滚动时记住当前条目的位置
	 */
	private void location() {
		lv_helper.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The saved index uses the inner ListView's numbering with
				// the header included, the same numbering setSelection takes.
				if(scrollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
					 //在滚动结束后，记录下第一个可见条目的位置  
					 position = lv_helper.getRefreshableView().getFirstVisiblePosition();  
				}
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	
			}
		}); 
	}
	/**
	 * listview子条目的点击事件
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent=new Intent(getActivity(),HelperDetailActivity.class);
		// Click positions count the extra row the pull-to-refresh list puts before the data, so
		// position 1 reads helperIdList index 0, the id of the first item.
		intent.putExtra("id", helperIdList.get(position - 1));//将当前条目的id传递给详细信息的界面
		startActivity(intent);
	}
	/**
	 * 下拉刷新和上拉加载的异步线程
	 */
	class LoadaDataThread extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			// No loading happens on the background thread; this only reports the field set by the
			// previous getJson, so the result describes the last response rather than a new fetch.
			if ("success".equals(updateResult)){
					return "success";//成功
			}else 
				return "error";//失败
		}
	
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if("success".equals(result)){
				// The next page is only requested here; the refresh indicator closes at once, and
				// the new rows appear when the handler's parse binds a new adapter.
				getData();//获取更新后的数据
				adapter.notifyDataSetChanged();//适配器数据更新
				lv_helper.onRefreshComplete();//刷新结束
			}else{
				Toast.makeText(getActivity(), "加载失败，请重新加载！", 3000).show();//加载失败提示
				lv_helper.onRefreshComplete();
			}
		}
	}	
	
	/**
	 * 适配器
	 */
	class MyAdapter extends BaseAdapter {
		private List<Helper> list;
		public MyAdapter(List<Helper> list) {
			// Keeps the caller's list itself, so appends to the fragment's list are visible to
			// this adapter.
			this.list = list;
		}
		//显示条目的数量
		public int getCount() {
			return list.size();
		}
		//根据索引显示对应的数据
		public Object getItem(int position) {
			return list.get(position);
		}
		//根据索引获取该条目的id
		public long getItemId(int position) {
			return position;
		}
		private ImageLoader imageloader=ImageLoader.getInstance();
		public View getView(int position, View convertView, ViewGroup vg) {
			ViewHolder vh;
			// A row view is inflated and its seven children cached in a ViewHolder tag only when
			// there is no recycled view to reuse.
			if(convertView==null){
				vh=new ViewHolder();
				convertView=getActivity().getLayoutInflater().inflate(R.layout.activity_helper_list_item, null);
				vh.tv_title=(TextView) convertView.findViewById(R.id.tv_title);
				vh.tv_time=(TextView) convertView.findViewById(R.id.tv_time);
				vh.tv_type=(TextView) convertView.findViewById(R.id.tv_type);
				vh.tv_address=(TextView) convertView.findViewById(R.id.tv_address);
				vh.tv_intro=(TextView) convertView.findViewById(R.id.tv_intro);
				vh.civ_head=(CircleImageView) convertView.findViewById(R.id.civ_head);
				vh.iv_typeIcon=(ImageView) convertView.findViewById(R.id.iv_typeIcon);
				convertView.setTag(vh);
			}else{
				vh=(ViewHolder) convertView.getTag();
			}
			vh.tv_title.setText(list.get(position).getTitle());
			vh.tv_time.setText(list.get(position).getPublishdate());
			vh.tv_type.setText(list.get(position).getTypename());
			vh.tv_address.setText(list.get(position).getAddress());
			vh.tv_intro.setText(list.get(position).getDescription());
			// Shows the userphoto drawable while loading and on failure, and caches downloads on
			// disk.
			DisplayImageOptions options=new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.userphoto)
			.showImageOnFail(R.drawable.userphoto)
			.cacheOnDisk(true).build();
			// The shared loader has to be initialized before displayImage, so init runs on every
			// row with the default configuration.
			imageloader.init(ImageLoaderConfiguration.createDefault(getActivity()));
			imageloader.displayImage(list.get(position).getIcourl(), vh.civ_head, options);//根据地址加载图片
			// The type icon uses the same options, so it too shows the userphoto drawable while
			// loading or when its download fails.
			imageloader.displayImage(list.get(position).getTypeicourl(), vh.iv_typeIcon, options);
			return convertView;
		}
		class ViewHolder{
			TextView tv_title,tv_time,tv_type,tv_address,tv_intro;
			CircleImageView civ_head;
			ImageView iv_typeIcon;
		}
	}
}
