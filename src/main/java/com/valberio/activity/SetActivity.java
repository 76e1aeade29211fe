/*
 * Settings screen: back closes it, and one click handler switches on the view id to open either
 * the password change screen or the disclaimer screen.
 */
package com.valberio.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 设置界面：修改密码、免责声明
 */
public class SetActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set);
		back();
		((TextView) findViewById(R.id.tv_updatepwd)).setOnClickListener(this);
		((TextView) findViewById(R.id.tv_shengming)).setOnClickListener(this);
	}

	private void back() {
		ImageView iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	public void onClick(View v) {
		// Only the two registered ids act here; a click from any other view falls through and does
		// nothing.
		switch (v.getId()) {
		case R.id.tv_updatepwd:
			startActivity(new Intent(this, UpdatePwdActivity.class));
			break;
		case R.id.tv_shengming:
			startActivity(new Intent(this, ShengMingActivity.class));
			break;
		}
	}
}
