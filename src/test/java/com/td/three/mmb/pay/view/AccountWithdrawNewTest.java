package com.td.three.mmb.pay.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.td.three.mmb.pay.AppTestSupport;
import com.td.three.mmb.pay.swing.SwingLDCardActivity;
import com.xyf.app.ts.pay.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The amount screen of a card payment: limits (searchLimit), fee (txamtfee), then the swipe screen (800245). */
@RunWith(RobolectricTestRunner.class)
public class AccountWithdrawNewTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.backend();
		AppTestSupport.login();
	}

	@Test
	public void amountWithItsFeeGoesToTheSwipeScreen() throws Exception {
		AccountWithdrawNewActivity screen = Robolectric.buildActivity(AccountWithdrawNewActivity.class, new Intent()).setup().get();
		AppTestSupport.waitFor(() -> ((TextView) screen.findViewById(R.id.highest_limit)).getText().toString().endsWith("元"));
		((EditText) screen.findViewById(R.id.least_input_money)).setText("250");
		AppTestSupport.click(screen.findViewById(R.id.commission_charges));
		AppTestSupport.waitFor(() -> "1.50".equals(((EditText) screen.findViewById(R.id.charges)).getText().toString()));
		AppTestSupport.click(screen.findViewById(R.id.btn_account_withdraw_confirm));
		AppTestSupport.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
		Intent swipe = shadowOf(screen).getNextStartedActivity();
		assertEquals(SwingLDCardActivity.class.getName(), swipe.getComponent().getClassName());
		assertEquals("250", swipe.getStringExtra("TXAMT"));
		assertEquals("01", swipe.getStringExtra("rateType"));
	}

	@Test
	public void aLoneDotIsRefusedAsAnAmount() throws Exception {
		AccountWithdrawNewActivity screen = Robolectric.buildActivity(AccountWithdrawNewActivity.class, new Intent()).setup().get();
		((EditText) screen.findViewById(R.id.least_input_money)).setText(".");
		AppTestSupport.click(screen.findViewById(R.id.btn_account_withdraw_confirm));
		assertEquals("请输入正确的收款金额。", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).getNextStartedActivity());
	}
}
