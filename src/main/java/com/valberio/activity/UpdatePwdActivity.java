/*
 * Changes the account password from a three-field form. The commit button checks, in order, that
 * the old password is filled, that the new one is filled and that the confirmation equals it. Only
 * then does update post oldPwd and newPwd through HttpPostThread with request code 1. handler
 * passes a non-empty reply to getJson, which stores the "status" field and then calls next. next
 * closes the screen with a success toast when status is "ok"; otherwise it shows a failure toast
 * and leaves the form open for another try.
 */
package com.valberio.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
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

public class UpdatePwdActivity extends Activity {

	private EditText et_old,et_new,et_again;
	private Button btn_commit;
	/**
	 * Last status read by getJson; it stays null if the reply has no status field, which next
	 * treats as failure.
	 */
	private String status;
	public SharedPreferences sharedpreferences;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_updatepwd);
		initView();
	}
	
	//返回键
		private void back() {
			ImageView iv_back = (ImageView) findViewById(R.id.iv_back);
			iv_back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					finish();
				}
			});
		}
		
		private void initView() {
			back();
			sharedpreferences = getSharedPreferences("miaoyi", Context.MODE_PRIVATE);
			et_old = (EditText)findViewById(R.id.et_oldpwd);
			et_new = (EditText)findViewById(R.id.et_newpwd);
			et_again = (EditText)findViewById(R.id.et_again);
			
			btn_commit = (Button)findViewById(R.id.btn_commit);
			btn_commit.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					
					// The first failing check shows its toast and stops; e.g. old "a", new "b",
					// confirm "c" gives the mismatch message and sends nothing.
					if(TextUtils.isEmpty(et_old.getText().toString())){
						Toast.makeText(getApplicationContext(), "请输入旧密码！", 3000).show();
					}
					else if(TextUtils.isEmpty(et_new.getText().toString())){
						Toast.makeText(getApplicationContext(), "请输入新密码！", 3000).show();
					}
					else if(!et_new.getText().toString().equals(et_again.getText().toString())){
						Toast.makeText(getApplicationContext(), "两次密码不一致！", 3000).show();
					}else{
						update();
					}
					
				}
			});
			
		}
		
		private Handler handler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				
				if(msg.what==1){
				String result = msg.obj.toString();
				if (result.equals("")) {

					Utils.showToast(getApplicationContext(), "加载失败，请检查网络状态...");

				} else {

					getJson(result);
				}}
			};
		};
		
		// 按 result、status 的顺序读取返回字段
		private void getJson(String result) {
			try {
				JsonReader reader = new JsonReader(new StringReader(result));
				reader.beginObject();
				while (reader.hasNext()) {

					if ("result".equals(reader.nextName())) {
						reader.beginObject();
						while (reader.hasNext()) {
							if ("resCode".equals(reader.nextName())) {
								reader.skipValue();

							}
							if ("errMsg".equals(reader.nextName())) {
								reader.skipValue();
							}
						}
						reader.endObject();
					}
					if ("status".equals(reader.nextName())) {
						status = reader.nextString();
					}

				}
				reader.endObject();
				reader.close();
				// Reached only when the whole object parsed; a parse error skips next and shows
				// the server-error toast instead.
				next();
			} catch (NumberFormatException | Resources.NotFoundException | IOException e) {
				Utils.showToast(getApplicationContext(), "服务器错误");
			}

		}
		public void next(){
			if("ok".equals(status)){
				Toast.makeText(getApplicationContext(), "密码修改成功！", 3000).show();
				finish();
			}else{
				Toast.makeText(getApplicationContext(), "密码修改失败！", 3000).show();
			}
		}
		
		private void update(){
			String url = "http://ios.training-service.example:7777/user/changepwd";
			Map<String, String> map = new HashMap<String, String>();
			// Sent untrimmed, so spaces are part of the password; the confirmation field is never
			// sent.
			map.put("oldPwd", et_old.getText().toString());
			map.put("newPwd", et_new.getText().toString());
			new HttpPostThread(this,handler,1, map, url).start();
		}
}
