/*
 * Tests BluetoothCommManager's send-and-answer exchange against LandiFramePeer over in-memory
 * streams. setUp opens the manager with short resend and wait timeouts and a connection whose
 * reopen always fails. The listener turns each callback into an event string that waitEvent polls
 * for. exchangeData's return reports only whether the send got through (0 or -1). The answer and
 * most errors arrive later through the listener, and types() gives the sequence of frame types the
 * host wrote.
 */
package com.landicorp.liu.comm.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import readersim.LandiFramePeer;

@RunWith(RobolectricTestRunner.class)
public class BluetoothCommManagerTest {

	private static final byte[] BLOCK = { 0x01, 0x02 };
	private static final byte[] ANSWER = { 0x00, 0x01, 0x02 };

	private LandiFramePeer peer;
	private BluetoothCommManager manager;
	/**
	 * Shared between the listener and the test thread, so every access locks it.
	 */
	private final List<String> events = new ArrayList<String>();
	/**
	 * Set by onReceive just before the receive event is added, so it is read only after waitEvent
	 * sees that event.
	 */
	private byte[] received;

	@Before
	public void setUp() throws Exception {
		peer = new LandiFramePeer();
		manager = new BluetoothCommManager(RuntimeEnvironment.getApplication());
		manager.setResendTimeout(300);
		manager.setWaitTimeout(600);
		manager.setCommListener(new BluetoothCommManager.CommListener() {
			public void onReceive(byte[] data) { received = data; add("receive"); }
			public void onProgress(byte[] message) { add("progress"); }
			public void onSendOK() { add("ack"); }
			public void onError(int code, String message) { add("error " + code); }
		});
		manager.open(new BluetoothCommManager.Connection() {
			public InputStream getInputStream() { return peer.hostInput(); }
			public OutputStream getOutputStream() { return peer.hostOutput(); }
			public void close() throws IOException { }
			// reopen always fails, so once the link gives up there is no reconnect to try.
			public boolean reopen() { return false; }
		}, 0);
	}

	@After
	public void tearDown() {
		manager.closeResource();
	}

	private void add(String e) {
		synchronized (events) {
			events.add(e);
		}
	}

	private String waitEvent(String prefix) throws InterruptedException {
		// Up to 200 polls at 20 ms, about four seconds; on timeout the result lists the events
		// seen, so a failed assertion shows them.
		for (int i = 0; i < 200; i++) {
			synchronized (events) {
				for (String e : events) {
					if (e.startsWith(prefix)) return e;
				}
			}
			Thread.sleep(20);
		}
		return "none: " + events;
	}

	private String types() {
		StringBuilder sb = new StringBuilder();
		for (LandiFramePeer.Frame f : peer.framesFromHost()) sb.append((char) f.type);
		return sb.toString();
	}

	@Test
	public void exchangeIsAckedAndTheAnswerReachesTheListenerAndIsAcked() throws Exception {
		// 0 means the block was ACKed; the answer is checked separately through the listener.
		assertEquals(0, manager.exchangeData(BLOCK, 3000));
		assertEquals("receive", waitEvent("receive"));
		assertArrayEquals(ANSWER, received);
		Thread.sleep(100);
		assertEquals("DA", types());
		assertEquals(0x101, peer.framesFromHost().get(1).number);
	}

	@Test
	public void nakedFrameIsResentWithItsNumber() throws Exception {
		peer.nakNext = 1;
		assertEquals(0, manager.exchangeData(BLOCK, 3000));
		assertEquals("receive", waitEvent("receive"));
		List<LandiFramePeer.Frame> frames = peer.framesFromHost();
		assertEquals("DD", types().substring(0, 2));
		assertEquals(frames.get(0).number, frames.get(1).number);
	}

	@Test
	public void tooManyNaksFailTheSend() throws Exception {
		// Ten NAKs outlast the resends, so the send returns -1 and error 9 is reported.
		peer.nakNext = 10;
		assertEquals(-1, manager.exchangeData(BLOCK, 3000));
		assertEquals("error 9", waitEvent("error"));
	}

	@Test
	public void tooManyWrongAcksFailTheSend() throws Exception {
		// With every ACK wrong, code 8 is expected rather than the NAK code 9.
		peer.wrongAckNext = 10;
		assertEquals(-1, manager.exchangeData(BLOCK, 3000));
		assertEquals("error 8", waitEvent("error"));
	}

	@Test
	public void missingAckIsResentThenTheLinkGivesUp() throws Exception {
		peer.noAck = true;
		assertEquals(-1, manager.exchangeData(BLOCK, 5000));
		// the first missing ACK is reported (16), the resends follow, then the link gives up (17)
		assertEquals("error 16", waitEvent("error"));
		assertEquals("error 17", waitEvent("error 17"));
		assertEquals("DDDD", types());
	}

	@Test
	public void missingAnswerTimesOut() throws Exception {
		peer.noAnswer = true;
		// The send returns 0 because the ACK arrives; only the answer times out, reported as error
		// 19 after the 600 ms wait.
		assertEquals(0, manager.exchangeData(BLOCK, 3000));
		assertEquals("error 19", waitEvent("error"));
	}

	@Test
	public void answerWithBadLrcIsNakedAndTakenWhenResent() throws Exception {
		// The bad first answer draws a NAK, then the resent one is taken, giving D, N, A.
		peer.badLrcAnswers = 1;
		assertEquals(0, manager.exchangeData(BLOCK, 3000));
		assertEquals("receive", waitEvent("receive"));
		assertArrayEquals(ANSWER, received);
		Thread.sleep(100);
		assertEquals("DNA", types());
	}
}
