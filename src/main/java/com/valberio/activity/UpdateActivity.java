/*
 * Edit screen for the user's profile fields. initView fills the text views from shared preferences
 * and routes all taps to onClick. A tap opens a text-input dialog, or a date picker for the
 * birthday, and only changes what the view shows. commit sends the views' contents as JSON on
 * HttpClientThread, and the reply returns to handler with code 1. getJson parses the status and
 * the user, and next saves that user to preferences and opens PersonDataActivity only when status
 * is "ok". Local storage is therefore untouched until the server confirms.
 */
package com.valberio.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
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
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valberio.bean.User;
import com.valberio.thread.HttpClientThread;
import com.valberio.util.Utils;

import java.io.IOException;
import java.io.StringReader;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 编辑页面
 */
public class UpdateActivity extends Activity implements View.OnClickListener{

	private TextView tv_name;
	private TextView tv_sex;
	private TextView tv_born;
	private TextView tv_phone;
	private TextView tv_email;
	private TextView tv_idcard;
	private Button btn_commit;
	/**
	 * Filled by getJson from the reply; it stays unset when the reply's user is JSON null.
	 */
	private User user;
	/**
	 * Status text from the reply; next proceeds only when it is "ok".
	 */
	private String status;
	static final int DATE_DIALOG_ID = 0;
	/**
	 * The month is zero-based, as in Calendar and DatePicker; updateDisplay adds one for display.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;
	/**
	 * Holds the profile strings under keys name, sex, birthday, mobile, email, idcard and photo.
	 */
	public SharedPreferences sharedpreferences;
	
