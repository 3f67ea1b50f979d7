package com.td.three.mmb.pay.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calmeza.paysafeinputlib.PayPasswordPopup;
import com.elvotro.android.fsk.ByteUtil;
import com.elvotro.device.ElvotroBtReader;
import com.elvotro.mackey.ConstantMacKey;
import com.elvotro.protol.android.Customer;
import com.melnonex.control.DeviceControl;
import com.melnonex.control.ReaderLinkShadow;
import com.renlario.minipos.pub.PosCommands;
import com.td.three.mmb.pay.AppTestSupport;
import com.td.three.mmb.pay.bank.BalanceQueryActivity;
import com.td.three.mmb.pay.config.PayConstants;
import com.td.three.mmb.pay.fragment.CashFragment;
import com.td.three.mmb.pay.view.DealRecordActivity;
import com.td.three.mmb.pay.view.AuthenticationActivity;
import com.td.three.mmb.pay.view.ResetSecretKeyActivity;
import com.td.three.mmb.pay.view.TabMainActivity;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.concurrent.Callable;

import backend.BackendStub;
import backend.PayBackend;
import reader.XnReader;

/**
 * A card payment on each reader family as a user makes it: login, the reader bound on the bind
 * screen (TY, whose bind loads no keys, then activated), back on the home page the 收款 tile (800003)
 * and an amount with cents (CashFragment, 800245 gives the bound reader's family) → SwingLDCardActivity reading the card and
 * the PIN → SignaturePadActivity (800301) → PayByCardConfirmActivity (800222) → the order in
 * 交易记录 and the balance credited. JHL stays out (README).
 */
@RunWith(RobolectricTestRunner.class)
public class CardPayTest {
	static final String PHONE = "13800000000";
	static final String[] KEYS = { "ling", "yi", "er", "san", "si", "wu", "liu", "qi", "ba", "jiu" };

	BackendStub stub;
	PayBackend.User user;
	XnReader xn;
	TabMainActivity home;

	@Before
	public void setUp() throws Exception {
		stub = AppTestSupport.backend();
		user = stub.backend().user(PHONE);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		System.setProperty("reader.card.pan", PayBackend.TEST_CARD);
	}

	@After
	public void tearDown() {
		for (String name : new String[] { "reader.card.pan", "reader.card.type", "reader.card.track2", "reader.name", "reader.address" }) {
			System.clearProperty(name);
		}
		if (xn != null) {
			PosCommands.disconnectPos(RuntimeEnvironment.getApplication());
			xn.stop();
		}
	}

	/** Logs in, binds the simulated reader of the given name on the bind screen and is back on the home page. */
	void bind(String readerName) throws Exception {
		bind(readerName, () -> true);
	}

	void bind(String readerName, Callable<Boolean> readerFound) throws Exception {
		System.setProperty("reader.name", readerName);
		stub.backend().unbindTerminal(PHONE);
		home = AppTestSupport.home();
		AppTestSupport.bindReader(home, readerFound).pause().stop().destroy();
	}

	/** A Landi reader (M36, 01/01) bound; the card an IC card. */
	void boundLandiReader() throws Exception {
		System.setProperty("reader.card.type", "IC");
		bind("M36-0001");
	}

	/**
	 * The 收款 tile on the home page: after its 800003 LoginStatusResponseHandler opens the amount
	 * screen. A user taps no faster than the tiles take a tap (ButtonUtil: 0.8 s).
	 */
	CashFragment amountScreen() throws Exception {
		Thread.sleep(800);
		GridView grid = (GridView) home.findViewById(R.id.gv_function);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		return AppTestSupport.next(home, CashFragment.class);
	}

	/** The amount typed on the amount screen's keypad. */
	static CashFragment typeAmount(CashFragment cash, String amount) throws Exception {
		AppTestSupport.waitFor(() -> ((TextView) cash.findViewById(R.id.highest_limit)).getText().length() > 0);
		for (char c : amount.toCharArray()) {
			String key = c == '.' ? "dian" : KEYS[c - '0'];
			AppTestSupport.click(cash.findViewById(cash.getResources().getIdentifier("btn_fragment_tab_one_" + key, "id", cash.getPackageName())));
		}
		return cash;
	}

