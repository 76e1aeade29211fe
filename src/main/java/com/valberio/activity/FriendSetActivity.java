/*
 * Collects a remark name and a relation for a friend whose id arrives in the launching Intent,
 * sends them to the server on a background HttpPostThread, and reacts to the JSON reply. The send
 * button hides the keyboard, checks that both fields are filled, then calls initData, which starts
 * the thread with the shared handler and message code 1. The handler receives the response text on
 * the main thread. An empty string shows a network-failure toast; anything else goes to getJson,
 * which toasts the outcome and, on status ok, opens RelativesActivity and finishes this screen.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.valberio.bean.Friend;
import com.valberio.thread.HttpPostThread;
import com.valberio.util.Utils;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

/** 设置添加好友备注和亲属关系 */

public class FriendSetActivity extends Activity {

	private EditText et_beizhu;
	private EditText et_relation;
	private Button btn_send;
	/**
	 * Raw value of the friendId extra, kept as Object and turned into text with String.valueOf
	 * when initData builds the request.
	 */
	private Object id;
	/**
	 * Built by getJson from the friend object of an ok reply.
	 */
	private Friend friend;
	/**
	 * Created during field initialisation on the main thread, so the toasts and getJson run there
	 * and may touch views; only what 1, the code passed to HttpPostThread in initData, is handled.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				String result = msg.obj.toString();
				// An empty body counts as a failed request and is never parsed as JSON.
				if (result.equals("")) {
					Utils.showToast(getApplicationContext(),
							"加载失败，请检查网络状态...");
				} else {
					getJson(result);
				}
			}
		}

	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friendset);
		back();
		initView();
	}

	public void initView() {
		Intent intent = getIntent();
		// Precondition: the activity must be started with extras, since getExtras() is used
		// without a null check.
		id = intent.getExtras().get("friendId");
		et_beizhu = (EditText) findViewById(R.id.et_beizhu);
		et_relation = (EditText) findViewById(R.id.et_relation);
		btn_send = (Button) findViewById(R.id.btn_send);

		btn_send.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hideKey();// 隐藏键盘
				// The check uses the untrimmed text, so whitespace-only input passes here and
				// reaches initData, where trim turns it into an empty value.
				if (!TextUtils.isEmpty(et_beizhu.getText().toString())
						&& !TextUtils.isEmpty(et_relation.getText().toString())) {
					initData();// 提交数据
				} else {
					Utils.showToast(getApplicationContext(), "请填写完整信息！");
				}
			}
		});

	}

	private void back() {
		ImageView iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				FriendSetActivity.this.finish();
			}
		});
	}

	/** 隐藏键盘 */
	private void hideKey() {
		// Only the window token of the remark field is needed; it identifies the whole window, so
		// the keyboard closes whichever field has focus.
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// 得到InputMethodManager的实例

		imm.hideSoftInputFromWindow(et_beizhu.getWindowToken(), 0);
		// 强制隐藏键盘
	}

	/** 解析json格式的添加好友 */
	public void getJson(String result) {
		try {
			// The reply is read as a stream: an outer object whose result member is skipped, then
			// a status string, and on ok an optional friend object whose null members are skipped
			// so the setters only receive strings.
			JsonReader reader = new JsonReader(new StringReader(result));

			reader.beginObject();
			while (reader.hasNext()) {
				if ("result".equals(reader.nextName())) {// 结果码部分
					reader.beginObject();
					while (reader.hasNext()) {
						if (reader.nextName().equals("resCode")) {
							reader.skipValue();
						}
						if (reader.nextName().equals("errMsg")) {
							reader.skipValue();
						}
					}
					reader.endObject();
				}
				if (reader.nextName().equals("status")) {// 状态码
					String status = reader.nextString();
					// Only ok leads away from this screen; fail and already_friend just show a
					// toast, and any other status shows nothing.
					if ("ok".equals(status)) {
						Utils.showToast(getApplicationContext(), "请求发送成功，请等待好友确认！");

						if (reader.nextName().equals("friend")) {
							reader.beginObject();
							friend = new Friend();
							while (reader.hasNext()) {
								String name = reader.nextName();
								if (name.equals("id")) {
									if (reader.peek() == JsonToken.NULL) {
										reader.skipValue();
									} else {
										friend.setId(reader.nextString());
									}

								} else if (name.equals("name")) {
									if (reader.peek() == JsonToken.NULL) {
										reader.skipValue();
									} else {
										friend.setName(reader.nextString());
									}

								} else if (name.equals("iconurl")) {
									if (reader.peek() == JsonToken.NULL) {
										reader.skipValue();
									} else {
										friend.setIconurl(reader.nextString());
									}

								} else if (name.equals("mobile")) {
									if (reader.peek() == JsonToken.NULL) {
										reader.skipValue();
									} else {
										friend.setMobile(reader.nextString());
									}

								} else if (name.equals("username")) {
									if (reader.peek() == JsonToken.NULL) {
										reader.skipValue();
									} else {
										friend.setUsername(reader.nextString());
									}

								} else if (name.equals("intro")) {
									if (reader.peek() == JsonToken.NULL) {
										reader.skipValue();
									} else {
										friend.setIntro(reader.nextString());
									}

								} else if (name.equals("gender")) {
									if (reader.peek() == JsonToken.NULL) {
										reader.skipValue();
									} else {
										friend.setGender(reader.nextString());
									}

								} else if (name.equals("relation")) {
									if (reader.peek() == JsonToken.NULL) {
										reader.skipValue();
									} else {
										friend.setRelation(reader.nextString());
									}

								} else if (name.equals("status")) {
									if (reader.peek() == JsonToken.NULL) {
										reader.skipValue();
									} else {
										friend.setStatus(reader.nextString());
									}
								}
							}
							reader.endObject();
						}

						// RelativesActivity is started and this screen finished before the rest of
						// the reply is read.
						Intent intent = new Intent(this, RelativesActivity.class);
						startActivity(intent);
						finish();
					} else if ("fail".equals(status)) {
						Utils.showToast(getApplicationContext(), "添加好友失败！");
					} else if ("already_friend".equals(status)) {
						Utils.showToast(getApplicationContext(), "好友已存在！");
					}
				}
			}
			reader.endObject();
			reader.close();
		} catch (NumberFormatException | Resources.NotFoundException
				| IOException e) {
			Utils.showToast(getApplicationContext(), "服务器错误");
		}

	}

	/** 提交数据初始化 */
	public void initData() {
		// The form fields go to the friend add endpoint; the reply comes back to handler as
		// message 1.
		String url = "http://api.appserver.example:7777/friend/add";// 提交地址
		Map<String, String> data = new HashMap<String, String>();// 提交键值对
		// name carries the trimmed remark, friendid the extra as text, and relation the trimmed
		// relation.
		data.put("name", et_beizhu.getText().toString().trim());
		data.put("friendid", String.valueOf(id));
		data.put("relation", et_relation.getText().toString().trim());

		HttpPostThread postThread = new HttpPostThread(this, handler, 1, data,
				url);
		postThread.start();

	}

}
