/*
 * Exposes the card terminal's operations as static calls. Each command method packs its arguments
 * into a HashMap keyed by field names and hands it to PosTransport.send with a numeric command
 * code. It then turns the reply's "result" byte into a commResult through
 * ResultCodes.toCommResult, and reads most other reply fields only when that byte is 0. The EMV
 * calls are chained by executeEmv and executeEmvWithPin: startEmv, then readTrackData and
 * getEmvData, an optional getPin, and finally endEmv. AppConfig.connectionType ties the connection
 * code together: the connect methods set it to 1 for the BluetoothService link or 2 for the
 * QppConnection link, and disconnectPos, isPosConnected and updatePos read it to pick the link or
 * the chunk size. The file methods read local files and push their bytes, and updatePos streams an
 * image in digest-checked chunks that can resume from an offset.
 */
package com.renlario.minipos.pub;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.renlario.minipos.bluetooth.BluetoothService;
import com.renlario.minipos.common.AppConfig;
import com.renlario.minipos.common.ByteUtils;
import com.renlario.minipos.command.SdkManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

/**
 * Holds no fields of its own. The shared state it touches is AppConfig.connectionType,
 * AppConfig.resendLimit, AppConfig.devicePrefix, the static QppConnection.connected flag and the
 * timeout passed to PosTransport.setTimeout. Command codes 2 to 25 cover keys, cards and EMV, and
 * 257 to 269 cover device management and file transfer.
 */
public class PosCommands {
    /**
     * Shared body of swipeCard and swipeCardWithMode. It sends command 17 with the card read mode,
     * a one-byte timeout, the display mode and three length-prefixed strings. It then maps the
     * reply's card_resp_rmode to a SWIPECARDTYPE.
     */
    private static SwipeCardMessage buildSwipeCard(Context context, String tradeType, long amount, int timeout, BluetoothCommEnum.OPENCARDTYPE openCardType, String screenInfo, BluetoothCommEnum.TRADEDISMODE tradeDisMode) {
        HashMap<String, Object> data = new HashMap<String, Object>();
        ByteUtils.put(data, "card_rmode", openCardType.toByte());
        // The int timeout is narrowed to a single byte, so only its low eight bits travel. For
        // example, 200 becomes the byte pattern 0xC8, which Java holds as -56.
        ByteUtils.put(data, "timeout", (byte) timeout);
        ByteUtils.put(data, "trade_dmode", tradeDisMode.toByte());
        ByteUtils.put(data, "trade_type", BytesUtil.toLengthPrefixedBytes(tradeType));
        // A zero amount is sent as an empty length-prefixed string rather than "0". Any other
        // amount goes as its decimal digits, so 1500 is sent as "1500".
        ByteUtils.put(data, "trade_money", BytesUtil.toLengthPrefixedBytes(amount == 0L ? "" : String.valueOf(amount)));
        ByteUtils.put(data, "screen_info", BytesUtil.toLengthPrefixedBytes(screenInfo));
        HashMap<String, Object> params = PosTransport.send(context, 17, true, data);
        byte result = ByteUtils.getByte(params, "result");
        SwipeCardMessage s = new SwipeCardMessage();
        s.commResult = ResultCodes.toCommResult(ByteUtils.getByte(params, "result"));
        // When result is nonzero, swipeCardType is left as the SwipeCardMessage constructor set
        // it, and commResult alone reports the failure.
        if (result == 0) {
            // Reply mode 0 maps to USERCACEL, 1 to MAGCARD and 2 to ICCARD. Any other value leaves
            // swipeCardType unchanged.
            byte m = ByteUtils.getByte(params, "card_resp_rmode");
            if (m == 0) {
                s.swipeCardType = BluetoothCommEnum.SWIPECARDTYPE.USERCACEL;
            } else if (m == 1) {
                s.swipeCardType = BluetoothCommEnum.SWIPECARDTYPE.MAGCARD;
            } else if (m == 2) {
                s.swipeCardType = BluetoothCommEnum.SWIPECARDTYPE.ICCARD;
            }
        }
        return s;
    }

    /**
     * Splits one packed key buffer into PIN, MAC and track key parts and sends them as command 4.
     * Despite its name, offset is the total byte length the caller claims for workKeyBytes, and it
     * must match the chosen key type exactly. Each part is an 8-byte first half, an 8-byte second
     * half and a 4-byte check value, and the layout is PIN, then MAC, then track.
     */
    public static WorkKeyResult saveWorkKey(Context context, BluetoothCommEnum.KEYINDEX keyIndex, BluetoothCommEnum.WORKKEYTYPE workKeyType, byte[] workKeyBytes, int offset) {
        WorkKeyResult workKeyResult = new WorkKeyResult();
        byte[] intBuff = new byte[8];
        byte[] intBuff2 = new byte[8];
        byte[] intBuff3 = new byte[4];
        byte[] intBuff4 = new byte[8];
        byte[] intBuff5 = new byte[8];
        byte[] intBuff6 = new byte[4];
        byte[] intBuff7 = new byte[8];
        byte[] intBuff8 = new byte[8];
        byte[] intBuff9 = new byte[4];
        // Defaults to 1 for single-length keys. The DOUBLE and DOUBLEMAG cases raise it to 2. A
        // key type not matched by any case sends all nine buffers as fresh zero arrays with this
        // default.
        byte wkey_len = 1;
        Log.i("uninpay", "security_save_work_key");
        HashMap<String, Object> param = new HashMap<String, Object>();
        switch (workKeyType) {
            case SIGNALE:
                // 24 = 8 (PIN first half) + 4 (PIN check) + 8 (MAC first half) + 4 (MAC check).
                // Any other length returns at once.
                if (offset != 24) {
                    // Code -120 is turned into the length-mismatch commResult without contacting
                    // the terminal, and success is left untouched.
                    workKeyResult.commResult = ResultCodes.toCommResult(-120);
                    return workKeyResult;
                }
                wkey_len = 1;
                BytesUtil.copyBytesRange(intBuff, 0, workKeyBytes, 0, 8);
                // For single-length keys the second halves and all track parts are sent as zeros,
                // so the request keeps the same fixed field set as the double-length cases.
                BytesUtil.fillBytes(intBuff2, 0, 0, intBuff2.length);
                BytesUtil.copyBytesRange(intBuff3, 0, workKeyBytes, 8, 4);
                BytesUtil.copyBytesRange(intBuff4, 0, workKeyBytes, 12, 8);
                BytesUtil.fillBytes(intBuff5, 0, 0, intBuff5.length);
                BytesUtil.copyBytesRange(intBuff6, 0, workKeyBytes, 20, 4);
                BytesUtil.fillBytes(intBuff7, 0, 0, intBuff7.length);
                BytesUtil.fillBytes(intBuff8, 0, 0, intBuff8.length);
                BytesUtil.fillBytes(intBuff9, 0, 0, intBuff9.length);
                break;
            case DOUBLE:
                // 40 = two parts of 8 + 8 + 4 each (PIN, then MAC). The track fields stay zero.
                if (offset != 40) {
                    workKeyResult.commResult = ResultCodes.toCommResult(-120);
                    return workKeyResult;
                }
                wkey_len = 2;
                BytesUtil.copyBytesRange(intBuff, 0, workKeyBytes, 0, 8);
                BytesUtil.copyBytesRange(intBuff2, 0, workKeyBytes, 8, 8);
                BytesUtil.copyBytesRange(intBuff3, 0, workKeyBytes, 16, 4);
                BytesUtil.copyBytesRange(intBuff4, 0, workKeyBytes, 20, 8);
                BytesUtil.copyBytesRange(intBuff5, 0, workKeyBytes, 28, 8);
                BytesUtil.copyBytesRange(intBuff6, 0, workKeyBytes, 36, 4);
                BytesUtil.fillBytes(intBuff7, 0, 0, intBuff7.length);
                BytesUtil.fillBytes(intBuff8, 0, 0, intBuff8.length);
                BytesUtil.fillBytes(intBuff9, 0, 0, intBuff9.length);
                break;
            case DOUBLEMAG:
                // 60 = three parts of 8 + 8 + 4 each: PIN at 0, MAC at 20 and track at 40.
                if (offset != 60) {
                    workKeyResult.commResult = ResultCodes.toCommResult(-120);
                    return workKeyResult;
                }
                wkey_len = 2;
                BytesUtil.copyBytesRange(intBuff, 0, workKeyBytes, 0, 8);
                BytesUtil.copyBytesRange(intBuff2, 0, workKeyBytes, 8, 8);
                BytesUtil.copyBytesRange(intBuff3, 0, workKeyBytes, 16, 4);
                BytesUtil.copyBytesRange(intBuff4,  0, workKeyBytes, 20, 8);
                BytesUtil.copyBytesRange(intBuff5,  0, workKeyBytes, 28, 8);
                BytesUtil.copyBytesRange(intBuff6,  0, workKeyBytes, 36, 4);
                BytesUtil.copyBytesRange(intBuff7,  0, workKeyBytes, 40, 8);
                BytesUtil.copyBytesRange(intBuff8,  0, workKeyBytes, 48, 8);
                BytesUtil.copyBytesRange(intBuff9,  0, workKeyBytes, 56, 4);
                break;
        }
        // All nine key fields are put on every path that reaches here, so the terminal always
        // receives the full layout even when some of it is zero filler.
        ByteUtils.put(param, "mkey_inx", keyIndex.toByte());
        ByteUtils.put(param, "wkey_len", wkey_len);
        ByteUtils.put(param, "wkey_pin_d1", intBuff);
        ByteUtils.put(param, "wkey_pin_d2", intBuff2);
        ByteUtils.put(param, "wkey_pin_kvc", intBuff3);
        ByteUtils.put(param, "wkey_mac_d1", intBuff4);
        ByteUtils.put(param, "wkey_mac_d2", intBuff5);
        ByteUtils.put(param, "wkey_mac_kvc", intBuff6);
        ByteUtils.put(param, "wkey_track_d1", intBuff7);
        ByteUtils.put(param, "wkey_track_d2", intBuff8);
        ByteUtils.put(param, "wkey_track_kvc", intBuff9);
        HashMap<String, Object> params = PosTransport.send(context, 4, param);
        // Success is judged from the reply's rval field, while commResult comes from result. If
        // rval is not 0, success keeps whatever WorkKeyResult set at construction.
        byte rval = ByteUtils.getByte(params, "rval");
        workKeyResult.commResult = ResultCodes.toCommResult(ByteUtils.getByte(params, "result"));
        if (rval == 0) {
            int bret = ByteUtils.getByte(params, "rval");
            if (bret == 0) {
                workKeyResult.success = true;
            } else {
                workKeyResult.success = false;
            }
        }
        return workKeyResult;
    }

