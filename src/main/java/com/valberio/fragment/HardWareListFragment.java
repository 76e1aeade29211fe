/*
 * Shows a paged list of Device entries in a pull-to-refresh list. A background HTTP thread fetches
 * one page and posts the response to the handler, which hands it to getJson. The parser appends
 * devices to the shared list, binds a new adapter and registers the refresh listener. A pull in
 * either direction checks the result of the last parse and, if it succeeded, requests the next
 * page from the offset that getData keeps advancing. Tapping a row opens BindDeviceActivity when a
 * non-zero user id is stored, and LoginActivity otherwise.
 */
package com.valberio.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.valberio.activity.BindDeviceActivity;
import com.valberio.activity.CircleImageView;
import com.valberio.activity.LoginActivity;
import com.valberio.activity.R;
import com.valberio.bean.Device;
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
 *硬件设施模块片段 
 *
 */
public class HardWareListFragment extends Fragment implements AdapterView.OnItemClickListener{
	private PullToRefreshListView lv_hardware;//下拉刷新和上拉加载更多的ListView
	private String updateResult;//存储刷新时加载数据的结果
	private MyAdapter adapter;//适配器
	private View view;//当前片段界面的View
	/**
	 * Checked in onItemClick: a stored int "id" of 0, or no entry at all, counts as not logged in.
	 */
	public SharedPreferences sharedpreferences;//sp
	/**
	 * start is the offset of the next page and count the page size; getData adds count after each
	 * request, and the handler takes it back when a response is empty.
	 */
	private int start=0, count=10;//读取数据的起始和读取的条目数
	/**
	 * Grows page by page and is never cleared; every adapter wraps this same list, and click
	 * positions index into it.
	 */
	private List<Device> list=new ArrayList<Device>();//定义集合存储读取的内容
	private int position;//刷新和加载数据后listview自动定位到当前条目
	
