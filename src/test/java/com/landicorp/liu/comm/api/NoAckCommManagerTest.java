/*
 * Checks NoAckCommManager, opened directly on the peer's streams, which exchanges without ACK
 * frames in either direction. One test expects the answer delivered and exactly one frame written
 * by the host. The other expects error 19 when the peer is set to noAck. Callbacks become event
 * strings, and waitEvent returns whichever arrived first.
 */
package com.landicorp.liu.comm.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import readersim.LandiFramePeer;

@RunWith(RobolectricTestRunner.class)
public class NoAckCommManagerTest {

	private LandiFramePeer peer;
	private NoAckCommManager manager;
	private final List<String> events = new ArrayList<String>();
	private byte[] received;

	@Before
	public void setUp() throws Exception {
		peer = new LandiFramePeer();
		manager = new NoAckCommManager();
		manager.setWaitTimeout(500);
		manager.setCallback(new NoAckCommManager.Callback() {
			public void onReceive(byte[] data) { received = data; add("receive"); }
			public void onProgress(byte[] message) { add("progress"); }
			public void onError(int code, String message) { add("error " + code); }
		});
		manager.open(peer.hostInput(), peer.hostOutput(), 0);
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

	/**
	 * Returns the first event rather than a matching one, so each test expects a single event; it
	 * polls about four seconds before giving "none".
	 */
	private String waitEvent() throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			synchronized (events) {
				if (!events.isEmpty()) return events.get(0);
			}
			Thread.sleep(20);
		}
		return "none";
	}

	@Test
	public void answerEndsTheExchangeWithoutAcks() throws Exception {
		// No timeout is passed; the wait comes from setWaitTimeout in setUp.
		assertEquals(0, manager.exchangeData(new byte[] { 0x05 }));
		assertEquals("receive", waitEvent());
		assertArrayEquals(new byte[] { 0x00, 0x05 }, received);
		Thread.sleep(100);
		// the device's ACK is dropped and its answer is not ACKed back
		assertEquals(1, peer.framesFromHost().size());
	}

	@Test
	public void missingAnswerTimesOut() throws Exception {
		// Even though this manager ignores ACKs, a peer set to noAck is expected to end in the
		// timeout code 19.
		peer.noAck = true;
		assertEquals(0, manager.exchangeData(new byte[] { 0x05 }));
		assertEquals("error 19", waitEvent());
	}
}
