/*
 * Lets the user type a serial number for the Device passed in the launching Intent and posts the
 * device id and serial to the server on a background thread. setRecord hands the handler and code
 * 1 to HttpPostThread, and the handler treats a message with what 1 as the reply. getJson reads
 * the reply's status to choose the toast and whether to close the screen.
 */
package com.valberio.activity;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.JsonReader;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.valberio.bean.Device;
import com.valberio.thread.HttpPostThread;
import com.valberio.util.Utils;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

public class BindDeviceActivity extends Activity{
	
	// 控件引用
	private Button btn_bind;
	private EditText et_device;
	/**
	 * Filled from the "device" extra in initView; setRecord reads its id, so the launching Intent
	 * has to supply it before the bind button is pressed.
	 */
	private Device device;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bangding);
		back();
		initView();
	}
	
	// 返回上一个页面
	private void back(){
		ImageView iv_back = (ImageView) findViewById(R.id.iv_back);
		// 给iv_back设置监听  
		iv_back.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				BindDeviceActivity.this.finish();
			}
		});
	}
	
	// 初始化控件，点击绑定按钮提交设备号
	public void initView() {
		device = (Device) getIntent().getSerializableExtra("device");
		et_device = (EditText) findViewById(R.id.et_device);
		btn_bind = (Button) findViewById(R.id.btn_bind);
		btn_bind.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Whitespace-only input counts as empty, and the same trimmed text is what
				// setRecord sends as the serial.
				if (!et_device.getText().toString().trim().isEmpty()) {
					setRecord();
				}
				else {
					Utils.showToast(getApplicationContext(), "请输入设备号！");
				}
				
			}
		});
		
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// msg.obj is turned into a string before the switch, so every message sent here needs
			// a non-null obj; an empty string is treated as a failed request.
			String result = msg.obj.toString();// 子线程返回来的结果
			switch (msg.what) {
			case 1:
				if (result.equals("")) {
					Utils.showToast(getApplicationContext(), "加载失败，请检查网络状态...");
				} else {
					getJson(result);
				}
				break;
			}
		}
	};
	
	// 绑定数据提交结果
	public void getJson(String result){
		try {
			JsonReader json = new JsonReader(new StringReader(result));
			json.beginObject();
			while (json.hasNext()) {
				//Result类
				if("result".equals(json.nextName())){
					json.beginObject();
					while(json.hasNext()){
						// Each pass reads two names, so the inner object is expected to list
						// resCode before errMsg.
						if("resCode".equals(json.nextName()))
							json.skipValue();
						if("errMsg".equals(json.nextName()))
							json.skipValue();
					}
					json.endObject();
				}
				
				// A new name is read here, so after the result block the next member is expected
				// to be status.
				if(json.nextName().equals("status")){  	
					String strStatus = json.nextString();	
					if("ok".equals(strStatus)) {
						//提示提交成功
						Utils.showToast(getApplicationContext(), "数据提交成功！");
						// After success the loop keeps going, so the rest of the object is still
						// consumed before the reader closes.
						finish();//返回上一页面
						continue;
					}
					if("data_error".equals(strStatus)) {
						// 存在重复数据
						Utils.showToast(getApplicationContext(), "存在重复数据，请联系管理员！");
						continue;
					}
					// 服务器错误
					Utils.showToast(getApplicationContext(), "服务器错误！");
				}
						
			}
			json.endObject();
			json.close();
		} catch (NumberFormatException | Resources.NotFoundException | IOException e) {
			Utils.showToast(getApplicationContext(), "服务器错误");
		}	
	}
	
	// 向服务器提交数据（设备id和设备号）
	public void setRecord() {
		// Sends the form fields deviceid and serial; the reply comes back to the handler under
		// code 1.
		String url = "http://api.service.example:7777/userdevice/link";
		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("deviceid", device.getId());
		paramMap.put("serial", et_device.getText().toString().trim());
		new HttpPostThread(this, handler, 1, paramMap, url).start();
	}
}
