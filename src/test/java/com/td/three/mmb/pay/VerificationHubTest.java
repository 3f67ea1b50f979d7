/*
 * Robolectric tests that drive the app's verification hub against the backend stub. Each test logs
 * in, sets the home state, opens the hub from the More tab, and walks each step's screens. It
 * builds the next Activity from the intent the previous one recorded, then hands its result back
 * with receiveResult. The OCR camera gets its input from the system properties ocr.idcard.1 and
 * ocr.idcard.2, which point at properties files written into the per-test temporary folder. The
 * helpers build on each other (cardAddScreen on realNameSteps, realNameSteps on realNameUserHub
 * and scan), and tests assert on both the screens and the records the stub stored.
 */
package com.td.three.mmb.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalbelia.idcard.camera.CameraActivity;
import com.td.three.mmb.pay.config.PayConstants;
import com.td.three.mmb.pay.net.AppContext;
import com.td.three.mmb.pay.view.AuthenticationActivity;
import com.td.three.mmb.pay.view.CreditcardAuthenticateActivity;
import com.td.three.mmb.pay.view.CreditcardVerifedActivity;
import com.td.three.mmb.pay.view.CreditcardVerifedInfoActivity;
import com.td.three.mmb.pay.view.MyBankCardAddActivity;
import com.td.three.mmb.pay.swing.SwintCardForCreditcardActivity;
import com.td.three.mmb.pay.view.RealNameAuthenticationActivity;
import com.td.three.mmb.pay.view.TabMainActivity;
import com.td.three.mmb.pay.view.VerifyPhoneActivity;
import com.td.three.mmb.pay.view.activity.StoreIdentityCheckActivity;
import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;
import com.xyf.app.ts.pay.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Arrays;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import backend.BackendStub;
import backend.PayBackend;

import dalbelia.idcard.android.IDCardBean;

/**
 * The verification hub: its states from the user's data, the real-name step with the ID card
 * read from a given photo (and an ID number that is not the account's), the settlement card it
 * adds (MyBankCardAddActivity, VerifyPhoneActivity; a card the server does not know), the store step, and
 * the same-name credit cards with a verification's detail.
 */
@RunWith(RobolectricTestRunner.class)
public class VerificationHubTest {

	/**
	 * Shared with BankCardChangeTest so that SMS codes and card records are looked up for the same
	 * account these screens act on.
	 */
	static final String USER = BankCardChangeTest.USER;

	/**
	 * JUnit gives each test a fresh folder and deletes it afterwards, so the OCR files and photo
	 * paths put into system properties only point at real files during the test that wrote them.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Casts the view to TextView, so an id that is missing or belongs to another view type throws
	 * instead of returning text.
	 */
	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Login, then the hub once the user's data is in (home page and account tab: terminal, not verified, ID number). */
	static AuthenticationActivity realNameUserHub() throws Exception {
		TabMainActivity home = AppTestSupport.home();
		// The second argument 0 puts the user in the state where the hub shows real-name as "未认证".
		// Tests that pass 2 see it approved instead.
		AppTestSupport.homeState("TY0000000001", 0);
		// The hub is opened only after the user's data has stored the account's ID number. The
		// real-name step compares the OCR number against this value: a match gives version_no "1",
		// a mismatch "2".
		AppTestSupport.waitFor(() -> "110105199001011232".equals(PayConstants.userNo));
		return hub(home);
	}

	/** The hub as the More tab opens it, after its own fetch of the user's data came back. */
	static AuthenticationActivity hub(TabMainActivity home) throws Exception {
		AppTestSupport.more(home, R.id.more_authentication);
		AuthenticationActivity hub = AppTestSupport.next(home, AuthenticationActivity.class);
		// The hub fills its status labels only when its own fetch returns, so reading them before
		// this wait would see empty text.
		AppTestSupport.waitFor(() -> text(hub, R.id.tv_posbind_status).length() > 0);
		return hub;
	}

