/*
 * Checks that the card-add screen receives a card number read on a bound XN reader. setUp starts
 * the simulated XN reader and binds it before each test; tearDown closes the POS link and stops
 * the reader. The test opens the card-read screen from the card-add screen and confirms its
 * prompt. It then waits for that screen to finish and passes its result back to the card-add
 * screen by hand.
 */
package com.td.three.mmb.pay.swing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.renlario.minipos.pub.PosCommands;
import com.td.three.mmb.pay.AppTestSupport;
import com.td.three.mmb.pay.view.MyBankCardAddActivity;
import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;
import com.xyf.app.ts.pay.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;


import backend.BackendStub;
import reader.XnReader;

/**
 * The card-add screen's card read: with the XN reader bound on the bind screen, 刷卡 on
 * MyBankCardAddActivity (800245) opens SwintCardForCreditcardActivity (getCardNoFlag 1), which
 * reads the swiped card on the reader and hands the card number back with result code 2; the
 * card-add screen shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class CreditCardReadTest {
	static final String MAC = "00:11:22:33:44:55";
	static final String NAME = "XN-BT-0001";

	BackendStub stub;
	Application context;
	XnReader reader;

	@Before
	public void setUp() throws Exception {
		stub = AppTestSupport.backend();
		context = RuntimeEnvironment.getApplication();
		reader = AppTestSupport.xnReader(NAME, MAC);
		// The bind screen, with the reader found at once, is closed through pause, stop and
		// destroy before the test runs.
		AppTestSupport.bindReader(stub, () -> true).pause().stop().destroy();
	}

	@After
	public void tearDown() {
		PosCommands.disconnectPos(context);
		reader.stop();
	}

	@Test
	public void swipedCardNumberIsHandedBackToTheCardAddScreen() throws Exception {
		// As the real-name step opens it (VerificationHubTest), here with its form empty.
		MyBankCardAddActivity add = Robolectric.buildActivity(MyBankCardAddActivity.class, new Intent().putExtra("data", "{}")).setup().get();
		AppTestSupport.click(add.findViewById(R.id.btn_bank_card_add_swing_card));
		SwintCardForCreditcardActivity swing = AppTestSupport.next(add, SwintCardForCreditcardActivity.class);
		SweetAlertDialog prompt = (SweetAlertDialog) ShadowDialog.getLatestDialog();
		// Confirming the prompt starts the read; idling the main looper runs the work the click
		// posted.
		prompt.findViewById(R.id.confirm_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		AppTestSupport.waitFor(swing::isFinishing);
		// Result code 2 carries the card number, and the swipe reports card type "02".
		assertEquals(2, shadowOf(swing).getResultCode());
		assertEquals("02", shadowOf(swing).getResultIntent().getStringExtra("cardType"));
		// Robolectric does not route the result by itself, so it is handed to the card-add screen,
		// which fills in the number field.
		shadowOf(add).receiveResult(swing.getIntent(), 2, shadowOf(swing).getResultIntent());
		assertEquals(XnReader.pan(), ((TextView) add.findViewById(R.id.et_my_bank_card_add_no)).getText().toString());
	}
}