	/** 收款, the amount typed and confirmed: the swipe screen it opens, its reader prompt confirmed. */
	SwingLDCardActivity swipe(String amount) throws Exception {
		return swipe(amountScreen(), amount);
	}

	static SwingLDCardActivity swipe(CashFragment amountScreen, String amount) throws Exception {
		CashFragment cash = typeAmount(amountScreen, amount);
		assertEquals(amount, ((TextView) cash.findViewById(R.id.et_fragment_tab_one_money)).getText().toString());
		AppTestSupport.click(cash.findViewById(R.id.btn_fragment_tab_one_confirm));
		SwingLDCardActivity swing = AppTestSupport.next(cash, SwingLDCardActivity.class);
		((SweetAlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.confirm_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return swing;
	}

	/** The PIN typed on the pay-password keypad the swipe screen shows once the card is read. */
	static void typePin(SwingLDCardActivity swing, String pin) throws Exception {
		typePin(swing.pop, pin);
	}

	/** The PIN typed on a card screen's pay-password keypad once it shows. */
	static void typePin(PayPasswordPopup pop, String pin) throws Exception {
		AppTestSupport.waitFor(() -> popup(pop) != null && popup(pop).isShowing());
		KeyboardView view = (KeyboardView) popup(pop).getContentView().findViewById(R.id.keyboard_view);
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
	static void sign(Activity pad) {
		SignaturePad view = (SignaturePad) pad.findViewById(R.id.signature_pad);
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 90, 80, 0));
		AppTestSupport.click(pad.findViewById(R.id.btn_sign_finish));
	}

	/** The PIN (null: typed on the reader), signature and confirm, up to the 800222 request. */
	static PayByCardConfirmActivity signAndConfirm(SwingLDCardActivity swing, String pin) throws Exception {
		if (pin != null) {
			typePin(swing, pin);
		}
		return signAndConfirm(swing);
	}

	/** Signature and confirm on the screens the card screen opens once it has the PIN, up to the 800222 request. */
	static PayByCardConfirmActivity signAndConfirm(Activity card) throws Exception {
		SignaturePadActivity pad = AppTestSupport.next(card, SignaturePadActivity.class);
		sign(pad);
		PayByCardConfirmActivity confirm = AppTestSupport.next(pad, PayByCardConfirmActivity.class);
		AppTestSupport.click(confirm.findViewById(R.id.btn_pay_by_card_confirm_pay));
		return confirm;
	}

	/** 12.5 paid on the swipe screen: the order in 交易记录, 12.50 less the fee (0.08) credited. */
	void paysWithCents(SwingLDCardActivity swing, String pin) throws Exception {
		BigDecimal before = user.noClearAmt;
		int orders = user.orders.size();
		signAndConfirm(swing, pin);
		AppTestSupport.waitFor(() -> user.orders.size() == orders + 1);
		PayBackend.Order o = user.orders.get(0);
		assertEquals(PayBackend.TEST_CARD, o.cardNo);
		assertEquals(new BigDecimal("12.50"), o.amount);
		assertEquals("支付成功", o.status);
		assertEquals(before.add(new BigDecimal("12.42")), user.noClearAmt);
		DealRecordActivity records = Robolectric.buildActivity(DealRecordActivity.class).setup().get();
		ListView list = (ListView) records.findViewById(R.id.lv_deal_record);
		AppTestSupport.waitFor(() -> list.getAdapter().getCount() == orders + 1);
		TextView amount = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_deal_record_amt);
		assertTrue(amount.getText().toString(), amount.getText().toString().contains("12.50"));
	}

	/**
	 * 12.5 paid with a chip card inserted (IC), then with a stripe-only card swiped: the PIN typed
	 * on the phone (or, null, on the reader).
	 */
	void paysWithBothCards(String icPin, String magneticPin) throws Exception {
		System.setProperty("reader.card.type", "IC");
		paysWithCents(swipe("12.5"), icPin);
		paysWithSwipedCard(magneticPin);
	}