	//绘制片段界面
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.activity_hardware_list, container, false);
		return view;
	}
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		sharedpreferences=this.getActivity().getSharedPreferences("miaoyi", Activity.MODE_PRIVATE);
		initView();
	}
	/**
	 * 初始化界面
	 */
	private void initView() {
		if(lv_hardware==null){
			lv_hardware=(PullToRefreshListView) view.findViewById(R.id.lv_hardware);
		}
		// This adapter is not attached to the list view; getJson attaches a fresh one once a
		// response is parsed.
		if(adapter==null)
			adapter=new MyAdapter(list);
		lv_hardware.setOnItemClickListener(this);
		initPull();//对刷新和加载样式进行修改
		location();//listview滚动时记住当前条目的位置
		getData();//加载数据
	}
	/**
	 * 获取json数据
	 * @param result 获取json数据的结果
	 */
	public void getJson(String result){
		JsonReader jsonReader;
		try {
			jsonReader = new JsonReader(new StringReader(result));
			// The top-level object must name "result" first and "deviceList" next, because the
			// loop reads the second name right after the result block.
			jsonReader.beginObject();
			while (jsonReader.hasNext()) {
			 if("result".equals(jsonReader.nextName())){
			  jsonReader.beginObject();
			  // Each pass reads two names, so the result object is expected to hold resCode
			  // followed by errMsg; the value of errMsg is skipped.
			  while(jsonReader.hasNext()){
			   if(jsonReader.nextName().equals("resCode")){
			    String str=jsonReader.nextString();
			    // Any other code, such as "500", sets updateResult to error, which the next pull
			    // gesture reads.
			    if("200".equals(str)){
			    	updateResult="success";//加载成功
			    }else{
			    	updateResult="error";//加载失败
			    }
			   }
			   if(jsonReader.nextName().equals("errMsg")){
				   jsonReader.skipValue();
			   }
			  }
			  jsonReader.endObject();
			 }
			 if (jsonReader.nextName().equals("deviceList")){
					jsonReader.beginArray();
					while (jsonReader.hasNext()) {
						jsonReader.beginObject();
						Device device = new Device();
						while (jsonReader.hasNext()) {
							String name = jsonReader.nextName();
							// Every value is read as a string, so each device field must be a
							// string or number; values under names not listed below are read and
							// dropped.
							String value = jsonReader.nextString();
							if (name.equals("id"))
								device.setId(value);
							else if (name.equals("name"))
								device.setName(value);
							else if (name.equals("iconurl"))//获取内容
								device.setIconUrl(value);
							else if (name.equals("intro"))
								device.setIntro(value);
						}
						 // Appends to the shared list: after a second page of 10 devices it holds
						 // 20.
						 list.add(device);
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
			lv_hardware.setAdapter(adapter);
			// The refresh listener is registered only here, so pull gestures start requests only
			// after a first page has been parsed.
			updataData();
			lv_hardware.getRefreshableView().setSelection(position);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	
	}
	/**
	 * 加载数据
	 */
	private void getData() {
		String url="http://api.appservice.example:7777/device/list?start="+start+"&limit="+count;
		Thread thread = new HttpURLConnectionThread(getActivity(),handler, url,1);
		thread.start();
		// The offset advances as soon as the request starts; the handler moves it back when the
		// request fails. Successive calls ask for start=0, 10, 20 with limit 10. A pull-down also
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
				// An empty string marks a failed fetch: start, already moved from 0 to 10 by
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
		lv_hardware.setMode(PullToRefreshBase.Mode.BOTH);
		ILoadingLayout startLabels = lv_hardware.getLoadingLayoutProxy(true,false);
		startLabels.setPullLabel("下拉刷新...");// 刚下拉时，显示的提示
		startLabels.setRefreshingLabel("正在刷新...");// 刷新时
		startLabels.setReleaseLabel("放开刷新...");// 下来达到一定距离时，显示的提示
		ILoadingLayout endLabels = lv_hardware.getLoadingLayoutProxy(false,true);
		endLabels.setPullLabel("上拉加载...");// 刚上拉时，显示的提示
		endLabels.setRefreshingLabel("正在载入...");// 刷新时
		endLabels.setReleaseLabel("放开加载...");// 上拉达到一定距离时，显示的提示
	}
	/**
	 * ListView下拉刷新和上拉加载的事件监听
	 */
	public void updataData() {
		lv_hardware.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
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
		lv_hardware.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The saved index uses the inner ListView's numbering with
				// the header included, the same numbering setSelection takes.
				if(scrollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
					 //在滚动结束后，记录下第一个可见条目的位置  
					 position = lv_hardware.getRefreshableView().getFirstVisiblePosition();  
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
		 /*未登录点击时跳转到登陆界面*/
	    if(sharedpreferences.getInt("id", 0)==0){
	    	Toast.makeText(getActivity(), "您还没有登录，请先登录！", 1000).show();
			Intent intent=new Intent(getActivity(),LoginActivity.class);
			startActivity(intent);
	    }else{
	    	/*已登录点击时跳转到相应的详细信息*/
		    Intent intent = new Intent(getActivity(),BindDeviceActivity.class);
			Bundle bundle=new Bundle();
			// Click positions count the extra row the pull-to-refresh list puts before the data,
			// so position 1 is list index 0; putSerializable needs Device to be Serializable.
			bundle.putSerializable("device", list.get(position-1));//利用bundle将当前条目的信息传递给详细信息的界面
			intent.putExtras(bundle);
			startActivity(intent);
	    }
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
				lv_hardware.onRefreshComplete();//刷新结束
			}else{
				Toast.makeText(getActivity(), "加载失败，请重新加载！", 3000).show();//加载失败提示
				lv_hardware.onRefreshComplete();
			}
		}
	}
	
	/**
	 * 适配器
	 */
	class MyAdapter extends BaseAdapter {
		private List<Device> list;
		public MyAdapter(List<Device> list) {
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
			// A row view is inflated and its children cached in a ViewHolder tag only when there
			// is no recycled view to reuse.
			if(convertView==null){
				vh=new ViewHolder();
				convertView=getActivity().getLayoutInflater().inflate(R.layout.activity_hardware_list_item, null);
				vh.tv_name=(TextView) convertView.findViewById(R.id.tv_name);
				vh.tv_intro=(TextView) convertView.findViewById(R.id.tv_intro);
				vh.civ=(CircleImageView) convertView.findViewById(R.id.civ);
				convertView.setTag(vh);
			}else{
				vh=(ViewHolder) convertView.getTag();
			}
			vh.tv_name.setText(list.get(position).getName());
			vh.tv_intro.setText(list.get(position).getIntro());
			// Shows the loadfail drawable while loading and on failure, and caches downloads on
			// disk.
			DisplayImageOptions options=new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.loadfail)
			.showImageOnFail(R.drawable.loadfail)
			.cacheOnDisk(true).build();
			// The shared loader has to be initialized before displayImage, so init runs on every
			// row with the default configuration.
			imageloader.init(ImageLoaderConfiguration.createDefault(getActivity()));
			imageloader.displayImage(list.get(position).getIconUrl(), vh.civ, options);//根据地址加载图片
			return convertView;
		}
		class ViewHolder{
			TextView tv_name,tv_intro;
			CircleImageView civ;
		}
	}
}
