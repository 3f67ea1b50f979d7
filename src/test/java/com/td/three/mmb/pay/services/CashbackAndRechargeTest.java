/*
 * Tests the cash-back web page and the mobile, game and credit-card repayment order screens. setUp
 * logs in through ServiceTestSupport and clears the DataInfo singleton's JSON, so each test sees
 * only the order its own screen wrote. The order screens reject bad input with toasts; on valid
 * input they store an order in DataInfo and start the swipe screen named by SWING, and tests check
 * both. The cash-back tests call the page's bridge method from another thread and check the dialog
 * and the stub's balances.
 */
package com.td.three.mmb.pay.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.td.three.mmb.pay.AppTestSupport;
import com.td.three.mmb.pay.beans.DataInfo;
import com.td.three.mmb.pay.view.CashbackVolumeActivity;
import com.td.three.mmb.pay.view.HelpActivity;
import com.td.three.mmb.pay.view.TabMainActivity;
import com.td.three.mmb.pay.view.activity.CreaditCardRepayActivity;
import com.td.three.mmb.pay.view.activity.GameRechargeActivity;
import com.td.three.mmb.pay.view.activity.MobileRechargeActivity;
import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;
import com.xyf.app.ts.pay.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendStub;

/** A cash-back code redeemed through the page's bridge; the recharge and repayment screens. */
@RunWith(RobolectricTestRunner.class)
public class CashbackAndRechargeTest {
	/**
	 * Compared as a class name string against the started intent's component.
	 */
	private static final String SWING = "com.td.three.mmb.pay.swing.SwingLDCardActivity";
	private BackendStub stub;

	@Before
	public void setUp() throws Exception {
		stub = ServiceTestSupport.login();
		// DataInfo is a singleton that outlives a test, so it is cleared to keep an earlier order
		// from being read.
		DataInfo.getInstance().setJsonObject(null);
	}

