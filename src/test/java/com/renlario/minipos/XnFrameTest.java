/*
 * Checks the XN framing of MessageFactory without a device: buildPacket against a frame assembled
 * by hand, and parseMessage on replies to CMD_GET_RANDOM. parse returns whatever map the callback
 * delivered, so a refused frame shows up as a map without "result". A frame is 'X' 'N', a two-byte
 * BCD length, '/', the command and frame number, the data, ETX 03, and an LRC that XORs every byte
 * from after "XN" through the ETX.
 */
package com.renlario.minipos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.renlario.minipos.command.MessageFactory;
import com.renlario.minipos.command.SdkManager;
import com.renlario.minipos.common.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** The XN frame rules of MessageFactory: building a command, and replies it must refuse. */
@RunWith(RobolectricTestRunner.class)
public class XnFrameTest {

    /** Reply to command 258 (random) with response code c1 c2 and 8 data bytes; lrc as computed. */
    private static byte[] reply(char c1, char c2) {
        // Length 0014 counts the 14 bytes from '/' to the last data byte: 4 header bytes, 2
        // response code bytes and 8 random bytes. Bytes 8 and 9 are the response code and are
        // replaced before the LRC is computed.
        byte[] f = XnReaderTest.hex("584E0014" + "2FF10205" + "0000" + "0102030405060708" + "03" + "00");
        f[8] = (byte) c1;
        f[9] = (byte) c2;
        byte lrc = 0;
        for (int i = 2; i < f.length - 1; i++) {
            lrc ^= f[i];
        }
        f[f.length - 1] = lrc;
        return f;
    }

    private static Map<String, Object> parse(byte[] frame, int len) {
        // The array lets the anonymous callback hand its map back; if the callback never fires,
        // parse returns null.
        final Object[] got = new Object[1];
        MessageFactory.parseMessage(SdkManager.CMD_GET_RANDOM, frame, len, new SdkManager.DataCallback() {
            @Override
            public void onDataReceived(Map<String, Object> data) {
                got[0] = data;
            }
        });
        @SuppressWarnings("unchecked")
        Map<String, Object> data = (Map<String, Object>) got[0];
        return data;
    }

    @Test
    public void buildsTheBeepCommandFrame() {
        // The frame number byte comes from AppConfig.messageId. It is set to 05 so that the
        // expected frame is fixed, and it is static, so the setting stays for later tests.
        AppConfig.messageId = 0x05;
        byte[] out = new byte[64];
        byte[] data = XnReaderTest.hex("00010032012C03E8");
        int len = MessageFactory.buildPacket(SdkManager.CMD_BEEP, data, data.length, out);
        // 'X' 'N', BCD length 12 (8 data bytes + 4), '/', command 1D 01, frame number, data, ETX, LRC.
        byte[] expected = XnReaderTest.hex("584E0012" + "2F1D0105" + "00010032012C03E8" + "03" + "00");
        byte lrc = 0;
        for (int i = 2; i < expected.length - 1; i++) {
            lrc ^= expected[i];
        }
        expected[expected.length - 1] = lrc;
        assertArrayEquals(expected, java.util.Arrays.copyOf(out, len));
    }

    @Test
    public void readsAGoodReplyAndRefusesOneWithABadLrc() {
        byte[] good = reply('0', '0');
        Map<String, Object> data = parse(good, good.length);
        assertEquals((byte) 0, data.get("result"));
        assertArrayEquals(XnReaderTest.hex("0102030405060708"), (byte[]) data.get("random"));

        byte[] bad = reply('0', '0');
        // Flipping the low bit of the LRC is enough for the frame to be refused.
        bad[bad.length - 1] ^= 0x01;
        assertFalse(parse(bad, bad.length).containsKey("result"));
    }

    @Test
    public void refusesAShortFrame() {
        byte[] good = reply('0', '0');
        // Eleven bytes end the frame right after the first data byte, so parseMessage must refuse
        // it even though those bytes are unchanged.
        assertFalse(parse(good, 11).containsKey("result"));
    }

    @Test
    public void takesOnlyResponseCode00AsSuccess() {
        // "01": the first byte alone is '0', the reader reported error 1.
        byte[] f = reply('0', '1');
        assertEquals((byte) 0x9B, parse(f, f.length).get("result"));
    }
}