	private DatePickerDialog.OnDateSetListener mDateSetListener =
            new DatePickerDialog.OnDateSetListener() {
                public void onDateSet(DatePicker view, int year, 
                                      int monthOfYear, int dayOfMonth) {
                    mYear = year;
                    mMonth = monthOfYear;
                    mDay = dayOfMonth;
                    updateDisplay();
                }
            };
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				String result =  msg.obj.toString();
				// A failed request only shows a toast; there is no retry, and the edited values
				// stay on screen.
				if(result.equals("")) {
					Utils.showToast(getApplicationContext(), "加载失败，请检查网络状态...");
				} else {
					getJson(result);
				}
			}
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update);
		initView();
	}
	
	private void back() {
		ImageView iv_back = (ImageView)findViewById(R.id.iv_back);
		iv_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				finish();
			}
		});
	}

	private void initView() {
		back();
		sharedpreferences = getSharedPreferences("miaoyi",MODE_PRIVATE);
		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_sex = (TextView) findViewById(R.id.tv_sex);
		tv_born = (TextView) findViewById(R.id.tv_born);
		tv_phone = (TextView) findViewById(R.id.tv_phone);
		tv_email = (TextView) findViewById(R.id.tv_email);
		tv_idcard = (TextView) findViewById(R.id.tv_idcard);
		btn_commit = (Button) findViewById(R.id.btn_commit);
		// getString defaults to null for missing keys, and TextView shows null as empty text.
		tv_name.setText(sharedpreferences.getString("name", null));
		tv_sex.setText(sharedpreferences.getString("sex", null));
		tv_born.setText(sharedpreferences.getString("birthday", null));
		tv_phone.setText(sharedpreferences.getString("mobile", null));
		tv_email.setText(sharedpreferences.getString("email", null));
		tv_idcard.setText(sharedpreferences.getString("idcard", null));
		tv_name.setOnClickListener(this);
		tv_sex.setOnClickListener(this);
		tv_email.setOnClickListener(this);
		tv_idcard.setOnClickListener(this);
		tv_phone.setOnClickListener(this);
		tv_born.setOnClickListener(this);
		btn_commit.setOnClickListener(this);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_name:
			alert("用户名",tv_name);
			break;
		case R.id.tv_born:
			// The picker is seeded with today's date, not with the birthday currently shown.
			final Calendar c = Calendar.getInstance();
	        mYear = c.get(Calendar.YEAR);
	        mMonth = c.get(Calendar.MONTH);
	        mDay = c.get(Calendar.DAY_OF_MONTH);
			showDialog(DATE_DIALOG_ID);// 选定日期后由mDateSetListener显示
			break;
		case R.id.tv_sex:
			alert("性别",tv_sex);
			break;
		case R.id.tv_email:
			alert("电子邮箱",tv_email);
			break;
		case R.id.tv_idcard:
			alert("身份证号",tv_idcard);
			break;
		case R.id.tv_phone:
			alert("手机号",tv_phone);
			break;
		case R.id.btn_commit:
			commit();
			break;
		default:
			break;
		}	
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
        switch (id) {
        case DATE_DIALOG_ID:
            dialog = new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);
            break;
        default:
            dialog = null;
            break;
        }
        return dialog;
	}
	private void updateDisplay() {
		// Formats the date without zero padding and with a trailing space; e.g. 5 March 1990
		// (mMonth 2) becomes "1990-3-5 ". commit sends this text as the birthday.
		tv_born.setText(
			new StringBuilder()
					.append(mYear).append("-")
					.append(mMonth+1).append("-")
    				.append(mDay).append(" "));
	}
	
	/**
	 * Shows an input dialog for one field. Confirming copies the typed text into tv, so empty
	 * input clears the field, and cancelling leaves tv unchanged.
	 */
	public void alert(final String title,final TextView tv) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("请输入" + title);
		final View view = getLayoutInflater().inflate(R.layout.editext,null);
		builder.setView(view);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
				tv_title.setText(title);
				EditText et_print = (EditText) view.findViewById(R.id.et_print);
				String printResult = et_print.getText().toString();
				tv.setText(printResult);
			}
		});
		builder.setNegativeButton("取消", null);
		builder.show();
	}
	/**
	 * Reads "result", "status" and "user" from the reply. Each check consumes the next name, so
	 * the user object's keys must arrive in exactly the listed order, one of each. A JSON null
	 * user is skipped and the loop continues with the next name.
	 */
	private void getJson(String result) {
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
					status = reader.nextString();
				}
				if ("user".equals(reader.nextName())) {
					if (reader.peek() == JsonToken.NULL) {
						reader.skipValue();
						continue;
					}
					reader.beginObject();
					user = new User();
					while (reader.hasNext()) {
						if ("id".equals(reader.nextName())) {
							reader.skipValue();
						}
						if ("name".equals(reader.nextName())) {
							user.setName(reader.nextString());
						}
						if ("loginid".equals(reader.nextName())) {
							reader.skipValue();
						}
						if ("idcard".equals(reader.nextName())) {
							if (reader.peek() == JsonToken.NULL) {
								reader.skipValue();
							} else {
								user.setIdcard(reader.nextString());
							}
						}
						if ("mobile".equals(reader.nextName())) {
							user.setMobile(reader.nextString());
						}
						if ("gender".equals(reader.nextName())) {
							// Gender arrives as a number; next turns 1 into the male label and any
							// other value into the female label.
							user.setGender(reader.nextInt());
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
							reader.skipValue();
						}
						if ("jpushRegID".equals(reader.nextName())) {
							reader.skipValue();
						}
						if ("deviceType".equals(reader.nextName())) {
							reader.skipValue();
						}
					}
					reader.endObject();
				}
			}
			reader.endObject();
			reader.close();
			// Runs after any parse that completes; next decides from status whether to save.
			next();
		} catch (NumberFormatException | Resources.NotFoundException | IOException e) {
			Utils.showToast(getApplicationContext(), "服务器错误");
		}
	}
	
	/**
	 * 判断修改
	 */
	public void next() {
		if("ok".equals(status)) {
			// The user fields are persisted as the displayed strings, with gender converted back
			// to the label that tv_sex shows.
			sharedpreferences = getSharedPreferences("miaoyi",MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedpreferences.edit();
			editor.putString("name", user.getName());
			editor.putString("idcard", user.getIdcard());
			editor.putString("mobile", user.getMobile());
			String sex;
			if(user.getGender()==1){
				 sex = "男";
			}else{
				 sex = "女";
			}
			editor.putString("sex",sex);
			editor.putString("birthday", user.getBirthday());
			editor.putString("email", user.getEmail());
			editor.putString("photo", user.getPhoto());
			// commit writes synchronously, so PersonDataActivity reads the new values when it
			// starts.
			editor.commit();
			Intent intent = new Intent(this,PersonDataActivity.class);
			startActivity(intent);
			// Closing this screen keeps the back button from returning to the edit form.
			finish();
		}	else {
			Toast.makeText(getApplicationContext(), "服务器或网络出错！", 3000).show();
		}
	}
	
	public void commit() {
		// Stays -1 when the sex text matches neither label; the male label maps to 1 and the
		// female label to 2.
		int gender = -1;
		try {
			if("男".equals(tv_sex.getText().toString())) gender = 1;
			if("女".equals(tv_sex.getText().toString())) gender = 2;
			String url = "http://ios.fitapp.example:7777/user/changeInfo";
			JSONObject data = new JSONObject();
			data.put("birthday", tv_born.getText().toString());
			data.put("gender", gender);
			data.put("idcard", tv_idcard.getText().toString());
			// Putting null removes the key in JSONObject, so no intro field is sent.
			data.put("intro",null);
			data.put("mobile", tv_phone.getText().toString());
			data.put("name", tv_name.getText().toString());
			data.put("email", tv_email.getText().toString());
			// Request code 1 makes the reply reach the handler's branch.
			new HttpClientThread(getApplicationContext(),handler,url,data,1).start();
		} catch (JSONException e) {
			Utils.showToast(getApplicationContext(), "服务器错误");
		}
	}
}