	/** 12.5 paid with a stripe-only card (service code 101) of a verified account swiped. */
	void paysWithSwipedCard(String magneticPin) throws Exception {
		System.setProperty("reader.card.type", "MAG");
		System.setProperty("reader.card.track2", PayBackend.TEST_CARD + "=30121010000000000000");
		stub.backend().verifiedBankCard(PHONE, PayBackend.TEST_CARD);
		paysWithCents(swipe("12.5"), magneticPin);
	}

	static void assertRefused(String message) throws Exception {
		AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog
				&& message.equals(contentOf((SweetAlertDialog) ShadowDialog.getLatestDialog())));
	}

	static String contentOf(SweetAlertDialog d) {
		TextView v = (TextView) d.findViewById(R.id.content_text);
		return v == null ? null : v.getText().toString();
	}

	@Test
	public void cardsOnALandiReaderArePaid() throws Exception {
		bind("M36-0001");
		paysWithBothCards(PayBackend.TEST_CARD_PIN, PayBackend.TEST_CARD_PIN);
	}

	/** Landi M18 (01/02): a swiped card goes without PIN. */
	@Test
	public void swipedCardOnALandiM18ReaderIsPaidWithoutPin() throws Exception {
		bind("M18-0001");
		paysWithSwipedCard(null);
	}

	@Test
	public void cardsOnAnMfReaderArePaid() throws Exception {
		bind("MF-0001");
		paysWithBothCards(PayBackend.TEST_CARD_PIN, PayBackend.TEST_CARD_PIN);
	}

	@Test
	public void cardsOnANewlandReaderArePaid() throws Exception {
		bind("XYF-AX-0001");
		paysWithBothCards(PayBackend.TEST_CARD_PIN, PayBackend.TEST_CARD_PIN);
	}

	/** TY (XYF: 05/02): the bind loads no keys, the terminal is activated (终端激活) first. */
	@Test
	public void cardsOnAnActivatedTyReaderArePaid() throws Exception {
		bindAndActivate("XYF-0001");
		paysWithBothCards(PayBackend.TEST_CARD_PIN, PayBackend.TEST_CARD_PIN);
	}

	/** TY-APOS (05/01): the PIN typed on the reader, which disconnects once the card is read. */
	@Test
	public void cardsOnATyAposReaderArePaidWithThePinTypedOnTheReader() throws Exception {
		bindAndActivate("TY-APOS-0001");
		paysWithBothCards(null, null);
	}

	void bindAndActivate(String readerName) throws Exception {
		bind(readerName);
		home = AppTestSupport.home(); // the next start: 800003 offers 终端激活 for the bound reader
		AppTestSupport.waitFor(() -> "1".equals(PayConstants.resetKeyFlag));
		AppTestSupport.more(home, R.id.more_authentication);
		AuthenticationActivity hub = AppTestSupport.next(home, AuthenticationActivity.class);
		AppTestSupport.click(hub.findViewById(R.id.reset_secret_ly));
		ResetSecretKeyActivity activation = AppTestSupport.next(hub, ResetSecretKeyActivity.class);
		// the screen's own 800245 gives the bound reader
		AppTestSupport.waitFor(() -> PayConstants.deviceInfo != null && readerName.equals(PayConstants.deviceInfo.getName()));
		AppTestSupport.click(activation.findViewById(R.id.btn_reset_secretkey));
		AppTestSupport.waitFor(() -> activation.al != null && activation.al.isShowing()
				&& "密钥导入成功！".equals(((TextView) activation.al.findViewById(R.id.content_text)).getText().toString()));
	}

	/** XN (02/04): the PIN typed on the reader's keypad. */
	@Test
	public void cardsOnAnXnReaderArePaidWithThePinTypedOnTheReader() throws Exception {
		xn = AppTestSupport.xnReader("XN-BT-0001", "00:11:22:33:44:55");
		bind("XN-BT-0001");
		paysWithBothCards(null, null);
	}

	/**
	 * AC (07/02): the swipe screen finds the bound reader by name; a chip card tapped (README) is
	 * paid as a chip card, without the checks a stripe card of an unverified account stops at.
	 */
	@Test
	@Config(shadows = ReaderLinkShadow.class)
	public void chipCardOnAnAcReaderIsPaid() throws Exception {
		ReaderLinkShadow.reader = new ElvotroBtReader(ByteUtil.hexToBytes(ConstantMacKey.getMacKey(Customer.XING_YI_FU.ordinal())),
				"AC21000123", ByteUtil.hexToBytes("8600000000012345"));
		stub.backend().readerStock.add(ByteUtil.toHexString("AC21000123".getBytes()));
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice reader = adapter.getRemoteDevice("00:11:22:33:44:56");
		shadowOf(reader).setName("AC-0001");
		bind("AC-0001", () -> found(reader));
		SwingLDCardActivity swing = swipe("12.5");
		AppTestSupport.waitFor(() -> found(reader));
		try {
			paysWithCents(swing, PayBackend.TEST_CARD_PIN);
		} finally {
			DeviceControl.getInstance(swing, null).destroy();
		}
	}

	/** Once the AC family's search runs, the reader answers it. */
	static boolean found(BluetoothDevice reader) {
		if (!BluetoothAdapter.getDefaultAdapter().isDiscovering()) return false;
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, reader));
		return true;
	}

	@Test
	public void wrongPinIsRefusedAndNothingIsCredited() throws Exception {
		boundLandiReader();
		BigDecimal before = user.noClearAmt;
		int orders = user.orders.size();
		signAndConfirm(swipe("100"), "654321");
		assertRefused("交易失败：密码错误");
		assertEquals(orders, user.orders.size());
		assertEquals(before, user.noClearAmt);
	}

	@Test
	public void declinedCardIsRefusedAndNothingIsCredited() throws Exception {
		System.setProperty("reader.card.pan", PayBackend.DECLINED_CARD);
		boundLandiReader();
		BigDecimal before = user.noClearAmt;
		signAndConfirm(swipe("100"), PayBackend.TEST_CARD_PIN);
		assertRefused("交易失败：发卡行拒绝交易");
		assertEquals(before, user.noClearAmt);
	}

	/** A leading "0" or "." is refused as it is typed; with no amount the confirm asks for one. */
	@Test
	public void anAmountWithoutDigitsIsNotTaken() throws Exception {
		home = AppTestSupport.home();
		CashFragment cash = typeAmount(amountScreen(), "0.");
		assertEquals("", ((TextView) cash.findViewById(R.id.et_fragment_tab_one_money)).getText().toString());
		AppTestSupport.click(cash.findViewById(R.id.btn_fragment_tab_one_confirm));
		assertEquals("请输入收款金额。", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(cash).getNextStartedActivity());
	}

	@Test
	public void aSecondDotIsNotTyped() throws Exception {
		home = AppTestSupport.home();
		CashFragment cash = typeAmount(amountScreen(), "1.5.");
		assertEquals("1.5", ((TextView) cash.findViewById(R.id.et_fragment_tab_one_money)).getText().toString());
	}

	@Test
	public void networkFailureAtTheSignatureUploadKeepsThePadOpen() throws Exception {
		boundLandiReader();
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
		boundLandiReader();
		// Nothing starts the amount screen in action "query" (README): it is opened so.
		SwingLDCardActivity swing = swipe(Robolectric.buildActivity(CashFragment.class, new Intent("query")).setup().get(), "1");
		typePin(swing, PayBackend.TEST_CARD_PIN);
		BalanceQueryActivity query = AppTestSupport.next(swing, BalanceQueryActivity.class);
		AppTestSupport.waitFor(() -> "8888.88元".equals(((TextView) query.findViewById(R.id.tv_balance_query_amount)).getText().toString()));
	}

	@Test
	public void magneticCardOfAnUnverifiedAccountAsksForVerification() throws Exception {
		bind("M36-0001");
		SwingLDCardActivity swing = swipe("100");
		typePin(swing, PayBackend.TEST_CARD_PIN);
		AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog
				&& contentOf((SweetAlertDialog) ShadowDialog.getLatestDialog()).startsWith("磁条卡6222"));
		assertNull(shadowOf(swing).getNextStartedActivity());
	}
}
