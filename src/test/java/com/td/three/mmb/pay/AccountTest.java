/*
 * Runs account flows that start on the login screen, using the app's real activities, the backend
 * stub and Robolectric. Each test resets the backend through AppTestSupport.backend, then drives
 * the screens by typing and clicking. After each click it builds the next activity from the intent
 * the screen started. Results started for another activity are passed back with receiveResult,
 * because Robolectric does not run them. Outcomes are checked on toasts, dialogs and the backend's
 * stored user data; the last test calls the ID-number check directly.
 */
package com.td.three.mmb.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.calmeza.safeinputlib.IJMInputEditText;
import com.td.three.mmb.pay.net.AppContext;
import com.td.three.mmb.pay.utils.Checkingroutine;
import com.td.three.mmb.pay.view.CommonInfoActivity;
import com.td.three.mmb.pay.view.FindLoginPwdActivity;
import com.td.three.mmb.pay.view.LoginActivity;
import com.td.three.mmb.pay.view.MobileVerifyActivity;
import com.td.three.mmb.pay.view.PwdVerifyActivity;
import com.td.three.mmb.pay.view.RegisterActivity;
import com.td.three.mmb.pay.view.TabMainActivity;
import com.td.three.mmb.pay.view.VerifyActivity;
import com.xyf.app.ts.pay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendStub;

