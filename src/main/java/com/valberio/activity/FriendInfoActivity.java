/*
 * Shows the details of the friend passed in the "friend" intent extra: name, username, contact
 * number, relation, gender and avatar. Everything is filled once from onCreate through initView,
 * and the back icon finishes the screen. Tapping the update row opens UpdateFriendActivity with
 * the same Relatives object under the same "friend" key.
 */
package com.valberio.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valberio.bean.Relatives;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class FriendInfoActivity extends Activity {
	private Relatives relatives;
	private TextView tv_username;
	private TextView tv_name;
	private TextView tv_phone;
	private TextView tv_sex;
	private TextView tv_relation;
	private CircleImageView iv_head;
	private LinearLayout ll_toupdate;

	private ImageLoader imageloader = ImageLoader.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friendinfo);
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
		// Every field shown below is read from this object, so the "friend" extra has to be
		// supplied by the caller.
		relatives = (Relatives) getIntent().getSerializableExtra("friend");
		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_username = (TextView) findViewById(R.id.tv_username);
		tv_phone = (TextView) findViewById(R.id.tv_phone);
		tv_relation = (TextView) findViewById(R.id.tv_relation);
		tv_sex = (TextView) findViewById(R.id.tv_sex);
		iv_head = (CircleImageView) findViewById(R.id.civ_head);
		tv_name.setText(relatives.getName());
		tv_username.setText(relatives.getUsername());
		// The contact number and relation are shown after fixed Chinese labels.
		tv_phone.setText("联系方式：" + relatives.getMobile());
		tv_relation.setText("关系：" + relatives.getRelation());
		ll_toupdate = (LinearLayout) findViewById(R.id.ll_update);
		// Gender "1" and "2" select the two labels; any other value leaves tv_sex with the text
		// the layout gives it.
		if (relatives.getGender().equals("1")) {
			tv_sex.setText("性别：" + "男");
		} else if (relatives.getGender().equals("2")) {
			tv_sex.setText("性别：" + "女");
		}
		// 显示图片配置
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.loadfail) // 设置图片在下载期间显示的图片
				.showImageOnFail(R.drawable.loadfail) // 设置图片加载/解码过程中错误时候显示的图片
				.cacheOnDisk(true) // 设置下载的图片是否缓存在SD卡中
				.build(); // 创建配置过得DisplayImageOption对象

		// The image loader gets a default configuration before displayImage is called.
		imageloader.init(ImageLoaderConfiguration
				.createDefault(FriendInfoActivity.this));
		// The loadfail drawable stands in while the avatar loads and when it fails.
		imageloader.displayImage(relatives.getIconurl(), iv_head, options);
		// 跳转
		ll_toupdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FriendInfoActivity.this,
						UpdateFriendActivity.class);
				Bundle b = new Bundle();
				// Passed on under "friend", the key UpdateFriendActivity is expected to read.
				b.putSerializable("friend", relatives);
				intent.putExtras(b);
				startActivity(intent);
			}
		});
	}
}
