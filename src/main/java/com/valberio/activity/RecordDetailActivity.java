/*
 * Shows the details of one medical record. The record id comes from the launching Intent, and the
 * user's name, sex, birthday and avatar come from the "miaoyi" preferences. getRecord then fetches
 * the record on a background thread. That thread posts the response text to the handler with
 * what=1, and the handler passes non-empty text to recordJson, which writes the blood, analysis
 * and suggestion strings into their TextViews. onCreate must call initView before getRecord,
 * because getRecord reads the id that initView stores and recordJson writes to the views that
 * initView looks up.
 */
package com.valberio.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.JsonReader;
import android.util.JsonToken;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.valberio.bean.BLImages;
import com.valberio.bean.User;
import com.valberio.thread.HttpURLConnectionThread;
import com.valberio.util.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.IOException;
import java.io.StringReader;

/**
 * This Activity is its own click listener, but initView registers only btn_wenzhen with it; the
 * back image gets a separate listener in back().
 */
public class RecordDetailActivity extends Activity implements View.OnClickListener{

	private ImageView iv_back;
	private CircleImageView civ;
	private TextView tv_name,tv_age,tv_sex,tv_birthday,tv_blood,tv_fenxi,tv_jianyi;
	private Button btn_wenzhen;
	/**
	 * The app-wide ImageLoader singleton, configured in initView only when a stored photo exists.
	 */
	private ImageLoader imageloader = ImageLoader.getInstance();
	/**
	 * Record id read from the "id" extra in initView and appended to the request in getRecord, so
	 * it must be set before getRecord runs.
	 */
	private int id;
	public SharedPreferences sharedpreferences;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recorddetail);
		back();
		initView();
		getRecord();
	}
	private void back(){
		ImageView iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();

			}
		});
	}
	private void initView(){
		Intent intent = getIntent();
		// getInt returns 0 when the Bundle has no "id" key.
		id = intent.getExtras().getInt("id");
		// Profile values are read from the private "miaoyi" preferences file, and each missing key
		// comes back as null.
		sharedpreferences = getSharedPreferences("miaoyi", Context.MODE_PRIVATE); 
		name = sharedpreferences.getString("name", null);
		photo = sharedpreferences.getString("photo", null);
		sex = sharedpreferences.getString("sex", null);
		birthday = sharedpreferences.getString("birthday", null);
		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_age = (TextView) findViewById(R.id.tv_age);
		tv_sex = (TextView) findViewById(R.id.tv_sex);
		tv_birthday = (TextView) findViewById(R.id.tv_birthday);
		tv_blood = (TextView) findViewById(R.id.tv_blood);
		tv_fenxi = (TextView) findViewById(R.id.tv_fenxi);
		tv_jianyi = (TextView) findViewById(R.id.tv_jianyi);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		civ = (CircleImageView) findViewById(R.id.civ);
		btn_wenzhen = (Button) findViewById(R.id.btn_wenzhen);
		btn_wenzhen.setOnClickListener(this);
		tv_name.setText(name);
		tv_sex.setText(sex);
		tv_birthday.setText(birthday);
		// The avatar is loaded only when a photo URL was stored; otherwise the CircleImageView
		// keeps the image from its layout.
		if(photo != null){
			DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.userphoto)
			.showImageOnFail(R.drawable.userphoto)
			.cacheOnDisk(true)
			.build();	
			// The singleton needs a configuration before displayImage can run; here the default
			// one is built from this Activity.
			imageloader.init(ImageLoaderConfiguration.createDefault(this));
			// While the image loads, and if loading fails, the userphoto drawable is shown; the
			// downloaded image is cached on disk.
			imageloader.displayImage(photo,civ,options);	
		}
		
	}
	private String name;
	private String photo;
	private String sex;
	private String birthday;
	private User user;
	/**
	 * Built on the main thread, so handleMessage runs on the UI thread and may update views. It
	 * reacts only to what=1, the code getRecord gives the thread, and treats an empty result
	 * string as a network failure.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			if(msg.what==1){
				String result = msg.obj.toString();
				if(result.equals("")){
					Utils.showToast(getApplicationContext(), "加载失败，请检查网络状态...");
				}else{
					recordJson(result);
				}
			};
		}
	};
	/**
	 * Parses the detail response with a streaming JsonReader. It walks the top-level object
	 * looking for a "result" block and a "detail" block. Inside detail, the non-null blood,
	 * analyzed and suggest values of illnessHistory go straight to their TextViews, the fields of
	 * "user" fill the user field, and other keys are skipped. Each nextName call consumes one key,
	 * so each if test reads the next key in the listed order.
	 */
	public void recordJson(String result){
		try {
			JsonReader reader = new JsonReader(new StringReader(result));
			reader.beginObject();
			while(reader.hasNext()){
				// resCode and errMsg are only printed to standard output; nothing here acts on
				// them.
				if("result".equals(reader.nextName())){
					reader.beginObject();
					while(reader.hasNext()){
						if (reader.nextName().equals("resCode")) {
							System.out.println(reader.nextString());
						}
						if (reader.nextName().equals("errMsg")) {
							System.out.println(reader.nextString());
						}
					}
					reader.endObject();
				}
				if(reader.nextName().equals("detail")){
					reader.beginObject();
					while(reader.hasNext()){
						if("illnessHistory".equals(reader.nextName())){
							reader.beginObject();
							while(reader.hasNext()){
								if (reader.nextName().equals("id")) {
									reader.skipValue();
								}
								if (reader.nextName().equals("user_id")) {
									reader.skipValue();
								}
								if (reader.nextName().equals("title")) {
									reader.skipValue();
								}
								if (reader.nextName().equals("create_time")) {
									reader.skipValue();
								}
								if (reader.nextName().equals("blood")) {
									// A JSON null token must be consumed with skipValue, because
									// nextString would throw on it.
									if(reader.peek()==JsonToken.NULL){
										reader.skipValue();
									}else{
										tv_blood.setText(reader.nextString());
									}
								}
								if (reader.nextName().equals("analyzed")) {
									if(reader.peek()==JsonToken.NULL){
										reader.skipValue();
									}else{
										tv_fenxi.setText(reader.nextString());
									}
								}
								if("suggest".equals(reader.nextName())){
									if(reader.peek()==JsonToken.NULL){
										reader.skipValue();
									}else{
										tv_jianyi.setText(reader.nextString());
									}
								}
								if("last_update".equals(reader.nextName())){
									reader.skipValue();
								}
								if("hospital_id".equals(reader.nextName())){
									reader.skipValue();
								}
								if("contact".equals(reader.nextName())){
									reader.skipValue();
								}
								if("description".equals(reader.nextName())){
									reader.skipValue();
								}
								if("result".equals(reader.nextName())){
									reader.skipValue();
								}
								if("status".equals(reader.nextName())){
									reader.skipValue();
								}
								if("patient".equals(reader.nextName())){
									reader.skipValue();
								}
								if("birthday".equals(reader.nextName())){
									reader.skipValue();
								}
								if("gender".equals(reader.nextName())){
									reader.skipValue();
								}
								if("illness".equals(reader.nextName())){
									reader.skipValue();
								}					
							}
							reader.endObject();
						}
						// If "user" is JSON null, no User is built and the field keeps its earlier
						// value, which is null on first load.
						if("user".equals(reader.nextName())){
							if(reader.peek()==JsonToken.NULL){
								reader.skipValue();
							}else{
								reader.beginObject();
								// A fresh User is made for each non-null user object, so values
								// from an earlier parse do not carry over.
								user = new User();
								while(reader.hasNext()){
									if("id".equals(reader.nextName())){
										if(reader.peek()==JsonToken.NULL){
											reader.skipValue();
										}else{
											user.setId(reader.nextInt());
										}
									}
									if("name".equals(reader.nextName())){
										if(reader.peek()==JsonToken.NULL){
											reader.skipValue();
										}else{
											user.setName(reader.nextString());
										}
									}
									if("loginid".equals(reader.nextName())){
										if(reader.peek()==JsonToken.NULL){
											reader.skipValue();
										}else{
											user.setLoginid(reader.nextInt());
										}
									}
									if("idcard".equals(reader.nextName())){
										if(reader.peek()==JsonToken.NULL){
											reader.skipValue();
										}else{
											user.setIdcard(reader.nextString());
										}
									}
									if("mobile".equals(reader.nextName())){
										if(reader.peek()==JsonToken.NULL){
											reader.skipValue();
										}else{
											user.setMobile(reader.nextString());
										}
									}
									if("gender".equals(reader.nextName())){
										if(reader.peek()==JsonToken.NULL){
											reader.skipValue();
										}else{
											user.setGender(reader.nextInt());
										}
									}
									if("intro".equals(reader.nextName())){
										if(reader.peek()==JsonToken.NULL){
											reader.skipValue();
										}else{
											user.setIntro(reader.nextString());
										}
									}
									if("birthday".equals(reader.nextName())){
										if(reader.peek()==JsonToken.NULL){
											reader.skipValue();
										}else{
											user.setBirthday(reader.nextString());
										}
									}
									if("email".equals(reader.nextName())){
										if(reader.peek()==JsonToken.NULL){
											reader.skipValue();
										}else{
											user.setEmail(reader.nextString());
										}
									}
									if("photo".equals(reader.nextName())){
										if(reader.peek()==JsonToken.NULL){
											reader.skipValue();
										}else{
											user.setPhoto(reader.nextString());
										}
									}
									if("token".equals(reader.nextName())){
										if(reader.peek()==JsonToken.NULL){
											reader.skipValue();
										}else{
											user.setToken(reader.nextString());
										}
									}
									// jpushRegID and deviceType are consumed but not stored,
									// whether null or not.
									if("jpushRegID".equals(reader.nextName())){
										if(reader.peek()==JsonToken.NULL){
											reader.skipValue();
										}else{
											reader.skipValue();
										}
									}
									if("deviceType".equals(reader.nextName())){
										if(reader.peek()==JsonToken.NULL){
											reader.skipValue();
										}else{
											reader.skipValue();
										}
									}
								}
								reader.endObject();
							}
							if("hospital".equals(reader.nextName())){
								reader.skipValue();
							}
							if("images".equals(reader.nextName())){
								reader.beginArray();
								while(reader.hasNext()){
									reader.beginObject();
									while(reader.hasNext()){
										String name = reader.nextName();
										BLImages img = new BLImages();
										if(name.equals("id")){
											img.setId(reader.nextString());
										}else if(name.equals("type")){
											img.setType(reader.nextString());
										}else if(name.equals("innertype")){
											img.setInnertype(reader.nextString());
										}else if(name.equals("for_id")){
											img.setFor_id(reader.nextString());
										}else if(name.equals("sequence")){
											img.setSequence(reader.nextString());
										}else if(name.equals("url")){
											img.setUrl(reader.nextString());
										}
									}
									reader.endObject();
								}
								reader.endArray();
							}
						}
					}
				}
			}
			reader.endObject();
			reader.close();
		} catch (NumberFormatException | Resources.NotFoundException | IOException e) {
			Utils.showToast(getApplicationContext(), "服务器错误");
		}
	}
	public void getRecord(){
		// The record id goes in as the only query parameter; for example, id 42 gives a query
		// ending in ?id=42.
		String url = "http://api.example:7777/illness/history/detail?"+"id="+id;
		// The trailing 1 is the what code the handler checks, so the two must stay the same.
		new HttpURLConnectionThread(this, handler, url, 1).start();
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.iv_back:
			finish();
			break;
		case R.id.btn_wenzhen:
			// Opens WenZhenDoctorActivity with no extras, and this screen stays on the back stack
			// beneath it.
			Intent intent = new Intent(RecordDetailActivity.this,WenZhenDoctorActivity.class);
			startActivity(intent);
			break;
		}
		
	}
	

}