    /**
     * Same as swipeCardWithMode with the display mode fixed to TRADEDISTYPE.
     */
    public static SwipeCardMessage swipeCard(Context context, String tradeType, long amount, int timeout, BluetoothCommEnum.OPENCARDTYPE openCardType, String screenInfo) {
        return buildSwipeCard(context, tradeType, amount, timeout, openCardType, screenInfo, BluetoothCommEnum.TRADEDISMODE.TRADEDISTYPE);
    }

    /**
     * Lets the caller choose the display mode, which is otherwise the only difference from
     * swipeCard.
     */
    public static SwipeCardMessage swipeCardWithMode(Context context, String tradeType, long amount, int timeout, BluetoothCommEnum.OPENCARDTYPE openCardType, String screenInfo, BluetoothCommEnum.TRADEDISMODE tradeDisMode) {
        return buildSwipeCard(context, tradeType, amount, timeout, openCardType, screenInfo, tradeDisMode);
    }

    /**
     * Sends command 18 to read magnetic track data, passing the track selection and the PAN mask
     * mode. On a zero result with card_resp_rmode 0, it fills the PAN, time, service code, track
     * lengths and track strings.
     */
    public static ReadCardTrackResult readCardTrack(Context context, BluetoothCommEnum.READCARDTRACK readCardTrack, BluetoothCommEnum.PANMASK panMask) {
        HashMap<String, Object> param = new HashMap<String, Object>();
        ByteUtils.put(param, "track_rmode", readCardTrack.toByte());
        ByteUtils.put(param, "maccount_mask",  panMask.toByte());
        HashMap<String, Object> params = PosTransport.send(context, 18, param);
        byte result = ByteUtils.getByte(params, "result");
        ReadCardTrackResult r = new ReadCardTrackResult();
        r.commResult = ResultCodes.toCommResult(ByteUtils.getByte(params, "result"));
        if (result == 0) {
            byte rmode = ByteUtils.getByte(params, "card_resp_rmode");

            // Only reply mode 0 counts as a successful read. Any other mode sets success false and
            // leaves the track fields empty.
            if (rmode == 0) {
                r.success = true;
                r.panMask = panMask;
                // The PAN arrives packed. unpackBcdField with false expands it, and the bytes are
                // then read as a String in the platform default charset.
                byte[] pan = BytesUtil.unpackBcdField(ByteUtils.getBytes(params, "maccount"), false);
                r.pan = new String(pan);
                // atime is rendered as 4 hex digits from offset 0 of the returned bytes.
                r.time = BytesUtil.bytesToHexDigits(ByteUtils.getBytes(params, "atime"), 4, 0);
                byte[] serviceCode = ByteUtils.getBytes(params, "serv_code");
                // Copies exactly three bytes into the preallocated r.serviceCode array, so the
                // reply's serv_code must hold at least three.
                BytesUtil.copyBytes(r.serviceCode, serviceCode, 3);
                r.track2Len = ByteUtils.getByte(params, "track2_len");
                r.track3Len = ByteUtils.getByte(params, "track3_len");

                Log.v("uninpay", "track2");
                // Track 2 is always unpacked on success, whatever track2Len says. Track 3 below is
                // guarded by its length.
                byte[] t2 = BytesUtil.unpackBcdField(ByteUtils.getBytes(params, "track2_encrypt_data"), false);
                r.track2 = new String(t2);

                Log.v("uninpay", "track2 3");
                // Track 3 is requested from the reply only when its length is positive. Otherwise
                // track3 is set to an empty string rather than left null.
                if (r.track3Len > 0) {
                    byte[] t3 = BytesUtil.unpackBcdField(ByteUtils.getBytes(params, "track3_encrypt_data"), false);
                    r.track3 = new String(t3);
                } else {
                    r.track3 = "";
                }

                Log.v("uninpay", "track2 6");
            } else {
                r.success = false;
            }
        }
        return r;
    }

    /**
     * Sends command 6 to have the terminal prompt for a PIN, passing the maximum length, a timeout
     * in one byte and the card number. On OK it returns the encrypted 8-byte PIN block.
     */
    public static PinResult getPin(Context context, byte password_max_len, byte timeout, String cardId) {

        HashMap<String, Object> param = new HashMap<String, Object>();
        ByteUtils.put(param, "pwd_maxlen", password_max_len);
        ByteUtils.put(param, "timeout", timeout);
        // The card number goes as a length-prefixed string so the terminal can bind the PIN block
        // to it.
        ByteUtils.put(param, "cardid", BytesUtil.toLengthPrefixedBytes(cardId));
        HashMap<String, Object> params = PosTransport.send(context, 6, param);
        byte result = ByteUtils.getByte(params, "result");
        PinResult r = new PinResult();
        r.commResult = ResultCodes.toCommResult(ByteUtils.getByte(params, "result"));
        if (result == 0) {
            byte rkey = ByteUtils.getByte(params, "rkey");
            // Only rkey 0 means the user confirmed. Every other value is treated as CANCEL, and
            // then no PIN length or block is read.
            r.keyType = rkey == 0 ? BluetoothCommEnum.POSKEYTYPE.OK : BluetoothCommEnum.POSKEYTYPE.CANCEL;
            if (r.keyType.equals(BluetoothCommEnum.POSKEYTYPE.OK)) {
                r.pwdLen = ByteUtils.getByte(params, "pwd_len");
                // A confirmed entry with zero length fills the first eight bytes of pinBlock with
                // -1 (0xFF each) and returns before any encrypted block is read.
                if (r.pwdLen == 0) {
                    for (int i = 0; i < 8; i++) {
                        r.pinBlock[i] = -1;
                     }
                    return r;
                } else {
                    // Copies exactly eight bytes of the encrypted block into the preallocated
                    // r.pinBlock.
                    BytesUtil.copyBytes(r.pinBlock, ByteUtils.getBytes(params, "encry_pinblock"), 8);
                }
            }
        }
        return r;
    }

    /**
     * Sends command 8 to encrypt a PIN supplied by the app rather than typed on the terminal,
     * together with the card number, and returns the first eight bytes of the reply as the PIN
     * block.
     */
    public static EncryptPinResult encryptPin(Context context, byte[] pin, int pinLength, byte[] cardNumber, int cardNumberLength) {
        // The PIN and card number are copied into arrays of exactly the given lengths. This lets
        // callers pass larger buffers, so that only the first pinLength and cardNumberLength bytes
        // are sent.
        byte[] pinBuff = new byte[pinLength];
        BytesUtil.copyBytes(pinBuff, pin, pinLength);
        byte[] cardid = new byte[cardNumberLength];
        BytesUtil.copyBytes(cardid, cardNumber, cardNumberLength);
        HashMap<String, Object> param = new HashMap<String, Object>();
        ByteUtils.put(param, "user_pwd", BytesUtil.prefixLength(pinBuff));
        ByteUtils.put(param, "card_num", BytesUtil.prefixLength(cardid));
        HashMap<String, Object> params = PosTransport.send(context, 8, param);
        byte result = ByteUtils.getByte(params, "result");
        EncryptPinResult r = new EncryptPinResult();
        r.commResult = ResultCodes.toCommResult(ByteUtils.getByte(params, "result"));
        if (result == 0) {
            // The block is copied only when the reply contains encrypt_pin_value. Otherwise
            // pinBlock keeps its constructed contents while commResult still reports success.
            if (ByteUtils.getBytes(params, "encrypt_pin_value") != null) {
                BytesUtil.copyBytes(r.pinBlock, ByteUtils.getBytes(params, "encrypt_pin_value"), 8);
            }
        }
        return r;
    }

    /**
     * Sends command 7 to have the terminal compute a MAC over the first length bytes of data with
     * the chosen algorithm. On success it copies eight bytes of mac_value into the preallocated
     * r.mac.
     */
    public static MacResult calcMac(Context context, BluetoothCommEnum.MACALG macAlg, byte[] data, int length) {
        byte[] buff = new byte[length];
        BytesUtil.copyBytes(buff, data, length);
        HashMap<String, Object> param = new HashMap<String, Object>();

        ByteUtils.put(param, "mac_algorithm", macAlg.toByte());
        // The trimmed buffer goes length-prefixed under package_cacl, so the terminal receives
        // exactly length bytes of input.
        ByteUtils.put(param, "package_cacl", BytesUtil.prefixLength(buff));
        HashMap<String, Object> params = PosTransport.send(context, 7, param);
        byte result = ByteUtils.getByte(params, "result");
        MacResult r = new MacResult();
        r.commResult = ResultCodes.toCommResult(ByteUtils.getByte(params, "result"));
        if (result == 0 ) {
            // A successful result without mac_value leaves r.mac as constructed.
            if (ByteUtils.getBytes(params, "mac_value") != null) {
                BytesUtil.copyBytes(r.mac, ByteUtils.getBytes(params, "mac_value"), 8);
            }
        }

        return r;
    }

    /**
     * Sends command 2 to load a key-encryption key as two data halves plus a check value, passing
     * them on unchanged. Success requires result 0 and then rval 0.
     */
    public static KekResult loadKek(Context context, BluetoothCommEnum.KEKTYPE kekType, byte[] kekData1, byte[] kekData2, byte[] kekKvc) {
        HashMap<String, Object> param = new HashMap<String, Object>();
        // The KEKTYPE byte travels in the field named kek_len, as the terminal expects the key
        // type there.
        ByteUtils.put(param, "kek_len", kekType.toByte());
        ByteUtils.put(param, "kek_d1", kekData1);
        ByteUtils.put(param, "kek_d2", kekData2);
        ByteUtils.put(param, "kek_kvc", kekKvc);
        HashMap<String, Object> params = PosTransport.send(context, 2, param);
        byte result = ByteUtils.getByte(params, "result");
        KekResult r = new KekResult();
        // Reuses the result byte already read instead of fetching it again, so commResult and the
        // guard below agree.
        r.commResult = ResultCodes.toCommResult(result);
        if (result == 0) {
            int bret =  ByteUtils.getByte(params, "rval");
            if (bret == 0) {
                r.success = true;
            } else {
                r.success = false;
            }
        }

        return r;
    }

