/*
 * Pays a mobile top-up and a credit-card repayment by card and checks that the transfer server
 * booked them. A CardPayTest instance supplies the stub backend, the bound Landi reader with an IC
 * card, and the PIN and signature helpers; the transfer stub runs beside it. paidByCard takes a
 * service screen's confirm through the swipe screen to the HTML5 signature screen, whose intent
 * carries the request. CardPayTest.sign then submits that request, and the transfer stub's
 * balances and transactions are read back.
 */
package com.td.three.mmb.pay.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.td.three.mmb.pay.AppTestSupport;
import com.td.three.mmb.pay.beans.DataInfo;
import com.td.three.mmb.pay.config.PayConstants;
import com.td.three.mmb.pay.net.AppContext;
import com.td.three.mmb.pay.view.activity.CreaditCardRepayActivity;
import com.td.three.mmb.pay.view.activity.MobileRechargeActivity;
import com.td.three.mmb.pay.view.activity.SignaturePadHtml5Activity;
import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;
import com.xyf.app.ts.pay.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.PayBackend;
import readersim.SimulatedReader;
import transfer.TransferStub;

/**
 * A service paid by card (the swipe screen's JSON mode): the top-up or repayment screen → SwingLDCardActivity
 * (800245, card and PIN on the Landi reader) → SignaturePadHtml5Activity → the transfer server.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceCardPayTest {
	/**
	 * Its setUp and tearDown are called by hand, since JUnit runs only this class's own methods.
	 */
	final CardPayTest pay = new CardPayTest();
	TransferStub transfer;

	@Before
	public void setUp() throws Exception {
		pay.setUp();
		transfer = TransferStub.start();
		// Reset so that balances and transactions from earlier tests do not count.
		transfer.reset();
		pay.boundLandiReader();
	}

	@After
	public void tearDown() {
		pay.tearDown();
		// DataInfo's shared JSON object is cleared so a later test does not start with this test's
		// request.
		DataInfo.getInstance().setJsonObject(null);
	}

	/** The service screen's confirm, then the card and PIN on the reader: the signature screen. */
	static SignaturePadHtml5Activity paidByCard(Activity screen, int confirm) throws Exception {
		AppTestSupport.click(screen.findViewById(confirm));
		SwingLDCardActivity swing = AppTestSupport.next(screen, SwingLDCardActivity.class);
		// Unlike CardPayTest.swipe, this waits for the prompt before clicking it.
		AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog);
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
		CardPayTest.typePin(swing, PayBackend.TEST_CARD_PIN);
		return AppTestSupport.next(swing, SignaturePadHtml5Activity.class);
	}

	@Test
	public void mobileTopUpPaidByCardReachesThePhoneAccount() throws Exception {
		MobileRechargeActivity screen = Robolectric.buildActivity(MobileRechargeActivity.class,
				new Intent().putExtra("title", "手机充值")).setup().get();
		((EditText) screen.findViewById(R.id.et_mobile_recharge_phone)).setText("13800000001");
		((RadioButton) screen.findViewById(R.id.rb_mobile_recharge_50)).setChecked(true);
		SignaturePadHtml5Activity pad = paidByCard(screen, R.id.btn_mobile_recharge_confirm);
		// The radio choice of 50 shows as "50.00 元", and the card read is the test card.
		assertEquals("50.00 元", ((TextView) pad.findViewById(R.id.sign_amt)).getText().toString());
		assertEquals(PayBackend.TEST_CARD, ((TextView) pad.findViewById(R.id.sign_cardno)).getText().toString());
		JSONObject request = new JSONObject(pad.getIntent().getStringExtra("data"));
		assertEquals("1003", request.getString("YWDM"));
		// AppSupplierId follows the 50 chosen on the screen.
		assertEquals("50", request.getJSONObject("bz").getString("AppSupplierId"));
		// The PIN data must be 16 hex digits and must not be sixteen f's.
		assertTrue(request.getString("AppPinData").matches("[0-9A-Fa-f]{16}") && !request.getString("AppPinData").equals("ffffffffffffffff"));

		CardPayTest.sign(pad);
		AppTestSupport.waitFor(() -> "充值成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(pad.isFinishing());
		// The transfer server holds amounts in hundredths: 50 becomes 5000 on the phone number
		// typed.
		assertEquals(Long.valueOf(5000), transfer.balance("13800000001"));
	}

	@Test
	public void creditCardRepaymentPaidByCardGoesToTheNamedCard() throws Exception {
		CreaditCardRepayActivity screen = Robolectric.buildActivity(CreaditCardRepayActivity.class,
				new Intent().putExtra("title", "信用卡还款")).setup().get();
		((EditText) screen.findViewById(R.id.et_credit_repay_card_no)).setText("6225880112345678");
		((EditText) screen.findViewById(R.id.et_credit_repay_name)).setText("王小明");
		((EditText) screen.findViewById(R.id.et_credit_repay_id_no)).setText("110105199001011232");
		((EditText) screen.findViewById(R.id.et_credit_repay_amount)).setText("500");
		SignaturePadHtml5Activity pad = paidByCard(screen, R.id.btn_credit_repay_confirm);
		CardPayTest.sign(pad);
		AppTestSupport.waitFor(() -> "还款成功".equals(ShadowToast.getTextOfLatestToast()));
		// The repayment is looked up as transaction C00001 of the stub that setUp reset.
		TransferStub.Txn t = transfer.txn("C00001");
		assertEquals("6225880112345678", t.userNo);
		// The 500 typed becomes 50000 in hundredths and goes to the card number typed, not to the
		// card read.
		assertEquals(50000, t.amount);
	}
}
