/*
 * Drives DeviceControl against a simulated reader that ReaderLinkShadow hands to the Bluetooth
 * link. setUp installs one keyed with the XING_YI_FU MAC key, and single tests replace it before
 * connecting. Every listener appends a short word to events, so a test asserts the order of
 * connect, key-load and error outcomes as one string. Keys go in as 16 key bytes plus a 4-byte
 * check value made locally with triple DES, and the PIN key is sent encrypted under the master
 * key. The card read is compared with fixed hex, and the PIN block is recomputed locally in ISO
 * format 0 and encrypted under the PIN key.
 */
package com.melnonex.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.elvotro.android.fsk.ByteUtil;
import com.elvotro.device.ElvotroBtReader;
import com.elvotro.mackey.ConstantMacKey;
import com.elvotro.protol.android.CommandResponse;
import com.elvotro.protol.android.CurrencyCode;
import com.elvotro.protol.android.Customer;
import com.elvotro.protol.android.IcCardParams;
import com.elvotro.protol.android.ReaderCallback;
import com.elvotro.protol.android.TradeDate;
import com.elvotro.protol.android.TradeTime;
import com.elvotro.protol.android.TradeType;
import com.td.three.mmb.pay.AppTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The AC reader path of the app (SDK_FLAG 07): DeviceControl connects the Bluetooth reader,
 * reads its serial, loads the master and PIN keys, reads the test card and has the PIN block
 * made, with the calls and arguments of BluetoothBindActivity, BtConnectCallback and
 * SwingLDCardActivity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReaderLinkShadow.class)
public class AcReaderTest {
	/**
	 * The address used for direct connects; in the scan test the matching device reports it.
	 */
	private static final String MAC = "00:11:22:33:44:55";
	/**
	 * Double-length 16-byte keys; encrypt stretches them to 24 bytes for DESede.
	 */
	private static final byte[] MASTER = ByteUtil.hexToBytes("0123456789ABCDEFFEDCBA9876543210");
	private static final byte[] PIN_KEY = ByteUtil.hexToBytes("1111222233334444AAAABBBBCCCCDDDD");
	/**
	 * Given to the reader, and returned from the card read as terminalKsn.
	 */
	private static final byte[] PSAM = ByteUtil.hexToBytes("8600000000012345");

	/**
	 * Shared by all the listener inner classes; its toString order is what the tests assert.
	 */
	private final List<String> events = new ArrayList<>();
	private DeviceControl device;

	@Before
	public void setUp() {
		// The reader must be in place before DeviceControl is created and connects; Events
		// receives the reader callbacks.
		useReader(ByteUtil.hexToBytes(ConstantMacKey.getMacKey(Customer.XING_YI_FU.ordinal())));
		Context context = RuntimeEnvironment.getApplication();
		device = DeviceControl.getInstance(context, new Events());
	}

	@After
	public void tearDown() {
		// device stays null if getInstance threw.
		if (device != null) {
			device.closeChannel();
			device.destroy();
		}
	}

	private void useReader(byte[] macKey) {
		// Replaces the reader the shadow links to, so it must run before connect.
		ReaderLinkShadow.reader = new ElvotroBtReader(macKey, "AC21000123", PSAM);
	}

