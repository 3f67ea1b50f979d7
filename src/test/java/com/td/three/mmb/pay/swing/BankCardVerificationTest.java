/*
 * Verifies a debit card by photographing it and paying 5 with it on a bound reader, reusing
 * CardPayTest's setup, PIN entry and signing. The recognised card number comes from an OCR result
 * file named by the ocr.bankcard system property. tearDown therefore clears that property along
 * with the PayConstants step and image the flow leaves behind. After payment the stub holds a
 * pending bank auth tied to the payment's order; the test rejects it in the backend and reads the
 * reason on the info screen.
 */
package com.td.three.mmb.pay.swing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.dalbelia.bankcard.camera.ScanCamera;
import com.td.three.mmb.pay.AppTestSupport;
import com.td.three.mmb.pay.StoreVerificationTest;
import com.td.three.mmb.pay.VerificationHubTest;
import com.td.three.mmb.pay.config.PayConstants;
import com.td.three.mmb.pay.view.BankAuthenticateActivity;
import com.td.three.mmb.pay.view.BankCardVerifedActivity;
import com.td.three.mmb.pay.view.BankVerifedInfoActivity;
import com.td.three.mmb.pay.view.activity.SignaturePadActivity;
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
import java.util.Map;

import backend.PayBackend;

/**
 * Debit-card verification from the list of verifications: the card photographed, then the small
 * payment made with it on the bound reader; the photo goes up with that payment's order.
 */
@RunWith(RobolectricTestRunner.class)
public class BankCardVerificationTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * A CardPayTest instance serves as a fixture; its setUp, tearDown, stub and user are driven
	 * from this class rather than run as tests.
	 */
	final CardPayTest pay = new CardPayTest();

	@Before
	public void setUp() throws Exception {
		pay.setUp();
		pay.boundLandiReader();
	}

	@After
	public void tearDown() {
		pay.tearDown();
		System.clearProperty("ocr.bankcard");
		// These are static, so they would carry into the next test unless cleared here.
		PayConstants.currentStep = null;
		PayConstants.authImage = null;
	}

	/** The verification screen as the list's "new" button opens it, with the card photographed. */
	BankCardVerifedActivity photographed(String cardNo) throws Exception {
		File photo = tmp.newFile("card.jpg");
		StoreVerificationTest.writePhoto(photo, 0x203080);
		// The OCR result prepared for this photo carries the given card number, so the scan
		// reports it.
		System.setProperty("ocr.bankcard", VerificationHubTest.ocr(tmp, photo.getPath(), "cardNo", cardNo).getPath());
		BankAuthenticateActivity list = Robolectric.buildActivity(BankAuthenticateActivity.class).setup().get();
		AppTestSupport.click(list.findViewById(R.id.btn_bank_authenticate_new));
		BankCardVerifedActivity screen = AppTestSupport.next(list, BankCardVerifedActivity.class);
		AppTestSupport.click(screen.findViewById(R.id.iv_bank_card_pic));
		Intent toCamera = shadowOf(screen).getNextStartedActivity();
		ScanCamera camera = Robolectric.buildActivity(ScanCamera.class, toCamera).setup().get();
		// The camera screen is built from the started intent and its result is handed back by
		// hand, since Robolectric does not pass results between activities on its own.
		shadowOf(screen).receiveResult(toCamera, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
		return screen;
	}

	/** Submit, then the 5 yuan payment: reader prompt, PIN, signature, confirm. */
	PayByCardConfirmActivity payWith(BankCardVerifedActivity screen) throws Exception {
		AppTestSupport.click(screen.findViewById(R.id.btn_submit_certification));
		SwingLDCardActivity swing = AppTestSupport.next(screen, SwingLDCardActivity.class);
		assertEquals("5", swing.getIntent().getStringExtra("TXAMT"));
		((SweetAlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.confirm_button).performClick();
		// Confirming the reader prompt queues work on the main looper; idling it lets that work
		// run before the PIN is typed.
		shadowOf(Looper.getMainLooper()).idle();
		CardPayTest.typePin(swing, PayBackend.TEST_CARD_PIN);
		SignaturePadActivity pad = AppTestSupport.next(swing, SignaturePadActivity.class);
		CardPayTest.sign(pad);
		PayByCardConfirmActivity confirm = AppTestSupport.next(pad, PayByCardConfirmActivity.class);
		AppTestSupport.click(confirm.findViewById(R.id.btn_pay_by_card_confirm_pay));
		return confirm;
	}

	@Test
	public void photographedCardIsSubmittedWithThePaymentMadeWithIt() throws Exception {
		PayByCardConfirmActivity confirm = payWith(photographed(PayBackend.TEST_CARD));
		AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog && CardPayTest.contentOf(
				(SweetAlertDialog) ShadowDialog.getLatestDialog()).startsWith("您的银行卡认证申请已提交"));
		PayBackend.CreditAuth a = pay.stub.backend().bankAuths("13800000000").get(0);
		assertEquals(PayBackend.TEST_CARD, a.cardNo);
		// The auth is stored with status 01 and the order number of the user's first order, the
		// one this payment created.
		assertEquals("01", a.status);
		assertEquals(pay.user.orders.get(0).ordNo, a.orderNo);
		// The auth is rejected with a reason before the dialog is confirmed, so the info screen
		// loads the rejection.
		pay.stub.backend().reviewBankAuth("13800000000", PayBackend.TEST_CARD, false, "照片不清晰");
		AppTestSupport.click(ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button));
		BankVerifedInfoActivity info = AppTestSupport.next(confirm, BankVerifedInfoActivity.class);
		assertEquals(PayBackend.TEST_CARD, info.getIntent().getStringExtra("bankNo"));
		ListView detail = (ListView) info.findViewById(R.id.bank_verifed_info_lv);
		AppTestSupport.waitFor(() -> detail.getAdapter() != null);
		// The detail rows are maps with a "value" key; rows 0, 3 and 6 are expected to hold
		// M00000001, the debit-card kind and the rejection reason.
		assertEquals("M00000001", ((Map<?, ?>) detail.getAdapter().getItem(0)).get("value"));
		assertEquals("借记卡", ((Map<?, ?>) detail.getAdapter().getItem(3)).get("value"));
		assertEquals("照片不清晰", ((Map<?, ?>) detail.getAdapter().getItem(6)).get("value"));
	}
}