	private static String waitForSweetText() throws Exception {
		AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog
				&& ShadowDialog.getLatestDialog().isShowing());
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.content_text)).getText().toString();
	}

	/** A call of the page's script, which comes on the WebView's bridge thread. */
	private static void fromPageScript(Runnable call) throws Exception {
		// join makes the call finish before the test goes on. An exception thrown inside goes to
		// the thread's uncaught handler and does not fail the test by itself.
		Thread bridge = new Thread(call);
		bridge.start();
		bridge.join();
	}

	private static Intent fromHomeTile(String title, String action) {
		// Title and action are passed as a Bundle. Each screen is given the action its home tile
		// uses ("6", "8" or "4").
		Bundle bundle = new Bundle();
		bundle.putString("title", title);
		bundle.putString("action", action);
		return new Intent().putExtras(bundle);
	}

	/** The more tab's cash-back page, once the home page has read the user's state. */
	private static CashbackVolumeActivity cashbackPage(String terminalNo) throws Exception {
		TabMainActivity home = Robolectric.buildActivity(TabMainActivity.class).setup().get();
		// The terminal number passed here is what the page sees. An empty one is the unbound case.
		AppTestSupport.homeState(terminalNo, 2);
		AppTestSupport.more(home, R.id.more_cashback);
		return ServiceTestSupport.next(home, CashbackVolumeActivity.class);
	}

	@Test
	public void cashbackCodeIsRedeemedOnce() throws Exception {
		CashbackVolumeActivity page = cashbackPage("TY0000000001");
		// The bridge is called only once the asset page has loaded.
		AppTestSupport.waitFor(() -> "file:///android_asset/convert_Money.html".equals(
				shadowOf((WebView) page.findViewById(R.id.cash_back_webview)).getLastLoadedUrl()));
		fromPageScript(() -> page.queryData("NY2017A0001"));
		assertEquals("兑换成功，返现8.88元已计入账户余额", waitForSweetText());
		// Cash-back is counted in cents: 888 is the 8.88 in the message, and it also raises the
		// account balance.
		assertEquals(888L, stub.backend().cashback("13800000000"));
		assertEquals("1008.88", stub.backend().user("13800000000").clearAmt.toPlainString());
		ShadowDialog.getLatestDialog().dismiss();
		// The second redemption of the same code is refused, and the cash-back total stays at 888.
		page.queryData("NY2017A0001");
		assertEquals("该兑换码已使用", waitForSweetText());
		assertEquals(888L, stub.backend().cashback("13800000000"));
	}

	@Test
	public void cashbackNeedsABoundTerminal() throws Exception {
		// Unbinding first makes the redemption refuse the code and credit nothing.
		stub.backend().unbindTerminal("13800000000");
		CashbackVolumeActivity page = cashbackPage("");
		fromPageScript(() -> page.queryData("NY2017A0002"));
		assertEquals("请先绑定终端!", waitForSweetText());
		assertEquals(0L, stub.backend().cashback("13800000000"));
	}

	@Test
	public void mobileRechargeHandsTheOrderToTheCardSwipe() throws Exception {
		MobileRechargeActivity screen = Robolectric.buildActivity(MobileRechargeActivity.class,
				fromHomeTile("手机充值", "6")).setup().get();
		assertEquals("手机充值", ((TextView) screen.findViewById(R.id.common_title_name)).getText().toString());
		// The phone field is filled with the logged-in account's number.
		assertEquals("13800000000", ((EditText) screen.findViewById(R.id.et_mobile_recharge_phone)).getText().toString());
		AppTestSupport.click(screen.findViewById(R.id.tv_mobile_recharge_notice));
		HelpActivity help = ServiceTestSupport.next(screen, HelpActivity.class);
		assertEquals(help.getString(R.string.mobile_recharge_notice), ((TextView) help.findViewById(R.id.tv_help_content)).getText().toString());

		AppTestSupport.click(screen.findViewById(R.id.btn_mobile_recharge_confirm));
		// Without a chosen amount the screen stops with a toast.
		assertEquals("请选择充值金额", ShadowToast.getTextOfLatestToast());
		((RadioButton) screen.findViewById(R.id.rb_mobile_recharge_50)).setChecked(true);
		((EditText) screen.findViewById(R.id.et_mobile_recharge_phone)).setText("1390000");
		AppTestSupport.click(screen.findViewById(R.id.btn_mobile_recharge_confirm));
		assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).peekNextStartedActivity());
		((EditText) screen.findViewById(R.id.et_mobile_recharge_phone)).setText("13900000001");
		AppTestSupport.click(screen.findViewById(R.id.btn_mobile_recharge_confirm));
		assertEquals(SWING, shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		JSONObject order = DataInfo.getInstance().getJsonObject();
		// A mobile order has flag "3". The chosen 50 is stored both as money and as option_value.
		assertEquals("3", order.getString("flag"));
		assertEquals("50", order.getString("money"));
		assertEquals("13900000001", order.getString("mobile_num"));
		assertEquals("50", order.getString("option_value"));
	}

	@Test
	public void gameRechargeSendsQqCoinsForAnAccount() throws Exception {
		GameRechargeActivity screen = Robolectric.buildActivity(GameRechargeActivity.class,
				fromHomeTile("游戏充值", "8")).setup().get();
		((EditText) screen.findViewById(R.id.et_game_recharge_amount)).setText("30");
		AppTestSupport.click(screen.findViewById(R.id.btn_game_recharge_confirm));
		// With an amount but no account the screen stops with a toast.
		assertEquals("请输入充值账号", ShadowToast.getTextOfLatestToast());
		((RadioButton) screen.findViewById(R.id.rb_game_recharge_qq)).setChecked(true);
		((EditText) screen.findViewById(R.id.et_game_recharge_account)).setText("10001");
		AppTestSupport.click(screen.findViewById(R.id.btn_game_recharge_confirm));
		assertEquals(SWING, shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		JSONObject order = DataInfo.getInstance().getJsonObject();
		// A game order has flag "4", and the QQ choice gives flag_sub "1". The entered account is
		// stored as charge_type.
		assertEquals("4", order.getString("flag"));
		assertEquals("1", order.getString("flag_sub"));
		assertEquals("10001", order.getString("charge_type"));
		assertEquals("30", order.getString("money"));
	}

	@Test
	public void creditCardRepaymentChecksTheHoldersIdNumber() throws Exception {
		CreaditCardRepayActivity screen = Robolectric.buildActivity(CreaditCardRepayActivity.class,
				fromHomeTile("信用卡还款", "4")).setup().get();
		((EditText) screen.findViewById(R.id.et_credit_repay_card_no)).setText("6225880112345678");
		((EditText) screen.findViewById(R.id.et_credit_repay_name)).setText("王小明");
		((EditText) screen.findViewById(R.id.et_credit_repay_id_no)).setText("110105199001011233");
		((EditText) screen.findViewById(R.id.et_credit_repay_amount)).setText("500");
		AppTestSupport.click(screen.findViewById(R.id.btn_credit_repay_confirm));
		assertNull(shadowOf(screen).peekNextStartedActivity());
		// Only a non-empty toast and the missing start are checked, not the toast's wording.
		assertFalse(ShadowToast.getTextOfLatestToast().isEmpty());
		((EditText) screen.findViewById(R.id.et_credit_repay_id_no)).setText("110105199001011232");
		AppTestSupport.click(screen.findViewById(R.id.btn_credit_repay_confirm));
		assertEquals(SWING, shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		JSONObject order = DataInfo.getInstance().getJsonObject();
		// A repayment order has flag "2" and carries the card number, holder name and ID number as
		// typed.
		assertEquals("2", order.getString("flag"));
		assertEquals("6225880112345678", order.getString("credit_num"));
		assertEquals("王小明", order.getString("credit_people"));
		assertEquals("110105199001011232", order.getString("certid"));
	}
}
