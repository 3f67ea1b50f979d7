/*
 * Tests the JHL swiper controller against a simulated reader reached over the iBridge link. Before
 * each test, setUp resets the reader, builds the controller with a listener that records each
 * callback as a short event string, connects by the reader's address and blocks until "connected"
 * arrives. Each test then starts a command and waits for the event it expects. Key loading runs in
 * a fixed order: a master key first, then a PIN key wrapped under that master key and followed by
 * a 4-byte check value. Other tests cover refusals, a timeout and a command sent after the link is
 * down.
 */
package com.renritec.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.renritec.bluetooth.ibridge.BluetoothIBridgeDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import readersim.SimulatedReader;

/** The JHL (SDK_FLAG 06) link: connect and key loading over the iBridge link to the reader. */
@RunWith(RobolectricTestRunner.class)
public class JHLSwiperControllerTest {

	/**
	 * Both keys are 16 bytes, written as 32 hex digits; MASTER wraps PIN_KEY in the key-loading
	 * tests.
	 */
	static final byte[] MASTER = SimulatedReader.hex("0123456789ABCDEFFEDCBA9876543210");
	static final byte[] PIN_KEY = SimulatedReader.hex("00112233445566778899AABBCCDDEEFF");

	/**
	 * Listener callbacks append to this list and waitEvent scans it, possibly from different
	 * threads, so every access locks the list itself.
	 */
	private final List<String> events = new ArrayList<String>();
	private JHLSwiperController controller;
	private SimulatedReader reader;

	private void add(String e) {
		synchronized (events) {
			events.add(e);
		}
	}

	/**
	 * Polls up to 300 times with 20 ms sleeps, so a missing event costs about 6 s. It returns the
	 * earliest recorded event with the prefix, not the newest. On timeout it returns "none: " plus
	 * the whole list, so the failing assertEquals shows what did arrive.
	 */
	private String waitEvent(String prefix) throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			synchronized (events) {
				for (String e : events) {
					if (e.startsWith(prefix)) return e;
				}
			}
			Thread.sleep(20);
		}
		return "none: " + events;
	}

	@Before
	public void setUp() throws Exception {
		// A fresh reader for each test, so keys loaded by one test are not seen by the next.
		reader = SimulatedReader.reset();
		// Only the callbacks the tests wait on record an event; the others do nothing.
		controller = JHLSwiperController.sharedJHLEMV(new CSwiperStateChangedListener() {
			public void onWaitingForCardSwipe() { add("waiting"); }
			public void onDeviceFound(ArrayList<BluetoothIBridgeDevice> arrDevice) { add("found"); }
			public void onDeviceInfo(Map<String, String> mapResultData) { add("info"); }
			public void onBluetoothBounding() { add("bounding"); }
			public void onConnected() { add("connected"); }
			public void onDecodeICCompleted(Map<String, String> decodeData) { }
			public void onDecodeCompleted(Map<String, String> decodeData) { }
			public void onConnectTimeout() { add("timeout"); }
			public void onError(int error, String errorMessage) { add("error " + error); }
			public void onScanTimeout() { }
			public void onTradeCancel() { }
			public void onSwipeCardTimeout() { }
			public void onDetectIC() { }
			public void onDetectTrack() { }
			public void swipCardState(String cardNO, boolean blIsIc) { }
			public void onCardNumber(String strMsg, int nSign, String strCardNumber) { }
		}, RuntimeEnvironment.getApplication());
		controller.onConnectBluetooth(0, reader.address());
		// Every test starts with the link up; if the connection never comes, setUp fails with the
		// "none: ..." string.
		assertEquals("connected", waitEvent("connected"));
	}

	@After
	public void tearDown() {
		controller.disconnectBT();
	}

	/**
	 * Slot byte 0; the outcome is recorded as "master ok" or "master error <code>", and
	 * waitEvent("master") matches either.
	 */
	private void loadMaster(byte[] key) {
		controller.loadMasterKey((byte) 0, key, new LoadJHLMasterKeyListener() {
			public void LoadMasterKeySucc() { add("master ok"); }
			public void onError(int error, String errorMessage) { add("master error " + error); }
		});
	}

	private void loadPin(byte[] key) {
		controller.loadPinKey((byte) 0, key, new LoadJHLPinKeyListener() {
			public void LoadPinKeySucc() { add("pin ok"); }
			public void onError(int error, String errorMessage) { add("pin error " + error); }
		});
	}

	@Test
	public void keysLoadedIntoTheReaderMakeItsPinBlocks() throws Exception {
		loadMaster(MASTER);
		assertEquals("master ok", waitEvent("master"));
		// The 20-byte PIN key block is the PIN key run through des under the master key (16
		// bytes), then the first 4 bytes of des under the PIN key over eight zero bytes as its
		// check value.
		byte[] wrapped = SimulatedReader.des(MASTER, PIN_KEY, true);
		byte[] kcv = SimulatedReader.des(PIN_KEY, new byte[8], true);
		byte[] withKcv = new byte[20];
		System.arraycopy(wrapped, 0, withKcv, 0, 16);
		System.arraycopy(kcv, 0, withKcv, 16, 4);
		loadPin(withKcv);
		assertEquals("pin ok", waitEvent("pin"));
		// The reader stores the unwrapped key, so it matching PIN_KEY shows the reader used the
		// master key loaded just before.
		assertArrayEquals(PIN_KEY, reader.pinKey());
	}

	@Test
	public void pinKeyWithAWrongCheckValueIsRefused() throws Exception {
		loadMaster(MASTER);
		// Only waits for the master key to settle; its outcome is checked in the test above.
		waitEvent("master");
		// The last 4 bytes stay zero instead of the computed check value, so the check in the
		// reader fails and the controller reports WORKKEYFAIL.
		byte[] withBadKcv = new byte[20];
		System.arraycopy(SimulatedReader.des(MASTER, PIN_KEY, true), 0, withBadKcv, 0, 16);
		loadPin(withBadKcv);
		assertEquals("pin error " + JHLSwiperController.JHLEMVErrorType_WORKKEYFAIL, waitEvent("pin"));
	}

	@Test
	public void masterKeyOfABadLengthIsRefused() throws Exception {
		// Five bytes is not a usable key length; the refusal comes back through the key listener
		// as MAINKEYFAIL.
		loadMaster(new byte[] { 1, 2, 3, 4, 5 });
		assertEquals("master error " + JHLSwiperController.JHLEMVErrorType_MAINKEYFAIL, waitEvent("master"));
	}

	@Test
	public void commandWithoutAnswerTimesOut() throws Exception {
		// The test expects no answer to this command, so the controller ends in onConnectTimeout.
		controller.MagnCancel();
		assertEquals("timeout", waitEvent("timeout"));
	}

	@Test
	public void commandAfterTheLinkIsDownIsRefused() throws Exception {
		// Once the link is down, the refusal arrives on the main listener's onError and not on the
		// key listener. waitEvent("error") therefore matches "error <code>" and never "master
		// error ...". tearDown then disconnects a second time.
		controller.disconnectBT();
		loadMaster(MASTER);
		assertEquals("error " + JHLSwiperController.BLUE_DISCONNECTD, waitEvent("error"));
	}
}
