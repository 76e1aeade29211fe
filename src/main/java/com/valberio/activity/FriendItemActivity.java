/*
 * Acts as a hub for one friend, passed in the "friend" intent extra. It shows the friend's name
 * and avatar and opens the record, device list and info screens. The three click listeners build
 * the same kind of intent, each putting the Relatives object into a Bundle under "friend", and
 * differ only in the target activity. All setup runs once from onCreate, and the back icon
 * finishes the screen.
 */
package com.valberio.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valberio.bean.Relatives;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class FriendItemActivity extends Activity {

	private CircleImageView civ_head;
	private TextView tv_name;
	private TextView tv_toupdate;
	private TextView tv_frienddevice;
	private TextView tv_friendRecord;
	private ImageLoader imageloader = ImageLoader.getInstance();
	private Relatives relatives;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend);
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

	private void initView() {
		// Every listener below passes this same object on, so it has to be in the intent before
		// the screen opens.
		relatives = (Relatives) getIntent().getSerializableExtra("friend");
		// The view with id tv_username is used here to show getName(), not the username.
		tv_name = (TextView) findViewById(R.id.tv_username);
		civ_head = (CircleImageView) findViewById(R.id.civ_head);
		tv_name.setText(relatives.getName());

		tv_toupdate = (TextView) findViewById(R.id.tv_toupdate);
		tv_friendRecord = (TextView) findViewById(R.id.tv_friendrecord);
		tv_frienddevice = (TextView) findViewById(R.id.tv_frienddevice);
		tv_friendRecord.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FriendItemActivity.this,
						FriendRecordActivity.class);
				Bundle b = new Bundle();
				b.putSerializable("friend", relatives);
				intent.putExtras(b);
				startActivity(intent);
			}
		});
		// FriendDeviceListActivtiy reads "friend" in onCreate and needs it before its first page
		// request, which uses the friend's id.
		tv_frienddevice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FriendItemActivity.this,
						FriendDeviceListActivtiy.class);
				Bundle b = new Bundle();
				b.putSerializable("friend", relatives);
				intent.putExtras(b);
				startActivity(intent);
			}
		});

		// FriendInfoActivity reads "friend" in initView and fills every field from it.
		tv_toupdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FriendItemActivity.this,
						FriendInfoActivity.class);
				Bundle b = new Bundle();
				b.putSerializable("friend", relatives);
				intent.putExtras(b);
				startActivity(intent);
			}
		});

		// 显示图片配置
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.loadfail) // 设置图片在下载期间显示的图片
				.showImageOnFail(R.drawable.loadfail) // 设置图片加载/解码过程中错误时候显示的图片
				.cacheOnDisk(true) // 设置下载的图片是否缓存在SD卡中
				.build(); // 创建配置过得DisplayImageOption对象

		// The shared image loader is given a default configuration before the avatar is requested.
		imageloader.init(ImageLoaderConfiguration
				.createDefault(FriendItemActivity.this));
		// The loadfail drawable is shown while the avatar loads and also if loading fails.
		imageloader.displayImage(relatives.getIconurl(), civ_head, options);
	}
}
