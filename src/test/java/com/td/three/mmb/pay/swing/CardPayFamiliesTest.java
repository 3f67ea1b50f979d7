package com.td.three.mmb.pay.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import com.landicorp.robert.comm.api.DeviceInfo;
import com.renlario.minipos.bluetooth.BluetoothService;
import com.renlario.minipos.pub.BluetoothCommEnum;
import com.renlario.minipos.pub.PosCommands;
import com.td.three.mmb.pay.AppTestSupport;
import com.newland.mtypex.bluetooth.BlueToothV100ConnParams;
import com.td.three.mmb.pay.device.newland.DeviceConnector;
import com.td.three.mmb.pay.device.newland.NewlandController;
import com.td.three.mmb.pay.fragment.CashFragment;
import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;
import com.td.three.mmb.pay.net.AppContext;
import com.td.three.mmb.pay.view.activity.SignaturePadActivity;
import com.xyf.app.ts.pay.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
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
	boolean realtime;

	@Before
	public void setUp() throws Exception {
		base.setUp();
		System.setProperty("reader.card.pan", PayBackend.TEST_CARD);
	}

	@After
	public void tearDown() {
		base.tearDown();
		if (xn != null) {
			PosCommands.disconnectPos(RuntimeEnvironment.getApplication());
			xn.stop();
		}
		AppContext.sharedPref.putSharePrefString("SDK_FLAG_TYPE", "");
	}

	/** The family and line the bind screen saves, and the reader the terminal query (800245) names. */
	void bound(String sdkFlag, String sdkFlagType, String name, String mac) {
		AppContext.sharedPref.putSharePrefString("SDK_FLAG", sdkFlag);
		AppContext.sharedPref.putSharePrefString("SDK_FLAG_TYPE", sdkFlagType);
		base.user.deviceType = sdkFlag;
		base.user.terPhoneType = sdkFlagType;
		base.stub.backend().bindTerminal(CardPayTest.PHONE, "50000001", name, mac);
	}

	/** Amount, card and PIN read on the reader, signature, confirm: the order paid and credited. */
	void payAndCheck(boolean pinOnPhone) throws Exception {
		BigDecimal before = base.user.noClearAmt;
		int orders = base.user.orders.size();
		SwingLDCardActivity swing = realtime ? realtimeSwipe() : base.swipe("100");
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

	/**
	 * The real-time channel: the family comes from the terminal config (queryTermConfig), as for
	 * the readers whose binding writes no SDK_FLAG.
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

	/** Newland (04): binding loads the main key and the login's PIN key through the controller and leaves SDK_FLAG as it was. */
	@Test
	public void icCardOnTheNewlandReaderIsPaidWithThePinTypedOnThePhone() throws Exception {
		System.setProperty("reader.card.type", "IC");
		SimulatedReader r = SimulatedReader.get();
		bound("", "", r.name(), r.address());
		base.user.deviceType = "04";
		base.user.terPhoneType = "02";
		NewlandController c = (NewlandController) new DeviceConnector(RuntimeEnvironment.getApplication())
				.connect("com.newland.me.ME3xDriver", new BlueToothV100ConnParams(r.address()));
		assertEquals(0, c.loadMainKey(SimulatedReader.hex(CardPayTest.MASTER_KEY), 1, false));
		assertEquals(0, c.downloadWorkingKey_PIN(SimulatedReader.hex(SimulatedReader.des(CardPayTest.MASTER_KEY, SimulatedReader.hex(base.user.pinKey), true))));
		c.close();
		realtime = true;
		payAndCheck(true);
	}

	/** XN (02): the reader stays connected after binding with its main key and the login's PIN key. */
	@Test
	public void magneticCardOnTheXnReaderIsPaidWithThePinTypedOnTheReader() throws Exception {
		String mac = "00:11:22:33:44:55";
		bound("02", "04", "XN-BT-0001", mac);
		base.stub.backend().verifiedBankCard(CardPayTest.PHONE, PayBackend.TEST_CARD);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		Field instance = BluetoothService.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
		shadowOf(device).setName("XN-BT-0001");
		BluetoothSocket s = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		xn = new XnReader(shadowOf(s).getOutputStreamSink(), shadowOf(s).getInputStreamFeeder()).start();
		assertTrue(PosCommands.connectPos(RuntimeEnvironment.getApplication(), mac, "XN-BT-0001").connected);
		byte[] mk = CardPayTest.MASTER_KEY;
		assertTrue(PosCommands.loadMainKey(RuntimeEnvironment.getApplication(), BluetoothCommEnum.MAINKEYENCRYPT.KEK, BluetoothCommEnum.KEYINDEX.INDEX0,
				BluetoothCommEnum.MAINKEYTYPE.DOUBLE, Arrays.copyOfRange(mk, 0, 8), Arrays.copyOfRange(mk, 8, 16), new byte[4]).success);
		byte[] workKey = new byte[60];
		System.arraycopy(SimulatedReader.des(mk, SimulatedReader.hex(base.user.pinKey), true), 0, workKey, 0, 16);
		assertTrue(PosCommands.saveWorkKey(RuntimeEnvironment.getApplication(), BluetoothCommEnum.KEYINDEX.INDEX0, BluetoothCommEnum.WORKKEYTYPE.DOUBLEMAG,
				workKey, workKey.length).success);
		payAndCheck(false);
	}
}
