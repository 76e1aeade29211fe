/*
 * Shows a form for publishing a notice, with a heading taken from the "title" extra. The time and
 * type fields act as pickers: a tap hides the keyboard and opens a date dialog or a list built
 * from the helperType array. Send requires all eight fields to be filled and the phone number to
 * match an 11-digit mobile pattern. sendData then builds a JSON body and starts an
 * HttpClientThread, and the reply comes back through the handler to getJson, which shows the
 * outcome and closes the form on "ok". mYear, mMonth and mDay are shared by the date dialog, its
 * listener and updateDisplay.
 */
package com.valberio.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.JsonReader;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.valberio.thread.HttpClientThread;
import com.valberio.util.Utils;

import java.io.IOException;
import java.io.StringReader;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class AddHelperDetailActivity extends Activity implements View.OnClickListener{

	private TextView tv_title;
	private TextView tv_send;
	private EditText et_title;
	private EditText et_address;
	private EditText et_time;
	private EditText et_name;
	private EditText et_phone;
	private EditText et_QQ;
	private EditText et_type;
	private EditText et_detail;
	private Object title;
	private int mYear=1990;
	/**
	 * Zero-based as in Calendar, so 5 is shown as month 6.
	 */
	private int mMonth=5;
	private int mDay=15;
	/**
	 * Dialog id passed to showDialog and matched in onCreateDialog.
	 */
	static final int DATE_DIALOG_ID=0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addhelperdetail);
		
		//添加返回监听
		back();
		initView();
	}
	private void back() {
		ImageView iv_back=(ImageView) findViewById(R.id.iv_back);
		iv_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
	}
	
	public void initView() {
		tv_title = (TextView) findViewById(R.id.tv_title);
		Intent intent = getIntent();
		// getExtras returns null when the intent has no extras, so this screen must be started
		// with "title" set.
		title = intent.getExtras().get("title");
		tv_title.setText(title.toString());
		et_title = (EditText) findViewById(R.id.et_title);
		et_address = (EditText) findViewById(R.id.et_address);
		et_time = (EditText) findViewById(R.id.et_time);
		et_name = (EditText) findViewById(R.id.et_name);
		et_phone = (EditText) findViewById(R.id.et_phone);
		et_QQ = (EditText) findViewById(R.id.et_QQ);
		et_type = (EditText) findViewById(R.id.et_type);
		et_detail = (EditText) findViewById(R.id.et_detail);
		tv_send = (TextView) findViewById(R.id.tv_send);
		
		et_time.setOnClickListener(this);
		et_type.setOnClickListener(this);
		tv_send.setOnClickListener(this);
		
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.et_time:
			hideKey(et_time);
			// onCreateDialog runs only on the first showDialog for this id, and the same dialog is
			// reused on later taps.
			showDialog(DATE_DIALOG_ID);
			// Writes today's date into the field straight away, so the field is filled even if the
			// picker is cancelled.
			final Calendar c=Calendar.getInstance();
			mYear=c.get(Calendar.YEAR);
			mMonth=c.get(Calendar.MONTH);
			mDay=c.get(Calendar.DAY_OF_MONTH);
			updateDisplay();
			break;


		case R.id.et_type:
			hideKey(et_type);
			new AlertDialog.Builder(this).setTitle("请选择类型").setItems(R.array.helperType, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// which is the index of the tapped row in the same array, so the text copied
					// is exactly the entry that was shown.
					String[] array = getResources().getStringArray(R.array.helperType);
					et_type.setText(array[which]);
				}
			}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).show();
			break;
			
		case R.id.tv_send://发布数据
			// Text is not trimmed here, so a field holding only spaces counts as filled.
			if(TextUtils.isEmpty(et_address.getText().toString())||TextUtils.isEmpty(et_detail.getText().toString())||TextUtils.isEmpty(et_name.getText().toString())||TextUtils.isEmpty(et_phone.getText().toString())||TextUtils.isEmpty(et_QQ.getText().toString())||TextUtils.isEmpty(et_time.getText().toString())||TextUtils.isEmpty(et_title.getText().toString())||TextUtils.isEmpty(et_type.getText().toString())){
				Utils.showToast(getApplicationContext(), "请填写完整数据！");
			}else{
				// The phone number is trimmed only for this check; sendData sends the untrimmed
				// text.
				if(isMobileNO(et_phone.getText().toString().trim())){
					sendData();
				}else{
					Utils.showToast(getApplicationContext(), "请填写正确手机号！");
				}
			}
			break;
		default:
			break;
		}
		
	}
	private void hideKey(EditText et) {
		InputMethodManager imm=(InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
		
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id){
		case DATE_DIALOG_ID:
			// The picker opens on whatever the date fields hold when the dialog is first created.
			dialog=new DatePickerDialog(this,mDateSetListener,
					mYear,mMonth,mDay);
			break;
		default:
			dialog=null;
		}
		return dialog;
	}
    private DatePickerDialog.OnDateSetListener mDateSetListener=
    		new DatePickerDialog.OnDateSetListener() {
				
				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear,
						int dayOfMonth) {
					// The picker reports a zero-based month, which is stored as it is; only
					// updateDisplay adds 1.
					mYear=year;
					mMonth=monthOfYear;
					mDay=dayOfMonth;
					updateDisplay();
				}
			};
			
			/**
			 * Formats the fields as year-month-day with a trailing space, for example 1990, 5, 15
			 * becomes "1990-6-15 ".
			 */
			private void updateDisplay(){
				et_time.setText(new StringBuilder()
				.append(mYear).append("-")
				.append(mMonth+1).append("-")
				.append(mDay).append(" "));
			}
			

			/**
			 * 获取JSON
			 * 
			 * @param result
			 */

			public void getJson(String result) {
				// Walks the reply's top-level object: an optional "result" object is stepped over,
				// and a "status" value decides the toast. An IOException is only printed, so the
				// form stays open without a message.
				JsonReader jsonreader = new JsonReader(new StringReader(result));
				try {
					jsonreader.beginObject();
					while (jsonreader.hasNext()) {
						String name = jsonreader.nextName();
						if ("result".equals(name)) {
							jsonreader.beginObject();
							while (jsonreader.hasNext()) {
								name = jsonreader.nextName();
								if ("resCode".equals(name)) {
									jsonreader.skipValue();
								}
								name = jsonreader.nextName();
								if ("errMsg".equals(name)) {
									jsonreader.skipValue();
								}
							}
							jsonreader.endObject();
						}
						name = jsonreader.nextName();
						if ("status".equals(name)) {
							String status = jsonreader.nextString();
							// Only an exact "ok" counts as success and closes the form; any other
							// status shows the failure toast and leaves the entries in place for
							// another try.
							if ("ok".equals(status)) {

								Utils.showToast(getApplicationContext(), "发布成功！");
								finish();
							} else {
								Utils.showToast(getApplicationContext(), "发布失败！");
							}
							continue;
						}
					}
					jsonreader.endObject();
					jsonreader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		/**
		 * 发布数据
		 */
		public void sendData() {
			try {
				// POST endpoint that creates the notice.
				String url = "http://api.app.example:7777/useritem/create";
				//POST数据
				JSONObject data=new JSONObject();
				data.put("title", et_title.getText().toString());
				data.put("address", et_address.getText().toString());
				data.put("name", et_name.getText().toString());
				data.put("mobile", et_phone.getText().toString());
				data.put("qq", et_QQ.getText().toString());
				data.put("date", et_time.getText().toString());
				
				// The four type labels map to ids "1" to "4". If none matches, typeId stays null,
				// and JSONObject.put with a null value removes the key, so type_id is left out of
				// the body.
				String typeId = null;
				if(et_type.getText().toString().equals("宠物")){
					typeId="1";
				}else if(et_type.getText().toString().equals("手机")){
					typeId="2";
				}else if(et_type.getText().toString().equals("包")){
					typeId="3";
				}else if(et_type.getText().toString().equals("钥匙")){
					typeId="4";
				}
				data.put("type_id", typeId);
				data.put("description", et_detail.getText().toString());
				// The heading picks the notice kind: one label gives "1", the other gives "0". Any
				// other heading leaves "type" out of the body in the same way.
				String type = null;
				if(tv_title.getText().toString().equals("寻物启事")){
					type="1";
				}else if(tv_title.getText().toString().equals("招领启事")){
					type="0";
				}
				data.put("type", type);
				//开启线程发送异步POST请求
				new HttpClientThread(AddHelperDetailActivity.this, handler, url, data, 1).start();
				
			} catch (JSONException e) {
				Utils.showToast(getApplicationContext(), "服务器才错误！");
			}
		}
		/**
		 * Created as a field during activity construction, so it runs on the main thread and can
		 * show toasts and call finish. Only what == 1, the number given to the thread, is handled,
		 * and an empty result string is treated as a network failure.
		 */
		private Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					String result = msg.obj.toString();
					if (result.equals("")) {
						Utils.showToast(
								getApplicationContext(),
								"加载失败，请检查网络连接...");
					} else {
						getJson(result);
					}
					break;
				default:
					break;
				}
			}
		};
		/** 验证手机格式 */
		public boolean isMobileNO(CharSequence mobiles) {
			// Requires 11 digits in total, with 1 first and 3 to 9 second: "13800000000" matches,
			// "12800000000" fails on its second digit, and a 10-digit string fails at $.
			Pattern p = Pattern.compile("^1[3-9]\\d{9}$");
			Matcher m = p.matcher(mobiles);
			return m.matches();
		}

}