	@Test
	public void connectsLoadsKeysReadsCardAndMakesPinBlock() throws Exception {
		// connect has returned by the time "connected" is asserted on the next line, so a connect
		// by address completes its callback before returning.
		device.connect("I21B-0123", MAC, new Connect());
		assertEquals("[connected]", events.toString());

		// BtConnectCallback: the serial number becomes the terminal number of the order
		CommandResponse terminal = device.getResponse();
		assertEquals("AC21000123", ByteUtil.bytesToString(terminal.terminalNumber, 0, terminal.terminalNumber.length));

		// The master key goes in clear, with the check value made from that same clear key.
		device.loadMasterKey(Byte.valueOf((byte) 0), withCheckValue(MASTER, MASTER), new MasterKeys());
		// The PIN key is sent encrypted under the master key, and its check value comes from the
		// clear PIN key, so the reader can check it after decrypting.
		device.loadPinKey(Byte.valueOf((byte) 0), withCheckValue(encrypt(MASTER, PIN_KEY), PIN_KEY), new PinKeys());
		assertEquals("[connected, master key, pin key]", events.toString());
		assertTrue(device.getResponse().pinKeyLoaded);

		// The fields added here come back in icData as EMV tags in insertion order: 9A 03 261215,
		// 5F2A 02 0156, 9F21 03 115211, 9C 01 00. These are followed by 9F02 06 000000000100,
		// which is built from the amount "100".
		IcCardParams info = new IcCardParams();
		TradeDate date = new TradeDate();
		date.setValue("261215");
		TradeTime time = new TradeTime();
		time.setValue("115211");
		CurrencyCode currency = new CurrencyCode();
		currency.setValue("0156");
		TradeType mode = new TradeType();
		mode.setValue("00");
		info.add(date);
		info.add(currency);
		info.add(time);
		info.add(mode);
		// Binary 10000011 is 0x83, the same flag value the later tests pass directly.
		int flag0 = ByteUtil.parseFlags("10000011");

		// The fourth argument is the time limit; noCardWithinTheTimeLimitTimesOut passes 1 to
		// force a timeout.
		CommandResponse card = device.startEmvSwiper(flag0, "123".getBytes(), "100", 20, info);
		assertEquals(0, card.result);
		// Track 2 holds the card number, the D separator and then 3012, the expiry date asserted
		// below.
		assertEquals("6222021001123456789D30122201234567", ByteUtil.toHex(card.track2));
		assertNull(card.track3);
		assertEquals("3012", ByteUtil.toHex(card.expiryDate));
		assertEquals("6222021001123456789", new String(card.cardNumber));
		assertEquals("8600000000012345", ByteUtil.toHex(card.terminalKsn));
		assertEquals("9A032612155F2A0201569F21031152119C01009F0206000000000100", ByteUtil.toHex(card.icData));
		String pwdPan = ByteUtil.toHexString(card.pan, 0, card.pan.length);
		// The PAN block is "0000" followed by the 12 rightmost digits of the card number without
		// its last digit. 6222021001123456789 loses its trailing 9, leaving 100112345678 as the
		// last 12 digits, so the block is 0000100112345678.
		assertEquals("0000100112345678", pwdPan);

		// The PIN block is expected to be the format-0 block 06123456FFFFFFFF, XORed with the PAN
		// block and encrypted under the clear PIN key. The first four bytes become 06 12 24 57.
		byte[] pinBlock = device.getEncryptedPinBlock("123456", pwdPan);
		byte[] clear = ByteUtil.hexToBytes("06123456FFFFFFFF");
		byte[] panBlock = ByteUtil.hexToBytes(pwdPan);
		for (int i = 0; i < 8; i++) {
			clear[i] ^= panBlock[i];
		}
		assertArrayEquals(encrypt(PIN_KEY, clear), pinBlock);
	}

	@Test
	public void connectsToTheReaderFoundByNameInAScan() throws Exception {
		// BluetoothBindActivity / ResetSecretKeyActivity: no address, the scan finds the name
		device.connect("I21B-0123", null, new Connect());
		Context context = RuntimeEnvironment.getApplication();
		// The first found device has another name and must be passed over; only the second matches
		// "I21B-0123".
		context.sendBroadcast(found("M368-9999", "00:11:22:33:44:66"));
		context.sendBroadcast(found("I21B-0123", MAC));
		// After a scan the connection completes asynchronously, so the test waits for the
		// callback.
		AppTestSupport.waitFor(() -> events.contains("connected"));
		assertEquals("[connected]", events.toString());
		assertEquals("AC21000123", new String(device.getDeviceInfo().serialNumber));
	}

	@Test
	public void scanWithoutTheReaderReportsNotFound() throws Exception {
		device.connect("I21B-0123", null, new Connect());
		Context context = RuntimeEnvironment.getApplication();
		context.sendBroadcast(found("M368-9999", "00:11:22:33:44:66"));
		// Discovery finishes with no device of that name, which must end in the not-found
		// callback.
		context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		AppTestSupport.waitFor(() -> !events.isEmpty());
		assertEquals("[not found]", events.toString());
	}

