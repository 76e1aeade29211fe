/*
 * Lets the user enter one value for a record type and submit it with the current time. On start it
 * reads the type id and display name from the launching intent, requests the records of that type,
 * and collects their ids in getRecordJson. Submitting posts a one-element JSON array holding the
 * first record id, the typed value and a timestamp. getJson parses the reply and closes the screen
 * when status is ok. Both requests report back through the shared handler, told apart by what 1
 * (record list) and what 2 (submit result).
 */
package com.valberio.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.valberio.bean.UserRecordTypeItem;
import com.valberio.thread.HttpURLConnectionThread;
import com.valberio.thread.JsonArrayThread;
import com.valberio.util.Utils;

import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XueTangActivity extends Activity {
	private List<UserRecordTypeItem> typeItemList = new ArrayList<UserRecordTypeItem>();//存放用户档案页数据
	/**
	 * Filled from the loaded records. setRecord sends only its first entry and refuses to submit
	 * while it is empty.
	 */
	private List<Integer> recordId = new ArrayList<Integer>();//存放返回的记录id
	private TextView tv_title;//标题
	private EditText et_type;//数据填写
	private Button btn_commit;//提交按钮
	/**
	 * id is the record type id sent as typeid in the list query, and type is the name shown as the
	 * title and input hint. Both come from intent extras.
	 */
	private String type,id;
	/**
	 * Runs on the main thread. For either request, an empty body means it failed.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			String result = msg.obj.toString();
			if(msg.what==1){
				if(result.equals("")){
					Utils.showToast(getApplicationContext(), "加载失败，请检查网络状态...");
				}else{
					getRecordJson(result);
				}
			}
			if(msg.what==2){
				if(result.equals("")){
					Utils.showToast(getApplicationContext(), "加载失败，请检查网络状态...");
				}else{
					getJson(result);
				}
			}
			
		};
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_xuetang);
		initView();
		back();
	}
	//返回
		private void back(){
			ImageView iv_back = (ImageView) findViewById(R.id.iv_back);
			iv_back.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					XueTangActivity.this.finish();
				}
			});
		}
	public void initView(){
		tv_title = (TextView) findViewById(R.id.tv_title);
		et_type = (EditText) findViewById(R.id.et_type);
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// Requires the starting intent to carry the string extras "id" and "type".
		id = bundle.getString("id");
		type = bundle.getString("type");
		tv_title.setText(type);
		et_type.setHint(type);
		
		btn_commit = (Button) findViewById(R.id.btn_commit);
		btn_commit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Blank input is rejected before any network call.
				if(TextUtils.isEmpty(et_type.getText().toString())){
					Utils.showToast(getApplicationContext(), "请填写完整的数据！");
				}else{
					setRecord();
				}
			}
		});
		// Requested at startup so recordId is filled before the user submits.
		getRecordId();
	}
	//解析提交结果
	public void getJson(String result){
		try {
			JsonReader reader = new JsonReader(new StringReader(result));
			reader.beginObject();
			while(reader.hasNext()){
				if("result".equals(reader.nextName())){
					reader.beginObject();
					while(reader.hasNext()){
						if("resCode".equals(reader.nextName())){
							reader.skipValue();
						}
						if("errMsg".equals(reader.nextName())){
							reader.skipValue();
						}
					}
					reader.endObject();
				}
				// Read after the result block in the same pass, so keys are consumed in result,
				// status order.
				if(reader.nextName().equals("status")){
					if("ok".equals(reader.nextString())){
						Utils.showToast(getApplicationContext(), "数据提交成功！");
						// finish ends the screen, but the rest of this method still runs.
						XueTangActivity.this.finish();
					}else{
						Utils.showToast(getApplicationContext(), "服务器错误！");
					}
				}
				
			}
			reader.endObject();
			reader.close();
			//存放recordid
			for (int i = 0; i < typeItemList.size(); i++) {
				// Appends every loaded record id again after each submit reply. setRecord reads
				// only index 0, so the id it sends stays the same.
				recordId.add((Integer.parseInt(typeItemList.get(i).getId())));
			}
		} catch (NumberFormatException | Resources.NotFoundException | IOException e) {
			Utils.showToast(getApplicationContext(), "服务器错误");
		}
	}
	//解析档案Json
	public void getRecordJson(String result){
		try {
			JsonReader reader = new JsonReader(new StringReader(result));
			reader.beginObject();
			while(reader.hasNext()){
				if("result".equals(reader.nextName())){
					reader.beginObject();
					while(reader.hasNext()){
						if("resCode".equals(reader.nextName())){
							reader.skipValue();
						}
						if("errMsg".equals(reader.nextName())){
							reader.skipValue();
						}
					}
					reader.endObject();
				}
				
				if(reader.nextName().equals("list")){
					reader.beginArray();
					while(reader.hasNext()){
						reader.beginObject();
						UserRecordTypeItem utype = new UserRecordTypeItem();
						while(reader.hasNext()){
							String name = reader.nextName();
							if("id".equals(name)){
								// A null value is skipped, so the matching setter is not called.
								if(reader.peek()==JsonToken.NULL){
									reader.skipValue();
								}else{
									utype.setId(reader.nextString());
								}
							}else if("userid".equals(name)){
								if(reader.peek()==JsonToken.NULL){
									reader.skipValue();
								}else{
									utype.setUserid(reader.nextString());
								}
							}else if("typename".equals(name)){
								if(reader.peek()==JsonToken.NULL){
									reader.skipValue();
								}else{
									utype.setTypename(reader.nextString());
								}
							}else if("name".equals(name)){
								if(reader.peek()==JsonToken.NULL){
									reader.skipValue();
								}else{
									utype.setName(reader.nextString());
								}
							}else if("unit".equals(name)){
								if(reader.peek()==JsonToken.NULL){
									reader.skipValue();
								}else{
									utype.setUnit(reader.nextString());
								}
							}else if(name.equals("date")){
								if(reader.peek()==JsonToken.NULL){
									reader.skipValue();
								}else{
									utype.setDate(reader.nextString());
								}
							}else if(name.equals("value")){
								if(reader.peek()==JsonToken.NULL){
									reader.skipValue();
								}else{
									utype.setValue(reader.nextString());
								}
							}
						}
						typeItemList.add(utype);
						reader.endObject();
					}
					reader.endArray();
				}
			}
			reader.endObject();
			reader.close();
			//存放recordid
			for (int i = 0; i < typeItemList.size(); i++) {
				recordId.add((Integer.parseInt(typeItemList.get(i).getId())));
			}
		} catch (NumberFormatException | Resources.NotFoundException | IOException e) {
			Utils.showToast(getApplicationContext(), "服务器错误");
		}
	}
	//获取recordid
	public void getRecordId(){
		// For a type id of 5 the query ends with typeid=5; the reply comes back with what 1.
		String url = "http://api.health-service.example:7777/userrecord/list?typeid="+id;
	
		new HttpURLConnectionThread(XueTangActivity.this, handler, url, 1).start();
	}
	//提交数据
	public void setRecord(){
		if (recordId.isEmpty()) {// 记录id还没有取到
			Utils.showToast(getApplicationContext(), "加载失败，请检查网络状态...");
			return;
		}
		String url = "http://api.health-service.example:7777/userrecord/create";
		JSONObject obj;
		try {
			obj = new JSONObject();
		
			String typeData = et_type.getText().toString();//填写的数据
			// Local device time as yyyy-MM-dd HH:mm:ss, a 19-character string.
			SimpleDateFormat sDateFormat    =   new    SimpleDateFormat("yyyy-MM-dd HH:mm:ss");        
			String date    =    sDateFormat.format(new    Date());//日期
			// Only the first record id is used, however many records were loaded.
			int record = recordId.get(0);//记录id号
			JSONArray jsonArray = new JSONArray();
				obj = new JSONObject();
				obj.put("recordid", record);
				obj.put("value", typeData);
				obj.put("date", date);
				jsonArray.put(obj);
				// The reply comes back to handler with what 2 and is passed to getJson.
				new JsonArrayThread(XueTangActivity.this, handler, url, jsonArray,2).start();
			} catch (JSONException e) {
				Utils.showToast(getApplicationContext(), "服务器错误");
			}
		
	}

}
