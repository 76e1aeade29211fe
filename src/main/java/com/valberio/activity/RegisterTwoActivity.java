/*
 * Collects the remaining sign-up details for a mobile number and check code that arrive in the
 * launching Intent's extras, then posts them as JSON to a registration service. The register
 * button validates the form, assignment copies the fields into member strings, and register starts
 * an HttpClientThread with the shared handler and message code 1. The handler runs on the UI
 * thread and passes the response text to getJson, which shows a toast for each known status. On
 * "ok" it opens LoginActivity and finishes this screen.
 */
package com.valberio.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.JsonReader;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.valberio.thread.HttpClientThread;
import com.valberio.util.Utils;

import java.io.IOException;
import java.io.StringReader;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 完善注册信息界面
 *
 */
public class RegisterTwoActivity extends Activity {
	private EditText et_username,et_name,et_email,et_pwd,et_againpwd;
	private RadioGroup rg_sex;
	private RadioButton rb_sex;
	private Button btn_register;
	/**
	 * Values sent by register: mobile and checkCode come from the Intent extras, mcode from
	 * getMCode, and userName, name, email and pwd from assignment.
	 */
	private String token,userName,name,pwd,mcode,mobile,idCard,sex,born,checkCode,email;
	/**
	 * Gender code sent to the server, set by assignment to 1 or 2 from the selected radio label.
	 */
	private int gender;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_registertwo);
		back();
		// initView must run before setListenerForView, because that method reads rg_sex, and
		// getMCode fills mcode here so register always has it.
		initView();
		getMCode();
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// The previous screen is expected to put the "mobile" and "checkCode" keys into the
		// extras.
		mobile = bundle.getString("mobile");
		checkCode = bundle.getString("checkCode");
		setListenerForView();
		btn_register.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// If any of the five text fields is empty, a toast is shown and no request is
				// sent.
				if(TextUtils.isEmpty(et_username.getText().toString())||TextUtils.isEmpty(et_name.getText().toString())||TextUtils.isEmpty(et_email.getText().toString())||TextUtils.isEmpty(et_pwd.getText().toString())||TextUtils.isEmpty(et_againpwd.getText().toString())){
					Utils.showToast(getApplicationContext(),"请填写完整信息");
					
				}else{
					assignment();
					// assignment leaves pwd null when the two password entries differ, so this
					// check stops the request in that case.
					if(pwd!=null){
						register();
					}
				}
				
			}
		});
		
	} 
	private void back() {
		ImageView iv_back = (ImageView)findViewById(R.id.iv_back);
		iv_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}   
	private void setListenerForView() {
		// Reads the button checked at startup so sex has a value even if the user never touches
		// the group, which assumes the layout checks one option by default.
		rb_sex = (RadioButton) findViewById(rg_sex.getCheckedRadioButtonId());
		sex = rb_sex.getText().toString();
		rg_sex.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Keeps sex in step with the current selection, so assignment always reads the
				// latest choice.
				rb_sex = (RadioButton)findViewById(rg_sex.getCheckedRadioButtonId());
				sex=rb_sex.getText().toString();
			}
			
		});
	}
	public void initView(){
		et_username=(EditText)findViewById(R.id.et_username);
		et_name=(EditText)findViewById(R.id.et_name);
		et_email=(EditText)findViewById(R.id.et_email);
		et_pwd=(EditText)findViewById(R.id.et_pwd);
		et_againpwd=(EditText)findViewById(R.id.et_againpwd);
		rg_sex=(RadioGroup)findViewById(R.id.rg_sex);
		rb_sex = (RadioButton) findViewById(rg_sex.getCheckedRadioButtonId());
		
		btn_register=(Button)findViewById(R.id.btn_register);
	}
	
	public void assignment(){//赋值
		userName=et_username.getText().toString();
		name=et_name.getText().toString();
		email=et_email.getText().toString();
	
		// Example: a checked label of "男" gives gender 1, and any other label gives 2.
		if(sex.equals("男")){
			gender=1;
		}else{
			gender=2;
		}
		
		
	
		// The raw texts are compared exactly, so a trailing space in either field makes them
		// differ and clears pwd.
		if(et_pwd.getText().toString().equals(et_againpwd.getText().toString())){
			pwd=et_pwd.getText().toString();
		}else{
			pwd = null;
			Toast.makeText(this, "您两次密码输入不一致", 3000).show();
		}
	}

	public void getMCode(){
		 final TelephonyManager tm = (TelephonyManager) this.getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);  
         final String tmDevice, tmSerial, androidId;
         // Concatenating with "" turns a null value into the string "null", so the hashCode calls
         // below never see null.
         tmDevice = "" + tm.getDeviceId();
         tmSerial = "" + tm.getSimSerialNumber();
         androidId = "" + Settings.Secure.getString(getContentResolver(),
                 Settings.Secure.ANDROID_ID);
         // The Android ID hash becomes the high 64 bits, and the device ID hash shifted left by 32
         // and ORed with the SIM serial hash becomes the low 64 bits, so the same device readings
         // always give the same mcode.
         UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());  
         mcode = deviceUuid.toString();
	} 
	 /**
	  * Walks the top-level JSON object, logs the resCode and errMsg values inside "result", and
	  * turns the "status" string into a user-facing toast.
	  */
	 public void getJson(String result) {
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
	                if ("status".equals(reader.nextName())) {
	                    String status = reader.nextString();
	                    if (status.equals("ok")) {
	                  	    Toast.makeText(getApplicationContext(), "注册成功！", 3000).show();
	                  	  	// On success the login screen is started and this one is finished, so
	                  	  	// Back does not return to the completed form.
	                  	  	Intent intent=new Intent(this,LoginActivity.class);
                	  	  	startActivity(intent);
                	  	  	this.finish();
	                    }
	                    if(status.equals("checkCodeError")){
	                    	Toast.makeText(getApplicationContext(), "您输入的验证码错误！", 3000).show();
	                    }
	                    if(status.equals("mobileIsNull")){
	                    	Toast.makeText(getApplicationContext(), "您没有提供手机号！", 3000).show();
	                    }
	                    if(status.equals("mobileIsExist")){
	                    	Toast.makeText(getApplicationContext(), "手机号已被注册！", 3000).show();
	                    }
	                    if(status.equals("usernameIsNull")){
	                    	Toast.makeText(getApplicationContext(), "您没有提供用户名！", 3000).show();
	                    }
	                    if(status.equals("usernameIsExist")){
	                    	Toast.makeText(getApplicationContext(), "用户名已被注册使用！", 3000).show();
	                    }
	                    if(status.equals("passwordIsNull")){
	                    	Toast.makeText(getApplicationContext(), "您没有提供密码！", 3000).show();
	                    }
	                    if(status.equals("registerError")){
	                    	Toast.makeText(getApplicationContext(), "注册失败！", 3000).show();
	                    }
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
	  * Created as a field while the Activity is built on the main thread, so handleMessage runs on
	  * the UI thread, where toasts and startActivity are allowed.
	  */
	 private Handler handler = new Handler() {

	        @Override
	        public void handleMessage(Message msg) {
	            switch (msg.what) {
	                case 1:
	                    String result = msg.obj.toString();// 为消息对象的obj属性
	                    // An empty response body is treated as a network failure rather than
	                    // passed to the parser.
	                    if (result.equals("")) {
	                        Utils.showToast(getApplicationContext(), "加载失败，请检查网络状态...");
	                    } else {
	                       getJson(result);
	                    }
	                default:
	                    break;
	            }
	        }

	    };
	 
	 public void register(){
		 try {
             // The gender code is sent as a string, for example "1" rather than the number 1.
             String igender = Integer.toString(gender);
             String  url="http://ios.service.example:7777/register";		//地址
             JSONObject data = new JSONObject();
             data.put("mobile", mobile);
             data.put("username", userName);
             data.put("checkCode", checkCode);
             data.put("mcode", mcode);
             data.put("name", name);
             data.put("gender", igender);            
             data.put("password", pwd);  
             data.put("token", token);
             data.put("idcard", idCard);
             data.put("birthday", born);
             data.put("email", email);
             // The final argument 1 is the message code the handler's case 1 expects for the
             // response.
             HttpClientThread thread=new HttpClientThread(this, handler, url,data,1);
             thread.start();

         } catch (JSONException e) {
             Utils.showToast(getApplicationContext(), "服务器错误");
         }
	 }
}
