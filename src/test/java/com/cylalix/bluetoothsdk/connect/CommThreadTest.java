/*
 * Tests the Bluetooth link against a simulated reader at the far end of a Robolectric RFCOMM
 * socket. CcidReaderPeer reads the frames the SDK writes and feeds frames back. The listener
 * records each device request as the hex of its data, "/" and its number, and each error as
 * "error" and its code. setUp clears what the previous test's link left behind before connecting a
 * new one.
 */
package com.cylalix.bluetoothsdk.connect;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import com.cylalix.bluetoothsdk.BlueToothApi;
import com.cylalix.bluetoothsdk.util.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import readersim.CcidReaderPeer;
import readersim.SimulatedReader;

@RunWith(RobolectricTestRunner.class)
public class CommThreadTest {

	private CcidReaderPeer peer;
	private BluetoothSocket socket;
	private final List<String> requests = new ArrayList<String>();

	/** The link's queues are static: a new link starts after the old one's threads ended, with them empty. */
	private static void quietLink() throws Exception {
		// Waits at most five seconds of wall time; if a thread is still alive after that, the
		// queues are cleared anyway.
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end) {
			boolean alive = false;
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				if (t.getName().equals("CCIDThread") || t.getName().equals("receiveThread")) alive = true;
			}
			if (!alive) break;
			Thread.sleep(20);
		}
		// receiveCache is private, so reflection reaches it; it is static, hence get(null).
		Field f = CommThread.class.getDeclaredField("receiveCache");
		f.setAccessible(true);
		((Collection<?>) f.get(null)).clear();
		CommThread.deviceResponseCCIDCache.clear();
		CommThread.deviceRequestCCIDCache.clear();
		CommThread.sdkResponseCCIDCache.clear();
	}

	@Before
	public void setUp() throws Exception {
		quietLink();
		SimulatedReader.reset();
		socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
				.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		peer = new CcidReaderPeer(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
		BlueToothApi.setListener(new BlueToothApi.DeviceListener() {
			public void onDeviceRequest(byte[] tlv, byte flowNo) {
				// Listener calls come from the link's threads while the test reads the list, so
				// the adds are synchronized.
				synchronized (requests) {
					requests.add(Utils.bytesToHexString(tlv, tlv.length) + "/" + flowNo);
				}
			}
			public void onStop(boolean receiveOk) { }
			public void onError(int errorCode) {
				synchronized (requests) {
					requests.add("error " + errorCode);
				}
			}
		});
		BlueToothApi.connect(socket);
	}

	@After
	public void tearDown() throws Exception {
		BlueToothApi.disconnect();
		// the link's threads end when the device's end closes
		peer.close();
		// A short pause for the link's threads to see the closed end; the next setUp waits for any
		// that are still running.
		Thread.sleep(100);
	}

	@Test
	public void commandIsAnsweredWithTheCardData() {
		byte[] out = new byte[2048];
		int len = BlueToothApi.transmit(new byte[] { 0x02 }, out, 3000);
		String answer = Utils.bytesToHexString(out, len);
		// Compares only the first 12 and the last 6 bytes of the answer, as hex.
		assertEquals("5A0A6222020200012345678F", answer.substring(0, 24));
		assertEquals("5F2403301231", answer.substring(answer.length() - 12));
		assertEquals(0x6F, peer.framesFromSdk().get(0)[0]);
	}

	@Test
	public void waitFramesAreSkippedUntilTheAnswerComes() {
		// With waitFrames set to 2, transmit is expected to return the serial number alone.
		peer.waitFrames = 2;
		byte[] out = new byte[2048];
		int len = BlueToothApi.transmit(new byte[] { 0x01 }, out, 3000);
		assertEquals(SimulatedReader.get().serialNumber(), new String(out, 0, len));
	}

	@Test
	public void silentDeviceTimesOut() throws Exception {
		peer.silent = true;
		final int[] result = { 0 };
		// transmit runs on its own thread so this thread can move the clock forward while it
		// waits.
		Thread t = new Thread(() -> result[0] = BlueToothApi.transmit(new byte[] { 0x01 }, new byte[2048], 500));
		t.start();
		// the link measures its time on the system clock, which the test moves on
		while (t.isAlive()) {
			// Each round moves the clock 50 ms and waits up to 20 ms of real time; ten rounds pass
			// the 500 ms limit, and transmit is then expected to return -3.
			ShadowSystemClock.advanceBy(Duration.ofMillis(50));
			t.join(20);
		}
		assertEquals(-3, result[0]);
	}

	@Test
	public void deviceRequestReachesTheListenerAndTheReplyGoesBackWithItsNumber() throws Exception {
		peer.request(new byte[] { (byte) 0x9F, 0x02 }, 7);
		// Polls for up to three seconds because the request reaches the listener on the link's
		// thread.
		long end = System.currentTimeMillis() + 3000;
		while (requests.isEmpty() && System.currentTimeMillis() < end) Thread.sleep(10);
		assertEquals("9F02/7", requests.get(0));
		// The reply carries the request's number 7 back, and its frame is then checked byte for
		// byte.
		BlueToothApi.respond("9000", (byte) 7);
		end = System.currentTimeMillis() + 3000;
		while (peer.framesFromSdk().isEmpty() && System.currentTimeMillis() < end) Thread.sleep(10);
		byte[] reply = peer.framesFromSdk().get(0);
		assertEquals("800200000000070000009000", Utils.bytesToHexString(reply, reply.length));
	}

	@Test
	public void replyWithAnotherNumberIsRefusedAsError101() throws Exception {
		peer.request(new byte[] { 0x01 }, 3);
		long end = System.currentTimeMillis() + 3000;
		while (requests.isEmpty() && System.currentTimeMillis() < end) Thread.sleep(10);
		// Answering request 3 with number 4: the list is read at once, so error 101 must be
		// reported before respond returns, and the reply frame still carries 3 and differs in its
		// last digit.
		BlueToothApi.respond("9000", (byte) 4);
		assertEquals("error 101", requests.get(1));
		end = System.currentTimeMillis() + 3000;
		while (peer.framesFromSdk().isEmpty() && System.currentTimeMillis() < end) Thread.sleep(10);
		byte[] reply = peer.framesFromSdk().get(0);
		assertEquals("800200000000030000009001", Utils.bytesToHexString(reply, reply.length));
	}

	@Test
	public void requestArrivingInTwoPartsLongAfterTheLastCommandStillReachesTheListener() throws Exception {
		BlueToothApi.transmit(new byte[] { 0x01 }, new byte[2048], 3000);
		// Four seconds pass on the clock after the last command before the request starts to
		// arrive.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(4));
		byte[] frame = CcidReaderPeer.frame(0x6F, new byte[] { (byte) 0x9F, 0x02 }, 5, 0);
		OutputStream toSdk = shadowOf(socket).getInputStreamFeeder();
		// All but the last byte is written first, then a real pause and another clock second pass
		// before the rest; the request must still reach the listener whole.
		toSdk.write(frame, 0, 11);
		toSdk.flush();
		Thread.sleep(300);
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		toSdk.write(frame, 11, 1);
		toSdk.flush();
		long end = System.currentTimeMillis() + 5000;
		while (requests.isEmpty() && System.currentTimeMillis() < end) Thread.sleep(10);
		assertEquals("9F02/5", requests.get(0));
	}
}
