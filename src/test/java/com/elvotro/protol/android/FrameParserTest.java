/*
 * Builds reply frames by hand and runs them through FrameParser. reply assembles the flag 02, the
 * command code, the status, a 2-byte payload length and the payload. It appends four bytes of
 * CryptoUtil.computeMac over that body, with one bit flipped when asked, and prefixes the
 * big-endian length of body plus MAC. The tests check the parsed fields, the rejection of a bad
 * MAC, the exemption for code 0200, and a declared payload length that overruns the frame.
 */
package com.elvotro.protol.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.elvotro.android.fsk.ByteUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Reply frames as the controllers parse them: 2-byte length, flag, command code, status,
 * payload length, payload, 4-byte MAC over everything after the length.
 */
@RunWith(RobolectricTestRunner.class)
public class FrameParserTest {
	private static final byte[] KEY = ByteUtil.hexToBytes("3A5B7C9D1E2F4061");

	private static byte[] reply(String code, int status, String payload, boolean goodMac) throws Exception {
		byte[] body = ByteUtil.hexToBytes("02" + code + ByteUtil.byteToHex((byte) status)
				+ String.format("%04X", payload.length() / 2) + payload);
		byte[] mac = CryptoUtil.computeMac(body, KEY);
		if (!goodMac) {
			mac[0] ^= 1;
		}
		// The length covers the body plus the 4-byte MAC but not the two length bytes. A 3-byte
		// payload gives a body of 1 + 2 + 1 + 2 + 3 = 9, so len is 13 and the frame 15 bytes.
		int len = body.length + 4;
		byte[] frame = new byte[len + 2];
		frame[0] = (byte) (len >> 8);
		frame[1] = (byte) len;
		System.arraycopy(body, 0, frame, 2, body.length);
		System.arraycopy(mac, 0, frame, 2 + body.length, 4);
		return frame;
	}

	@Test
	public void statusAndPayloadOfAVerifiedReply() throws Exception {
		CommandResponse r = new FrameParser(KEY).parseFrame(reply("091B", 0, "414243", true));
		assertEquals(0, r.result);
		assertEquals(0, r.resultCode);
		assertEquals("414243", ByteUtil.toHex(r.payload));
		assertEquals("091B", ByteUtil.toHex(r.responseCode));
	}

	@Test
	public void replyWithWrongMacIsMarkedFailed() throws Exception {
		CommandResponse r = new FrameParser(KEY).parseFrame(reply("091B", 0, "414243", false));
		// -2 is the result the parser is expected to give when the MAC does not match.
		assertEquals(-2, r.result);
	}

	@Test
	public void code0200IsNotMacChecked() throws Exception {
		CommandResponse r = new FrameParser(KEY).parseFrame(reply("0200", 0, "41", false));
		assertEquals(0, r.result);
	}

	@Test
	public void payloadLongerThanTheFrameIsDropped() throws Exception {
		byte[] frame = reply("091B", 0, "414243", true);
		// Byte 7 is the low byte of the payload length (bytes 0 to 1 length, 2 flag, 3 to 4 code,
		// 5 status, 6 to 7 payload length), so 0x40 claims 64 bytes where only 3 and the MAC
		// follow.
		frame[7] = 0x40;
		CommandResponse r = new FrameParser(null).parseFrame(frame);
		assertNull(r.payload);
	}
}
