/*
 * Tests account jobs of a logged-in user against BackendStub. Results are checked on the stub's
 * user record (password MD5s, status, email, the record for a new number) and not only on screen.
 * type() sends text to the secure input fields through AppTestSupport.typeSecure. findButton finds
 * a dialog option by its text, because it has no id. Each test begins with AppTestSupport.backend
 * and a login, so the starting passwords are the ones the stub holds unless a test sets others.
 */
package com.td.three.mmb.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import com.calmeza.safeinputlib.IJMInputEditText;
import com.td.three.mmb.pay.view.ReviseLoginPwdActivity;
import com.td.three.mmb.pay.view.RevisePayPwdActivity;
import com.td.three.mmb.pay.view.UserInfoActivity;
import com.td.three.mmb.pay.view.VersionInfoActivity;
import com.td.three.mmb.pay.view.LoginActivity;
import com.td.three.mmb.pay.view.TabMainActivity;
import com.td.three.mmb.pay.view.activity.ModifyLoginNumActivity;
import com.td.three.mmb.pay.view.activity.StoreInfoActivity;
import com.td.three.mmb.pay.view.common.CommonTitleBar;
import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;
import com.xyf.app.ts.pay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendStub;

/** Account jobs of a logged-in user: passwords, login number, identity data, version. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAccountTest {

	/**
	 * The view found must be an IJMInputEditText, or the cast throws ClassCastException.
	 */
	private static void type(android.app.Activity activity, int id, String text) throws Exception {
		AppTestSupport.typeSecure((IJMInputEditText) activity.findViewById(id), text);
	}

	@Test
	public void loginPasswordIsChangedAfterTheCurrentOneIsChecked() throws Exception {
		BackendStub stub = AppTestSupport.backend();
		AppTestSupport.login();
		ReviseLoginPwdActivity revise = Robolectric.buildActivity(ReviseLoginPwdActivity.class).setup().get();
		// A wrong current password is refused with a toast about the password, and the stored
		// login MD5 stays that of abc123.
		type(revise, R.id.et_revise_pwd_current_pwd, "abc999");
		type(revise, R.id.et_revise_pwd_new_pwd, "abc456");
		type(revise, R.id.et_revise_pwd_new_pwd_again, "abc456");
		AppTestSupport.click(revise.findViewById(R.id.btn_revise_login_pwd_submit));
		AppTestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains("密码"));
		assertEquals(stub.backend().md5Hex("abc123"), stub.backend().user("13800000000").loginPwdMd5);

		// A fresh screen with the right current password succeeds: an AlertDialog appears and the
		// MD5 of abc456 is stored.
		revise = Robolectric.buildActivity(ReviseLoginPwdActivity.class).setup().get();
		type(revise, R.id.et_revise_pwd_current_pwd, "abc123");
		type(revise, R.id.et_revise_pwd_new_pwd, "abc456");
		type(revise, R.id.et_revise_pwd_new_pwd_again, "abc456");
		AppTestSupport.click(revise.findViewById(R.id.btn_revise_login_pwd_submit));
		AppTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(stub.backend().md5Hex("abc456"), stub.backend().user("13800000000").loginPwdMd5);
	}

	@Test
	public void payPasswordIsChanged() throws Exception {
		BackendStub stub = AppTestSupport.backend();
		AppTestSupport.login();
		RevisePayPwdActivity revise = Robolectric.buildActivity(RevisePayPwdActivity.class).setup().get();
		type(revise, R.id.et_revise_pay_pwd_current_pwd, "123456");
		type(revise, R.id.et_revise_pay_pwd_new_pwd, "pay789");
		// The two new entries differ, which is caught on the device, so the toast is checked right
		// after the click.
		type(revise, R.id.et_revise_pay_pwd_new_pwd_again, "pay780");
		AppTestSupport.click(revise.findViewById(R.id.btn_revise_pay_pwd_submit));
		assertEquals("新支付密码二次输入不一致", ShadowToast.getTextOfLatestToast());
		// Typed onto the existing pay780, the backspace removes the 0 and the 9 is added, so both
		// new entries read pay789, which the backend then stores.
		type(revise, R.id.et_revise_pay_pwd_new_pwd_again, "\b9");
		AppTestSupport.click(revise.findViewById(R.id.btn_revise_pay_pwd_submit));
		AppTestSupport.waitFor(() -> stub.backend().md5Hex("pay789").equals(stub.backend().user("13800000000").payPwdMd5));
	}

	@Test
	public void loginNumberIsMovedToANewPhoneWithItsSmsCode() throws Exception {
		BackendStub stub = AppTestSupport.backend();
		// The submit below types pay123, so the stored pay password is set to match it.
		stub.backend().user("13800000000").payPwdMd5 = stub.backend().md5Hex("pay123");
		TabMainActivity home = AppTestSupport.home();
		AppTestSupport.homeState("TY0000000001", 2);
		AppTestSupport.more(home, R.id.more_store_info);
		StoreInfoActivity info = AppTestSupport.next(home, StoreInfoActivity.class);
		// row returns null until the store info has loaded, so the test waits for the bank row
		// first.
		AppTestSupport.waitFor(() -> StoreVerificationTest.row(info, R.id.lv_info, "收款银行：") != null);
		assertEquals("中国工商银行", StoreVerificationTest.row(info, R.id.lv_info, "收款银行："));
		// The card number is shown masked, with only its first four and last four digits.
		assertEquals("6222***********3445", StoreVerificationTest.row(info, R.id.lv_info, "收款卡号："));
		// The title bar's extra text opens the screen for changing the login number.
		AppTestSupport.click(((CommonTitleBar) info.findViewById(R.id.commonTitleBar1)).getTv_more());
		ModifyLoginNumActivity modify = AppTestSupport.next(info, ModifyLoginNumActivity.class);
		assertEquals("13800000000", ((TextView) modify.findViewById(R.id.edt_oldNum)).getText().toString());
		((EditText) modify.findViewById(R.id.edt_newNum)).setText("13700000002");
		AppTestSupport.click(modify.findViewById(R.id.btn_checkno));
		// Requesting a code makes the stub record the last SMS code for that number; the test
		// waits for it and types it in.
		AppTestSupport.waitFor(() -> stub.lastSmsCode("13700000002") != null);
		((EditText) modify.findViewById(R.id.checkno)).setText(stub.lastSmsCode("13700000002"));
		((EditText) modify.findViewById(R.id.idcard)).setText("110105199001011232");
		type(modify, R.id.edt_pay_pwd, "pay123");
		AppTestSupport.click(modify.findViewById(R.id.btn_submit));
		// Submitting without a reason is refused first.
		assertEquals("请选择修改原因", ShadowToast.getTextOfLatestToast());
		AppTestSupport.click(modify.findViewById(R.id.txv_modify_reson));
		// The reason is chosen in the dialog by its label, using findButton.
		AppTestSupport.click(findButton(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "手机丢失"));
		AppTestSupport.click(modify.findViewById(R.id.btn_submit));
		AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog);
		// Once the success dialog shows, the backend already has a user under the new number.
		assertTrue(stub.backend().user("13700000002") != null);
		AppTestSupport.click(ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button));
		// After confirming, the app goes to login, where the new number with the old login
		// password reaches the main screen.
		LoginActivity login = AppTestSupport.next(modify, LoginActivity.class);
		((EditText) login.findViewById(R.id.et_login_user_name)).setText("13700000002");
		type(login, R.id.et_login_user_pwd, "abc123");
		AppTestSupport.click(login.findViewById(R.id.btn_login_login));
		AppTestSupport.next(login, TabMainActivity.class);
	}

	/**
	 * Depth-first search that checks the root before its children and returns the first TextView
	 * (Buttons included) whose text matches exactly; returns null if none does.
	 */
	private static android.view.View findButton(android.view.View root, String text) {
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return root;
		}
		if (root instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
				android.view.View found = findButton(((android.view.ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void identityDataIsShownAndAnApprovedOneCannotBeEdited() throws Exception {
		AppTestSupport.backend();
		AppTestSupport.login();
		UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
		// The real name fills in only after the user data arrives.
		AppTestSupport.waitFor(() -> "王小明".equals(((EditText) info.findViewById(R.id.et_user_info_real_name)).getText().toString()));
		AppTestSupport.click(info.findViewById(R.id.btn_user_info_save));
		// String.valueOf turns a missing toast into "null", so the wait keeps polling instead of
		// throwing; an approved record refuses the save with a toast saying it cannot be changed.
		AppTestSupport.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("不能修改"));
	}

	@Test
	public void savingTheIdentityDataKeepsTheStoredEmail() throws Exception {
		BackendStub stub = AppTestSupport.backend();
		// Status "0" makes the record editable, and after a save the status becomes "1"; the email
		// set here must survive that save.
		stub.backend().user("13800000000").usrStatus = "0";
		stub.backend().user("13800000000").email = "wang@example.com";
		AppTestSupport.login();
		UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
		AppTestSupport.waitFor(() -> "王小明".equals(((EditText) info.findViewById(R.id.et_user_info_real_name)).getText().toString()));
		AppTestSupport.click(info.findViewById(R.id.btn_user_info_save));
		AppTestSupport.waitFor(() -> "1".equals(stub.backend().user("13800000000").usrStatus));
		assertEquals("wang@example.com", stub.backend().user("13800000000").email);
	}

	@Test
	public void versionInfoSaysTheAppIsUpToDate() throws Exception {
		AppTestSupport.backend();
		VersionInfoActivity version = Robolectric.buildActivity(VersionInfoActivity.class).setup().get();
		// The version name is shown at once, while the up-to-date text comes after the backend
		// reply.
		assertEquals("V1.0", ((TextView) version.findViewById(R.id.tv_version_info_no)).getText().toString());
		// Index 0 of getCompoundDrawables is the left drawable, which is set along with the
		// up-to-date text.
		AppTestSupport.waitFor(() -> "已经是最新版本!".equals(((TextView) version.findViewById(R.id.tv_version_info)).getText().toString())
				&& ((TextView) version.findViewById(R.id.tv_version_info)).getCompoundDrawables()[0] != null);
	}
}
