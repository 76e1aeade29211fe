/*
 * Shows a paged list of doctors for a hospital id received in the Intent, appending each page of
 * parsed Doctor objects to one shared list. initData sends the request for the current page and
 * advances start. The handler passes the reply to getJson, which parses it, rebuilds the adapter,
 * refreshes doctorIdList and restores the last idle scroll position. Pulling down and pulling up
 * both run LoadaDataThread, which requests the next page only when the last reply's resCode was
 * 200. Tapping a row opens DoctorDetailActivity with that doctor's id, intro and list_id.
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
import com.valberio.bean.Doctor;
import com.valberio.thread.HttpURLConnectionThread;
import com.valberio.util.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public class DoctorActivity extends Activity implements AdapterView.OnItemClickListener {
	
	//控件引用
	private PullToRefreshListView lv_doctor;
	//JavaBean类
	private List<Doctor> list = new ArrayList<>();
	// 适配器类
	private MyAdapter adapter;
	/**
	 * Set to "success" when the last parsed resCode equals "200" and to "error" otherwise. It
	 * stays null until a reply with a result block arrives, and LoadaDataThread reads it to decide
	 * whether to request the next page.
	 */
	private String updateResult;
	// 医院id和介绍
	private Object hospitalId;
	private String intro;
	// 起始和上限
	public int start = 0;
	public int count = 6;
	// 医生第一个可见条目的位置
	public int position;
	// id集合
	private List<Integer> doctorIdList = new ArrayList<>();
	// 医院列表id集合
	private ArrayList<Integer> list_id = new ArrayList<>();
	/**
	 * Id of the most recently tapped doctor, set in onItemClick before it is put into the Intent.
	 */
	public int doctorId;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_doctor);
		back();
		initView();
	}

	private void back(){
		ImageView iv_back = (ImageView) findViewById(R.id.iv_back);
		// 给iv_back设置监听  
		iv_back.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				DoctorActivity.this.finish();
			}
		});
	}
	
	/*
	 * 初始化界面执行的任务
	 */
	public void initView(){
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// getExtras is used without a null check, so the launching Intent must carry the id, intro
		// and list_id extras.
		hospitalId = extras.get("id");
		intro = extras.getString("intro");
		list_id = extras.getIntegerArrayList("list_id");
		lv_doctor = (PullToRefreshListView) findViewById(R.id.lv_doctor);
		// 调用刷新工具类
		initPull();
		// 记录列表位置
		location();
		// 加载数据
		initData();
		// 设置监听事件
		lv_doctor.setOnItemClickListener(this);
		
	}
	
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				String result = msg.obj.toString();// 子线程返回来的JSON串
				if (result.equals("")) {
					Utils.showToast(getApplicationContext(), "加载失败，请检查网络状态...");
					// Undoes the advance made in initData, so the next pull asks for the same page
					// again.
					start = start - count;// 这一页没有取到，下次重新请求
				} else {
					getJson(result);
					
				}
				break;
			}
		}
	};
	
	/**
	 * 解析服务器传来的Json数据
	 * 
	 * @param result
	 */
	public void getJson(String result) {
		// Parses an optional result block and then the list array. Each doctor object becomes a
		// Doctor appended to the shared list, so every page adds to the ones already loaded. A
		// JsonReader IOException, or a NumberFormatException from an id, shows the server error
		// toast instead.
		try {
			JsonReader json = new JsonReader(new StringReader(result));
			json.beginObject();
			while (json.hasNext()) {
				// Result类
				if ("result".equals(json.nextName())) {
					json.beginObject();
					while (json.hasNext()) {
						// nextString also accepts a numeric token, so both 200 and "200" count as
						// success.
						if (json.nextName().equals("resCode"))
							if ("200".equals(json.nextString())) {
								updateResult = "success";
							} else {
								updateResult = "error";
							}
						// A second name is read in the same pass, so resCode is expected before
						// errMsg.
						if (json.nextName().equals("errMsg"))
							json.skipValue();
					}
					json.endObject();
				}
				// 数据集合
				if (json.nextName().equals("list")) {
					json.beginArray();
					while (json.hasNext()) {
						json.beginObject();
						Doctor doctor = new Doctor();
						while(json.hasNext()){

							// Each member's name is read once and compared with every known key. A
							// JSON null is skipped and continue moves to the next member, which
							// leaves that Doctor field unset.
							String name = json.nextName();							
							if (name.equals("id")) {
								if (json.peek()==JsonToken.NULL) {
									json.skipValue();
									continue;
								}
								doctor.setId(json.nextString());
							}
							if (name.equals("hospital_id")) {
								if (json.peek()==JsonToken.NULL) {
									json.skipValue();
									continue;
								}
								doctor.setHospital_id(json.nextString());
							}
							if (name.equals("name")) {
								if (json.peek()==JsonToken.NULL) {
									json.skipValue();
									continue;
								}
								doctor.setName(json.nextString());
							}
							if (name.equals("photo")) {
								if (json.peek()==JsonToken.NULL) {
									json.skipValue();
									continue;
								}
								doctor.setPhoto(json.nextString());
							}
							if (name.equals("education")) {
								if (json.peek()==JsonToken.NULL) {
									json.skipValue();
									continue;
								}
								doctor.setEducation(json.nextString());
							}
							if (name.equals("speciality")) {
								if (json.peek()==JsonToken.NULL) {
									json.skipValue();
									continue;
								}
								doctor.setSpeciality(json.nextString());
							}
							if (name.equals("achievement")) {
								if (json.peek()==JsonToken.NULL) {
									json.skipValue();
									continue;
								}
								doctor.setAchievement(json.nextString());
							}
							if (name.equals("honor")) {
								if (json.peek()==JsonToken.NULL) {
									json.skipValue();
									continue;
								}
								doctor.setHonor(json.nextString());
							}
							if (name.equals("flow")) {
								if (json.peek()==JsonToken.NULL) {
									json.skipValue();
									continue;
								}
								doctor.setFlow(json.nextString());
							}
							if (name.equals("weight")) {
								if (json.peek()==JsonToken.NULL) {
									json.skipValue();
									continue;
								}
								doctor.setWeight(json.nextString());
							}
							if (name.equals("charge")) {
								if (json.peek()==JsonToken.NULL) {
									json.skipValue();
									continue;
								}
								doctor.setCharge(json.nextString());
							}
							if (name.equals("involved")) {
								if (json.peek()==JsonToken.NULL) {
									json.skipValue();
									continue;
								}
								doctor.setInvolved(json.nextString());
							}
							if (name.equals("department")) {
								if (json.peek()==JsonToken.NULL) {
									json.skipValue();
									continue;
								}
								doctor.setDepartment(json.nextString());
							}
							if (name.equals("title")) {
								if (json.peek()==JsonToken.NULL) {
									json.skipValue();
									continue;
								}
								doctor.setTitle(json.nextString());
							}
						}
						// Appends to the same list the adapter shows, so a new page adds rows
						// rather than replacing them.
						list.add(doctor);
						json.endObject();
						
					}
					json.endArray();
				}
			}
			json.endObject();
			json.close();
			// 向ListView加载数据
			adapter = new MyAdapter(list);
			// A new adapter over the whole list is set on every reply, which resets the ListView;
			// the saved position is reselected afterwards.
			lv_doctor.setAdapter(adapter);
			// 添加医生id的集合
			doctorIdList.clear();
			// Rebuilt from the whole list so index i matches adapter row i; Integer.parseInt
			// throws on a non-numeric id, which the catch below turns into the server error toast.
			for(int i=0;i<list.size();i++){
				doctorIdList.add(Integer.parseInt(list.get(i).getId()));
			}
			// 调用刷新异步加载方法
			updataData();
			// 医生定位到上一次选中的位置
			lv_doctor.getRefreshableView().setSelection(position);
		} catch (NumberFormatException | Resources.NotFoundException | IOException e) {
			Utils.showToast(getApplicationContext(), "服务器错误");
		}
	}
	
	/**
	 *	向服务器请求数据 
	 */
	public void initData() {
		// With start 6 and count 6 this asks for 6 doctors beginning at offset 6.
		String url = "http://api.service.example:7777/doctor/listByHospital?hospitalid=" +hospitalId + "&start="+start+"&limit="+count;
		new HttpURLConnectionThread(this, handler, url, 1).start();
		// 起始位置后移count条
		start = start + count;
	}

	/*
	 * PullToRefresh工具类，设置模式和提示文字
	 */
	private void initPull() {
		// 设置模式
		lv_doctor.setMode(PullToRefreshBase.Mode.BOTH);
		// 下拉刷新时的字体
		ILoadingLayout startLabels = lv_doctor.getLoadingLayoutProxy(true, false);
		startLabels.setPullLabel("下拉刷新...");// 刚下拉时，显示的提示
		startLabels.setRefreshingLabel("正在刷新...");// 刷新时
		startLabels.setReleaseLabel("放开刷新...");// 下来达到一定距离时，显示的提示
		// 上拉加载时的字体
		ILoadingLayout endLabels = lv_doctor.getLoadingLayoutProxy(false, true);
		endLabels.setPullLabel("上拉加载...");
		endLabels.setRefreshingLabel("正在载入...");
		endLabels.setReleaseLabel("放开加载...");
	}

	/*
	 * 下拉和上拉执行的操作，并进行异步处理
	 */
	public void updataData() {
		// Registered again after each successful parse, and each registration replaces the
		// previous listener.
		lv_doctor.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			// 下拉
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// 开启异步
				new LoadaDataThread().execute();
			}

			// 上拉
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// 开启异步
				new LoadaDataThread().execute();
			}
		});
	}
	/*
	 * 医生列表异步处理
	 */
	class LoadaDataThread extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			// 判断上次请求是否成功
			if ("success".equals(updateResult)) {
				return "success";
			}
			return "error";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if ("success".equals(result)) {
				// initData only starts the request, so notifyDataSetChanged redraws the rows
				// already loaded. The new page shows up later, when the handler calls getJson.
				initData();
				adapter.notifyDataSetChanged();
				lv_doctor.onRefreshComplete();
			} else {
				Toast.makeText(getApplicationContext(), "加载失败，请重新加载！", 3000).show();
				lv_doctor.onRefreshComplete();
			}
		}
	}

	/*
	 *  医生ListView绑定自定义适配器类
	 */
	class MyAdapter extends BaseAdapter {
		private LayoutInflater inflater = LayoutInflater.from(DoctorActivity.this);
		// 声明图片加载控件
		private ImageLoader imageloader = ImageLoader.getInstance();
		// 声明list
		private List<Doctor> list;
		// 对list取得初始化
		public MyAdapter(List<Doctor> list) {
			super();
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
			ViewHolder vh = null;

			// A new row view is inflated only when none is recycled; its child views are cached in
			// a ViewHolder tag so reused rows skip the lookups.
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = inflater.inflate(R.layout.activity_doctor_item, null);
				vh.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
				vh.tv_zhiwei = (TextView)convertView.findViewById(R.id.tv_zhiwei);
				vh.tv_zhuzhi = (TextView)convertView.findViewById(R.id.tv_zhuzhi);
				vh.tv_cost = (TextView)convertView.findViewById(R.id.tv_cost);
				vh.tv_number = (TextView)convertView.findViewById(R.id.tv_number);
				vh.civ_head = (CircleImageView) convertView.findViewById(R.id.civ_head);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}

			vh.tv_name.setText(list.get(position).getName());
			vh.tv_zhiwei.setText(list.get(position).getTitle());
			vh.tv_zhuzhi.setText("主治：" + list.get(position).getSpeciality());
			vh.tv_cost.setText("诊断费用：" + list.get(position).getCharge());
			vh.tv_number.setText("已诊断" + list.get(position).getInvolved() + "次");
			
			
			// Options are built for every row: the loadfail drawable shows while the photo loads
			// and when it fails, and downloaded photos are cached on disk.
			DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.loadfail) // 设置图片在下载期间显示的图片
					.showImageOnFail(R.drawable.loadfail) // 设置图片加载/解码过程中错误时候显示的图片
			        .cacheOnDisk(true)
					.build();
			imageloader.init(ImageLoaderConfiguration.createDefault(DoctorActivity.this));
			imageloader.displayImage(list.get(position).getPhoto(), vh.civ_head, options);
			return convertView;
		}

		class ViewHolder {
			TextView tv_name;
			TextView tv_zhiwei;
			TextView tv_zhuzhi;
			TextView tv_cost;
			TextView tv_number;
			CircleImageView civ_head;
		}
	}

	/**
	 * list的第一个可见item就是当前listView要显示的item
	 */
	private void location() {
		// 给ListView设置滚动事件
		lv_doctor.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// 获取当前的第一个可见item
				if (scrollState == SCROLL_STATE_IDLE) {
					// Saved only when scrolling stops, so the row rebuilt by getJson can be
					// reselected after a reload.
					position = lv_doctor.getRefreshableView().getFirstVisiblePosition();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// 得到当期点击医生的id
		doctorId = doctorIdList.get(position - 1);
		Intent intent = new Intent(this, DoctorDetailActivity.class);
		intent.putExtra("id", doctorId);
		intent.putExtra("intro",intro);
		// The hospital list ids received from the previous screen are passed on unchanged.
		intent.putExtra("list_id", list_id);
		startActivity(intent);
		
	}

}
