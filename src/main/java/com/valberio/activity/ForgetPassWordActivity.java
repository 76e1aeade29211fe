/*
 * Recovers a password by proving ownership of a phone number with an SMS code. The send button
 * checks the number with isMobileNO, starts a 30-second countdown that blocks resending, and posts
 * to sms/send; the reply to that request only produces a toast. The commit button posts the number
 * and the code to sms/check through the inspectCode handler. inspectCodejson stores the verdict in
 * checkResult and calls next, which either opens ResetPwdActivity with the mobile and the code or
 * shows an error.
 */
package com.valberio.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.JsonReader;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.valberio.thread.HttpPostThread;
import com.valberio.util.Utils;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * @ClassName: ForgetPassWordActivity
 */
public class ForgetPassWordActivity extends Activity implements View.OnClickListener {
	private Button btn_send, btn_commit;
	private EditText et_mobile, et_code;
	CharSequence charSequence;
	/**
	 * 0 until a check reply is parsed, 1 when the code matched and 2 when it did not. next treats
	 * any other value as a system or network error.
	 */
	public int checkResult;
	TimeCount tc;
	private int code;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgetpwd);
		initView();
	}

	private void back() {
		ImageView iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}

	public void initView() {
		back();
		btn_send = (Button) this.findViewById(R.id.btn_send);
		et_code = (EditText) this.findViewById(R.id.et_code);
		btn_commit = (Button) this.findViewById(R.id.btn_commit);
		et_mobile = (EditText) this.findViewById(R.id.et_mobile);

		btn_send.setOnClickListener(this);
		btn_commit.setOnClickListener(this);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_send:
			// Emptiness is tested first so that an empty field and a malformed number give
			// different messages.
			if (TextUtils.isEmpty(et_mobile.getText().toString())) {
				Utils.showToast(getApplicationContext(), "请输入手机号");
				break;
			} else if (!isMobileNO(et_mobile.getText().toString().trim())) {
				Utils.showToast(getApplicationContext(), "手机号码格式不对");
				break;
			} else {
				// Counts down 30000 ms in 1000 ms steps. A new timer is created on each accepted
				// click.
				tc = new TimeCount(30000, 1000);
				tc.start();// 启动倒计时器
				// 发送请求
				sendCode();
				break;
			}

		case R.id.btn_commit:
			inspectCode();
			break;
		default:
			break;
		}
	}

	/**
	 * Runs from inside inspectCodejson once checkResult has been set. It reads the code field at
	 * that moment, not at the time of the request.
	 */
	public void next() {
		if (TextUtils.isEmpty(et_code.getText().toString())) {
			Utils.showToast(getApplicationContext(), "验证码格式错误！");
			return;
		} else {
			if (checkResult == 1) {
				// Passes the number and the accepted code on to ResetPwdActivity. Calling finish
				// means Back does not return to this screen.
				Intent intent = new Intent(this, ResetPwdActivity.class);
				intent.putExtra("mobile", et_mobile.getText().toString());
				intent.putExtra("checkCode", et_code.getText().toString());
				startActivity(intent);
				finish();
			} else if (checkResult == 2) {
				Utils.showToast(getApplicationContext(), "您输入的验证码错误！");
				return;
			} else {
				Utils.showToast(getApplicationContext(), "系统异常或网络错误！");
			}
		}
	}

	public void sendCode() {
		String url = "http://ios.service.example:9999/sms/send";
		Map<String, String> data = new HashMap<String, String>();
		data.put("mobile", et_mobile.getText().toString());
		new HttpPostThread(this, handler, 1, data, url).start();
	}

	public void inspectCode() {
		String url = "http://ios.service.example:9999/sms/check";
		Map<String, String> data = new HashMap<String, String>();
		data.put("mobile", et_mobile.getText().toString());
		data.put("code", et_code.getText().toString());
		// Uses the inspectCode handler instead of handler, so this reply is parsed, while a send
		// reply that also uses code 1 only produces a toast.
		new HttpPostThread(this, inspectCode, 1, data, url).start();

	}

	/**
	 * Reads resCode and errMsg inside "result" and prints them to standard output. The boolean
	 * "checked" becomes checkResult 1 or 2, and next is called right away inside the parse loop.
	 * Caught parse errors show a server-error toast.
	 */
	public void inspectCodejson(String result) {
		try {
			JsonReader reader = new JsonReader(new StringReader(result));
			reader.beginObject();
			while (reader.hasNext()) {
				if ("result".equals(reader.nextName())) {
					reader.beginObject();
					while (reader.hasNext()) {
						if ("resCode".equals(reader.nextName())) {
							System.out.println(reader.nextString());
						}
						if ("errMsg".equals(reader.nextName())) {
							System.out.println(reader.nextString());
						}

					}
					reader.endObject();
				}
				if ("checked".equals(reader.nextName())) {
					// nextBoolean needs a literal JSON true or false, not a string.
					boolean checked = reader.nextBoolean();
					if (checked) {
						checkResult = 1;
					} else {
						checkResult = 2;
					}
					next();
				}
			}

			reader.endObject();
			reader.close();
		} catch (NumberFormatException e) {
			Utils.showToast(getApplicationContext(), "服务器错误");
		} catch (Resources.NotFoundException e) {
			Utils.showToast(getApplicationContext(), "服务器错误");
		} catch (IOException e) {
			Utils.showToast(getApplicationContext(), "服务器错误");
		}
	}

	/**
	 * Keeps the send button unclickable while the countdown runs and shows the whole seconds left;
	 * 12400 ms left shows "请等待12秒". onFinish makes the button clickable again and changes its text
	 * to "重新验证".
	 */
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			btn_send.setText("重新验证");
			btn_send.setClickable(true);
		}

		public void onTick(long millisUntilFinished) {
			btn_send.setClickable(false);
			btn_send.setText("请等待" + millisUntilFinished / 1000 + "秒");

		}
	}

	/**
	 * Checks whether the given text is an 11-digit mobile number with an accepted prefix.
	 */
	public boolean isMobileNO(CharSequence mobiles) {
		// The number must be exactly 11 digits, starting with 1 followed by a digit from 3 to 9. A
		// number starting with 12, or one of 10 digits, fails. The pattern is compiled on every
		// call.
		Pattern p = Pattern.compile("^1[3-9]\\d{9}$");
		Matcher m = p.matcher(mobiles);
		return m.matches();
	}

	private Handler handler = new Handler() {

		// Handles only code 1 and shows a "sent" toast without reading the reply body.
		public void handleMessage(Message msg) {

			if (msg.what == 1) {
				Utils.showToast(getApplicationContext(), "发送请求成功，请稍后...");
			}

		}
	};

	private Handler inspectCode = new Handler() {

		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				String result = msg.obj.toString();
				// An empty reply counts as a network failure and is not parsed.
				if (result.equals("")) {
					Utils.showToast(getApplicationContext(), "加载失败，请检查网络状态...");
				} else {
					inspectCodejson(result);

				}
			}

		}
	};
}
