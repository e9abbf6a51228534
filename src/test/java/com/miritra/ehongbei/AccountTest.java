package com.miritra.ehongbei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.miritra.AccountIdentify;
import com.miritra.ehongbei.database.MemInfoHelper;
import com.miritra.ehongbei.mainFragment.MainUserhomeFragment;

import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTestBase {

	private static FragmentActivity guestAccountTab() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainAnomyActivity.class);
		intent.putExtra(MainBaseActivity.SELECTED_TAB_EXTRA, "2");
		return launch(intent);
	}

	private static String verification(String column) {
		MemInfoHelper helper = new MemInfoHelper(RuntimeEnvironment.getApplication(), "verification");
		String value = helper.getMemVerifValue(column);
		helper.close();
		return value;
	}

	// asks the SMS service for a code and reads it from the "sent" SMS
	private static String smsCode(SysSignUpActivity signup) throws Exception {
		ShadowLog.clear();
		click(signup, R.id.button_getverifcode);
		waitForToast("短信发送成功");
		List<ShadowLog.LogItem> sms = ShadowLog.getLogsForTag("SMSSDK");
		String[] words = sms.get(sms.size() - 1).msg.split(" ");
		return words[words.length - 1];
	}

	private static void fillSignUp(SysSignUpActivity signup, String phone, String pass, String passRe) {
		type(signup, R.id.phone, phone);
		type(signup, R.id.password, pass);
		type(signup, R.id.password_re, passRe);
	}

	private static void finished(final Activity activity) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return activity.isFinishing();
			}
		});
	}

	@Test
	public void signUpWithSmsCodeReturnsToAccountTabSignedIn() throws Exception {
		FragmentActivity main = guestAccountTab();
		click(main, R.id.button_signup);
		Intent signupIntent = shadowOf(main).getNextStartedActivityForResult().intent;
		SysSignUpActivity signup = launch(signupIntent);
		fillSignUp(signup, "13800000001", "secret1", "secret1");
		type(signup, R.id.edittext_verifcode, smsCode(signup));
		click(signup, R.id.signup);
		finished(signup);

		ShadowActivity shadowSignup = shadowOf(signup);
		assertEquals(Activity.RESULT_OK, shadowSignup.getResultCode());
		JSONObject member = new JSONObject(shadowSignup.getResultIntent().getStringExtra("userinfo_response"));
		assertEquals(member.getString("MemID"), verification("memid"));
		assertTrue(AccountIdentify.isLogin());

		shadowOf(main).receiveResult(signupIntent, Activity.RESULT_OK, shadowSignup.getResultIntent());
		Intent home = shadowOf(main).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		assertEquals("2", home.getStringExtra(MainBaseActivity.SELECTED_TAB_EXTRA));
	}

	@Test
	public void signUpChecksItsFieldsInOrderAndTheCodeForReal() throws Exception {
		register("13800000002", 0);
		SysSignUpActivity signup = launch(SysSignUpActivity.class);
		fillSignUp(signup, "138", "secret1", "secret1");
		click(signup, R.id.signup);
		assertEquals("手机号长度不能少于11", ShadowToast.getTextOfLatestToast());
		fillSignUp(signup, "13800000002", "123", "123");
		click(signup, R.id.signup);
		assertEquals("密码长度不能少于6", ShadowToast.getTextOfLatestToast());
		fillSignUp(signup, "13800000002", "secret1", "secret2");
		click(signup, R.id.signup);
		assertEquals("密码输入错误", ShadowToast.getTextOfLatestToast());
		fillSignUp(signup, "13800000002", "secret1", "secret1");
		type(signup, R.id.edittext_verifcode, "12");
		click(signup, R.id.signup);
		assertEquals("验证码输入错误", ShadowToast.getTextOfLatestToast());
		type(signup, R.id.edittext_verifcode, "1234");
		click(signup, R.id.signup);
		assertEquals("还未获取验证码", ShadowToast.getTextOfLatestToast());

		String code = smsCode(signup);
		type(signup, R.id.edittext_verifcode, code.equals("0000") ? "1111" : "0000");
		click(signup, R.id.signup);
		waitForToast("短信验证失败");

		// the right code for a mobile that is taken: the backend's reason is shown
		type(signup, R.id.edittext_verifcode, smsCode(signup));
		click(signup, R.id.signup);
		waitForToast("该手机号已注册");
		assertFalse(signup.isFinishing());
		assertFalse(AccountIdentify.isLogin());
	}

	@Test
	public void signInOnAccountTabRestartsMainScreenAsMember() throws Exception {
		register("13800000003", 0);
		FragmentActivity main = guestAccountTab();
		click(main, R.id.button_login);
		assertEquals(main.getString(R.string.login_pre_error), ShadowToast.getTextOfLatestToast());

		type(main, R.id.edittext_login_name, "13800000003");
		type(main, R.id.edittext_login_pass, "wrong1");
		click(main, R.id.button_login);
		waitForToast("密码错误");
		assertFalse(AccountIdentify.isLogin());

		type(main, R.id.edittext_login_pass, "secret1");
		click(main, R.id.button_login);
		Intent home = nextStarted(main);
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		assertEquals("2", home.getStringExtra(MainBaseActivity.SELECTED_TAB_EXTRA));
		// the member's main screen starts a fresh task, so Back cannot return to the guest's
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags());
		String info = home.getBundleExtra(MainBaseActivity.FRAGMENT_BUNDLE_ACCOUNT).getString("userinfo_response");
		assertEquals("烘焙师0003", new JSONObject(info).getString("MemName"));
		assertEquals(new JSONObject(info).getString("MemID"), verification("memid"));

		final FragmentActivity member = launch(home);
		assertTrue(member.getSupportFragmentManager().getFragments().get(0) instanceof MainUserhomeFragment);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return texts(member.findViewById(R.id.main_fragment)).contains("烘焙师0003");
			}
		});
	}

	@Test
	public void signInScreenReturnsTheMemberToItsCaller() throws Exception {
		register("13800000004", 0);
		SysLoginActivity login = launch(SysLoginActivity.class);
		type(login, R.id.edittext_login_name, "13800000004");
		type(login, R.id.edittext_login_pass, "secret1");
		click(login, R.id.button_login);
		finished(login);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		String info = shadowOf(login).getResultIntent().getBundleExtra("bundle_account").getString("userinfo_response");
		assertEquals("烘焙师0004", new JSONObject(info).getString("MemName"));
		assertTrue(AccountIdentify.isLogin());
	}

	@Test
	public void qqSignInCreatesTheMemberOnceAndFindsItAfter() throws Exception {
		FragmentActivity main = guestAccountTab();
		click(main, R.id.imageview_qq);
		Intent home = nextStarted(main);
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		Object memId = AccountIdentify.getInstance().getUserInfo(AccountIdentify.MEMID);
		assertEquals(3, AccountIdentify.getInstance().getUserInfo(AccountIdentify.LOGINTYPE));

		// signed out, the second QQ sign-in is already authorised and finds the same member
		AccountIdentify.getInstance().clearUserInfo();
		main = guestAccountTab();
		click(main, R.id.imageview_qq);
		nextStarted(main);
		assertEquals(memId, AccountIdentify.getInstance().getUserInfo(AccountIdentify.MEMID));
	}

	@Test
	public void splashKeepsAMemberSignedInOnlyWithThisDevicesSign() throws Exception {
		signIn("13800000005", 0);
		AccountIdentify.getInstance().clearUserInfo();
		Intent main = nextStarted(launch(PreLoadActivity.class));
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertTrue(AccountIdentify.isLogin());

		AccountIdentify.getInstance().clearUserInfo();
		MemInfoHelper helper = new MemInfoHelper(RuntimeEnvironment.getApplication(), "verification");
		android.content.ContentValues row = new android.content.ContentValues();
		row.put("memid", Integer.valueOf(verification("memid")));
		row.put("devicesign", "0123456789abcdef");
		row.put("memtype", 0);
		row.put("logintype", 0);
		helper.updateOrInsertMemVerif(row);
		helper.close();
		main = nextStarted(launch(PreLoadActivity.class));
		assertEquals(MainAnomyActivity.class.getName(), main.getComponent().getClassName());
		assertFalse(AccountIdentify.isLogin());
	}

	@Test
	public void signOutClearsTheMemberAndReturnsToGuestMainScreen() throws Exception {
		signIn("13800000006", 0);
		MemberConfigActivity config = launch(MemberConfigActivity.class);
		click(config, R.id.logout_btn);
		Intent main = nextStarted(config);
		assertEquals(MainAnomyActivity.class.getName(), main.getComponent().getClassName());
		assertFalse(AccountIdentify.isLogin());
		assertEquals("", verification("memid"));
	}
}
