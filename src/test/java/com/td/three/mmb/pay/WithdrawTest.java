/*
 * Tests the balance-withdrawal screen from entry to result. setUp logs in and keeps the user's
 * live backend record in user, and tests change that record (balances, password hash, bills)
 * before withdraw() opens the screen, types the amount and pay password, and confirms. Each test
 * then follows the branch the screen takes: a ShowMsgActivity carrying a result code, a toast, or
 * a SweetAlert dialog that leads to another screen. The backend fields are read afterwards to show
 * whether money actually moved. Unchanged, the user has 1000.00 settled and 500.00 unsettled
 * (1500.00) and six orders, which is what the refusal tests expect to find again.
 */
package com.td.three.mmb.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calmeza.safeinputlib.IJMInputEditText;
import com.td.three.mmb.pay.view.AccountWithdrawActivity;
import com.td.three.mmb.pay.view.BankAuthenticateActivity;
import com.td.three.mmb.pay.view.DealRecordActivity;
import com.td.three.mmb.pay.view.ShowMsgActivity;
import com.td.three.mmb.pay.view.TexbillActivity;
import com.td.three.mmb.pay.view.WithdrawDetailsActivity;
import com.xyf.app.ts.pay.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;

import backend.BackendStub;
import backend.PayBackend;

/** Withdrawing the balance (opened from the account page with no extras, as it is there). */
@RunWith(RobolectricTestRunner.class)
public class WithdrawTest {
	/**
	 * Recreated by setUp before each test, so backend changes do not carry from one test into the
	 * next.
	 */
	BackendStub stub;
	PayBackend.User user;

	@Before
	public void setUp() throws Exception {
		stub = AppTestSupport.backend();
		// These properties are set before login and are never cleared in this class.
		System.setProperty("location.province", "北京市");
		System.setProperty("location.city", "北京市");
		AppTestSupport.login();
		// This is the backend's own record, not a copy taken once: the tests write fields on it
		// before opening the screen and read clearAmt, noClearAmt and orders from it afterwards.
		user = stub.backend().user("13800000000");
	}

	/** The withdrawal screen with the balance shown, the amount and pay password typed, confirmed. */
	AccountWithdrawActivity withdraw(String amount, String payPwd) throws Exception {
		AccountWithdrawActivity w = Robolectric.buildActivity(AccountWithdrawActivity.class).setup().get();
		TextView balance = (TextView) w.findViewById(R.id.tv_balance_total);
		// Confirm is pressed only after the balance and the notes are both filled, so the screen
		// already knows the balance when it checks the amount against it.
		AppTestSupport.waitFor(() -> balance.getText().length() > 0);
		TextView notes = (TextView) w.findViewById(R.id.notes);
		AppTestSupport.waitFor(() -> notes.getText().length() > 0);
		((EditText) w.findViewById(R.id.et_account_withdraw_money)).setText(amount);
		// The pay-password field is an IJMInputEditText, so the text goes in through
		// AppTestSupport.typeSecure instead of setText.
		AppTestSupport.typeSecure((IJMInputEditText) w.findViewById(R.id.et_account_withdraw_pay_pwd), payPwd);
		AppTestSupport.click(w.findViewById(R.id.btn_account_withdraw_confirm));
		return w;
	}

	@Test
	public void withdrawalLowersTheBalanceAndShowsInTheRecords() throws Exception {
		AccountWithdrawActivity w = withdraw("1200", "123456");
		// The screen that made the withdrawal still shows the old 1500.00. The lowered balance
		// appears only on a freshly opened screen, which is checked further down.
		assertEquals("1500.00", ((TextView) w.findViewById(R.id.tv_balance_total)).getText().toString());
		ShowMsgActivity msg = AppTestSupport.next(w, ShowMsgActivity.class);
		assertEquals("000000", msg.getIntent().getStringExtra("code"));
		// Settled money is used first: 1200 takes all 1000.00 settled and 200 of the 500.00
		// unsettled, which leaves 0.00 and 300.00.
		assertEquals("0.00", user.clearAmt.setScale(2).toPlainString());
		assertEquals("300.00", user.noClearAmt.setScale(2).toPlainString());

		// A new screen reloads the balance from the backend, and the wait passes once it reads the
		// 300.00 left over.
		AccountWithdrawActivity again = Robolectric.buildActivity(AccountWithdrawActivity.class).setup().get();
		AppTestSupport.waitFor(() -> "300.00".equals(((TextView) again.findViewById(R.id.tv_balance_total)).getText().toString()));

		DealRecordActivity records = Robolectric.buildActivity(DealRecordActivity.class).setup().get();
		ListView list = (ListView) records.findViewById(R.id.lv_deal_record);
		AppTestSupport.waitFor(() -> list.getAdapter().getCount() > 0);
		// getView(0, null, list) builds the first row straight from the adapter, so its texts can
		// be read without laying out the list.
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("提现", ((TextView) first.findViewById(R.id.tv_deal_record_name)).getText().toString());
		assertEquals("1200.00", ((TextView) first.findViewById(R.id.tv_deal_record_amt)).getText().toString());
		// Clicking the row is what starts WithdrawDetailsActivity for that record.
		list.performItemClick(first, 0, 0);
		WithdrawDetailsActivity detail = AppTestSupport.next(records, WithdrawDetailsActivity.class);
		LinearLayout rows = (LinearLayout) detail.findViewById(R.id.ll_withdraw_detail);
		AppTestSupport.waitFor(() -> rows.getChildCount() > 0);
		assertEquals("提现成功", ((TextView) detail.findViewById(R.id.tv_withdraw_detail_orderStatus)).getText().toString());
		// amount 1200: 1000 settled + 200 unsettled, fee 2.00 + 0.5% of 200 = 3.00, 1197.0 paid out
		assertEquals("1197.0", ((TextView) rows.getChildAt(2).findViewById(R.id.deal_detail_amt_value)).getText().toString());
		// The detail rows are read by position: child 2 holds the amount paid out and child 3 the
		// bank.
		assertEquals("中国工商银行", ((TextView) rows.getChildAt(3).findViewById(R.id.deal_detail_explain_value)).getText().toString());
	}

