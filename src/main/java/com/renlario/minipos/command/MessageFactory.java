/*
 * Frames commands for a device link and decodes its replies into a key/value map. buildPacket
 * writes 'X' 'N', a BCD length, '/', a two-byte command picked from a numeric command code, the
 * frame number from AppConfig.messageId, the data, ETX and an XOR LRC. parseMessage checks a
 * reply's length and LRC and reads its two-byte response code. On success it hands the payload to
 * one parse helper chosen by the same numeric code. Every helper writes into the static
 * responseParams map, which parseMessage replaces at the start of each call and then passes to the
 * callback.
 */
package com.renlario.minipos.command;

import com.renlario.minipos.common.AppConfig;
import com.renlario.minipos.common.AppLogger;
import com.renlario.minipos.common.ByteUtils;
import java.util.HashMap;
import java.util.Map;

/**
 * All members are static, so the only state kept between calls is responseParams.
 */
public class MessageFactory {
    private static final String TAG = "MessageFactory";
    /**
     * The map that parseMessage returns through the callback; a new map is created on each
     * parseMessage call, and the parse helpers add their keys to whichever map is current.
     */
    private static Map<String, Object> responseParams;

    /**
     * 이 메서드는 indata[]에서 length 만큼 읽어 xor한 값을 반환한다.
     *
     * @param indata
     * @param length 배열의 길이
     * @return byte xor 값
     */
    private static byte xorChecksum(byte[] indata, int length) {
        // XORs the first length bytes into one byte, so {0x01, 0x02, 0x03} gives 0x00; a length of
        // 0 returns 0, and length must not exceed indata.length.
        byte result = 0;

        for (int i = 0; i < length; i++) {
            result ^= indata[i];
        }

        return result;
    }

    // 定义bcd编码
    public static byte toBcd(int ch) {
        // Packs a decimal value into two nibbles: for 45, x = 4 and (4 << 4) + 5 = 0x45. Only 0 to
        // 99 fit in one byte this way.
        int x = ch / 10;
        return (byte) (((x << 4) + (ch - x * 10)) & 0xFF);
    }

    public static byte fromBcd(int ch) {
        // Reverses toBcd: 0x45 gives 4 * 10 + 5 = 45. The 0xF0 and 0x0F masks also cope with a
        // sign-extended byte, so (byte) 0x99 passed as -103 still gives 99.
        return (byte) (((ch & 0xF0) >> 4) * 10 + (ch & 0x0F));
    }

