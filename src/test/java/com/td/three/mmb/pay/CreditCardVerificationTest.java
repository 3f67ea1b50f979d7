/*
 * Exercises the same-name credit card verification screen against the backend stub: photographing
 * the card through the OCR camera, entering the number or reading it on a reader, confirming
 * another phone by SMS when needed, and submitting. The OCR result and the reader's card data
 * reach the app through system properties. clear wipes these after every test and also disconnects
 * and stops any reader a test started. photograph and submit are shared steps, and submit confirms
 * the dialog that every submission raises. Each test then checks that the screen finished, the
 * toast, and the record stored under the account's phone.
 */
package com.td.three.mmb.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalbelia.bankcard.camera.ScanCamera;
import com.renlario.minipos.pub.PosCommands;
import com.td.three.mmb.pay.config.PayConstants;
import com.td.three.mmb.pay.swing.SwingLDCardActivity;
import com.td.three.mmb.pay.view.AuthenticationActivity;
import com.td.three.mmb.pay.view.CreditcardAuthenticateActivity;
import com.td.three.mmb.pay.view.CreditcardVerifedActivity;
import com.td.three.mmb.pay.view.TabMainActivity;
import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;
import com.xyf.app.ts.pay.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import backend.BackendStub;
import backend.PayBackend;
import reader.XnReader;

/**
 * Same-name credit card: the card photographed through the OCR camera, its number typed or read
 * on the bound reader, the card's phone, then the submission.
 */
@RunWith(RobolectricTestRunner.class)
public class CreditCardVerificationTest {

	/**
	 * Holds the card photo and the OCR result files; JUnit deletes the folder after each test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Set only by the chip card test, so clear knows whether a reader must be disconnected and
	 * stopped.
	 */
	XnReader reader;

	@After
	public void clear() {
		// System properties outlive a test, so these are cleared to stop one test's OCR and reader
		// data from reaching the next.
		for (String name : new String[] { "ocr.bankcard", "reader.card.pan", "reader.card.type" }) {
			System.clearProperty(name);
		}
		if (reader != null) {
			PosCommands.disconnectPos(RuntimeEnvironment.getApplication());
			reader.stop();
		}
	}

	/**
	 * Opens the screen directly and checks that the name is filled in from the login. It
	 * photographs the card with OCR set to report cardNo, then types the same number, and returns
	 * a screen that needs only a phone number.
	 */
	CreditcardVerifedActivity photographed(String cardNo) throws Exception {
		// opened from the list's "new verification"
		CreditcardVerifedActivity screen = Robolectric.buildActivity(CreditcardVerifedActivity.class).setup().get();
		assertEquals("王小明", ((EditText) screen.findViewById(R.id.et_username)).getText().toString());
		photograph(screen, cardNo);

		// the card number typed in (请刷卡或输入信用卡号)
		((EditText) screen.findViewById(R.id.et_bankcard_no)).setText(cardNo);
		return screen;
	}

