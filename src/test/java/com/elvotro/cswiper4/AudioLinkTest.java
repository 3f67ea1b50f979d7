/*
 * Tests the audio-jack link against a simulated microphone that plays FSK sound produced by
 * FskAudioLine. receive builds the sound, configures and connects the link, enables audio and
 * reads one reply. One test checks that a good frame arrives with its 2-byte length in front and
 * that nothing is written to external storage. The other flips one bit in the frame and expects no
 * reply.
 */
package com.elvotro.cswiper4;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.os.Environment;

import com.elvotro.android.parameters.ShortAudioSettings;
import com.elvotro.device.FskAudioLine;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;

/**
 * The audio-jack link receiving what the reader sends on the headset line: the microphone input
 * is decoded into the reply frame with its 2-byte length, as CSwiperController reads it.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioLinkTest {
	/**
	 * Payload the simulated reader sends; the link must return these bytes unchanged after the
	 * length.
	 */
	private static final byte[] REPLY = {0x02, 0x09, 0x1B, 0x00, 0x00, 0x03, 0x41, 0x43, 0x32};

	/**
	 * Kept in a field so tearDown can disconnect it even when a test fails.
	 */
	private CSwiperAudioLink link;

	@After
	public void tearDown() throws Exception {
		if (link != null) {
			link.disconnect();
		}
		// Clearing the source stops the next test from hearing this test's sound.
		ShadowAudioRecord.clearSource();
	}

	private static ShortAudioSettings settings() {
		ShortAudioSettings s = new ShortAudioSettings();
		s.sendSpeed = "1";
		s.soundEffect = "0";
		// The input rate matches FskAudioLine's, so the link decodes at the rate the sound was
		// made at.
		s.inSampleFreq = String.valueOf(FskAudioLine.SAMPLE_RATE);
		s.outSampleFreq = "16000";
		s.headLength = "20";
		s.pausesType = "0";
		s.setExtraValue("0");
		return s;
	}

	/** The microphone hears the given sound once, then silence. */
	private static void line(final byte[] pcm) {
		final ShadowAudioRecord.AudioRecordSource source = new ShadowAudioRecord.AudioRecordSource() {
			private int pos;

			@Override
			public int readInByteArray(byte[] buf, int off, int size, boolean blocking) {
				// Each read copies the next unread part of the sound.
				int n = Math.min(size, pcm.length - pos);
				if (n > 0) {
					System.arraycopy(pcm, pos, buf, off, n);
					pos += n;
				}
				// Whatever is left of the buffer is filled with zeros, so once the sound is used
				// up the microphone hears silence.
				for (int i = Math.max(n, 0); i < size; i++) {
					buf[off + i] = 0;
				}
				try {
					// The pause paces reads like a live microphone, and the full size is always
					// reported as read.
					Thread.sleep(2);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return size;
			}
		};
		// Every AudioRecord the link opens gets this same source.
		ShadowAudioRecord.setSourceProvider(record -> source);
	}

	private byte[] receive(byte[] sentByReader) throws Exception {
		// Some silence comes before the frame, then the link is configured, connected and given
		// audio before the 3000 receive.
		line(new FskAudioLine().silence(400).send(sentByReader).pcm());
		link = CSwiperAudioLink.getInstance();
		ShortAudioSettings s = settings();
		link.configureFsk(s);
		link.connect(3000, false, s);
		link.setAudioEnabled(true);
		return link.receiveData(3000);
	}

	@Test
	public void replyFromTheLineComesWithItsLength() throws Exception {
		byte[] got = receive(FskAudioLine.frame(REPLY));
		byte[] expected = new byte[REPLY.length + 2];
		// The length goes in big-endian with the high byte 0, so 9 payload bytes come back as 11
		// bytes starting 0x00, 0x09.
		expected[1] = (byte) REPLY.length;
		System.arraycopy(REPLY, 0, expected, 2, REPLY.length);
		assertArrayEquals(expected, got);
		// The line's sound is not recorded to shared storage.
		assertFalse(new File(Environment.getExternalStorageDirectory(), "elvotro").exists());
	}

	@Test
	public void replyWithBadChecksumIsDropped() throws Exception {
		byte[] frame = FskAudioLine.frame(REPLY);
		// Flips one bit of the framed bytes, and receiveData must then give null.
		frame[5] ^= 0x10;
		assertNull(receive(frame));
	}
}
