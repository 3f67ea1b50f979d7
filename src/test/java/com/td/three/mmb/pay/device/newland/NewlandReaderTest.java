/*
 * Connects to the simulated reader through the app's `DeviceConnector` and drives the resulting
 * `NewlandController`: connecting, loading keys, reading a swiped card with its PIN, taking a chip
 * card through the EMV path, refusing a bad master key, and failing once the link is gone. The
 * callbacks store what they receive in fields, and each test asserts on those fields straight
 * after the call. This only works because the simulated device answers before the call returns.
 * The "reader.card.type" system property chooses the card the simulator presents.
 */
package com.td.three.mmb.pay.device.newland;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.newland.mtype.DeviceOutofLineException;
import com.newland.mtype.DeviceRTException;
import com.newland.mtype.module.common.cardreader.CardRule;
import com.newland.mtype.module.common.cardreader.OpenCardType;
import com.newland.mtype.module.common.emv.EmvTransController;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.module.common.pin.AccountInputType;
import com.newland.mtype.module.common.swiper.SwipResult;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.bluetooth.BlueToothV100ConnParams;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;
import java.util.concurrent.TimeUnit;

import readersim.SimulatedReader;

/**
 * Each test resets the simulator, so no reader state carries over between tests.
 */
@RunWith(RobolectricTestRunner.class)
public class NewlandReaderTest {

	/**
	 * Test master and working keys; their values matter only as inputs to the DES helper.
	 */
	static final byte[] MASTER = SimulatedReader.hex("11111111111111112222222222222222");
	static final byte[] PIN_KEY = SimulatedReader.hex("33333333333333334444444444444444");

	private SimulatedReader reader;
	/**
	 * Set by the swipe callback; it stays null when the card takes the chip path.
	 */
	private SwipResult swiped;
	/**
	 * Set when the EMV process asks to go online.
	 */
	private EmvTransInfo online;

	@Before
	public void setUp() {
		reader = SimulatedReader.reset();
		// Cleared here and in tearDown so a chip-card setting from one test does not reach the
		// next.
		System.clearProperty("reader.card.type");
	}

	@After
	public void tearDown() {
		System.clearProperty("reader.card.type");
	}

	private NewlandController connect() {
		DeviceConnector connector = new DeviceConnector(RuntimeEnvironment.getApplication());
		// The driver name and the Bluetooth parameters point the connector at the simulator's
		// address.
		return (NewlandController) connector.connect("com.newland.me.ME3xDriver", new BlueToothV100ConnParams(reader.address()));
	}

	private void loadKeys(NewlandController c) {
		// Flags set by the listeners. They are checked right after the loads, which assumes both
		// listeners fire before the loads return.
		final boolean[] ok = new boolean[2];
		// The check value is the master key's encryption of eight zero bytes. Its first 8 hex
		// digits are appended to the 32-digit key, making a 40-digit argument.
		byte[] kcv = SimulatedReader.des(MASTER, new byte[8], true);
		c.loadMasterKey(1, SimulatedReader.hex(MASTER) + SimulatedReader.hex(kcv).substring(0, 8), new MasterKeyLoadListener() {
			public void onLoadMasterKeySucc() { ok[0] = true; }
			public void onErron(int code, String comment) { }
		});
		// The working key goes to the reader wrapped under the master key.
		byte[] wrapped = SimulatedReader.des(MASTER, PIN_KEY, true);
		c.loadPinKey(1, SimulatedReader.hex(wrapped), new PinKeyLoadListener() {
			public void onLoadPinKeySucc() { ok[1] = true; }
			public void onErron(int code, String comment) { }
		});
		assertTrue(ok[0] && ok[1]);
	}

	private CardReadCallback callback() {
		return new CardReadCallback() {
			public void onSwipMagneticCard(SwipResult swipResult, BigDecimal amount, int code) { swiped = swipResult; }
			public void onQpbocFinished(EmvTransInfo transInfo) { }
			public void onOpenCardreaderCanceled() { }
			public void onEmvFinished(boolean success, EmvTransInfo info) { }
			public void onError(EmvTransController controller, Exception e) { }
			public void onFallback(EmvTransInfo info) { }
			public void onRequestOnline(EmvTransController controller, EmvTransInfo info) { online = info; }
			public void onRequestPinEntry(EmvTransController controller, EmvTransInfo info) { }
			public void onRequestSelectApplication(EmvTransController controller, EmvTransInfo info) { }
			public void onRequestTransferConfirm(EmvTransController controller, EmvTransInfo info) { }
		};
	}

