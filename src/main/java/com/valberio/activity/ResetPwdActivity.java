/*
 * A password-reset screen: it takes the phone number and check code from the launching intent's
 * extras and checks that the two password fields match and are not empty. It then posts the
 * number, code and new password through a HttpPostThread tagged 1, whose reply reaches the
 * handler. The handler hands any non-empty reply to getJson, which stores "status" in a field.
 * next then reads that field and either opens the login screen or shows an error toast.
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
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.valberio.thread.HttpPostThread;
import com.valberio.util.Utils;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

public class ResetPwdActivity extends Activity {
	/**
	 * Filled once in initView from the extras "mobile" and "checkCode" and sent unchanged with
	 * every commit.
	 */
	private String mobile;
	private String checkCode;
	private EditText et_one;
	private EditText et_two;
	private Button btn_commit;
	/**
	 * Written by getJson and read by next; if a reply has no "status" key, the value from the
	 * previous reply (or null) stays.
	 */
	private String status;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_resetpwd);
		initView();
	}

	// 返回
	private void back() {
		ImageView iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

	private void initView() {
		back();
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// getExtras returns null when the intent carries no extras, so this screen relies on its
		// caller always supplying both values.
		mobile = bundle.getString("mobile");
		checkCode = bundle.getString("checkCode");
		et_one = (EditText) findViewById(R.id.et_pwdone);
		et_two = (EditText) findViewById(R.id.et_pwdtwo);
		btn_commit = (Button) findViewById(R.id.btn_commit);
		btn_commit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Order matters: an empty first field gives the "empty" toast, so an empty second
				// field alone shows the "mismatch" toast.
				if (!TextUtils.isEmpty(et_one.getText().toString())) {
					if (et_one.getText().toString()
							.equals(et_two.getText().toString())) {
						commit();
					} else {
						Toast.makeText(getApplicationContext(), "两次密码输入不一致！",
								3000).show();
					}
				} else {
					Toast.makeText(getApplicationContext(), "密码不能为空！",
							3000).show();
				}
			}
		});
	}

	// 接口返回数据
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			// Only 1 is handled, the same tag commit passes to HttpPostThread; an empty string is
			// treated as a network failure.
			if (msg.what == 1) {
				String data = msg.obj.toString();
				if (data.equals("")) {
					Utils.showToast(getApplicationContext(), "加载失败，请检查网络状态...");
				} else {
					getJson(data);
				}
			}
		}
	};

	private void getJson(String data) {
		try {
			JsonReader reader = new JsonReader(new StringReader(data));
			reader.beginObject();
			while (reader.hasNext()) {
				String key1 = reader.nextName();
				// "result" is a nested object whose resCode and errMsg are only printed; whether
				// the reset worked depends on "status" alone.
				if ("result".equals(key1)) {
					reader.beginObject();
					while (reader.hasNext()) {
						String key2 = reader.nextName();
						if ("resCode".equals(key2)) {
							String resCode = reader.nextString();
							System.out.println(resCode);
						}
						if ("errMsg".equals(key2)) {
							String errMsg = reader.nextString();
							System.out.println(errMsg);
						}

					}
					reader.endObject();
				}
				if ("status".equals(key1)) {
					status = reader.nextString();
				}
			}
			reader.endObject();
			reader.close();
			// Runs only after the whole object parses, so a malformed reply ends in the catch
			// toasts and not in next.
			next();
		} catch (NumberFormatException e) {
			Utils.showToast(getApplicationContext(), "服务器错误");
		} catch (Resources.NotFoundException e) {
			Utils.showToast(getApplicationContext(), "服务器错误");
		} catch (IOException e) {
			Utils.showToast(getApplicationContext(), "服务器错误");
		}
	}

	public void next() {
		// Comparing the literal against the field keeps a null status on the error branch, e.g. a
		// reply without "status" shows the error toast.
		if ("ok".equals(status)) {
			Intent intent1 = new Intent(this, LoginActivity.class);
			startActivity(intent1);
			finish();
		} else {
			Toast.makeText(getApplicationContext(), "服务器或网络出错！", 3000).show();
		}
	}

	// 重置接口
	public void commit() {
		String url = "http://app.example:9999/register/resetPwd";
		Map<String, String> map = new HashMap<String, String>();
		map.put("mobile", mobile);
		// The server field is spelled "checkcode" in lower case, unlike the intent key
		// "checkCode".
		map.put("checkcode", checkCode);
		map.put("password", et_one.getText().toString());
		new HttpPostThread(this, handler, 1, map, url).start();
	}
}
