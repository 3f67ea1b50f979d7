package com.td.three.mmb.pay.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import com.elvotro.android.fsk.ByteUtil;
import com.elvotro.device.ElvotroBtReader;
import com.elvotro.mackey.ConstantMacKey;
import com.elvotro.protol.android.Customer;
import com.elvotro.protol.android.ReaderCallback;
import com.melnonex.control.BtConnectListener;
import com.melnonex.control.DeviceControl;
import com.melnonex.control.MasterKeyLoadListener;
import com.melnonex.control.PinKeyLoadListener;
import com.melnonex.control.ReaderLinkShadow;
import com.renlario.minipos.bluetooth.BluetoothService;
import com.renlario.minipos.pub.BluetoothCommEnum;
import com.renlario.minipos.pub.PosCommands;
import com.newland.mtypex.bluetooth.BlueToothV100ConnParams;
import com.td.three.mmb.pay.AppTestSupport;
import com.td.three.mmb.pay.config.PayConstants;
import com.td.three.mmb.pay.device.newland.DeviceConnector;
import com.td.three.mmb.pay.device.newland.NewlandController;
import com.td.three.mmb.pay.fragment.CashFragment;
import com.td.three.mmb.pay.net.AppContext;
import com.td.three.mmb.pay.view.activity.SignaturePadActivity;
import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;
import com.xyf.app.ts.pay.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.UUID;

import backend.PayBackend;
import reader.XnReader;
import readersim.SimulatedReader;

/**
 * The card payment of CardPayTest on the other reader families that SwingLDCardActivity.checkSDK
 * opens, each bound as the bind screen leaves it (SDK_FLAG, SDK_FLAG_TYPE, the reader's keys).
 */
@RunWith(RobolectricTestRunner.class)
public class CardPayFamiliesTest {
	final CardPayTest base = new CardPayTest();
	XnReader xn;

	@Before
	public void setUp() throws Exception {
		base.setUp();
		System.setProperty("reader.card.pan", PayBackend.TEST_CARD);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
	}

	@After
	public void tearDown() {
		base.tearDown();
		if (xn != null) {
			PosCommands.disconnectPos(RuntimeEnvironment.getApplication());
			xn.stop();
		}
		AppContext.sharedPref.putSharePrefString("SDK_FLAG", "");
		AppContext.sharedPref.putSharePrefString("SDK_FLAG_TYPE", "");
		PayConstants.sdkFlag = "";
		PayConstants.sdkFlagType = "";
	}

	/**
	 * The terminal bound to the reader (family and line as 800245/queryTermConfig give them) and,
	 * where the bind screen saves them, SDK_FLAG and SDK_FLAG_TYPE.
	 */
	void bound(String sdkFlag, String sdkFlagType, boolean saved, String name, String mac) {
		AppContext.sharedPref.putSharePrefString("SDK_FLAG", saved ? sdkFlag : "");
		AppContext.sharedPref.putSharePrefString("SDK_FLAG_TYPE", saved ? sdkFlagType : "");
		base.user.deviceType = sdkFlag;
		base.user.terPhoneType = sdkFlagType;
		base.stub.backend().bindTerminal(CardPayTest.PHONE, "50000001", name, mac);
	}

	/** The login's PIN key under the main key in the reader, as binding loads them. */
	void loadReaderKeys() {
		SimulatedReader.get().loadMasterKey(CardPayTest.MASTER_KEY);
		assertTrue(SimulatedReader.get().loadPinKey(SimulatedReader.des(CardPayTest.MASTER_KEY, SimulatedReader.hex(base.user.pinKey), true), null));
	}

