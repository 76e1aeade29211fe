package com.valberio.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valberio.activity.R;

/**
 * 自定义对话框：显示给定的内容，确定和取消按钮交给监听器处理
 */
public class MyDialog extends Dialog implements View.OnClickListener {
	private MyDialogListener listener;
	private String content;

	public interface MyDialogListener {
		void onClick(View view);
	}

	public MyDialog(Context context, int theme, MyDialogListener listener, String content) {
		super(context, theme);
		this.listener = listener;
		this.content = content;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog);
		((TextView) findViewById(R.id.tv_content)).setText(content);
		((Button) findViewById(R.id.btn_ok)).setOnClickListener(this);
		((Button) findViewById(R.id.btn_cancle)).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		listener.onClick(v);
	}
}
