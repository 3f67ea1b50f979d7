package com.td.three.mmb.pay.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calmeza.paysafeinputlib.PayPasswordPopup;
import com.td.three.mmb.pay.AppTestSupport;
import com.td.three.mmb.pay.bank.BalanceQueryActivity;
import com.td.three.mmb.pay.beans.DataInfo;
import com.td.three.mmb.pay.config.PayConstants;
import com.td.three.mmb.pay.fragment.CashFragment;
import com.td.three.mmb.pay.net.AppContext;
import com.td.three.mmb.pay.view.activity.SignaturePadActivity;
import com.td.three.mmb.pay.view.common.signture.SignaturePad;
import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;
import com.xyf.app.ts.pay.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;

import backend.BackendStub;
import backend.PayBackend;
import readersim.SimulatedReader;

/**
 * A card payment from the amount keypad: CashFragment (searchLimit, 800245) → SwingLDCardActivity
 * reading the card and the PIN on the reader of the bound family → SignaturePadActivity (800301)
 * → PayByCardConfirmActivity (800222) → the order in the records and the balance credited.
 */
@RunWith(RobolectricTestRunner.class)
public class CardPayTest {
	static final String PHONE = "13800000000";
	static final byte[] MASTER_KEY = SimulatedReader.hex("0123456789ABCDEFFEDCBA9876543210");

	BackendStub stub;
	PayBackend.User user;

	@Before
	public void setUp() throws Exception {
		stub = AppTestSupport.backend();
		SimulatedReader.reset();
		System.clearProperty("reader.card.pan");
		System.clearProperty("reader.card.type");
		System.clearProperty("reader.pin");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		DataInfo.getInstance().setJsonObject(null);
		PayConstants.sdkFlag = "";
		PayConstants.sdkFlagType = "";
		PayConstants.authResult = null;
		user = stub.backend().user(PHONE);
		// The bound reader: a Landi reader (FILED1 01) on Bluetooth.
		user.deviceType = "01";
		user.terPhoneType = "01";
		AppTestSupport.login();
	}

	@After
	public void tearDown() {
		System.clearProperty("reader.card.pan");
		System.clearProperty("reader.card.type");
		System.clearProperty("reader.pin");
	}

	/** What binding the reader leaves behind: its family in the settings, the login's PIN key in the reader. */
	void bindLandiReader() {
		AppContext.sharedPref.putSharePrefString("SDK_FLAG", "01");
		SimulatedReader.get().loadMasterKey(MASTER_KEY);
		assertTrue(SimulatedReader.get().loadPinKey(SimulatedReader.des(MASTER_KEY, SimulatedReader.hex(user.pinKey), true), null));
	}

	/** Amount typed on the keypad, confirmed: the swipe screen it opens, its reader prompt confirmed. */
	SwingLDCardActivity swipe(String amount) throws Exception {
		return swipe(null, amount);
	}

	SwingLDCardActivity swipe(String action, String amount) throws Exception {
		CashFragment cash = typeAmount(action, amount);
		AppTestSupport.click(cash.findViewById(R.id.btn_fragment_tab_one_confirm));
		SwingLDCardActivity swing = AppTestSupport.next(cash, SwingLDCardActivity.class);
		SweetAlertDialog prompt = (SweetAlertDialog) ShadowDialog.getLatestDialog();
		prompt.findViewById(R.id.confirm_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return swing;
	}

	static final String[] KEYS = { "ling", "yi", "er", "san", "si", "wu", "liu", "qi", "ba", "jiu" };

	/** The PIN typed on the pay-password keypad the swipe screen shows once the card is read. */
	static void typePin(SwingLDCardActivity swing, String pin) throws Exception {
		AppTestSupport.waitFor(() -> popup(swing.pop) != null && popup(swing.pop).isShowing());
		KeyboardView view = (KeyboardView) popup(swing.pop).getContentView().findViewById(R.id.keyboard_view);
		Method getListener = KeyboardView.class.getDeclaredMethod("getOnKeyboardActionListener");
		getListener.setAccessible(true);
		KeyboardView.OnKeyboardActionListener listener = (KeyboardView.OnKeyboardActionListener) getListener.invoke(view);
		for (char c : pin.toCharArray()) {
			for (Keyboard.Key key : view.getKeyboard().getKeys()) {
				if (String.valueOf(c).equals(String.valueOf(key.label))) {
					listener.onKey(key.codes[0], key.codes);
				}
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	static PopupWindow popup(PayPasswordPopup pop) throws Exception {
		Field f = PayPasswordPopup.class.getDeclaredField("popupWindow");
		f.setAccessible(true);
		return (PopupWindow) f.get(pop);
	}

	/** A stroke on the pad, then the finish button. */
	static void sign(android.app.Activity pad) {
		SignaturePad view = (SignaturePad) pad.findViewById(R.id.signature_pad);
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 90, 80, 0));
		AppTestSupport.click(pad.findViewById(R.id.btn_sign_finish));
	}

	/** Swipe, PIN, signature and confirm up to the 800222 reply; the confirm screen. */
	PayByCardConfirmActivity pay(String amount, String pin) throws Exception {
		SwingLDCardActivity swing = swipe(amount);
		typePin(swing, pin);
		SignaturePadActivity pad = AppTestSupport.next(swing, SignaturePadActivity.class);
		sign(pad);
		PayByCardConfirmActivity confirm = AppTestSupport.next(pad, PayByCardConfirmActivity.class);
		AppTestSupport.click(confirm.findViewById(R.id.btn_pay_by_card_confirm_pay));
		return confirm;
	}

	@Test
	public void cardPaymentOnTheLandiReaderIsRecordedAndCredited() throws Exception {
		System.setProperty("reader.card.type", "IC");
		bindLandiReader();
		BigDecimal before = user.noClearAmt;
		int orders = user.orders.size();

		pay("100", PayBackend.TEST_CARD_PIN);

		AppTestSupport.waitFor(() -> user.orders.size() == orders + 1);
		PayBackend.Order o = user.orders.get(0);
		assertEquals(PayBackend.TEST_CARD, o.cardNo);
		assertEquals(new BigDecimal("100.00"), o.amount);
		assertEquals("支付成功", o.status);
		assertTrue(o.signature.length > 0);
		assertEquals(before.add(new BigDecimal("99.40")), user.noClearAmt);
	}

	@Test
	public void wrongPinIsRefusedAndNothingIsCredited() throws Exception {
		System.setProperty("reader.card.type", "IC");
		bindLandiReader();
		BigDecimal before = user.noClearAmt;
		int orders = user.orders.size();

		pay("100", "654321");

		AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog
				&& "交易失败：密码错误".equals(contentOf((SweetAlertDialog) ShadowDialog.getLatestDialog())));
		assertEquals(orders, user.orders.size());
		assertEquals(before, user.noClearAmt);
	}

	@Test
	public void declinedCardIsRefusedAndNothingIsCredited() throws Exception {
		System.setProperty("reader.card.type", "IC");
		System.setProperty("reader.card.pan", PayBackend.DECLINED_CARD);
		bindLandiReader();
		BigDecimal before = user.noClearAmt;
		int orders = user.orders.size();

		pay("100", PayBackend.TEST_CARD_PIN);

		AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog
				&& "交易失败：发卡行拒绝交易".equals(contentOf((SweetAlertDialog) ShadowDialog.getLatestDialog())));
		assertEquals(orders, user.orders.size());
		assertEquals(before, user.noClearAmt);
	}

