/*
 * Drives a card reader attached through the phone's audio link. Each public command method
 * configures and connects the shared CSwiperAudioLink, sends a frame built by CommandBuilder,
 * waits for the reply and turns it into a CommandResponse. Replies pass through parseResponse,
 * which splits the common header (command code, two-byte frame type, result code, length-prefixed
 * payload, optional trailing MAC). A command-specific extractor then copies card number, track
 * data, PIN block, PSAM number, terminal serial or MAC out of the payload, and several commands
 * first wait for an acknowledgement frame through sendAndWait. The singleton shares mutable state
 * across calls: the last response, the optional session key that signs outgoing and checks
 * incoming frames, the per-phone audio settings, and static buffers that splitAndEncode fills and
 * sendSplitCommand then reads.
 */
package com.elvotro.protol.android;

import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.util.Log;

import com.elvotro.android.config.ByteUtils;
import com.elvotro.android.config.ConfigStore;
import com.elvotro.android.config.Logger2;
import com.elvotro.android.exception.DeviceException2;
import com.elvotro.android.fsk.ByteUtil;
import com.elvotro.android.parameters.AudioSettings;
import com.elvotro.android.parameters.PhoneDbHelper;
import com.elvotro.android.parameters.ShortAudioSettings;
import com.elvotro.cswiper4.CSwiperAudioLink;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CardReaderProtocol {
    /**
     * First packed segment built by splitAndEncode: a count byte followed by the encoded messages
     * that fit under the 400-byte mark. sendSplitCommand reads it afterwards, so the two calls
     * must run back to back with no other split in between.
     */
    private static byte[] packedSegmentA;
    /**
     * Second packed segment, built only when the encoded messages cross the 400-byte mark; its
     * first byte is the number of messages it carries.
     */
    private static byte[] packedSegmentB;
    /**
     * Set by splitAndEncode to the running encoded total divided by 400 after the last message: 0
     * means one segment, 1 means two. sendSplitCommand branches on it.
     */
    private static int segmentLevel;
    /**
     * Caller's flag, copied by splitAndEncode so that sendSplitCommand can pass it into every
     * exchangeCommand frame.
     */
    private static int commandFlag;

    private static final int MAX_RETRIES = 5;
    /**
     * Single shared object, created by getInstance and cleared by release.
     */
    private static CardReaderProtocol instance;
    private Context context;
    Logger2 log;
    /**
     * Starts at 0 and is reset to 0 by release. detectDevice waits for it to leave 0 and then
     * compares it with STATE_UNPLUGGED and STATE_READY.
     */
    int deviceState;
    CSwiperAudioLink reader;
    /**
     * Last frame returned by receiveData; every receive overwrites it, including with null.
     */
    private byte[] receivedBytes;
    /**
     * Receives progress and error callbacks. It is fixed by the first getInstance call and stays
     * in place until release.
     */
    ReaderListener listener;

    private boolean detectEnabled;
    private String sdkVersion;
    private HeadsetPlugReceiver headsetReceiver;

    /**
     * Builds every outgoing frame except the preset static command arrays.
     */
    private CommandBuilder commandBuilder;
    /**
     * Parses replies for the IC-card commands (runIcTransaction, sendIcParamsDownload,
     * writeIcCard) in place of parseResponse.
     */
    FrameParser responseParser;
    private AudioManager audioManager;
    /**
     * Audio parameters pushed to the reader on every prepareDevice. When its lastReading value is
     * "0", reader.transceiver is also enabled and disabled explicitly around sends and receives.
     */
    private ShortAudioSettings phoneParams;
    /**
     * Row loaded from PhoneDbHelper for this device model, or null when no row matched.
     * applyAudioSettings reads the volume percentage and the volume flags from it.
     */
    private AudioSettings storedParams;
    PhoneDbHelper dataStore;

    /**
     * Device states that detectDevice compares against deviceState; the initial value 0 has no
     * named constant.
     */
    static int STATE_UNPLUGGED = 1;
    private static int STATE_CONNECTING = 2;
    private static int STATE_DETECTING = 3;
    static int STATE_READY = 4;

    /**
     * Milliseconds to wait for short replies and acknowledgements. It is also the connect timeout
     * passed to reader.connect.
     */
    private static int RECEIVE_TIMEOUT = 5000;

    /**
     * Result codes the phone side writes into CommandResponse.resultCode, as opposed to the codes
     * the device sends in byte 5 of its frame. parseResponse adds -2 for a MAC mismatch.
     */
    private static byte RESULT_TIMEOUT = 1;
    private static byte RESULT_CHECKSUM_ERROR = -1;
    private static byte RESULT_USER_CANCEL = 10;
    private static byte RESULT_PARAM_ERROR = -9;

    /**
     * Outcomes of receiveAck. ACK_OK means the frame's result byte was -128, and ACK_ERROR means
     * no frame or any other result byte. ACK_CANCELLED and ACK_TIMEOUT stand for the two exception
     * types.
     */
    static int ACK_ERROR = 2;
    private static int ACK_OK = 1;
    private static int ACK_CANCELLED = 3;
    private static int ACK_TIMEOUT = 4;

    /**
     * Shared result of the most recent command. Most command methods replace it with a new object,
     * and the peek and last methods just return it.
     */
    public CommandResponse response;
    /**
     * When non-null, sendRaw appends a MAC computed with this key to every outgoing frame, and
     * parseResponse checks the trailing 4-byte MAC of every reply. When null, neither happens.
     */
    public byte[] sessionKey;

    /**
     * Sets up the object in a fixed order. It registers the headset receiver, looks up the audio
     * row for this model (seeding an empty table first), and fills phoneParams from that row or
     * from built-in defaults. Only then does it adjust the system audio, because
     * applyAudioSettings reads storedParams.
     */
    private CardReaderProtocol(Context ctx, ReaderListener readerListener) {
        this.sessionKey = null;
        this.log = Logger2.getLogger(CardReaderProtocol.class);
        this.deviceState = 0;
        this.reader = CSwiperAudioLink.getInstance();
        this.receivedBytes = null;
        this.detectEnabled = false;
        this.sdkVersion = "sdk ver 3.11";
        this.commandBuilder = new CommandBuilder();
        this.context = ctx;
        this.listener = readerListener;
        this.log.info("SDK ver: " + this.sdkVersion);
        this.registerHeadsetReceiver();
        this.dataStore = PhoneDbHelper.getInstance(this.context);
        this.storedParams = this.loadPhoneParams(CSwiperAudioLink.getDeviceName());
        // Copies the stored row field by field into the lighter settings object that
        // reader.configureAudio takes; decodeParam is carried over as extraValue.
        if (this.storedParams != null) {
            this.phoneParams = new ShortAudioSettings();
            this.phoneParams.setHeadLength(this.storedParams.getHeadLength());
            this.phoneParams.setInSampleFreq(this.storedParams.getInSampleFreq());
            this.phoneParams.setSoundEffect(this.storedParams.getSoundEffect());
            this.phoneParams.setLastReading(this.storedParams.getLastReading());
            this.phoneParams.setModelNumber(this.storedParams.getModelNumber());
            this.phoneParams.setOsName(this.storedParams.getModelNumber());
            this.phoneParams.setOutSampleFreq(this.storedParams.getOutSampleFreq());
            this.phoneParams.setPausesType(this.storedParams.getPausesType());
            this.phoneParams.setSendSpeed(this.storedParams.getSendSpeed());
            this.phoneParams.setExtraValue(this.storedParams.getDecodeParam());
            this.phoneParams.setPlayTime(this.storedParams.getPlayTime());
            this.phoneParams.setStreamVolumeFlags(this.storedParams.getStreamVolumeFlags());
        }
        // No stored row for this model, so fixed defaults are used. lastReading "0" turns on the
        // explicit transceiver enable/disable around every exchange.
        if (this.phoneParams == null) {
            this.phoneParams = new ShortAudioSettings();
            this.log.info("null");
            this.phoneParams.setHeadLength(new StringBuilder().append(500).toString());
            this.phoneParams.setInSampleFreq(new StringBuilder().append(8000).toString());
            this.phoneParams.setSoundEffect(new StringBuilder().append(0).toString());
            this.phoneParams.setLastReading(new StringBuilder().append(0).toString());
            this.phoneParams.setModelNumber("unknow");
            this.phoneParams.setOsName("unknow");
            this.phoneParams.setOutSampleFreq(new StringBuilder().append(8000).toString());
            this.phoneParams.setPausesType(new StringBuilder().append(1).toString());
            this.phoneParams.setSendSpeed(new StringBuilder().append(1).toString());
            this.phoneParams.setExtraValue(new StringBuilder().append(1).toString());
            this.phoneParams.setPlayTime(new StringBuilder().append(0).toString());
            this.phoneParams.setStreamVolumeFlags(new StringBuilder().append(4).toString());
        }
        // Saves the current ringer mode and music volume before changing them, so that release can
        // put them back.
        this.applyAudioSettings();
        this.responseParser = new FrameParser(null);
    }

    /**
     * Sends one frame of a one- or two-part upload built by buildFrame0x0B and waits for the
     * answer, with no separate acknowledgement step. The wait is the device timeout plus 3
     * seconds, so timeoutSec 30 waits 33000 ms. A null frame counts as a missing-frame error,
     * DeviceException2 as user cancel and any other IOException as a timeout. Both exception paths
     * disable the transceiver explicitly.
     */
    private CommandResponse exchangeCommand(int rounds, int phase, int flags, byte[] payload, int timeoutSec) {
        this.prepareDevice();
        byte[] frame = this.commandBuilder.buildFrame0x0B(rounds, phase, flags, payload);
        this.sendRaw(frame);
        this.response = new CommandResponse();
        timeoutSec = (timeoutSec + 3) * 1000;
        try {
            byte[] recv = this.receiveData(timeoutSec);
            // With lastReading "0", the transceiver is switched off as soon as the reply is in,
            // before parsing starts.
            if(this.phoneParams.getLastReading().equals(new StringBuilder().append(0).toString())) {
                this.log.info("非5800");
                this.reader.transceiver.setEnabled(false);
            }
            if(recv != null) {
                this.parseResponse(recv, this.response);
            } else {
                this.handleChecksumError(this.response);
            }
        }
        catch(DeviceException2 de2) {
            this.reader.transceiver.setEnabled(false);
            this.handleUserCancel(this.response);
        }
        catch(IOException ie) {
            this.reader.transceiver.setEnabled(false);
            this.handleTimeout(this.response);
        }
        return this.response;
    }

    /**
     * Returns the shared object, creating it on first use. Later calls ignore both arguments, so
     * the first caller's context and listener stay in effect until release clears the object.
     */
    public static CardReaderProtocol getInstance(Context ctx, ReaderListener listener) {
        if(CardReaderProtocol.instance == null) {
            CardReaderProtocol.instance = new CardReaderProtocol(ctx, listener);
            Log.i("Temp", "次初始化了。。。。。。。。。。。。。");
        } else {
            Log.i("Temp", "未再次初始化");
        }
        return CardReaderProtocol.instance;
    }

    /**
     * Routes a reply to the extractor that matches its two frame-type bytes, as listed in
     * FrameConstants. A reply without a payload, or with a type not listed, keeps only what
     * parseResponse filled in. The type argument is handed on as the mode for parseCardFields and
     * parseCardBlocks.
     */
    private void dispatchResponse(int type, CommandResponse resp) {
        byte[] code = resp.frameType;
        if(resp.payload != null) {
            if(Arrays.equals(code, FrameConstants.frameHeader)) {
                this.storeTerminalInfo(resp);
            }else if(Arrays.equals(code, FrameConstants.frameType1)) {
                this.storeRandom(resp.payload, resp);
            }else if(Arrays.equals(code, FrameConstants.frameType5)) {
                this.storePin(resp.payload, resp);
            }else if(Arrays.equals(code, FrameConstants.frameType6)) {
                this.storeMac(resp);
            }else if(Arrays.equals(code, FrameConstants.frameType7)) {
                this.storeCipherAndPan(resp.payload, resp);
            }else if(Arrays.equals(code, FrameConstants.frameType8)) {
                this.parseCardFields(type, resp.payload, resp);
            }else if(Arrays.equals(code, FrameConstants.frameTypeNeg128)) {
                this.storePsamAndTerminal(resp);
            }else if(Arrays.equals(code, FrameConstants.frameTypeNeg120)) {
                this.parseCardFields(type, resp.payload, resp);
            }else if(Arrays.equals(code, FrameConstants.frameType18)) {
                this.parseVendorInfo(resp.payload, resp);
            }else if(Arrays.equals(code, FrameConstants.frameTypeNeg109)) {
                this.parseCardBlocks(type, resp.payload, resp);
            }else if(Arrays.equals(code, FrameConstants.frameThreeHeader)) {
                this.storeCardNo(resp);
            }else if(Arrays.equals(code, FrameConstants.frameType3Sub1)) {
                this.parseTracks(resp.payload, resp);
            }
        }
    }

    /**
     * Walks a payload laid out as [card number] track cipher [PIN] PSAM serial MAC. The card
     * number appears only in modes 2 and 3, and the PIN only when mode is not 0. Each step returns
     * silently when a length would run past the array, leaving earlier fields set. Example, mode 1
     * with 59 bytes and a track length byte of 24: the cipher is bytes 1..24, the PIN takes
     * 59-25-26 = 8 bytes at 25..32, PSAM is 33..40, serial 41..50 and MAC 51..58.
     */
    private void parseCardFields(int mode, byte[] data, CommandResponse resp) {
        // Starts at 1 so that, in modes 2 and 3, a zero card-number length still skips its own
        // length byte.
        int offset = 1;
        if(data != null) {
            int length = data.length;
            // Other modes have no card-number prefix, so the track length is the very first byte.
            if(mode != 2 && mode != 3) {
                offset = 0;
            } else {
                int cardNoLen = ByteUtil.toUnsignedInt(data[0]);
                if(cardNoLen + 1 > length) {
                    return;
                }
                if(cardNoLen != 0) {
                    resp.cardNumber = new byte[cardNoLen];
                    System.arraycopy(data, 1, resp.cardNumber, 0, cardNoLen);
                    offset = cardNoLen + 1;
                    this.log.info("输入卡号：" + ByteUtil.toHexString(resp.cardNumber, 0, cardNoLen));
                }
            }

            // The track cipher is length-prefixed. toUnsignedInt reads the length byte as 0..255,
            // so lengths above 127 do not turn negative.
            int trackLen = ByteUtil.toUnsignedInt(data[offset]);
            ++offset;
            if(offset + trackLen > length) {
                return;
            }

            if(trackLen != 0) {
                resp.trackCipher = new byte[trackLen];
                System.arraycopy(data, offset, resp.trackCipher, 0, trackLen);
                offset += trackLen;
                this.log.info("磁道密文：" + ByteUtil.toHexString(resp.trackCipher, 0, trackLen));
            }

            if(mode != 0) {
                // the PIN block fills what is left before the 26 trailing bytes
                int pinLen = length - offset - 26;
                // pinLen is zero or negative when 26 bytes or fewer remain. In that case no PIN is
                // stored and parsing moves straight on to the trailing fields.
                if(offset + pinLen > length) {
                    return;
                }

                if(pinLen > 0) {
                    resp.pin = new byte[pinLen];
                    System.arraycopy(data, offset, resp.pin, 0, pinLen);
                    offset += pinLen;
                    this.log.info("密码：***");
                }
            }

            // The trailing 26 bytes are 8 PSAM, 10 terminal serial and 8 MAC. Each is taken only
            // when enough bytes remain, so a short payload fills just the leading ones.
            if(offset + 8 <= length) {
                resp.psamNumber = new byte[8];
                System.arraycopy(data, offset, resp.psamNumber, 0, 8);
                offset += 8;
                this.log.info("PSAM卡号：" + ByteUtil.toHexString(resp.psamNumber, 0, 8));
                if(offset + 10 <= length) {
                    resp.terminalSerial = new byte[10];
                    System.arraycopy(data, offset, resp.terminalSerial, 0, 10);
                    offset += 10;
                    this.log.info("终端序列号：" + ByteUtil.toHexString(resp.terminalSerial, 0, 10));
                    if(offset + 8 <= length) {
                        resp.mac = new byte[8];
                        System.arraycopy(data, offset, resp.mac, 0, 8);
                        this.log.info("MAC：" + ByteUtil.toHexString(resp.mac, 0, 8));
                    }
                }
            }
        }
    }

    /**
     * Records the phone-side code used when receiveData returned no frame and tells the listener.
     * A null response is ignored.
     */
    private void handleChecksumError(CommandResponse resp) {
        if(resp != null) {
            resp.resultCode = CardReaderProtocol.RESULT_CHECKSUM_ERROR;
            this.listener.onChecksumError();
            this.log.info("返回结果" + ByteUtil.byteToHex(resp.resultCode));
            this.log.debug("校验和错误");
        }
    }

    /**
     * Splits a pass-through payload into its first byte (rawFlag) and the remaining bytes
     * (rawData); the payload must hold at least one byte.
     */
    private void storeRawData(byte[] data, CommandResponse resp) {
        this.log.info("data" + ByteUtil.toHexString(data, 0, data.length));
        resp.rawFlag = data[0];
        resp.rawData = new byte[data.length - 1];
        System.arraycopy(data, 1, resp.rawData, 0, data.length - 1);
    }

    // Packs the encoded messages into one or two segments of up to 400 bytes each.
    private static boolean splitAndEncode(int flag, String[] messages) {
        // Returns true only when everything fits: at most one segment boundary, and a second
        // segment whose size plus its count byte stays within 400. Example with encoded lengths
        // 150, 200 and 100: totals 150 and 350 stay at level 0, giving firstLength 350 and
        // firstLastIndex 1. Total 450 gives level 1, secondCount 1 and secondLength 100. That
        // yields a 351-byte segment A starting with 2 and a 101-byte segment B starting with 1. A
        // running total of 800 or more returns false at once.
        boolean result = false;
        CardReaderProtocol.commandFlag = flag;
        byte[][] encoded = new byte[messages.length][];
        // All messages are encoded before grouping, so the sizes below are encoded sizes, which
        // equal the GB2312 byte lengths.
        for(int index = 0; index < messages.length; ++index) {
            encoded[index] = new byte[messages[index].length()];
            encoded[index] = CardReaderProtocol.encodeMessage(messages[index]);
        }

        int secondLength = 0;
        int firstLength = 0;
        int secondCount = 0;
        int firstLastIndex = -1;
        int total = 0;
        // Running totals only grow, so once a message crosses the 400-byte mark every later
        // message lands in the second segment. The level left after the last message decides how
        // many segments are built.
        for(int index = 0; index < messages.length; ++index) {
            total += encoded[index].length;
            CardReaderProtocol.segmentLevel = total / 400;
            switch(CardReaderProtocol.segmentLevel) {
                case 0: {
                    firstLength = total;
                    firstLastIndex = index;
                    break;
                }
                case 1: {
                    // Counts the messages after the last one that fit in the first segment. It is
                    // recomputed on each level-1 message, so it ends as the size of the second
                    // group.
                    secondCount = index - firstLastIndex;
                    secondLength = total - firstLength;
                    break;
                }
                default: {
                    return result;
                }
            }
        }

        int offsetB = 1;
        int offsetA = 1;
        for(int segment = 0; segment <= CardReaderProtocol.segmentLevel; ++segment) {
            if(segment == 0) {
                CardReaderProtocol.packedSegmentA = new byte[firstLength + 1];
                // Count byte: the number of messages in this segment, followed by their encoded
                // bytes back to back.
                CardReaderProtocol.packedSegmentA[0] = ((byte)(firstLastIndex + 1));
                for(int index = 0; index <= firstLastIndex; ++index) {
                    System.arraycopy(encoded[index], 0, CardReaderProtocol.packedSegmentA, offsetA, encoded[index].length);
                    offsetA += encoded[index].length;
                }
            }
            else {
                CardReaderProtocol.packedSegmentB = new byte[secondLength + 1];
                CardReaderProtocol.packedSegmentB[0] = ((byte)secondCount);
                for(int index = firstLastIndex + 1; index <= secondCount + firstLastIndex; ++index) {
                    System.arraycopy(encoded[index], 0, CardReaderProtocol.packedSegmentB, offsetB, encoded[index].length);
                    offsetB += encoded[index].length;
                }
            }
        }

        // Covers the case where the first message alone passes 400 bytes. firstLength then stays 0
        // and segment B holds everything: a single 450-byte message gives 451 here and is
        // rejected.
        if(secondLength + 1 > 400) {
            return result;
        }

        result = true;
        return result;
    }

    /**
     * Converts a message to GB2312 bytes and rewrites its first two bytes. Byte 0 becomes the
     * first byte shifted left four bits, combined with the low four bits of the second byte. Byte
     * 1 becomes the count of bytes that follow. The result keeps the GB2312 length, and the
     * message must yield at least two bytes. Example: "12AB" is 0x31 0x32 0x41 0x42 and becomes
     * 0x12 0x02 0x41 0x42.
     */
    public static byte[] encodeMessage(String message) {
        byte[] raw = null;
        try { raw = message.getBytes("GB2312"); }catch(UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        byte[] encoded = new byte[raw.length];
        encoded[0] = ((byte)(raw[0] << 4 | raw[1] & 15));
        encoded[1] = ((byte)(raw.length - 2));
        System.arraycopy(raw, 2, encoded, 2, raw.length - 2);
        return encoded;
    }

    /**
     * Looks up the audio-settings row for a model name. If the table is completely empty, it first
     * seeds it with insertDefaults so the lookup has data to match. Returns the first match, or
     * null when none matches.
     */
    private AudioSettings loadPhoneParams(String modelNumber) {
        AudioSettings audioSettings = null;
        Map<String, String> conditions = new HashMap<String, String>();
        conditions.put("modelnumber=", modelNumber);

        this.log.info("手机型号:" + modelNumber);
        this.dataStore = PhoneDbHelper.getInstance(this.context);
        List<AudioSettings> allSettings = this.dataStore.query((Map<String, String>) null);

        this.log.info("数据库总记录数" + allSettings.size());
        if(allSettings.size() == 0) {
            this.dataStore.insertDefaults();
        }

        List<AudioSettings> matched = this.dataStore.query(conditions);
        if(matched != null && matched.size() > 0) {
            audioSettings = matched.get(0);
        }

        return audioSettings;
    }

    // flags bit 0x08: encrypted card number present; bit 0x20: plain track data instead of track cipher
    private void parseCardBlocks(int mode, byte[] data, CommandResponse resp) {
        // Unlike parseCardFields, every field here has its own length byte, and a leading flags
        // byte decides which optional blocks appear. The order is flags, [card number in modes 2
        // and 3], [card-number cipher], plain tracks or track cipher, [PIN when mode is not 0],
        // then PSAM, serial and MAC while bytes remain. Example, mode 0, bytes 00 03 a b c 02 p p:
        // the track cipher is abc and the PSAM is pp.
        int offset = 1;
        if(data != null) {
            int length = data.length;
            byte flags = data[0];
            // In modes 2 and 3 the card number follows the flags byte. A zero length still skips
            // its own length byte, so offset becomes 2.
            if(mode == 2 || mode == 3) {
                int cardNoLen = ByteUtil.toUnsignedInt(data[1]);
                if(cardNoLen + 2 > length) {
                    return;
                }

                if(cardNoLen != 0) {
                    resp.cardNumber = new byte[cardNoLen];
                    System.arraycopy(data, 2, resp.cardNumber, 0, cardNoLen);
                    offset = cardNoLen + 2;
                    this.log.info("输入卡号：" + ByteUtil.toHexString(resp.cardNumber, 0, cardNoLen));
                }
                else {
                    offset = 2;
                }
            }

            if((flags & 8) == 8) {
                int fieldLen = ByteUtil.toUnsignedInt(data[offset]);
                ++offset;
                if(offset + fieldLen > length) {
                    return;
                }

                if(fieldLen != 0) {
                    resp.cardNumberCipher = new byte[fieldLen];
                    System.arraycopy(data, offset, resp.cardNumberCipher, 0, fieldLen);
                    offset += fieldLen;
                    this.log.info("卡号密文：" + ByteUtil.toHexString(resp.cardNumberCipher, 0, fieldLen));
                }
            }

            // Exactly one track block is read: plain track data split by parseTracksTwo when the
            // bit is set, the encrypted block otherwise.
            if((flags & 0x20) == 32) {
                int fieldLen = ByteUtil.toUnsignedInt(data[offset]);
                ++offset;
                if(offset + fieldLen > length) {
                    return;
                }

                if(fieldLen != 0) {
                    byte[] tracks = new byte[fieldLen];
                    System.arraycopy(data, offset, tracks, 0, fieldLen);
                    offset += fieldLen;
                    this.parseTracksTwo(tracks, resp);
                }
            }
            else {
                int fieldLen = ByteUtil.toUnsignedInt(data[offset]);
                ++offset;
                if(offset + fieldLen > length) {
                    return;
                }

                if(fieldLen != 0) {
                    resp.trackCipher = new byte[fieldLen];
                    System.arraycopy(data, offset, resp.trackCipher, 0, fieldLen);
                    offset += fieldLen;
                    this.log.info("磁道密文：" + ByteUtil.toHexString(resp.trackCipher, 0, fieldLen));
                }
            }

            // The PIN block is length-prefixed here, so mode 0 simply has no such field.
            if(mode != 0) {
                int fieldLen = ByteUtil.toUnsignedInt(data[offset]);
                ++offset;
                if(offset + fieldLen > length) {
                    return;
                }

                if(fieldLen != 0) {
                    resp.pin = new byte[fieldLen];
                    System.arraycopy(data, offset, resp.pin, 0, fieldLen);
                    offset += fieldLen;
                    this.log.info("密码：***");
                }
            }

            // PSAM number and terminal serial are optional; each is read only if bytes remain
            // after the previous field.
            if(data.length > offset) {
                int fieldLen = ByteUtil.toUnsignedInt(data[offset]);
                ++offset;
                if(offset + fieldLen > length) {
                    return;
                }

                if(fieldLen != 0) {
                    resp.psamNumber = new byte[fieldLen];
                    System.arraycopy(data, offset, resp.psamNumber, 0, fieldLen);
                    offset += fieldLen;
                    this.log.info("PSAM卡号：" + ByteUtil.toHexString(resp.psamNumber, 0, fieldLen));
                }
            }

            if(data.length > offset) {
                int fieldLen = ByteUtil.toUnsignedInt(data[offset]);
                ++offset;
                if(offset + fieldLen > length) {
                    return;
                }

                if(fieldLen != 0) {
                    resp.terminalSerial = new byte[fieldLen];
                    System.arraycopy(data, offset, resp.terminalSerial, 0, fieldLen);
                    offset += fieldLen;
                    this.log.info("终端序列号：" + ByteUtil.toHexString(resp.terminalSerial, 0, fieldLen));
                }
            }

            if(data.length > offset) {
                int fieldLen = ByteUtil.toUnsignedInt(data[offset]);
                ++offset;
                // The MAC is stored only if it ends exactly at the end of the payload; any shorter
                // or longer remainder leaves mac unset without error.
                if(offset + fieldLen == length && fieldLen != 0) {
                    resp.mac = new byte[fieldLen];
                    System.arraycopy(data, offset, resp.mac, 0, fieldLen);
                    this.log.info("MAC：" + ByteUtil.toHexString(resp.mac, 0, fieldLen));
                }
            }
        }
    }

    /**
     * Records RESULT_TIMEOUT and notifies the listener. It is called for an IOException during a
     * receive and, in the IC and text commands, also when no frame arrived.
     */
    private void handleTimeout(CommandResponse resp) {
        if(resp != null) {
            resp.resultCode = CardReaderProtocol.RESULT_TIMEOUT;
            this.listener.onTimeout();
            this.log.info("返回结果" + ByteUtil.byteToHex(resp.resultCode));
            this.log.debug("命令处理超时");
        }
    }

    /**
     * Writes a frame to the reader, first enabling the transceiver when lastReading is "0". With a
     * session key, a MAC is appended before sending. If appending fails, onKeyError fires and
     * nothing is sent, yet the callers still go on to wait for a reply.
     */
    private void sendRaw(byte[] packet) {
        if(this.phoneParams.getLastReading().equals(new StringBuilder().append(0).toString())) {
            this.log.info("command: " + this.reader);
            this.log.info("command.in: " + this.reader.transceiver);
            if(this.reader.transceiver != null) {
                this.reader.transceiver.setEnabled(true);
            }
        }
        if(this.sessionKey != null) {
            try { this.reader.sendData(CryptoUtil.appendMac(packet, this.sessionKey)); }catch(Exception e) {
                this.listener.onKeyError();
                this.log.debug("input key error");
            }
        }
        else {
            this.reader.sendData(packet);
        }
    }

    /**
     * Splits a reply at fixed offsets: byte 2 is the command code, bytes 3..4 the frame type, byte
     * 5 the result code, bytes 6..7 the payload length, and the payload starts at byte 8. The
     * result code is replaced by -2 when the MAC check fails, except for frames whose type bytes
     * are 02 00.
     */
    private void parseResponse(byte[] data, CommandResponse resp) {
        resp.frameFlag = this.getCommandCode(data);
        resp.frameType = this.extractCode(data);
        resp.resultCode = this.getResultCode(data);
        resp.payload = this.extractData(data);
        resp.checkValue = this.extractCheckValue(data);
        String typeHex = ByteUtils.toHexString(resp.frameType);
        if(!this.verifyMac(data, this.sessionKey) && !typeHex.equals("0200")) {
            this.log.info("校验不对返回 FE");
            resp.resultCode = -2;
        }
    }

    /**
     * Always matches when there is no key. With a key, the last 4 bytes are compared with a MAC
     * computed over everything between the two leading length bytes and those 4 bytes. For a
     * 20-byte frame, bytes 2..15 are checked against bytes 16..19. A MAC computation that throws
     * fires onKeyError and counts as a mismatch.
     */
    private boolean verifyMac(byte[] data, byte[] key) {
        boolean matched = false;
        if(key == null) {
            matched = true;
        }
        else {
            byte[] receivedMac = new byte[4];
            System.arraycopy(data, data.length - 4, receivedMac, 0, 4);
            byte[] body = new byte[data.length - 6];
            System.arraycopy(data, 2, body, 0, data.length - 6);
            try { matched = Arrays.equals(receivedMac, CryptoUtil.computeMac(body, key)); }catch(Exception e) {
                this.listener.onKeyError();
                e.printStackTrace();
            }
        }

        return matched;
    }

    /**
     * Byte 5 becomes ackResult. Only on result 0 with at least 12 bytes are offsets 8..11 copied
     * as the type data; otherwise typeData stays unset.
     */
    private TerminalInfo parseTerminalInfo(byte[] data) {
        TerminalInfo ti = new TerminalInfo();
        ti.setRawData(data);
        byte[] typeData = new byte[4];
        ti.setAckResult(data[5]);
        if(data[5] == 0 && data.length >= 12) {
            System.arraycopy(data, 8, typeData, 0, 4);
            ti.setTypeData(typeData);
        }

        return ti;
    }

    /**
     * Records RESULT_USER_CANCEL after a DeviceException2 during a receive. Unlike the timeout and
     * missing-frame handlers, it makes no listener call.
     */
    private void handleUserCancel(CommandResponse resp) {
        if(resp != null) {
            resp.resultCode = CardReaderProtocol.RESULT_USER_CANCEL;
            this.log.info("返回结果" + ByteUtil.byteToHex(resp.resultCode));
            this.log.debug("用户退出");
        }
    }

    /**
     * Reads two length-prefixed fields, vendor then terminal id. A zero vendor length leaves
     * offset at 1, just past its length byte. Parsing stops after the vendor when no byte is left,
     * and an overrunning length stops it without clearing fields. Example: 02 v v 03 t t t gives a
     * 2-byte vendor and a 3-byte terminal id. A null payload clears both fields.
     */
    private void parseVendorInfo(byte[] data, CommandResponse resp) {
        int offset = 1;
        if(data != null) {
            int length = data.length;
            int vendorLen = ByteUtil.toUnsignedInt(data[0]);
            if(vendorLen + 1 > length) {
                return;
            }
            if(vendorLen != 0) {
                resp.vendor = new byte[vendorLen];
                System.arraycopy(data, 1, resp.vendor, 0, vendorLen);
                this.log.info("return vendor=" + ByteUtil.toHexString(resp.vendor, 0, resp.vendor.length));
                offset = vendorLen + 1;
            }

            if(offset >= length) {
                return;
            }
            int terminalIdLen = ByteUtil.toUnsignedInt(data[offset]);
            ++offset;
            if(offset + terminalIdLen > length) {
                return;
            }
            if(terminalIdLen != 0) {
                resp.terminalId = new byte[terminalIdLen];
                System.arraycopy(data, offset, resp.terminalId, 0, terminalIdLen);
                this.log.info("ter id=" + ByteUtil.toHexString(resp.terminalId, 0, resp.terminalId.length));
            }
        }
        else {
            resp.vendor = null;
            resp.terminalId = null;
        }
    }

    /**
     * Sends a frame and waits for the device's acknowledgement frame. It resends once if the
     * acknowledgement is missing or carries a result byte other than -128; timeouts and cancels
     * are not resent. The returned holder carries both the state and the raw frame, which callers
     * parse to report the device's own error code.
     */
    private StateHolder sendAndWait(byte[] data) {
        new StateHolder(this);
        this.sendRaw(data);
        StateHolder ack = this.receiveAck();
        if(ack.state == CardReaderProtocol.ACK_ERROR) {
            this.log.debug("send again");
            this.sendRaw(data);
            ack = this.receiveAck();
        }
        return ack;
    }

    /**
     * Keeps the whole payload as dataEnc; sendSecureRead relies on this.
     */
    private void storeDataEnc(CommandResponse resp) {
        if(resp.payload != null) {
            resp.dataEnc = resp.payload;
            this.log.info("返回的DataEnc:" + ByteUtil.toHexString(resp.dataEnc, 0, resp.dataEnc.length));
        }
    }

    /**
     * Splits a swipe payload of at least 8 bytes. The last 8 bytes are the PAN, and the rest holds
     * up to two track runs separated by one or more 0xFF (-1) bytes. A first run of 21 bytes or
     * more becomes track 3, a shorter one track 2. A second run always becomes track 3, replacing
     * a long first run. Example: 10 data bytes, FF, 30 data bytes and 8 PAN bytes give a 10-byte
     * track2 and a 30-byte track3.
     */
    private void parseTracks(byte[] data, CommandResponse resp) {
        if(data != null) {
            resp.pan = new byte[8];
            System.arraycopy(data, data.length - 8, resp.pan, 0, 8);
            this.log.info("PAN：" + ByteUtil.toHexString(resp.pan, 0, resp.pan.length));
            byte[] secondTrack = null;
            int end = data.length - 8;
            int pos;
            // Empty loop body: advances pos to the first 0xFF separator, or to the PAN when there
            // is none.
            for(pos = 0; pos < end && data[pos] != -1; ++pos) {
            }

            byte[] firstTrack = new byte[pos];
            System.arraycopy(data, 0, firstTrack, 0, pos);
            // Skips the whole separator run, so several consecutive 0xFF bytes count as a single
            // gap.
            while(pos < end && data[pos] == -1) {
                ++pos;
            }

            int secondEnd;
            for(secondEnd = pos; secondEnd < end; ++secondEnd) {
                if(data[secondEnd] == -1) {
                    break;
                }
            }

            int secondLen = secondEnd - pos;
            if(secondLen != 0) {
                secondTrack = new byte[secondLen];
                System.arraycopy(data, pos, secondTrack, 0, secondLen);
            }

            // The 21-byte threshold is the only thing that tells a first run of track 3 from one
            // of track 2.
            if(firstTrack.length >= 21) {
                resp.track3 = firstTrack;
                this.log.info("三磁道数据：" + ByteUtil.toHexString(resp.track3, 0, resp.track3.length));
            }
            else {
                resp.track2 = firstTrack;
                this.log.info("二磁道数据：" + ByteUtil.toHexString(resp.track2, 0, resp.track2.length));
            }

            if(secondTrack != null) {
                resp.track3 = secondTrack;
                this.log.info("三磁道数据：" + ByteUtil.toHexString(resp.track3, 0, resp.track3.length));
            }
        }
    }

    private void storeCardNo(CommandResponse resp) {
        if(resp.payload != null) {
            resp.cardNumber = resp.payload;
            this.log.info("card no=" + ByteUtil.toHexString(resp.cardNumber, 0, resp.cardNumber.length));
        }
    }

    /**
     * Does the same split as parseTracks but over the whole array, with no PAN at the end. It
     * handles the plain track block inside parseCardBlocks.
     */
    private void parseTracksTwo(byte[] data, CommandResponse resp) {
        if(data != null) {
            int pos;
            for(pos = 0; pos < data.length && data[pos] != -1; ++pos) {
            }

            byte[] firstTrack = new byte[pos];
            System.arraycopy(data, 0, firstTrack, 0, pos);
            while(pos < data.length && data[pos] == -1) {
                ++pos;
            }

            int secondEnd;
            for(secondEnd = pos; secondEnd < data.length; ++secondEnd) {
                if(data[secondEnd] == -1) {
                    break;
                }
            }

            int secondLen = secondEnd - pos;
            byte[] secondTrack = null;
            if(secondLen != 0) {
                secondTrack = new byte[secondLen];
                System.arraycopy(data, pos, secondTrack, 0, secondLen);
            }

            if(firstTrack.length >= 21) {
                resp.track3 = firstTrack;
                this.log.info("三磁道数据：" + ByteUtil.toHexString(resp.track3, 0, resp.track3.length));
            }
            else {
                resp.track2 = firstTrack;
                this.log.info("二磁道数据：" + ByteUtil.toHexString(resp.track2, 0, resp.track2.length));
            }

            if(secondTrack != null) {
                resp.track3 = secondTrack;
                this.log.info("三磁道数据：" + ByteUtil.toHexString(resp.track3, 0, resp.track3.length));
            }
        }
    }

    private boolean isSpecialAck(byte[] data) {
        return data[3] == 9 && data[4] == 7 && data[5] == 10;
    }

    /**
     * Byte 2 of every reply, right after the two length bytes, is the command code.
     */
    private byte getCommandCode(byte[] data) {
        return data[2];
    }

    private void storeUserInput(CommandResponse resp) {
        if(resp.payload != null) {
            resp.userInput = resp.payload;
            this.log.info("用户输入" + ByteUtil.toHexString(resp.userInput, 0, resp.userInput.length));
        }
    }

    /**
     * Stores the payload as the PIN block; the log masks its contents.
     */
    private void storePin(byte[] pin, CommandResponse resp) {
        if(pin != null) {
            resp.pin = pin;
            this.log.info("返回的PIN:***");
        }
    }

    private void storeAmount(CommandResponse resp) {
        if(resp.payload != null) {
            resp.amount = resp.payload;
            this.log.info("用户输入金额" + ByteUtil.toHexString(resp.amount, 0, resp.amount.length));
        }
    }

    /**
     * Keeps the payload as the device random. The log line reads this.response, so resp is
     * expected to be this.response, as it is in readCardData and dispatchResponse.
     */
    private void storeRandom(byte[] random, CommandResponse resp) {
        if(random != null) {
            resp.random = random;
            this.log.info("返回随机数：" + ByteUtil.toHexString(this.response.random, 0, this.response.random.length));
        }
    }

    /**
     * Blocks for up to timeout milliseconds for one frame, and the result may be null. With
     * lastReading "0", the transceiver is enabled only for the length of this receive. Exceptions
     * from reader.receiveData propagate to the caller, which maps DeviceException2 to user cancel
     * and other IOExceptions to timeout.
     */
    private byte[] receiveData(int timeout) throws IOException {
        if(this.phoneParams.getLastReading().equals(new StringBuilder().append(0).toString()) && this.reader.transceiver != null) {
            this.reader.transceiver.setEnabled(true);
        }
        this.receivedBytes = this.reader.receiveData(timeout);
        if(this.phoneParams.getLastReading().equals(new StringBuilder().append(0).toString()) && this.reader.transceiver != null) {
            this.reader.transceiver.setEnabled(false);
        }
        return this.receivedBytes;
    }

    /**
     * Bytes 3 and 4 are the frame type, compared as a two-byte array by dispatchResponse and as
     * hex text by parseResponse.
     */
    private byte[] extractCode(byte[] data) {
        byte[] code = new byte[2];
        System.arraycopy(data, 3, code, 0, 2);
        return code;
    }

    /**
     * Byte 5 is the device's result code. Callers extract payload fields only when it is 0, and
     * receiveAck treats -128 as a good acknowledgement.
     */
    private byte getResultCode(byte[] data) {
        return data[5];
    }

    /**
     * Reads the PSAM number from payload bytes 0..7 and, when at least 18 bytes are present, the
     * terminal serial from bytes 8..17. A payload under 8 bytes clears both fields.
     */
    private void storeTerminalInfo(CommandResponse resp) {
        if(resp.payload != null && resp.payload.length >= 8) {
            byte[] psamNo = new byte[8];
            System.arraycopy(resp.payload, 0, psamNo, 0, 8);
            resp.psamNumber = psamNo;
            this.log.info("返回卡号：" + ByteUtil.toHexString(resp.psamNumber, 0, resp.psamNumber.length));
            if(resp.payload.length < 18) {
                resp.terminalSerial = null;
            }
            else {
                byte[] terminalNo = new byte[10];
                System.arraycopy(resp.payload, 8, terminalNo, 0, 10);
                resp.terminalSerial = terminalNo;
                this.log.info("返回终端号：" + ByteUtil.toHexString(resp.terminalSerial, 0, resp.terminalSerial.length));
            }
        }
        else {
            resp.psamNumber = null;
            resp.terminalSerial = null;
        }
    }

    /**
     * The last 8 payload bytes are the PAN and everything before them is the track cipher, so a
     * 40-byte payload gives a 32-byte cipher. The payload must hold at least 8 bytes.
     */
    private void storeCipherAndPan(byte[] data, CommandResponse resp) {
        if(data != null) {
            resp.trackCipher = new byte[data.length - 8];
            System.arraycopy(data, 0, resp.trackCipher, 0, data.length - 8);
            this.log.info("磁道密文=" + ByteUtil.toHexString(resp.trackCipher, 0, resp.trackCipher.length));
            resp.pan = new byte[8];
            System.arraycopy(data, data.length - 8, resp.pan, 0, 8);
            this.log.info("PAN=" + ByteUtil.toHexString(resp.pan, 0, resp.pan.length));
        }
    }

    /**
     * Layout: PSAM at 0..7, terminal serial at 8..17, then an optional length byte at 18 followed
     * by that many version bytes from 19. Example: with 25 bytes and byte 18 equal to 6, the
     * version is bytes 19..24. versionInfo is cleared when the length byte is absent or overruns.
     * A null payload leaves all three fields untouched.
     */
    private void storePsamAndTerminal(CommandResponse resp) {
        if(resp.payload != null) {
            if(resp.payload.length < 8) {
                resp.psamNumber = null;
                resp.terminalSerial = null;
            }
            else {
                resp.psamNumber = new byte[8];
                System.arraycopy(resp.payload, 0, resp.psamNumber, 0, 8);
                this.log.info("PSAM卡号=" + ByteUtil.toHexString(resp.psamNumber, 0, 8));
                if(resp.payload.length < 18) {
                    resp.terminalSerial = null;
                }
                else {
                    resp.terminalSerial = new byte[10];
                    System.arraycopy(resp.payload, 8, resp.terminalSerial, 0, 10);
                    this.log.info("   终端ID=" + ByteUtil.toHexString(resp.terminalSerial, 0, 10));
                    if(resp.payload.length > 18) {
                        int versionLen = ByteUtil.toUnsignedInt(resp.payload[18]);
                        if(19 + versionLen > resp.payload.length) {
                            resp.versionInfo = null;
                            return;
                        }
                        if(versionLen != 0) {
                            resp.versionInfo = new byte[versionLen];
                            System.arraycopy(resp.payload, 19, resp.versionInfo, 0, versionLen);
                            this.log.info("    版本信息=" + ByteUtil.bytesToString(resp.versionInfo, 0, resp.versionInfo.length));
                        }

                        return;
                    }
                }

                resp.versionInfo = null;
            }
        }
    }

    /**
     * Works only with a session key. The two leading bytes form a big-endian length, and the
     * 4-byte check value starts two bytes before that length. Example: leading bytes 00 14 (20)
     * put it at offset 18, which needs a frame of at least 22 bytes. An out-of-range offset gives
     * null.
     */
    private byte[] extractCheckValue(byte[] data) {
        byte[] cv = null;
        if(this.sessionKey != null) {
            int cvOffset = ByteUtil.toUnsignedInt(data[0]) * 256 + ByteUtil.toUnsignedInt(data[1]) - 2;
            if(cvOffset >= 0 && cvOffset + 4 <= data.length) {
                cv = new byte[4];
                System.arraycopy(data,cvOffset,cv,0,4);
            }
        }

        return cv;
    }

    private void storeMac(CommandResponse resp) {
        if(resp.payload != null) {
            resp.mac = resp.payload;
            this.log.info("返回的MAC:" + ByteUtil.toHexString(resp.mac, 0, resp.mac.length));
        }
    }

    /**
     * The payload length is big-endian in bytes 6..7, and the payload starts at byte 8. A zero
     * length, or one longer than the bytes available, gives null, so a length of 00 05 needs a
     * frame of at least 13 bytes.
     */
    private byte[] extractData(byte[] data) {
        byte[] result = null;
        int dataLen = ByteUtil.toUnsignedInt(data[6]) * 256 + ByteUtil.toUnsignedInt(data[7]);
        if(dataLen != 0 && dataLen <= data.length - 8) {
            result = new byte[dataLen];
            System.arraycopy(data, 8, result, 0, dataLen);
        }

        return result;
    }

    /**
     * Runs at the start of every command. It pushes phoneParams to the reader, connects with
     * RECEIVE_TIMEOUT and enables the transceiver when lastReading is "0". An IOException is
     * reported only through onDeviceOpenError, and the command still goes on to send.
     */
    private void prepareDevice() {
        try {
            this.log.info("phoneParameter is" + this.phoneParams);
            this.reader.configureAudio(this.phoneParams);
            this.reader.connect(RECEIVE_TIMEOUT, true, this.phoneParams);
            if(this.phoneParams.getLastReading().equals(new StringBuilder().append(0).toString())) {
                this.reader.transceiver.setEnabled(true);
            }
        }catch(IOException ie) {
            this.listener.onDeviceOpenError();
            ie.printStackTrace();
        }
    }

    /**
     * Waits RECEIVE_TIMEOUT for the acknowledgement frame and maps it onto the ACK_ constants. The
     * raw frame is kept in buffer even for ACK_ERROR, so callers can parse the device's error
     * code. buffer is null when nothing arrived or an exception occurred.
     */
    private StateHolder receiveAck() {
        StateHolder sh = new StateHolder(this);
        try {
            byte[] data = this.receiveData(RECEIVE_TIMEOUT);
            sh.buffer = data;
            if(sh.buffer == null) {
                this.log.debug("recv ack null");
                sh.state = ACK_ERROR;
                return sh;
            }
            int ackCode = this.getResultCode(data);
            // -128 is the byte 0x80 read as a signed value.
            if(ackCode == -128) {
                this.log.debug("recv ack ok");
                sh.state = ACK_OK;
                return sh;
            }
            this.log.debug("recv ack false");
            sh.state = ACK_ERROR;
            return sh;
        }
        catch(DeviceException2 de) {
            sh.state = ACK_CANCELLED;
        }
        catch(IOException ie) {
            sh.state = ACK_TIMEOUT;
        }
        return sh;
    }

    /**
     * Sends the preset cmdQueryBalance frame and parses the reply with parseTerminalInfo. An
     * IOException is printed and treated as no data, and an empty TerminalInfo is returned.
     */
    private TerminalInfo queryTerminalType() {
        this.log.info("getTerminalTypeRe");
        TerminalInfo ti = new TerminalInfo();
        this.prepareDevice();
        this.sendRaw(CommandBuilder.cmdQueryBalance);
        byte[] data;
        try {
            data = this.receiveData(RECEIVE_TIMEOUT);
        }
        catch(IOException e) {
            e.printStackTrace();
            data = null;
        }
        if(data != null) {
            this.log.info("receiveData: " + ByteUtil.toHexString(data, 0, data.length));
            ti = this.parseTerminalInfo(data);
        }
        else {
            this.log.info("获取数据异常");
        }
        return ti;
    }

    /**
     * Saves the current ringer mode and music-stream volume in ConfigStore under Config/AudioMode
     * and Config/AudioVolume. It then forces normal ringer mode and sets the music volume to a
     * percentage of its maximum. The percentage falls back to 85 and the flags to 0 when the
     * stored row is missing or holds non-numeric text. Example: 85 percent of a maximum of 15
     * gives 85*15/100 = 12 by integer division.
     */
    private void applyAudioSettings() {
        this.audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        this.log.debug("getRingerMode" + this.audioManager.getRingerMode());
        ConfigStore cs = new ConfigStore(this.context);
        cs.putValue("Config", "AudioMode", "" + this.audioManager.getRingerMode());
        this.audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        this.log.debug("getStreamVolume" + this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        cs.putValue("Config", "AudioVolume", "" + this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        int maxVolume = this.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int volumePercent = 85;
        // phoneParams is never null after the constructor, so a null storedParams throws inside
        // the try and is swallowed, leaving 85.
        if(this.phoneParams != null) {
            try { volumePercent = Integer.valueOf(this.storedParams.getStreamVolume()).intValue(); }catch(Exception e) {
            }
        }

        int flags = 0;
        if(this.storedParams != null) {
            try { flags = Integer.valueOf(this.storedParams.getStreamVolumeFlags()).intValue();
                this.log.info("getStreamVolumeflags:" + flags);
            }catch(Exception e) {
            }
        }

        int targetVolume = volumePercent * maxVolume / 100;
        this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, targetVolume, flags);
    }

    /**
     * Puts back the ringer mode and music volume saved by the most recent applyAudioSettings call;
     * release depends on this to undo the audio changes.
     */
    private void restoreAudio() {
        ConfigStore cs = new ConfigStore(this.context);
        int savedMode = Integer.valueOf(cs.getValue("Config", "AudioMode")).intValue();
        this.audioManager.setRingerMode(savedMode);
        int savedVolume = Integer.valueOf(cs.getValue("Config", "AudioVolume")).intValue();
        this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
    }

    /**
     * Sends a frame built by buildFrame0x0202. It waits only RECEIVE_TIMEOUT, since timeoutSec
     * goes into the frame and not into the wait. On success the payload is kept as the device
     * random.
     */
    public CommandResponse readCardData(int timeoutSec) {
        this.prepareDevice();
        this.sendRaw(this.commandBuilder.buildFrame0x0202(timeoutSec));
        this.response = new CommandResponse();
        try {
            byte[] data = this.receiveData(RECEIVE_TIMEOUT);
            if(data != null) {
                this.parseResponse(data, this.response);
                this.log.info("返回结果：" + this.response.resultCode);
                if(this.response.payload != null && this.response.resultCode == 0) {
                    this.storeRandom(this.response.payload, this.response);
                }
            }
            else {
                this.handleChecksumError(this.response);
            }
        }
        catch(DeviceException2 de) {
            this.handleUserCancel(this.response);
        }
        catch(IOException ie) {
            this.handleTimeout(this.response);
        }
        return this.response;
    }

    /**
     * Two-step exchange: sendAndWait obtains the device's acknowledgement, then a second receive
     * of timeoutSec plus 3 seconds obtains the card data. parseCardBlocks splits that data using
     * rounds as its mode. Every exit path disables the transceiver.
     */
    public CommandResponse sendCardTransaction(int rounds, int phase, int cardType, int termType, byte riskLevel, byte[] cardKeys, byte[] pinBlock, byte[] secondPan, int timeoutSec) {
        this.prepareDevice();
        byte[] frame = this.commandBuilder.buildControlFrame(rounds, phase, cardType, termType, riskLevel, cardKeys, pinBlock, secondPan, timeoutSec);
        this.response = new CommandResponse();
        StateHolder ack = this.sendAndWait(frame);
        if(ack.state == CardReaderProtocol.ACK_TIMEOUT) {
            this.listener.onNoResponse();
            this.response.resultCode = CardReaderProtocol.RESULT_TIMEOUT;
            this.log.debug("没有收到应答信息");
            this.reader.transceiver.setEnabled(false);
            return this.response;
        }
        else if(ack.state == CardReaderProtocol.ACK_CANCELLED) {
            this.response.resultCode = CardReaderProtocol.RESULT_USER_CANCEL;
            this.log.debug("用户退出");
            this.reader.transceiver.setEnabled(false);
            return this.response;
        }
        else if(ack.state == CardReaderProtocol.ACK_ERROR) {
            // ACK_ERROR with a frame means the device answered with its own error code, which is
            // parsed and returned. Without a frame, nothing arrived even after the resend.
            if(ack.buffer == null) {
                this.response.resultCode = CardReaderProtocol.RESULT_CHECKSUM_ERROR;
                this.listener.onChecksumError();
                this.log.debug("应答信息校验和错误");
                this.reader.transceiver.setEnabled(false);
                return this.response;
            }
            else {
                this.parseResponse(ack.buffer, this.response);
                this.log.info("应答信息错误，应答结果为" + ByteUtil.byteToHex(this.response.resultCode));
                this.reader.transceiver.setEnabled(false);
                return this.response;
            }
        }
        else {
            // Only after a good acknowledgement does the listener get onWaitingInput and the long
            // wait begin.
            this.listener.onWaitingInput();
            timeoutSec += 3;
            try {
                byte[] data = this.receiveData(timeoutSec * 1000);
                if(data != null) {
                    this.parseResponse(data, this.response);
                    if(this.response.payload != null && this.response.resultCode == 0) {
                        this.parseCardBlocks(rounds, this.response.payload, this.response);
                    }
                }
                else {
                    this.handleChecksumError(this.response);
                }
                this.reader.transceiver.setEnabled(false);
            }
            catch(DeviceException2 de) {
                this.handleUserCancel(this.response);
                this.reader.transceiver.setEnabled(false);
            }
            catch(IOException ie) {
                this.handleTimeout(this.response);
                this.reader.transceiver.setEnabled(false);
            }
            return this.response;
        }
    }

    /**
     * Follows the same acknowledgement-then-answer pattern as sendCardTransaction, with the frame
     * from buildFrame0x87. A successful final payload is stored whole as userInput. This method
     * does not disable the transceiver itself and leaves that to receiveData.
     */
    public CommandResponse sendCardCommand(int rounds, int phase, int direction, int interactType, byte[] dataBuf, byte[] extraBuf, int timeoutSec) {
        this.prepareDevice();
        this.response = new CommandResponse();
        StateHolder ack = this.sendAndWait(this.commandBuilder.buildFrame0x87(rounds, phase, direction, interactType, dataBuf, extraBuf, timeoutSec));
        if(ack.state == CardReaderProtocol.ACK_TIMEOUT) {
            this.listener.onNoResponse();
            this.response.resultCode = CardReaderProtocol.RESULT_TIMEOUT;
            this.log.debug("没有收到应答信息");
        }
        else if(ack.state == CardReaderProtocol.ACK_CANCELLED) {
            this.response.resultCode = CardReaderProtocol.RESULT_USER_CANCEL;
            this.log.debug("用户退出");
        }
        else if(ack.state == CardReaderProtocol.ACK_ERROR) {
            if(ack.buffer == null) {
                this.response.resultCode = CardReaderProtocol.RESULT_CHECKSUM_ERROR;
                this.listener.onChecksumError();
                this.log.debug("应答信息校验和错误");
            }
            else {
                this.parseResponse(ack.buffer,this.response);
                this.log.info("应答信息错误，应答结果为" + ByteUtil.byteToHex(this.response.resultCode));
            }
        }
        else {
            this.log.debug("收到了应答");
            this.listener.onWaitingInput();
            timeoutSec = (timeoutSec + 3) * 1000;
            try { byte[] data = this.receiveData(timeoutSec);
                if(data != null) {
                    this.parseResponse(data,this.response);
                    if(this.response.payload != null && this.response.resultCode == 0) {
                        this.storeUserInput(this.response);
                    }
                }
                else {
                    this.handleChecksumError(this.response);
                }
            }catch(DeviceException2 de) {
                this.handleUserCancel(this.response);
            }catch(IOException ie) {
                this.handleTimeout(this.response);
            }
        }
        return this.response;
    }

    /**
     * Acknowledged IC-card exchange whose replies are parsed by responseParser instead of
     * parseResponse. After a good acknowledgement, the first answer may carry -124:
     * onICWaitingOper then fires and a second wait of the same length fetches the final answer. A
     * result of -122 ends the exchange with that result. A successful final frame with a payload
     * goes to responseParser.parseResponse, with rounds as its mode.
     */
    public CommandResponse runIcTransaction(int rounds, int phase, int termType, int flags, byte[] bufA, byte[] bufB, String authCode, byte[] bufC, int timeoutSec, IcCardParams cardParams) {
        this.log.info("IC卡交易命令");
        this.prepareDevice();
        CommandResponse result = new CommandResponse();
        // rounds is narrowed to a byte for the payment message builder.
        StateHolder ack = this.sendAndWait(this.commandBuilder.buildPaymentMessage(((byte)rounds), phase, termType, flags, bufA, bufB, authCode, bufC, cardParams, timeoutSec));
        if(ack.state == CardReaderProtocol.ACK_TIMEOUT) {
            result.resultCode = CardReaderProtocol.RESULT_TIMEOUT;
            this.log.debug("没有收到应答信息");
        }
        else if(ack.state == CardReaderProtocol.ACK_CANCELLED) {
            result.resultCode = CardReaderProtocol.RESULT_USER_CANCEL;
            this.log.debug("用户退出");
        }
        else if(ack.state == CardReaderProtocol.ACK_ERROR) {
            if(ack.buffer == null) {
                result.resultCode = CardReaderProtocol.RESULT_CHECKSUM_ERROR;
                this.listener.onError(-1, "应答信息校验和错误");
                this.log.debug("应答信息校验和错误");
            }
            else {
                result = this.responseParser.parseFrame(ack.buffer);
                this.log.info("应答信息错误，应答结果为" + ByteUtil.byteToHex(result.resultCode));
            }
        }
        else {
            this.listener.onWaitingOper();
            byte[] data = null;
            int waitMs = (timeoutSec + 3) * 1000;
            try {
                // Only IOException is caught here, so a failed first receive leaves data null,
                // which is reported as a timeout further down.
                data = this.receiveData(waitMs);
            }
            catch(IOException ie) {
                ie.printStackTrace();
            }

            if(data != null) {
                result = this.responseParser.parseFrame(data);
                if(result.resultCode == -124) {
                    this.listener.onICWaitingOper();
                    int icWaitMs = (timeoutSec + 3) * 1000;
                    try { data = this.receiveData(icWaitMs);
                    }catch(DeviceException2 de) {
                        this.handleUserCancel(result);
                        return result;
                    }catch(IOException ie) {
                        ie.printStackTrace();
                        this.handleTimeout(result);
                        return result;
                    }
                }
                else if(result.resultCode == -122) {
                    this.log.info("IC卡操作失败");
                    return result;
                }

                // Parses data again: after a -124 this is the second frame, otherwise it is the
                // same frame parsed a second time.
                result = this.responseParser.parseFrame(data);
                if(result.payload != null && result.resultCode == 0) {
                    result = this.responseParser.parseResponse(rounds, result.payload, result);
                }
            }
            else {
                this.handleTimeout(result);
            }
        }

        return result;
    }

    /**
     * Sends an IC-parameter frame and waits RECEIVE_TIMEOUT for a single reply, with no
     * acknowledgement step. The data parameter is reused to hold the reply, and a failed receive
     * becomes a timeout.
     */
    public CommandResponse sendIcParamsDownload(int termType, int direction, byte[] data) {
        this.log.info("IC卡参数下载命令");
        this.prepareDevice();
        CommandResponse result = new CommandResponse();
        this.sendRaw(this.commandBuilder.buildFrame0x22(termType, direction, data));
        try { data = this.receiveData(RECEIVE_TIMEOUT);
        }catch(IOException ie) {
            ie.printStackTrace();
            data = null;
        }

        if(data != null) {
            result = this.responseParser.parseFrame(data);
        }
        else {
            this.handleTimeout(result);
        }
        return result;
    }

    /**
     * Re-applies the audio settings, sends buildFrame0xFF, fires onWaitingSwipe and waits
     * timeoutSec plus 3 seconds. A successful payload is split into the track cipher and the
     * trailing 8-byte PAN.
     */
    public CommandResponse sendMacCommand(int rounds, int keyIndex, byte[] originalData, int timeoutSec) {
        this.applyAudioSettings();
        this.prepareDevice();
        this.sendRaw(this.commandBuilder.buildFrame0xFF(rounds, keyIndex, originalData, timeoutSec));
        this.listener.onWaitingSwipe();
        this.response = new CommandResponse();
        timeoutSec = (timeoutSec + 3) * 1000;
        try {
            byte[] data = this.receiveData(timeoutSec);
            if(data != null) {
                this.parseResponse(data,this.response);
                if(this.response.payload != null && this.response.resultCode == 0) {
                    this.storeCipherAndPan(this.response.payload, this.response);
                }
            }
            else {
                this.handleChecksumError(this.response);
            }
        }
        catch(DeviceException2 de) {
            this.handleUserCancel(this.response);
        }
        catch(IOException ie) {
            this.handleTimeout(this.response);
        }
        return this.response;
    }

    /**
     * Re-applies the audio settings, then sends a frame from the static
     * CommandBuilder.buildCommandFrame and waits RECEIVE_TIMEOUT. A successful payload is kept
     * whole as the MAC.
     */
    public CommandResponse getMac(int sourceIndex, int keyIndex, byte[] key, byte[] initData) {
        this.log.info("getMAC()");
        this.applyAudioSettings();
        this.prepareDevice();
        this.sendRaw(CommandBuilder.buildCommandFrame(sourceIndex, keyIndex, key, initData));
        this.response = new CommandResponse();
        try {
            byte[] data = this.receiveData(RECEIVE_TIMEOUT);
            if(this.phoneParams.getLastReading().equals(new StringBuilder().append(0).toString())) {
                this.log.info("非5800");
                this.reader.transceiver.setEnabled(false);
            }
            if(data != null) {
                this.parseResponse(data,this.response);
                this.log.info("返回结果：" + this.response.resultCode);
                if(this.response.payload != null && this.response.resultCode == 0) {
                    this.storeMac(this.response);
                }
            }
            else {
                this.handleChecksumError(this.response);
            }
        }
        catch(DeviceException2 de) {
            this.reader.transceiver.setEnabled(false);
            this.handleUserCancel(this.response);
        }
        catch(IOException ie) {
            this.reader.transceiver.setEnabled(false);
            this.handleTimeout(this.response);
        }
        return this.response;
    }

    /**
     * Sends buildSectionFrame, fires onWaitingPin and waits timeoutSec plus 3 seconds. A
     * successful payload is kept whole as the PIN block.
     */
    public CommandResponse sendCryptoCommand(int rounds, int keyIndex, byte[] keyData, byte[] iv, byte[] plainData, int timeoutSec) {
        this.prepareDevice();
        this.sendRaw(this.commandBuilder.buildSectionFrame(rounds, keyIndex, keyData, iv, plainData, timeoutSec));
        this.listener.onWaitingPin();
        this.response = new CommandResponse();
        timeoutSec = (timeoutSec + 3) * 1000;
        try {
            byte[] data = this.receiveData(timeoutSec);
            if(data != null) {
                this.parseResponse(data,this.response);
                this.log.info("返回结果：" + this.response.resultCode);
                if(this.response.payload != null && this.response.resultCode == 0) {
                    this.storePin(this.response.payload, this.response);
                }
            }
            else {
                this.handleChecksumError(this.response);
            }
        }
        catch(DeviceException2 de) {
            this.handleUserCancel(this.response);
        }
        catch(IOException ie) {
            this.handleTimeout(this.response);
        }
        return this.response;
    }

    /**
     * Returns the response left by the last command; neither argument is read.
     */
    public CommandResponse peekResponse(int mode, byte[] data) {
        return this.response;
    }

    /**
     * Expects a single reply within RECEIVE_TIMEOUT. Only the header fields from parseResponse are
     * filled, and no payload field is extracted.
     */
    public CommandResponse sendWithIndex(int idx, byte[] prefix, int timeoutSec) {
        this.prepareDevice();
        byte[] frame = this.commandBuilder.buildFrame0x0A(idx, prefix, timeoutSec);
        this.sendRaw(frame);
        this.response = new CommandResponse();
        try {
            byte[] data = this.receiveData(RECEIVE_TIMEOUT);
            if(data != null) {
                this.parseResponse(data, this.response);
                this.log.info("返回结果：" + this.response.resultCode);
            }
            else {
                this.handleChecksumError(this.response);
            }
        }
        catch(DeviceException2 de) {
            this.handleUserCancel(this.response);
        }
        catch(IOException ie) {
            this.handleTimeout(this.response);
        }
        return this.response;
    }

    /**
     * Sends a TLV frame built from three message buffers and waits RECEIVE_TIMEOUT. No extractor
     * runs, so callers read the raw payload.
     */
    public CommandResponse sendPinCommand(int rounds, byte[] msg1, byte[] msg2, byte[] msg3) {
        this.prepareDevice();
        byte[] frame = CommandBuilder.buildTlvFrame(rounds, msg1, msg2, msg3);
        this.sendRaw(frame);
        this.response = new CommandResponse();
        try {
            byte[] data = this.receiveData(RECEIVE_TIMEOUT);
            if(data != null) {
                this.parseResponse(data,this.response);
                this.log.info("返回结果：" + this.response.resultCode);
            }
            else {
                this.handleChecksumError(this.response);
            }
        }
        catch(DeviceException2 de) {
            this.handleUserCancel(this.response);
        }
        catch(IOException ie) {
            this.handleTimeout(this.response);
        }
        return this.response;
    }

    /**
     * Fires onWaitingInput, waits timeoutSec plus 3 seconds and splits a successful payload with
     * parseCardFields, using rounds as the mode. rounds 2 or 3 therefore expects a leading card
     * number.
     */
    public CommandResponse sendDataCommand(int rounds, byte[] phase1, byte[] phase2, byte[] phase3, int timeoutSec) {
        this.prepareDevice();
        byte[] frame = this.commandBuilder.buildFrame0x08(rounds, phase1, phase2, phase3, timeoutSec);
        this.sendRaw(frame);
        this.listener.onWaitingInput();
        this.response = new CommandResponse();
        timeoutSec = (timeoutSec + 3) * 1000;
        try {
            byte[] data = this.receiveData(timeoutSec);
            if(data != null) {
                this.parseResponse(data,this.response);
                if(this.response.payload != null && this.response.resultCode == 0) {
                    this.parseCardFields(rounds, this.response.payload, this.response);
                }
            }
            else {
                this.handleChecksumError(this.response);
            }
        }
        catch(DeviceException2 de) {
            this.handleUserCancel(this.response);
        }
        catch(IOException ie) {
            this.handleTimeout(this.response);
        }
        return this.response;
    }

    /**
     * Packs the messages with splitAndEncode and uploads them with exchangeCommand. One segment
     * goes as round 1 of 1, and two segments as rounds 1 and 2 of 2. Only the second exchange's
     * response is returned, and the first one's is discarded. Messages that do not fit give
     * RESULT_PARAM_ERROR without contacting the device.
     */
    public CommandResponse sendSplitCommand(int flag, String[] segments, int timeoutSec) {
        CommandResponse result = new CommandResponse();
        if(CardReaderProtocol.splitAndEncode(flag, segments)) {
            if(CardReaderProtocol.segmentLevel == 0) {
                result = this.exchangeCommand(1, 1, CardReaderProtocol.commandFlag, CardReaderProtocol.packedSegmentA, timeoutSec);
            }
            else if(CardReaderProtocol.segmentLevel == 1) {
                this.exchangeCommand(1, 2, CardReaderProtocol.commandFlag, CardReaderProtocol.packedSegmentA, timeoutSec);
                result = this.exchangeCommand(2, 2, CardReaderProtocol.commandFlag, CardReaderProtocol.packedSegmentB, timeoutSec);
            }
        }
        else {
            result.resultCode = CardReaderProtocol.RESULT_PARAM_ERROR;
        }
        return result;
    }

    /**
     * Sends two strings through buildTextFrame. Here a missing frame counts as a timeout, and the
     * result goes into a fresh local response instead of the shared field.
     */
    public CommandResponse sendTextCommand(String text1, String text2) {
        this.prepareDevice();
        byte[] frame = CommandBuilder.buildTextFrame(text1, text2);
        this.sendRaw(frame);
        CommandResponse result = new CommandResponse();
        try { byte[] data = this.receiveData(RECEIVE_TIMEOUT);
            if(data != null) {
                this.parseResponse(data, result);
                this.log.info("返回结果：" + result.resultCode);
            }
            else {
                this.handleTimeout(result);
            }
        }catch(DeviceException2 de) {
            this.handleUserCancel(result);
        }catch(IOException ie) {
            ie.printStackTrace();
            this.handleTimeout(result);
        }
        return result;
    }

    /**
     * Expects one reply within RECEIVE_TIMEOUT, parsed by responseParser. When its result is 0,
     * the whole frame, not just the payload, is passed to parseScriptData.
     */
    public CommandResponse writeIcCard(String value, byte[] data) {
        this.log.info("IC卡回写命令");
        this.prepareDevice();
        CommandResponse result = new CommandResponse();
        this.sendRaw(this.commandBuilder.buildStringFrame(value, data));
        try { data = this.receiveData(RECEIVE_TIMEOUT);
        }catch(IOException ie) {
            ie.printStackTrace();
            data = null;
        }

        if(data != null) {
            result = this.responseParser.parseFrame(data);
            if (result.resultCode == 0) {
                this.log.info("解析返回数据");
                result = this.responseParser.parseScriptData(data, result);
            }
        }
        else {
            this.handleTimeout(result);
        }
        return result;
    }

    /**
     * Returns the shared response unchanged; neither flag is read.
     */
    public CommandResponse peekLastResponse(boolean rebuild, boolean haltAfter) {
        return this.response;
    }

    /**
     * Wraps packet with buildFrame0x0D and runs the acknowledged exchange. The final reply is
     * parsed only for its header, and the only resend is the single one inside sendAndWait.
     */
    public CommandResponse sendRawWithRetry(byte[] packet, int timeoutSec) {
        this.prepareDevice();
        this.response = new CommandResponse();
        StateHolder ack = this.sendAndWait(this.commandBuilder.buildFrame0x0D(packet, timeoutSec));
        if(ack.state == CardReaderProtocol.ACK_TIMEOUT) {
            this.listener.onNoResponse();
            this.response.resultCode = CardReaderProtocol.RESULT_TIMEOUT;
            this.log.debug("没有收到应答信息");
            return this.response;
        }
        else if(ack.state == CardReaderProtocol.ACK_CANCELLED) {
            this.response.resultCode = CardReaderProtocol.RESULT_USER_CANCEL;
            this.log.debug("USER EXIT");
            return this.response;
        }
        else if(ack.state == CardReaderProtocol.ACK_ERROR) {
            if(ack.buffer == null) {
                this.response.resultCode = CardReaderProtocol.RESULT_CHECKSUM_ERROR;
                this.listener.onChecksumError();
                this.log.debug("应答信息校验和错误");
                return this.response;
            }
            else {
                this.parseResponse(ack.buffer,this.response);
                this.log.info("应答信息错误，应答结果为" + ByteUtil.byteToHex(this.response.resultCode));
                return this.response;
            }
        }
        else {
            this.log.info("收到了应答");
            timeoutSec = (timeoutSec + 3) * 1000;
            try {
                byte[] data = this.receiveData(timeoutSec);
                if(data != null) {
                    this.parseResponse(data,this.response);
                    this.log.info("回显结果" + ByteUtil.byteToHex(this.response.resultCode));
                }
                else {
                    this.handleChecksumError(this.response);
                }
            }
            catch(DeviceException2 de) {
                this.handleUserCancel(this.response);
            }
            catch(IOException ie) {
                this.handleTimeout(this.response);
            }
            return this.response;
        }
    }

    /**
     * One-reply command built from data and encType; only the header fields are filled.
     */
    public CommandResponse sendPair(byte[] data, byte[] encType) {
        this.prepareDevice();
        this.sendRaw(this.commandBuilder.buildFrame0x11(data, encType));
        this.response = new CommandResponse();
        try { byte[] received = this.receiveData(RECEIVE_TIMEOUT);
            if(received != null) {
                this.parseResponse(received,this.response);
                this.log.info("返回结果：" + this.response.resultCode);
            }
            else {
                this.handleChecksumError(this.response);
            }
        }
        catch(DeviceException2 de) {
            this.handleUserCancel(this.response);
        }
        catch(IOException ie) {
            this.handleTimeout(this.response);
        }
        return this.response;
    }

    /**
     * Delegates to sendPinCommand with rounds 0.
     */
    public CommandResponse sendTriple(byte[] first, byte[] second, byte[] third) {
        return this.sendPinCommand(0, first, second, third);
    }

    public ReaderListener getListener() {
        return this.listener;
    }

    /**
     * Takes effect on the next send and receive: outgoing frames get a MAC appended and replies
     * are MAC-checked. Passing null switches both off.
     */
    public void setSessionKey(byte[] sessionKey) {
        this.sessionKey = sessionKey;
    }

    /**
     * Sends buildFrame0x0300, fires onWaitingSwipe and waits timeoutSec plus 3 seconds. A
     * successful payload is kept whole as the card number.
     */
    public CommandResponse sendEnquiry(int timeoutSec) {
        this.prepareDevice();
        this.sendRaw(this.commandBuilder.buildFrame0x0300(timeoutSec));
        this.listener.onWaitingSwipe();
        this.response = new CommandResponse();
        timeoutSec = (timeoutSec + 3) * 1000;
        try {
            byte[] data= this.receiveData(timeoutSec);
            if(this.phoneParams.getLastReading().equals(new StringBuilder().append(0).toString())) {
                this.log.info("非5800");
                this.reader.transceiver.setEnabled(false);
            }
            if(data != null) {
                this.parseResponse(data,this.response);
                if(this.response.payload != null && this.response.resultCode == 0) {
                    this.storeCardNo(this.response);
                }
            }
            else {
                this.handleChecksumError(this.response);
            }
        }
        catch(DeviceException2 de) {
            this.reader.transceiver.setEnabled(false);
            this.handleUserCancel(this.response);
        }
        catch(IOException ie) {
            this.reader.transceiver.setEnabled(false);
            this.handleTimeout(this.response);
        }
        return this.response;
    }

    /**
     * Forwards data through buildCashFrame and waits exactly timeoutSec seconds, without the
     * 3-second margin the other long waits add.
     */
    public CommandResponse passThroughCommand(int interfaceType, int functionCode, byte[] data, int timeoutSec) {
        this.log.info("透传指令");
        this.prepareDevice();
        this.sendRaw(this.commandBuilder.buildCashFrame(interfaceType, functionCode, data, timeoutSec));
        this.response = new CommandResponse();
        timeoutSec *= 1000;
        try { byte[] received = this.receiveData(timeoutSec);
            if(received != null) {
                this.parseResponse(received,this.response);
                this.log.info("返回结果：" + this.response.resultCode);
                // -2 is parseResponse's MAC-mismatch code, so the payload is split into rawFlag
                // and rawData even when the MAC check failed.
                if(this.response.resultCode != 0 && this.response.resultCode != -2) {
                    this.log.info("返回错误");
                }
                else if(this.response.payload != null) {
                    this.storeRawData(this.response.payload, this.response);
                }
            }
            else {
                this.handleChecksumError(this.response);
            }
        }catch(DeviceException2 de) {
            this.handleUserCancel(this.response);
        }catch(IOException ie) {
            ie.printStackTrace();
            this.handleTimeout(this.response);
        }

        return this.response;
    }

    /**
     * Re-applies the audio settings and sends the MAC to the device. Only the result code is
     * reported, since no payload field is extracted.
     */
    public CommandResponse checkMac(int sourceIndex, int keyIndex, byte[] key, byte[] validatedMac) {
        this.log.info("CheckMAC()");
        this.applyAudioSettings();
        this.prepareDevice();
        this.sendRaw(this.commandBuilder.buildFrame0x04(sourceIndex, keyIndex, key, validatedMac));
        this.response = new CommandResponse();
        try { byte[] data = this.receiveData(RECEIVE_TIMEOUT);
            if(this.phoneParams.getLastReading().equals(new StringBuilder().append(0).toString())) {
                this.log.info("非5800");
                this.reader.transceiver.setEnabled(false);
            }
            if(data != null) {
                this.parseResponse(data,this.response);
                this.log.info("返回的结果：" + this.response.resultCode);
            }
            else {
                this.handleChecksumError(this.response);
            }
        }
        catch(DeviceException2 de) {
            this.reader.transceiver.setEnabled(false);
            this.handleUserCancel(this.response);
        }
        catch(IOException ie) {
            this.reader.transceiver.setEnabled(false);
            this.handleTimeout(this.response);
        }
        return this.response;
    }

    /**
     * Acknowledged exchange like sendCardTransaction, except that the final payload goes to
     * parseCardFields with authMode as its mode.
     */
    public CommandResponse sendMultiFieldCommand(int authMode, byte[] field1, byte[] field2, byte[] field3, int timeoutSec) {
        this.prepareDevice();
        byte[] frame = this.commandBuilder.buildFrame0x88(authMode, field1, field2, field3, timeoutSec);
        this.response = new CommandResponse();
        StateHolder ack = this.sendAndWait(frame);
        if(ack.state == CardReaderProtocol.ACK_TIMEOUT) {
            this.listener.onNoResponse();
            this.response.resultCode = CardReaderProtocol.RESULT_TIMEOUT;
            this.log.debug("没有收到应答信息");
            this.reader.transceiver.setEnabled(false);
            return this.response;
        }
        else if(ack.state == CardReaderProtocol.ACK_CANCELLED) {
            this.response.resultCode = CardReaderProtocol.RESULT_USER_CANCEL;
            this.log.debug("用户退出");
            this.reader.transceiver.setEnabled(false);
            return this.response;
        }
        else if(ack.state == CardReaderProtocol.ACK_ERROR) {
            if(ack.buffer == null) {
                this.response.resultCode = CardReaderProtocol.RESULT_CHECKSUM_ERROR;
                this.listener.onChecksumError();
                this.log.debug("应答信息校验和错误");
                this.reader.transceiver.setEnabled(false);
                return this.response;
            }
            else {
                this.parseResponse(ack.buffer,this.response);
                this.log.info("应答信息错误，应答结果为" + ByteUtil.byteToHex(this.response.resultCode));
                this.reader.transceiver.setEnabled(false);
                return this.response;
            }
        }
        else {
            this.log.debug("收到了应答");
            this.listener.onWaitingInput();
            timeoutSec = (timeoutSec + 3) * 1000;
            try {
                byte[] data = this.receiveData(timeoutSec);
                if(data != null) {
                    this.parseResponse(data,this.response);
                    if (this.response.payload != null && this.response.resultCode == 0) {
                       this.parseCardFields(authMode, this.response.payload, this.response);
                    }
                }
                else {
                    this.handleChecksumError(this.response);
                    this.reader.transceiver.setEnabled(false);
                }
            }
            catch(DeviceException2 de) {
                this.handleUserCancel(this.response);
                this.reader.transceiver.setEnabled(false);
            }
            catch(IOException ie) {
                this.handleTimeout(this.response);
                this.reader.transceiver.setEnabled(false);
            }
            return this.response;
        }
    }

    /**
     * Runs the acknowledged exchange on a caller-built frame, sent as given apart from the
     * optional MAC, and parses only the header of the final reply.
     */
    public CommandResponse sendRawCommand(byte[] frame, int timeoutSec) {
        this.prepareDevice();
        this.response = new CommandResponse();
        StateHolder ack = this.sendAndWait(frame);
        if(ack.state == CardReaderProtocol.ACK_TIMEOUT) {
            this.listener.onNoResponse();
            this.response.resultCode = CardReaderProtocol.RESULT_TIMEOUT;
            this.log.debug("没有收到应答信息");
        }
        else if(ack.state == CardReaderProtocol.ACK_CANCELLED) {
            this.response.resultCode = CardReaderProtocol.RESULT_USER_CANCEL;
            this.log.debug("用户退出");
        }
        else if(ack.state == CardReaderProtocol.ACK_ERROR) {
            if(ack.buffer == null) {
                this.response.resultCode = CardReaderProtocol.RESULT_CHECKSUM_ERROR;
                this.listener.onChecksumError();
                this.log.debug("应答信息校验和错误");
            }
            else {
                this.parseResponse(ack.buffer,this.response);
                this.log.info("应答信息错误，应答结果为" + ByteUtil.byteToHex(this.response.resultCode));
            }
        }
        else {
            this.listener.onWaitingInput();
            timeoutSec = (timeoutSec + 3) * 1000;
            try {
                byte[] data = this.receiveData(timeoutSec);
                if(data != null) {
                    this.parseResponse(data,this.response);
                }
                else {
                    this.handleChecksumError(this.response);
                }
            }
            catch(DeviceException2 de) {
                this.handleUserCancel(this.response);
            }
            catch(IOException ie) {
                this.handleTimeout(this.response);
            }
        }
        return this.response;
    }

    /**
     * Tears down in order: disconnect the reader, drop the headset receiver, restore the saved
     * audio state, reset deviceState and clear the singleton. The next getInstance therefore
     * builds a new object with freshly loaded settings. A disconnect failure is only printed, and
     * the remaining steps still run.
     */
    public void release() {
        try { this.log.debug("RELEASE DEVICE");
            this.reader.disconnect();
        }catch(IOException ie) {
            ie.printStackTrace();
        }

        this.unregisterHeadsetReceiver();
        this.restoreAudio();
        this.deviceState = 0;
        if(CardReaderProtocol.instance != null) {
            CardReaderProtocol.instance = null;
        }
    }

    /**
     * Re-applies the audio settings and sends the preset cmdQueryInfoA. Any payload, even with a
     * nonzero result, goes to storeTerminalInfo for the PSAM number and terminal serial.
     */
    public CommandResponse getPsamNumber() {
        this.log.info("Get_PsamNo");
        this.applyAudioSettings();
        this.prepareDevice();
        this.sendRaw(CommandBuilder.cmdQueryInfoA);
        this.response = new CommandResponse();
        try {
            byte[] data = this.receiveData(RECEIVE_TIMEOUT);
            if(this.phoneParams.getLastReading().equals(new StringBuilder().append(0).toString())) {
                this.reader.transceiver.setEnabled(false);
            }
            if(data != null) {
                this.parseResponse(data,this.response);
                this.log.info("返回结果：" + this.response.resultCode);
                if(this.response.payload != null) {
                    this.storeTerminalInfo(this.response);
                }
            }
            else {
                this.handleChecksumError(this.response);
            }
        }
        catch(DeviceException2 de) {
            this.reader.transceiver.setEnabled(false);
            this.handleUserCancel(this.response);
        }
        catch(IOException ie) {
            this.reader.transceiver.setEnabled(false);
            this.handleTimeout(this.response);
        }
        return this.response;
    }

    /**
     * Waits up to timeoutSec plus 3 seconds for a swipe, then splits a successful payload into
     * track 2, track 3 and PAN with parseTracks.
     */
    public CommandResponse sendCardCheck(int timeoutSec) {
        this.prepareDevice();
        this.sendRaw(this.commandBuilder.buildFrame0x0C00(timeoutSec));
        this.listener.onWaitingSwipe();
        this.response = new CommandResponse();
        timeoutSec = (timeoutSec + 3) * 1000;
        try {
            byte[] data = this.receiveData(timeoutSec);
            if(this.phoneParams.getLastReading().equals(new StringBuilder().append(0).toString())) {
                this.log.info("非5800");
                this.reader.transceiver.setEnabled(false);
            }
            if(data != null) {
                this.parseResponse(data,this.response);
                if(this.response.payload != null && this.response.resultCode == 0) {
                    this.parseTracks(this.response.payload, this.response);
                }
            }
            else {
                this.handleChecksumError(this.response);
            }
        }
        catch(DeviceException2 de) {
            this.reader.transceiver.setEnabled(false);
            this.handleUserCancel(this.response);
        }
        catch(IOException ie) {
            this.reader.transceiver.setEnabled(false);
            this.handleTimeout(this.response);
        }
        return this.response;
    }

    /**
     * Sends a frame built from mode, sector, offset and length, then waits RECEIVE_TIMEOUT. A
     * successful payload is kept whole as dataEnc.
     */
    public CommandResponse sendSecureRead(int mode, int sector, byte[] offset, byte[] length) {
        this.prepareDevice();
        byte[] frame = this.commandBuilder.buildEncryptedFrame(mode, sector, offset, length);
        this.sendRaw(frame);
        this.response = new CommandResponse();
        try {
            byte[] data = this.receiveData(RECEIVE_TIMEOUT);
            if(data != null) {
                this.parseResponse(data,this.response);
                this.log.info("返回结果：" + this.response.resultCode);
                if(this.response.payload != null && this.response.resultCode == 0) {
                    this.storeDataEnc(this.response);
                }
            }
            else {
                this.handleChecksumError(this.response);
            }
        }
        catch(DeviceException2 de) {
            this.handleUserCancel(this.response);
        }
        catch(IOException ie) {
            this.handleTimeout(this.response);
        }
        return this.response;
    }

    /**
     * Sends a caller-built frame and waits timeoutSec plus 3 seconds for one reply; only the
     * header fields are filled.
     */
    public CommandResponse sendCommandWithTimeout(byte[] frame, int timeoutSec) {
        this.prepareDevice();
        this.sendRaw(frame);
        this.response = new CommandResponse();
        timeoutSec = (timeoutSec + 3) * 1000;
        try { byte[] data = this.receiveData(timeoutSec);
            if(data != null) {
                this.parseResponse(data,this.response);
                this.log.info("返回结果：" + this.response.resultCode);
                return this.response;
            }

            this.handleChecksumError(this.response);
            return this.response;
        }
        catch(DeviceException2 de) {
            this.handleUserCancel(this.response);
        }
        catch(IOException ie) {
            this.handleTimeout(this.response);
        }
        return this.response;
    }

    /**
     * Sends cmdQueryInfoB and passes any payload to storePsamAndTerminal, which also picks up the
     * optional version string.
     */
    public CommandResponse getTerminalInfo() {
        this.prepareDevice();
        this.sendRaw(CommandBuilder.cmdQueryInfoB);
        this.response = new CommandResponse();
        try {
            byte[] data = this.receiveData(RECEIVE_TIMEOUT);
            if(data != null) {
                this.parseResponse(data,this.response);
                this.log.info("返回结果：" + this.response.resultCode);
                if(this.response.payload != null) {
                    this.storePsamAndTerminal(this.response);
                }
            }
            else {
                this.handleChecksumError(this.response);
            }
        }
        catch(DeviceException2 de) {
            this.handleUserCancel(this.response);
        }
        catch(IOException ie) {
            this.handleTimeout(this.response);
        }
        return this.response;
    }

    /**
     * Sends cmdQueryRecord and waits RECEIVE_TIMEOUT. The reply's frame type picks the extractor
     * through dispatchResponse. timeoutSec plays no part in the wait: it is passed on as
     * dispatchResponse's type, the mode for the card-field parsers.
     */
    public CommandResponse sendCardRead(int timeoutSec) {
        this.prepareDevice();
        this.sendRaw(CommandBuilder.cmdQueryRecord);
        this.response = new CommandResponse();
        try {
            byte[] data = this.receiveData(RECEIVE_TIMEOUT);
            if(this.phoneParams.getLastReading().equals(new StringBuilder().append(0).toString())) {
                this.log.info("非5800");
                this.reader.transceiver.setEnabled(false);
            }
            if(data != null) {
                this.parseResponse(data,this.response);
                if(this.response.payload != null) {
                    this.dispatchResponse(timeoutSec, this.response);
                }
            }
            else {
                this.handleChecksumError(this.response);
            }
        }
        catch(DeviceException2 de) {
            this.reader.transceiver.setEnabled(false);
            this.handleUserCancel(this.response);
        }
        catch(IOException ie) {
            this.reader.transceiver.setEnabled(false);
            this.handleTimeout(this.response);
        }
        return this.response;
    }

    /**
     * Returns the first type byte from queryTerminalType when the device's result byte is 0,
     * otherwise -1. The byte is signed, so type values above 127 come back negative, and 0xFF
     * cannot be told apart from failure.
     */
    public int getTerminalType() {
        this.log.info("获取终端类型");
        this.prepareDevice();
        TerminalInfo ti = this.queryTerminalType();
        int ackResult = ti.getAckResult();
        this.log.info("ackResult: " + ackResult);
        if(ackResult == 0) {
            byte[] typeData = ti.getTypeData();
            this.log.info("成功：" + ackResult);
            return typeData[0];
        }
        this.log.info("应答结果:" + ackResult);
        return -1;
    }

    /**
     * Returns the shared response; mode is not read.
     */
    public CommandResponse lastResponse(int mode) {
        return this.response;
    }

    /**
     * Sends cmdQueryConfig and, on success, reads the vendor and terminal id from the payload.
     */
    public CommandResponse getVersionInfo() {
        this.prepareDevice();
        this.sendRaw(CommandBuilder.cmdQueryConfig);
        this.response = new CommandResponse();
        try {
            byte[] data = this.receiveData(RECEIVE_TIMEOUT);
            if(data != null) {
                this.parseResponse(data, this.response);
                this.log.info("返回结果：" + this.response.resultCode);
                if(this.response.payload != null && this.response.resultCode == 0) {
                    this.parseVendorInfo(this.response.payload, this.response);
                }
            }
            else {
                this.handleChecksumError(this.response);
            }
        }
        catch(DeviceException2 de) {
            this.handleUserCancel(this.response);
        }
        catch(IOException ie) {
            this.handleTimeout(this.response);
        }
        return this.response;
    }

    /**
     * Acknowledged exchange on buildFrame0x0301. A successful final payload is kept whole as the
     * amount.
     */
    public CommandResponse sendSessionCommand(int timeoutSec) {
        this.prepareDevice();
        this.response = new CommandResponse();
        StateHolder ack = this.sendAndWait(this.commandBuilder.buildFrame0x0301(timeoutSec));
        if(ack.state == CardReaderProtocol.ACK_TIMEOUT) {
            this.listener.onNoResponse();
            this.response.resultCode = CardReaderProtocol.RESULT_TIMEOUT;
            this.log.debug("没有收到应答信息");
            return this.response;
        }
        else if(ack.state == CardReaderProtocol.ACK_CANCELLED) {
            this.response.resultCode = CardReaderProtocol.RESULT_USER_CANCEL;
            this.log.debug("USER EXIT");
            return this.response;
        }
        else if(ack.state == CardReaderProtocol.ACK_ERROR) {
            if(ack.buffer == null) {
                this.response.resultCode = CardReaderProtocol.RESULT_CHECKSUM_ERROR;
                this.listener.onChecksumError();
                this.log.debug("应答信息校验和错误");
                return this.response;
            }
            else {
                this.parseResponse(ack.buffer,this.response);
                this.log.info("应答信息错误，应答结果为" + ByteUtil.byteToHex(this.response.resultCode));
                return this.response;
            }
        }
        else {
            this.log.debug("收到了应答");
            this.listener.onWaitingInput();
            timeoutSec = (timeoutSec + 3) * 1000;
            try {
                byte[] data = this.receiveData(timeoutSec);
                if(data != null) {
                    this.parseResponse(data,this.response);
                    if(this.response.payload != null && this.response.resultCode == 0) {
                        this.storeAmount(this.response);
                    }
                }
                else {
                    this.handleChecksumError(this.response);
                }
            }
            catch(DeviceException2 de) {
                this.handleUserCancel(this.response);
            }
            catch(IOException ie) {
                this.handleTimeout(this.response);
            }
            return this.response;
        }
    }

    /**
     * Cancels anything still pending on the transceiver, then sends cmdQueryState and waits
     * RECEIVE_TIMEOUT. detectDevice uses the result code to decide whether the terminal works.
     * Every path disables the transceiver.
     */
    public CommandResponse checkTerminal() {
        this.cancelLastCommand();
        this.prepareDevice();
        this.sendRaw(CommandBuilder.cmdQueryState);
        this.response = new CommandResponse();
        try {
            byte[] data = this.receiveData(RECEIVE_TIMEOUT);
            if(data != null) {
                this.parseResponse(data,this.response);
            }
            else {
                this.handleChecksumError(this.response);
            }
            this.reader.transceiver.setEnabled(false);
        }
        catch(DeviceException2 de) {
            this.handleUserCancel(this.response);
            this.reader.transceiver.setEnabled(false);
        }
        catch(IOException ie) {
            this.handleTimeout(this.response);
            this.log.debug("time out ");
            this.reader.transceiver.setEnabled(false);
        }
        return this.response;
    }

    /**
     * Sends cmdQueryUsage. The check value from extractCheckValue is present only when a session
     * key is set, and payload and check value are both only logged.
     */
    public CommandResponse getDataAndChecksum() {
        this.prepareDevice();
        this.sendRaw(CommandBuilder.cmdQueryUsage);
        this.response = new CommandResponse();
        try {
            byte[] data = this.receiveData(RECEIVE_TIMEOUT);
            if(this.phoneParams.getLastReading().equals(new StringBuilder().append(0).toString())) {
                this.log.info("非5800");
                this.reader.transceiver.setEnabled(false);
            }
            if(data != null) {
                this.parseResponse(data,this.response);
                if(this.response.resultCode == 0 && this.response.payload != null && this.response.checkValue != null) {
                    this.log.info("get data=" + ByteUtil.toHexString(this.response.payload, 0, this.response.payload.length) +
                            "   get checkvalue=" + ByteUtil.toHexString(this.response.checkValue, 0, this.response.checkValue.length));
                }
            }
            else {
                this.handleChecksumError(this.response);
            }
        }
        catch(DeviceException2 de) {
            this.reader.transceiver.setEnabled(false);
            this.handleUserCancel(this.response);
        }
        catch(IOException ie) {
            this.reader.transceiver.setEnabled(false);
            this.handleTimeout(this.response);
        }
        return this.response;
    }

    /**
     * Sends cmdQueryHistory and fills only the header fields.
     */
    public CommandResponse getStatus() {
        this.prepareDevice();
        this.sendRaw(CommandBuilder.cmdQueryHistory);
        this.response = new CommandResponse();
        try {
            byte[] data = this.receiveData(RECEIVE_TIMEOUT);
            if(this.phoneParams.getLastReading().equals(new StringBuilder().append(0).toString())) {
                this.log.info("非5800");
                this.reader.transceiver.setEnabled(false);
            }
            if(data != null) {
                this.parseResponse(data,this.response);
            }
            else {
                this.handleChecksumError(this.response);
            }
        }
        catch(DeviceException2 de) {
            this.reader.transceiver.setEnabled(false);
            this.handleUserCancel(this.response);
        }
        catch(IOException ie) {
            this.reader.transceiver.setEnabled(false);
            this.handleTimeout(this.response);
        }
        return this.response;
    }

    /**
     * Cancels whatever the transceiver is doing. Any exception, including one from a missing
     * transceiver, is swallowed, so checkTerminal can always call it first.
     */
    public void cancelLastCommand() {
        try {
            this.log.debug("撤销上次命令");
            this.reader.transceiver.cancel();
        }
        catch(Exception e) {
        }
    }

    /**
     * Polls deviceState every 50 ms while it is 0, for at most 41 sleeps (about 2 s). STATE_READY
     * triggers a checkTerminal probe, and only a result code of 0 counts as success. Any other
     * state, including a state still at 0, counts as failure. The listener always receives either
     * onDeviceReady or onDeviceUnavailable.
     */
    public boolean detectDevice() {
        this.log.debug("into device detect , device state=" + this.deviceState);
        boolean result = false;
        int timer = 0;
        while(this.deviceState == 0 && timer <= 40) {
            ++timer;
            try { Thread.sleep(50);
            }catch(InterruptedException ie) {
                ie.printStackTrace();
            }
        }

        if(this.deviceState == CardReaderProtocol.STATE_UNPLUGGED) {
            this.log.debug("未检测到终端插入");
        }
        else if(this.deviceState == CardReaderProtocol.STATE_READY) {
            this.log.info("begin to test command");
            CommandResponse resp = this.checkTerminal();
            // A timeout earns exactly one more probe; other failures do not.
            if(resp.resultCode == CardReaderProtocol.RESULT_TIMEOUT) {
                resp = this.checkTerminal();
            }
            if(resp.resultCode != 0) {
                this.log.debug("终端不可用");
            }
            else {
                this.log.debug("终端正常");
                result = true;
            }
        }

        if(result) {
            this.listener.onDeviceReady();
        }
        else {
            this.listener.onDeviceUnavailable();
        }

        return result;
    }

    public String getSdkVersion() {
        return this.sdkVersion;
    }

    /**
     * Registers for headset plug broadcasts once; repeated calls do nothing while a receiver is
     * held.
     */
    public void registerHeadsetReceiver() {
        if(this.headsetReceiver == null) {
            this.headsetReceiver = new HeadsetPlugReceiver(this);
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.intent.action.HEADSET_PLUG");
            this.context.registerReceiver(this.headsetReceiver, filter);
            this.log.info("register ServiceReceiver");
        }
    }

    /**
     * Unregisters the receiver if one is held and forgets it, so that registerHeadsetReceiver can
     * register a new one later.
     */
    public void unregisterHeadsetReceiver() {
        if(this.headsetReceiver != null) {
            this.context.unregisterReceiver(this.headsetReceiver);
            this.headsetReceiver = null;
            this.log.info("unregister ServiceReceiver");
        }
    }
}