    /**
     * Builds a packet into out_buf and returns its length, or -1 for an unknown command.
     * Format: 'X' 'N', 2-byte BCD length (len + 4), '/', 2-byte command, frame number, data,
     * ETX (0x03) and an LRC that XORs every byte after 'N'.
     *
     * @param command
     * @param in_buf
     * @param len
     * @param out_buf
     * @return
     */
    public static int buildPacket(int command, byte[] in_buf, int len, byte[] out_buf) {

        // out_buf needs room for len + 10 bytes: 2 header, 2 length, '/', 2 command, frame number,
        // len data, ETX and LRC. The returned index equals that total, e.g. 20 for len = 10.
        int index = 0;
        out_buf[index++] = (byte) 'X';
        out_buf[index++] = (byte) 'N';

        // The length field counts the command (2), frame number (1), data (len) and ETX (1), but
        // not the header, the length bytes or the LRC. For len = 10 it is 14, written as bytes
        // 0x00 and 0x14; values above 9999 do not fit.
        int data_len = 2 + len + 1 + 1;
        out_buf[index++] = toBcd(data_len / 100 & 0xFF);
        out_buf[index++] = toBcd(data_len % 100 & 0xFF);

        out_buf[index++] = '/';

        // add cmd
        switch (command) {
            // Each supported code maps to a fixed pair of command bytes, and parseMessage switches
            // on the same numeric codes for replies. Negative literals such as -47 are the signed
            // form of bytes above 0x7F.
            case 2:
                out_buf[index++] = ':';
                out_buf[index++] = '!';
                break;
            case 3:
                out_buf[index++] = ':';
                out_buf[index++] = '"';
                break;
            case 4:
                out_buf[index++] = ':';
                out_buf[index++] = '#';
                break;
            case 5:
                out_buf[index++] = ':';
                out_buf[index++] = '$';
                break;
            case 6:
                out_buf[index++] = 0x1A;
                out_buf[index++] = '!';
                break;
            case 7:
                out_buf[index++] = 0x1A;
                out_buf[index++] = '"';
                break;
            case 8:
                out_buf[index++] = 0x1A;
                out_buf[index++] = '#';
                break;
            case 17:
                out_buf[index++] = -47;
                out_buf[index++] = '!';
                break;
            case 18:
                out_buf[index++] = -47;
                out_buf[index++] = '"';
                break;
            case 19:
                out_buf[index++] = 28;
                out_buf[index++] = 1;
                break;
            case 20:
                out_buf[index++] = 28;
                out_buf[index++] = 2;
                break;
            case 21:
                out_buf[index++] = 28;
                out_buf[index++] = 3;
                break;
            case 22:
                out_buf[index++] = 28;
                out_buf[index++] = 4;
                break;
            case 23:
                out_buf[index++] = 28;
                out_buf[index++] = 5;
                break;
            case 24:
                out_buf[index++] = 28;
                out_buf[index++] = 6;
                break;
            case 25:
                out_buf[index++] = 28;
                out_buf[index++] = 7;
                break;
            case 257:
                out_buf[index++] = -15;
                out_buf[index++] = 1;
                break;
            case 258:
                out_buf[index++] = -15;
                out_buf[index++] = 2;
                break;
            case 259:
                out_buf[index++] = -14;
                out_buf[index++] = 1;
                break;
            case 260:
                out_buf[index++] = -14;
                out_buf[index++] = 2;
                break;
            case 261:
                out_buf[index++] = 29;
                out_buf[index++] = 1;
                break;
            case 262:
                out_buf[index++] = 29;
                out_buf[index++] = 4;
                break;
            case 263:
                out_buf[index++] = 29;
                out_buf[index++] = 5;
                break;
            case 264:
                out_buf[index++] = 29;
                out_buf[index++] = 8;
                break;
            case 265:
                out_buf[index++] = 29;
                out_buf[index++] = 11;
                break;
            case 266:
                out_buf[index++] = 29;
                out_buf[index++] = 9;
                break;
            case 267:
                out_buf[index++] = 29;
                out_buf[index++] = 16;
                break;
            case 268:
                out_buf[index++] = 29;
                out_buf[index++] = 19;
                break;
            case 269:
                out_buf[index++] = 29;
                out_buf[index++] = 20;
                break;
            // An unknown code returns -1 after the first five bytes have already been written into
            // out_buf.
            default:
                return -1;
        }


        // The frame number is read from AppConfig.messageId and is not changed here.
        out_buf[index++] = AppConfig.messageId;


        // With a null in_buf, no data bytes are copied.
        if (in_buf != null) {
            for (int i = 0; i < len; i++) {
                out_buf[index++] = in_buf[i];
            }
        }

        // add ETX
        out_buf[index++] = 3;
        // The LRC covers out_buf[2] through the ETX, skipping only 'X' 'N'. parseMessage
        // recomputes it over the same span of a reply.
        byte[] xor_buf = new byte[index - 2];
        for (int i = 2, j = 0; i < index; i++, j++) {
            xor_buf[j] = out_buf[i];
        }
        // add lrc
        out_buf[index++] = xorChecksum(xor_buf, xor_buf.length);
        AppLogger.info(TAG, "-->>createPacket : " + ByteUtils.toHexString(out_buf, index));
        return index;
    }

