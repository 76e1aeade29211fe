/*
 * Shows a pull-to-refresh list of doctors, fetched page by page over HTTP, and opens a detail
 * screen for the tapped doctor. initData sends a request on a background thread and advances the
 * page offset. The handler hands the response body to getJson, which appends the parsed entries to
 * list, attaches a new adapter, rebuilds the id list and installs the refresh listener. Pulling in
 * either direction runs LoadaDataThread, which requests the next page only if the last parse
 * reported success. A scroll listener saves the first visible row so the list can jump back to it
 * after each reload.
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
import com.valberio.bean.WenZhenDoctor;
import com.valberio.thread.HttpURLConnectionThread;
import com.valberio.util.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public class WenZhenDoctorActivity extends Activity implements AdapterView.OnItemClickListener{
	private PullToRefreshListView lv_doctor;//问诊推荐
	private MyAdapter adapter;
	/**
	 * Accumulates doctors from every loaded page and is never cleared here; the adapter reads this
	 * same list instance.
	 */
	private List<WenZhenDoctor> list = new ArrayList<WenZhenDoctor>();
	/**
	 * Offset of the next page to request. initData advances it by count right after sending, so
	 * with count 10 the requests use start=0, 10, 20 and so on.
	 */
	public int start=0;
	public int count=10;
	/**
	 * Set by getJson from resCode: "success" for 200, otherwise "error". LoadaDataThread only
	 * loads more when it is "success".
	 */
	private String updateResult;//刷新状态
	/**
	 * Kept index-aligned with list so a row position maps to its doctor id; it is cleared and
	 * rebuilt after every parse.
	 */
	private List<Integer> doctorIdList = new ArrayList<Integer>();//存储id
	public int doctorId;//医生id
	/**
	 * First visible row, saved when scrolling stops and restored after each reload, because
	 * attaching a new adapter resets the scroll.
	 */
	public int position;
	/**
	 * Runs on the main thread. A message with what 1 carries the page body from initData's
	 * request, and an empty string means the request failed.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what==1){
				String result = msg.obj.toString();
				if(result.equals("")){
					Utils.showToast(getApplicationContext(), "加载失败，请检查网络状态...");
					// For example, after requesting start=10 the field is already 20, so it drops
					// back to 10.
					start=start-count;// 这一页没有取到，下次重新请求
				}else{
					getJson(result);
				}
				
				
			}
			
		};
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_doctor);
		back();
		initView();
	}

	public void initView() {
		lv_doctor = (PullToRefreshListView) findViewById(R.id.lv_doctor);
		// Labels and the scroll listener are set before the first request. The refresh listener is
		// only added later, from getJson.
		initPull();
		location();
		
		initData();
		lv_doctor.setOnItemClickListener(this);

	}
	//返回
	private void back(){
		ImageView iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				WenZhenDoctorActivity.this.finish();
			}
		});
	}
	/**
	 * Parses one page, expecting a top-level object holding result (resCode, errMsg) and list
	 * (doctor objects), then refreshes the view and restores the scroll position.
	 */
	public void getJson(String result){
		try {
			JsonReader reader = new JsonReader(new StringReader(result));
			reader.beginObject();
			// Each pass reads one key for the result check and then another key for the list
			// check, so keys are consumed in result, list order.
			while(reader.hasNext()){
				if("result".equals(reader.nextName())){
					reader.beginObject();
					// Inside result, keys are read in pairs: resCode first, then errMsg.
					while(reader.hasNext()){
						if(reader.nextName().equals("resCode")){
							if("200".equals(reader.nextString())){
								updateResult = "success";
							}else{
								updateResult = "error";
							}
							
						}
						if(reader.nextName().equals("errMsg")){
							reader.skipValue();
						}
					}
					reader.endObject();
				}
				if(reader.nextName().equals("list")){
					reader.beginArray();
					while(reader.hasNext()){
						reader.beginObject();
						WenZhenDoctor doc = new WenZhenDoctor();
						// A null value is skipped, so the matching setter is not called for that
						// doctor.
						while(reader.hasNext()){
							String name = reader.nextName();
							if(name.equals("id")){
								if(reader.peek() == JsonToken.NULL){
									reader.skipValue();
								}else{
									doc.setId(reader.nextString());
								}
							}else if(name.equals("ih_ids")){
								reader.skipValue();
							}else if(name.equals("user_id")){
								if(reader.peek() == JsonToken.NULL){
									reader.skipValue();
								}else{
									doc.setUser_id(reader.nextString());
								}
							}else if(name.equals("doc_id")){
								if(reader.peek() == JsonToken.NULL){
									reader.skipValue();
								}else{
									doc.setDoc_id(reader.nextString());
								}
							}else if(name.equals("comment")){
								if(reader.peek() == JsonToken.NULL){
									reader.skipValue();
								}else{
									doc.setComment(reader.nextString());
								}
							}else if(name.equals("purchasedate")){
								if(reader.peek() == JsonToken.NULL){
									reader.skipValue();
								}else{
									doc.setPurchasedate(reader.nextString());
								}
							}else if(name.equals("reply")){
								if(reader.peek() == JsonToken.NULL){
									reader.skipValue();
								}else{
									doc.setReply(reader.nextString());
								}
							}else if(name.equals("replydate")){
								if(reader.peek() == JsonToken.NULL){
									reader.skipValue();
								}else{
									doc.setReplydate(reader.nextString());
								}
							}else if(name.equals("docicourl")){
								if(reader.peek() == JsonToken.NULL){
									reader.skipValue();
								}else{
									doc.setDocicourl(reader.nextString());
								}
							}else if(name.equals("docdepart")){
								if(reader.peek() == JsonToken.NULL){
									reader.skipValue();
								}else{
									doc.setDocdepart(reader.nextString());
								}
							}else if(name.equals("doctitle")){
								if(reader.peek() == JsonToken.NULL){
									reader.skipValue();
								}else{
									doc.setDoctitle(reader.nextString());
								}
							}else if(name.equals("docname")){
								if(reader.peek() == JsonToken.NULL){
									reader.skipValue();
								}else{
									doc.setDocname(reader.nextString());
								}
							}else if(name.equals("hospitalname")){
								if(reader.peek() == JsonToken.NULL){
									reader.skipValue();
								}else{
									doc.setHospitalname(reader.nextString());
								}
							}

						}
						// Appended rather than replaced, so each page adds to the entries already
						// loaded.
						list.add(doc);
						reader.endObject();
					}
					reader.endArray();
				}
			}
			reader.endObject();
			reader.close();
			// A fresh adapter is attached over the whole accumulated list; the saved position is
			// re-selected below.
			adapter = new MyAdapter(list);
			lv_doctor.setAdapter(adapter);
			// Rebuilt in list order. A missing or non-numeric id makes parseInt throw
			// NumberFormatException, which is caught below.
			doctorIdList.clear();
			for (int i = 0; i < list.size(); i++) {
				doctorIdList.add(Integer.parseInt(list.get(i).getId()));
			}
			//刷新数据
			updataData();
			//返回刷新前位置
			lv_doctor.getRefreshableView().setSelection(position);
		} catch (NumberFormatException | Resources.NotFoundException | IOException e) {
			// Reached on malformed JSON (IOException) or an unparsable id. updateResult may
			// already have been set from this response.
			Utils.showToast(getApplicationContext(), "服务器错误");
		}
	}
	
	
	//加载数据
	public void initData() {
			// On the first call the query is start=0&limit=10.
			String path="http://api.health-service.example:7777/purchase/list?start=" + start + "&limit=" + count;
			// The response arrives in handler as a message with what 1.
			new HttpURLConnectionThread(this, handler, path, 1).start();
			// Advanced before the response arrives; the handler subtracts count again if the reply
			// is empty.
			start=count+start;
		
	}
		//初始化下拉刷新相关信息
	private void initPull(){
		//设置下拉刷新模式
		lv_doctor.setMode(PullToRefreshBase.Mode.BOTH);
		//下拉刷新标签
		ILoadingLayout startLabels = lv_doctor
				.getLoadingLayoutProxy(true, false);
		startLabels.setPullLabel("下拉刷新...");// 刚下拉时，显示的提示
		startLabels.setRefreshingLabel("正在刷新...");// 刷新时
		startLabels.setReleaseLabel("放开刷新...");// 下拉达到一定距离时，显示的提示
		//上拉加载标签
		ILoadingLayout endLabels = lv_doctor.getLoadingLayoutProxy(false, true);
		endLabels.setPullLabel("上拉加载...");// 刚上拉时，显示的提示
		endLabels.setRefreshingLabel("正在载入...");// 加载时
		endLabels.setReleaseLabel("放开加载...");// 上拉达到一定距离时，显示的提示
	}


	
	//刷新数据
	public void updataData(){
		// Installed only after a successful parse, so no refresh listener exists before the first
		// page loads. Each call replaces the previous listener.
		lv_doctor.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>(){
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-down also fetches the next page rather than reloading from start 0.
				new LoadaDataThread().execute();	
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				new LoadaDataThread().execute();
			}
		});
	}
	/**
	 * Does no network work itself. doInBackground only maps updateResult, and onPostExecute on the
	 * main thread starts the real request and ends the refresh animation.
	 */
	class LoadaDataThread extends AsyncTask<Void, Void, String>{

		
		@Override
		protected String doInBackground(Void... params) {
			String result;
			if("success".equals(updateResult)){
				result = "success";
			}else{
				result ="error";
			}
			return result;
		}

		@Override
		protected void onPostExecute(String re) {
			super.onPostExecute(re);
				if("success".equals(re)){
					// Sends the next page request. The notification below redraws current data,
					// and the new page appears once getJson attaches a new adapter.
					initData();	
					adapter.notifyDataSetChanged();
					lv_doctor.onRefreshComplete(); 
				}else{
					Toast.makeText(getApplicationContext(), "加载失败，请重新加载！", 3000).show();
					lv_doctor.onRefreshComplete();
				}
		
		
		}
		
	}

	//位置回显
	private void location(){
		lv_doctor.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				// Records only when scrolling stops, so position is the row shown at rest.
				if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
					position = lv_doctor.getRefreshableView().getFirstVisiblePosition();
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {


			}
		});
	}

	/**
	 * Binds doctor rows using a view holder. Its list is the activity's own list instance, so
	 * appended items become visible after notifyDataSetChanged.
	 */
	class MyAdapter extends BaseAdapter{
		private LayoutInflater inflater = LayoutInflater.from(WenZhenDoctorActivity.this);
		private List<WenZhenDoctor> list;
		private ImageLoader imageloader = ImageLoader.getInstance();

		public MyAdapter(List<WenZhenDoctor> list){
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
			// The row position doubles as the id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup vg) {
			ViewHolder vh;
			// New rows are inflated and their subviews cached once; recycled rows reuse the holder
			// stored in the tag.
			if(convertView==null){
				vh = new ViewHolder();
				convertView = inflater.inflate(R.layout.activity_wenzhendocotor_item, null);
				vh.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
				vh.tv_zhiwei = (TextView) convertView.findViewById(R.id.tv_zhiwei);
				vh.tv_zhuzhi = (TextView) convertView.findViewById(R.id.tv_zhuzhi);
				vh.civ_head = (CircleImageView) convertView.findViewById(R.id.civ_head);
				convertView.setTag(vh);
			}else{
				vh = (ViewHolder) convertView.getTag();
			}
			
			
			vh.tv_name.setText(list.get(position).getDocname());
			vh.tv_zhiwei.setText(list.get(position).getDoctitle());
			vh.tv_zhuzhi.setText(list.get(position).getHospitalname());
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.loadfail)
					.showImageOnFail(R.drawable.loadfail)
					.cacheOnDisk(true).build();
			// The shared loader is initialised with default settings on every bind, before
			// displayImage runs. The same drawable serves as both the loading and the failure
			// placeholder.
			imageloader.init(ImageLoaderConfiguration.createDefault(WenZhenDoctorActivity.this));
			imageloader.displayImage(list.get(position).getDocicourl(), vh.civ_head,options);
			
			
			return convertView;
		}
		class ViewHolder{
			TextView tv_name,tv_zhiwei,tv_zhuzhi;
			CircleImageView civ_head;
		}

	}
	/**
	 * The tapped position counts the refresh header as row 0, so position 1 maps to doctorIdList
	 * index 0. That id goes to the detail screen as the int extra "id".
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		//列表头部占一行，下标减一
		doctorId = doctorIdList.get(position-1);
		Intent intent = new Intent(this,WenZhenDetailActivity.class);
		intent.putExtra("id", doctorId);
		startActivity(intent);
	}

}
