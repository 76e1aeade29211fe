/*
 * Offers the two notice kinds as buttons, and each one opens AddHelperDetailActivity with its own
 * label as the "title" extra. The detail form shows that label as its heading and maps it to a
 * type code when it sends. These handlers do not finish the screen, so it stays open behind the
 * form.
 */
package com.valberio.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

public class AddHelperActivity extends Activity {

	private Button btn_xun;
	private Button btn_zhao;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addhelper);

		// 添加返回一页面
		back();

		initView();
	}

	private void back() {
		ImageView iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	public void initView() {
		btn_xun = (Button) findViewById(R.id.btn_xun);
		btn_zhao = (Button) findViewById(R.id.btn_zhao);

		btn_xun.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AddHelperActivity.this,
						AddHelperDetailActivity.class);
				// The button text itself is the payload, so the layout labels must match the
				// strings AddHelperDetailActivity compares when it builds the "type" field.
				intent.putExtra("title",btn_xun.getText().toString());
				startActivity(intent);

			}
		});

		btn_zhao.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AddHelperActivity.this,
						AddHelperDetailActivity.class);
				intent.putExtra("title", btn_zhao.getText().toString());
				startActivity(intent);
			}
		});
	}
}