    /**
     * Sends command 3 to load a main key into the slot given by keyIndex. mainKeyEncrypt selects
     * how the two halves are protected, and kekKvc lets the terminal verify them. Success requires
     * result 0 and then rval 0.
     */
    public static MainKeyResult loadMainKey(Context context, BluetoothCommEnum.MAINKEYENCRYPT mainKeyEncrypt, BluetoothCommEnum.KEYINDEX keyIndex, BluetoothCommEnum.MAINKEYTYPE mainKeyType, byte[] mainKeyData1, byte[] mainKeyData2, byte[] kekKvc) {
        HashMap<String, Object> param = new HashMap<String, Object>();
        ByteUtils.put(param, "mkey_encrypt", mainKeyEncrypt.toByte());
        ByteUtils.put(param, "mkey_inx", keyIndex.toByte());
        // As in loadKek, the key type enum is sent in the field named with _len.
        ByteUtils.put(param, "mkey_len", mainKeyType.toByte());
        ByteUtils.put(param, "mkey_d1", mainKeyData1);
        ByteUtils.put(param, "mkey_d2", mainKeyData2);
        ByteUtils.put(param, "kek_kvc", kekKvc);
        HashMap<String, Object> params = PosTransport.send(context, 3, param);
        byte result = ByteUtils.getByte(params, "result");
        MainKeyResult r = new MainKeyResult();
        r.commResult = ResultCodes.toCommResult(ByteUtils.getByte(params, "result"));
        if (result == 0) {
            int bret =  ByteUtils.getByte(params, "rval");
            if (bret == 0) {
                r.success = true;
            } else {
                r.success = false;
            }
        }
        Log.i("LoadMainKey", "\tresult.commResult ============" + r.commResult + "   " + r.success);
        return r;
    }

    /**
     * Sends command 5 with only the key slot index, asking the terminal whether that main key is
     * valid. The answer is read from rval.
     */
    public static MainKeyCheckResult checkMainKey(Context context, BluetoothCommEnum.KEYINDEX keyIndex) {
        HashMap<String, Object> param = new HashMap<String, Object>();
        ByteUtils.put(param, "mkey_inx", keyIndex.toByte());
        HashMap<String, Object> params = PosTransport.send(context, 5, param);

        byte rval = ByteUtils.getByte(params, "rval");
        MainKeyCheckResult r = new MainKeyCheckResult();
        r.commResult = ResultCodes.toCommResult(ByteUtils.getByte(params, "result"));


        // Success follows rval, not result. commResult is still filled from result, so both fields
        // need checking.
        if (rval == 0) {
            int bret = ByteUtils.getByte(params, "rval");
            if (bret == 0) {
                r.success = true;
            } else {
                r.success = false;
            }
        }
        return r;
    }

    /**
     * Sends command 19 to apply an action to the terminal's IC public-key table, passing
     * length-prefixed key information. On success it returns any unpacked key data the terminal
     * sends back.
     */
    public static IcPublicKeyResult icPublicKeyAction(Context context, BluetoothCommEnum.ICPUBLICKEYACTION action, byte[] publicKeyInfo) {
        HashMap<String, Object> param = new HashMap<String, Object>();
        ByteUtils.put(param, "func_set", action.toByte());
        ByteUtils.put(param, "pkey_info", BytesUtil.prefixLength(publicKeyInfo));
        HashMap<String, Object> params = PosTransport.send(context, 19, param);
        byte result = ByteUtils.getByte(params, "result");
        IcPublicKeyResult r = new IcPublicKeyResult();
        r.commResult = ResultCodes.toCommResult(ByteUtils.getByte(params, "result"));
        if (result == 0) {
            // The reply field is expanded by unpackBcdField and copied into a fresh array of the
            // same length. When nothing comes back, length is 0 and data is not assigned.
            byte[] buffer = BytesUtil.unpackBcdField(ByteUtils.getBytes(params, "resp_pkey_info"), false);
            if (buffer != null) {
                r.length = buffer.length;
                r.data = new byte[r.length];
                BytesUtil.copyBytes(r.data, buffer, r.length);
            } else {
                r.length = 0;
            }

        }
        return r;
    }

    /**
     * Same pattern as icPublicKeyAction, but for AID entries, under command 20. The reply goes
     * into a CommandBuilder's length and data fields.
     */
    public static CommandBuilder icAidAction(Context context, BluetoothCommEnum.ICAIDACTION action, byte[] aidInfo) {
        HashMap<String, Object> param = new HashMap<String, Object>();
        ByteUtils.put(param, "func_set", action.toByte());
        ByteUtils.put(param, "aid_info", BytesUtil.prefixLength(aidInfo));
        HashMap<String, Object> params = PosTransport.send(context, 20, param);
        byte result = ByteUtils.getByte(params, "result");
        CommandBuilder r = new CommandBuilder();
        r.commResult = ResultCodes.toCommResult(ByteUtils.getByte(params, "result"));
        if (result == 0) {
            byte[] buffer = BytesUtil.unpackBcdField(ByteUtils.getBytes(params, "resp_aid_info"), false);
            if (buffer != null) {
                r.length = buffer.length;
                r.data = new byte[r.length];
                BytesUtil.copyBytes(r.data, buffer, r.length);
            } else {
                r.length = 0;
            }

        }
        return r;
    }

