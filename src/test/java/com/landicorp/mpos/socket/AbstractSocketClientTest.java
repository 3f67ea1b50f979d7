/*
 * Tests a socket client subclass against a local FramePeer over loopback and records each listener
 * callback as a string in events, so the tests can assert on the order of callbacks. The client
 * helper builds the client for a chosen port and read timeout. The tests call connect, send,
 * receive and close, then wait until enough events have arrived, because the callbacks come
 * asynchronously. A sent frame carries a two-byte length header that the peer no longer holds in
 * what it received, while onReceived gets the reply with a header in front.
 */
package com.landicorp.mpos.socket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.td.three.mmb.pay.AppTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import readersim.FramePeer;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class AbstractSocketClientTest {

	private FramePeer peer;
	private final List<String> events = new ArrayList<String>();
	private byte[] received;

	@Before
	public void setUp() throws Exception {
		peer = new FramePeer();
	}

	@After
	public void tearDown() throws Exception {
		peer.close();
	}

	/**
	 * Each call returns a fresh client whose socket connects to the loopback port and applies
	 * readTimeout as SO_TIMEOUT, so a silent peer makes the read fail after that many
	 * milliseconds.
	 */
	private AbstractSocketClient client(final int port, final int readTimeout) {
		AbstractSocketClient c = new AbstractSocketClient() {
			@Override
			public Socket createSocket() throws Exception {
				Socket s = new Socket(InetAddress.getLoopbackAddress(), port);
				s.setSoTimeout(readTimeout);
				return s;
			}
		};
		c.setListener(new SocketListener() {
			public void onConnected() { events.add("connected"); }
			public void onSent(byte[] data) { events.add("sent"); }
			public void onReceived(byte[] data) { received = data; events.add("received"); }
			public void onDisconnected() { events.add("disconnected"); }
			public void onError(ErrorType errorType) { events.add(errorType.name()); }
		});
		return c;
	}

	/**
	 * Waits through AppTestSupport.waitFor until at least n callbacks are recorded. The count is
	 * cumulative within a test, so waiting for 4 after close means one event beyond the first
	 * three.
	 */
	private void waitEvents(final int n) throws Exception {
		AppTestSupport.waitFor(() -> events.size() >= n);
	}

	@Test
	public void sendsAFrameAndReceivesTheAnswerWithItsHeader() throws Exception {
		AbstractSocketClient c = client(peer.port(), 3000);
		c.connect();
		c.send(new byte[] { 0x00, 0x03, 0x11, 0x22, 0x33 });
		c.receive();
		waitEvents(3);
		assertEquals("[connected, sent, received]", events.toString());
		assertArrayEquals(new byte[] { 0x11, 0x22, 0x33 }, peer.received().get(0));
		// The reply is the three sent bytes behind a 00 byte, and its header 00 04 counts those
		// four payload bytes.
		assertArrayEquals(new byte[] { 0x00, 0x04, 0x00, 0x11, 0x22, 0x33 }, received);
		c.close();
		waitEvents(4);
		assertEquals("disconnected", events.get(3));
	}

	@Test
	public void refusedConnectionIsReportedAsConnectFailure() throws Exception {
		// Port 0 lets the system pick a free port, and closing the server at once leaves a port
		// with nobody listening, so connect is refused.
		ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		int closedPort = s.getLocalPort();
		s.close();
		AbstractSocketClient c = client(closedPort, 1000);
		c.connect();
		waitEvents(1);
		assertEquals("[CONNECTED_FIAILED]", events.toString());
		// no connection, so close does nothing
		c.close();
		// Waits on an always-true condition before checking that close added no further event.
		AppTestSupport.waitFor(() -> true);
		assertEquals(1, events.size());
	}

	@Test
	public void silentPeerEndsTheReceiveWithAReceiveFailure() throws Exception {
		peer.setSilent(true);
		// A 300 ms read timeout keeps the wait on the silent peer short.
		AbstractSocketClient c = client(peer.port(), 300);
		c.connect();
		c.send(new byte[] { 0x00, 0x01, 0x7F });
		c.receive();
		waitEvents(3);
		assertEquals("[connected, sent, RECEIIVE_FAILED]", events.toString());
	}
}