    /**
     * Expects a full reply frame: bytes 0-7 are the header up to the frame number, 8-9 the
     * response code, 10 to len-3 the payload, len-2 the ETX and len-1 the LRC. On every normal
     * return the callback receives responseParams once, possibly empty.
     */
    public static void parseMessage(int command, byte[] inbuf, int len, SdkManager.DataCallback callback) {

        // Replacing the map first means keys from an earlier reply never carry over, and the early
        // returns hand over an empty map.
        responseParams = new HashMap<String, Object>();
        // header (8 bytes), response code (2 bytes), ETX and LRC must all be present
        if (inbuf == null || len < 12 || len > inbuf.length) {
            AppLogger.debug(TAG, "ParseMessage : invalid packet length " + len);
            callback.onDataReceived(responseParams);
            return;
        }

        AppLogger.debug(TAG, "ParseMessage : " + ByteUtils.toHexString(inbuf, len));
        // The LRC (last byte) XORs every byte after 'N' up to the ETX, as buildPacket makes it;
        // a frame that fails it is handled like a short one.
        if (xorChecksum(java.util.Arrays.copyOfRange(inbuf, 2, len - 1), len - 3) != inbuf[len - 1]) {
            AppLogger.debug(TAG, "ParseMessage : bad LRC");
            callback.onDataReceived(responseParams);
            return;
        }
        // response code at bytes 8-9, payload from byte 10 up to the last two bytes
        if (inbuf[8] == 48 && inbuf[9] == 48) {// response code = 48 is success, else is fail
            ByteUtils.put(responseParams, "result", (byte) 0x00);
            // The payload length is len - 12, so a 12-byte reply gives an empty array. The copy
            // leaves out the ETX and LRC.
            byte[] payload = new byte[(len - 10) - 2];
            for (int i = 10, j = 0; i < len - 2; i++, j++) {
                payload[j] = inbuf[i];
            }
            int payLength = payload.length;
            // Helpers index the payload directly, so a payload shorter than a helper expects
            // throws ArrayIndexOutOfBoundsException (an IndexOutOfBoundsException) or copyRange's
            // own exception. Codes that buildPacket accepts but this switch lacks (21, 25, 259,
            // 261, 262, 265, 268) leave only "result" in the map.
            try {
                switch (command) {
                    case 2:
                        parseStatusCode(payload, payLength);
                        break;
                    case 3: // 下载主密钥命令
                        // This debug line reads payload[0] before the helper runs, so an empty
                        // payload is caught here too.
                        AppLogger.debug("XnSDKManager", "XnSDKManager.DOWNLOAD_MKEY" + payload[0]);
                        parseMasterKeyRval(payload, payLength);

                        break;
                    case 4:
                        parseKeyRval(payload, payLength);
                        break;
                    case 5:
                        parseRvalStatus(payload, payLength);
                        break;
                    case 6:
                        parsePinKeyInfo(payload, payLength);
                        break;
                    case 7:
                        parseMac(payload, payLength);
                        break;
                    case 8:
                        parseEncryptedPin(payload, payLength);
                        break;
                    case 17:
                        parseCardRespMode(payload, payLength);
                        break;
                    case 18:
                        parseCardTrackData(payload, payLength);
                        break;
                    case 19:
                        parsePublicKeyInfo(payload, payLength);
                        break;
                    case 20:
                        parseAidInfo(payload, payLength);
                        break;
                    case 22:
                        parseTradeData(payload, payLength);
                        break;
                    case 23:
                        parseExecResult(payload, payLength);
                        break;
                    case 24:
                        parseSecondAuthResult(payload, payLength);
                        break;
                    case 257:
                        parseDeviceInfo(payload, payLength);
                        break;
                    case 258:
                        parseRandom(payload, payLength);
                        break;
                    case 260:
                        parseCodes(payload, payLength);
                        break;
                    case 263:
                        parseDateTime(payload, payLength);
                        break;
                    case 264:
                        parseResetStatus(payload, payLength);
                        break;
                    case 266:
                        parseUpdateStatus(payload, payLength);
                        break;
                    case 267:
                        parseBatteryInfo(payload, payLength);
                        break;
                    case 269:
                        AppLogger.debug("XnSDKManager", "XnSDKManager.PUBKEY_FILE" + payload[0]);
                        parsePublicKey(payload, payLength);
                        break;
                    default:
                        break;
                }
            } catch (IndexOutOfBoundsException e) {
                AppLogger.debug(TAG, "ParseMessage : malformed payload for command " + command);
                // A short payload discards everything, including "result", so the callback gets an
                // empty map; command 2 with a 12-byte reply ends here.
                responseParams = new HashMap<String, Object>();
            }

            callback.onDataReceived(responseParams);
            return;

        } else if (inbuf[9] == 49) {
            ByteUtils.put(responseParams, "result", (byte) 0x9B);

        } else if (inbuf[9] == 50) {
            ByteUtils.put(responseParams, "result", (byte) 0x9A);

        } else if (inbuf[9] == 51) {
            ByteUtils.put(responseParams, "result", (byte) 0x99);

        } else if (inbuf[9] == 52) {
            ByteUtils.put(responseParams, "result", (byte) 0x88);

        } else if (inbuf[9] == 53 ||
                inbuf[9] == 54) {
            ByteUtils.put(responseParams, "result", (byte) 0x88);

        } else if (inbuf[9] == 55) {
            ByteUtils.put(responseParams, "result", (byte) 0x98);
        }

        callback.onDataReceived(responseParams);

    }