	@Test
	public void networkFailureAtTheSignatureUploadKeepsThePadOpen() throws Exception {
		System.setProperty("reader.card.type", "IC");
		bindLandiReader();
		SwingLDCardActivity swing = swipe("100");
		typePin(swing, PayBackend.TEST_CARD_PIN);
		SignaturePadActivity pad = AppTestSupport.next(swing, SignaturePadActivity.class);
		stub.stop();
		try {
			sign(pad);
			AppTestSupport.waitFor(() -> "网络连接超时,请检查网络连接!".equals(ShadowToast.getTextOfLatestToast()));
			assertNull(shadowOf(pad).getNextStartedActivity());
			assertTrue(!pad.isFinishing());
		} finally {
			BackendStub.start();
		}
	}

	@Test
	public void balanceQueryShowsTheBalanceOfTheCardRead() throws Exception {
		System.setProperty("reader.card.type", "IC");
		bindLandiReader();
		SwingLDCardActivity swing = swipe("query", "1");
		typePin(swing, PayBackend.TEST_CARD_PIN);
		BalanceQueryActivity query = AppTestSupport.next(swing, BalanceQueryActivity.class);
		AppTestSupport.waitFor(() -> "8888.88元".equals(((TextView) query.findViewById(R.id.tv_balance_query_amount)).getText().toString()));
	}

	@Test
	public void magneticCardOfAnUnverifiedAccountAsksForVerification() throws Exception {
		bindLandiReader();
		SwingLDCardActivity swing = swipe("100");
		typePin(swing, PayBackend.TEST_CARD_PIN);
		AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog
				&& contentOf((SweetAlertDialog) ShadowDialog.getLatestDialog()).startsWith("磁条卡6222"));
		assertNull(shadowOf(swing).getNextStartedActivity());
	}

	/** Real-time collection: wheOnTime, then the terminal's reader family (queryTermConfig), then the swipe. */
	@Test
	public void realtimeCollectionTakesTheReaderFamilyFromTheTerminalConfig() throws Exception {
		user.usrStatus = "2";
		CashFragment cash = typeAmount("100");
		AppTestSupport.click(cash.findViewById(R.id.btn_fragment_real_confirm));
		SwingLDCardActivity swing = AppTestSupport.next(cash, SwingLDCardActivity.class);
		assertEquals("100", swing.getIntent().getStringExtra("TXAMT"));
		assertEquals("01", PayConstants.sdkFlag);
	}

	@Test
	public void realtimeCollectionWithoutApprovedIdentityOffersTheNormalChannel() throws Exception {
		user.usrStatus = "0";
		CashFragment cash = typeAmount("100");
		AppTestSupport.click(cash.findViewById(R.id.btn_fragment_real_confirm));
		AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog
				&& contentOf((SweetAlertDialog) ShadowDialog.getLatestDialog()).startsWith("实名认证通过后方可实时收款"));
		assertNull(shadowOf(cash).getNextStartedActivity());
	}

	CashFragment typeAmount(String amount) throws Exception {
		return typeAmount(null, amount);
	}

	/** The amount screen as LoginStatusResponseHandler opens it (action "query" for a balance query), the amount typed. */
	CashFragment typeAmount(String action, String amount) throws Exception {
		CashFragment cash = Robolectric.buildActivity(CashFragment.class, new Intent(action)).setup().get();
		AppTestSupport.waitFor(() -> ((TextView) cash.findViewById(R.id.highest_limit)).getText().length() > 0);
		for (char c : amount.toCharArray()) {
			int id = cash.getResources().getIdentifier("btn_fragment_tab_one_" + KEYS[c - '0'], "id", cash.getPackageName());
			AppTestSupport.click(cash.findViewById(id));
		}
		return cash;
	}

	static String contentOf(SweetAlertDialog d) {
		TextView v = (TextView) d.findViewById(R.id.content_text);
		return v == null ? null : v.getText().toString();
	}
}