	@Test
	public void swipedTestCardAndPinBlockUnderTheLoadedKey() throws Exception {
		NewlandController c = connect();
		assertEquals(reader.serialNumber(), c.getDeviceInfo().getCSN());
		loadKeys(c);
		// Swipe and chip are both offered, and the simulator decides which one the card uses.
		c.startCardReadWithAmount(null, new OpenCardType[] { OpenCardType.SWIPER, OpenCardType.ICCARD }, "amount",
				new BigDecimal("12.00"), 20, TimeUnit.SECONDS, CardRule.ALLOW_LOWER, callback());
		SimulatedReader.Card card = reader.card();
		assertEquals(card.pan, swiped.getAccount().getAcctNo());
		assertEquals(card.track2, new String(swiped.getSecondTrackData()));
		assertEquals(card.expiry, swiped.getValidDate());
		assertEquals(card.serviceCode(), swiped.getServiceCode());
		// The reader returns the PIN block encrypted under the loaded working key.
		byte[] block = c.waitPinInput(AccountInputType.USE_ACCOUNT, card.pan, 6, false, "pin", 30).getEncrypPin();
		assertEquals(ISOUtils.hexString(SimulatedReader.clearPinBlock(reader.typedPin(), card.pan)),
				ISOUtils.hexString(SimulatedReader.des(PIN_KEY, block, false)));
	}

	@Test
	public void chipCardGoesOnlineThroughTheEmvProcess() throws Exception {
		// Makes the simulator present a chip card, so the read runs the EMV process instead of the
		// swipe callback.
		System.setProperty("reader.card.type", "IC");
		NewlandController c = connect();
		loadKeys(c);
		c.startCardReadWithAmount(null, new OpenCardType[] { OpenCardType.SWIPER, OpenCardType.ICCARD }, "amount",
				new BigDecimal("1.50"), 20, TimeUnit.SECONDS, CardRule.ALLOW_LOWER, callback());
		assertNull(swiped);
		assertEquals(reader.card().pan, online.getCardNo());
		// Packs tag 9F02 as TLV. Skipping 6 hex digits drops the two tag bytes and the length
		// byte, which leaves the 6-byte amount 1.50 as "000000000150".
		assertEquals("000000000150", ISOUtils.hexString(online.setExternalInfoPackage(java.util.Arrays.asList(0x9F02)).pack()).substring(6));
	}

	@Test
	public void masterKeyWithAWrongCheckValueIsRefused() {
		NewlandController c = connect();
		final int[] code = { -1 };
		// The eight zero digits do not match the key's real check value, so the load must fail.
		c.loadMasterKey(1, SimulatedReader.hex(MASTER) + "00000000", new MasterKeyLoadListener() {
			public void onLoadMasterKeySucc() { fail("loaded"); }
			public void onErron(int err, String comment) { code[0] = err; }
		});
		assertEquals(Constants.KeyLoadStatus.KEY_FAIL, code[0]);
		// A refused load leaves the reader with no master key.
		assertNull(reader.masterKey());
	}

	@Test
	public void swipeAfterTheLinkClosedFailsAsOutOfLine() {
		NewlandController c = connect();
		// Closing the controller ends the link, so the next swipe on it must throw.
		c.close();
		try {
			c.readSwipe(10);
			fail("swiped");
		} catch (DeviceRTException expected) {
			// the device is gone with the link
		} catch (InterruptedException e) {
			fail();
		}
		NewlandController again = connect();
		// Here the reader drops the link instead, and the swiper module detects this before it
		// sends.
		reader.disconnect();
		try {
			again.swipeCard("tip", 10, TimeUnit.SECONDS);
			fail("swiped");
		} catch (DeviceOutofLineException expected) {
			// the swiper module checks the link before sending
		}
	}
}