	@Test
	public void initialPayPasswordIsPointedOutBeforeTheWithdrawalGoesOn() throws Exception {
		// Making the login password hash equal to the pay password hash brings up the
		// unchanged-initial-password dialog. Cancelling it lets the withdrawal go ahead, so 100 is
		// still taken: 1500.00 − 100 = 1400.00.
		user.loginPwdMd5 = user.payPwdMd5;
		AccountWithdrawActivity w = withdraw("100", "123456");
		Dialog d = sweetDialog("支付初始密码未修改，是否修改");
		AppTestSupport.click(d.findViewById(R.id.cancel_button));
		ShowMsgActivity msg = AppTestSupport.next(w, ShowMsgActivity.class);
		assertEquals("000000", msg.getIntent().getStringExtra("code"));
		assertEquals(new BigDecimal("1400.00"), user.clearAmt.add(user.noClearAmt));
	}

	@Test
	public void wrongPayPasswordIsRefusedAndTheBalanceStays() throws Exception {
		AccountWithdrawActivity w = withdraw("100", "654321");
		ShowMsgActivity msg = AppTestSupport.next(w, ShowMsgActivity.class);
		// The refusal comes back as code 002004. The total stays 1500.00 and the order count stays
		// six, so the backend recorded nothing.
		assertEquals("002004", msg.getIntent().getStringExtra("code"));
		assertEquals("支付密码错误", ((TextView) msg.findViewById(R.id.tv_show_msg)).getText().toString());
		assertEquals(new BigDecimal("1500.00"), user.clearAmt.add(user.noClearAmt));
		assertEquals(6, user.orders.size());
	}

	@Test
	public void amountAboveTheBalanceIsNotSent() throws Exception {
		// 1500.01 is one cent above the 1500.00 total, so the screen stops at a toast and sends
		// nothing.
		AccountWithdrawActivity w = withdraw("1500.01", "123456");
		assertEquals("可用余额不足", ShadowToast.getTextOfLatestToast());
		// The pause and the always-true wait give any late request or activity start time to run,
		// so the checks below would catch one.
		Thread.sleep(300);
		AppTestSupport.waitFor(() -> true);
		assertTrue(shadowOf(w).peekNextStartedActivity() == null);
		assertEquals(6, user.orders.size());
	}

	static Dialog sweetDialog(String text) throws Exception {
		// The wait polls the latest dialog until its content_text equals the given text exactly. A
		// dialog with different text, or one not yet shown, keeps it waiting.
		AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.content_text) != null
				&& text.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.content_text)).getText().toString()));
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void reviewCaseWaitingForMaterialLeadsToTheCases() throws Exception {
		// Bill status "0" means review material is still needed: the dialog's confirm leads to
		// TexbillActivity and no money is taken.
		stub.backend().addBill("13800000000", "6225880155556666", "0", "交易存在疑问");
		AccountWithdrawActivity w = withdraw("100", "123456");
		Dialog d = sweetDialog("您的卡6225********6666的交易需要提交调单材料，提交并审核通过后方可提现");
		AppTestSupport.click(d.findViewById(R.id.confirm_button));
		AppTestSupport.next(w, TexbillActivity.class);
		assertEquals(new BigDecimal("1500.00"), user.clearAmt.add(user.noClearAmt));
	}

	@Test
	public void reviewCaseUnderReviewOnlyTellsTheUser() throws Exception {
		// Bill status "1" means the material is under review: the confirm button only closes the
		// dialog, no screen is started and the withdrawal screen stays open.
		stub.backend().addBill("13800000000", "6225880155556666", "1", "交易存在疑问");
		AccountWithdrawActivity w = withdraw("100", "123456");
		Dialog d = sweetDialog("您的卡6225********6666调单材料正在审核中，审核通过后方可提现");
		assertEquals("知道了", ((TextView) d.findViewById(R.id.confirm_button)).getText().toString());
		AppTestSupport.click(d.findViewById(R.id.confirm_button));
		assertTrue(shadowOf(w).peekNextStartedActivity() == null);
		assertFalse(w.isFinishing());
	}

	@Test
	public void withdrawalAboveTheLimitAsksForCardAuthentication() throws Exception {
		// 30000.00 settled plus the 500.00 unsettled gives 30500.00. The requested 25000 is over
		// the single-withdrawal limit for unverified users, so the total must come out unchanged.
		user.clearAmt = new BigDecimal("30000.00");
		AccountWithdrawActivity w = withdraw("25000", "123456");
		Dialog d = sweetDialog("未认证用户单笔提现不能超过20000.00元，请先进行银行卡认证");
		AppTestSupport.click(d.findViewById(R.id.confirm_button));
		AppTestSupport.next(w, BankAuthenticateActivity.class);
		assertEquals(new BigDecimal("30500.00"), user.clearAmt.add(user.noClearAmt));
	}
}
