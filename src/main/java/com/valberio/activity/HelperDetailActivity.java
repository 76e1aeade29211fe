/*
 * Shows the details of one help item. The id from the launching intent goes into a detail URL, and
 * a HttpURLConnectionThread fetches it and posts the reply to handler as message 1. handler passes
 * the text to getJson, which streams the JSON into a new Helper, and setData then copies its
 * fields into the eight text views bound in initView. The views have to be bound before getData
 * runs, because the reply can only be shown through them. The back arrow just finishes the
 * activity.
 */
package com.valberio.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.JsonReader;
import android.util.JsonToken;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valberio.bean.Helper;
import com.valberio.thread.HttpURLConnectionThread;
import com.valberio.util.Utils;

import java.io.IOException;
import java.io.StringReader;

public class HelperDetailActivity extends Activity {
	
	private TextView tv_title;
	private TextView tv_address;
	private TextView tv_time;
	private TextView tv_name;
	private TextView tv_phone;
	private TextView tv_qq;
	private TextView tv_type;
	private TextView tv_miaoshu;
	
	/**
	 * A new Helper replaces this each time an item object is parsed. It is null until a reply with
	 * an item has been read, and setData reads it.
	 */
	private Helper helper;
	
	/**
	 * Read from the intent extra "id" and used only to build the request URL.
	 */
	private int id;
	
