/*
 * Shows a home screen of icons and a round avatar, reloading the avatar from the URL stored under
 * "photo" in the "miaoyi" shared preferences each time the fragment starts or is shown or hidden.
 * The views are looked up on the host activity, not on the fragment's own inflated layout. For
 * that reason initView runs in onStart, and loadHead must follow it because it draws into civ_top.
 * Tapping the avatar toggles the sliding menu. Each other icon reads the stored "id" and opens the
 * login screen when it is 0 or absent, otherwise its own screen.
 */
package com.valberio.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.valberio.activity.CircleImageView;
import com.valberio.activity.HelperActivity;
import com.valberio.activity.LoginActivity;
import com.valberio.activity.R;
import com.valberio.activity.RecordActivity;
import com.valberio.activity.RelativesActivity;
import com.valberio.activity.SlidingMenu;
import com.valberio.activity.TrainActivity;
import com.valberio.activity.addimage.CreateBingLiActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class HomePageFragment extends Fragment implements View.OnClickListener {
	private View view;
	private CircleImageView civ_top;
	private ImageView iv_createBingLi, iv_train, iv_zhushou, iv_binglis, iv_relatives;
	private SlidingMenu sm;
	public SharedPreferences sharedpreferences;
	/**
	 * One shared loader instance, used for the avatar download in loadHead.
	 */
	private ImageLoader imageloader = ImageLoader.getInstance();// 下载图片的对象

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false so the fragment manager, not this call, adds the view to the
		// container.
		view = inflater
				.inflate(R.layout.activity_homepage, container, false);
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		initView();
		loadHead();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Runs both when the fragment is shown and when it is hidden, so a photo saved meanwhile
		// is picked up; it relies on civ_top having been set by an earlier onStart.
		loadHead();
	}

	public void loadHead() {
		sharedpreferences = this.getActivity().getSharedPreferences("miaoyi", Context.MODE_PRIVATE);
		// The value is null when no photo was ever saved, which selects the default drawable
		// below.
		String url = sharedpreferences.getString("photo", null);
		if (url != null) {
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.userphoto).showImageOnFail(R.drawable.userphoto)
					.cacheOnDisk(true)// 设置下载的图片是否缓存在SD卡中
					.build();
			// displayImage needs an initialized loader, so a default configuration built from the
			// activity is applied before each use.
			imageloader.init(ImageLoaderConfiguration.createDefault(this
					.getActivity()));
			// Loads asynchronously: userphoto is shown while loading and on failure, and the
			// download is cached on disk.
			imageloader.displayImage(url, civ_top, options);
		} else {
			civ_top.setImageResource(R.drawable.userphoto);
		}

	}

	private void initView() {
		// Searches the activity's hierarchy, so these ids must already be there when onStart runs.
		iv_createBingLi = (ImageView) getActivity().findViewById(
				R.id.iv_createBingLi);
		iv_train = (ImageView) getActivity().findViewById(R.id.iv_train);
		sm = (SlidingMenu) getActivity().findViewById(R.id.slidingmenu);
		civ_top = (CircleImageView) getActivity().findViewById(R.id.civ_top);
		iv_relatives = (ImageView) getActivity()
				.findViewById(R.id.iv_relatives);
		iv_binglis = (ImageView) getActivity().findViewById(R.id.iv_binglis);
		iv_zhushou = (ImageView) getActivity().findViewById(R.id.iv_zhushou);
		// All six views send their clicks to this fragment's onClick.
		iv_zhushou.setOnClickListener(this);
		iv_binglis.setOnClickListener(this);
		iv_relatives.setOnClickListener(this);
		iv_train.setOnClickListener(this);
		civ_top.setOnClickListener(this);
		iv_createBingLi.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Re-read on every click so an "id" written by a login since the last tap is seen.
		sharedpreferences = this.getActivity().getSharedPreferences("miaoyi", Context.MODE_PRIVATE);
		switch (v.getId()) {
		case R.id.civ_top:
			sm.toggle();
			break;
		case R.id.iv_createBingLi:
			// getInt defaults to 0, so a missing id counts as logged out; on a fresh install this
			// opens LoginActivity instead of CreateBingLiActivity.
			if (sharedpreferences.getInt("id", 0) == 0) {
				Toast.makeText(this.getActivity(),"您还没有登录，请先登录！",1000).show();
				Intent it = new Intent(this.getActivity(), LoginActivity.class);
				startActivity(it);
				// Each branch ends with its own break, so no case falls into the next one.
				break;
			}else{
				Intent intent = new Intent(this.getActivity(),
						CreateBingLiActivity.class);
				startActivity(intent);
				break;
			}
		case R.id.iv_train:
			if (sharedpreferences.getInt("id", 0) == 0) {
				Toast.makeText(this.getActivity(),"您还没有登录，请先登录！",1000).show();
				Intent it = new Intent(this.getActivity(), LoginActivity.class);
				startActivity(it);
				break;
			}else{
				Intent intent = new Intent(this.getActivity(),
						TrainActivity.class);
				startActivity(intent);
				break;
			}
		case R.id.iv_binglis:
			if (sharedpreferences.getInt("id", 0) == 0) {
				Toast.makeText(this.getActivity(),"您还没有登录，请先登录！",1000).show();
				Intent it = new Intent(this.getActivity(), LoginActivity.class);
				startActivity(it);
				break;
			}else{
				Intent intent = new Intent(this.getActivity(),
						RecordActivity.class);
				startActivity(intent);
				break;
			}
		case R.id.iv_relatives:
			if (sharedpreferences.getInt("id", 0) == 0) {
				Toast.makeText(this.getActivity(),"您还没有登录，请先登录！",1000).show();
				Intent it = new Intent(this.getActivity(), LoginActivity.class);
				startActivity(it);
				break;
			}else{
				Intent intent = new Intent(this.getActivity(),
						RelativesActivity.class);
				startActivity(intent);
				break;
			}
		case R.id.iv_zhushou:
			if (sharedpreferences.getInt("id", 0) == 0) {
				Toast.makeText(this.getActivity(),"您还没有登录，请先登录！",1000).show();
				Intent it = new Intent(this.getActivity(), LoginActivity.class);
				startActivity(it);
				break;
			}else{
				Intent intent = new Intent(this.getActivity(),
						HelperActivity.class);
				startActivity(intent);
				break;
			}}
	}
}