	/**
	 * The real-time channel: the family comes from the terminal config (queryTermConfig), as for
	 * the readers whose binding saves no SDK_FLAG.
	 */
	SwingLDCardActivity realtimeSwipe() throws Exception {
		base.user.usrStatus = "2";
		CashFragment cash = base.typeAmount("100");
		AppTestSupport.click(cash.findViewById(R.id.btn_fragment_real_confirm));
		SwingLDCardActivity swing = AppTestSupport.next(cash, SwingLDCardActivity.class);
		((SweetAlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.confirm_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return swing;
	}

	/** The card read on the swipe screen, the PIN, signature, confirm: the order paid and 100 less the fee credited. */
	void payAndCheck(SwingLDCardActivity swing, boolean pinOnPhone) throws Exception {
		BigDecimal before = base.user.noClearAmt;
		int orders = base.user.orders.size();
		if (pinOnPhone) {
			CardPayTest.typePin(swing, PayBackend.TEST_CARD_PIN);
		}
		SignaturePadActivity pad = AppTestSupport.next(swing, SignaturePadActivity.class);
		CardPayTest.sign(pad);
		PayByCardConfirmActivity confirm = AppTestSupport.next(pad, PayByCardConfirmActivity.class);
		AppTestSupport.click(confirm.findViewById(R.id.btn_pay_by_card_confirm_pay));
		AppTestSupport.waitFor(() -> base.user.orders.size() == orders + 1);
		PayBackend.Order o = base.user.orders.get(0);
		assertEquals(PayBackend.TEST_CARD, o.cardNo);
		assertEquals("支付成功", o.status);
		assertEquals(before.add(new BigDecimal("99.40")), base.user.noClearAmt);
	}

	/** XN (02): binding saves 02/04 and leaves the reader connected with its main key and the login's PIN key. */
	@Test
	public void magneticCardOnTheXnReaderIsPaidWithThePinTypedOnTheReader() throws Exception {
		String name = "XN-BT-0001", mac = "00:11:22:33:44:55";
		bound("02", "04", true, name, mac);
		base.stub.backend().verifiedBankCard(CardPayTest.PHONE, PayBackend.TEST_CARD);
		Field instance = BluetoothService.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
		shadowOf(device).setName(name);
		BluetoothSocket s = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		xn = new XnReader(shadowOf(s).getOutputStreamSink(), shadowOf(s).getInputStreamFeeder()).start();
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(PosCommands.connectPos(app, mac, name).connected);
		byte[] mk = CardPayTest.MASTER_KEY;
		assertTrue(PosCommands.loadMainKey(app, BluetoothCommEnum.MAINKEYENCRYPT.KEK, BluetoothCommEnum.KEYINDEX.INDEX0,
				BluetoothCommEnum.MAINKEYTYPE.DOUBLE, Arrays.copyOfRange(mk, 0, 8), Arrays.copyOfRange(mk, 8, 16), new byte[4]).success);
		byte[] workKey = Arrays.copyOf(SimulatedReader.des(mk, SimulatedReader.hex(base.user.pinKey), true), 60);
		assertTrue(PosCommands.saveWorkKey(app, BluetoothCommEnum.KEYINDEX.INDEX0, BluetoothCommEnum.WORKKEYTYPE.DOUBLEMAG, workKey, 60).success);
		payAndCheck(base.swipe("100"), false);
	}

	/** Newland (04, line 02): binding loads the main key and the login's PIN key through the controller and saves no SDK_FLAG. */
	@Test
	public void icCardOnTheNewlandReaderIsPaidWithThePinTypedOnThePhone() throws Exception {
		System.setProperty("reader.card.type", "IC");
		SimulatedReader r = SimulatedReader.get();
		bound("04", "02", false, r.name(), r.address());
		NewlandController c = (NewlandController) new DeviceConnector(RuntimeEnvironment.getApplication())
				.connect("com.newland.me.ME3xDriver", new BlueToothV100ConnParams(r.address()));
		assertEquals(0, c.loadMainKey(SimulatedReader.hex(CardPayTest.MASTER_KEY), 1, false));
		assertEquals(0, c.downloadWorkingKey_PIN(SimulatedReader.hex(SimulatedReader.des(CardPayTest.MASTER_KEY, SimulatedReader.hex(base.user.pinKey), true))));
		c.close();
		payAndCheck(realtimeSwipe(), true);
	}

	/** TY (05, line 02 = TAG 2, the PIN typed on the phone): binding loads the keys into the reader and saves no SDK_FLAG. */
	@Test
	public void icCardOnTheTyReaderIsPaidWithThePinTypedOnThePhone() throws Exception {
		System.setProperty("reader.card.type", "IC");
		SimulatedReader r = SimulatedReader.get();
		bound("05", "02", false, r.name(), r.address());
		loadReaderKeys();
		payAndCheck(realtimeSwipe(), true);
	}

	/** MF (03, line 02): binding loads the main and work keys and saves no SDK_FLAG; the reader must be the bound terminal's. */
	@Test
	public void icCardOnTheMfReaderIsPaidWithThePinTypedOnThePhone() throws Exception {
		System.setProperty("reader.card.type", "IC");
		SimulatedReader r = SimulatedReader.get();
		bound("03", "02", false, r.name(), r.address());
		// The app takes the terminal number (TER_NO of 800245) for the reader's serial number.
		base.stub.backend().terminalOf(CardPayTest.PHONE).terNo = r.serialNumber();
		loadReaderKeys();
		payAndCheck(realtimeSwipe(), true);
	}

	/** AC (07): binding saves 07/02, loads the master and PIN keys and closes the link; the swipe screen finds the reader by name. */
	@Test
	@Config(shadows = ReaderLinkShadow.class)
	public void magneticCardOnTheAcReaderIsPaidWithTheReadersPinBlock() throws Exception {
		String name = "I21B-0123", mac = "00:11:22:33:44:56";
		bound("07", "02", true, name, mac);
		base.stub.backend().verifiedBankCard(CardPayTest.PHONE, PayBackend.TEST_CARD);
		ReaderLinkShadow.reader = new ElvotroBtReader(ByteUtil.hexToBytes(ConstantMacKey.getMacKey(Customer.XING_YI_FU.ordinal())),
				"AC21000123", ByteUtil.hexToBytes("8600000000012345"));
		DeviceControl d = DeviceControl.getInstance(RuntimeEnvironment.getApplication(), quiet(ReaderCallback.class));
		assertEquals(0, d.connect(name, mac, quiet(BtConnectListener.class)));
		byte[] mk = CardPayTest.MASTER_KEY, pk = SimulatedReader.hex(base.user.pinKey);
		d.loadMasterKey((byte) 0, withCheckValue(mk, mk), quiet(MasterKeyLoadListener.class));
		d.loadPinKey((byte) 0, withCheckValue(SimulatedReader.des(mk, pk, true), pk), quiet(PinKeyLoadListener.class));
		assertTrue(d.getResponse().pinKeyLoaded);
		d.closeChannel();
		d.destroy();

		SwingLDCardActivity swing = base.swipe("100");
		AppTestSupport.waitFor(() -> BluetoothAdapter.getDefaultAdapter().isDiscovering());
		BluetoothDevice reader = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
		shadowOf(reader).setName(name);
		swing.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, reader));
		payAndCheck(swing, true);
	}

	/** A listener that takes the events and does nothing with them. */
	static <T> T quiet(Class<T> type) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> null));
	}

	/** A key and the first 4 bytes of a zero block under the clear key: the form the AC reader takes keys in. */
	static byte[] withCheckValue(byte[] key, byte[] clear) {
		byte[] out = Arrays.copyOf(key, 20);
		System.arraycopy(SimulatedReader.des(clear, new byte[8], true), 0, out, 16, 4);
		return out;
	}
}