	void photograph(CreditcardVerifedActivity screen, String cardNo) throws Exception {
		File photo = tmp.newFile("card.jpg");
		// Writes a test image into the temp file. The OCR result file built from it names the card
		// number the camera should report, and its path is passed through the ocr.bankcard
		// property.
		StoreVerificationTest.writePhoto(photo, 0x203080);
		System.setProperty("ocr.bankcard", VerificationHubTest.ocr(tmp, photo.getPath(), "cardNo", cardNo).getPath());
		AppTestSupport.click(screen.findViewById(R.id.iv_bank_card_pic));
		// Tapping the card picture starts the scan camera; the dev code extra is checked on the
		// way into the camera and again in its result.
		Intent toCamera = shadowOf(screen).getNextStartedActivity();
		assertEquals(ScanCamera.class.getName(), toCamera.getComponent().getClassName());
		assertEquals("YOUR_DALBELIA_DEV_CODE", toCamera.getStringExtra("devCode"));
		ScanCamera camera = Robolectric.buildActivity(ScanCamera.class, toCamera).setup().get();
		assertEquals("YOUR_DALBELIA_DEV_CODE", shadowOf(camera).getResultIntent().getStringExtra("devCode"));
		// The camera's result is delivered back by hand; after that, PayConstants.authImg must
		// hold the photo.
		shadowOf(screen).receiveResult(toCamera, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
		assertTrue(PayConstants.authImg.length() > 0);
	}

	/** The confirmation that the photo is of the same-name credit card, once it shows. */
	static android.app.Dialog confirmation() {
		// Returns the first shown SweetAlertDialog that is still showing and whose content starts
		// with 请再次确认, or null while there is none, so callers can poll it.
		for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof SweetAlertDialog && d.isShowing()
					&& ((TextView) d.findViewById(R.id.content_text)).getText().toString().startsWith("请再次确认")) {
				return d;
			}
		}
		return null;
	}

	/**
	 * Taps submit, waits for the confirmation and confirms it; it does not wait for the outcome,
	 * which each caller checks itself.
	 */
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
		// Records are listed under the account's phone 13800000000. Status 01 is the value
		// expected after this submission, and a positive image size shows that the photo was sent.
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
		// Picks a code sure to differ from the one sent: 111111 if the stub sent 000000, otherwise
		// 000000.
		String wrong = "000000".equals(stub.lastSmsCode("13900000009")) ? "111111" : "000000";
		((EditText) screen.findViewById(R.id.et_mobile_verify_phoneverify)).setText(wrong);
		submit(screen);
		// A wrong code gives nothing to wait for, so the test waits a fixed 1.5 seconds and then
		// checks that the screen is still open and nothing was stored.
		long until = System.currentTimeMillis() + 1500;
		AppTestSupport.waitFor(() -> System.currentTimeMillis() > until);
		assertTrue(!screen.isFinishing());
		assertTrue(stub.backend().creditAuths("13800000000").isEmpty());
		((EditText) screen.findViewById(R.id.et_mobile_verify_phoneverify)).setText(stub.lastSmsCode("13900000009"));
		submit(screen);
		AppTestSupport.waitFor(screen::isFinishing);
		// The stored record keeps the card's own phone while it stays listed under the account's
		// phone.
		assertEquals("13900000009", stub.backend().creditAuths("13800000000").get(0).mobile);
	}

	/** A chip card read on the bound XN reader (its expiry comes as tag 5F24 whole, YYMMDD). */
	@Test
	public void chipCardReadOnTheBoundReaderIsSubmittedAndListedUnderReview() throws Exception {
		BackendStub stub = AppTestSupport.backend();
		// The reader reports this PAN as an IC card through these properties, which clear removes
		// afterwards.
		System.setProperty("reader.card.pan", "5218990155667788");
		System.setProperty("reader.card.type", "IC");
		reader = AppTestSupport.xnReader("XN-BT-0001", "00:11:22:33:44:55");
		// The binding screen is paused, stopped and destroyed before the home screen starts, so
		// the home screen sees the bound terminal.
		AppTestSupport.bindReader(stub, () -> true).pause().stop().destroy();
		TabMainActivity home = AppTestSupport.home(); // the next start: its 800003 gives the bound terminal
		AppTestSupport.homeState("XN2016000000001", 2);
		AuthenticationActivity hub = VerificationHubTest.hub(home);
		AppTestSupport.click(hub.findViewById(R.id.card_Authentication));
		CreditcardAuthenticateActivity list = AppTestSupport.next(hub, CreditcardAuthenticateActivity.class);
		AppTestSupport.click(list.findViewById(R.id.btn_bank_authenticate));
		CreditcardVerifedActivity screen = AppTestSupport.next(list, CreditcardVerifedActivity.class);
		photograph(screen, "5218990155667788");

		// The number button opens the swipe screen instead of typing. Confirming its dialog makes
		// it read the card and finish.
		AppTestSupport.click(screen.findViewById(R.id.btn_bankcard_no));
		SwingLDCardActivity swing = AppTestSupport.next(screen, SwingLDCardActivity.class);
		AppTestSupport.click(ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button));
		AppTestSupport.waitFor(swing::isFinishing);
		// The swipe screen's result is delivered back by hand, which fills the number field with
		// the PAN the reader reported.
		shadowOf(screen).receiveResult(swing.getIntent(), shadowOf(swing).getResultCode(), shadowOf(swing).getResultIntent());
		assertEquals("5218990155667788", ((EditText) screen.findViewById(R.id.et_bankcard_no)).getText().toString());
		((EditText) screen.findViewById(R.id.et_phone_no)).setText("13900000009");
		AppTestSupport.click(screen.findViewById(R.id.btn_mobile_verify_getverify));
		AppTestSupport.waitFor(() -> stub.lastSmsCode("13900000009") != null);
		((EditText) screen.findViewById(R.id.et_mobile_verify_phoneverify)).setText(stub.lastSmsCode("13900000009"));
		submit(screen);
		AppTestSupport.waitFor(screen::isFinishing);

		// Opening the list again from the hub reloads it, and its single row shows the pending
		// status.
		AppTestSupport.click(hub.findViewById(R.id.card_Authentication));
		ListView rows = (ListView) AppTestSupport.next(hub, CreditcardAuthenticateActivity.class).findViewById(R.id.bank_authenticate_lv);
		AppTestSupport.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
		TextView status = (TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.tv_bank_msg_status);
		assertEquals("审核中", status.getText().toString());
		// The expiry is stored as the full six characters 291231, with the day included.
		assertEquals("291231", stub.backend().creditAuths("13800000000").get(0).expiry);
	}
}
