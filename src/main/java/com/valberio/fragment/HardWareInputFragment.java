/*
 * Shows five buttons, one per record type fetched from the server, and opens a recording screen
 * for the tapped type. initView runs from onActivityCreated. It reads the "miaoyi" preferences,
 * binds the buttons and calls getData, which starts an HTTP thread that reports to handler.
 * handler passes a non-empty body to getJson, which appends id/name pairs to list and labels the
 * buttons in list order. onClick maps each button's position to the same index in list to pick the
 * type id. intentChoose chooses the target activity from the button's label.
 */
package com.valberio.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.JsonReader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.valberio.activity.LoginActivity;
import com.valberio.activity.R;
import com.valberio.activity.XueTangActivity;
import com.valberio.activity.XueYaActivity;
import com.valberio.activity.XueYangActivity;
import com.valberio.bean.UserRecordType;
import com.valberio.thread.HttpURLConnectionThread;
import com.valberio.util.Utils;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public class HardWareInputFragment extends Fragment implements
		View.OnClickListener {
	private Button btn_one, btn_two, btn_three, btn_four, btn_five;
	public SharedPreferences sharedpreferences;
	private String text;
	private UserRecordType type;
	/**
	 * Filled only by getJson. Indexes 0 to 4 line up with btn_one to btn_five. Entries are
	 * appended and never cleared in this class.
	 */
	private List<UserRecordType> list = new ArrayList<UserRecordType>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_hardware_input,
				container, false);
		return view;
	}

	public void initView() {
		sharedpreferences = getActivity().getSharedPreferences("miaoyi",
				Context.MODE_PRIVATE);
		btn_one = (Button) getActivity().findViewById(R.id.btn_one);
		btn_two = (Button) getActivity().findViewById(R.id.btn_two);
		btn_three = (Button) getActivity().findViewById(R.id.btn_three);
		btn_four = (Button) getActivity().findViewById(R.id.btn_four);
		btn_five = (Button) getActivity().findViewById(R.id.btn_five);
		btn_one.setOnClickListener(this);
		btn_two.setOnClickListener(this);
		btn_three.setOnClickListener(this);
		btn_four.setOnClickListener(this);
		btn_five.setOnClickListener(this);
		getData();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initView();
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		// A logged-in user with no types loaded gets a toast and nothing opens. A logged-out user
		// passes this check and reaches the login redirect in each case.
		if (list.isEmpty() && sharedpreferences.getInt("id", 0) != 0) {// 类型还没有取到
			Utils.showToast(getActivity(), "加载失败，请检查网络状态...");
			return;
		}
		switch (v.getId()) {
		case R.id.btn_one:
			if (sharedpreferences.getInt("id", 0) == 0) {
				Toast.makeText(getActivity(), "您还没有登录，请先登录！", 1000).show();
				intent = new Intent(getActivity(), LoginActivity.class);
				startActivity(intent);
			} else {
				text = btn_one.getText().toString();
				// intentChoose reads the text field set on the line above, so the label must be
				// stored first.
				intent = intentChoose();
				// The button's position picks the type: btn_one sends list.get(0).getId(),
				// btn_five sends list.get(4).getId().
				intent.putExtra("id", list.get(0).getId());
				getActivity().startActivity(intent);
			}
			break;
		case R.id.btn_two:
			if (sharedpreferences.getInt("id", 0) == 0) {
				Toast.makeText(getActivity(), "您还没有登录，请先登录！", 1000).show();
				intent = new Intent(getActivity(), LoginActivity.class);
				startActivity(intent);
			} else {
				text = btn_two.getText().toString();
				intent = intentChoose();
				intent.putExtra("id", list.get(1).getId());
				getActivity().startActivity(intent);
			}
			break;
		case R.id.btn_three:
			if (sharedpreferences.getInt("id", 0) == 0) {
				Toast.makeText(getActivity(), "您还没有登录，请先登录！", 1000).show();
				intent = new Intent(getActivity(), LoginActivity.class);
				startActivity(intent);
			} else {
				text = btn_three.getText().toString();
				intent = intentChoose();
				intent.putExtra("id", list.get(2).getId());
				getActivity().startActivity(intent);
			}
			break;
		case R.id.btn_four:
			if (sharedpreferences.getInt("id", 0) == 0) {
				Toast.makeText(getActivity(), "您还没有登录，请先登录！", 1000).show();
				intent = new Intent(getActivity(), LoginActivity.class);
				startActivity(intent);
			} else {
				text = btn_four.getText().toString();
				intent = intentChoose();
				intent.putExtra("id", list.get(3).getId());
				getActivity().startActivity(intent);
			}
			break;
		case R.id.btn_five:
			if (sharedpreferences.getInt("id", 0) == 0) {
				Toast.makeText(getActivity(), "您还没有登录，请先登录！", 1000).show();
				intent = new Intent(getActivity(), LoginActivity.class);
				startActivity(intent);
			} else {
				text = btn_five.getText().toString();
				intent = intentChoose();
				intent.putExtra("id", list.get(4).getId());
				getActivity().startActivity(intent);
			}
			break;
		}
	}

	/**
	 * "血糖", "尿酸" and "胆固醇" open XueTangActivity, "血氧" opens XueYangActivity and "血压" opens
	 * XueYaActivity. Each puts the label under "type". A label matching none of these returns
	 * null.
	 */
	public Intent intentChoose() {
		Intent intent = null;
		if (text.equals("血糖")) {
			intent = new Intent(getActivity(), XueTangActivity.class);
			intent.putExtra("type", text);
		} else if (text.equals("血氧")) {
			intent = new Intent(getActivity(), XueYangActivity.class);
			intent.putExtra("type", text);
		} else if (text.equals("尿酸")) {
			intent = new Intent(getActivity(), XueTangActivity.class);
			intent.putExtra("type", text);
		} else if (text.equals("胆固醇")) {
			intent = new Intent(getActivity(), XueTangActivity.class);
			intent.putExtra("type", text);
		} else if (text.equals("血压")) {
			intent = new Intent(getActivity(), XueYaActivity.class);
			intent.putExtra("type", text);
		}
		return intent;
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only messages with what == 1 are handled, matching the 1 passed in getData. An empty
			// body shows a toast instead of parsing.
			if (msg.what == 1) {
				String result = msg.obj.toString();
				if (result.equals("")) {
					Utils.showToast(getActivity(), "加载失败，请检查网络状态...");
				} else {
					getJson(result);
				}
			}
		}
	};

	private void getData() {
		String url = "http://api.sample.example:7777/userrecord/listtype";
		// The thread receives this fragment's handler, and its result comes back through
		// handleMessage.
		new HttpURLConnectionThread(getActivity(), handler, url, 1).start();
	}

	/**
	 * Names are read in a fixed order. The body must be an object whose "result" (holding
	 * "resCode" then "errMsg") is followed by "list", an array of objects with "id" and "name"
	 * fields.
	 */
	public void getJson(String result) {
		try {
			JsonReader reader = new JsonReader(new StringReader(result));
			reader.beginObject();
			while (reader.hasNext()) {
				if ("result".equals(reader.nextName())) {
					reader.beginObject();
					while (reader.hasNext()) {
						// Each pass reads two names in a row, so "resCode" must come right before
						// "errMsg".
						if (reader.nextName().equals("resCode")) {
							reader.skipValue();
						}
						if (reader.nextName().equals("errMsg")) {
							reader.skipValue();
						}
					}
					reader.endObject();
				}
				if (reader.nextName().equals("list")) {
					reader.beginArray();
					while (reader.hasNext()) {
						reader.beginObject();
						type = new UserRecordType();
						while (reader.hasNext()) {
							String name = reader.nextName();
							// nextString accepts numbers as well, so a numeric id is stored as its
							// text.
							String value = reader.nextString();
							if (name.equals("id")) {
								type.setId(value);
							} else if (name.equals("name")) {
								type.setName(value);
							}
						}
						reader.endObject();
						// Each parsed type is appended to list in server order, and that order
						// fixes which button gets which type.
						list.add(type);
					}
					reader.endArray();
				}
			}
			reader.endObject();
			reader.close();
			// Labels come from the first five entries, in the same order onClick uses for ids.
			btn_one.setText(list.get(0).getName());
			btn_two.setText(list.get(1).getName());
			btn_three.setText(list.get(2).getName());
			btn_four.setText(list.get(3).getName());
			btn_five.setText(list.get(4).getName());
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