    /**
     * Lexicographic compare of len bytes using Java's signed byte values. It returns 1, -1 or 0 at
     * the first differing position. For example, src {0x01, (byte)0x80} against desc {0x01, 0x7F}
     * returns -1, because 0x80 is -128 when signed.
     */
    public static int compareBytes(byte[] src, int srcoff, byte[] desc, int destoff, int len) {
        byte retCompare = 0;
        for (int i = 0; i < len; i++) {
            // If either array is too short for the requested range, the exception is printed and
            // the loop stops. The value found so far is returned, which is 0 when no difference
            // was seen.
            try {
                if (src[i + srcoff] > desc[i + destoff]) {
                    retCompare = 1;
                    break;
                } else if (src[i+srcoff] < desc[i+destoff]) {
                    retCompare = -1;
                    break;
                }//if the two bytes equal, we compare the next.
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }
        return retCompare;
    }


    /**
     * Asks getEmvData for four tags: PAN, track 2, expiry and PAN serial. It then walks the
     * returned TLVs, turning each matching value into a hex string on the result.
     */
    public static HeadsetReceiver readTrackData(Context context) {
        HeadsetReceiver result = new HeadsetReceiver();
        // The tags are assembled in a 256-byte scratch buffer, and only the first offSet bytes are
        // copied out and sent, so the combined tag lengths must stay within 256.
        byte[] tagBuff = new byte[256];
        int offSet = 0;
        System.arraycopy(ProtocolTags.PAN_TAG, 0, tagBuff, offSet, ProtocolTags.PAN_TAG.length);
        offSet += ProtocolTags.PAN_TAG.length;

        System.arraycopy(ProtocolTags.TRACK2_TAG, 0, tagBuff, offSet, ProtocolTags.TRACK2_TAG.length);
        offSet += ProtocolTags.TRACK2_TAG.length;

        System.arraycopy(ProtocolTags.EXPIRY_TAG, 0, tagBuff, offSet, ProtocolTags.EXPIRY_TAG.length);
        offSet += ProtocolTags.EXPIRY_TAG.length;

        System.arraycopy(ProtocolTags.PAN_SERIAL_TAG, 0, tagBuff, offSet, ProtocolTags.PAN_SERIAL_TAG.length);
        offSet += ProtocolTags.PAN_SERIAL_TAG.length;
        byte[] data = new byte[offSet];

        System.arraycopy(tagBuff, 0, data, 0, offSet);
        Log.i("GetTracks ", "tagBuffLen22= " + String.valueOf(offSet));
        CryptoUtil emvResult = getEmvData(context, data);
        result.commResult = emvResult.commResult;
        // Reply values are parsed only when the EMV data call reported NOERROR. Otherwise only
        // commResult is carried over.
        if (emvResult.commResult.equals(BluetoothCommEnum.BLUETOOTHCOMMRET.NOERROR)) {
            Log.i("GetTracks ", "tagBuffLen0");
            // Each returned TLV is tested against the four tags in turn. Tags not asked for are
            // ignored, and if a tag appears twice the later value overwrites the earlier one.
            for (int i = 0; i < emvResult.tlvs.size(); i++) {
                // The match covers only the first PAN_TAG.length bytes of the returned tag.
                if (compareBytes(emvResult.tlvs.get(i).tag, 0, ProtocolTags.PAN_TAG, 0, ProtocolTags.PAN_TAG.length) == 0) {
                    Log.i("GetTracks", "tagBuffLen0");
                    result.pan = new String();
                    result.pan = "";
                    for (int j = 0; j < emvResult.tlvs.get(i).valueLength; j++) {
                        // Each value byte becomes two lowercase hex digits. For example, bytes
                        // 0x62 0x12 0x3F build "62123f".
                        result.pan += String.format("%02x", emvResult.tlvs.get(i).value[j]);
                    }
                    // One trailing pad nibble is dropped, so "62123f" becomes "62123". The
                    // lowercase test is the one that fires, because %02x emits lowercase digits.
                    if (result.pan.endsWith("F") || result.pan.endsWith("f"))
                    {
                        Log.v("uninpay", "pan contains F");
                        result.pan = result.pan.substring(0, result.pan.length() - 1);
                    }
                    Log.i("GetTracks ", "pan= " + emvResult.tlvs.get(i).valueLength);
                } else if (compareBytes(emvResult.tlvs.get(i).tag, 0, ProtocolTags.TRACK2_TAG, 0, ProtocolTags.TRACK2_TAG.length) == 0) {
                    Log.i("GetTracks ", "tagBuffLen1");
                    result.track2 = new String();
                    result.track2 = "";
                    for (int j = 0; j < emvResult.tlvs.get(i).valueLength; j++) {
                        result.track2 += String.format("%02x", emvResult.tlvs.get(i).value[j]);

                    }
                    // Track 2 gets the same single trailing-F trim as the PAN.
                    if (result.track2.endsWith("F") || result.track2.endsWith("f"))
                    {
                        Log.v("uninpay", "ticks contains F");
                        result.track2 = result.track2.substring(0, result.track2.length() - 1);
                    }
                    Log.i("GetTracks ", "Track2= " + emvResult.tlvs.get(i).valueLength);
                } else if (compareBytes(emvResult.tlvs.get(i).tag, 0, ProtocolTags.EXPIRY_TAG, 0, ProtocolTags.EXPIRY_TAG.length) == 0) {
                    Log.i("GetTracks ", "tagBuffLen3");
                    result.expiryDate = new String();
                    result.expiryDate = "";
                    // Expiry date and PAN serial are hex-formatted the same way but are not
                    // trimmed.
                    for (int j = 0; j < emvResult.tlvs.get(i).valueLength; j++) {
                        result.expiryDate += String.format("%02x", emvResult.tlvs.get(i).value[j]);
                    }
                    Log.i("GetTracks ", "expridDate= " + emvResult.tlvs.get(i).valueLength);
                } else if (compareBytes(emvResult.tlvs.get(i).tag, 0, ProtocolTags.PAN_SERIAL_TAG, 0, ProtocolTags.PAN_SERIAL_TAG.length) == 0) {
                    Log.i("GetTracks ", "tagBuffLen4");
                    result.panSerial = new String();
                    result.panSerial = "";
                    for (int j = 0; j < emvResult.tlvs.get(i).valueLength; j++) {
                        result.panSerial += String.format("%02x", emvResult.tlvs.get(i).value[j]);
                    }
                    Log.i("GetTracks ", "panserial= " + emvResult.tlvs.get(i).valueLength);
                }
            }
        }
        Log.i("GetTracks ", "succed........" + String.valueOf(result.track2.length()));
        return result;
    }

    /**
     * Runs the EMV sequence startEmv, readTrackData, getEmvData, and then on an ONLINE outcome
     * prompts for a PIN with getPin. endEmv is sent once the track step has been reached. Each
     * step's commResult replaces the previous one, so result.commResult reports the last step that
     * ran.
     */
    public static EmvFlowResult executeEmvWithPin(Context context, long amount, long otherAmount, BluetoothCommEnum.TRANSTYPE transType, BluetoothCommEnum.ECASHPERMIT cashPermit, BluetoothCommEnum.EMVEXECTYPE emvExecType, BluetoothCommEnum.FORCEONLINE forceOnline, byte[] tradeData, int pinType, int pinLength) {
        EmvFlowResult result = new EmvFlowResult();
        result.success = false;
        result.startResult = startEmv(context, amount, otherAmount ,transType, cashPermit, emvExecType, forceOnline);
        Log.i("ExecutEmv", "startResult111");
        // A start failure returns before result.commResult is assigned, and no endEmv is sent, so
        // callers must inspect startResult.commResult.
        if (!result.startResult.commResult.equals(BluetoothCommEnum.BLUETOOTHCOMMRET.NOERROR)) {
            return result;
        }

        result.commResult = result.startResult.commResult;
        Log.i("ExecutEmv", "GetEmvData222");
        // A REJECT, FAIL or FALLBACK outcome also returns early without endEmv, with success still
        // false.
        if (result.startResult.exec == BluetoothCommEnum.STARTEMVRESULT.REJECT ||
                result.startResult.exec == BluetoothCommEnum.STARTEMVRESULT.FAIL ||
                result.startResult.exec == BluetoothCommEnum.STARTEMVRESULT.FALLBACK
        ) {
            return result;
        }
        result.track = readTrackData(context);
        Log.i("ExecutEmv", "96699996dddd........" + result.track.pan.length());
        result.commResult = result.track.commResult;
        if (result.commResult.equals(BluetoothCommEnum.BLUETOOTHCOMMRET.NOERROR))
        {
            // tradeData is passed through unchanged, so null makes getEmvData request its default
            // tag list.
            result.emvData = getEmvData(context, tradeData);
            result.commResult = result.emvData.commResult;
            if (result.emvData.commResult.equals(BluetoothCommEnum.BLUETOOTHCOMMRET.NOERROR)) {
                // Only the ONLINE outcome involves a PIN. Every other accepted outcome marks
                // success directly.
                if (result.startResult.exec == BluetoothCommEnum.STARTEMVRESULT.ONLINE) {
                    result.startResult.onlinePinInput = true;
                    Log.i("ExecutEmv ", "gedtdata1 onlinePinInput= " +
                            String.valueOf(result.startResult.onlinePinInput) + "  " + String.valueOf(result.track.pan.length()));
                    // A PIN is requested only when a PAN was read. pinType and pinLength are
                    // narrowed to bytes and passed as getPin's first two values, and the PAN is
                    // passed as the card number.
                    if (result.track.pan.length() != 0) {
                        result.pinResult = PosCommands.getPin(context, (byte)(pinType), (byte)pinLength, result.track.pan);
                        result.commResult = result.pinResult.commResult;
                        // success is set to true even if getPin's own commResult is an error, so
                        // the caller must also check result.commResult, which now holds the PIN
                        // step's outcome.
                        result.success = true;
                    }
                    else
                    {
                        result.success = true;
                    }
                }
                else
                {
                    result.success = true;
                }
            }
        }
        Log.i("ExecutEmv", "EndEmv");
        // Reached once the track step has run, whether or not the later steps succeeded. Its own
        // result is discarded.
        PosCommands.endEmv(context);
        return result;
    }

    /**
     * Same sequence as executeEmvWithPin without the PIN step. success means the track read and
     * the EMV data fetch both returned NOERROR.
     */
    public static EmvFlowResult executeEmv(Context context, long amount, long otherAmount, BluetoothCommEnum.TRANSTYPE transType, BluetoothCommEnum.ECASHPERMIT cashPermit, BluetoothCommEnum.EMVEXECTYPE emvExecType, BluetoothCommEnum.FORCEONLINE forceOnline, byte[] tradeData) {
        EmvFlowResult result = new EmvFlowResult();
        result.success = false;
        result.startResult = startEmv(context, amount, otherAmount ,transType, cashPermit, emvExecType, forceOnline);
        Log.i("ExecutEmv", "startResult111");
        if (!result.startResult.commResult.equals(BluetoothCommEnum.BLUETOOTHCOMMRET.NOERROR)) {
            return result;
        }

        result.commResult = result.startResult.commResult;
        Log.i("ExecutEmv", "GetEmvData222");
        if (result.startResult.exec == BluetoothCommEnum.STARTEMVRESULT.REJECT ||
                result.startResult.exec == BluetoothCommEnum.STARTEMVRESULT.FAIL ||
                result.startResult.exec == BluetoothCommEnum.STARTEMVRESULT.FALLBACK
            ) {
            return result;
        }
        result.track = readTrackData(context);
        Log.i("ExecutEmv", "96699996dddd........" + result.track.pan.length());
        result.commResult = result.track.commResult;
        if (result.commResult.equals(BluetoothCommEnum.BLUETOOTHCOMMRET.NOERROR))
        {
            result.emvData = getEmvData(context, tradeData);
            result.commResult = result.emvData.commResult;
            if (result.emvData.commResult.equals(BluetoothCommEnum.BLUETOOTHCOMMRET.NOERROR)) {
                result.success = true;
            }
        }

        Log.i("ExecutEmv", "EndEmv");
        PosCommands.endEmv(context);
        return result;
    }

    /**
     * Sends command 23 to start the EMV process. For FULL execution it encodes the authorized
     * amount, the other amount and the transaction type as TLVs in exec_data. It also sends the
     * cash, execution-type and force-online flags plus the phone's current time, and returns the
     * terminal's execution outcome and online-PIN flag.
     */
    public static StartEmvResult2 startEmv(Context context, long am, long otherAm, BluetoothCommEnum.TRANSTYPE transType, BluetoothCommEnum.ECASHPERMIT cashInd, BluetoothCommEnum.EMVEXECTYPE pbocInd, BluetoothCommEnum.FORCEONLINE forceOnline) {
        Log.i("StartEmvff","--------StartEmvResult-" + "\r\n");
        HashMap<String, Object> param = new HashMap<String, Object>();
        // Only FULL execution carries amounts. Every other execution type sends an empty
        // exec_data.
        if (pbocInd.equals(BluetoothCommEnum.EMVEXECTYPE.FULL)) {
            byte[] exec_data = new byte[256];
            int dataOffset = 0;
            // Amounts are first padded with "0" to 12 characters, and that text is then converted
            // to bytes by hexSubstringToBytes, so each decimal digit lands as a hex nibble.
            String amountAuthorized = BytesUtil.padToLength(String.valueOf(am), "0", 12, 0);
            byte[] amount =  BytesUtil.hexSubstringToBytes(amountAuthorized, 0, 12, 0);

            // The tag constants are used under the names they carry. The authorized amount is
            // written under SERV_CODE_TAG, the other amount under TRACK3_LEN_TAG, and the
            // transaction-type byte under DATETIME_TAG, with dataOffset advancing by each encoded
            // length.
            dataOffset += BytesUtil.encodeTlv(exec_data, dataOffset, ProtocolTags.SERV_CODE_TAG, ProtocolTags.SERV_CODE_TAG.length, amount, amount.length);

            String otheramountAuth = BytesUtil.padToLength(String.valueOf(otherAm), "0", 12, 0);
            byte[] otherAmount =  BytesUtil.hexSubstringToBytes(otheramountAuth, 0, 12, 0);
            dataOffset += BytesUtil.encodeTlv(exec_data, dataOffset, ProtocolTags.TRACK3_LEN_TAG, ProtocolTags.TRACK3_LEN_TAG.length, otherAmount, otherAmount.length);

            byte[] cTransType = new byte[1];
            cTransType[0] = ResultCodes.toTransTypeCode(transType);
            dataOffset += BytesUtil.encodeTlv(exec_data, dataOffset, ProtocolTags.DATETIME_TAG, ProtocolTags.DATETIME_TAG.length, cTransType, cTransType.length);
            // Only the first dataOffset bytes of the 256-byte buffer are sent, with a length
            // prefix.
            ByteUtils.put(param, "exec_data", BytesUtil.prefixLengthFixed(exec_data, dataOffset));
            Log.i("StartEmv333", "amountAuthorized = " + String.valueOf(dataOffset) + "otheramountAuth=" + String.valueOf(exec_data.length) + "cTransType=" + cTransType);
        } else {
            ByteUtils.put(param, "exec_data", BytesUtil.toLengthPrefixedBytes(""));
        }
        ByteUtils.put(param, "cash_ind", cashInd.toByte());
        ByteUtils.put(param, "pboc_ind", pbocInd.toByte());
        ByteUtils.put(param, "force_online", forceOnline.toByte());

        // Time is formatted as 14 digits: four-digit year, then month, day, 24-hour hour, minute
        // and second, taken from the phone's clock in its default time zone.
        String currentDatetime = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis()));
        Log.i("StartEmv" + "[KEY_CURRENT_TIME]", currentDatetime);
        ByteUtils.put(param, "current_time", currentDatetime);

