/*
 * Fills a form for a new record, optionally with one picked image. btn_image picks an image, which
 * onActivityResult copies to a cache file and previews. btn_commit checks the title and then sends
 * the form through HttpClientThread with what 1. handler parses each reply; after a successful
 * create with an image, it uploads the file to the new record id with what 2. A successful final
 * reply shows success and finishes. image, resCode and recordId carry state between these steps.
 */
package com.valberio.activity.addimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.JsonReader;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.valberio.activity.R;
import com.valberio.thread.HttpClientThread;
import com.valberio.thread.UploadThread;
import com.valberio.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;

/**
 * 创建病历：填写病历信息，选择一张图片，先创建病历，再把图片上传到新病历
 */
public class CreateBingLiActivity extends Activity implements View.OnClickListener {
	/**
	 * Request code that onActivityResult matches to recognise the image pick.
	 */
	private static final int PICK_IMAGE = 1;
	private EditText et_title, et_patient, et_birthday, et_blood, et_contact, et_description;
	private RadioGroup rg_sex;
	private ImageView iv_image;
	/**
	 * Null until a pick is copied successfully; it decides whether the upload step follows a
	 * successful create.
	 */
	private File image;
	/**
	 * resCode is refilled from each reply; recordId keeps the id from the create reply for the
	 * upload URL.
	 */
	private String resCode, recordId;

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			String result = msg.obj.toString();
			// An empty reply ends the flow with a toast; nothing is retried, and the user can
			// press commit again.
			if (result.equals("")) {
				Utils.showToast(getApplicationContext(), "加载失败，请检查网络状态...");
				return;
			}
			getJson(result);
			// A parse failure leaves resCode null, so malformed JSON also lands in the failure
			// toast.
			if (!"200".equals(resCode)) {
				Utils.showToast(getApplicationContext(), "病历提交失败！");
			} else if (msg.what == 1 && image != null) {
				// recordId is the top-level "id" that getJson read from the create reply.
				String url = "http://api.example:7777/illness/history/upload?id=" + recordId;
				new UploadThread(CreateBingLiActivity.this, handler, image, url, 2).start();
			} else {
				Utils.showToast(getApplicationContext(), "病历创建成功！");
				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_createbingli);
		back();
		initView();
	}

	private void back() {
		ImageView iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void initView() {
		et_title = (EditText) findViewById(R.id.et_title);
		et_patient = (EditText) findViewById(R.id.et_patient);
		et_birthday = (EditText) findViewById(R.id.et_birthday);
		et_blood = (EditText) findViewById(R.id.et_blood);
		et_contact = (EditText) findViewById(R.id.et_contact);
		et_description = (EditText) findViewById(R.id.et_description);
		rg_sex = (RadioGroup) findViewById(R.id.rg_sex);
		iv_image = (ImageView) findViewById(R.id.iv_image);
		findViewById(R.id.btn_image).setOnClickListener(this);
		findViewById(R.id.btn_commit).setOnClickListener(this);
	}

	public void onClick(View v) {
		if (v.getId() == R.id.btn_image) {
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setType("image/*");
			startActivityForResult(intent, PICK_IMAGE);
		} else if (TextUtils.isEmpty(et_title.getText().toString())) {
			Utils.showToast(getApplicationContext(), "请填写病历标题！");
		} else {
			commit();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick or another request code returns here and leaves any earlier image and
		// preview unchanged.
		if (requestCode != PICK_IMAGE || resultCode != RESULT_OK || data == null) {
			return;
		}
		Uri uri = data.getData();
		try {
			InputStream in = getContentResolver().openInputStream(uri);
			// The fixed file name means each new pick overwrites the previous copy, so at most one
			// image is kept.
			File file = new File(getCacheDir(), "bingli.jpg");
			OutputStream out = new FileOutputStream(file);
			// Copies the picked content in 4 KB chunks until read returns -1 at end of stream.
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			in.close();
			out.close();
			// Set only after the copy finishes, so a failed copy leaves image as it was.
			image = file;
			iv_image.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
		} catch (IOException e) {
			Utils.showToast(getApplicationContext(), "图片读取失败！");
		}
	}

	private void commit() {
		RadioButton rb_sex = (RadioButton) findViewById(rg_sex.getCheckedRadioButtonId());
		try {
			JSONObject data = new JSONObject();
			data.put("title", et_title.getText().toString());
			data.put("patient", et_patient.getText().toString());
			// Gender is sent as "1" when the checked button's text is 男, and "2" for any other
			// text.
			data.put("gender", "男".equals(rb_sex.getText().toString()) ? "1" : "2");
			data.put("birthday", et_birthday.getText().toString());
			data.put("blood", et_blood.getText().toString());
			data.put("contact", et_contact.getText().toString());
			data.put("description", et_description.getText().toString());
			// what 1 marks this reply as the create step in handler.
			new HttpClientThread(this, handler, "http://api.example:7777/illness/history/create", data, 1).start();
		} catch (JSONException e) {
			Utils.showToast(getApplicationContext(), "服务器错误");
		}
	}

	// 读取resCode和新病历的id，其余字段跳过
	private void getJson(String result) {
		// Clearing first stops a 200 from the create reply from making a later failed or
		// unreadable upload reply count as success.
		resCode = null;
		try {
			JsonReader reader = new JsonReader(new StringReader(result));
			reader.beginObject();
			while (reader.hasNext()) {
				String name = reader.nextName();
				if ("result".equals(name)) {
					reader.beginObject();
					while (reader.hasNext()) {
						if ("resCode".equals(reader.nextName())) {
							resCode = reader.nextString();
						} else {
							reader.skipValue();
						}
					}
					reader.endObject();
				} else if ("id".equals(name)) {
					// nextString also returns a bare numeric id as text, so the upload URL gets
					// the same digits either way.
					recordId = reader.nextString();
				} else {
					reader.skipValue();
				}
			}
			reader.endObject();
			reader.close();
		} catch (IOException e) {
			resCode = null;
		}
	}
}