    // Copies len bytes from start; an empty 2-byte field gives {0, 0}.
    private static byte[] copyRange(byte[] arr, int start, int len) {
        // The check is written as start > arr.length - len rather than start + len > arr.length,
        // so a large len cannot overflow the int sum. The exception it throws is caught in
        // parseMessage.
        if (start < 0 || len < 0 || start > arr.length - len) {
            throw new IndexOutOfBoundsException("range " + start + "+" + len + " of " + arr.length);
        }
        byte[] bytes = null;
        if (len == 2 && arr[start] == 0x00 && arr[start + 1] == 0x00) {
            bytes = new byte[]{0x00, 0x00};
        } else {
            bytes = new byte[len];
            for (int i = start, j = 0; i < start + len; i++, j++) {
                bytes[j] = arr[i];
            }
        }
        return bytes;
    }

    // Length of a field with a 2-byte length prefix, prefix included; 2 for an empty field.
    private static int readVarLength(byte[] arr, int start) {
        int len = 0;
        // The prefix is turned into a string by ByteUtils.bcdToString and parsed, so a prefix read
        // as "19" gives 21. Callers copy the field with its prefix still in front. Two bytes must
        // remain from start.
        if (arr[start] == 0x00 && arr[start + 1] == 0x00) {
            len = 2;
        } else {
            byte[] buf = new byte[2];
            buf[0] = arr[start];
            buf[1] = arr[start + 1];
            try {
                len = Integer.parseInt(ByteUtils.bcdToString(buf, 2)) + 2;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return len;
    }

    /**
     * This helper and the next four store payload[0] as "rval"; parseMessage has already stored
     * "result" separately.
     */
    public static void parsePublicKey(byte[] data, int len) {
        ByteUtils.put(responseParams, "rval", data[0]);
    }

    public static void parseStatusCode(byte[] data, int len) {
        ByteUtils.put(responseParams, "rval", data[0]);
    }

    public static void parseMasterKeyRval(byte[] data, int len) {
        ByteUtils.put(responseParams, "rval", data[0]);
    }

    public static void parseKeyRval(byte[] data, int len) {
        ByteUtils.put(responseParams, "rval", data[0]);
    }

    public static void parseRvalStatus(byte[] data, int len) {
        ByteUtils.put(responseParams, "rval", data[0]);
    }

    /**
     * Key byte, PIN length and an 8-byte encrypted PIN block.
     */
    public static void parsePinKeyInfo(byte[] data, int len) {
        ByteUtils.put(responseParams, "rkey", data[0]);
        ByteUtils.put(responseParams, "pwd_len", data[1]);
        // Needs at least 10 payload bytes: the key byte at 0, the length at 1 and the block at
        // 2-9.
        ByteUtils.put(responseParams, "encry_pinblock", copyRange(data, 2, 8));
    }

    public static void parseMac(byte[] data, int len) {
        // len is the whole payload length passed by parseMessage, so the entire payload is copied.
        ByteUtils.put(responseParams, "mac_value", copyRange(data, 0, len));
    }

    public static void parseEncryptedPin(byte[] data, int len) {
        ByteUtils.put(responseParams, "encrypt_pin_value", copyRange(data, 0, len));
    }

    /**
     * Writes the same "encry_pinblock" key that parsePinKeyInfo uses, but copies the whole
     * payload.
     */
    public static void parseEncryptedPinBlock(byte[] data, int len) {
        ByteUtils.put(responseParams, "encry_pinblock", copyRange(data, 0, len));
    }

    public static void parseCardRespMode(byte[] data, int len) {
        ByteUtils.put(responseParams, "card_resp_rmode", data[0]);
    }

    /**
     * For an account field of accLen bytes, prefix included, the layout is: mode at 0, account at
     * 1, atime at accLen+1 (2 bytes), serv_code at accLen+3 (3 bytes), track lengths at accLen+6
     * and accLen+7, the track 2 field from accLen+8, then track 3. With accLen = 10, atime is
     * 11-12, serv_code 13-15, the lengths 16-17, and track 2 starts at 18.
     */
    public static void parseCardTrackData(byte[] data, int len) {

        ByteUtils.put(responseParams, "card_resp_rmode", data[0]);

        int accLen = readVarLength(data, 1);

        ByteUtils.put(responseParams, "maccount", copyRange(data, 1, accLen));

        ByteUtils.put(responseParams, "atime", copyRange(data, accLen + 1, 2));

        ByteUtils.put(responseParams, "serv_code", copyRange(data, accLen + 3, 3));

        ByteUtils.put(responseParams, "track2_len", data[accLen + 6]);

        ByteUtils.put(responseParams, "track3_len", data[accLen + 7]);

        int trackLen2 = readVarLength(data, accLen + 8);

        ByteUtils.put(responseParams, "track2_encrypt_data", copyRange(data, accLen + 8, trackLen2));

        // A zero track3_len byte stores the one-space String instead of a byte array, so readers
        // of this key see two value types.
        if (data[accLen + 7] == 0x00) {
            ByteUtils.put(responseParams, "track3_encrypt_data", " ");

        } else {
            int trackLen3 = readVarLength(data, accLen + 8 + trackLen2);

            ByteUtils.put(responseParams, "track3_encrypt_data", copyRange(data, accLen + 8 + trackLen2, trackLen3));
        }
    }

    public static void parsePublicKeyInfo(byte[] data, int len) {
        // The payload array built in parseMessage is stored as is, with no further copy; the AID,
        // trade data, random and datetime helpers do the same.
        ByteUtils.put(responseParams, "resp_pkey_info", data);
    }

    public static void parseAidInfo(byte[] data, int len) {

        ByteUtils.put(responseParams, "resp_aid_info", data);
    }

    public static void parseTradeData(byte[] data, int len) {

        ByteUtils.put(responseParams, "resp_trade_data", data);
    }

    public static void parseExecResult(byte[] data, int len) {

        // Needs two payload bytes.
        ByteUtils.put(responseParams, "exec_result", data[0]);
        ByteUtils.put(responseParams, "online_pin_input", data[1]);
    }

    public static void parseSecondAuthResult(byte[] data, int len) {
        ByteUtils.put(responseParams, "2auth_result", data[0]);
    }

    public static void parseDeviceInfo(byte[] data, int len) {

        // Layout: a 15-byte sn at 0, init_status at 15, then two prefixed fields starting at 16,
        // each kept with its prefix.
        ByteUtils.put(responseParams, "sn", copyRange(data, 0, 15));

        ByteUtils.put(responseParams, "init_status", data[15]);

        int verLen = readVarLength(data, 16);
        ByteUtils.put(responseParams, "ver", copyRange(data, 16, verLen));

        int vinfoLen = readVarLength(data, 16 + verLen);
        ByteUtils.put(responseParams, "vinfo", copyRange(data, 16 + verLen, vinfoLen));

    }

    public static void parseBatteryInfo(byte[] data, int len) {
        ByteUtils.put(responseParams, "battery_level", data[0]);

        // Battery level is at 0, then voltage and status follow as prefixed fields from 1. A
        // zero-prefix voltage takes 2 bytes, which puts status at 3.
        int s1Len = readVarLength(data, 1);
        ByteUtils.put(responseParams, "battery_voltage", copyRange(data, 1, s1Len));

        int s2Len = readVarLength(data, 1 + s1Len);
        ByteUtils.put(responseParams, "battery_status", copyRange(data, 1 + s1Len, s2Len));

    }

    public static void parseRandom(byte[] data, int len) {
        ByteUtils.put(responseParams, "random", data);
    }

    public static void parseDateTime(byte[] data, int len) {
        ByteUtils.put(responseParams, "datetime", data);
    }

    public static void parseCodes(byte[] data, int len) {
        // Needs 23 payload bytes: 15 for mcode and 8 for tcode.
        ByteUtils.put(responseParams, "mcode", copyRange(data, 0, 15));
        ByteUtils.put(responseParams, "tcode", copyRange(data, 15, 8));
    }

    public static void parseResetStatus(byte[] data, int len) {
        ByteUtils.put(responseParams, "reset_status", data[0]);

    }

    public static void parseUpdateStatus(byte[] data, int len) {
        ByteUtils.put(responseParams, "resp_status", data[0]);

        // Needs 23 payload bytes: status at 0, resp_code at 1-2 and update_checksum at 3-22.
        ByteUtils.put(responseParams, "resp_code", copyRange(data, 1, 2));
        ByteUtils.put(responseParams, "update_checksum", copyRange(data, 3, 20));
    }

}