	private static Intent found(String name, String address) {
		// getRemoteDevice needs a well-formed address, and the name set on the shadow is what the
		// scan matches.
		BluetoothDevice bt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		ShadowBluetoothDevice shadow = Shadow.extract(bt);
		shadow.setName(name);
		return new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, bt);
	}

	@Test
	public void commandsUnderAnotherMacKeyAreRefused() throws Exception {
		// Under a different 8-byte MAC key the reader refuses the master key load, reported as
		// error -1 with its message.
		useReader(ByteUtil.hexToBytes("0102030405060708"));
		device.connect("I21B-0123", MAC, new Connect());
		device.loadMasterKey(Byte.valueOf((byte) 0), withCheckValue(MASTER, MASTER), new MasterKeys());
		assertEquals("[connected, error -1 灌入主密钥失败]", events.toString());
	}

	@Test
	public void pinKeyWithWrongCheckValueIsNotLoaded() throws Exception {
		device.connect("I21B-0123", MAC, new Connect());
		device.loadMasterKey(Byte.valueOf((byte) 0), withCheckValue(MASTER, MASTER), new MasterKeys());
		// The check value is made from MASTER instead of the clear PIN key, so it cannot match and
		// the load is refused.
		byte[] pinKey = withCheckValue(encrypt(MASTER, PIN_KEY), MASTER);
		device.loadPinKey(Byte.valueOf((byte) 0), pinKey, new PinKeys());
		assertEquals("[connected, master key, error -1 更新pin密钥失败]", events.toString());
		// without a PIN key the reader makes no PIN block
		assertNull(device.getEncryptedPinBlock("123456", "0000100112345678"));
	}

	@Test
	public void noCardWithinTheTimeLimitTimesOut() {
		device.connect("I21B-0123", MAC, new Connect());
		// The reader holds the card back, so the one-unit time limit runs out: the result is 1 and
		// Events records "timeout".
		ReaderLinkShadow.reader.setHoldCard(true);
		IcCardParams info = new IcCardParams();
		CommandResponse card = device.startEmvSwiper(0x83, "123".getBytes(), "100", 1, info);
		assertEquals(1, card.result);
		assertTrue(events.contains("timeout"));
		assertNull(card.track2);
	}

	@Test
	public void aLinkDroppedWhileWaitingForTheCardEndsTheWait() throws Exception {
		// Captures the stream the reader writes toward the phone, so closing it 500 ms later drops
		// the link while the card wait is in progress.
		final java.io.OutputStream[] toPhone = new java.io.OutputStream[1];
		ReaderLinkShadow.reader = new ElvotroBtReader(ByteUtil.hexToBytes(ConstantMacKey.getMacKey(Customer.XING_YI_FU.ordinal())), "AC21000123", PSAM) {
			@Override
			public void attach(java.io.InputStream in, java.io.OutputStream out) {
				toPhone[0] = out;
				super.attach(in, out);
			}
		};
		device.connect("I21B-0123", MAC, new Connect());
		ReaderLinkShadow.reader.setHoldCard(true);
		new Thread(() -> {
			try {
				Thread.sleep(500);
				toPhone[0].close();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}).start();
		long start = System.currentTimeMillis();
		CommandResponse card = device.startEmvSwiper(0x83, "123".getBytes(), "100", 30, new IcCardParams());
		// The limit is 30, yet the wait must end well under 10 s, ended by the dropped link and
		// not by the time limit.
		assertTrue(System.currentTimeMillis() - start < 10000);
		assertNull(card.track2);
	}

	@Test
	public void unreachableReaderFailsToConnect() {
		// attach does nothing, so no reader ever answers; with a malformed address connect returns
		// -1 and reports connect failed.
		ReaderLinkShadow.reader = new ElvotroBtReader(new byte[8], "X", PSAM) {
			@Override
			public void attach(java.io.InputStream in, java.io.OutputStream out) {
			}
		};
		assertEquals(-1, device.connect("I21B-0123", "not-an-address", new Connect()));
		assertEquals("[connect failed]", events.toString());
	}

	/**
	 * Builds 20 bytes: the first 16 of data, then the first 4 bytes of eight zero bytes encrypted
	 * under the clear key. data must hold at least 16 bytes and clearKey exactly 16.
	 */
	private static byte[] withCheckValue(byte[] data, byte[] clearKey) throws Exception {
		byte[] kcv = encrypt(clearKey, new byte[8]);
		byte[] out = new byte[20];
		System.arraycopy(data, 0, out, 0, 16);
		System.arraycopy(kcv, 0, out, 16, 4);
		return out;
	}

	/**
	 * Expands a 16-byte key K1K2 to K1K2K1 for DESede. ECB with no padding needs data in whole
	 * 8-byte blocks, so a 16-byte key in gives 16 bytes out.
	 */
	private static byte[] encrypt(byte[] key16, byte[] data) throws Exception {
		byte[] k = new byte[24];
		System.arraycopy(key16, 0, k, 0, 16);
		System.arraycopy(key16, 0, k, 16, 8);
		Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "DESede"));
		return c.doFinal(data);
	}

	private final class Connect implements BtConnectListener {
		public void onDisconnected() {
			events.add("disconnected");
		}

		public void onConnectSucc() {
			events.add("connected");
		}

		public void onDeviceNotFind() {
			events.add("not found");
		}

		public void onConnectFail() {
			events.add("connect failed");
		}
	}

	private final class MasterKeys implements MasterKeyLoadListener {
		public void onLoadMasterKeySucc() {
			events.add("master key");
		}

		public void onError(int code, String msg) {
			events.add("error " + code + " " + msg);
		}
	}

	private final class PinKeys implements PinKeyLoadListener {
		public void onLoadPinKeySucc() {
			events.add("pin key");
		}

		public void onError(int code, String msg) {
			events.add("error " + code + " " + msg);
		}
	}

	/**
	 * The ReaderCallback passed to DeviceControl; only timeouts and errors are recorded, and the
	 * "reader error" prefix keeps them apart from key-load errors.
	 */
	private final class Events implements ReaderCallback {
		public void onTimeout() {
			events.add("timeout");
		}

		public void onError(int code, String msg) {
			events.add("reader error " + code);
		}

		public void onWaitingcard() {
		}

		public void onWaitingPin() {
		}

		public void onWaitingOper() {
		}

		public void onShowMessage(String msg) {
		}

		public void onICWaitingOper() {
		}

		public void onQueryIcRecord(int code, String msg) {
		}

		public void onUploadOfflineTradeRecord(int code, String msg) {
		}

		public void onRemoveCard(int code, String msg) {
		}

		public void onNfcSwipingcard() {
		}
	}
}
