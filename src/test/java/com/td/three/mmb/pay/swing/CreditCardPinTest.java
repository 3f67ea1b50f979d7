package com.td.three.mmb.pay.swing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.dalbelia.bankcard.camera.ScanCamera;
import com.td.three.mmb.pay.AppTestSupport;
import com.td.three.mmb.pay.StoreVerificationTest;
import com.td.three.mmb.pay.VerificationHubTest;
import com.td.three.mmb.pay.config.PayConstants;
import com.td.three.mmb.pay.view.PayCardVerifedActivity;
import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;
import com.xyf.app.ts.pay.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.math.BigDecimal;

import backend.PayBackend;

/**
 * Credit-card pay verification on the credit-card screen, a reader family each: the card read on
 * the reader, and its PIN, typed on the phone or the reader, reaching the backend as the block the
 * reader makes of it.
 */
@RunWith(RobolectricTestRunner.class)
public class CreditCardPinTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	final CardPayTest pay = new CardPayTest();

	@Before
	public void setUp() throws Exception {
		pay.setUp();
	}

	@After
	public void tearDown() {
		pay.tearDown();
		System.clearProperty("ocr.bankcard");
		PayConstants.currentStep = null;
		PayConstants.authImage = null;
	}

	/**
	 * 刷卡认证 (PayCardVerifedActivity; nothing starts it, README) with the card photographed and
	 * submitted: the credit-card screen it opens for the 5 yuan payment, its reader prompt confirmed.
	 */
	SwintCardForCreditcardActivity paymentScreen() throws Exception {
		File photo = File.createTempFile("card", ".jpg", tmp.getRoot());
		StoreVerificationTest.writePhoto(photo, 0x203080);
		System.setProperty("ocr.bankcard", VerificationHubTest.ocr(tmp, photo.getPath(), "cardNo", PayBackend.TEST_CARD).getPath());
		PayCardVerifedActivity screen = Robolectric.buildActivity(PayCardVerifedActivity.class).setup().get();
		AppTestSupport.click(screen.findViewById(R.id.iv_pay_bank_card_pic));
		Intent toCamera = shadowOf(screen).getNextStartedActivity();
		ScanCamera camera = Robolectric.buildActivity(ScanCamera.class, toCamera).setup().get();
		shadowOf(screen).receiveResult(toCamera, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
		AppTestSupport.click(screen.findViewById(R.id.btn_submit_pay_certification));
		SwintCardForCreditcardActivity card = AppTestSupport.next(screen, SwintCardForCreditcardActivity.class);
		((SweetAlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.confirm_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return card;
	}

	/** The backend's refusal on the confirm screen ("交易失败：…"), or null. */
	static String refusal() {
		Dialog d = ShadowDialog.getLatestDialog();
		String text = d instanceof SweetAlertDialog && d.isShowing() ? CardPayTest.contentOf((SweetAlertDialog) d) : null;
		return text != null && text.startsWith("交易失败") ? text : null;
	}

	/** XN80S (02/02): no keypad on the reader, the swiped card's PIN is typed on the phone; the 5 yuan are paid. */
	@Test
	public void keypadLessXnReaderMakesTheBlockOfThePinTypedOnThePhone() throws Exception {
		// The bind screen gives a name containing XN80S family 02/02; the XN-BT prefix keeps the classic link the stand-in serves.
		pay.xn = AppTestSupport.xnReader("XN-BT-XN80S-0001", "00:11:22:33:44:55");
		pay.bind("XN-BT-XN80S-0001");
		// The credit-card screen reads the family (PayConstants.sdkFlag/sdkFlagType) the 收款 screen set.
		pay.paysWithSwipedCard(null);
		assertEquals("支付成功", paysFiveYuan(PayBackend.TEST_CARD_PIN));
		assertEquals(new BigDecimal("5.00"), pay.user.orders.get(0).amount);
	}

	/** Newland (XYF-AX): the swiped card's PIN typed on the phone, its block encrypted on the reader; a wrong one is refused. */
	@Test
	public void newlandReaderEncryptsThePinTypedOnThePhone() throws Exception {
		pay.bind("XYF-AX-0001");
		pay.paysWithSwipedCard(PayBackend.TEST_CARD_PIN);
		assertEquals("交易失败：密码错误", paysFiveYuan("654321"));
		assertEquals("支付成功", paysFiveYuan(PayBackend.TEST_CARD_PIN));
	}

	/** Landi (M36, 01/01): the swiped card's number and tracks read from the reader, its PIN typed on the reader. */
	@Test
	public void landiReaderGivesTheSwipedCardBeforeItsPin() throws Exception {
		pay.bind("M36-0001");
		pay.paysWithSwipedCard(PayBackend.TEST_CARD_PIN);
		assertEquals("支付成功", paysFiveYuan(null));
		assertEquals(PayBackend.TEST_CARD, pay.user.orders.get(0).cardNo);
	}

	/** MF: the swiped card read on the reader, its PIN typed on the phone and made into a block with the card's number. */
	@Test
	public void mfReaderGivesTheSwipedCardForThePinBlock() throws Exception {
		pay.bind("MF-0001");
		pay.paysWithSwipedCard(PayBackend.TEST_CARD_PIN);
		assertEquals("支付成功", paysFiveYuan(PayBackend.TEST_CARD_PIN));
		assertEquals(PayBackend.TEST_CARD, pay.user.orders.get(0).cardNo);
	}

	/** Pays the 5 yuan with the PIN typed on the phone (or, null, on the reader): the new order's status, or the refusal. */
	String paysFiveYuan(String pin) throws Exception {
		SwintCardForCreditcardActivity card = paymentScreen();
		int orders = pay.user.orders.size();
		if (pin != null) {
			CardPayTest.typePin(card.pop, pin);
		}
		CardPayTest.signAndConfirm(card);
		AppTestSupport.waitFor(() -> pay.user.orders.size() > orders || refusal() != null);
		return pay.user.orders.size() > orders ? pay.user.orders.get(0).status : refusal();
	}
}
