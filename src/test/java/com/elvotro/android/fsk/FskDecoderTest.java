/*
 * Checks FskDecoder against PCM rendered by FskAudioLine. setUp configures the decoder with the
 * line's two tones, sample rate and baud, and each test renders a frame after silence, feeds it
 * through decode in buffer-length chunks, then drains every queued result. A well-formed frame is
 * expected back whole with RESULT_PARTIAL. A corrupted last byte is expected to give one
 * RESULT_FAILED with no payload, and a three-byte burst no result at all. loadSamples must refuse
 * chunks of odd length or of excessive size.
 */
package com.elvotro.android.fsk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.elvotro.android.data.CommandType;
import com.elvotro.android.data.FskCodeParams;
import com.elvotro.android.parameters.ShortAudioSettings;
import com.elvotro.device.FskAudioLine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Frames recorded from the audio reader's line, decoded the way the audio link configures it. */
@RunWith(RobolectricTestRunner.class)
public class FskDecoderTest {
	/**
	 * Frame body shared by the decode tests; FskAudioLine.frame wraps it, and a good decode must
	 * return the wrapped bytes, not these.
	 */
	private static final byte[] DATA = {0x02, 0x09, 0x1B, 0x00, 0x00, 0x03, 0x41, 0x43, 0x32};

	private FskDecoder decoder;
	private FskCodeParams in;

	@Before
	public void setUp() {
		ShortAudioSettings settings = new ShortAudioSettings();
		settings.setExtraValue("0");
		decoder = new FskDecoder(settings);
		in = new FskCodeParams(FskAudioLine.ZERO_HZ, FskAudioLine.ONE_HZ, FskAudioLine.SAMPLE_RATE, 2,
				FskAudioLine.BAUD, CommandType.F2FTYPE);
		// The same params object later sets the chunk size in decode, so the chunks always match
		// the buffer length the decoder was configured with.
		decoder.configure(in);
	}

	private List<DecodeResult> decode(byte[] pcm) {
		int chunk = in.getBufferLength();
		// Chunks are at most one buffer length and the last one takes the remainder, e.g. 1000
		// bytes with a 384-byte buffer gives 384, 384 and 232.
		for (int off = 0; off < pcm.length; off += chunk) {
			int len = Math.min(chunk, pcm.length - off);
			byte[] part = new byte[len];
			System.arraycopy(pcm, off, part, 0, len);
			// Each chunk is processed right after it is loaded; results queue inside the decoder
			// until they are polled below.
			decoder.loadSamples(part, len);
			decoder.processBuffer(Boolean.TRUE);
		}
		List<DecodeResult> results = new ArrayList<>();
		// pollResult returning null ends the drain, so the list holds every result the whole
		// signal produced.
		for (DecodeResult r = decoder.pollResult(); r != null; r = decoder.pollResult()) {
			results.add(r);
		}
		return results;
	}

	@Test
	public void decodesFrameFromTheLine() {
		byte[] frame = FskAudioLine.frame(DATA);
		List<DecodeResult> results = decode(new FskAudioLine().silence(200).send(frame).pcm());
		assertEquals(1, results.size());
		assertEquals(FskDecoder.RESULT_PARTIAL, results.get(0).status);
		assertArrayEquals(frame, results.get(0).payload);
	}

	@Test
	public void frameWithWrongChecksumFails() {
		byte[] frame = FskAudioLine.frame(DATA);
		// Flipping bits in the last byte breaks the frame's check, so a failure with no payload is
		// expected instead.
		frame[frame.length - 1] ^= 0x5A;
		List<DecodeResult> results = decode(new FskAudioLine().silence(200).send(frame).pcm());
		assertEquals(1, results.size());
		assertEquals(FskDecoder.RESULT_FAILED, results.get(0).status);
		assertNull(results.get(0).payload);
	}

	@Test
	public void shortBurstIsNoFrame() {
		List<DecodeResult> results = decode(new FskAudioLine().silence(200).send(new byte[] {0x6D, 0x00, 0x01}).pcm());
		assertEquals(0, results.size());
	}

	@Test
	public void oddOrOversizedChunkIsRefused() {
		assertFalse(decoder.loadSamples(new byte[3], 3));
		// Sized two bytes past (L/2 + 100) samples for buffer length L, e.g. L = 400 gives (200 +
		// 100) * 2 + 2 = 602 bytes.
		int tooLong = (in.getBufferLength() / 2 + 100) * 2 + 2;
		assertFalse(decoder.loadSamples(new byte[tooLong], tooLong));
	}
}
