/*
 * Checks what the verification screens show once their requests to the backend held by BackendStub
 * have answered, after AppTestSupport.login. Each test first sets up the backend state it needs: a
 * user status, an expired session, or the default empty bank-card list. It then builds the
 * activity with Robolectric and waits for the asynchronous result before asserting, because the
 * screens fill their views only after the reply arrives.
 */
package com.td.three.mmb.pay;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.td.three.mmb.pay.view.BankAuthenticateActivity;
import com.td.three.mmb.pay.view.CertificationCenterActivity;
import com.td.three.mmb.pay.view.LoginActivity;
import com.xyf.app.ts.pay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.BackendStub;

/** The verification states the user sees: "my verification" and the bank-card verifications. */
@RunWith(RobolectricTestRunner.class)
public class VerificationStateTest {

	@Test
	public void myVerificationShowsTheRealNameStateUnderReview() throws Exception {
		BackendStub stub = AppTestSupport.backend();
		AppTestSupport.login();
		// The status is set after login but before the center is built, so the center's own
		// request reads it; the test expects "1" to come out as the under-review row.
		stub.backend().user("13800000000").usrStatus = "1";
		CertificationCenterActivity center = Robolectric.buildActivity(CertificationCenterActivity.class).setup().get();
		// StoreVerificationTest.row returns null until the labelled row exists, so this wait keeps
		// the assertions from running before the list is filled.
		AppTestSupport.waitFor(() -> StoreVerificationTest.row(center, R.id.lv_certification_center, "认证状态:") != null);
		assertEquals("审核中", StoreVerificationTest.row(center, R.id.lv_certification_center, "认证状态:"));
		assertEquals("试用期", StoreVerificationTest.row(center, R.id.lv_certification_center, "商户状态:"));
	}

	@Test
	public void anExpiredSessionLeadsBackToLogin() throws Exception {
		BackendStub stub = AppTestSupport.backend();
		AppTestSupport.login();
		// Expiring the session after login makes the center's first request come back as a timeout
		// instead of data.
		stub.backend().expireSession("13800000000");
		CertificationCenterActivity center = Robolectric.buildActivity(CertificationCenterActivity.class).setup().get();
		// On a timeout the center finishes itself, so waiting for isFinishing gives a fixed point
		// for checking the toast and the started activity.
		AppTestSupport.waitFor(center::isFinishing);
		assertEquals("登录超时，请重新登录", ShadowToast.getTextOfLatestToast());
		assertEquals(LoginActivity.class.getName(), shadowOf(center).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void bankCardVerificationsStartEmptyAndANewOneOpensTheCardCheck() throws Exception {
		AppTestSupport.backend();
		AppTestSupport.login();
		// as the hub, the home tiles and the withdrawal screen open it
		BankAuthenticateActivity list = Robolectric.buildActivity(BankAuthenticateActivity.class).setup().get();
		// The adapter stays null until the list request has answered, so waiting for it separates
		// "not loaded yet" from "loaded and empty".
		AppTestSupport.waitFor(() -> ((ListView) list.findViewById(R.id.lv_bank_authenticate)).getAdapter() != null);
		assertEquals(0, ((ListView) list.findViewById(R.id.lv_bank_authenticate)).getAdapter().getCount());
		assertEquals(View.VISIBLE, list.findViewById(R.id.tv_bank_authenticate_empty).getVisibility());
		AppTestSupport.click(list.findViewById(R.id.btn_bank_authenticate_new));
		Intent next = shadowOf(list).getNextStartedActivity();
		// The class name is compared as a string rather than through a class reference.
		assertEquals("com.td.three.mmb.pay.view.BankCardVerifedActivity", next.getComponent().getClassName());
	}
}
