/*
 * Shows the profile of a user found by search, which arrives as a serialized UserInfo under the
 * "info" extra, and lets the viewer go on to add that user. onCreate makes the back arrow finish
 * the screen, then initView fills in the name, birthday and gender text and loads the photo into
 * the round avatar through the shared image loader. The add button passes only the user's id to
 * FriendSetActivity as "friendId" and closes this screen, so going back from there skips the
 * profile.
 */
package com.valberio.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.valberio.bean.UserInfo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class AddFriendInfoActivity extends Activity {
	private Button btn_add;
	private CircleImageView civ_head;
	private TextView tv_born;
	private TextView tv_name;
	private TextView tv_gender;
	/**
	 * ImageLoader.getInstance returns the library's process-wide singleton, so configuration done
	 * on it applies beyond this screen.
	 */
	private ImageLoader imageloader = ImageLoader.getInstance();
	private UserInfo info;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addfriendinfo);

		//添加返回监听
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
		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_born = (TextView) findViewById(R.id.tv_born);
		tv_gender = (TextView) findViewById(R.id.tv_gender);
		civ_head = (CircleImageView) findViewById(R.id.civ_head);
		btn_add = (Button) findViewById(R.id.btn_add);

		// The caller must supply the "info" extra; without it info is null and the getName call
		// below throws.
		info = (UserInfo) getIntent().getSerializableExtra("info");

		tv_name.setText(info.getName());
		tv_born.setText(info.getBirthday());

		// Only the gender codes "1" and "2" set a label; any other value, or null, leaves the
		// view's layout text as it was.
		if ("1".equals(info.getGender())) {
			tv_gender.setText("男");
		} else if ("2".equals(info.getGender())) {
			tv_gender.setText("女");
		}

		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.loadfail)
				.showImageOnFail(R.drawable.loadfail).cacheOnDisk(true)
				.build();
		// The loader must be initialised before displayImage is called on it.
		imageloader.init(ImageLoaderConfiguration.createDefault(this));

		// The loadfail drawable shows while the photo downloads and stays if loading fails;
		// cacheOnDisk keeps the downloaded file for later displays.
		imageloader.displayImage(info.getPhoto(), civ_head, options);

		btn_add.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(AddFriendInfoActivity.this,
						FriendSetActivity.class);
				intent.putExtra("friendId", info.getId());
				startActivity(intent);
				finish();
			}
		});
	}
}
