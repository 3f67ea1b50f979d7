/*
 * Tests settlement-card changes through the app's screens and the backend stub. Most tests log the
 * seeded user in, give them a current card, then open ChangeBankActivity with the extras
 * BankInforActivity passes. They fetch an SMS code with the ID number, submit, and check the
 * stored card. One test walks the full path from the account tab. Others cover refusals, the
 * class-one upgrade confirmed in CommonInfoActivity, the supported-bank list, and phone
 * verification before binding.
 */
package com.td.three.mmb.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.calmeza.safeinputlib.IJMInputEditText;
import com.td.three.mmb.pay.bank.BankInfoSearchActivity;
import com.td.three.mmb.pay.bank.BankInforActivity;
import com.td.three.mmb.pay.bank.ChangeBankActivity;
import com.td.three.mmb.pay.view.CommonInfoActivity;
import com.td.three.mmb.pay.view.LoginActivity;
import com.td.three.mmb.pay.view.ShowMsgActivity;
import com.td.three.mmb.pay.view.ShowSupportBankActivity;
import com.td.three.mmb.pay.view.TabMainActivity;
import com.td.three.mmb.pay.view.VerifyPhoneActivity;
import com.td.three.mmb.pay.view.common.CommonTitleBar;
import com.xyf.app.ts.pay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import backend.BackendStub;
import backend.PayBackend;

/**
 * The settlement card: a change confirmed with an SMS code and the ID number (ChangeBankActivity,
 * started as BankInforActivity starts it), the unchanged card confirmed as class 1
 * (CommonInfoActivity), and the list of supported banks.
 */
@RunWith(RobolectricTestRunner.class)
public class BankCardChangeTest {

	static final String USER = "13800000000";
	/**
	 * The card each change tries to bind; the tests check whether the stored card number became
	 * this one.
	 */
	static final String NEW_CARD = "6222021234567890123";

	/** Logs the seeded user in from the login screen, as the program starts. */
	static BackendStub loggedIn() throws Exception {
		// Each call starts from a freshly reset backend.
		return loggedIn(AppTestSupport.backend());
	}

