/*
 * Signs a user in by posting the typed mobile number and password, together with a stored push
 * registration id, through HttpPostThread. The reply comes back to the handler as message 1, and
 * loginJson reads its status and user object into fields. next() then acts on the status: "ok"
 * saves the profile and credentials in the miaoyi preferences, starts HeartService and closes the
 * screen, "fail" reports wrong credentials, and any other value reports a server or network error.
 * The register and forgot-password links open their screens and close this one.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valberio.bean.User;
import com.valberio.service.HeartService;
import com.valberio.thread.HttpPostThread;
import com.valberio.util.Utils;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

/**
 * 登录界面
 */
public class LoginActivity extends Activity implements View.OnClickListener {
	private TextView tv_registe;// 注册界面
	private Button btn_login;
	private TextView tv_forgetPWD;// 忘记密码界面
	private EditText et_phonenumber;
	private EditText et_pwd;
	/**
	 * Preferences file holding the push registration id under the key jPushId; login() reads it
	 * when it builds the request.
	 */
	private SharedPreferences jPushSP;
	/**
	 * Login outcome taken from the reply; next() treats any value other than "ok" or "fail",
	 * including null when the reply had no status, as a server or network error.
	 */
	private String status;
	/**
	 * Filled by loginJson only when the reply's user value is not null; next() reads it when
	 * status is "ok".
	 */
	private User user;
	private SharedPreferences sharedpreferences;
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {

			if (msg.what == 1) {
				String result = msg.obj.toString();
				// For an empty reply no parsing happens, so next() is not called and nothing is
				// saved.
				if (result.equals("")) {
					Utils.showToast(getApplicationContext(), "加载失败，请检查网络状态...");
				} else {
					loginJson(result); // json解析
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		initView();

	}

	/**
	 * 初始化控件，添加点击事件
	 */
	private void initView() {
		back();
		jPushSP = getSharedPreferences("miaoyijPushId",Context.MODE_PRIVATE);
		tv_registe = (TextView) findViewById(R.id.tv_registe);
		tv_forgetPWD = (TextView) findViewById(R.id.tv_forgetpwd);
		et_phonenumber = (EditText) findViewById(R.id.et_phonenumber);
		et_pwd = (EditText) findViewById(R.id.et_pwd);
		btn_login = (Button) findViewById(R.id.btn_login);
		tv_registe.setOnClickListener(this);
		btn_login.setOnClickListener(this);
		tv_forgetPWD.setOnClickListener(this);
	}

	/**
	 * 返回按钮
	 */
	private void back() {
		ImageView iv_back = (ImageView) findViewById(R.id.iv_backs);
		iv_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_registe:
			// 跳转到注册界面
			Intent intent = new Intent(this, RegisterActivity.class);
			startActivity(intent);
			// Calling finish after startActivity closes the login screen, so it is not left behind
			// the registration screen.
			finish();
			break;
		case R.id.tv_forgetpwd:
			// 跳转到忘记密码界面
			Intent intent1 = new Intent(this, ForgetPassWordActivity.class);
			startActivity(intent1);
			finish();
			break;

		case R.id.btn_login:
			login();
			break;
		default:
			break;
		}
	}

	/**
	 * Json解析
	 */
	public void loginJson(String result) {
		try {
			JsonReader reader = new JsonReader(new StringReader(result));// 访问和操作JSON对象的类
			// The top-level keys are expected in the order result, status, user, because each
			// check below consumes the next name.
			reader.beginObject();
			while (reader.hasNext()) {
				if ("result".equals(reader.nextName())) {
					reader.beginObject();
					while (reader.hasNext()) {
						if ("resCode".equals(reader.nextName())) {
							// resCode and errMsg are only printed; the outcome that next() uses
							// comes from status alone.
							System.out.println(reader.nextString());
						}
						if ("errMsg".equals(reader.nextName())) {
							System.out.println(reader.nextString());
						}

					}
					reader.endObject();

				}
				if ("status".equals(reader.nextName())) {
					status = reader.nextString();
				}
				if ("user".equals(reader.nextName())) {
					// A null user is skipped, which leaves the user field as it was before this
					// reply.
					if (reader.peek() == JsonToken.NULL) {
						reader.skipValue();
					} else {
						reader.beginObject();
						user = new User();
						while (reader.hasNext()) {
							// Each field is null-checked before it is read, so a null leaves that
							// field unset; fields are matched in the order written, id through
							// deviceType.
							if ("id".equals(reader.nextName())) {
								if (reader.peek() == JsonToken.NULL) {
									reader.skipValue();
								} else {
									// id, loginid and gender are read with nextInt, and a value
									// that is not numeric throws NumberFormatException, which the
									// catch below turns into a server error toast.
									user.setId(reader.nextInt());
								}
							}
							if ("name".equals(reader.nextName())) {
								if (reader.peek() == JsonToken.NULL) {
									reader.skipValue();
								} else {
									user.setName(reader.nextString());
								}
							}
							if ("loginid".equals(reader.nextName())) {
								if (reader.peek() == JsonToken.NULL) {
									reader.skipValue();
								} else {
									user.setLoginid(reader.nextInt());
								}
							}
							if ("idcard".equals(reader.nextName())) {
								if (reader.peek() == JsonToken.NULL) {
									reader.skipValue();
								} else {
									user.setIdcard(reader.nextString());
								}
							}
							if ("mobile".equals(reader.nextName())) {
								if (reader.peek() == JsonToken.NULL) {
									reader.skipValue();
								} else {
									user.setMobile(reader.nextString());
								}
							}
							if ("gender".equals(reader.nextName())) {
								if (reader.peek() == JsonToken.NULL) {
									reader.skipValue();
								} else {
									user.setGender(reader.nextInt());
								}
							}
							if ("intro".equals(reader.nextName())) {
								if (reader.peek() == JsonToken.NULL) {
									reader.skipValue();
								} else {
									user.setIntro(reader.nextString());
								}
							}
							if ("birthday".equals(reader.nextName())) {
								if (reader.peek() == JsonToken.NULL) {
									reader.skipValue();
								} else {
									user.setBirthday(reader.nextString());
								}
							}
							if ("email".equals(reader.nextName())) {
								if (reader.peek() == JsonToken.NULL) {
									reader.skipValue();
								} else {
									user.setEmail(reader.nextString());
								}
							}
							if ("photo".equals(reader.nextName())) {
								if (reader.peek() == JsonToken.NULL) {
									reader.skipValue();
								} else {
									user.setPhoto(reader.nextString());
								}
							}
							if ("token".equals(reader.nextName())) {
								if (reader.peek() == JsonToken.NULL) {
									reader.skipValue();
								} else {
									user.setToken(reader.nextString());
								}
							}
							if ("jpushRegID".equals(reader.nextName())) {
								if (reader.peek() == JsonToken.NULL) {
									reader.skipValue();
								} else {
									// jpushRegID and deviceType are consumed without being stored,
									// so the reader moves past them.
									reader.skipValue();
								}
							}
							if ("deviceType".equals(reader.nextName())) {
								if (reader.peek() == JsonToken.NULL) {
									reader.skipValue();
								} else {
									reader.skipValue();
								}
							}
						}
						reader.endObject();
					}
				}
			}
			reader.endObject();
			reader.close();
			// Reached only when the whole reply parsed without an exception.
			next();

		} catch (NumberFormatException e) {
			Utils.showToast(getApplicationContext(), "服务器错误");
		} catch (Resources.NotFoundException e) {
			Utils.showToast(getApplicationContext(), "服务器错误");
		} catch (IOException e) {
			Utils.showToast(getApplicationContext(), "服务器错误");
		}
	}

	/**
	 * 跳转
	 */
	public void next() {

		if ("ok".equals(status)) {
			sharedpreferences = getSharedPreferences("miaoyi",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedpreferences.edit();

			// user
			editor.putInt("id", user.getId());
			editor.putString("name", user.getName());
			editor.putInt("loginid", user.getLoginid());
			editor.putString("idcard", user.getIdcard());
			editor.putString("mobile", user.getMobile());
			String sex = null;
			// A gender of 1 is stored as 男 (male); any other value, 0 included, is stored as 女
			// (female).
			if (user.getGender() == 1) {
				sex = "男";
			} else {
				sex = "女";
			}
			editor.putString("sex", sex);
			editor.putString("intro", user.getIntro());
			editor.putString("birthday", user.getBirthday());
			editor.putString("email", user.getEmail());
			editor.putString("photo", user.getPhoto());
			editor.putString("token", user.getToken());
			// The text typed on this screen is stored alongside the profile, under the keys
			// username and password.
			editor.putString("username", et_phonenumber.getText().toString());
			editor.putString("password", et_pwd.getText().toString());
			// commit writes the values synchronously, before the service below is started.
			editor.commit();

			Intent intent = new Intent(this, HeartService.class);
			startService(intent);


			this.finish();

		} else if ("fail".equals(status)) {
			Toast.makeText(getApplicationContext(), "用户名或密码错误，登录失败！",
					3000).show();
		} else {
			Toast.makeText(getApplicationContext(), "服务器或网络出错！",
					3000).show();
		}
	}

	/**
	 * 登录信息提交到服务器
	 */
	public void login() {
		String url = "http://ios.backend.example:7777/login/mobilePassword";
		Map<String, String> data = new HashMap<String, String>();
		data.put("mobile", et_phonenumber.getText().toString());
		data.put("password", et_pwd.getText().toString());
		// getString returns null when no id has been saved, and that null is put into the form as
		// it is.
		data.put("registrationid",
				jPushSP.getString("jPushId", null));
		data.put("devicetype", "android");
		// The reply reaches the handler with what 1, which matches its check.
		new HttpPostThread(this, handler, 1, data, url).start();
	}

}