/** Account jobs from the login screen: register, authorise a handset, reset the login password. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * Runs the main looper until the latest toast has exactly this text; BankCardChangeTest uses
	 * it too.
	 */
	static void waitForToast(String text) throws Exception {
		AppTestSupport.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void newUserRegistersWithAnSmsCodeAndLogsIn() throws Exception {
		BackendStub stub = AppTestSupport.backend();
		System.setProperty("location.province", "上海市");
		System.setProperty("location.city", "上海市");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		AppTestSupport.click(login.findViewById(R.id.btn_login_register));
		MobileVerifyActivity verify = AppTestSupport.next(login, MobileVerifyActivity.class);
		((EditText) verify.findViewById(R.id.et_mobile_verify_phone)).setText("13900000001");
		// The code request is made only after the availability check has replied "可用".
		AppTestSupport.waitFor(() -> "可用".equals(((TextView) verify.findViewById(R.id.tv_mobile_verify_isexist)).getText().toString()));
		AppTestSupport.click(verify.findViewById(R.id.btn_mobile_verify_getverify));
		// The code the backend sent is read from the stub, not from the screen.
		AppTestSupport.waitFor(() -> stub.lastSmsCode("13900000001") != null);
		((CheckBox) verify.findViewById(R.id.cb_my_bank_card_add_agree)).setChecked(true);
		((EditText) verify.findViewById(R.id.et_mobile_verify_phoneverify)).setText("000000".equals(stub.lastSmsCode("13900000001")) ? "111111" : "000000");
		// The first submission uses a code that surely differs from the one sent: 000000, or
		// 111111 if 000000 was sent. It must be refused with a toast about the verification code
		// before the real code goes in.
		AppTestSupport.click(verify.findViewById(R.id.btn_mobile_verify_next_step));
		AppTestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains("验证码"));
		((EditText) verify.findViewById(R.id.et_mobile_verify_phoneverify)).setText(stub.lastSmsCode("13900000001"));
		AppTestSupport.click(verify.findViewById(R.id.btn_mobile_verify_next_step));

		RegisterActivity register = AppTestSupport.next(verify, RegisterActivity.class);
		((EditText) register.findViewById(R.id.et_register_real_name)).setText("李四");
		((EditText) register.findViewById(R.id.et_register_identity_card_no)).setText("310104198506120036");
		// This ID number differs from the one accepted below only in its last digit, so it fails
		// the check and the screen refuses it with a toast.
		AppTestSupport.click(register.findViewById(R.id.btn_register_confirm));
		assertEquals("身份证无效，不是合法的身份证号码", ShadowToast.getTextOfLatestToast());
		((EditText) register.findViewById(R.id.et_register_identity_card_no)).setText("310104198506120035");
		AppTestSupport.click(register.findViewById(R.id.et_register_province));
		// Tapping the province field opens a list dialog. After the first province is picked, the
		// city field is filled, which the wait detects.
		AppTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog provinces = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(provinces).clickOnItem(0);
		AppTestSupport.waitFor(() -> ((TextView) register.findViewById(R.id.et_register_city)).getText().length() > 0);
		AppTestSupport.typeSecure((IJMInputEditText) register.findViewById(R.id.et_register_user_pwd), "pass1234");
		// The passwords differ in their last character, so the first confirm is refused. "\b4"
		// deletes that character and types 4, making the two equal.
		AppTestSupport.typeSecure((IJMInputEditText) register.findViewById(R.id.et_register_user_pwd_again), "pass1235");
		AppTestSupport.click(register.findViewById(R.id.btn_register_confirm));
		assertEquals("登录密码二次输入不一致", ShadowToast.getTextOfLatestToast());
		AppTestSupport.typeSecure((IJMInputEditText) register.findViewById(R.id.et_register_user_pwd_again), "\b4");
		AppTestSupport.click(register.findViewById(R.id.btn_register_confirm));
		// Robolectric only records the started confirmation screen, so it is built here, its
		// button tapped and its result fed back to the register screen.
		Intent confirm = shadowOf(register).getNextStartedActivity();
		assertEquals(CommonInfoActivity.class.getName(), confirm.getComponent().getClassName());
		CommonInfoActivity info = Robolectric.buildActivity(CommonInfoActivity.class, confirm).setup().get();
		AppTestSupport.click(info.findViewById(R.id.btn_Business));
		shadowOf(register).receiveResult(confirm, Activity.RESULT_OK, shadowOf(info).getResultIntent());
		// The province dialog is still the latest one until registration opens its success dialog,
		// so the wait is for any other dialog.
		AppTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != provinces);
		AppTestSupport.click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		LoginActivity again = AppTestSupport.next(register, LoginActivity.class);
		((EditText) again.findViewById(R.id.et_login_user_name)).setText("13900000001");
		AppTestSupport.typeSecure((IJMInputEditText) again.findViewById(R.id.et_login_user_pwd), "pass1234");
		AppTestSupport.click(again.findViewById(R.id.btn_login_login));
		AppTestSupport.next(again, TabMainActivity.class);
		// Logging in with the new number and password ends on the main screen, and the stored
		// customer name is the real name typed at registration.
		assertEquals("李四", AppContext.sharedPref.getSharePrefString("custname"));
	}

	@Test
	public void newHandsetIsAuthorisedWithAnSmsCode() throws Exception {
		BackendStub stub = AppTestSupport.backend();
		// Adding a handset that is not this one makes the login go to VerifyActivity for an SMS
		// check. Afterwards the list holds exactly two handsets, the added one and this one.
		stub.backend().user("13800000000").imeis.add("another-handset");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.et_login_user_name)).setText("13800000000");
		AppTestSupport.typeSecure((IJMInputEditText) login.findViewById(R.id.et_login_user_pwd), "abc123");
		AppTestSupport.click(login.findViewById(R.id.btn_login_login));
		VerifyActivity verify = AppTestSupport.next(login, VerifyActivity.class);
		AppTestSupport.click(verify.findViewById(R.id.btn_mobile_verify));
		AppTestSupport.waitFor(() -> stub.lastSmsCode("13800000000") != null);
		((EditText) verify.findViewById(R.id.et_mobile_verify)).setText(stub.lastSmsCode("13800000000"));
		AppTestSupport.click(verify.findViewById(R.id.btn_verify_ok));
		AppTestSupport.next(verify, TabMainActivity.class);
		assertEquals(2, stub.backend().user("13800000000").imeis.size());
	}

	@Test
	public void forgottenLoginPasswordIsResetAfterAnSmsCheck() throws Exception {
		BackendStub stub = AppTestSupport.backend();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		AppTestSupport.click(login.findViewById(R.id.tv_login_to_find_pwd));
		PwdVerifyActivity verify = AppTestSupport.next(login, PwdVerifyActivity.class);
		((EditText) verify.findViewById(R.id.et_pwd_verify_phone)).setText("13800000000");
		AppTestSupport.click(verify.findViewById(R.id.btn_pwd_verify_getverify));
		AppTestSupport.waitFor(() -> stub.lastSmsCode("13800000000") != null);
		((EditText) verify.findViewById(R.id.et_pwd_verify_code)).setText(stub.lastSmsCode("13800000000"));
		AppTestSupport.click(verify.findViewById(R.id.btn_pwd_verify_next));
		FindLoginPwdActivity reset = AppTestSupport.next(verify, FindLoginPwdActivity.class);
		AppTestSupport.typeSecure((IJMInputEditText) reset.findViewById(R.id.et_pwd_revise_new_pwd), "newpw123");
		AppTestSupport.typeSecure((IJMInputEditText) reset.findViewById(R.id.et_pwd_revise_new_pwd_again), "newpw123");
		AppTestSupport.click(reset.findViewById(R.id.btn_pwd_revise_submit));
		// The dialog is the sign that the reset request has been answered.
		AppTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// The backend stores the MD5 hex of the login password, so a successful reset leaves the
		// digest of the new one.
		assertEquals(stub.backend().md5Hex("newpw123"), stub.backend().user("13800000000").loginPwdMd5);
	}

	@Test
	public void checkingroutineRejectsBadIdNumbers() throws Exception {
		// An empty string means the number is valid. The other cases show one rule each: a
		// 10-digit length, a 30 February birth date and an unknown region code.
		assertEquals("", Checkingroutine.IDCard.IDCardValidate("310104198506120035"));
		assertEquals("身份证号码长度应该为15位或18位", Checkingroutine.IDCard.IDCardValidate("3101041985"));
		assertEquals("身份证生日无效", Checkingroutine.IDCard.IDCardValidate("310104198502300035"));
		assertEquals("身份证地区编码错误", Checkingroutine.IDCard.IDCardValidate("990104198506120035"));
	}
}