	/**
	 * This Handler is created on the thread that builds the activity, so handleMessage runs on
	 * that thread and can update views. An empty reply string is treated as a network failure and
	 * shown as a toast instead of being parsed.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			if (msg.what == 1) {			
				String result = msg.obj.toString();
				if (result.equals("")) {
					Utils.showToast(getApplicationContext(), "加载失败，请检查网络状态...");
				}else {
					getJson(result);
				}
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_helperdetail);
		back();
		initView();
	}
	
	public void initView(){
		Intent intent = getIntent();
		// The extras must hold an int under "id". getInt gives 0 when the key is absent.
		id = intent.getExtras().getInt("id");
		
		tv_title = (TextView)findViewById(R.id.tv_title);
		tv_address = (TextView)findViewById(R.id.tv_address);
		tv_time = (TextView)findViewById(R.id.tv_time);
		tv_name = (TextView)findViewById(R.id.tv_name);
		tv_phone = (TextView)findViewById(R.id.tv_phone);
		tv_qq = (TextView)findViewById(R.id.tv_qq);
		tv_type = (TextView)findViewById(R.id.tv_type);
		tv_miaoshu = (TextView)findViewById(R.id.tv_miaoshu);
		
		// Called last, after every view is bound, because the parsed reply is written into these
		// views.
		getData();
		
	}
	
	private void back(){
		ImageView iv_back = (ImageView)findViewById(R.id.iv_back);
		iv_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	
	/**
	 * Reads a top-level object containing a "result" object, whose resCode and errMsg values are
	 * skipped, followed by an "item" object whose known keys are copied into a new Helper. A JSON
	 * null leaves its field as Helper starts it. IO, number and resource errors end in a toast,
	 * and setData runs only after the whole object has been read.
	 */
	public void getJson(String result){
		try {
			JsonReader reader = new JsonReader(new StringReader(result));
		
			reader.beginObject();
			while (reader.hasNext()) {

				
					// The status block is walked but not used: each pass takes two names in turn,
					// skipping the value under resCode and then the value under errMsg.
					if ("result".equals(reader.nextName())) {
						reader.beginObject();
						while (reader.hasNext()) {
							if("resCode".equals(reader.nextName())){
								reader.skipValue();

							}
							if("errMsg".equals(reader.nextName())){
								reader.skipValue();

							}
							
						}
						reader.endObject();
					}
					
					if (reader.nextName().equals("item")) {
						reader.beginObject();
						helper = new Helper();
						while (reader.hasNext()) {
							String name = reader.nextName();
							if ("id".equals(name)) {
								// Each key first peeks for a JSON null. skipValue consumes it and
								// continue moves to the next key, so nextString is never called on
								// a null token.
								if(reader.peek() == JsonToken.NULL){
									reader.skipValue();
									continue;
								}
								helper.setId(reader.nextString());
							} else if ("user_id".equals(name)) {
								if(reader.peek() == JsonToken.NULL){
									reader.skipValue();
									continue;
								}
								helper.setUser_id(reader.nextString());
							} else if ("type_id".equals(name)) {
								if(reader.peek() == JsonToken.NULL){
									reader.skipValue();
									continue;
								}
								helper.setType_id(reader.nextString());
							} else if ("title".equals(name)) {
								if(reader.peek() == JsonToken.NULL){
									reader.skipValue();
									continue;
								}
								helper.setTitle(reader.nextString());
							}else if ("date".equals(name)) {
								if(reader.peek() == JsonToken.NULL){
									reader.skipValue();
									continue;
								}
								helper.setDate(reader.nextString());
							}else if (name.equals("address")) {
								if(reader.peek() == JsonToken.NULL){
									reader.skipValue();
									continue;
								}
								helper.setAddress(reader.nextString());
							}else if (name.equals("username")) {
								if(reader.peek() == JsonToken.NULL){
									reader.skipValue();
									continue;
								}
								helper.setUsername(reader.nextString());
							}else if (name.equals("name")) {
								if(reader.peek() == JsonToken.NULL){
									reader.skipValue();
									continue;
								}
								helper.setName(reader.nextString());
							}else if (name.equals("icourl")) {
								if(reader.peek() == JsonToken.NULL){
									reader.skipValue();
									continue;
								}
								helper.setIcourl(reader.nextString());
							}else if (name.equals("typename")) {
								if(reader.peek() == JsonToken.NULL){
									reader.skipValue();
									continue;
								}
								helper.setTypename(reader.nextString());
							}else if (name.equals("typeicourl")) {
								if(reader.peek() == JsonToken.NULL){
									reader.skipValue();
									continue;
								}
								helper.setTypeicourl(reader.nextString());
							}else if (name.equals("mobile")) {
								if(reader.peek() == JsonToken.NULL){
									reader.skipValue();
									continue;
								}
								helper.setMobile(reader.nextString());
							}else if (name.equals("qq")) {
								if(reader.peek() == JsonToken.NULL){
									reader.skipValue();
									continue;
								}
								helper.setQq(reader.nextString());
							}else if (name.equals("description")) {
								if(reader.peek() == JsonToken.NULL){
									reader.skipValue();
									continue;
								}
								helper.setDescription(reader.nextString());
							}else if (name.equals("type")) {
								if(reader.peek() == JsonToken.NULL){
									reader.skipValue();
									continue;
								}
								helper.setType(reader.nextString());
							}else if (name.equals("publishdate")) {
								if(reader.peek() == JsonToken.NULL){
									reader.skipValue();
									continue;
								}
								helper.setPublishdate(reader.nextString());
							}
						}
						reader.endObject();
					}
				
			}
			reader.endObject();
			reader.close();

			setData();
		} catch (NumberFormatException | Resources.NotFoundException | IOException e) {
			Utils.showToast(getApplicationContext(), "服务器错误");
		}
	}
	
	/**
	 * Copies eight of the parsed fields into the views. helper must already be set, and getJson is
	 * its only caller in this class.
	 */
	public void setData(){
		tv_title.setText(helper.getTitle());
		tv_address.setText(helper.getAddress());
		tv_time.setText(helper.getDate());
		tv_name.setText(helper.getName());
		tv_phone.setText(helper.getMobile());
		tv_qq.setText(helper.getQq());
		tv_type.setText(helper.getTypename());
		tv_miaoshu.setText(helper.getDescription());
	}

	private void getData() {
		// For example, id 42 gives ...detail?id=42. The thread gets message code 1, which is the
		// only what value handler acts on.
		String url = "http://api.app-service.example:7777/useritem/detail?id=" + id;
		new HttpURLConnectionThread(HelperDetailActivity.this, handler, url, 1)
				.start();
	}
}