        HashMap<String, Object> params = PosTransport.send(context, 23, param);
        Log.i("StartEmv","-------------------------------------------------------------" + "\r\n");
        byte result = ByteUtils.getByte(params, "result");
        StartEmvResult2 r = new StartEmvResult2();
        r.commResult = ResultCodes.toCommResult(ByteUtils.getByte(params, "result"));
        if (result == 0) {
            Log.i("StartEmv","------dddsddssdsd------------------------------------------------------" + "\r\n");
            // exec_result is mapped to a STARTEMVRESULT, and the online-PIN flag is true only for
            // the byte value 1.
            r.exec = ResultCodes.toEmvResult(ByteUtils.getByte(params, "exec_result"));
            byte inputByte = ByteUtils.getByte(params, "online_pin_input");
            r.onlinePinInput = (inputByte == 1);
        }
        Log.i("StartEmv","--result---dddsddssdsd---" + "-------" + r.exec);
        return r;
    }

    /**
     * Sends command 22 asking the terminal for the values of a list of EMV tags. On success it
     * stores the raw reply in data and the parsed TLVs in tlvs. A null tradeTags sends a built-in
     * default list instead.
     */
    public static CryptoUtil getEmvData(Context context, byte[] tradeTags) {
        HashMap<String, Object> param = new HashMap<String, Object>();
        Log.i("GetEmvData","1===============");
        if (tradeTags == null) {
            Log.i("GetEmvData","2===============");
            int offSet = 0;
            // The default list is the concatenation of twenty tag constants in fixed order, built
            // in a 256-byte buffer of which only the used offSet bytes are sent.
            byte[] tagBuff = new byte[256];
            System.arraycopy(ProtocolTags.FIRST_DEFAULT_TAG, 0, tagBuff, offSet, ProtocolTags.FIRST_DEFAULT_TAG.length);
            offSet += ProtocolTags.FIRST_DEFAULT_TAG.length;
            System.arraycopy(ProtocolTags.SECOND_DEFAULT_TAG, 0, tagBuff, offSet, ProtocolTags.SECOND_DEFAULT_TAG.length);
            offSet += ProtocolTags.SECOND_DEFAULT_TAG.length;
            System.arraycopy(ProtocolTags.RVAL_TAG, 0, tagBuff, offSet, ProtocolTags.RVAL_TAG.length);
            offSet += ProtocolTags.RVAL_TAG.length;
            System.arraycopy(ProtocolTags.RESET_STATUS_TAG, 0, tagBuff, offSet, ProtocolTags.RESET_STATUS_TAG.length);
            offSet += ProtocolTags.RESET_STATUS_TAG.length;
            System.arraycopy(ProtocolTags.FIFTH_DEFAULT_TAG, 0, tagBuff, offSet, ProtocolTags.FIFTH_DEFAULT_TAG.length);
            offSet += ProtocolTags.FIFTH_DEFAULT_TAG.length;
            System.arraycopy(ProtocolTags.SN_TAG, 0, tagBuff, offSet, ProtocolTags.SN_TAG.length);
            offSet += ProtocolTags.SN_TAG.length;
            System.arraycopy(ProtocolTags.RANDOM_TAG, 0, tagBuff, offSet, ProtocolTags.RANDOM_TAG.length);
            offSet += ProtocolTags.RANDOM_TAG.length;
            System.arraycopy(ProtocolTags.DATETIME_TAG, 0, tagBuff, offSet, ProtocolTags.DATETIME_TAG.length);
            offSet += ProtocolTags.DATETIME_TAG.length;
            System.arraycopy(ProtocolTags.SERV_CODE_TAG, 0, tagBuff, offSet, ProtocolTags.SERV_CODE_TAG.length);
            offSet += ProtocolTags.SERV_CODE_TAG.length;
            System.arraycopy(ProtocolTags.VER_TAG, 0, tagBuff, offSet, ProtocolTags.VER_TAG.length);
            offSet += ProtocolTags.VER_TAG.length;
            System.arraycopy(ProtocolTags.ELEVENTH_DEFAULT_TAG, 0, tagBuff, offSet, ProtocolTags.ELEVENTH_DEFAULT_TAG.length);
            offSet += ProtocolTags.ELEVENTH_DEFAULT_TAG.length;
            System.arraycopy(ProtocolTags.EXEC_RESULT_TAG, 0, tagBuff, offSet, ProtocolTags.EXEC_RESULT_TAG.length);
            offSet += ProtocolTags.EXEC_RESULT_TAG.length;
            System.arraycopy(ProtocolTags.TRACK3_LEN_TAG, 0, tagBuff, offSet, ProtocolTags.TRACK3_LEN_TAG.length);
            offSet += ProtocolTags.TRACK3_LEN_TAG.length;
            System.arraycopy(ProtocolTags.CURRENT_TIME_TAG, 0, tagBuff, offSet, ProtocolTags.CURRENT_TIME_TAG.length);
            offSet += ProtocolTags.CURRENT_TIME_TAG.length;
            System.arraycopy(ProtocolTags.AID_INFO_TAG, 0, tagBuff, offSet, ProtocolTags.AID_INFO_TAG.length);
            offSet += ProtocolTags.AID_INFO_TAG.length;
            System.arraycopy(ProtocolTags.AUTH2_RESULT_TAG, 0, tagBuff, offSet, ProtocolTags.AUTH2_RESULT_TAG.length);
            offSet += ProtocolTags.AUTH2_RESULT_TAG.length;
            System.arraycopy(ProtocolTags.TRADE_ATTR_TAG, 0, tagBuff, offSet, ProtocolTags.TRADE_ATTR_TAG.length);
            offSet += ProtocolTags.TRADE_ATTR_TAG.length;
            System.arraycopy(ProtocolTags.EIGHTEENTH_DEFAULT_TAG, 0, tagBuff, offSet, ProtocolTags.EIGHTEENTH_DEFAULT_TAG.length);
            offSet += ProtocolTags.EIGHTEENTH_DEFAULT_TAG.length;
            System.arraycopy(ProtocolTags.FUNC_SET_TAG, 0, tagBuff, offSet, ProtocolTags.FUNC_SET_TAG.length);
            offSet += ProtocolTags.FUNC_SET_TAG.length;
            System.arraycopy(ProtocolTags.BEEP_FREQ_TAG, 0, tagBuff, offSet, ProtocolTags.BEEP_FREQ_TAG.length);
            offSet += ProtocolTags.BEEP_FREQ_TAG.length;

            byte[] data = new byte[offSet];
            System.arraycopy(tagBuff, 0, data, 0, offSet);
            Log.i("GetEmvData","21==============="+String.valueOf(offSet));
            ByteUtils.put(param, "trade_data", BytesUtil.prefixLength(data));
        } else {
            Log.i("GetEmvData","3===============");
            // A caller-supplied list is sent as given, with a length prefix, so it must already be
            // concatenated tag bytes.
            ByteUtils.put(param, "trade_data", BytesUtil.prefixLength(tradeTags));
        }

        HashMap<String, Object> params = PosTransport.send(context, 22, param);
        byte result = ByteUtils.getByte(params, "result");
        CryptoUtil r = new CryptoUtil();
        r.commResult = ResultCodes.toCommResult(result);
        if (result == 0) {
            // The reply is copied into r.data and then parsed by decodeTlvList into r.tlvs, which
            // readTrackData and the execute methods then walk.
            byte[] data = ByteUtils.getBytes(params, "resp_trade_data");
            r.length = data.length;
            r.data = new byte[r.length];
            BytesUtil.copyBytes(r.data, data, data.length);
            BytesUtil.decodeTlvList(r.tlvs, r.data, r.length);

        }

        return r;
    }

    /**
     * Sends command 24 with the host's second-authorization data and reports whether the terminal
     * accepted it.
     */
    public static EmvOnlineResult emvOnlineAuth(Context context, boolean online, byte[] authData, int authDataLength) {
        // the copy is discarded; authData is sent whole
        BytesUtil.copyBytes(new byte[authDataLength], authData, authDataLength);

        HashMap<String, Object> param = new HashMap<String, Object>();
        // The flag is inverted on the wire: true is sent as 0 and false as 1.
        ByteUtils.put(param, "2auth_online_flag", (byte)(online ? 0 : 1));
        ByteUtils.put(param, "2auth_data", BytesUtil.prefixLength(authData));
        HashMap<String, Object> rparams = PosTransport.send(context, 24, param);
        byte result = ByteUtils.getByte(rparams, "result");
        EmvOnlineResult r = new EmvOnlineResult();
        r.commResult = ResultCodes.toCommResult(result);
        if (result == 0) {
            // Reply 1 maps to SUCC, 4 to REJECT and 0xFF to FAIL. Any other value leaves r.result
            // as constructed.
            byte Auth2Result = ByteUtils.getByte(rparams, "2auth_result");
            if (Auth2Result == 1) {
                r.result = BluetoothCommEnum.EMVDEALONLINERSP.SUCC;
            } else if (Auth2Result == 4) {
                r.result = BluetoothCommEnum.EMVDEALONLINERSP.REJECT;
            } else if (Auth2Result == (byte) 0xFF) {
                r.result = BluetoothCommEnum.EMVDEALONLINERSP.FAIL;
            }
        } else {
            // A transport-level failure is reported as FAIL, as well as through commResult.
            r.result = BluetoothCommEnum.EMVDEALONLINERSP.FAIL;
        }
        return r;
    }
    /**
     * Sends command 25 with no parameters to close the EMV session. Only the comm result is
     * reported.
     */
    public static EndEmvResult endEmv(Context context) {
        HashMap<String, Object> param = new HashMap<String, Object>();
        HashMap<String, Object> params = PosTransport.send(context, 25, param);
        byte result = ByteUtils.getByte(params, "result");
        EndEmvResult r = new EndEmvResult();
        r.commResult = ResultCodes.toCommResult(result);
        return r;
    }

    /**
     * Sends command 257 and reads the serial number, initialization status, version info and
     * version string.
     */
    public static TerminalSnResult getDeviceInfo(Context context) {
        HashMap<String, Object> param = new HashMap<String, Object>();
        HashMap<String, Object> params = PosTransport.send(context, 257, param);
        byte result = ByteUtils.getByte(params, "result");
        TerminalSnResult r = new TerminalSnResult();
        r.commResult = ResultCodes.toCommResult(result);
        if (result == 0) {
            byte[] bs = ByteUtils.getBytes(params, "sn");
            // The serial is read in the platform default charset. trim also removes NUL padding,
            // because String.trim strips every character up to U+0020, so "AB12" followed by two
            // NULs becomes "AB12".
            r.serialNumber = new String(bs);
            r.serialNumber = r.serialNumber.trim();
            r.posStatus = ResultCodes.toInitStatus(ByteUtils.getByte(params, "init_status"));
            // Version info and version are expanded with unpackBcdField before being read as
            // strings.
            bs = BytesUtil.unpackBcdField(ByteUtils.getBytes(params, "vinfo"), false);
            r.message = new String(bs);
            bs = BytesUtil.unpackBcdField(ByteUtils.getBytes(params, "ver"), false);
            r.version = new String(bs);
        }
        return r;
    }

    /**
     * Sends command 258 and copies eight bytes of the terminal-generated random value into the
     * preallocated r.random.
     */
    public static RandomResult getRandom(Context context) {
        HashMap<String, Object> param = new HashMap<String, Object>();
        HashMap<String, Object> params = PosTransport.send(context, 258, param);
        byte result = ByteUtils.getByte(params, "result");
        RandomResult r = new RandomResult();
        r.commResult = ResultCodes.toCommResult(result);
        if (result == 0) {
            BytesUtil.copyBytes(r.random, ByteUtils.getBytes(params, "random"), 8);
        }
        return r;
    }

    /**
     * Sends command 259 with merchant and terminal codes as plain strings. No length or content
     * check is made here.
     */
    public static MerchantCodeSetResult setMerchantCodes(Context context, String mcode, String tcode) {
        HashMap<String, Object> param = new HashMap<String, Object>();

        ByteUtils.put(param, "mcode", mcode);
        ByteUtils.put(param, "tcode", tcode);
        HashMap<String, Object> params = PosTransport.send(context, 259, param);
        byte result = ByteUtils.getByte(params, "result");
        MerchantCodeSetResult r = new MerchantCodeSetResult();
        r.commResult = ResultCodes.toCommResult(result);
        return r;
    }

    /**
     * Sends command 260 and returns the stored merchant and terminal codes as strings when the
     * result is 0.
     */
    public static MerchantCodesResult getMerchantCodes(Context context) {
        HashMap<String, Object> param = new HashMap<String, Object>();
        HashMap<String, Object> params = PosTransport.send(context, 260, param);
        byte result = ByteUtils.getByte(params, "result");
        MerchantCodesResult r = new MerchantCodesResult();
        r.commResult = ResultCodes.toCommResult(result);
        if (result == 0) {
            r.mcode = ByteUtils.getString(params, "mcode");
            r.tcode = ByteUtils.getString(params, "tcode");
        }
        return r;
    }

    /**
     * Sends command 261 with four values, each written as two big-endian bytes. For example, a
     * frequency of 2000 is sent as 0x07 0xD0.
     */
    public static BeepResult beep(Context context,int beepCount, int beepFreq, int beepTime, int beepInterval) {
        HashMap<String, Object> param = new HashMap<String, Object>();
        byte[] buff = new byte[2];
        BytesUtil.writeIntBigEndian(beepCount, buff, 0, 2);
        ByteUtils.put(param, "beep_count", buff);
        buff = new byte[2];
        BytesUtil.writeIntBigEndian(beepFreq, buff, 0, 2);
        ByteUtils.put(param, "beep_freq", buff);
        buff = new byte[2];
        BytesUtil.writeIntBigEndian(beepTime, buff, 0, 2);
        ByteUtils.put(param, "beep_time", buff);
        buff = new byte[2];
        BytesUtil.writeIntBigEndian(beepInterval, buff, 0, 2);
        ByteUtils.put(param, "beep_interval", buff);
        HashMap<String, Object> params = PosTransport.send(context, 261, param);
        byte result = ByteUtils.getByte(params, "result");
        BeepResult r = new BeepResult();
        r.commResult = ResultCodes.toCommResult(result);
        return r;
    }

    /**
     * Sends command 262 with the datetime string exactly as given. Its format is not checked here.
     */
    public static SetDateTimeResult setDateTime(Context context, String datetime) {
        HashMap<String, Object> param = new HashMap<String, Object>();
        ByteUtils.put(param, "datetime", datetime);
        HashMap<String, Object> params = PosTransport.send(context, 262, param);
        byte result = ByteUtils.getByte(params, "result");
        SetDateTimeResult r = new SetDateTimeResult();
        r.commResult = ResultCodes.toCommResult(result);
        return r;
    }

    /**
     * Sends command 263 and returns the terminal's date and time string when the result is 0.
     */
    public static DateTimeResult getDateTime(Context context) {
        HashMap<String, Object> param = new HashMap<String, Object>();
        HashMap<String, Object> params = PosTransport.send(context, 263, param);
        byte result = ByteUtils.getByte(params, "result");
        DateTimeResult r = new DateTimeResult();
        r.commResult = ResultCodes.toCommResult(result);
        if (result == 0) {
            r.datetime = ByteUtils.getString(params, "datetime");
        }
        return r;
    }

    /**
     * Sends command 264 with no parameters. Only the comm result of the request is reported.
     */
    public static RebootResult rebootPos(Context context) {
        HashMap<String, Object> param = new HashMap<String, Object>();
        HashMap<String, Object> params = PosTransport.send(context, 264, param);
        byte result = ByteUtils.getByte(params, "result");
        RebootResult r = new RebootResult();
        r.commResult = ResultCodes.toCommResult(result);
        return r;
    }

    /**
     * Sends command 265 carrying the POWERACTION byte in shutdown_status.
     */
    public static DeviceMessage powerControl(Context context, BluetoothCommEnum.POWERACTION powerAction) {
        HashMap<String, Object> param = new HashMap<String, Object>();
        ByteUtils.put(param, "shutdown_status", powerAction.toByte());
        HashMap<String, Object> params = PosTransport.send(context, 265, param);
        byte result = ByteUtils.getByte(params, "result");
        DeviceMessage r = new DeviceMessage();
        r.commResult = ResultCodes.toCommResult(result);
        return r;
    }

    /**
     * Command 0x10b is 267 in decimal. Voltage and status come back as strings and the level as a
     * single byte.
     */
    public static BatteryResult getBattery(Context context) {
        HashMap<String, Object> param = new HashMap<String, Object>();
        HashMap<String, Object> params = PosTransport.send(context, 0x10b, param);
        BatteryResult b = new BatteryResult();
        byte result = ByteUtils.getByte(params, "result");
        b.commResult = ResultCodes.toCommResult(result);
        if (result == 0) {
            b.voltage = ByteUtils.getString(params, "battery_voltage");
            b.status = ByteUtils.getString(params, "battery_status");
            b.level = ByteUtils.getByte(params, "battery_level");
        }
        return b;
    }

    /**
     * Reads a public-key file and an optional signature file and sends both contents as command
     * 269. success is true only when the terminal answers rval 1.
     */
    public static PubKeyFileResult loadPubKeyFile(Context context, String pubKeyPath, String pubKeySignPath, int timeout) {

        PubKeyFileResult r = new PubKeyFileResult();
        // Preset to OTHERERR, so every early return, and any exception before the reply is read,
        // reports that value.
        r.commResult =  BluetoothCommEnum.BLUETOOTHCOMMRET.OTHERERR;
        int nPubKeySignLen;
        nPubKeySignLen = 0;
        //1 判断uri是否为空 为空直接返回错误
        if (pubKeyPath == null || pubKeyPath.length() == 0)
        {
            Log.i("LoadPubKeyFileFunc","PubKeybinUrl error!");
            return r;
        }
        Log.i("LoadPubKeyFileFunc", pubKeyPath);
        //2 尝试载入文件 失败直接返回错误
        //3 载入sign文件
        if ((pubKeySignPath == null) || (pubKeySignPath.length()  == 0))
        {
            Log.i("LoadPubKeyFileFunc","PubKeySignbinUrl no text");
            nPubKeySignLen  = 0;
        }
        else
        {
            Log.i("LoadPubKeyFileFunc", pubKeySignPath);
            // nPubKeySignLen only records whether a signature path was given. It holds the path's
            // character count, not a file size.
            nPubKeySignLen = pubKeySignPath.length();
        }
        try {
            Log.i("LoadPubKeyFileFunc", "LoadPubKeyFileResult");
            FileInputStream fs;
            int byteRead = 0;
            int signByteRead = 0;
            File f = new File(pubKeyPath);
            File fSign = null;
            if (nPubKeySignLen  != 0)
            {
                fSign = new File(pubKeySignPath);
            }
            // A failing existence check, or an exception while checking, returns OTHERERR before
            // any stream is opened.
            try {
                if (!f.exists()){
                    Log.i("LoadPubKeyFileFunc", "文件不存在");
                    return r;
                }
                if (nPubKeySignLen  != 0)
                {
                    if (!fSign.exists()){
                        Log.i("LoadPubKeyFileFunc", "sign文件不存在");
                        return r;
                    }
                }
            } catch (Exception e) {
                return r;
            }

            fs = new FileInputStream(f);
            FileInputStream fsSign = null;
            byte[] buffer2 = null;
            if (nPubKeySignLen  != 0) {
                fsSign = new FileInputStream(fSign);
                buffer2 = new byte[1000];
                // Each file is read with a single call of up to 1000 bytes. Content past the first
                // read is not sent.
                signByteRead = fsSign.read(buffer2, 0, 1000);
            }

            Log.i("LoadAppSignFile2", "LoadAppSignFileResult");
            byte[] buffer = new byte[1000];
            byteRead = fs.read(buffer, 0, 1000);

            HashMap<String, Object> param = new HashMap<String, Object>();
            ByteUtils.put(param, "pubkey_file_content", BytesUtil.prefixLengthFixed(buffer, byteRead));
            if (nPubKeySignLen  != 0) {
                ByteUtils.put(param, "pubkey_sign_file_content", BytesUtil.prefixLengthFixed(buffer2, signByteRead));
            } else {
                Log.i("LoadAppSignFile2", "nPubKeySignLen == 0" );
                // Without a signature file, a zero-length slice of the key buffer is sent, so the
                // sign field is present but empty.
                ByteUtils.put(param, "pubkey_sign_file_content", BytesUtil.prefixLengthFixed(buffer, 0));
            }
            // The timeout is applied before the send so that this longer transfer uses it.
            PosTransport.setTimeout(timeout);
            HashMap<String, Object> params = PosTransport.send(context, 269, param);

            param.clear();
            fs.close();

            if (nPubKeySignLen  != 0) {
                fsSign.close();
            }

            byte result = ByteUtils.getByte(params, "result");
            r.commResult = ResultCodes.toCommResult(result);
            if (result == 0) {
                Log.i("convertBluetoothCommErr", "result.commResult ok!");
                byte rval = ByteUtils.getByte(params, "rval");
                // Unlike the key commands, which treat rval 0 as success, this command treats rval
                // 1 as success.
                r.success = (rval == 1);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return r;
    }

    /**
     * Reads up to 1000 bytes of an app signature file in one call and sends them as command 268.
     * The outcome is reported only through commResult, which stays OTHERERR if the file is missing
     * or an exception occurs.
     */
    public static AppSignFileResult loadAppSignFile(Context context, String signFilePath, int timeout) {
        Log.i("AppSignFile", signFilePath);
        AppSignFileResult r = new AppSignFileResult();
        r.commResult =  BluetoothCommEnum.BLUETOOTHCOMMRET.OTHERERR;
        try {
            Log.i("LoadAppSignFile", "LoadAppSignFileResult");
            FileInputStream fs;
            int byteRead = 0;
            File f = new File(signFilePath);

            try {
                if (!f.exists()){
                    Log.i("uninpayddd", "文件不存在");
                    return r;
                }
            } catch (Exception e) {
                return r;
            }
            fs = new FileInputStream(f);
            Log.i("LoadAppSignFile2", "LoadAppSignFileResult");
            byte[] buffer = new byte[1000];
            byteRead = fs.read(buffer, 0, 1000);

            HashMap<String, Object> param = new HashMap<String, Object>();
            ByteUtils.put(param, "sign_file_content", BytesUtil.prefixLengthFixed(buffer, byteRead));
            PosTransport.setTimeout(timeout);
            HashMap<String, Object> params = PosTransport.send(context, 268, param);
            param.clear();
            fs.close();
            byte result = ByteUtils.getByte(params, "result");
            r.commResult = ResultCodes.toCommResult(result);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return r;
    }

    /**
     * Streams a file to the terminal with command 266, using request_status 1 to start, 2 for each
     * chunk and 3 to finish. Each chunk carries a 4-byte offset, and its SHA-1 is compared with
     * the terminal's update_checksum. The finish message carries the SHA-1 of the whole file.
     * r.offset returns how far the upload got, and passing that back as offset resumes without the
     * start request.
     */
    public static UpdateResult updatePos(Context context, String filePath, UpdateListener listener, int offset, int timeout) {
        Log.i("uninpay", filePath);

        UpdateResult r = new UpdateResult();
        r.success = false;
        r.offset = (int)offset;
        if (listener != null) {
            // The listener is preset to OTHERERROR, so any early return leaves that code unless a
            // later step replaces it.
            listener.SetErrorCode(BluetoothCommEnum.UPDATEERRORCODE.OTHERERROR);
        }
        try {
            Log.i("uninpayddd", "UpdatePosEx");
            FileInputStream fs;
            int byteRead = 0;
            File f = new File(filePath);
            try {
                if (!f.exists()) {
                    Log.i("uninpayddd", "文件不存在");
                    return r;
                }
            } catch (Exception e) {
                return r;
            }

            int     nIamgeChunkSize = 0;
            int     nUpdatePackageVersion = 0;
            // connectionType 1 sends 1000-byte chunks with no retries. connectionType 2 sends
            // 512-byte chunks and enables the -104 retry path through nUpdatePackageVersion 1.
            if (AppConfig.connectionType == 1)
            {
                nIamgeChunkSize = 1000;
                nUpdatePackageVersion = 0;
            }
            else if (AppConfig.connectionType == 2)
            {
                nUpdatePackageVersion = 1;
                nIamgeChunkSize = 512;
            }

            fs = new FileInputStream(f);
            Log.i("uninpay2", "UpdatePosEx");
            byte[] buffer1 = new byte[nIamgeChunkSize];
            int byteRead_l = 0;
            int nReSendCount = 0;
            int nResult = 0;
            // available() on a freshly opened file stream is used as the total file length.
            int nHTotalLen = fs.available();
            HashMap<String, Object> params = null;

            // "SHA" is the standard Java alias for SHA-1, so every digest here is 20 bytes.
            MessageDigest messageDigest = MessageDigest.getInstance("SHA");
            HashMap<String, Object> param = new HashMap<String, Object>();
            ByteUtils.put(param, "request_status", (byte)1);
            ByteUtils.put(param, "content_offset", new byte[4]);    /* 偏移量, 32位 */
            ByteUtils.put(param, "content", BytesUtil.toLengthPrefixedBytes(""));
            PosTransport.setTimeout(timeout);
            // Only a fresh upload (offset 0) sends the start request. It must get result 0 and
            // resp_code "00", or the method returns before any chunk is sent.
            if (offset == 0) {
                Log.i("UpdatePosEx", "createfile-------");
                params = PosTransport.send(context, 266, param);
                if ((ByteUtils.getByte(params, "result")) == 0
                        && ByteUtils.getString(params, "resp_code").equals("00"))
                {
                 }else{
                    listener.SetErrorCode(BluetoothCommEnum.UPDATEERRORCODE.OTHERERROR);
                    Log.i("UpdatePosEx", "通讯失败");
                    return r;
                }
            }
            Log.i("uninpay", "offSet=" + String.valueOf(offset));
            // Moves the stream to the resume point so the first chunk read starts at offset.
            fs.skip((int)offset);
            Log.i("uninpay", "skip-----------");
            boolean bIsFirst = true;

            while ((offset < nHTotalLen)) {
                // A chunk is sent on the first pass, after an accepted chunk (result 0, "00"), or
                // on connectionType 2 after a -104 answer.
                if (bIsFirst || (!bIsFirst  && (ByteUtils.getByte(params, "result")) == 0
                        && ByteUtils.getString(params, "resp_code").equals("00")) //上一包成功
                        || ((ByteUtils.getByte(params, "result")) == -104 && nUpdatePackageVersion == 1))//上一包失败(-104)重发
                {  //首包 或上一包成功
                    if (listener != null) {
                        // Cancellation is checked before each chunk. It sets CANCEL and returns
                        // with r.offset still at its starting value.
                        if (listener.Cancel()) {
                            listener.SetErrorCode(BluetoothCommEnum.UPDATEERRORCODE.CANCEL);
                            return r;
                        }
                        listener.UpdateProcess((int)offset, nHTotalLen);
                    }

                    param.clear();
                    ByteUtils.put(param, "request_status", (byte)2);
                    byte[] intBuff = new byte[4];
                    // The offset is written little-endian, unlike beep's big-endian fields. For
                    // example, 2000 is sent as D0 07 00 00.
                    BytesUtil.writeIntLittleEndian((int)offset, intBuff, 0, 4);
                    Log.i("uninpay", "Int2ToByteLittleEndian=" + String.valueOf((int) offset) + "intBuff" + intBuff);
                    ByteUtils.put(param, "content_offset", intBuff);   /* 偏移量, 32位, UINT32 */
                    byteRead_l = fs.read(buffer1, 0, nIamgeChunkSize);
                    Log.i("uninpay", "actualReadLen=" + String.valueOf(byteRead_l));
                    byte[] sha;
                    // Both branches yield the SHA-1 of just the bytes read. A full chunk digests
                    // the whole buffer, and a short last chunk digests only its first byteRead_l
                    // bytes. digest() also resets the MessageDigest for the next use.
                    if (byteRead_l == nIamgeChunkSize) {
                        sha = messageDigest.digest(buffer1);
                    } else {
                        messageDigest.update(buffer1, 0, byteRead_l);
                        sha = messageDigest.digest();
                        messageDigest.reset();
                    }

                    ByteUtils.put(param, "content", BytesUtil.prefixLengthFixed(buffer1, byteRead_l));
                    Log.i("uninpay1", "blue_comm_prc-----------------------");

                    params = PosTransport.send(context, 266, param);
                    Log.i("uninpay1", "blue_comm_prc1-----------------------");
                    // The resend count is checked after each send. With resendLimit 2, two -104
                    // answers lead to a third send, after which the loop stops with nResult 1
                    // whatever that answer was.
                    if (nUpdatePackageVersion == 1) {
                        Log.i("nReSendCount start", "---------nReSendCount = " + String.valueOf(nReSendCount));
                        if (nReSendCount >= AppConfig.resendLimit) {
                            Log.i("nReSendCount", "over!-----------------------");
                            nResult = 1;
                            break;
                        }

                        if ((ByteUtils.getByte(params, "result")) == -104) {
                            int n = nReSendCount + 1;
                            nReSendCount = n;
                            Log.i("nReSendCount ++", "------nReSendCount ++-------");
                            // Moving the channel also moves the stream's read position, so the
                            // same chunk is read again from offset, which has not advanced.
                            fs.getChannel().position(offset);
                            bIsFirst = false;
                            continue;
                        }
                    }

                    // A chunk the terminal accepts but whose returned checksum differs from the
                    // local SHA-1 stops the upload with nResult 1, over the digest's 20 bytes.
                    if ((ByteUtils.getByte(params, "result")) == 0
                            && BytesUtil.compareBytes(sha, ByteUtils.getBytes(params, "update_checksum"), sha.length) != 0) {
                        Log.i("uninpay1", "shaerror-----------------------");
                        nResult = 1;
                        break;
                    }

                    // Any other nonzero result stops the loop. The closing check below then fails
                    // because the last result is not 0.
                    if ((ByteUtils.getByte(params, "result")) != 0) {
                        Log.i("uninpay", "shaerror1-----------------------------");
                        break;
                    }

                    Log.i("nReSendCount reset", "---------nReSendCount = " + String.valueOf(0));
                    // The resend budget applies per chunk, since it is reset after each accepted
                    // one.
                    nReSendCount = 0;
                    bIsFirst = false;
                }
                else  //上一包失败
                {
                    continue;
                }

                // offset only advances past accepted chunks, so on exit it marks the end of the
                // last chunk the terminal accepted.
                offset += byteRead_l;
                Log.i("uninpay", "offSet1 actualReadLen=" + String.valueOf(offset) + "," + String.valueOf(byteRead_l));
            }
            Log.i("uninpay", "!!!! fileLength=" + String.valueOf(offset) + "," + String.valueOf(nHTotalLen));
            param.clear();
            fs.close();
            // Stored so a caller can retry with this value as offset and continue from the last
            // accepted chunk.
            r.offset = (int)offset;
            // The closing request is sent only if no digest mismatched, the retry limit was not
            // reached and the last answer was
            // result 0 with resp_code "00". Otherwise the listener gets OTHERERROR and r.success
            // stays false.
            if (nResult == 0 && ((byte)ByteUtils.getByte(params, "result")) == 0 && ByteUtils.getString(params, "resp_code").equals("00")) {
                // The whole file is read again in 10240-byte blocks into the MessageDigest, which
                // the per-chunk digest() calls left reset, giving the SHA-1 of the complete image.
                f = new File(filePath);
                fs = new FileInputStream(f);
                byte[] buffer = new byte[10240];


                while ((byteRead = fs.read(buffer, 0, 10240)) != -1) {
                    Log.v("uninpay", String.valueOf(byteRead));
                    messageDigest.update(buffer, 0, byteRead);
                }
                fs.close();
                try {
                    byte[] updateChecksum = messageDigest.digest();

                    String str = BytesUtil.bytesToHexDigits(updateChecksum, updateChecksum.length * 2, 0);
                    Log.i("uninapy", str);
                    ByteUtils.put(param, "request_status", (byte)3);
                    ByteUtils.put(param, "content_offset", new byte[4]);    /* 偏移量, 32位, UINT32 */
                    // request_status 3 with the 20-byte whole-file digest, length-prefixed, asks
                    // the terminal to finish. Success requires result 0 and resp_code "00" on this
                    // last reply.
                    ByteUtils.put(param, "content", BytesUtil.prefixLength(updateChecksum));
                    HashMap<String, Object> params1 = PosTransport.send(context, 266, param);
                    Log.i("uninapy", "update result end " + String.valueOf((byte)ByteUtils.getByte(params1, "result")));
                    r.success = ((byte)ByteUtils.getByte(params1, "result")  == 0 && ByteUtils.getString(params1, "resp_code").equals("00"));

                    Log.i("uninapy", "update result:" + String.valueOf(r.success));
                } catch (Exception e) {
                    e.printStackTrace();
                    r.success= false;
                }

            } else {
                if (listener != null) {
                    listener.SetErrorCode(BluetoothCommEnum.UPDATEERRORCODE.OTHERERROR);
                }
            }
        } catch (FileNotFoundException e) {

            // When a file cannot be opened, a request_status 3 is still sent, carrying the string
            // of twenty '0' characters. The listener then gets FILENOTFOUND.
            HashMap<String, Object> param = new HashMap<String, Object>();

            ByteUtils.put(param, "request_status", (byte)3);
            ByteUtils.put(param, "content_offset", new byte[4]);    /* 偏移量, 32位, UINT32 */
            ByteUtils.put(param, "content", BytesUtil.toLengthPrefixedBytes("00000000000000000000"));
            PosTransport.send(context, 266, param);
            if (listener != null) {
                listener.SetErrorCode(BluetoothCommEnum.UPDATEERRORCODE.FILENOTFOUND);
            }
            r.success = false;
        } catch (Exception ex) {
            ex.printStackTrace();
            r.success = false;
        }

        Log.i("uninpay", "resulth=" + String.valueOf(r.offset));
        return r;
    }

    /**
     * Starts a fresh upload from offset 0 with a timeout of 60.
     */
    public static UpdateResult updatePosDefault(Context context, String filePath, UpdateListener listener) {
        return updatePos(context, filePath, listener, 0, 60);
    }

    /**
     * Connects over the BluetoothService link, where state 1 means connected. It polls once per
     * second for up to timeouts checks, so 30 gives roughly 30 seconds before reporting failure.
     */
    public static ConnectResult connectBluetooth(Context context, String destAddr, int timeouts) {
        boolean bConnected = false;
        ConnectResult r = new ConnectResult();
        BluetoothService bs =  BluetoothService.getInstance(context);
        // An already open link is reported as connected without changing AppConfig.connectionType.
        if (bs.getState() == 1) {
            bConnected = true;
        } else {
            // Marks the classic link as active, which disconnectPos, isPosConnected and updatePos
            // read later.
            AppConfig.connectionType = 1;
            int timeout = 0;
            BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
            // enable() only starts turning the adapter on. The polling loop below is what waits
            // for the link.
            if (!mAdapter.isEnabled()) {
                mAdapter.enable();
            }
            bs.setAddress(destAddr);
            bs.connect2();
            while (timeout < timeouts) {
                if (bs.getState() == 1) {
                    break;
                }
                BytesUtil.sleepQuietly(1000);
                timeout++;
            }

            Log.i("uninpay", "connect blue state: " + String.valueOf(bs.getState()));
            // The state is read once more after the loop, so a connection made during the last
            // sleep still counts.
            bConnected = bs.getState() == 1;
        }
        r.connected = bConnected;
        return r;
    }

    /**
     * Uses a 30-check wait.
     */
    public static ConnectResult connectBluetoothDefault(Context context, String destAddr) {
        return connectBluetooth(context, destAddr, 30);
    }

    /**
     * Returns 1 when the device reports the Bluetooth LE system feature and 0 otherwise.
     */
    private static int isBluetoothLeSupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) ? 1 : 0;
    }

    /**
     * Picks the link from the device name. A name starting with AppConfig.devicePrefix uses the
     * BluetoothService link (type 1). Any other name uses the QppConnection BLE link (type 2) when
     * LE is supported, and fails otherwise. It then connects and waits up to 30 one-second checks.
     */
    public static ConnectResult connectPos(Context context, String destAddr, String name) {
        boolean bConnected = false;

        ConnectResult r = new ConnectResult();
        BluetoothService blueInstance = BluetoothService.getInstance(context);

        QppConnection qppInstance = QppConnection.getInstance(context);
        // An empty or null address or name fails at once, without touching the adapter or
        // connectionType.
        if (destAddr != null && destAddr.length() > 0 && name != null && name.length() > 0) {
            int nIsBLE = (1 == isBluetoothLeSupported(context)) ? 1 : 0;
            if (name.startsWith(AppConfig.devicePrefix)) {
                AppConfig.connectionType = 1;
            } else if (nIsBLE == 1) {
                AppConfig.connectionType = 2;
            } else {
                r.connected = false;
                return r;
            }

            // If the chosen link is already up, it returns connected without reconnecting.
            if (AppConfig.connectionType == 1) {
                if (blueInstance.getState() == 1) {
                    r.connected = true;
                    return r;
                }
            } else {
                if (QppConnection.connected) {
                    r.connected = true;
                    return r;
                }
            }

            // The adapter is only enabled here. Waiting for the link is left to the loops below.
            BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
            if (!mAdapter.isEnabled()) {
                mAdapter.enable();
            }

            Log.i("connectPosEx", "Build.VERSION.SDK_INT : " + String.valueOf(Build.VERSION.SDK_INT));

            int timeout = 0;
            if (AppConfig.connectionType == 1) { //蓝牙2.0
                blueInstance.setAddress(destAddr);
                blueInstance.connect2();
                // The wait is fixed at 30 checks here, unlike connectBluetooth's caller-supplied
                // count.
                while (timeout < 30) {
                    if (blueInstance.getState() == 1) {
                        break;
                    }
                    BytesUtil.sleepQuietly(1000);
                    timeout++;
                }

                Log.i("uninpay", "connect blue state: " + String.valueOf(blueInstance.getState()));
                bConnected = (blueInstance.getState() == 1);
                r.connected = bConnected;
            } else {/* ble connect */
                qppInstance.setTargetAddress(destAddr);
                qppInstance.startConnectThread();
                while (timeout < 30) {
                    if (QppConnection.connected) {
                        break;
                    }
                    BytesUtil.sleepQuietly(1000);
                    timeout++;
                }
                // After the BLE loop an extra 1.5 s pause runs before the static connected flag is
                // read, even when the flag was already set.
                BytesUtil.sleepQuietly(1500);
                Log.i("connectGatt", "3333333333.........fdafdaf.....qppActivity.mConnected = " + String.valueOf(QppConnection.connected));
                r.connected = QppConnection.connected;
            }
        } else {
            r.connected = false;
        }
        return r;
    }

    /**
     * Searches the bonded devices for the first one whose name equals name, with a case-sensitive
     * compare. It connects to that device through connectBluetooth, or reports not connected when
     * none matches.
     */
    public static ConnectResult connectPosByName(Context context, String name, int timeout) {
        BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> pairedDevices = mAdapter.getBondedDevices();
        Log.i("connectPosByName:","pairedDevices.size()" + String.valueOf(pairedDevices.size()));
        for (BluetoothDevice device : pairedDevices) {
            Log.i("connectPosByName:"," name0"+ device.getName() + "  " + name);
            if(device.getName().equals(name)) {
                Log.i("connectPosByName:"," name" + device.getName());
                return connectBluetooth(context, device.getAddress(), timeout);
            }
        }
        Log.i("connectPosByName:"," name=-1");
        ConnectResult r = new ConnectResult();
        r.connected = false;
        return r;
    }

    /**
     * Like connectPosByName, but when no bonded device matches, or none are bonded, it opens the
     * system Bluetooth settings screen and returns not connected without waiting.
     */
    public static ConnectResult connectPosByNameOrSettings(Context context, String name, int timeout) {
        BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> pairedDevices = mAdapter.getBondedDevices();
        Log.i("connectPosByName:","pairedDevices.size()" + String.valueOf(pairedDevices.size()));

        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                Log.i("connectPosByName:"," name0"+ device.getName() + "  " + name);
                if(device.getName().equals(name)) {
                    Log.i("connectPosByName:"," name" + device.getName());
                    return connectBluetooth(context, device.getAddress(), timeout);
                }
            }
            Intent intent = new Intent();
            // FLAG_ACTIVITY_NEW_TASK is required by Android when starting an activity from a
            // Context that is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction("android.settings.BLUETOOTH_SETTINGS");
            context.startActivity(intent);

            Log.i("connectPosByName:"," name=-1");

        } else {
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction("android.settings.BLUETOOTH_SETTINGS");
            context.startActivity(intent);
        }
        ConnectResult r = new ConnectResult();
        r.connected = false;
        return r;
    }

    /**
     * Same search as connectPosByNameOrSettings, but connects through connectPos, so the matched
     * name also decides between the classic and BLE links.
     */
    public static ConnectResult connectPosByNameWithDevice(Context context, String name) {
        BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> pairedDevices = mAdapter.getBondedDevices();
        Log.i("connectPosByName:","pairedDevices.size()" + String.valueOf(pairedDevices.size()));
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                Log.i("connectPosByName:", " name0" + device.getName() + "  " + name);
                if (device.getName().equals(name)) {
                    Log.i("connectPosByName:", " name" + device.getName());
                    return connectPos(context, device.getAddress(), device.getName());
                }
            }
            Intent intent  =  new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction("android.settings.BLUETOOTH_SETTINGS");
            context.startActivity(intent);
            Log.i("connectPosByName:", " name=-1");
        } else {
            Intent intent  =  new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction("android.settings.BLUETOOTH_SETTINGS");
            context.startActivity(intent);
        }
        ConnectResult r = new ConnectResult();
        r.connected = false;
        return r;
    }

    /**
     * For connectType 1, disconnects only when the state is 1; for 2, closes a connected BLE link.
     */
    public static void disconnectPos(Context context) {
        BluetoothService bs;
        if (AppConfig.connectionType == 1) {
            bs = BluetoothService.getInstance(context);
            if (bs.getState() == 1) {
                bs.disconnect2();
            }
        } else if (AppConfig.connectionType == 2) {
            if (QppConnection.connected) {
                QppConnection.getInstance(context).disconnect();
            }
        }
    }

    /**
     * Checks only the link selected by AppConfig.connectionType. Any other value reports false.
     */
    public static boolean isPosConnected(Context context) {
        BluetoothService bs;
        boolean  posConnected = false;
        if (AppConfig.connectionType == 1) {
            bs = BluetoothService.getInstance(context);
            Log.i("uninpay", "posConnected1: " + String.valueOf(bs.getState()));
            posConnected = (bs.getState() == 1);
        } else if (AppConfig.connectionType == 2) {
            // Obtains the QppConnection instance before reading its static connected flag.
            QppConnection.getInstance(context);
            posConnected = QppConnection.connected;
        }
        return posConnected;
    }

    /**
     * Builds a new SdkManager on each call and asks it to cancel.
     */
    public static void clearCacheData(Context context) {
        SdkManager sdkMgr = new SdkManager(context);
        sdkMgr.cancel();
    }

    /**
     * Returns whatever a new SdkManager reports from getVersion.
     */
    public static String getCacheInfo(Context context) {
        String  version = "";
        SdkManager sdkMgr = new SdkManager(context);
        version = sdkMgr.getVersion();
        return version;
    }
}
