/*
 * Exercises Downloader against LandiFramePeer, which plays the device side of the framed link over
 * in-memory streams and records every frame the host sends. setUp wires the peer's streams in as
 * the connection with short resend and receive timeouts, and the callback collects error codes for
 * error() to poll. Each test switches peer faults on before download: NAKs, wrong ACKs, a missing
 * ACK, a missing answer, a bad LRC, or a message instead of an answer. It then checks the returned
 * answer, the sequence of frame types, and the code reported (-8, -9, -11 or -12).
 */
package com.landicorp.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import readersim.LandiFramePeer;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {

	private LandiFramePeer peer;
	private Downloader downloader;
	/**
	 * Guarded by its own lock because the callback and the polling test thread may run on
	 * different threads.
	 */
	private final List<Integer> errors = new ArrayList<Integer>();

	@Before
	public void setUp() throws Exception {
		peer = new LandiFramePeer();
		downloader = new Downloader(new Downloader.DownloadCallback() {
			public void onDownloadError(int code) {
				synchronized (errors) {
					errors.add(code);
				}
			}
		});
		// Short delays keep the resend paths quick: three 300 ms resends plus the 500 ms wait stay
		// well inside download's 5000 ms limit.
		downloader.setResendDelay(300);
		downloader.setReceiveTimeout(500);
		downloader.open(new Downloader.Connection() {
			public InputStream getInputStream() { return peer.hostInput(); }
			public OutputStream getOutputStream() { return peer.hostOutput(); }
			public void close() throws IOException { }
		});
	}

	@After
	public void tearDown() {
		downloader.close();
	}

	private static final byte[] BLOCK = { 0x10, 0x20, 0x30 };
	/**
	 * The answer the tests expect: a 0x00 byte, then the block's bytes.
	 */
	private static final byte[] ANSWER = { 0x00, 0x10, 0x20, 0x30 };

	private String types() {
		StringBuilder sb = new StringBuilder();
		// One character per recorded frame type, e.g. "DA" for a data frame followed by an ACK.
		for (LandiFramePeer.Frame f : peer.framesFromHost()) sb.append((char) f.type);
		return sb.toString();
	}

	private int error() throws InterruptedException {
		// Polls 100 times at 20 ms, about two seconds; 0 means no error arrived.
		for (int i = 0; i < 100; i++) {
			synchronized (errors) {
				if (!errors.isEmpty()) return errors.get(0);
			}
			Thread.sleep(20);
		}
		return 0;
	}

	@Test
	public void blockIsAckedAndTheAnswerComesBackAndIsAcked() throws Exception {
		assertArrayEquals(ANSWER, downloader.download(BLOCK, 5000));
		// Gives the host time to ACK the answer before its frames are counted.
		Thread.sleep(100);
		List<LandiFramePeer.Frame> frames = peer.framesFromHost();
		assertEquals("DA", types());
		// The host's ACK of the answer is expected to carry number 0x101.
		assertEquals(0x101, frames.get(1).number);
		assertArrayEquals(ANSWER, downloader.download(BLOCK, 5000));
		// the next block takes the next frame number (moved on by 8)
		assertEquals((frames.get(0).number + 8) & 0xFFFF, peer.framesFromHost().get(2).number);
	}

	@Test
	public void nakedBlockIsResentWithTheSameNumber() throws Exception {
		// Two NAKs, then the third send goes through; all three data frames carry one number.
		peer.nakNext = 2;
		assertArrayEquals(ANSWER, downloader.download(BLOCK, 5000));
		List<LandiFramePeer.Frame> frames = peer.framesFromHost();
		assertEquals("DDD", types().substring(0, 3));
		assertEquals(frames.get(0).number, frames.get(2).number);
	}

	@Test
	public void tooManyNaksFailTheDownloadWithMinus8() throws Exception {
		// Four NAKs use up every send: the block goes out four times, then download returns null
		// and reports -8.
		peer.nakNext = 4;
		assertNull(downloader.download(BLOCK, 5000));
		assertEquals(-8, error());
		assertEquals("DDDD", types());
	}

	@Test
	public void tooManyWrongAcksFailTheDownloadWithMinus8() throws Exception {
		peer.wrongAckNext = 4;
		assertNull(downloader.download(BLOCK, 5000));
		assertEquals(-8, error());
	}

	@Test
	public void missingAckResendsThreeTimesThenFailsWithMinus11() throws Exception {
		// With no ACK the block is sent once and resent three times before -11 is reported.
		peer.noAck = true;
		assertNull(downloader.download(BLOCK, 5000));
		assertEquals(-11, error());
		assertEquals("DDDD", types());
	}

	@Test
	public void missingAnswerTimesOutWithMinus12() throws Exception {
		peer.noAnswer = true;
		assertNull(downloader.download(BLOCK, 5000));
		assertEquals(-12, error());
	}

	@Test
	public void answerWithBadLrcIsNakedAndTakenWhenResent() throws Exception {
		// The first answer fails its LRC, so the host sends a NAK and takes the resent answer,
		// giving D, N, A.
		peer.badLrcAnswers = 1;
		assertArrayEquals(ANSWER, downloader.download(BLOCK, 5000));
		Thread.sleep(100);
		assertEquals("DNA", types());
		assertEquals(0x101, peer.framesFromHost().get(1).number);
	}

	@Test
	public void messageInsteadOfAnswerFailsWithMinus9() throws Exception {
		peer.answerWithMessage = true;
		assertNull(downloader.download(BLOCK, 5000));
		assertEquals(-9, error());
	}
}
