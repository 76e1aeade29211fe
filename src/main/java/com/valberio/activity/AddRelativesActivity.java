/*
 * Looks up a user by mobile number so they can be added as a friend. On a search click the
 * keyboard is hidden and the input is checked in turn: it must not be empty, must pass
 * Utils.isMobileNO and must differ from the logged-in number stored under "mobile" in the "miaoyi"
 * preferences. initData then sends a GET through HttpURLConnectionThread, and the handler passes
 * the reply to getJson, which fills a UserInfo from the "user" object. next forwards that object,
 * serialized, to AddFriendInfoActivity and closes this screen; the info field carries the result
 * from getJson to next.
 */
package com.valberio.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.valberio.bean.UserInfo;
import com.valberio.thread.HttpURLConnectionThread;
import com.valberio.util.Utils;

import java.io.IOException;
import java.io.StringReader;

public class AddRelativesActivity extends Activity {
	private EditText et_search;
	private Button btn_search;
	private String mobile;
	/**
	 * Login preferences; only the "mobile" key is read, for the self-add check.
	 */
	public SharedPreferences sharedpreferences;
	/**
	 * Stays null until a reply with a "user" object is parsed, and next does nothing while it is
	 * null.
	 */
	private UserInfo info;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addrelatives);
		
		//添加返回一页面
		back();
		
		// 读取登录sharedPreferences数据
		sharedpreferences = getSharedPreferences("miaoyi",
				MODE_PRIVATE);

		btn_search = (Button) findViewById(R.id.btn_search);
		et_search = (EditText) findViewById(R.id.et_search);

		btn_search.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 隐藏输入法
				hideKey();

				mobile = et_search.getText().toString().trim();
				// If no mobile is saved, selfMobile is null, mobile.equals(null) is false, and the
				// self-add check passes.
				String selfMobile = sharedpreferences.getString("mobile", null);

				// The checks run in order, so the format check never sees an empty string and the
				// self check only sees a valid number.
				if (TextUtils.isEmpty(mobile)) {
					Utils.showToast(getApplicationContext(), "请输入手机号！");
				} else if (!Utils.isMobileNO(mobile)) {
					Utils.showToast(getApplicationContext(), "请输入正确的手机号码！");
				} else if (mobile.equals(selfMobile)) {
					Utils.showToast(getApplicationContext(), "不能添加自己为好友！");
				} else {

					initData();
				}
			}
		});
	}

	private void back() {
		ImageView iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void hideKey() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(et_search.getWindowToken(), 0);

	}

	/**
	 * 获取JSON
	 * 
	 * @param result
	 */

	public void getJson(String result) {
		try {
			// 获取单个JSON对象
			JsonReader jsonreader = new JsonReader(new StringReader(result));
			jsonreader.beginObject();

			while (jsonreader.hasNext()) {
				String name = jsonreader.nextName();
				if ("result".equals(name)) {
					jsonreader.beginObject();
					while (jsonreader.hasNext()) {
						name = jsonreader.nextName();
						if (name.equals("resCode")) {
							jsonreader.skipValue();
						}
						name = jsonreader.nextName();
						if (name.equals("errMsg")) {
							jsonreader.skipValue();
						}
					}
					jsonreader.endObject();
				}
				// The status value is read so that the reader moves past it, but neither branch
				// acts on it.
				name = jsonreader.nextName();
				if (name.equals("status")) {
					String status = jsonreader.nextString();
					if ("ok".equals(status)) {

					} else {
					}

				}

				// Each listed key of the "user" object is copied into a fresh UserInfo, and a JSON
				// null is skipped so that field stays unset.
				name = jsonreader.nextName();
				if (name.equals("user")) {
					jsonreader.beginObject();
					info = new UserInfo();
					while (jsonreader.hasNext()) {
						name = jsonreader.nextName();
						if (name.equals("id")) {
							// The peek is needed because nextString throws on a null token instead
							// of returning null.
							if (jsonreader.peek() == JsonToken.NULL) {
								jsonreader.skipValue();
							} else {
								info.setId(jsonreader.nextString());
							}
							continue;
						}
						if (name.equals("name")) {

							if (jsonreader.peek() == JsonToken.NULL) {
								jsonreader.skipValue();
							} else {
								info.setName(jsonreader.nextString());
							}
							continue;
						}
						if (name.equals("loginid")) {
							if (jsonreader.peek() == JsonToken.NULL) {
								jsonreader.skipValue();
							} else {
								info.setLoginid(jsonreader.nextString());
							}
							continue;
						}
						if (name.equals("idcard")) {
							if (jsonreader.peek() == JsonToken.NULL) {
								jsonreader.skipValue();
							} else {
								info.setIdcard(jsonreader.nextString());
							}
							continue;
						}

						if (name.equals("mobile")) {
							if (jsonreader.peek() == JsonToken.NULL) {
								jsonreader.skipValue();
							} else {
								info.setMobile(jsonreader.nextString());
							}
							continue;
						}
						if (name.equals("gender")) {
							if (jsonreader.peek() == JsonToken.NULL) {
								jsonreader.skipValue();
							} else {
								info.setGender(jsonreader.nextString());
							}
							continue;
						}
						if (name.equals("intro")) {
							if (jsonreader.peek() == JsonToken.NULL) {
								jsonreader.skipValue();
							} else {
								info.setIntro(jsonreader.nextString());
							}
							continue;
						}
						if (name.equals("birthday")) {
							if (jsonreader.peek() == JsonToken.NULL) {
								jsonreader.skipValue();
							} else {
								info.setBirthday(jsonreader.nextString());
							}
							continue;
						}
						if (name.equals("email")) {
							if (jsonreader.peek() == JsonToken.NULL) {
								jsonreader.skipValue();
							} else {
								info.setEmail(jsonreader.nextString());
							}
							continue;
						}
						if (name.equals("photo")) {
							if (jsonreader.peek() == JsonToken.NULL) {
								jsonreader.skipValue();
							} else {
								info.setPhoto(jsonreader.nextString());
							}
							continue;
						}
						if (name.equals("token")) {
							if (jsonreader.peek() == JsonToken.NULL) {
								jsonreader.skipValue();
							} else {
								info.setToken(jsonreader.nextString());
							}
							continue;
						}
						if (name.equals("jpushRegID")) {
							if (jsonreader.peek() == JsonToken.NULL) {
								jsonreader.skipValue();
							} else {
								info.setJpushRegID(jsonreader.nextString());
							}
							continue;
						}
						if (name.equals("deviceType")) {
							if (jsonreader.peek() == JsonToken.NULL) {
								jsonreader.skipValue();
							} else {
								info.setDeviceType(jsonreader.nextString());
							}
							continue;
						}
					}
					jsonreader.endObject();
				}
			}

			jsonreader.endObject();
			jsonreader.close();

			// Runs only after the whole reply has been read without an exception, so a partial
			// parse never navigates.
			next();
		} catch (NumberFormatException | Resources.NotFoundException | IOException e) {
			Utils.showToast(getApplicationContext(), "服务器错误");
		}
	}

	public void next() {

		if (info != null) {
			Intent intent = new Intent(AddRelativesActivity.this,
					AddFriendInfoActivity.class);
			Bundle bundle = new Bundle();
			// putSerializable only accepts a Serializable, which pairs with
			// getSerializableExtra("info") in AddFriendInfoActivity.
			bundle.putSerializable("info", info);
			intent.putExtras(bundle);
			startActivity(intent);
			finish();
		}
		
	}

	// 发送GET异步请求
	public void initData() {
		// The validated number is appended as the raw "mobile" query parameter.
		String url = "http://api.app.example:7777/friend/find?mobile="
				+ mobile;
		new HttpURLConnectionThread(this, handler, url, 1).start();
	}

	// 创建一个Handler,用于接收返回数据
	private Handler handler = new Handler() {
		// what == 1 matches the number given to the thread; an empty result string is shown as a
		// network failure instead of being parsed.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				String result = msg.obj.toString();
				if (result.equals("")) {
					Utils.showToast(getApplicationContext(), "加载失败，请检查网络状态...");
				} else {
					getJson(result);
				}
				break;
			default:
				break;
			}
		}
	};
}
