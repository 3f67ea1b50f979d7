package com.td.three.mmb.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.dalbelia.bankcard.camera.ScanCamera;
import com.td.three.mmb.pay.config.PayConstants;
import com.td.three.mmb.pay.view.CreditcardVerifedActivity;
import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;
import com.xyf.app.ts.pay.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import backend.BackendStub;
import backend.PayBackend;

/**
 * Same-name credit card: the card photographed through the OCR camera, its number typed, the
 * card's phone, then the submission.
 */
@RunWith(RobolectricTestRunner.class)
public class CreditCardVerificationTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void clear() {
		System.clearProperty("ocr.bankcard");
	}

	CreditcardVerifedActivity photographed(String cardNo) throws Exception {
		File photo = tmp.newFile("card.jpg");
		StoreVerificationTest.writePhoto(photo, 0x203080);
		System.setProperty("ocr.bankcard", VerificationHubTest.ocr(tmp, photo.getPath(), "cardNo", cardNo).getPath());

		// opened from the list's "new verification"
		CreditcardVerifedActivity screen = Robolectric.buildActivity(CreditcardVerifedActivity.class).setup().get();
		assertEquals("王小明", ((EditText) screen.findViewById(R.id.et_username)).getText().toString());
		AppTestSupport.click(screen.findViewById(R.id.iv_bank_card_pic));
		Intent toCamera = shadowOf(screen).getNextStartedActivity();
		assertEquals(ScanCamera.class.getName(), toCamera.getComponent().getClassName());
		assertEquals("YOUR_DALBELIA_DEV_CODE", toCamera.getStringExtra("devCode"));
		ScanCamera camera = Robolectric.buildActivity(ScanCamera.class, toCamera).setup().get();
		assertEquals("YOUR_DALBELIA_DEV_CODE", shadowOf(camera).getResultIntent().getStringExtra("devCode"));
		shadowOf(screen).receiveResult(toCamera, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
		assertTrue(PayConstants.authImg.length() > 0);

		// the card number typed in (请刷卡或输入信用卡号)
		((EditText) screen.findViewById(R.id.et_bankcard_no)).setText(cardNo);
		return screen;
	}

	/** The confirmation that the photo is of the same-name credit card, once it shows. */
	static android.app.Dialog confirmation() {
		for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof SweetAlertDialog && d.isShowing()
					&& ((TextView) d.findViewById(R.id.content_text)).getText().toString().startsWith("请再次确认")) {
				return d;
			}
		}
		return null;
	}

	static void submit(CreditcardVerifedActivity screen) throws Exception {
		AppTestSupport.click(screen.findViewById(R.id.btn_submit_certification));
		AppTestSupport.waitFor(() -> confirmation() != null);
		AppTestSupport.click(confirmation().findViewById(R.id.confirm_button));
	}

	@Test
	public void creditCardIsSubmittedWithItsPhotoAndGoesToReview() throws Exception {
		BackendStub stub = AppTestSupport.backend();
		AppTestSupport.login();
		CreditcardVerifedActivity screen = photographed("4367480012345678");
		((EditText) screen.findViewById(R.id.et_phone_no)).setText("13800000000");
		submit(screen);
		AppTestSupport.waitFor(screen::isFinishing);
		assertEquals("认证资料已提交，请等待审核", ShadowToast.getTextOfLatestToast());
		PayBackend.CreditAuth a = stub.backend().creditAuths("13800000000").get(0);
		assertEquals("4367480012345678", a.cardNo);
		assertEquals("01", a.status);
		assertTrue(a.imageBytes > 0);
	}

	@Test
	public void aCardOnAnotherPhoneNeedsTheRightSmsCode() throws Exception {
		BackendStub stub = AppTestSupport.backend();
		AppTestSupport.login();
		CreditcardVerifedActivity screen = photographed("4367480012345678");
		((EditText) screen.findViewById(R.id.et_phone_no)).setText("13900000009");
		AppTestSupport.click(screen.findViewById(R.id.btn_mobile_verify_getverify));
		AppTestSupport.waitFor(() -> stub.lastSmsCode("13900000009") != null);
		String wrong = "000000".equals(stub.lastSmsCode("13900000009")) ? "111111" : "000000";
		((EditText) screen.findViewById(R.id.et_mobile_verify_phoneverify)).setText(wrong);
		submit(screen);
		long until = System.currentTimeMillis() + 1500;
		AppTestSupport.waitFor(() -> System.currentTimeMillis() > until);
		assertTrue(!screen.isFinishing());
		assertTrue(stub.backend().creditAuths("13800000000").isEmpty());
		((EditText) screen.findViewById(R.id.et_mobile_verify_phoneverify)).setText(stub.lastSmsCode("13900000009"));
		submit(screen);
		AppTestSupport.waitFor(screen::isFinishing);
		assertEquals("13900000009", stub.backend().creditAuths("13800000000").get(0).mobile);
	}
}
