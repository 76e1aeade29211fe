/*
 * Runs the first step of registration: the user enters a mobile number, requests an SMS code and
 * submits it for checking. btn_send checks the number with isMobileNO, starts a 30-second
 * TimeCount that locks the button, and posts the number through an HttpPostThread; the reply only
 * produces a toast. btn_next posts the number and code to the check endpoint. The inspectCode
 * handler passes that reply to inspectCodejson, which sets checkResult from the "checked" boolean
 * and calls next. next moves on to RegisterTwoActivity only when checkResult is 1.
 */
package com.valberio.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.JsonReader;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valberio.thread.HttpPostThread;
import com.valberio.util.Utils;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegisterActivity extends Activity implements View.OnClickListener{

	private Button btn_next,btn_send;
	private CheckBox cb_agree;
	private TextView tv_agree; 
	private EditText et_code,et_userName;
	private Button btn_tologin;
	private int code;
	TimeCount tc; 
	/**
	 * Handles the reply to the send-code request; the response body is ignored, and what=1 only
	 * shows a request-sent toast.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			if(msg.what==1){
				Toast.makeText(RegisterActivity.this, "发送请求成功，请稍后...", 3000).show();		
			};
		}
	};
	/**
	 * Has the same name as the inspectCode method, which is legal because Java keeps fields and
	 * methods apart. An empty reply string is treated as a failed request.
	 */
	private Handler inspectCode = new Handler(){
		@Override
		public void handleMessage(Message msg){
			if(msg.what==1){
				String result = msg.obj.toString();
				if(result.equals("")){
					Utils.showToast(getApplicationContext(), "加载失败，请检查网络状态...");
				}else{
					inspectCodejson(result);
				}
			};
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_registerone);
		initView();
	}
	private void back(){
		ImageView iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				finish();				
			}
		});
	}
	public void initView(){
		back();
		btn_next = (Button) findViewById(R.id.btn_next);
		cb_agree = (CheckBox) findViewById(R.id.cb_agree);
		tv_agree = (TextView) findViewById(R.id.tv_agree);
		btn_send = (Button) findViewById(R.id.btn_send);
		et_code = (EditText) findViewById(R.id.et_code);
		btn_tologin = (Button) findViewById(R.id.btn_tologin);
		et_userName = (EditText) findViewById(R.id.et_registerphone);
		tv_agree.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); // 下划线
		tv_agree.getPaint().setAntiAlias(true);// 抗锯齿
		// Agreement starts checked with btn_next enabled, the same pairing that cb_agree's click
		// branch keeps.
		cb_agree.setChecked(true);
		btn_next.setEnabled(true);
		cb_agree.setOnClickListener(this);
		btn_tologin.setOnClickListener(this);
		btn_next.setOnClickListener(this);
		btn_send.setOnClickListener(this);
		// onTextChanged stores the current text in charSequence before afterTextChanged reads its
		// length. For example, 12 typed digits turn red, and 11 or fewer stay black.
		et_userName.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				charSequence = s;
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			@Override
			public void afterTextChanged(Editable s) {
				if(charSequence.length()>11){
					et_userName.setTextColor(Color.RED);
				}else{
					//11位以内的正常输入
					et_userName.setTextColor(Color.BLACK);
				}
			}
		});
		
	}
	CharSequence charSequence; 
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_send:
			// The empty check runs before the pattern check so the user gets the more specific
			// prompt.
			if(TextUtils.isEmpty(et_userName.getText().toString())){
				showToast("请输入手机号");
			}else{
				if(!isMobileNO(et_userName.getText().toString().trim())){
					showToast("格式不对");
				}else{
					// A total of 30000 ms with 1000 ms ticks, so the button counts down from about
					// 30 seconds and stays unclickable until onFinish.
					tc = new TimeCount(30000, 1000);
					tc.start();	
					sendCode();
				}
			}
			break;
		case R.id.btn_tologin:
			Intent intent = new Intent(RegisterActivity.this,LoginActivity.class);
			startActivity(intent);
			break;
		case R.id.cb_agree:
			// btn_next is enabled only while the agreement box is checked.
			if(cb_agree.isChecked()){
				btn_next.setEnabled(true);
			}else{
				btn_next.setEnabled(false);
			}
			break;
		case R.id.btn_next:
			// next is not called here; it runs only after the server reply has been parsed in
			// inspectCodejson.
			inspectCode();	
			break;
		}
		
	}
	/**
	 * Stays 0 until a reply containing "checked" arrives. 1 means the code matched, 2 means it did
	 * not, and any other value makes next report a system or network error.
	 */
	public int checkResult;
	public void next(){
		// An empty code field is rejected before checkResult is looked at.
		if(TextUtils.isEmpty(et_code.getText().toString())){
			Toast.makeText(this, "验证码格式错误", 3000).show();
		}else{
			if(checkResult==1){
				// Passes the number and code on to the second step, then finishes this screen so
				// that Back does not return here.
				Intent intent=new Intent(RegisterActivity.this, RegisterTwoActivity.class);
				intent.putExtra("mobile", et_userName.getText().toString());
				intent.putExtra("checkCode", et_code.getText().toString());
				startActivity(intent);
				finish();
			}else if(checkResult==2){
				showToast("您输入的验证码错误！");
			}else{
				showToast("系统异常或网络错误！");
			}
		}
	}
	class TimeCount extends CountDownTimer { 
	    public TimeCount(long millisInFuture, long countDownInterval) { 
	            super(millisInFuture, countDownInterval);//参数依次为总时长,和计时的时间间隔 
	        } 
	        @Override 
	        public void onFinish() { //计时完毕时触发 
	            // When the countdown ends, the button is relabelled and made clickable again so a
	            // new code can be requested.
	            btn_send.setText("重新验证"); 
	            btn_send.setClickable(true); 
	        } 
	        @Override 
	        public void onTick(long millisUntilFinished){//计时过程显示 
	            // Clickability is cleared on every tick, so the button stays locked for the whole
	            // countdown.
	            btn_send.setClickable(false); 
	            btn_send.setText("请等待" + millisUntilFinished / 1000 + "秒"); 
	        } 
	    } 
	public void sendCode(){
		String url = "http://api.example:7777/sms/send";
		Map<String,String> data = new HashMap<>();
		data.put("mobile", et_userName.getText().toString());
		// The 1 is the what value that handler checks before showing its toast.
		new HttpPostThread(this, handler, 1, data, url).start();
	}
	public void inspectCode(){
		String url = "http://api.example:7777/sms/check";
		Map<String,String> data = new HashMap<>();
		data.put("mobile", et_userName.getText().toString());
		data.put("code", et_code.getText().toString());
		// The reply goes to the inspectCode handler with what=1, which starts the parse and then
		// navigation.
		new HttpPostThread(this, inspectCode, 1, data, url).start();
		
	}
	/**
	 * Reads the top-level object. The resCode and errMsg in "result" are only printed, and the
	 * "checked" boolean sets checkResult and calls next straight away, so navigation starts from
	 * inside the parse.
	 */
	public void inspectCodejson(String result){
		try {
			JsonReader reader = new JsonReader(new StringReader(result));
			reader.beginObject();
			while(reader.hasNext()){
				if("result".equals(reader.nextName())){
					reader.beginObject();
					while(reader.hasNext()){
						if ("resCode".equals(reader.nextName())) {
							System.out.println(reader.nextString());
						}
						if ("errMsg".equals(reader.nextName())) {
							System.out.println(reader.nextString());
						}
					}
					reader.endObject();
				}
				if("checked".equals(reader.nextName())){
					boolean checked = reader.nextBoolean();
					if(checked){
						checkResult = 1;
					}else{
						checkResult = 2;
					}
					next();
				}
			}
			reader.endObject();
			reader.close();
		} catch (NumberFormatException | Resources.NotFoundException | IOException e) {
			Utils.showToast(getApplicationContext(), "服务器错误");
		}
	}
	/**
	 * 自定义Toast
	 * @param text
	 */
	public void showToast(String text){
		Toast toast=Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT);
		toast.show();
	}
	/**
	 * 验证手机号
	 * @param mobiles 输入的手机号码
	 * @return
	 */
	public boolean isMobileNO(CharSequence mobiles) {  
	       // Accepts exactly 11 digits, starting with 1 and then a digit from 3 to 9. For example,
	       // 13812345678 matches, while 12812345678 and the ten-digit 1381234567 do not.
	       Pattern p = Pattern.compile("^1[3-9]\\d{9}$");  
	       Matcher m = p.matcher(mobiles);  
	       return m.matches();   
	}
}
