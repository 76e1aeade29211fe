/*
 * Switches between two fragments, a list and a release form, in one container driven by a radio
 * group, and opens AddHelperActivity from a text button. showFragment builds one transaction that
 * hides every fragment already created, then shows or adds the requested one under the tag list or
 * release. As a result, each fragment is created at most once and keeps its state while hidden.
 * onCreate first looks up those tags in the FragmentManager, so that after recreation the restored
 * fragments are reused.
 */
package com.valberio.activity;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.valberio.fragment.HelperListFragment;
import com.valberio.fragment.ReleaseFragment;

/** 帮助页面 */

public class HelperActivity extends Activity {

	private RadioGroup rg_choose;
	private RadioButton rb_choose;
	/**
	 * Text of the checked radio button; the switch depends on this label, not on the button id.
	 */
	private String choose;
	private TextView tv_addHelper;
	private HelperListFragment helperListFragment;
	private ReleaseFragment releaseFragment;
	private FragmentManager fm;
	private LinearLayout ll_helperFragment;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_helper);
		back();
		rg_choose = (RadioGroup) findViewById(R.id.rg_helperChoose);// 选择
		rb_choose = (RadioButton) findViewById(rg_choose
				.getCheckedRadioButtonId());// 实例化
		fm = getFragmentManager();
		// 重建时取回系统已恢复的Fragment，不再另加一份
		helperListFragment = (HelperListFragment) fm.findFragmentByTag("list");
		releaseFragment = (ReleaseFragment) fm.findFragmentByTag("release");
		tv_addHelper = (TextView) findViewById(R.id.tv_addHelper);
		// Shows the list fragment before the listeners are set; setListenerForView calls
		// showFragment(1) again, which then only hides and re-shows the same fragment.
		showFragment(1);
		setListenerForView();
		tv_addHelper.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(HelperActivity.this,
						AddHelperActivity.class);
				HelperActivity.this.startActivity(intent);
			}
		});

	}

	private void back() { // 返回键事件
		ImageView iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				HelperActivity.this.finish();
			}
		});
	}

	/** RadioGroup选择切换Fragment监听事件 */
	private void setListenerForView() {
		rb_choose = (RadioButton) findViewById(rg_choose
				.getCheckedRadioButtonId());
		choose = rb_choose.getText().toString();
		showFragment(1);
		rg_choose
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						rb_choose = (RadioButton) findViewById(rg_choose
								.getCheckedRadioButtonId());
						choose = rb_choose.getText().toString();

						// Any label other than this one selects the release fragment.
						if (choose.equals("附近动态")) {
							showFragment(1);
						} else {
							showFragment(2);
						}
					}
				});
	}

	/** 切换显示Fragment */
	private void showFragment(int index) {
		FragmentTransaction ft = fm.beginTransaction();
		// Hiding everything first means only the fragment chosen below is visible after commit.
		hideFragments(ft);
		switch (index) {
		case 1:
			/*
			 * 如果Fragment1为空，则创建，防止多次加载
			 */
			if (helperListFragment != null) {
				ft.show(helperListFragment);
			} else {
				helperListFragment = new HelperListFragment();
				// The tag must match the lookup in onCreate, so that a recreated activity finds
				// this fragment instead of adding a second one.
				ft.add(R.id.helperFragment, helperListFragment, "list");
			}
			break;
		case 2:
			/*
			 * 如果Fragment2为空，则创建，防止多次加载
			 */
			if (releaseFragment != null) {
				ft.show(releaseFragment);
			} else {
				releaseFragment = new ReleaseFragment();
				ft.add(R.id.helperFragment, releaseFragment, "release");
			}
			break;
		}
		// commit schedules the transaction to run on the main thread instead of applying it at
		// once.
		ft.commit();
	}

	/**
	 * The null checks let this run before either fragment has been created.
	 */
	public void hideFragments(FragmentTransaction ft) {
		if (helperListFragment != null) {
			ft.hide(helperListFragment);
		}
		if (releaseFragment != null) {
			ft.hide(releaseFragment);
		}

	}

}