	/** The same on the stand-in as the test has set it up. */
	static BackendStub loggedIn(BackendStub stub) throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.et_login_user_name)).setText(USER);
		AppTestSupport.typeSecure((IJMInputEditText) login.findViewById(R.id.et_login_user_pwd), "abc123");
		AppTestSupport.click(login.findViewById(R.id.btn_login_login));
		AppTestSupport.next(login, TabMainActivity.class);
		// The current card is stored after login; the refusal tests check that it is still there.
		stub.backend().putBankCard(USER, "6228480012345678901", "农业银行北京朝阳支行", USER);
		return stub;
	}

	/** ChangeBankActivity with the extras BankInforActivity gives it after the bank check. */
	static ChangeBankActivity changeScreen(String cardNo) {
		// These are the extras ChangeBankActivity is started with. BANK_CODE 102 is the value that
		// newCardIsSentWithItsBank expects to reach the backend.
		Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ChangeBankActivity.class);
		intent.putExtra("REALNAME", "王小明");
		intent.putExtra("BANKCARDNO", cardNo);
		intent.putExtra("provinceId", "110000");
		intent.putExtra("cityId", "110105");
		intent.putExtra("BRANCHNAME", "工商银行北京朝阳支行");
		intent.putExtra("RESERVED_PHONE", "13800000000");
		intent.putExtra("LINENUMBER", "102100000123");
		intent.putExtra("BANK_CODE", "102");
		intent.putExtra("bno", "王小明");
		return Robolectric.buildActivity(ChangeBankActivity.class, intent).setup().get();
	}

	static void submit(ChangeBankActivity change, String code) throws Exception {
		((EditText) change.findViewById(R.id.et_mobile_verify_phoneverify)).setText(code);
		AppTestSupport.click(change.findViewById(R.id.btn_next_step));
		// Every submission first asks for confirmation; only the positive button sends the change.
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定更换绑定的银行卡吗？", shadowOf(confirm).getMessage().toString());
		AppTestSupport.click(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
	}

	static String smsFor(ChangeBankActivity change, BackendStub stub) throws Exception {
		((EditText) change.findViewById(R.id.et_paywd)).setText("110105199001011232");
		AppTestSupport.click(change.findViewById(R.id.btn_mobile_verify_getverify));
		// Waits for both the backend having a code and the sent toast, so the screen has taken the
		// reply before the code is used.
		AppTestSupport.waitFor(() -> stub.lastSmsCode(USER) != null);
		AppTestSupport.waitFor(() -> "短信验证码已发送，请注意查收".equals(ShadowToast.getTextOfLatestToast()));
		return stub.lastSmsCode(USER);
	}

	@Test
	public void cardIsChangedWithAnSmsCode() throws Exception {
		BackendStub stub = loggedIn();
		ChangeBankActivity change = changeScreen(NEW_CARD);
		assertEquals("王小明", ((android.widget.TextView) change.findViewById(R.id.tv_real_name)).getText().toString());
		assertEquals(USER, ((EditText) change.findViewById(R.id.tv_usermp)).getText().toString());

		// ID card photo through the camera: the picture lands in the file the intent names.
		AppTestSupport.click(change.findViewById(R.id.btn__add_id_card_front));
		// The button starts the camera intent, which names the file the picture should be written
		// to.
		Intent camera = shadowOf(change).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		// A small 40x30 JPEG is written where the camera would have saved it, so the screen has a
		// real file to load.
		try (FileOutputStream out = new FileOutputStream(new File(output.getPath()))) {
			photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(change).receiveResult(camera, Activity.RESULT_OK, new Intent());
		// Index 1 of the compound drawables is the top one; it is set once the photo is shown on
		// the button.
		assertNotNull(((Button) change.findViewById(R.id.btn__add_id_card_front)).getCompoundDrawables()[1]);

		submit(change, smsFor(change, stub));
		AppTestSupport.next(change, ShowMsgActivity.class);
		// After a successful change the screen finishes and shows ShowMsgActivity; the backend
		// then holds the new card with its bank and branch.
		assertTrue(change.isFinishing());
		PayBackend.BankCard card = stub.backend().bankCard(USER);
		assertEquals(NEW_CARD, card.cardNo);
		assertEquals("中国工商银行", card.bankName);
		assertEquals("工商银行北京朝阳支行", card.branchName);
	}

	@Test
	public void newCardIsSentWithItsBank() throws Exception {
		BackendStub stub = AppTestSupport.backend();
		stub.backend().putBankCard(USER, "6228480012345678901", "农业银行北京朝阳支行", USER);
		TabMainActivity home = AppTestSupport.home();
		// Waits for the home page's account state, bound terminal and status 2, before the account
		// tab is used.
		AppTestSupport.homeState("TY0000000001", 2);
		((RadioButton) home.findViewById(R.id.rb_tab_account)).setChecked(true);
		AppTestSupport.click(home.findViewById(R.id.tv_account_bank_card));
		BankInfoSearchActivity search = AppTestSupport.next(home, BankInfoSearchActivity.class);
		AppTestSupport.waitFor(() -> BankCardTest.text(search, R.id.tv_bank_num).length() > 0);
		AppTestSupport.click(((CommonTitleBar) search.findViewById(R.id.titlebar_bankinfo_1)).getTv_more());
		BankInforActivity info = AppTestSupport.next(search, BankInforActivity.class);
		// Focus goes to the number field before typing and then moves to the branch field; after
		// that move, the wait below expects the bank name to appear.
		info.findViewById(R.id.et_bank_info_write_bank_num).requestFocus();
		BankCardTest.typeCard(info, NEW_CARD);
		info.findViewById(R.id.et_bank_info_write_bank_branch).requestFocus();
		AppTestSupport.waitFor(() -> "中国工商银行".equals(BankCardTest.text(info, R.id.bank_name)));
		AppTestSupport.click(info.findViewById(R.id.btn_bank_info_write_bank_name));
		AlertDialog banks = ShadowAlertDialog.getLatestAlertDialog();
		// The bank is picked in the dialog by the position of its name in the list, not by a fixed
		// index.
		shadowOf(banks).clickOnItem(java.util.Arrays.asList(shadowOf(banks).getItems()).indexOf("中国工商银行"));
		AppTestSupport.click(info.findViewById(R.id.btn_bank_info_write_next_step));
		Intent confirmIntent = started(info);
		CommonInfoActivity confirm = Robolectric.buildActivity(CommonInfoActivity.class, confirmIntent).setup().get();
		AppTestSupport.click(confirm.findViewById(R.id.btn_Business));
		// The confirmation screen's result is handed back to the info screen, which then starts
		// ChangeBankActivity.
		shadowOf(info).receiveResult(confirmIntent, Activity.RESULT_OK, shadowOf(confirm).getResultIntent());
		ChangeBankActivity change = AppTestSupport.next(info, ChangeBankActivity.class);
		submit(change, smsFor(change, stub));
		AppTestSupport.next(change, ShowMsgActivity.class);
		// The bank code chosen on the info screen is what the backend receives with the new card.
		assertEquals("102", stub.backend().bankCard(USER).sentBankCode);
	}

	@Test
	public void wrongSmsCodeLeavesTheCard() throws Exception {
		BackendStub stub = loggedIn();
		ChangeBankActivity change = changeScreen(NEW_CARD);
		String sent = smsFor(change, stub);
		// The submitted code surely differs from the one sent: 000000, or 111111 if 000000 was
		// sent.
		submit(change, "000000".equals(sent) ? "111111" : "000000");
		AccountTest.waitForToast("短信验证码错误");
		assertEquals("6228480012345678901", stub.backend().bankCard(USER).cardNo);
	}

	@Test
	public void cardTheServerDoesNotKnowIsRefused() throws Exception {
		BackendStub stub = loggedIn();
		// The backend does not accept this card number, so the change is refused with a toast and
		// the old card stays.
		ChangeBankActivity change = changeScreen("6999991234567890123");
		submit(change, smsFor(change, stub));
		AccountTest.waitForToast("暂不支持该银行卡");
		assertEquals("6228480012345678901", stub.backend().bankCard(USER).cardNo);
	}

	@Test
	public void idNumberIsRequiredForTheCode() throws Exception {
		BackendStub stub = loggedIn();
		ChangeBankActivity change = changeScreen(NEW_CARD);
		AppTestSupport.click(change.findViewById(R.id.btn_mobile_verify_getverify));
		assertEquals("请输入证件号码", ShadowToast.getTextOfLatestToast());
		// With the ID number empty, only a toast appears and the backend never sends a code.
		assertEquals(null, stub.lastSmsCode(USER));
	}

	@Test
	public void unchangedCardIsConfirmedAsClassOne() throws Exception {
		BackendStub stub = loggedIn();
		Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), CommonInfoActivity.class);
		// The extras mark this as the unchanged card: tag "4", changeType "0" and isChange "0".
		intent.putExtra("tag", "4");
		intent.putExtra("changeType", "0");
		Bundle info = new Bundle();
		info.putString("registerName", "王小明");
		info.putString("bankName", "中国农业银行");
		info.putString("bankNo", "6228 4800 1234 5678 901");
		info.putString("isChange", "0");
		intent.putExtra("info", info);
		CommonInfoActivity confirm = Robolectric.buildActivity(CommonInfoActivity.class, intent).setup().get();
		AppTestSupport.click(confirm.findViewById(R.id.btn_Business));
		// The business button opens a dialog whose confirm button sends the request.
		AppTestSupport.click(org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button));
		Intent shown = started(confirm);
		assertEquals(ShowMsgActivity.class.getName(), shown.getComponent().getClassName());
		assertEquals("结算卡已升级为一类卡", shown.getStringExtra("msg"));
		// The screen shows the upgrade message, and the backend stores class "1" for the card.
		assertEquals("1", stub.backend().bankCard(USER).cardClass);
	}

	@Test
	public void supportedBanksAreListed() throws Exception {
		loggedIn();
		ShowSupportBankActivity banks = Robolectric.buildActivity(ShowSupportBankActivity.class).setup().get();
		ListView list = (ListView) banks.findViewById(R.id.lv_support_bank);
		AppTestSupport.waitFor(() -> list.getAdapter() != null);
		// The list loads from a backend reply, so its adapter is null until then; the seeded list
		// has 8 banks.
		assertEquals(8, list.getAdapter().getCount());
		assertEquals("中国工商银行", list.getAdapter().getItem(0));
	}

	@Test
	public void phoneIsVerifiedBeforeACardIsBound() throws Exception {
		BackendStub stub = loggedIn();
		Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), VerifyPhoneActivity.class);
		Bundle info = new Bundle();
		info.putString("name", "王小明");
		info.putString("bankNo", NEW_CARD);
		info.putString("bankName", "中国工商银行");
		intent.putExtra("info", info);
		VerifyPhoneActivity verify = Robolectric.buildActivity(VerifyPhoneActivity.class, intent).setup().get();
		// The phone number field is filled in with the logged-in user's number.
		assertEquals(USER, ((EditText) verify.findViewById(R.id.et_verify_phone)).getText().toString());
		AppTestSupport.click(verify.findViewById(R.id.btn_verify_phone_getcode));
		AppTestSupport.waitFor(() -> stub.lastSmsCode(USER) != null);
		String sent = stub.lastSmsCode(USER);
		((EditText) verify.findViewById(R.id.et_verify_phone_code)).setText("000000".equals(sent) ? "111111" : "000000");
		AppTestSupport.click(verify.findViewById(R.id.btn_verify_phone_confirm));
		AccountTest.waitForToast("短信验证码错误");
		// A wrong code leaves the screen open so that the user can try again.
		assertTrue(!verify.isFinishing());
		AppTestSupport.click(verify.findViewById(R.id.btn_verify_phone_getcode));
		// Requesting again either replaces the code or shows the sent toast; either one ends the
		// wait before the current code is typed.
		AppTestSupport.waitFor(() -> !sent.equals(stub.lastSmsCode(USER)) || "短信验证码已发送，请注意查收".equals(ShadowToast.getTextOfLatestToast()));
		((EditText) verify.findViewById(R.id.et_verify_phone_code)).setText(stub.lastSmsCode(USER));
		AppTestSupport.click(verify.findViewById(R.id.btn_verify_phone_confirm));
		AppTestSupport.waitFor(verify::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(verify).getResultCode());
		// With the right code, the screen finishes with RESULT_OK and tag "2" for the screen that
		// started it.
		assertEquals("2", shadowOf(verify).getResultIntent().getStringExtra("tag"));
	}

	/** The next activity the screen starts, once it starts one. */
	static Intent started(Activity from) throws Exception {
		// Consumes the intent, so the next call waits for a later start.
		AppTestSupport.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		return shadowOf(from).getNextStartedActivity();
	}
}
