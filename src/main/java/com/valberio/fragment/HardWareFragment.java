/*
 * Hosts two child screens in R.id.ll_hardwareFragment and switches between them with the rg_choose
 * radio group. It also offers a popup menu anchored to ll_list. showFragment hides whichever
 * children exist, then shows the chosen one or adds it if it is new, all in one transaction. Each
 * child is therefore created at most once and kept alive while hidden. Both popup buttons read the
 * "id" stored in the "miaoyi" preferences: 0 sends the user to LoginActivity, and any other value
 * opens the hardware list or input list activity. All setup happens in onActivityCreated, since
 * views are found through the activity.
 */
package com.valberio.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.valberio.activity.HardWareListActivity;
import com.valberio.activity.InputListActivtiy;
import com.valberio.activity.LoginActivity;
import com.valberio.activity.R;

public class HardWareFragment extends Fragment {
	private View view;
	/**
	 * Set in onCreateView; showFragment depends on it. It is the activity's fragment manager, not
	 * a child manager.
	 */
	private FragmentManager fm;
	private HardWareListFragment hardWareListFragment;
	private HardWareInputFragment hardWareInputFragment;
	public SharedPreferences sharedpreferences;
	private Button btn_hardware, btn_input;
	private RadioButton rb_choose;
	private RadioGroup rg_choose;
	private String choose;
	private PopupWindow mPopWindow;
	private View mPopWindowView;
	private LinearLayout ll_list;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.activity_hardware, container, false);
		fm = getFragmentManager();
		return view;
	}
	
	/**
	 * Index 1 selects the list child and index 2 the input child. Any other index only hides both
	 * and commits.
	 */
	private void showFragment(int index) {
		FragmentTransaction ft = fm.beginTransaction();
		// Hiding first keeps at most one child visible after the commit.
		hideFragments(ft);
		switch (index) {
		case 1:
			if (hardWareListFragment != null) {
				ft.show(hardWareListFragment);
			} else {
				hardWareListFragment = new HardWareListFragment();
				ft.add(R.id.ll_hardwareFragment, hardWareListFragment);
			}
			break;

		case 2:
			if (hardWareInputFragment != null) {
				ft.show(hardWareInputFragment);
			} else {
				hardWareInputFragment = new HardWareInputFragment();
				ft.add(R.id.ll_hardwareFragment, hardWareInputFragment);
			}
			break;
		}
		ft.commit();
	}
	
	private void showPopupMenu(View v) {
		// Each tap inflates a new popup view and builds a new window, so button listeners are
		// attached to the new view every time.
		mPopWindowView = getActivity().getLayoutInflater().inflate(R.layout.pop_window_layout, null);
		// Width 250 and height 200 in pixels; true makes the popup focusable.
		mPopWindow = new PopupWindow(mPopWindowView, 250, 200, true);
		// A background drawable is set together with outside-touchable, so a touch outside the
		// popup can dismiss it.
		mPopWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mPopWindow.setOutsideTouchable(true);
		mPopWindow.showAsDropDown(v);
		btn_hardware = (Button) mPopWindowView.findViewById(R.id.btn_hardware);
		btn_input = (Button) mPopWindowView.findViewById(R.id.btn_input);

		btn_hardware.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The default 0 stands for "no logged-in user"; any stored non-zero id counts as
				// logged in.
				if (sharedpreferences.getInt("id", 0) == 0) {
					Toast.makeText(getActivity(), "您还没有登录，请先登录！", 1000).show();
					Intent intent = new Intent(getActivity(), LoginActivity.class);
					startActivity(intent);
				} else {
					Intent intent = new Intent(getActivity(), HardWareListActivity.class);
					startActivity(intent);
				}
			}
		});

		btn_input.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (sharedpreferences.getInt("id", 0) == 0) {
					Toast.makeText(getActivity(), "您还没有登录，请先登录！", 1000).show();
					Intent intent = new Intent(getActivity(), LoginActivity.class);
					startActivity(intent);
				} else {
					Intent intent = new Intent(getActivity(), InputListActivtiy.class);
					startActivity(intent);
				}
			}
		});

	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The preferences file "miaoyi" holds the login "id" that both popup buttons check.
		sharedpreferences = getActivity().getSharedPreferences("miaoyi", Context.MODE_PRIVATE);
		rg_choose = (RadioGroup) getActivity().findViewById(R.id.rg_choose);
		rb_choose = (RadioButton) getActivity().findViewById(rg_choose.getCheckedRadioButtonId());
		ll_list = (LinearLayout) getActivity().findViewById(R.id.ll_list);
		ll_list.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The popup drops down below ll_list itself.
				showPopupMenu(ll_list);
			}
		});
		setListenerForView();
		
	}

	@Override
	public void onStart() {
		super.onStart();
	}
	
	private void setListenerForView() {
		rb_choose = (RadioButton) getActivity().findViewById(rg_choose.getCheckedRadioButtonId());
		choose = rb_choose.getText().toString();
		// The first screen is always the list child, whatever radio button is checked at start.
		showFragment(1);//第一次进来显示绑定硬件列表
		
		rg_choose.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				rb_choose = (RadioButton) getActivity().findViewById(rg_choose.getCheckedRadioButtonId());
				choose = rb_choose.getText().toString();
				// Only the label "绑定硬件" selects the list child; any other checked label selects
				// the input child.
				if (choose.equals("绑定硬件")) {
					showFragment(1);
				} else {
					showFragment(2);
				}
			}
		});
	}
	
	/**
	 * Only children that have already been created are hidden; a null reference is skipped, so
	 * calling this before any add is harmless.
	 */
	public void hideFragments(FragmentTransaction ft) {
		if (hardWareListFragment != null) {
			ft.hide(hardWareListFragment);
		}
		if (hardWareInputFragment != null) {
			ft.hide(hardWareInputFragment);
		}
	}
}
