/*
 * Drives the settlement-card screens against the backend stub, with a user logged in through
 * BankCardChangeTest's helpers. Robolectric does not start activities itself, so each step takes
 * the next started intent, builds that activity by hand and, for the confirm screen, hands its
 * result back with receiveResult. Results are checked on the card the stub stores and by
 * rebuilding the card screen. Refusals are checked through the latest toast and the absence of a
 * started activity.
 */
package com.td.three.mmb.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.td.three.mmb.pay.bank.BankInfoSearchActivity;
import com.td.three.mmb.pay.bank.BankInforActivity;
import com.td.three.mmb.pay.bank.ChangeBankActivity;
import com.td.three.mmb.pay.view.CommonInfoActivity;
import com.td.three.mmb.pay.view.ShowMsgActivity;
import com.td.three.mmb.pay.view.common.CommonTitleBar;
import com.xyf.app.ts.pay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.BackendStub;
import backend.PayBackend;

/**
 * The settlement card screens: see the card (BankInfoSearchActivity), fill in its details for
 * review (BankInforActivity, "authBank"), change it from the card screen through the bank check
 * and the SMS code (BankInforActivity, CommonInfoActivity, ChangeBankActivity).
 */
@RunWith(RobolectricTestRunner.class)
public class BankCardTest {

