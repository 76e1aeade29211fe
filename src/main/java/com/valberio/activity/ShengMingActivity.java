/*
 * A static disclaimer page. On creation it binds ten text views, fills each with one numbered
 * clause of the usage disclaimer, and wires the back icon to close the screen.
 */
package com.valberio.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class ShengMingActivity extends Activity {
	/**
	 * The ten views are used only inside initView, which sets their text once. They are kept as
	 * fields only so each can be bound by its own id.
	 */
	private TextView tv_one;
	private TextView tv_two;
	private TextView tv_three;
	private TextView tv_four;
	private TextView tv_five;
	private TextView tv_six;
	private TextView tv_seven;
	private TextView tv_eight;
	private TextView tv_nine;
	private TextView tv_ten;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shengming);
		initView();
	}

	// 返回
	private void back() {
		// Finishing the activity returns to whatever screen launched this page, since nothing else
		// is started here.
		ImageView iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

	/**
	 * Each findViewById must return a view, so every id from tv_one to tv_ten has to exist in
	 * activity_shengming.
	 */
	private void initView() {
		tv_one = (TextView) findViewById(R.id.tv_one);
		tv_two = (TextView) findViewById(R.id.tv_two);
		tv_three = (TextView) findViewById(R.id.tv_three);
		tv_four = (TextView) findViewById(R.id.tv_four);
		tv_five = (TextView) findViewById(R.id.tv_five);
		tv_six = (TextView) findViewById(R.id.tv_six);
		tv_seven = (TextView) findViewById(R.id.tv_seven);
		tv_eight = (TextView) findViewById(R.id.tv_eight);
		tv_nine = (TextView) findViewById(R.id.tv_nine);
		tv_ten = (TextView) findViewById(R.id.tv_ten);
		// Every clause carries its own number prefix, so reordering the views means editing these
		// strings too.
		tv_one.setText("1、一切移动客户端用户在下载并浏览妙医APP软件时均被视为已经仔细阅读本条款并完全同意。凡以任何方式登陆本APP，或直接、间接使用本APP资料者，均被视为自愿接受本网站相关声明和用户服务协议的约束。");
		tv_two.setText("2、妙医APP转发的内容并不代表妙医之意见及观点，也不意味着本网赞同其观点或证实其内容的真实性。");
		tv_three.setText("3、妙医APP转发的国外医生文字、图片、音视频等资料均由医生本人提供，其真实性、准确性和合法性由医生负责。妙医APP不提供任何保证，并不承担任何法律责任。");
		tv_four.setText("4、妙医APP所转载的文字、图片、音视频等资料，如果侵犯了第三方的知识产权或其他权利，责任由作者或转载者本人承担，本APP对此不承担责任。");
		tv_five.setText("5、妙医APP不保证为向用户提供便利而设置的外部链接的准确性和完整性，同时，对于该外部链接指向的不由妙医APP实际控制的任何网页上的内容，妙医APP不承担任何责任。 ");
		tv_six.setText("6、用户明确并同意其使用妙医APP网络服务所存在的风险将完全由其本人承担；因其使用妙医APP网络服务而产生的一切后果也由其本人承担，妙医APP对此不承担任何责任。 ");
		tv_seven.setText("7、除妙医APP注明之服务条款外，其它因不当使用本APP而导致的任何意外、疏忽、合约毁坏、诽谤、版权或其他知识产权侵犯及其所造成的任何损失，妙医APP概不负责，亦不承担任何法律责任。 ");
		tv_eight.setText("8、对于因不可抗力或因黑客攻击、通讯线路中断等妙医APP不能控制的原因造成的网络服务中断或其他缺陷，导致用户不能正常使用妙医APP，妙医APP不承担任何责任，但将尽力减少因此给用户造成的损失或影响。");
		tv_nine.setText("9、本声明未涉及的问题请参见国家有关法律法规，当本声明与国家有关法律法规冲突时，以国家法律法规为准。 ");
		tv_ten.setText("10、本网站相关声明版权及其修改权、更新权和最终解释权均属妙医APP所有。");
		// The back handler is attached last, after all the text is set.
		back();
	}
}
