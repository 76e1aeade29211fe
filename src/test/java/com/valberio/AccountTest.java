package com.valberio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;

import com.valberio.activity.ForgetPassWordActivity;
import com.valberio.activity.LoginActivity;
import com.valberio.activity.MainActivity;
import com.valberio.activity.PersonDataActivity;
import com.valberio.activity.R;
import com.valberio.activity.RegisterActivity;
import com.valberio.activity.RegisterTwoActivity;
import com.valberio.activity.ResetPwdActivity;
import com.valberio.activity.SetActivity;
import com.valberio.activity.ShengMingActivity;
import com.valberio.activity.UpdateActivity;
import com.valberio.activity.UpdatePwdActivity;
import com.valberio.activity.VersionActivity;
import com.valberio.service.HeartService;
import com.valberio.util.HttpUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;
import java.util.Map;

import stubs.StubServer;

public class AccountTest extends AppTest {

	private static Map<String, Object> user(String mobile) {
		return StubServer.find(server.users, "mobile", mobile);
	}

	private static void pressOk(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> true);
	}

	private static RegisterActivity requestCode(String mobile) {
		RegisterActivity register = start(RegisterActivity.class);
		type(register, R.id.et_registerphone, mobile);
		click(register, R.id.btn_send);
		waitForToast("发送请求成功，请稍后...");
		return register;
	}

	@Test
	public void register() {
		String mobile = "13912345678";
		RegisterActivity register = requestCode(mobile);
		type(register, R.id.et_code, server.smsCodes.get(mobile));
		click(register, R.id.btn_next);
		waitFor(register::isFinishing);
		RegisterTwoActivity two = next(register, RegisterTwoActivity.class);
		type(two, R.id.et_username, "zhangsan");
		type(two, R.id.et_name, "张三");
		type(two, R.id.et_email, "zs@mail.example");
		type(two, R.id.et_pwd, "pass123");
		type(two, R.id.et_againpwd, "pass124");
		click(two, R.id.rb_female);
		click(two, R.id.btn_register);
		waitForToast("您两次密码输入不一致");
		runFor(1000);
		assertEquals("您两次密码输入不一致", ShadowToast.getTextOfLatestToast());
		assertNull(user(mobile));
		type(two, R.id.et_againpwd, "pass123");
		click(two, R.id.btn_register);
		waitForToast("注册成功！");
		next(two, LoginActivity.class);
		assertEquals("张三", user(mobile).get("name"));
		assertEquals(2, user(mobile).get("gender"));
		assertEquals(StubServer.hash("pass123"), user(mobile).get("password"));

		// the same mobile again
		register = requestCode(mobile);
		type(register, R.id.et_code, server.smsCodes.get(mobile));
		click(register, R.id.btn_next);
		waitFor(register::isFinishing);
		two = next(register, RegisterTwoActivity.class);
		for (int id : new int[] {R.id.et_username, R.id.et_name, R.id.et_email, R.id.et_pwd, R.id.et_againpwd}) {
			type(two, id, "other1");
		}
		click(two, R.id.btn_register);
		waitForToast("手机号已被注册！");
	}

	@Test
	public void registerChecksMobileAndCode() {
		RegisterActivity register = start(RegisterActivity.class);
		type(register, R.id.et_registerphone, "12345");
		click(register, R.id.btn_send);
		waitForToast("格式不对");
		register = requestCode("17712345678");
		type(register, R.id.et_code, "000000".equals(server.smsCodes.get("17712345678")) ? "111111" : "000000");
		click(register, R.id.btn_next);
		waitForToast("您输入的验证码错误！");
		assertNull(shadowOf(register).getNextStartedActivity());
	}

	@Test
	public void logIn() {
		String mobile = newUser("王小明");
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals("登录/注册", text(main.get(), R.id.tv_userName));
		click(main.get(), R.id.tv_userName);
		LoginActivity login = next(main.get(), LoginActivity.class);
		main.pause().stop();
		type(login, R.id.et_phonenumber, mobile);
		type(login, R.id.et_pwd, "secret1");
		click(login, R.id.btn_login);
		waitFor(login::isFinishing);
		main.restart().resume();
		assertEquals("王小明", text(main.get(), R.id.tv_userName));
		assertEquals(user(mobile).get("id"), prefs().getInt("id", 0));
		assertEquals(user(mobile).get("token"), prefs().getString("token", null));
		assertEquals(mobile, prefs().getString("username", null));
		assertEquals("secret1", prefs().getString("password", null));
	}

	@Test
	public void wrongPasswordIsRefused() {
		String mobile = newUser("李四");
		LoginActivity login = start(LoginActivity.class);
		type(login, R.id.et_phonenumber, mobile);
		type(login, R.id.et_pwd, "wrong");
		click(login, R.id.btn_login);
		waitForToast("用户名或密码错误，登录失败！");
		assertEquals(0, prefs().getInt("id", 0));
	}

	@Test
	public void autoLoginAndHeartbeat() {
		String mobile = newUser("赵六");
		login(mobile, "secret1");
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		start(MainActivity.class);
		Intent heart = startedService(HeartService.class);
		ServiceController<HeartService> service = Robolectric.buildService(HeartService.class, heart).create().startCommand(0, 1);
		assertNull(user(mobile).get("heartbeat"));
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
		waitFor(() -> user(mobile).get("heartbeat") != null);
		service.destroy();
		user(mobile).remove("heartbeat");
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
		runFor(1000);
		assertNull(user(mobile).get("heartbeat"));
	}

	@Test
	public void autoLoginFailsAfterPasswordChange() {
		String mobile = newUser("钱七");
		login(mobile, "secret1");
		user(mobile).put("password", StubServer.hash("changed"));
		MainActivity main = start(MainActivity.class);
		waitForToast("自动登录失败！");
		assertNull(prefs().getString("username", null));
		assertEquals("登录/注册", text(main, R.id.tv_userName));
	}

	@Test
	public void forgotPassword() {
		String mobile = newUser("孙八");
		ForgetPassWordActivity forget = start(ForgetPassWordActivity.class);
		type(forget, R.id.et_mobile, mobile);
		click(forget, R.id.btn_send);
		waitForToast("发送请求成功，请稍后...");
		type(forget, R.id.et_code, server.smsCodes.get(mobile));
		click(forget, R.id.btn_commit);
		waitFor(forget::isFinishing);
		ResetPwdActivity reset = next(forget, ResetPwdActivity.class);
		type(reset, R.id.et_pwdone, "new456");
		type(reset, R.id.et_pwdtwo, "new789");
		click(reset, R.id.btn_commit);
		waitForToast("两次密码输入不一致！");
		type(reset, R.id.et_pwdtwo, "new456");
		click(reset, R.id.btn_commit);
		waitFor(reset::isFinishing);
		next(reset, LoginActivity.class);
		login(mobile, "new456");
		assertNotEquals(0, prefs().getInt("id", 0));
		prefs().edit().clear().commit();
		LoginActivity old = start(LoginActivity.class);
		type(old, R.id.et_phonenumber, mobile);
		type(old, R.id.et_pwd, "secret1");
		click(old, R.id.btn_login);
		waitForToast("用户名或密码错误，登录失败！");
	}

	@Test
	public void changePassword() {
		String mobile = newUser("周九");
		login(mobile, "secret1");
		SetActivity set = start(SetActivity.class);
		click(set, R.id.tv_updatepwd);
		UpdatePwdActivity update = next(set, UpdatePwdActivity.class);
		type(update, R.id.et_oldpwd, "nope");
		type(update, R.id.et_newpwd, "fresh1");
		type(update, R.id.et_again, "fresh1");
		click(update, R.id.btn_commit);
		waitForToast("密码修改失败！");
		type(update, R.id.et_oldpwd, "secret1");
		click(update, R.id.btn_commit);
		waitForToast("密码修改成功！");
		assertEquals(StubServer.hash("fresh1"), user(mobile).get("password"));
	}

	@Test
	public void personalData() {
		String mobile = newUser("吴十");
		login(mobile, "secret1");
		MainActivity main = start(MainActivity.class);
		waitFor(() -> "吴十".equals(text(main, R.id.tv_userName)));
		click(main, R.id.tv_zhanghao);
		PersonDataActivity person = next(main, PersonDataActivity.class);
		assertEquals("吴十", text(person, R.id.tv_name));
		assertEquals(mobile, text(person, R.id.tv_phone));
		click(person, R.id.tv_update);
		UpdateActivity update = next(person, UpdateActivity.class);
		String[][] edits = {{"" + R.id.tv_name, "吴小十"}, {"" + R.id.tv_sex, "女"}, {"" + R.id.tv_email, "wu@mail.example"}};
		for (String[] edit : edits) {
			click(update, Integer.parseInt(edit[0]));
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) dialog.findViewById(R.id.et_print)).setText(edit[1]);
			pressOk(dialog);
		}
		click(update, R.id.tv_born);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		assertEquals(Calendar.getInstance().get(Calendar.YEAR), picker.getDatePicker().getYear());
		picker.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals("", text(update, R.id.tv_born));
		click(update, R.id.tv_born);
		picker.updateDate(1990, 4, 20);
		pressOk(picker);
		click(update, R.id.btn_commit);
		waitFor(update::isFinishing);
		person = next(update, PersonDataActivity.class);
		assertEquals("吴小十", text(person, R.id.tv_name));
		assertEquals("女", text(person, R.id.tv_sex));
		assertEquals("1990-5-20 ", text(person, R.id.tv_born));
		assertEquals("wu@mail.example", text(person, R.id.tv_email));
		assertEquals("吴小十", user(mobile).get("name"));
		assertEquals(2, user(mobile).get("gender"));
		assertEquals("1990-5-20 ", user(mobile).get("birthday"));
	}

	@Test
	public void logOut() {
		MainActivity main = start(MainActivity.class);
		click(main, R.id.tv_zhuxiao);
		waitForToast("您还没有登录用户！");
		String mobile = newUser("郑一");
		login(mobile, "secret1");
		MainActivity in = start(MainActivity.class);
		waitFor(() -> "郑一".equals(text(in, R.id.tv_userName)));
		click(in, R.id.tv_zhuxiao);
		pressOk(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("登录/注册", text(in, R.id.tv_userName));
		assertEquals(0, prefs().getInt("id", 0));
		assertTrue(in.getSharedPreferences("cookie", 0).getAll().isEmpty());
		String list = HttpUtil.httpURLConnection(in, "http://api.service.example:7777/friend/list?start=0&limit=10");
		assertTrue(list, list.contains("\"resCode\":\"401\""));
	}

	@Test
	public void version() throws Exception {
		MainActivity current = start(MainActivity.class);
		waitFor(() -> true);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		click(current, R.id.tv_version);
		assertEquals("当前版本：1.0", text(next(current, VersionActivity.class), R.id.tv_version));

		Map<String, Object> published = server.catalog.get("version").get(0);
		published.put("version", "2.0");
		try {
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			MainActivity main = start(MainActivity.class);
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("请升级APP至版本2.0", shadowOf(dialog).getTitle().toString());
			pressOk(dialog);
			waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
			Intent install = shadowOf(main).getNextStartedActivity();
			assertEquals("application/vnd.android.package-archive", install.getType());
			File apk = new File(install.getData().getPath());
			assertEquals(published.get("content"), new String(Files.readAllBytes(apk.toPath()), "UTF-8"));
		} finally {
			published.put("version", "1.0");
		}
	}

	@Test
	public void settings() {
		SetActivity set = start(SetActivity.class);
		click(set, R.id.tv_updatepwd);
		next(set, UpdatePwdActivity.class);
		click(set, R.id.tv_shengming);
		ShengMingActivity shengming = next(set, ShengMingActivity.class);
		assertTrue(text(shengming, R.id.tv_one).startsWith("1、"));
		assertTrue(text(shengming, R.id.tv_ten).startsWith("10、"));
	}
}