	/**
	 * Shares the user with BankCardChangeTest, so its login and stored card apply here.
	 */
	static final String USER = BankCardChangeTest.USER;

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Waits until the card number view is filled, meaning the card query has answered.
	 */
	static BankInfoSearchActivity cardScreen() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BankInfoSearchActivity.class);
		intent.putExtra("REALNAME", "王小明");
		BankInfoSearchActivity search = Robolectric.buildActivity(BankInfoSearchActivity.class, intent).setup().get();
		AppTestSupport.waitFor(() -> text(search, R.id.tv_bank_num).length() > 0);
		return search;
	}

	/**
	 * Both number fields get the same value so the match check passes;
	 * aRepeatCardNumberThatDiffersIsRefused covers the mismatch.
	 */
	static void typeCard(BankInforActivity info, String cardNo) {
		((EditText) info.findViewById(R.id.et_bank_info_write_bank_num)).setText(cardNo);
		((EditText) info.findViewById(R.id.et_bank_info_write_bank_num_again)).setText(cardNo);
	}

	@Test
	public void cardOnFileIsShown() throws Exception {
		BankCardChangeTest.loggedIn();
		BankInfoSearchActivity search = cardScreen();
		// The stored 19-digit card 6228480012345678901 shows its first and last four digits, with
		// the 11 in between replaced by stars.
		assertEquals("6228***********8901", text(search, R.id.tv_bank_num));
		assertEquals("中国农业银行", text(search, R.id.tv_bank_name));
		assertEquals("农业银行北京朝阳支行", text(search, R.id.tv_bank_branch));
		assertEquals("已认证", text(search, R.id.tv_user_info_explain));
	}

	@Test
	public void cardDetailsAreFilledInForReview() throws Exception {
		BackendStub stub = BankCardChangeTest.loggedIn();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BankInforActivity.class);
		intent.putExtra("type", "changeBank");
		intent.putExtra("changeType", "authBank");
		intent.putExtra("bno", "王小明");
		BankInforActivity info = Robolectric.buildActivity(BankInforActivity.class, intent).setup().get();
		typeCard(info, "6225881234567890");
		// The dialog shown before the click is kept so the wait can tell when the province list
		// has appeared.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		AppTestSupport.click(info.findViewById(R.id.btn_bank_info_write_bank_province));
		AppTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		AlertDialog provinces = ShadowAlertDialog.getLatestAlertDialog();
		// Picks the Shanghai entry by its index in the list, after which the city button fills in
		// with the district the test waits for.
		shadowOf(provinces).clickOnItem(java.util.Arrays.asList(shadowOf(provinces).getItems()).indexOf("上海市"));
		AppTestSupport.waitFor(() -> "黄浦区".equals(text(info, R.id.btn_bank_info_write_bank_city)));
		((EditText) info.findViewById(R.id.et_bank_info_write_bank_branch)).setText("招商银行上海分行营业部");
		((EditText) info.findViewById(R.id.et_bank_info_write_bank_branch1)).setText("308290003020");
		AppTestSupport.click(info.findViewById(R.id.btn_bank_info_write_next_step));

		// The next step runs asynchronously, so the test waits until an activity has been started.
		AppTestSupport.waitFor(() -> shadowOf(info).peekNextStartedActivity() != null);
		Intent confirmIntent = shadowOf(info).getNextStartedActivity();
		assertEquals(CommonInfoActivity.class.getName(), confirmIntent.getComponent().getClassName());
		assertEquals("招商银行", confirmIntent.getBundleExtra("info").getString("bankName"));
		CommonInfoActivity confirm = Robolectric.buildActivity(CommonInfoActivity.class, confirmIntent).setup().get();
		AppTestSupport.click(confirm.findViewById(R.id.btn_Business));
		// Delivers the confirm screen's result to the form as if it had just finished, which makes
		// the form submit.
		shadowOf(info).receiveResult(confirmIntent, Activity.RESULT_OK, shadowOf(confirm).getResultIntent());
		Intent shown = BankCardChangeTest.started(info);
		assertEquals(ShowMsgActivity.class.getName(), shown.getComponent().getClassName());
		assertEquals("000000", shown.getStringExtra("code"));

		PayBackend.BankCard card = stub.backend().bankCard(USER);
		assertEquals("6225881234567890", card.cardNo);
		// The bank code 308 is also the first three digits of the line number 308290003020; 310000
		// and 310101 are the ids of the picked province and city.
		assertEquals("308", card.bankCode);
		assertEquals("308", card.sentBankCode);
		assertEquals("310000", card.provinceId);
		assertEquals("310101", card.cityId);
		assertEquals("招商银行上海分行营业部", card.branchName);
		assertEquals("308290003020", card.lineNumber);
		// Rebuilding the card screen shows the card as under review.
		assertEquals("审核中", cardScreenStatus());
	}

	static String cardScreenStatus() throws Exception {
		return text(cardScreen(), R.id.tv_user_info_explain);
	}

	@Test
	public void cardIsChangedFromTheCardScreen() throws Exception {
		BackendStub stub = BankCardChangeTest.loggedIn();
		// Sets a bound terminal number; changeNeedsRealNameAndTerminal passes an empty one to get
		// the refusal.
		AppTestSupport.homeState("TY0000000001", 2);
		BankInfoSearchActivity search = cardScreen();
		// The title bar's extra view opens the edit form.
		AppTestSupport.click(((CommonTitleBar) search.findViewById(R.id.titlebar_bankinfo_1)).getTv_more());
		Intent edit = BankCardChangeTest.started(search);
		// The edit form is opened with the full stored card number, not the masked one.
		assertEquals("6228480012345678901", edit.getStringExtra("bankNum"));
		BankInforActivity info = Robolectric.buildActivity(BankInforActivity.class, edit).setup().get();
		assertEquals("王小明", text(info, R.id.et_bank_info_write_bank_bno));
		typeCard(info, BankCardChangeTest.NEW_CARD);
		((EditText) info.findViewById(R.id.et_bank_info_write_bank_branch)).setText("工商银行北京朝阳支行");
		AppTestSupport.click(info.findViewById(R.id.btn_bank_info_write_next_step));

		Intent confirmIntent = BankCardChangeTest.started(info);
		assertEquals(CommonInfoActivity.class.getName(), confirmIntent.getComponent().getClassName());
		// isChange "1" sends the flow on to ChangeBankActivity instead of straight to the result
		// screen.
		assertEquals("1", confirmIntent.getBundleExtra("info").getString("isChange"));
		CommonInfoActivity confirm = Robolectric.buildActivity(CommonInfoActivity.class, confirmIntent).setup().get();
		AppTestSupport.click(confirm.findViewById(R.id.btn_Business));
		shadowOf(info).receiveResult(confirmIntent, Activity.RESULT_OK, shadowOf(confirm).getResultIntent());

		Intent changeIntent = BankCardChangeTest.started(info);
		assertEquals(ChangeBankActivity.class.getName(), changeIntent.getComponent().getClassName());
		ChangeBankActivity change = Robolectric.buildActivity(ChangeBankActivity.class, changeIntent).setup().get();
		// Submits with the SMS code the stub issued for this change.
		BankCardChangeTest.submit(change, BankCardChangeTest.smsFor(change, stub));
		AppTestSupport.next(change, ShowMsgActivity.class);
		assertEquals(BankCardChangeTest.NEW_CARD, stub.backend().bankCard(USER).cardNo);
		assertEquals("工商银行北京朝阳支行", stub.backend().bankCard(USER).branchName);
		// The rebuilt card screen shows the bank of the new card.
		assertEquals("中国工商银行", text(cardScreen(), R.id.tv_bank_name));
	}

	@Test
	public void changeNeedsRealNameAndTerminal() throws Exception {
		BackendStub stub = AppTestSupport.backend();
		// The terminal is unbound on the stub before login, so the home state carries no terminal
		// number.
		stub.backend().unbindTerminal(USER);
		BankCardChangeTest.loggedIn(stub);
		AppTestSupport.homeState("", 2);
		BankInfoSearchActivity search = cardScreen();
		AppTestSupport.click(((CommonTitleBar) search.findViewById(R.id.titlebar_bankinfo_1)).getTv_more());
		assertEquals("请先绑定终端，再修改账户信息", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(search).getNextStartedActivity());
	}

	@Test
	public void aRepeatCardNumberThatDiffersIsRefused() throws Exception {
		BankCardChangeTest.loggedIn();
		AppTestSupport.homeState("TY0000000001", 2);
		BankInfoSearchActivity search = cardScreen();
		AppTestSupport.click(((CommonTitleBar) search.findViewById(R.id.titlebar_bankinfo_1)).getTv_more());
		BankInforActivity info = Robolectric.buildActivity(BankInforActivity.class, BankCardChangeTest.started(search)).setup().get();
		((EditText) info.findViewById(R.id.et_bank_info_write_bank_num)).setText(BankCardChangeTest.NEW_CARD);
		((EditText) info.findViewById(R.id.et_bank_info_write_bank_num_again)).setText("6222021234567890124");
		((EditText) info.findViewById(R.id.et_bank_info_write_bank_branch)).setText("工商银行北京朝阳支行");
		AppTestSupport.click(info.findViewById(R.id.btn_bank_info_write_next_step));
		assertEquals("两次输入的银行卡号不一致，请检查", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(info).getNextStartedActivity());
	}

	@Test
	public void cardNumberTheServerDoesNotKnowIsShown() throws Exception {
		BankCardChangeTest.loggedIn();
		AppTestSupport.homeState("TY0000000001", 2);
		BankInfoSearchActivity search = cardScreen();
		AppTestSupport.click(((CommonTitleBar) search.findViewById(R.id.titlebar_bankinfo_1)).getTv_more());
		BankInforActivity info = Robolectric.buildActivity(BankInforActivity.class, BankCardChangeTest.started(search)).setup().get();
		// A number the server does not recognise is refused with a toast, and no confirm screen
		// opens.
		typeCard(info, "6999991234567890123");
		AppTestSupport.click(info.findViewById(R.id.btn_bank_info_write_next_step));
		AccountTest.waitForToast("暂不支持该银行卡，请查看支持银行");
		assertEquals(null, shadowOf(info).getNextStartedActivity());
	}
}