	/** A properties file of what the OCR camera "reads" from the photo. */
	public static File ocr(TemporaryFolder tmp, String picture, String... fields) throws Exception {
		Properties p = new Properties();
		p.setProperty("picture", picture);
		// The fields come as alternating key and value, e.g. ("有效期至", "2030-01-01") sets one key.
		// An odd count throws ArrayIndexOutOfBoundsException on the last key.
		for (int i = 0; i < fields.length; i += 2) p.setProperty(fields[i], fields[i + 1]);
		File f = tmp.newFile();
		try (Writer w = new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8)) {
			p.store(w, null);
		}
		return f;
	}

	/** The camera and recognition screens the app opened, run through to their result. */
	static void scan(Activity screen) throws Exception {
		// getNextStartedActivity consumes the recorded intent, so each call sees the next start in
		// order, and scan must run once per OCR button.
		Intent toCamera = shadowOf(screen).getNextStartedActivity();
		assertEquals(CameraActivity.class.getName(), toCamera.getComponent().getClassName());
		CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, toCamera).setup().get();
		Intent toScan = shadowOf(camera).getNextStartedActivity();
		IDCardBean scan = Robolectric.buildActivity(IDCardBean.class, toScan).setup().get();
		// The recognition screen finishes on its own once it has read the photo. Its progress bar
		// must have reached 100 by then.
		AppTestSupport.waitFor(scan::isFinishing);
		assertEquals(100, ((ProgressBar) scan.findViewById(R.id.idcard_progress)).getProgress());
		// The results go back in reverse order of the starts. The recognition result goes to the
		// camera first, which must finish on it, and only then does the camera's result reach the
		// calling screen.
		shadowOf(camera).receiveResult(toScan, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
		assertTrue(camera.isFinishing());
		shadowOf(screen).receiveResult(toCamera, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
	}

	/** From the hub: ID card front and back read by OCR, card in hand photographed, next step. */
	Intent realNameSteps(String ocrIdNumber) throws Exception {
		File photo = tmp.newFile("idcard.jpg");
		StoreVerificationTest.writePhoto(photo, 0xC0C0C0);
		// The properties are set before the hub opens. Suffix 1 is read for the front scan and
		// suffix 2 for the back scan, matching the click order below, and both reuse the same
		// photo file.
		System.setProperty("ocr.idcard.1", ocr(tmp, photo.getPath(), "姓名", "王小明", "性别", "男", "出生", "1990-01-01",
				"住址", "北京市朝阳区建国路1号", "公民身份号码", ocrIdNumber).getPath());
		System.setProperty("ocr.idcard.2", ocr(tmp, photo.getPath(), "签发机关", "北京市公安局朝阳分局", "有效期至", "2030-01-01").getPath());

		AuthenticationActivity hub = realNameUserHub();
		// Expects the not-verified state because realNameUser set usrStatus "0" and
		// realNameUserHub passed state 0.
		assertEquals("未认证", text(hub, R.id.tv_realname_status));
		AppTestSupport.click(hub.findViewById(R.id.panel_realname));
		RealNameAuthenticationActivity realName = AppTestSupport.next(hub, RealNameAuthenticationActivity.class);

		AppTestSupport.click(realName.findViewById(R.id.btn_real_name_auth_id_card_front));
		scan(realName);
		AppTestSupport.click(realName.findViewById(R.id.btn_real_name_auth_id_card_side));
		scan(realName);
		AppTestSupport.click(realName.findViewById(R.id.btn_real_name_auth_bank_card_front));
		// The bank card photo goes through the system camera intent, not the OCR flow. No camera
		// app runs here, so the test writes the image at the EXTRA_OUTPUT path itself and reports
		// RESULT_OK.
		Intent camera = shadowOf(realName).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		StoreVerificationTest.writePhoto(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 0x3060A0);
		shadowOf(realName).receiveResult(camera, Activity.RESULT_OK, new Intent());

		AppTestSupport.click(realName.findViewById(R.id.btn_real_name_authentication_upload));
		// Upload replies with a SweetAlertDialog that mentions the ID card. Only confirming it
		// starts the card-add screen.
		AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog);
		assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.content_text)).getText().toString().contains("身份证"));
		AppTestSupport.click(ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button));
		Intent next = shadowOf(realName).getNextStartedActivity();
		assertEquals(MyBankCardAddActivity.class.getName(), next.getComponent().getClassName());
		// Both photos must have been saved to shared preferences under these keys by the time the
		// next screen is started.
		assertTrue(AppContext.sharedPref.getSharePrefString("CERT_FRONT").length() > 0);
		assertTrue(AppContext.sharedPref.getSharePrefString("BANK_FRONT").length() > 0);
		return next;
	}

	BackendStub realNameUser() throws Exception {
		BackendStub stub = AppTestSupport.backend();
		// Sets the stub user's usrStatus before any screen fetches it, so the hub opens with
		// real-name not done.
		stub.backend().user("13800000000").usrStatus = "0";
		return stub;
	}

	/** The card-add screen as the real-name step opens it, with a card swiped on it. */
	MyBankCardAddActivity cardAddScreen(String swipedCardNo) throws Exception {
		// Built from the intent the real-name step produced, so the screen carries its read_*
		// extras. The ID number matches the account's.
		MyBankCardAddActivity add = Robolectric.buildActivity(MyBankCardAddActivity.class,
				realNameSteps("110105199001011232")).setup().get();
		AppTestSupport.click(add.findViewById(R.id.btn_bank_card_add_swing_card));
		Intent toSwipe = BankCardChangeTest.started(add);
		assertEquals(SwintCardForCreditcardActivity.class.getName(), toSwipe.getComponent().getClassName());
		// the card field takes the focus on the tap and its focus listener asks for the reader: the tap doesn't ask again
		Thread.sleep(500);
		// The sleep and the main-looper idle let any delayed or posted work run first, so the null
		// check really proves that no second start was requested.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(add).peekNextStartedActivity());
		// the swipe screen hands back the card number it read with result 2 (CreditCardReadTest)
		shadowOf(add).receiveResult(toSwipe, 2, new Intent().putExtra("cardNo", swipedCardNo));
		return add;
	}

	/** The list the screen shows next (its loading dialog passes over). */
	static AlertDialog nextList(AlertDialog before) throws Exception {
		// ProgressDialog is a subclass of AlertDialog, so without the second condition the loading
		// dialog would be returned. Passing the previous list keeps it from being returned again.
		AppTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void submitCard(MyBankCardAddActivity add) {
		// Assumes the confirm dialog is already the latest dialog right after the click.
		AppTestSupport.click(add.findViewById(R.id.btn_my_bank_card_add_confirm));
		AppTestSupport.click(ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button));
	}

	@Test
	public void cardIsAddedWithThePhoneCheckedAndShownOnTheCardScreen() throws Exception {
		BackendStub stub = realNameUser();
		MyBankCardAddActivity add = cardAddScreen(BankCardChangeTest.NEW_CARD);
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		AppTestSupport.click(add.findViewById(R.id.btn_my_bank_card_add_province));
		AlertDialog provinces = nextList(before);
		// The city is picked by its label. If a label is missing, indexOf gives -1 and clickOnItem
		// cannot pick a row.
		shadowOf(provinces).clickOnItem(Arrays.asList(shadowOf(provinces).getItems()).indexOf("北京市"));
		AlertDialog cities = nextList(provinces);
		shadowOf(cities).clickOnItem(Arrays.asList(shadowOf(cities).getItems()).indexOf("朝阳区"));
		// the card field lost the focus: its bank was looked up from the number
		AppTestSupport.waitFor(() -> "中国工商银行".equals(text(add, R.id.et_my_bank_name)));
		submitCard(add);

		Intent toVerify = BankCardChangeTest.started(add);
		assertEquals(VerifyPhoneActivity.class.getName(), toVerify.getComponent().getClassName());
		VerifyPhoneActivity verify = Robolectric.buildActivity(VerifyPhoneActivity.class, toVerify).setup().get();
		AppTestSupport.click(verify.findViewById(R.id.btn_verify_phone_getcode));
		// The code is taken from the stub and typed in, so this flow checks the round trip rather
		// than a fixed code.
		AppTestSupport.waitFor(() -> stub.lastSmsCode(USER) != null);
		((EditText) verify.findViewById(R.id.et_verify_phone_code)).setText(stub.lastSmsCode(USER));
		AppTestSupport.click(verify.findViewById(R.id.btn_verify_phone_confirm));
		AppTestSupport.waitFor(verify::isFinishing);
		// The verify screen's result is passed back to the card-add screen. Only then does the
		// final dialog saying the real-name data is submitted appear.
		shadowOf(add).receiveResult(toVerify, shadowOf(verify).getResultCode(), shadowOf(verify).getResultIntent());
		AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.content_text) != null
				&& "实名认证资料已提交，请继续完成商户认证".equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.content_text)).getText().toString()));

		PayBackend.BankCard card = stub.backend().bankCard(USER);
		// The chosen province and city labels are stored as ids. The branch name and line number
		// come from the bank lookup made when the card field lost focus.
		assertEquals("110000", card.provinceId);
		assertEquals("110105", card.cityId);
		assertEquals("中国工商银行总行", card.branchName);
		assertEquals("102100000000", card.lineNumber);
		// The card screen masks the number, keeping only its first four and last four digits.
		assertEquals("6222***********0123", text(BankCardTest.cardScreen(), R.id.tv_bank_num));
		assertEquals("审核中", BankCardTest.cardScreenStatus());
	}

	@Test
	public void theCardsBankIsConfirmedAndThePhoneCheckShowsIt() throws Exception {
		realNameUser();
		MyBankCardAddActivity add = cardAddScreen(BankCardChangeTest.NEW_CARD);
		// a tap on the blank area takes the focus from the card field: its bank is looked up
		AppTestSupport.click(add.findViewById(R.id.layout));
		// The confirmation dialog names the card type, bank and branch. Confirming it goes
		// straight to the phone check without pressing the submit button.
		AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog
				&& "您为[借记卡]，[中国工商银行]，开户支行为[中国工商银行总行]，请您确认".equals(
						((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.content_text)).getText().toString()));
		AppTestSupport.click(ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button));

		Intent toVerify = BankCardChangeTest.started(add);
		assertEquals(VerifyPhoneActivity.class.getName(), toVerify.getComponent().getClassName());
		VerifyPhoneActivity verify = Robolectric.buildActivity(VerifyPhoneActivity.class, toVerify).setup().get();
		assertTrue(text(verify, R.id.tv_verify_phone_card).contains("中国工商银行"));
	}

	@Test
	public void aCardTheServerDoesNotKnowIsNotAdded() throws Exception {
		BackendStub stub = realNameUser();
		// A number the stub's bank lookup does not know. Submitting it must end in a toast, with
		// no phone check started and no card stored.
		MyBankCardAddActivity add = cardAddScreen("6999991234567890123");
		submitCard(add);
		AccountTest.waitForToast("暂不支持该银行卡，请查看支持银行");
		assertEquals(null, shadowOf(add).getNextStartedActivity());
		assertEquals(null, stub.backend().bankCard(USER));
	}

	@Test
	public void provincesThatCannotBeFetchedAreReportedAndTheLoadingDialogCloses() throws Exception {
		BackendStub stub = realNameUser();
		MyBankCardAddActivity add = cardAddScreen(BankCardChangeTest.NEW_CARD);
		// With the stub stopped the province request fails. The finally block restarts the stub
		// even if an assertion fails, so later tests still reach a running backend.
		stub.stop();
		try {
			AppTestSupport.click(add.findViewById(R.id.btn_my_bank_card_add_province));
			AccountTest.waitForToast("获取省份信息异常");
			// Besides the toast, the loading dialog must be closed after the failure.
			assertTrue(!ShadowDialog.getLatestDialog().isShowing());
		} finally {
			BackendStub.start();
		}
	}

	@Test
	public void realNameIsReadFromTheIdPhotosAndPassedToTheCardStep() throws Exception {
		realNameUser();
		Intent next = realNameSteps("110105199001011232");
		assertEquals("王小明", next.getStringExtra("read_name"));
		assertEquals("110105199001011232", next.getStringExtra("read_idcard"));
		// The back side's validity date "2030-01-01" is passed on without dashes.
		assertEquals("20300101", next.getStringExtra("read_endDate"));
		assertEquals("北京市公安局朝阳分局", next.getStringExtra("read_issuingAuthority"));
		// "1" when the OCR ID number equals the account's.
		assertEquals("1", next.getStringExtra("version_no"));
	}

	@Test
	public void anIdNumberThatIsNotTheAccountsIsMarkedAsRejected() throws Exception {
		realNameUser();
		Intent next = realNameSteps("110105199001011259");
		assertEquals("110105199001011259", next.getStringExtra("read_idcard"));
		// "2" when the OCR ID number differs from the account's.
		assertEquals("2", next.getStringExtra("version_no"));
	}

	@Test
	public void storeStepOpensFromTheHubAndItsStateIsShownAfterwards() throws Exception {
		BackendStub stub = AppTestSupport.backend();
		TabMainActivity home = AppTestSupport.home();
		// State 2 shows real-name approved and the store step as "草稿".
		AppTestSupport.homeState("TY0000000001", 2);
		AuthenticationActivity hub = hub(home);
		assertEquals("审核通过", text(hub, R.id.tv_realname_status));
		assertEquals("草稿", text(hub, R.id.tv_identity_status));
		AppTestSupport.click(hub.findViewById(R.id.panel_identitycheck));
		Intent toForm = shadowOf(hub).getNextStartedActivity();
		assertEquals(StoreIdentityCheckActivity.class.getName(), toForm.getComponent().getClassName());
		// The hub starts the store form with action "2".
		assertEquals("2", toForm.getAction());
		StoreIdentityCheckActivity form = Robolectric.buildActivity(StoreIdentityCheckActivity.class, toForm).setup().get();
		StoreVerificationTest.fill(form, "美味小吃店", "北京市朝阳区建国路88号", "110105012345678", "");
		AppTestSupport.click(form.findViewById(R.id.iv_bl));
		StoreVerificationTest.takePhoto(form, 0x2050C0);
		StoreVerificationTest.confirm(form);
		AppTestSupport.waitFor(form::isFinishing);
		// Submitting moves the stub's merchant record to status "1", and a reopened hub shows
		// "待审核".
		assertEquals("1", stub.backend().merchant("13800000000").status);
		assertEquals("待审核", text(hub(home), R.id.tv_identity_status));
	}

	@Test
	public void creditCardVerificationsAreListedAndARefusedOneOffersANewTry() throws Exception {
		BackendStub stub = AppTestSupport.backend();
		TabMainActivity home = AppTestSupport.home();
		AppTestSupport.homeState("TY0000000001", 2);
		// a verification sent earlier, as CreditcardVerifedActivity sends it
		PayBackend b = stub.backend();
		Map<String, String> sms = new HashMap<>();
		sms.put("USRMP", "13800000000");
		sms.put("CARD_MOBILE", "13800000000");
		b.dispatch(new PayBackend.Request("800000", sms));
		Map<String, String> auth = new HashMap<>();
		auth.put("USRMP", "13800000000");
		auth.put("BANKCARDTYPE", "02");
		auth.put("BANKCARDCODE", "4367480012345678");
		auth.put("CARD_MOBILE", "13800000000");
		auth.put("AUTHIMG", java.util.Base64.getEncoder().encodeToString(new byte[] {1, 2, 3}));
		auth.put("VERIFYNUM", b.lastSmsCode("13800000000"));
		auth.put("CRDEND", "2812");
		assertEquals("000000", b.dispatch(new PayBackend.Request("checkCreditCardAuthInfo", auth)).code());
		b.reviewCreditAuth("13800000000", "4367480012345678", false, "照片不清晰");

		AuthenticationActivity hub = hub(home);
		AppTestSupport.click(hub.findViewById(R.id.card_Authentication));
		CreditcardAuthenticateActivity list = AppTestSupport.next(hub, CreditcardAuthenticateActivity.class);
		ListView rows = (ListView) list.findViewById(R.id.bank_authenticate_lv);
		// The list fills in asynchronously. Exactly one row, the seeded card, is expected.
		AppTestSupport.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
		shadowOf(rows).performItemClick(0);
		CreditcardVerifedInfoActivity info = AppTestSupport.next(list, CreditcardVerifedInfoActivity.class);
		ListView detail = (ListView) info.findViewById(R.id.bank_verifed_info_lv);
		AppTestSupport.waitFor(() -> detail.getAdapter() != null);
		// Rows 5 and 6 of the detail adapter hold the status and the refusal reason.
		assertEquals("认证失败", ((Map<?, ?>) detail.getAdapter().getItem(5)).get("value"));
		assertEquals("照片不清晰", ((Map<?, ?>) detail.getAdapter().getItem(6)).get("value"));
		assertTrue(info.findViewById(R.id.btn_bank_verifed_info).isEnabled());
		AppTestSupport.click(info.findViewById(R.id.btn_bank_verifed_info));
		Intent again = shadowOf(info).getNextStartedActivity();
		assertEquals(CreditcardVerifedActivity.class.getName(), again.getComponent().getClassName());
		// For a refused verification the retry button is enabled and reopens the verification
		// screen with tag "01".
		assertEquals("01", again.getStringExtra("tag"));
	}
}
