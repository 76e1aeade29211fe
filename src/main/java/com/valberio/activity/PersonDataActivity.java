/*
 * Shows the stored profile from the private preferences file "miaoyi" and loads the head photo
 * from its URL when one is stored. onCreate wires the back button and then fills every field once.
 * The edit link starts UpdateActivity and finishes this screen, so fresh values appear only when a
 * new instance is created.
 */
package com.valberio.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * 个人资料界面：显示保存的个人信息，编辑进入修改界面
 */
public class PersonDataActivity extends Activity {
	/**
	 * Assigned in initView and null until onCreate has run.
	 */
	public SharedPreferences sharedpreferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_persondata);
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
		// A missing key yields null, and TextView shows a null text as empty, so an absent field
		// shows as a blank line.
		sharedpreferences = getSharedPreferences("miaoyi", Context.MODE_PRIVATE);
		((TextView) findViewById(R.id.tv_name)).setText(sharedpreferences.getString("name", null));
		((TextView) findViewById(R.id.tv_sex)).setText(sharedpreferences.getString("sex", null));
		((TextView) findViewById(R.id.tv_born)).setText(sharedpreferences.getString("birthday", null));
		((TextView) findViewById(R.id.tv_phone)).setText(sharedpreferences.getString("mobile", null));
		((TextView) findViewById(R.id.tv_email)).setText(sharedpreferences.getString("email", null));
		((TextView) findViewById(R.id.tv_idcard)).setText(sharedpreferences.getString("idcard", null));
		CircleImageView civ_head = (CircleImageView) findViewById(R.id.civ_head);
		String url = sharedpreferences.getString("photo", null);
		// With no stored photo the view keeps whatever image the layout gives it. With one,
		// userphoto shows while loading and on failure, and the download is kept in the disk
		// cache.
		if (url != null) {
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.userphoto).showImageOnFail(R.drawable.userphoto)
					.cacheOnDisk(true).build();
			// ImageLoader is a shared singleton that must be initialised before displayImage is
			// used, so init runs right before the first display.
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
			ImageLoader.getInstance().displayImage(url, civ_head, options);
		}
		// 修改完成后UpdateActivity会重新打开本界面
		findViewById(R.id.tv_update).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(PersonDataActivity.this, UpdateActivity.class));
				// Finishing removes this screen from the back stack, so Back from the edit screen
				// does not return to the old values.
				finish();
			}
		});
	}
}
