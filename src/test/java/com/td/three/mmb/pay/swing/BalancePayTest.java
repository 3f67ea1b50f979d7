/*
 * Pays an unpaid order from the logged-in user's balance on the pay-order screen, comparing the
 * stub's order status and the user's cleared plus uncleared amounts before and after. setUp adds
 * the 50.00 order before logging in. Each test then builds the screen from the order's number and
 * amount, types a pay password and confirms.
 */
package com.td.three.mmb.pay.swing;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;

import com.td.three.mmb.pay.AppTestSupport;
import com.td.three.mmb.pay.view.ShowMsgActivity;
import com.xyf.app.ts.pay.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;

import backend.BackendStub;
import backend.PayBackend;

/** An unpaid order paid from the balance with the pay password (PayOrderShowActivity, 800221). */
@RunWith(RobolectricTestRunner.class)
public class BalancePayTest {
	BackendStub stub;
	PayBackend.User user;
	PayBackend.Order order;

	@Before
	public void setUp() throws Exception {
		stub = AppTestSupport.backend();
		user = stub.backend().user("13800000000");
		order = stub.backend().addOrder("13800000000", "6", "手机充值", "50.00", PayBackend.ORDER_UNPAID);
		AppTestSupport.login();
	}

	/**
	 * Confirms immediately after typing; the result arrives later, so callers wait for the next
	 * screen or a toast.
	 */
	PayOrderShowActivity pay(String password) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PayOrderShowActivity.class)
				.putExtra("PRDNAME", "手机充值").putExtra("ORD_ID", order.ordNo).putExtra("ORD_AMT", "50.00");
		PayOrderShowActivity show = Robolectric.buildActivity(PayOrderShowActivity.class, intent).setup().get();
		((EditText) show.findViewById(R.id.et_pay_order_show_pay_pwd)).setText(password);
		AppTestSupport.click(show.findViewById(R.id.btn_pay_order_confirm));
		return show;
	}

	@Test
	public void orderIsPaidFromTheBalance() throws Exception {
		// Comparing the sum of both amounts passes whichever of the two the 50.00 is taken from.
		BigDecimal before = user.clearAmt.add(user.noClearAmt);
		PayOrderShowActivity show = pay("123456");
		AppTestSupport.next(show, ShowMsgActivity.class);
		assertEquals("支付成功", order.status);
		assertEquals(before.subtract(new BigDecimal("50.00")), user.clearAmt.add(user.noClearAmt));
	}

	@Test
	public void wrongPayPasswordLeavesTheOrderUnpaid() throws Exception {
		BigDecimal before = user.clearAmt.add(user.noClearAmt);
		pay("111111");
		AppTestSupport.waitFor(() -> "支付密码错误".equals(ShadowToast.getTextOfLatestToast()));
		// A wrong password leaves both the order status and the sum of amounts unchanged.
		assertEquals(PayBackend.ORDER_UNPAID, order.status);
		assertEquals(before, user.clearAmt.add(user.noClearAmt));
	}
}
