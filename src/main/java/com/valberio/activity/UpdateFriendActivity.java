/*
 * Lets the user edit a relative's name and relation and submit the change. initView takes the
 * Relatives object from the "friend" intent extra and wires the finish button to update. update
 * posts the relative's id plus the trimmed field text through HttpPostThread with request code 1.
 * The reply comes back to handler, which shows a network toast for an empty string and otherwise
 * hands it to getJson. getJson decides only on the "status" field: "ok" opens RelativesActivity
 * and closes this screen, and anything else asks the user to retry.
 */
package com.valberio.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.JsonReader;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.valberio.bean.Relatives;
import com.valberio.thread.HttpPostThread;
import com.valberio.util.Utils;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

public class UpdateFriendActivity extends Activity {

	private EditText et_name,et_relation;
	private TextView tv_finish;
	/**
	 * Set once in initView from the intent; update calls getId on it, so the launching screen must
	 * pass a "friend" extra.
	 */
	private Relatives relatives;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_updatefriend);
		back();
		initView();
	}
	
	
	public void initView(){
		relatives = (Relatives)getIntent().getSerializableExtra("friend");
		et_name = (EditText)findViewById(R.id.et_name);
		et_relation = (EditText)findViewById(R.id.et_relation);
		tv_finish = (TextView)findViewById(R.id.tv_finish);
		
		tv_finish.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				update();
				
			}
		});
		
		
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

	/**
	 * Built while the activity is constructed on the main thread, so handleMessage runs there and
	 * can show toasts and start activities.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if(msg.what==1){
			String result = msg.obj.toString();
			if (result.equals("")) {

				Utils.showToast(getApplicationContext(), "加载失败，请检查网络状态...");

			} else {

				getJson(result);
			}
		}
		};
	};
	
	// 按 result、status 的顺序读取返回字段
	public void getJson(String result) {
		try {
			JsonReader reader = new JsonReader(new StringReader(result));
			reader.beginObject();
			while (reader.hasNext()) {

				if ("result".equals(reader.nextName())) {
					reader.beginObject();
					while (reader.hasNext()) {
						if ("resCode".equals(reader.nextName())) {
							// resCode and errMsg are only printed; success is judged from status
							// alone.
							System.out.println(reader.nextString());

						}
						if ("errMsg".equals(reader.nextName())) {
							System.out.println(reader.nextString());
						}
					}
					reader.endObject();
				}
				if ("status".equals(reader.nextName())) {
					if ("ok".equals(reader.nextString())) {
						Utils.showToast(getApplicationContext(), "修改成功！");
						Intent intent = new Intent(this,
								RelativesActivity.class);
						startActivity(intent);
						finish();

					} else {
						Utils.showToast(getApplicationContext(), "修改失败！请重试");
					}

					
				}

			}
			reader.endObject();
			reader.close();
		} catch (NumberFormatException | Resources.NotFoundException | IOException e) {
			Utils.showToast(getApplicationContext(), "服务器错误");
		}
	
	}
	
	public void update(){
		String url = "http://api.training-service.example:7777/friend/update";
		Map<String, String> map = new HashMap<String, String>();
		map.put("friendid", relatives.getId());
		map.put("name", et_name.getText().toString().trim());
		map.put("relation", et_relation.getText().toString().trim());
		// Code 1 is the msg.what value the handler checks for.
		new HttpPostThread(this,handler,1, map, url).start();
	}
	
}
