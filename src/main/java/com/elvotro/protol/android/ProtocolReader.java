/*
 * Drives a card-reader terminal over an audio link by sending command frames and decoding the
 * replies. Each public command configures and connects the link with per-phone audio settings,
 * builds a frame with CommandBuilder and sends it, appending a MAC when a session key is set. It
 * then waits for the reply and decodes it into a new CommandResponse kept in the shared response
 * field. Some commands first wait for an acknowledgement frame, retry once on a bad one, and only
 * then wait the longer user-input timeout. The constructor saves and changes the ringer mode and
 * music volume, and releaseDevice puts them back, so the two calls belong together.
 */
package com.elvotro.protol.android;

import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.elvotro.android.exception.DeviceException2;
import com.elvotro.android.config.ByteUtils;
import com.elvotro.android.config.ConfigStore;
import com.elvotro.android.config.Logger2;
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

/**
 * Every command overwrites the response and lastReceived fields and drives the one shared device
 * link. Calls must therefore run one at a time, and callers should read a returned CommandResponse
 * before issuing the next command.
 */
public class ProtocolReader {
    /**
     * Holds the second packet built by splitIntoBlocks, with its field count in byte 0.
     * sendSplitData reads it only when blockSplit is 1. It is static, so all instances share it.
     */
    private static byte[] secondBlock; //顺序有关的多区 第二包
    /**
     * Computed from the running total of all fields, so after the loop it reflects the full
     * length. For example, a total of 650 bytes gives 1, and any total of 800 or more makes
     * splitIntoBlocks return false.
     */
    private static int blockSplit; //总长度除以 400：0 为一包，1 为两包
    /**
     * The command code given to splitIntoBlocks, passed on by sendSplitData as the mode argument
     * of every sendAndReceive call for that split.
     */
    private static int blockMode;
    /**
     * Byte 0 holds the number of fields packed into this first packet, followed by their encoded
     * bytes back to back.
     */
    private static byte[] firstBlock; //顺序有关的多区 第一包

    public CommandResponse response;

    /**
     * detectTerminal treats a deviceState of 0 as still undecided, stateNotDetected as no terminal
     * plugged in, and stateReady as ready to be probed with a command.
     */
    static int stateNotDetected = 1;
    private static int stateConnected = 2;
    private static int stateBusy = 3;
    static int stateReady = 4;
    /**
     * Used as the whole wait for single-shot commands and for each acknowledgement wait. Commands
     * that wait for the user instead compute their own wait from a seconds argument plus three.
     */
    private static int responseTimeoutMs = 5000; //接收应答包的超时时间 5s

    /**
     * Local result codes, written into response.resultCode when no usable reply arrived. A device
     * reply that succeeds carries 0. resultAmountTooLong is set only by sendSplitData, when the
     * fields do not fit into two packets.
     */
    private static byte resultTimeout = 0x01;
    private static byte resultChecksumError = -0x01;
    private static byte resultUserExit = 0x0a;
    private static byte resultAmountTooLong = -0x09;
    
    /**
     * Values of ReceiveResult.state as set by receiveAck. Only ackOk lets a two-stage command go
     * on to wait for the real result. ackResendNeeded triggers the single retry in sendAndWaitAck.
     */
    static int ackResendNeeded = 2;
    private static int ackOk = 1;
    private static int ackUserExit = 3;
    private static int ackTimeout = 4;

    /**
     * Null whenever no receiver is registered. register and unregister both check it, so repeated
     * calls to either one do nothing extra.
     */
    private HeadsetReceiver headsetReceiver;

    /**
     * When this is non-null, sendRaw appends a MAC to outgoing frames, parseResponse checks the
     * MAC of incoming frames, and extractCheckValue fills checkValue. When it is null, all three
     * steps are skipped.
     */
    public byte[] sessionKey = null;
    Logger2 log = Logger2.getLogger(ProtocolReader.class);
    /**
     * Starts at 0 and is set back to 0 by releaseDevice. detectTerminal polls it while it stays 0.
     */
    int deviceState = 0;
    /**
     * The one link object from getInstance. Every instance drives the same device through it.
     */
    CSwiperAudioLink device = CSwiperAudioLink.getInstance();
    /**
     * Raw bytes of the most recent frame received. Every receive overwrites it, including the
     * acknowledgement wait of the two-stage commands.
     */
    private byte[] lastReceived = null;
    private boolean initialized = false;
    private String sdkVersion = "sdk ver 3.11";
    private Context context;
    private CommandBuilder packetBuilder = new CommandBuilder();
    private AudioManager audioManager;

    /**
     * Receives progress events (waiting for card, input or PIN) and error events (no ack,
     * checksum, key, device) as the commands run.
     */
    ReaderListener callback;

    PhoneDbHelper dbHelper;
    /**
     * Never null once the constructor finishes. When its lastReading value is "0", the transceiver
     * is switched active around each send and receive and inactive afterwards. Otherwise it stays
     * active.
     */
    private ShortAudioSettings phoneParameter;
    /**
     * The database row for this phone model. It is null when no row matched or when the lookup
     * threw, and the defaults are then used.
     */
    private AudioSettings dbParameter;

    public ReaderListener getCallback() {
        return callback;
    }

    /**
     * Registers the headset receiver, then builds phoneParameter from the database row or from
     * fixed defaults, and finally saves and changes the audio settings. Call releaseDevice when
     * done so the receiver is removed and the saved ringer mode and volume come back.
     */
    public ProtocolReader(Context context, ReaderListener callback) {
        this.context = context;
        this.callback = callback;

        log.info("SDK ver: " + sdkVersion);
        registerHeadsetReceiver();

        // Any failure while opening or querying the database is swallowed here. dbParameter then
        // stays null, and the default settings below are used.
        try {
            dbHelper = com.elvotro.android.parameters.PhoneDbHelper
                    .getInstance(this.context);
            dbParameter = queryDbParameter(CSwiperAudioLink.getDeviceName());
        } catch (Exception ex) {

        }

        // Copies the database tuning into the short settings object that the link takes in
        // prepareDevice. Whatever the database says, the send speed is always "1".
        if (dbParameter != null) {
            log.info("OK");
            phoneParameter = new ShortAudioSettings();
            phoneParameter.setHeadLength(dbParameter.getHeadLength());
            phoneParameter.setOutSampleFreq(dbParameter.getOldOutSampleFreq());
            log.info("dbParameter.getOldOutSampleF()"
                    + dbParameter.getOldOutSampleFreq());
            phoneParameter.setInSampleFreq(dbParameter.getOldOutSampleFreq());
            phoneParameter.setSoundEffect(dbParameter.getSoundEffect());
            phoneParameter.setSendSpeed("1");
            phoneParameter.setLastReading(dbParameter.getLastReading());
            phoneParameter.setPausesType(dbParameter.getPausesType());
            phoneParameter.setExtraValue(dbParameter.getDecodeParam());

            phoneParameter.setPlayTime(dbParameter.getPlayTime());
            phoneParameter.setStreamVolumeFlags(dbParameter
                    .getStreamVolumeFlags());

        }

        // Fallback tuning: 8000 Hz in both directions, head length 500, play time 100, volume
        // flags 4. A lastReading of "0" here turns on the transceiver toggling.
        if (phoneParameter == null) {
            log.info("NULL");
            phoneParameter = new ShortAudioSettings();
            phoneParameter.setHeadLength("500");
            phoneParameter.setInSampleFreq("8000");
            phoneParameter.setOutSampleFreq("8000");
            phoneParameter.setSoundEffect("0");
            phoneParameter.setSendSpeed("1");
            phoneParameter.setLastReading("0");
            phoneParameter.setPausesType("1");
            phoneParameter.setExtraValue("1");

            phoneParameter.setPlayTime("100");
            phoneParameter.setStreamVolumeFlags("4");
        }
        // Runs after phoneParameter is set, because applyAudioSettings checks it before reading
        // the stored volume.
        applyAudioSettings();
    }

    /**
     * Called at the start of every command. It pushes the FSK settings and connects at 8000 with
     * the current phone settings. In lastReading "0" mode it activates the transceiver, and the
     * command deactivates it after receiving. An IOException only fires onDeviceError and is
     * swallowed, so the caller still goes on to send and receive.
     */
    private void prepareDevice() {

        try {
            log.info("phoneParameter is" + phoneParameter);
            device.configureFsk(phoneParameter);
            device.connect(8000, false, phoneParameter);

            if (phoneParameter.getLastReading().equals("0")) {
                device.transceiver.setActive(true);
            }
        } catch (IOException ex) {
            callback.onDeviceError();
            ex.printStackTrace();
        }
    }

    /**
     * Single-shot exchange, used only by sendSplitData. It builds a simple frame from the two
     * packet counters, the mode and the data, then waits for the reply. No frame maps to
     * resultChecksumError, DeviceException2 to resultUserExit, and IOException to resultTimeout.
     * The result is also left in the response field.
     */
    private CommandResponse sendAndReceive(int type1, int type, int mode,
                                           byte[] data, int timeout) {
        prepareDevice();
        sendRaw(packetBuilder.buildSimpleFrame(type1, type, mode, data));
        response = new CommandResponse();

        // timeout is in seconds and gets three seconds of margin. For example, a timeout of 30
        // gives a wait of 33000 ms.
        int waitmsicres = (timeout + 3) * 1000;
        try {
            this.lastReceived = receiveWithTimeout(waitmsicres);
            // The transceiver is turned off only in lastReading "0" mode after a normal receive.
            // On both exception paths it is turned off in every mode.
            if (phoneParameter.getLastReading().equals("0")) {
                log.info("非5800");
                device.transceiver.setActive(false);
            }

            if (this.lastReceived != null) {
                parseResponse(this.lastReceived, response);

            } else {
                setChecksumError(response);
            }

        } catch (DeviceException2 ex) {
            device.transceiver.setActive(false);
            setUserExit(response);

        } catch (IOException ex) {
            device.transceiver.setActive(false);
            setTimeoutError(response);
        }

        return response;
    }

    /**
     * Used by sendDetectCommand. It picks a payload parser by comparing the two status bytes of
     * the reply with the FrameConstants values. A code that matches none of them leaves only the
     * fields parseResponse already set. commandCode matters only to the field parsers, which use
     * it to decide which optional fields exist.
     */
    private void dispatchResponse(int commandCode, CommandResponse response) {
        byte[] commandBytes = response.commandCode;

        if (response.data == null)
            return;

        if (Arrays.equals(commandBytes, FrameConstants.frameHeader)) {
            copyPsamAndTerminal(response);
        } else {
            if (Arrays.equals(commandBytes, FrameConstants.frameType1)) {
                storeRandom(response.data, response);
            } else {
                if (Arrays.equals(commandBytes, FrameConstants.frameType5)) {
                    storePin(response.data, response);
                } else {
                    if (Arrays.equals(commandBytes, FrameConstants.frameType6)) {
                        copyMac(response);
                    } else {
                        if (Arrays.equals(commandBytes, FrameConstants.frameType7)) {
                            storeCiphertextAndPan(response.data, response);
                        } else {
                            if (Arrays.equals(commandBytes, FrameConstants.frameType8)) {
                                parseFrameFields(commandCode, response.data,
                                        response);
                            } else {
                                if (Arrays.equals(commandBytes,
                                        FrameConstants.frameTypeNeg128)) {
                                    parseDeviceInfo(response);
                                } else if (Arrays.equals(commandBytes,
                                        FrameConstants.frameTypeNeg120)) {
                                    parseFrameFields(commandCode, response.data,
                                            response);
                                } else if (Arrays.equals(commandBytes,
                                        FrameConstants.frameType18)) {
                                    parseVendorTerminal(response.data, response);
                                } else if (Arrays.equals(commandBytes,
                                        FrameConstants.frameTypeNeg109)) {
                                    parseExtendedFields(commandCode,
                                            response.data, response);
                                } else if (Arrays.equals(commandBytes,
                                        FrameConstants.frameThreeHeader)) {
                                    copyCardNo(response);
                                } else if (Arrays.equals(commandBytes,
                                        FrameConstants.frameType3Sub1)) {
                                    parseTrackBlocks(response.data, response);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Decodes this layout: for codes 2 and 3, a length-prefixed card number, then a
     * length-prefixed track cipher. For any nonzero code, a PIN fills everything except the last
     * 26 bytes. Then come a fixed 8-byte PSAM number, a 10-byte terminal number and an 8-byte MAC.
     * A bound check that fails returns early and keeps the fields already filled. Example: 60
     * bytes, code 1, track length 20 puts the PIN at offsets 21..33, PSAM at 34..41, terminal at
     * 42..51 and MAC at 52..59.
     */
    private void parseFrameFields(int commandCode, byte[] src,
                                  CommandResponse resp) {
        if (src == null)
            return;

        int offset = 0;
        int totalLen = src.length;
        int len;

        if (commandCode == 2 || commandCode == 3) {
            // The length byte is read as unsigned, so a field can hold 0 to 255 bytes. A length of
            // 0 leaves cardNo unset.
            len = ByteUtil.toUnsigned(src[offset++]);
            if (offset + len > totalLen)
                return;

            if (len != 0) {
                resp.cardNo = new byte[len];
                System.arraycopy(src, offset, resp.cardNo, 0, len);
                offset += len;
                this.log.info("输入卡号：" + ByteUtil.toHex(resp.cardNo, 0, len));
            }
        }

        len = ByteUtil.toUnsigned(src[offset++]);
        if (offset + len > totalLen)
            return;

        if (len != 0) {
            resp.trackCipher = new byte[len];
            System.arraycopy(src, offset, resp.trackCipher, 0, len);
            offset += len;
            this.log.info("磁道密文：" + ByteUtil.toHex(resp.trackCipher, 0, len));
        }

        if (commandCode != 0) {
            // The last 26 bytes are kept for PSAM (8), terminal (10) and MAC (8), so the PIN takes
            // whatever lies between.
            len = totalLen - offset - 26;

            // len is negative when fewer than 26 bytes remain, so this test passes. The len > 0
            // test below then skips the PIN.
            if (offset + len > totalLen)
                return;

            if (len > 0) {
                resp.pin = new byte[len];
                System.arraycopy(src, offset, resp.pin, 0, len);
                offset += len;
                this.log.info("密码：" + ByteUtil.toHex(resp.pin, 0, len));
            }
        }

        // The three fixed-size tail fields are each checked on their own, so a short payload can
        // still yield PSAM alone, or PSAM and terminal.
        if (offset + 8 > totalLen)
            return;

        resp.psamNo = new byte[8];
        System.arraycopy(src, offset, resp.psamNo, 0, 8);
        offset += 8;
        this.log.info("PSAM卡号：" + ByteUtil.toHex(resp.psamNo, 0, 8));

        if (offset + 10 > totalLen)
            return;

        resp.terminalNo = new byte[10];
        System.arraycopy(src, offset, resp.terminalNo, 0, 10);
        offset += 10;
        this.log.info("终端序列号：" + ByteUtil.toHex(resp.terminalNo, 0, 10));

        if (offset + 8 > totalLen)
            return;

        resp.mac = new byte[8];
        System.arraycopy(src, offset, resp.mac, 0, 8);
        this.log.info("MAC：" + ByteUtil.toHex(resp.mac, 0, 8));
    }

    /**
     * Used when the receive returned no frame at all. It sets result -1 and fires onChecksumError.
     * A null response is ignored without any callback.
     */
    private void setChecksumError(CommandResponse response) {
        if (response != null) {
            response.resultCode = resultChecksumError;
            this.callback.onChecksumError();
            this.log.info("返回结果" + ByteUtil.toHexByte(response.resultCode));

            this.log.debug("校验和错误");
        }
    }

    /**
     * Used by passThrough. Byte 0 becomes dataTag and the rest is copied into dataBody. The array
     * must not be empty, because byte 0 is read without a length check.
     */
    private void storeData(byte[] dataBuff, CommandResponse response) {

        this.log.info("data" + ByteUtil.toHex(dataBuff, 0, dataBuff.length));
        response.dataTag = dataBuff[0];

        response.dataBody = new byte[dataBuff.length - 1];
        System.arraycopy(dataBuff, 1, response.dataBody, 0, dataBuff.length - 1);
    }

    //多域顺序相关接口：将多个原始内容按 400 字节拼接成至多两包，每包首字节为该包的域个数
    private static boolean splitIntoBlocks(int mode, String[] value) {
        // Recorded before the length checks, so a call that returns false still replaces the mode
        // from the previous call.
        blockMode = mode;
        byte[][] fsrc = new byte[value.length][];

        for (int i = 0; i < value.length; i++) {
            fsrc[i] = new byte[value[i].length()];
            fsrc[i] = encodeGb2312Header(value[i]);
        }

        int index = 0;
        int temp = 0;
        int sum1 = -1;
        int sum2 = 0;
        int firLen = 0;
        int secLen = 0;

        // Adds up field lengths in order. While the total stays under 400, sum1 marks the last
        // field of the first packet and secLen its length. Once the total reaches 400, firLen is
        // the second packet's length and sum2 its field count. Example: lengths 150, 200, 120 give
        // totals 150, 350, 470, so sum1=1, secLen=350, firLen=120, sum2=1.
        for (int i = 0; i < value.length; i++) {
            temp += fsrc[i].length;
            blockSplit = temp / 400;

            switch (blockSplit) {
                case 0:
                    secLen = temp;
                    sum1 = i;
                    break;
                case 1:
                    firLen = temp - secLen;
                    sum2 = i - sum1;
                    break;
                default:
                    return false;
            }
        }

        // Both write positions start at 1, because byte 0 of each packet holds its field count.
        index = 1;
        int secondIndex = 1;
        // Continuing the example: firstBlock is 351 bytes with count 2 (fields 0 and 1), and
        // secondBlock is 121 bytes with count 1 (field 2).
        for (int i = 0; i <= blockSplit; i++) {
            if (i == 0) {
                firstBlock = new byte[secLen + 1];
                firstBlock[0] = ((byte)(sum1 + 1));
                for (int k = 0; k <= sum1; k++) {
                    System.arraycopy(fsrc[k], 0, firstBlock, index, fsrc[k].length);
                    index += fsrc[k].length;
                }
            } else {
                secondBlock = new byte[firLen + 1];
                secondBlock[0] = ((byte)sum2);
                for (int k = sum1 + 1; k <= sum1 + sum2; k++) {
                    System.arraycopy(fsrc[k], 0, secondBlock, secondIndex,
                            fsrc[k].length);
                    secondIndex += fsrc[k].length;
                }
            }
        }

        // The second packet, count byte included, must also fit in 400 bytes. For example, secLen
        // 350 and firLen 420 give a total of 770, which passes the loop, but 421 > 400 fails here.
        if (firLen + 1 > 400) {
            return false;
        }

        return true;
    }

    /**
     * Encodes the string as GB2312 and packs its first two bytes into one: the low nibble of byte
     * 0 goes high and the low nibble of byte 1 goes low. Byte 1 becomes the count of the remaining
     * bytes, which follow unchanged. Example: "12AB" gives 0x31 0x32 0x41 0x42, which becomes 0x12
     * 0x02 0x41 0x42. The string must encode to at least two bytes.
     */
    public static byte[] encodeGb2312Header(String value) {
        byte[] data = null;
        try {
            data = value.getBytes("GB2312");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        byte[] card_client = new byte[data.length];
        card_client[0] = (byte) ((data[0] << 4) | (data[1] & 0xf));
        card_client[1] = (byte) (data.length - 2);
        System
                .arraycopy(data, 2, card_client, 2, data.length - 2);
        return card_client;
    }

    /**
     * True only when status bytes 3 and 4 and result byte 5 of a raw frame equal these exact
     * constants.
     */
    private boolean isStatusOk(byte[] receive) {
        return ((receive[3] == 9) && (receive[4] == 7) && (receive[5] == 10));
    }

    /**
     * Looks up the row for this phone model. It first queries every row, calls reset on the helper
     * when there are none, and then queries with the model condition. The map key carries its own
     * "=" operator for the helper. It returns the first matching row, or null when none matched.
     */
    private AudioSettings queryDbParameter(String DeviceName) {
        Map conditionMap = new HashMap();
        conditionMap.put("modelnumber=", DeviceName);
        List list;
        this.log.info("手机型号:" + DeviceName);
        dbHelper = com.elvotro.android.parameters.PhoneDbHelper
                .getInstance(this.context);

        list = this.dbHelper.query(null);
        this.log.info("数据库总记录数" + list.size());
        if (list.size() == 0) {
            this.dbHelper.reset();
        }
        list = this.dbHelper.query(conditionMap);
        if ((list != null) && (list.size() > 0)) {
            return ((com.elvotro.android.parameters.AudioSettings) list.get(0));
        }
        return null;
    }

    /**
     * Byte 0 is a flag byte. The other fields are length-prefixed and come in this order: card
     * number for codes 2 and 3, card-number cipher if flag 0x08 is set, track, PIN for nonzero
     * codes, PSAM, terminal, MAC. Example: tag 0x28 with code 0 reads card-number cipher, raw
     * track, PSAM, terminal and MAC. Any field that overruns the payload stops parsing.
     */
    private void parseExtendedFields(int commandCode, byte[] data,
                                     CommandResponse response) {

        if (data == null) {
            return;
        }

        int offset = 0;
        int len = data.length, l = -1;

        byte fieldTag = data[offset++];

        if ((commandCode == 2) || (commandCode == 3)) {
            l = ByteUtil.toUnsigned(data[offset++]);
            if (offset + l > len) {
                return;
            } else {
                if (l != 0) {
                    response.cardNo = new byte[l];
                    System.arraycopy(data, offset, response.cardNo, 0, l);
                    offset += l;
                    this.log.info("输入卡号："
                            + ByteUtil.toHex(response.cardNo, 0, l));
                }
            }
        }

        // Flag 0x08 means a card-number cipher is present. Without it, the next length byte
        // belongs to the track field.
        if ((fieldTag & 0x08) == 8) {
            l = ByteUtil.toUnsigned(data[offset++]);
            if (offset + l > len) {
                return;
            } else {
                if (l != 0) {
                    response.cardNoCipher = new byte[l];
                    System.arraycopy(data, offset, response.cardNoCipher, 0, l);
                    offset += l;
                    this.log.info("卡号密文："
                            + ByteUtil.toHex(response.cardNoCipher, 0, l));
                }
            }
        }

        // Flag 0x20 means the track field holds raw tracks separated by 0xFF, which parseTrackData
        // splits. Otherwise the whole field is stored as track cipher.
        if ((fieldTag & 0x20) == 32) {
            l = ByteUtil.toUnsigned(data[offset++]);
            if (offset + l > len) {
                return;
            }
            if (l != 0) {
                byte[] trackBlock = new byte[l];
                System.arraycopy(data, offset, trackBlock, 0, l);
                offset += l;
                parseTrackData(trackBlock, response);
            }
        } else {

            l = ByteUtil.toUnsigned(data[offset++]);

            if (offset + l > len) {
                return;
            } else {
                if (l != 0) {
                    response.trackCipher = new byte[l];
                    System.arraycopy(data, offset, response.trackCipher, 0, l);
                    offset += l;
                    this.log.info("磁道密文："
                            + ByteUtil.toHex(response.trackCipher, 0, l));
                }
            }
        }

        if (commandCode != 0) {
            l = ByteUtil.toUnsigned(data[offset++]);

            if (offset + l > len) {
                return;
            } else {
                if (l != 0) {
                    response.pin = new byte[l];
                    System.arraycopy(data, offset, response.pin, 0, l);
                    offset += l;
                    this.log.info("密码：" + ByteUtil.toHex(response.pin, 0, l));
                }
            }
        }

        l = ByteUtil.toUnsigned(data[offset++]);

        if (offset + l > len) {
            return;
        } else {
            if (l != 0) {
                response.psamNo = new byte[l];
                System.arraycopy(data, offset, response.psamNo, 0, l);
                offset += l;
                this.log.info("PSAM卡号："
                        + ByteUtil.toHex(response.psamNo, 0, l));
            }
        }

        l = ByteUtil.toUnsigned(data[offset++]);

        if (offset + l > len) {
            return;
        } else {
            if (l != 0) {
                response.terminalNo = new byte[l];
                System.arraycopy(data, offset, response.terminalNo, 0, l);
                offset += l;
                this.log.info("终端序列号："
                        + ByteUtil.toHex(response.terminalNo, 0, l));
            }
        }

        l = ByteUtil.toUnsigned(data[offset++]);

        // The MAC must end exactly at the end of the payload. Any trailing byte, or a shortfall,
        // leaves mac unset.
        if (offset + l != len) {
            return;
        } else {
            if (l != 0) {
                response.mac = new byte[l];
                System.arraycopy(data, offset, response.mac, 0, l);

                this.log.info("MAC：" + ByteUtil.toHex(response.mac, 0, l));

            }
        }
    }

    /**
     * Used on IOException from the receive, and by sendStringCommand when no frame arrives. It
     * sets result 0x01 and fires onTimeout.
     */
    private void setTimeoutError(CommandResponse response) {
        if (response != null) {
            response.resultCode = resultTimeout;
            this.callback.onTimeout();
            this.log.info("返回结果" + ByteUtil.toHexByte(response.resultCode));
            this.log.debug("命令处理超时");
        }
    }

    /**
     * Every command sends through here. With a session key, CryptoUtil.appendMac adds the MAC
     * before sending. If that step or the send throws, onKeyError fires and nothing further
     * happens, so the caller then waits for a reply that was never asked for. In lastReading "0"
     * mode the transceiver is activated first.
     */
    private void sendRaw(byte[] command) {
        if (this.phoneParameter.getLastReading().equals("0")) {
            device.transceiver.setActive(true);
        }

        if (sessionKey != null)
            try {
                command = CryptoUtil.appendMac(command, sessionKey);
                device.sendData(command);
            } catch (Exception e) {
                this.callback.onKeyError();
                this.log.debug("input key error");

            }
        else {
            device.sendData(command);
        }
    }

    /**
     * Reads the frame as bytes 0-1 length, byte 2 command type, bytes 3-4 status code, byte 5
     * result, bytes 6-7 payload length, payload from byte 8, and a MAC in the last 4 bytes. A
     * failed MAC check replaces the result with 0xFE (-2 as a byte), except for status code
     * "0200". The frame needs at least 8 bytes.
     */
    private void parseResponse(byte[] lastReceived, CommandResponse response) {
        response.commandType = getCommandType(lastReceived);
        response.commandCode = getStatusBytes(lastReceived);

        response.resultCode = getResultCode(lastReceived);
        response.data = extractPayload(lastReceived);
        response.checkValue = extractCheckValue(lastReceived);
        String code = ByteUtils.toHexString(response.commandCode);
        if (!(this.verifyMac(lastReceived, this.sessionKey))
                && (!code.equals("0200"))) {
            this.log.info("校验不对返回 FE");
            response.resultCode = (byte) (0xFE);
        }
    }

    /**
     * With no key it always returns true. Otherwise the MAC is the last 4 bytes, and it covers
     * bytes 2 up to the MAC, skipping the two length bytes. Example: a 20-byte frame compares
     * bytes 16..19 with the MAC computed over bytes 2..15 (14 bytes). If the computation throws,
     * onKeyError fires and the result is false.
     */
    private boolean verifyMac(byte[] lastReceived, byte[] sessionKey) {
        boolean bool = false;
        if (sessionKey == null) {
            bool = true;

        } else {
            byte[] mac = new byte[4];

            System.arraycopy(lastReceived, lastReceived.length - 4, mac, 0, 4);

            byte[] dataMAC = new byte[lastReceived.length - 6];
            int index = 2;
            System
                    .arraycopy(lastReceived, index, dataMAC, 0,
                            lastReceived.length - 6);
            try {
                byte[] calcMac = CryptoUtil.computeMac(dataMAC, sessionKey);
                bool = Arrays.equals(mac, calcMac);
            } catch (Exception e) {
                this.callback.onKeyError();
                e.printStackTrace();
            }
        }
        return bool;
    }

    /**
     * Sends the frame and waits for its acknowledgement. Only ackResendNeeded triggers a second
     * send and wait, and it happens once. Timeout and user exit return at once. The returned
     * result carries the frame for callers that parse a rejected acknowledgement.
     */
    private ReceiveResult sendAndWaitAck(byte[] command) {
        ReceiveResult result = new ReceiveResult(this);

        sendRaw(command);
        result = receiveAck();

        if (result.state == ackResendNeeded) {
            this.log.debug("send again");
            sendRaw(command);
            result = receiveAck();
        }
        return result;
    }

    /**
     * Used on DeviceException2 from a receive. It sets result 0x0a and, unlike the timeout and
     * checksum paths, fires no callback.
     */
    private void setUserExit(CommandResponse response) {
        if (response != null) {
            response.resultCode = resultUserExit;
            this.log.info("返回结果" + ByteUtil.toHexByte(response.resultCode));

            this.log.debug("用户退出");
        }
    }

    /**
     * Reads two length-prefixed fields in order: vendor id, then terminal id. A zero length leaves
     * that field unset. A null payload clears both.
     */
    private void parseVendorTerminal(byte[] data, CommandResponse resp) {
        if (data != null) {
            int offset = 0;

            int Vendorlen = ByteUtil.toUnsigned(data[offset++]);

            if (Vendorlen != 0) {
                resp.vendorId = new byte[Vendorlen];
                System.arraycopy(data, offset, resp.vendorId, 0, Vendorlen);
                offset += Vendorlen;
                this.log.info("return vendor="
                        + ByteUtil.toHex(resp.vendorId, 0, resp.vendorId.length));
            }
            Vendorlen = ByteUtil.toUnsigned(data[offset++]);

            if (Vendorlen != 0) {
                resp.terminalId = new byte[Vendorlen];
                System.arraycopy(data, offset, resp.terminalId, 0, Vendorlen);
                this.log.info("ter id="
                        + ByteUtil.toHex(resp.terminalId, 0, resp.terminalId.length));
            }
        } else {
            resp.vendorId = null;
            resp.terminalId = null;
        }
    }

    /**
     * Points dataEnc at the payload array itself, so both fields refer to the same bytes.
     */
    private void copyDataEnc(CommandResponse response) {
        if (response.data != null) {
            response.dataEnc = response.data;
            this.log.info("返回的DataEnc:"
                    + ByteUtil.toHex(response.dataEnc, 0, response.dataEnc.length));
        }
    }

    /**
     * The last 8 bytes are the PAN. The rest holds a first track run ending at the first 0xFF
     * (-1), any number of 0xFF separators, and a second run ending at the next 0xFF or at the PAN.
     * A first run of 21 bytes or more is stored as track3, a shorter one as track2, and a second
     * run always overwrites track3. Example: 15 bytes, FF FF, 40 bytes, PAN gives track2 = 15
     * bytes and track3 = 40 bytes.
     */
    private void parseTrackBlocks(byte[] data, CommandResponse response) {
        if (data == null) {
            return;
        }

        response.pan = new byte[8];
        System.arraycopy(data, data.length - 8, response.pan, 0, 8);
        this.log.info("PAN："
                + ByteUtil.toHex(response.pan, 0, response.pan.length));

        byte[] tr1;
        byte[] tr2 = null;

        int index = 0;
        int datalen = data.length - 8;
        while (index < datalen) {
            if (data[index] == -1) {
                break;
            }
            index++;
        }

        tr1 = new byte[index];
        System.arraycopy(data, 0, tr1, 0, index);
        for (; index < datalen; index++) {
            if (data[index] != -1) {
                break;
            }
        }

        int temp = index;
        for (; temp < datalen; temp++) {
            if (data[temp] == -1) {
                break;
            }
        }

        int len2 = temp - index;
        if (len2 != 0) {
            tr2 = new byte[len2];
            System.arraycopy(data, index, tr2, 0, len2);
        }

        if (tr1.length >= 21) {
            response.track3 = tr1;
            this.log.info("三磁道数据："
                    + ByteUtil
                    .toHex(response.track3, 0, response.track3.length));
        } else {
            response.track2 = tr1;
            this.log.info("二磁道数据："
                    + ByteUtil
                    .toHex(response.track2, 0, response.track2.length));
        }

        if (tr2 != null) {
            response.track3 = tr2;
            this.log.info("三磁道数据："
                    + ByteUtil
                    .toHex(response.track3, 0, response.track3.length));
        }
    }

    /**
     * Byte 2 of the raw frame holds the command type.
     */
    private byte getCommandType(byte[] serialBytes) {
        return serialBytes[2];
    }

    /**
     * Points cardNo at the whole payload array, without copying it.
     */
    private void copyCardNo(CommandResponse response) {
        if (response.data != null) {
            response.cardNo = response.data;
            this.log.info("card no="
                    + ByteUtil.toHex(response.cardNo, 0, response.cardNo.length));
        }
    }

    /**
     * Splits a raw track field the same way as parseTrackBlocks, but there is no PAN at the end,
     * so the whole array is searched. A first run of 21 bytes or more goes to track3, and a second
     * run overwrites track3.
     */
    private void parseTrackData(byte[] trackBlock, CommandResponse response) {
        if (trackBlock != null) {

            int index = 0;

            while (index < trackBlock.length) {
                if (trackBlock[index] == -1) {
                    break;
                }
                index++;
            }

            byte[] tr1 = new byte[index];
            System.arraycopy(trackBlock, 0, tr1, 0, index);
            for (; index < trackBlock.length; index++) {
                if (trackBlock[index] != -1) {
                    break;
                }
            }

            int temp = index;
            for (; temp < trackBlock.length; temp++) {
                if (trackBlock[temp] == -1) {
                    break;
                }
            }

            int len2 = temp - index;
            byte[] tr2 = null;

            if (len2 != 0) {
                tr2 = new byte[len2];
                System
                        .arraycopy(trackBlock, index, tr2, 0, len2);
            }

            if (tr1.length >= 21) {
                response.track3 = tr1;

                this.log.info("三磁道数据："
                        + ByteUtil.toHex(response.track3, 0,
                        response.track3.length));
            } else {
                response.track2 = tr1;
                this.log.info("二磁道数据："
                        + ByteUtil.toHex(response.track2, 0,
                        response.track2.length));
            }

            if (tr2 != null) {
                response.track3 = tr2;
                this.log.info("三磁道数据："
                        + ByteUtil.toHex(response.track3, 0,
                        response.track3.length));
            }
        }
    }

    /**
     * Points userInput at the whole payload. sendCommand uses it after a successful input wait.
     */
    private void copyUserInput(CommandResponse response) {
        if (response.data != null) {
            response.userInput = response.data;
            this.log.info("用户输入"
                    + ByteUtil.toHex(response.userInput, 0, response.userInput.length));
        }
    }

    /**
     * The log line reads this.response rather than the parameter, so callers must pass
     * this.response, as every caller here does.
     */
    private void storePin(byte[] pin, CommandResponse response) {
        if (pin != null) {
            response.pin = pin;
            this.log.info("返回的PIN:"
                    + ByteUtil.toHex(this.response.pin, 0, this.response.pin.length));
        }
    }

    /**
     * Bytes 3 and 4 of the raw frame form the status code that dispatchResponse compares and that
     * parseResponse exempts from the MAC check when it equals "0200".
     */
    private byte[] getStatusBytes(byte[] serialBytes) {
        byte[] res = new byte[2];
        System.arraycopy(serialBytes, 3, res, 0, 2);
        return res;
    }

    /**
     * Byte 5 of the raw frame holds the result. 0 means success, and an acknowledgement frame
     * carries -128 (0x80) when accepted.
     */
    private byte getResultCode(byte[] serialBytes) {
        return serialBytes[5];
    }

    /**
     * Points userAmount at the whole payload. sendBatchCommand uses it after a successful input
     * wait.
     */
    private void copyAmount(CommandResponse response) {
        if (response.data != null) {
            response.userAmount = response.data;

            this.log.info("用户输入金额"
                    + ByteUtil.toHex(response.userAmount, 0, response.userAmount.length));
        }
    }

    /**
     * Like storePin, the log line reads this.response, so the argument must belong to
     * this.response.
     */
    private void storeRandom(byte[] random, CommandResponse response) {
        if (random != null) {
            response.random = random;
            this.log.info("返回随机数："
                    + ByteUtil.toHex(this.response.random, 0, this.response.random.length));
        }
    }

    /**
     * Stores the frame in lastReceived and returns it. It may return null, which callers count as
     * a checksum error. In lastReading "0" mode the transceiver is switched on before and off
     * after a normal receive. On an exception it is left on and both exception types are rethrown
     * unchanged, so callers turn it off themselves.
     */
    private byte[] receiveWithTimeout(int msecTimeout) throws IOException {
        try {
            if (this.phoneParameter.getLastReading().equals("0")) {
                device.transceiver.setActive(true);
            }

            lastReceived = device.receiveData(msecTimeout);

            if (this.phoneParameter.getLastReading().equals("0")) {
                device.transceiver.setActive(false);
            }

        } catch (DeviceException2 localDeviceException2) {
            throw localDeviceException2;
        } catch (IOException ioException) {
            throw ioException;
        }

        return lastReceived;
    }

    /**
     * Payload bytes 0..7 become the PSAM number, and bytes 8..17 the terminal number when at least
     * 18 bytes exist. A payload under 8 bytes clears both.
     */
    private void copyPsamAndTerminal(CommandResponse response) {
        if ((response.data != null) && (response.data.length >= 8)) {
            byte[] cardNo = new byte[8];
            System.arraycopy(response.data, 0, cardNo, 0, 8);
            response.psamNo = cardNo;
            this.log.info("返回卡号："
                    + ByteUtil.toHex(response.psamNo, 0, response.psamNo.length));

            if (response.data.length < 18) {
                response.terminalNo = null;
            } else {
                byte[] terminalNo = new byte[10];
                System.arraycopy(response.data, 8, terminalNo, 0, 10);
                response.terminalNo = terminalNo;
                this.log.info("返回终端号："
                        + ByteUtil.toHex(response.terminalNo, 0,
                        response.terminalNo.length));
            }
        } else {
            response.psamNo = null;
            response.terminalNo = null;
        }
    }

    /**
     * The last 8 bytes are the PAN and everything before them is track cipher. For example, a
     * 40-byte payload gives 32 bytes of cipher. The payload must hold at least 8 bytes.
     */
    private void storeCiphertextAndPan(byte[] trackCipherAndPan,
                                       CommandResponse response) {
        if (trackCipherAndPan != null) {
            response.trackCipher = new byte[trackCipherAndPan.length - 8];
            System.arraycopy(trackCipherAndPan, 0, response.trackCipher, 0,
                    trackCipherAndPan.length - 8);

            this.log.info("磁道密文="
                    + ByteUtil.toHex(response.trackCipher, 0,
                    response.trackCipher.length));

            response.pan = new byte[8];
            System.arraycopy(trackCipherAndPan, trackCipherAndPan.length - 8,
                    response.pan, 0, 8);

            this.log.info("PAN=" + ByteUtil.toHex(response.pan, 0,
                    response.pan.length));
        }
    }

    // 校验值取自帧头长度字段所指位置减 2 处的 4 个字节
    private byte[] extractCheckValue(byte[] frameData) {
        byte[] result;
        if (this.sessionKey != null) {
            result = new byte[4];
            int highByte = ByteUtil.toUnsigned(frameData[0]) << 8;
            int lowByte = ByteUtil.toUnsigned(frameData[1]);
            int totalLen = highByte + lowByte - 2;

            if (totalLen < 0 || totalLen > frameData.length - 4) {
                return null;
            }
            System.arraycopy(frameData, totalLen, result, 0, 4);
        } else {
            result = null;
        }

        return result;
    }

    /**
     * Payload layout: 8-byte PSAM, 10-byte terminal, then at byte 18 a version length followed by
     * version bytes from 19. A version length of 0, or one that overruns the payload, leaves
     * versionInfo as it was. Payloads of 18 bytes or fewer fall through to the final line, which
     * clears versionInfo.
     */
    private void parseDeviceInfo(CommandResponse response) {
        if (response.data == null) {
            return;
        }

        if (response.data.length < 8) {
            response.psamNo = null;
            response.terminalNo = null;
        } else {
            response.psamNo = new byte[8];
            System.arraycopy(response.data, 0, response.psamNo, 0, 8);
            this.log.info("PSAM卡号="
                    + ByteUtil.toHex(response.psamNo, 0, 8));

            if (response.data.length < 18) {
                response.terminalNo = null;
            } else {
                response.terminalNo = new byte[10];
                System.arraycopy(response.data, 8, response.terminalNo, 0, 10);
                this.log.info("   终端ID="
                        + ByteUtil
                        .toHex(response.terminalNo, 0, 10));

                if (response.data.length > 18) {
                    int len = ByteUtil.toUnsigned(response.data[18]);
                    if (len != 0 && len <= response.data.length - 19) {
                        response.versionInfo = new byte[len];
                        System.arraycopy(response.data, 19,
                                response.versionInfo, 0, len);
                    }
                    if (response.versionInfo != null) {
                        this.log.info("    版本信息="
                                + ByteUtil.toAscii(response.versionInfo, 0,
                                response.versionInfo.length));
                    }
                    return;
                }
            }
        }
        response.versionInfo = null;
    }

    /**
     * Bytes 6-7 give the payload length, high byte first. Example: 0x00 0x1A copies 26 bytes from
     * byte 8. A length of 0, or one longer than the frame holds, yields null, and then the payload
     * parsers are skipped.
     */
    private byte[] extractPayload(byte[] frameData) {
        byte[] result;
        int highByte = ByteUtil.toUnsigned(frameData[6]) << 8;
        int lowByte = ByteUtil.toUnsigned(frameData[7]);
        int dataLen = highByte + lowByte;

        if (dataLen != 0 && dataLen <= frameData.length - 8) {
            result = new byte[dataLen];
            System.arraycopy(frameData, 8, result, 0, dataLen);
        } else {
            result = null;
        }

        return result;
    }

    /**
     * Points mac at the whole payload. getMac uses it after a successful reply.
     */
    private void copyMac(CommandResponse response) {
        if (response.data != null) {
            response.mac = response.data;
            this.log.info("返回的MAC:"
                    + ByteUtil.toHex(response.mac, 0, response.mac.length));
        }
    }

    /**
     * Waits the standard 5 s for an acknowledgement frame. It is accepted only when the result
     * byte is -128. No frame, or any other result, asks for a resend. DeviceException2 maps to
     * user exit and IOException to timeout. The frame, if any, is kept in result.data.
     */
    private ReceiveResult receiveAck() {
        ReceiveResult result = new ReceiveResult(this);

        try {
            this.lastReceived = receiveWithTimeout(responseTimeoutMs);

            result.data = this.lastReceived;

            if (this.lastReceived == null) {
                this.log.debug("recv ack null");
                result.state = ackResendNeeded;
            } else {
                if (getResultCode(this.lastReceived) == -128) {
                    this.log.debug("recv ack ok");
                    result.state = ackOk;
                } else {
                    this.log.debug("recv ack false");
                    result.state = ackResendNeeded;
                }
            }
        } catch (DeviceException2 localDeviceException) {
            result.state = ackUserExit;

        } catch (IOException localIOException) {
            result.state = ackTimeout;
        }

        return result;
    }

    /**
     * Saves the current ringer mode and the volume of stream 3 (STREAM_MUSIC) into ConfigStore
     * under "Config" for restoreAudioSettings. It then forces the normal ringer mode and sets the
     * music volume to a percentage of its maximum taken from the database row, using the row's
     * volume flags.
     */
    private void applyAudioSettings() {
        this.audioManager = ((AudioManager) this.context
                .getSystemService(Context.AUDIO_SERVICE));
        this.log.debug("getRingerMode" + audioManager.getRingerMode());
        ConfigStore configStore = new ConfigStore(context);
        configStore.setValue("Config", "AudioMode", audioManager.getRingerMode()
                + "");
        audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        this.log.debug("getStreamVolume" + audioManager.getStreamVolume(3));
        configStore.setValue("Config", "AudioVolume",
                audioManager.getStreamVolume(3) + "");
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Default percentage. Example: a maximum of 15 gives 15 * 85 / 100 = 12 in integer math.
        int streamVolume = 85;

        // Any failure to read or parse the stored value, including a missing database row, keeps
        // the 85 default.
        if (phoneParameter != null) {
            try {
                streamVolume = Integer.valueOf(dbParameter.getStreamVolume())
                        .intValue();
            } catch (Exception localException2) {
            }
        }

        int streamVolumeflags = 0;
        if (dbParameter != null) {
            try {
                streamVolumeflags = Integer.valueOf(
                        dbParameter.getStreamVolumeFlags()).intValue();
                log.info("getStreamVolumeflags:" + streamVolumeflags);
            } catch (Exception localException2) {
            }
        }

        // The multiplication comes before the division, so the integer percentage is not truncated
        // to 0 first.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, max
                * streamVolume / 100, streamVolumeflags);
    }

    /**
     * Reads back the values saved by applyAudioSettings and reapplies them. Integer.valueOf throws
     * if they were never saved, so applyAudioSettings must have run first, as the constructor
     * ensures.
     */
    private void restoreAudioSettings() {
        ConfigStore configStore = new ConfigStore(this.context);

        int stream = Integer.valueOf(configStore.getValue("Config", "AudioMode"))
                .intValue();
        this.audioManager.setRingerMode(stream);

        int streamValue = Integer.valueOf(
                configStore.getValue("Config", "AudioVolume")).intValue();
        this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                streamValue, 0);
    }

    /**
     * Single-shot command with the standard 5 s wait. A successful reply's payload is stored as
     * the random value.
     */
    public CommandResponse queryStatus(int commandCode) {
        prepareDevice();
        sendRaw(packetBuilder.buildCommand000202(commandCode));
        this.response = new CommandResponse();
        try {
            this.lastReceived = receiveWithTimeout(responseTimeoutMs);
            if (this.lastReceived != null) {
                parseResponse(this.lastReceived, this.response);
                this.log.info("返回结果：" + this.response.resultCode);
                if ((this.response.data != null) && (this.response.resultCode == 0)) {
                    storeRandom(this.response.data, this.response);
                }
            } else {
                setChecksumError(this.response);
            }
        } catch (DeviceException2 ex) {
            setUserExit(this.response);
        } catch (IOException ex) {
            setTimeoutError(this.response);
        }
        return this.response;
    }

    /**
     * Two-stage exchange. The frame is sent and acknowledged, and only an accepted acknowledgement
     * fires onWaitingForInput and waits for the result, whose payload parseExtendedFields decodes
     * using commandCode. A rejected acknowledgement that still has a frame is parsed so its device
     * result code reaches the caller. Every path turns the transceiver off.
     */
    public CommandResponse sendCommandFull(int commandCode, int commandCategory,
                                           int amountType, int baudIndex, byte pinEntryType, byte[] pan,
                                           byte[] amount, byte[] authCode, int operationMode) {
        prepareDevice();

        byte[] packet = packetBuilder.buildControlFrame(commandCode,
                commandCategory, amountType, baudIndex, pinEntryType, pan,
                amount, authCode, operationMode);

        this.response = new CommandResponse();
        ReceiveResult result = sendAndWaitAck(packet);
        CommandResponse commandResponse;
        if (result.state == ackTimeout) {
            this.callback.onNoAck();
            this.response.resultCode = resultTimeout;
            this.log.debug("没有收到应答信息");
            device.transceiver.setActive(false);

            commandResponse = this.response;
        } else if (result.state == ackUserExit) {
            this.response.resultCode = resultUserExit;
            this.log.debug("用户退出");
            device.transceiver.setActive(false);

            commandResponse = this.response;
        } else if (result.state == ackResendNeeded) {
            if (result.data == null) {
                this.response.resultCode = resultChecksumError;
                this.callback.onChecksumError();
                this.log.debug("应答信息校验和错误");
                device.transceiver.setActive(false);

                commandResponse = this.response;
            } else {
                parseResponse(result.data, this.response);
                this.log.info("应答信息错误，应答结果为"
                        + ByteUtil.toHexByte(this.response.resultCode));
                device.transceiver.setActive(false);

                commandResponse = this.response;
            }
        } else {
            this.callback.onWaitingForInput();
            // operationMode also serves as the input wait in seconds, plus three. For example, 60
            // gives 63000 ms.
            int waitmsicres = (operationMode + 3) * 1000;
            try {
                this.lastReceived = receiveWithTimeout(waitmsicres);
                if (this.lastReceived != null) {
                    parseResponse(this.lastReceived, this.response);
                    if ((this.response.data != null)
                            && (this.response.resultCode == 0))
                        parseExtendedFields(commandCode, this.response.data,
                                this.response);
                } else {
                    setChecksumError(this.response);
                }
                device.transceiver.setActive(false);

            } catch (DeviceException2 ex) {
                setUserExit(this.response);
                device.transceiver.setActive(false);
            } catch (IOException ex) {
                setTimeoutError(this.response);
                device.transceiver.setActive(false);
            }

            commandResponse = this.response;
        }

        return commandResponse;
    }

    /**
     * Same two-stage flow as sendCommandFull, built with buildFrame0x87. On success the payload
     * becomes userInput. This method never turns off the transceiver itself.
     */
    public CommandResponse sendCommand(int commandCode, int param1, int param2,
                                       int amountType, byte[] arg4, byte[] arg5, int operationMode) {
        CommandResponse commandResponse;

        prepareDevice();

        this.response = new CommandResponse();
        byte[] packet = packetBuilder.buildFrame0x87(commandCode, param1,
                param2, amountType, arg4, arg5, operationMode);

        ReceiveResult result = sendAndWaitAck(packet);
        if (result.state == ackTimeout) {
            this.callback.onNoAck();
            this.response.resultCode = resultTimeout;
            this.log.debug("没有收到应答信息");
            commandResponse = this.response;
        } else if (result.state == ackUserExit) {
            this.response.resultCode = resultUserExit;
            this.log.debug("用户退出");
            commandResponse = this.response;
        } else if (result.state == ackResendNeeded) {
            if (result.data == null) {
                this.response.resultCode = resultChecksumError;
                this.callback.onChecksumError();
                this.log.debug("应答信息校验和错误");
                commandResponse = this.response;
            } else {
                parseResponse(result.data, this.response);
                this.log.info("应答信息错误，应答结果为"
                        + ByteUtil.toHexByte(this.response.resultCode));
                commandResponse = this.response;
            }
        } else {
            this.log.debug("收到了应答");
            this.callback.onWaitingForInput();
            int waitmsicres = (operationMode + 3) * 1000;
            try {
                this.lastReceived = receiveWithTimeout(waitmsicres);
                if (this.lastReceived != null) {
                    parseResponse(this.lastReceived, this.response);
                    if ((this.response.data != null)
                            && (this.response.resultCode == 0))
                        copyUserInput(this.response);
                } else {
                    setChecksumError(this.response);
                }
            } catch (DeviceException2 ex) {
                setUserExit(this.response);
            } catch (IOException ex) {
                setTimeoutError(this.response);
            }
            commandResponse = this.response;
        }

        return commandResponse;
    }

    /**
     * Reapplies the audio settings and sends one frame with no acknowledgement stage. It fires
     * onWaitingForCard and waits operationMode + 3 seconds. On success the payload is split into
     * track cipher and an 8-byte PAN.
     */
    public CommandResponse sendPinCommand(int commandCode, int keyIndex,
                                          byte[] pan, int operationMode) {
        CommandResponse commandResponse;
        applyAudioSettings();
        prepareDevice();
        sendRaw(packetBuilder.buildCashFrame(commandCode, keyIndex, pan,
                operationMode));

        this.callback.onWaitingForCard();
        this.response = new CommandResponse();

        int waitmsicres = (operationMode + 3) * 1000;
        try {
            this.lastReceived = receiveWithTimeout(waitmsicres);
            if (this.lastReceived != null) {
                parseResponse(this.lastReceived, this.response);
                if ((this.response.data != null)
                        && (this.response.resultCode == 0)) {
                    storeCiphertextAndPan(this.response.data, this.response);
                }
            } else {
                setChecksumError(this.response);
            }

        } catch (DeviceException2 ex) {
            setUserExit(this.response);
        } catch (IOException ex) {
            setTimeoutError(this.response);
        }

        commandResponse = this.response;
        return commandResponse;
    }

    /**
     * Reapplies the audio settings, sends a frame from the static buildCommandFrame, and waits the
     * standard 5 s. On success the payload becomes the MAC.
     */
    public CommandResponse getMac(int commandCode, int param,
                                  byte[] data, byte[] len) {
        this.log.info("getMAC()");
        applyAudioSettings();
        prepareDevice();
        CommandResponse commandResponse;
        sendRaw(CommandBuilder.buildCommandFrame(commandCode, param, data, len));
        this.response = new CommandResponse();

        try {
            this.lastReceived = receiveWithTimeout(responseTimeoutMs);
            if (this.phoneParameter.getLastReading().equals("0")) {
                this.log.info("非5800");
                device.transceiver.setActive(false);
            }

            if (this.lastReceived != null) {
                parseResponse(this.lastReceived, this.response);
                this.log.info("返回结果：" + this.response.resultCode);
                if ((this.response.data != null)
                        && (this.response.resultCode == 0))
                    copyMac(this.response);
            } else {
                setChecksumError(this.response);
            }

        } catch (DeviceException2 ex) {

            device.transceiver.setActive(false);
            setUserExit(this.response);
        } catch (IOException ex) {
            device.transceiver.setActive(false);
            setTimeoutError(this.response);
        }

        commandResponse = this.response;
        return commandResponse;
    }

    /**
     * length serves as the wait in seconds, plus three, after onWaitingForPin fires. On success
     * the payload becomes the PIN.
     */
    public CommandResponse sendEncryptedCommand(int commandCode,
                                                int param1, byte[] param2, byte[] arg5, byte[] data,
                                                int length) {
        CommandResponse commandResponse;
        prepareDevice();
        byte[] cmd = packetBuilder.buildSectionFrame(commandCode,
                param1, param2, arg5, data, length);
        sendRaw(cmd);

        this.callback.onWaitingForPin();
        this.response = new CommandResponse();
        int waitmsicres = (length + 3) * 1000;
        try {
            this.lastReceived = receiveWithTimeout(waitmsicres);
            if (this.lastReceived != null) {
                parseResponse(this.lastReceived, this.response);
                this.log.info("返回结果：" + this.response.resultCode);
                if ((this.response.data != null)
                        && (this.response.resultCode == 0))
                    storePin(this.response.data, this.response);
            } else {
                setChecksumError(this.response);
            }
        } catch (DeviceException2 ex) {

            setUserExit(this.response);
        } catch (IOException ex) {
            setTimeoutError(this.response);
        }

        commandResponse = this.response;
        return commandResponse;
    }

    /**
     * Single-shot with the standard 5 s wait. The payload is not decoded, so callers read
     * resultCode and data directly.
     */
    public CommandResponse sendMultiSection(int commandCode,
                                            byte[] param1, byte[] data, byte[] authCode) {
        CommandResponse commandResponse;
        prepareDevice();
        byte[] packet = CommandBuilder.buildMultiSectionFrame(
                commandCode, param1, data, authCode);
        sendRaw(packet);

        this.response = new CommandResponse();
        try {
            this.lastReceived = receiveWithTimeout(responseTimeoutMs);
            if (this.lastReceived != null) {
                parseResponse(this.lastReceived, this.response);
                this.log.info("返回结果：" + this.response.resultCode);
            } else {
                setChecksumError(this.response);
            }
        } catch (DeviceException2 ex) {

            setUserExit(this.response);
        } catch (IOException ex) {
            setTimeoutError(this.response);
        }

        commandResponse = this.response;
        return commandResponse;
    }

    public CommandResponse sendBlock(int arg0,
                                     byte[] pan) {

        CommandResponse commandResponse = response;

        return commandResponse;
    }

    /**
     * Single-shot with the standard 5 s wait. operationMode only goes into the frame builder, and
     * the payload is left undecoded.
     */
    public CommandResponse sendFixedBlock(int param, byte[] data,
                                          int operationMode) {
        CommandResponse commandResponse;
        prepareDevice();
        sendRaw(packetBuilder.buildFrame0x0A(param, data,
                operationMode));

        this.response = new CommandResponse();
        try {
            this.lastReceived = receiveWithTimeout(responseTimeoutMs);
            if (this.lastReceived != null) {
                parseResponse(this.lastReceived, this.response);
                this.log.info("返回结果：" + this.response.resultCode);
            } else {
                setChecksumError(this.response);
            }
        } catch (DeviceException2 ex) {

            setUserExit(this.response);
        } catch (IOException ex) {
            setTimeoutError(this.response);
        }

        commandResponse = this.response;
        return commandResponse;
    }

    /**
     * Single-shot with the wait set to operationMode + 3 seconds. On success parseFrameFields
     * decodes card number, track cipher, PIN, PSAM, terminal and MAC by commandCode.
     */
    public CommandResponse sendMultiFieldCommand(int commandCode,
                                                 byte[] fieldData, byte[] param2, byte[] inputAmount, int operationMode) {
        CommandResponse commandResponse;
        prepareDevice();
        sendRaw(packetBuilder.buildFrame0x08(commandCode, fieldData, param2,
                inputAmount, operationMode));

        this.callback.onWaitingForInput();
        this.response = new CommandResponse();

        int waitmsicres = (operationMode + 3) * 1000;
        try {
            this.lastReceived = receiveWithTimeout(waitmsicres);
            if (this.lastReceived != null) {
                parseResponse(this.lastReceived, this.response);
                if ((this.response.data != null)
                        && (this.response.resultCode == 0))
                    parseFrameFields(commandCode, this.response.data,
                            this.response);
            } else {
                setChecksumError(this.response);
            }
        } catch (DeviceException2 ex) {
            setUserExit(this.response);
        } catch (IOException ex) {
            setTimeoutError(this.response);
        }

        commandResponse = this.response;
        return commandResponse;
    }

    /**
     * Packs the fields into at most two packets. One packet goes out as 1 of 1. Two go out as 1 of
     * 2 and then 2 of 2, and only the second reply is returned. If packing fails, nothing is sent
     * and the result is resultAmountTooLong.
     */
    public CommandResponse sendSplitData(int commandCode, String[] fieldData, int timeout) {
        // This local shadows the response field, but sendAndReceive also sets the field.
        CommandResponse response = new CommandResponse();

        if (splitIntoBlocks(commandCode, fieldData)) {
            if (blockSplit == 0) {
                response = sendAndReceive(1, 1, blockMode, firstBlock, timeout);
            } else if (blockSplit == 1) {
                sendAndReceive(1, 2, blockMode, firstBlock, timeout);
                response = sendAndReceive(2, 2, blockMode, secondBlock, timeout);
            }

        } else {
            this.log.debug("数据超长");
            response.resultCode = resultAmountTooLong;

        }
        return response;
    }

    /**
     * Unlike the other single-shot commands, a missing frame is reported as a timeout rather than
     * a checksum error. The result goes into a local object, so the response field is left
     * untouched.
     */
    public CommandResponse sendStringCommand(String cmd, String data) {
        prepareDevice();
        CommandResponse response;
        sendRaw(CommandBuilder.buildTextCommand(cmd, data));

        response = new CommandResponse();
        try {
            this.lastReceived = receiveWithTimeout(responseTimeoutMs);
            if (this.lastReceived != null) {
                parseResponse(this.lastReceived, response);
                this.log.info("返回结果：" + response.resultCode);
            } else {
                setTimeoutError(response);
            }

        } catch (DeviceException2 ex) {
            setUserExit(response);
        } catch (IOException ex) {
            setTimeoutError(response);
        }

        return response;
    }

    public CommandResponse getStub(boolean param1, boolean param2) {
        CommandResponse commandResponse = this.response;
        return commandResponse;
    }

    /**
     * Two-stage exchange. After an accepted acknowledgement it waits timeout + 3 seconds, without
     * firing onWaitingForInput, and leaves the payload undecoded.
     */
    public CommandResponse sendFrame(byte[] payload, int timeout) {
        prepareDevice();

        this.response = new CommandResponse();
        byte[] packet = packetBuilder.buildFrame0x0D(payload, timeout);

        ReceiveResult receive = sendAndWaitAck(packet);
        CommandResponse commandResponse;
        if (receive.state == ackTimeout) {
            this.callback.onNoAck();
            this.response.resultCode = resultTimeout;
            this.log.debug("没有收到应答信息");

            commandResponse = this.response;
        } else if (receive.state == ackUserExit) {
            this.response.resultCode = resultUserExit;
            this.log.debug("USER EXIT");

            commandResponse = this.response;
        } else if (receive.state == ackResendNeeded) {
            if (receive.data == null) {
                this.response.resultCode = resultChecksumError;
                this.callback.onChecksumError();
                this.log.debug("应答信息校验和错误");

                commandResponse = this.response;
            } else {
                parseResponse(receive.data, this.response);
                this.log.info("应答信息错误，应答结果为"
                        + ByteUtil.toHexByte(this.response.resultCode));
                commandResponse = this.response;
            }
        } else {
            this.log.info("收到了应答");

            int waitmsicres = (timeout + 3) * 1000;
            try {
                this.lastReceived = receiveWithTimeout(waitmsicres);
                if (this.lastReceived != null) {
                    parseResponse(this.lastReceived, this.response);
                    this.log.info("回显结果"
                            + ByteUtil.toHexByte(this.response.resultCode));
                } else {
                    setChecksumError(this.response);
                }
            } catch (DeviceException2 ex) {
                setUserExit(this.response);
            } catch (IOException ex) {
                setTimeoutError(this.response);
            }
            commandResponse = this.response;
        }

        return commandResponse;
    }

    /**
     * Two-stage exchange for a frame built by the caller. sendRaw still appends a MAC when a
     * session key is set, so rawFrame must be unsigned.
     */
    public CommandResponse sendRawFrame(byte[] rawFrame,
                                        int timeout) {
        prepareDevice();

        this.response = new CommandResponse();
        ReceiveResult receive = sendAndWaitAck(rawFrame);
        CommandResponse commandResponse;
        if (receive.state == ackTimeout) {
            this.callback.onNoAck();
            this.response.resultCode = resultTimeout;
            this.log.debug("没有收到应答信息");
            commandResponse = this.response;
        } else if (receive.state == ackUserExit) {
            this.response.resultCode = resultUserExit;
            this.log.debug("用户退出");
            commandResponse = this.response;
        } else if (receive.state == ackResendNeeded) {
            if (receive.data == null) {
                this.response.resultCode = resultChecksumError;
                this.callback.onChecksumError();
                this.log.debug("应答信息校验和错误");
                commandResponse = this.response;
            } else {
                parseResponse(receive.data, this.response);
                this.log.info("应答信息错误，应答结果为"
                        + ByteUtil.toHexByte(this.response.resultCode));
                commandResponse = this.response;
            }
        } else {
            this.callback.onWaitingForInput();
            int waitmsicres = (timeout + 3) * 1000;
            try {
                this.lastReceived = receiveWithTimeout(waitmsicres);
                if (this.lastReceived != null) {
                    parseResponse(this.lastReceived, this.response);
                } else {
                    setChecksumError(this.response);
                }
            } catch (DeviceException2 ex) {
                setUserExit(this.response);
            } catch (IOException ex) {
                setTimeoutError(this.response);
            }
            commandResponse = this.response;
        }

        return commandResponse;
    }

    /**
     * Single-shot with the standard 5 s wait. The payload is left undecoded.
     */
    public CommandResponse sendCommandBytes(byte[] data, byte[] data1) {
        CommandResponse commandResponse;
        prepareDevice();
        byte[] flag = packetBuilder.buildFrame0x11(data, data1);
        sendRaw(flag);

        this.response = new CommandResponse();
        try {
            this.lastReceived = receiveWithTimeout(responseTimeoutMs);
            if (this.lastReceived != null) {
                parseResponse(this.lastReceived, this.response);
                this.log.info("返回结果：" + this.response.resultCode);
            } else {
                setChecksumError(this.response);
            }
        } catch (DeviceException2 ex) {

            setUserExit(this.response);
        } catch (IOException ex) {
            setTimeoutError(this.response);
        }

        commandResponse = this.response;
        return commandResponse;
    }

    /**
     * Delegates to sendMultiSection with command code 0 and returns its result.
     */
    public CommandResponse sendCommandWithKeys(
            byte[] commandBlock, byte[] amountBlock, byte[] pinBlock) {
        CommandResponse commandResponse = this.sendMultiSection(0,
                commandBlock, amountBlock, pinBlock);
        return commandResponse;
    }

    /**
     * Affects every later send, MAC check and check-value extraction. Passing null turns all three
     * off.
     */
    public void setSessionKey(byte[] key) {
        this.sessionKey = key;
    }

    /**
     * commandCode is also the card wait in seconds, plus three. For example, code 27 gives 30000
     * ms. On success the payload becomes cardNo.
     */
    public CommandResponse sendSecondCommand(int commandCode) {
        CommandResponse commandResponse;
        prepareDevice();
        sendRaw(packetBuilder.buildFixedFrame0300(commandCode));

        this.callback.onWaitingForCard();
        this.response = new CommandResponse();

        int waitmsicres = (commandCode + 3) * 1000;
        try {
            this.lastReceived = receiveWithTimeout(waitmsicres);
            if (this.phoneParameter.getLastReading().equals("0")) {
                this.log.info("非5800");
                device.transceiver.setActive(false);
            }

            if (this.lastReceived != null) {
                parseResponse(this.lastReceived, this.response);
                if ((this.response.data != null)
                        && (this.response.resultCode == 0))
                    copyCardNo(this.response);
            } else {
                setChecksumError(this.response);
            }

        } catch (DeviceException2 ex) {

            device.transceiver.setActive(false);
            setUserExit(this.response);
        } catch (IOException ex) {
            device.transceiver.setActive(false);
            setTimeoutError(this.response);
        }

        commandResponse = this.response;
        return commandResponse;
    }

    /**
     * Waits exactly timeout seconds, with no three-second margin. Payload data is kept when the
     * result is 0 or -2, the 0xFE code parseResponse sets on a failed MAC check. It is then split
     * into tag and body by storeData.
     */
    public CommandResponse passThrough(int commandCode,
                                       int subCommand, byte[] data, int timeout) {
        CommandResponse commandResponse;
        log.info("透传指令");
        prepareDevice();

        sendRaw(packetBuilder.buildFrame0xFF(commandCode,
                subCommand, data, timeout));

        this.response = new CommandResponse();
        int waitmsicres = timeout * 1000;
        try {
            this.lastReceived = receiveWithTimeout(waitmsicres);

            if (this.lastReceived != null) {
                parseResponse(this.lastReceived, this.response);
                this.log.info("返回结果：" + this.response.resultCode);
                if ((this.response.resultCode != 0)
                        && (this.response.resultCode != -2)) {
                    this.log.info("返回错误");
                } else if (this.response.data != null) {
                    storeData(this.response.data, this.response);
                }
            } else {
                setChecksumError(this.response);
            }
        } catch (DeviceException2 ex) {
            setUserExit(this.response);
        } catch (IOException ex) {
            setTimeoutError(this.response);
        }

        commandResponse = this.response;
        return commandResponse;
    }

    /**
     * Reapplies the audio settings and sends an encrypted frame. Only the result code is reported,
     * and the payload is left undecoded.
     */
    public CommandResponse checkMac(int commandCode, int param,
                                    byte[] data, byte[] len) {
        this.log.info("CheckMAC()");
        CommandResponse commandResponse;
        applyAudioSettings();
        prepareDevice();
        sendRaw(packetBuilder.buildEncryptedFrame(commandCode, param,
                data, len));
        this.response = new CommandResponse();
        try {
            this.lastReceived = receiveWithTimeout(responseTimeoutMs);

            if (this.phoneParameter.getLastReading().equals("0")) {
                this.log.info("非5800");
                device.transceiver.setActive(false);
            }

            if (this.lastReceived != null) {
                parseResponse(this.lastReceived, this.response);
                this.log.info("返回的结果：" + this.response.resultCode);
            } else {
                setChecksumError(this.response);
            }

        } catch (DeviceException2 ex) {

            device.transceiver.setActive(false);
            setUserExit(this.response);
        } catch (IOException ex) {
            device.transceiver.setActive(false);
            setTimeoutError(this.response);
        }

        commandResponse = this.response;
        return commandResponse;
    }

    /**
     * Two-stage exchange like sendCommandFull. After an accepted acknowledgement it waits timeout
     * + 3 seconds, and parseFrameFields decodes the payload. Every failure path turns the
     * transceiver off.
     */
    public CommandResponse sendAuthCommand(int commandCode,
                                           byte[] packetData, byte[] field, byte[] mac,
                                           int timeout) {
        prepareDevice();
        byte[] packet = packetBuilder.buildSignedFrame(commandCode,
                packetData, field, mac, timeout);

        this.response = new CommandResponse();
        ReceiveResult receive = sendAndWaitAck(packet);
        CommandResponse commandResponse;
        if (receive.state == ackTimeout) {
            this.callback.onNoAck();
            this.response.resultCode = resultTimeout;
            this.log.debug("没有收到应答信息");
            device.transceiver.setActive(false);
            commandResponse = this.response;
        } else if (receive.state == ackUserExit) {
            this.response.resultCode = resultUserExit;
            this.log.debug("用户退出");
            device.transceiver.setActive(false);

            commandResponse = this.response;
        } else if (receive.state == ackResendNeeded) {
            if (receive.data == null) {
                this.response.resultCode = resultChecksumError;
                this.callback.onChecksumError();
                this.log.debug("应答信息校验和错误");
                device.transceiver.setActive(false);

                commandResponse = this.response;
            } else {
                parseResponse(receive.data, this.response);
                this.log.info("应答信息错误，应答结果为"
                        + ByteUtil.toHexByte(this.response.resultCode));
                device.transceiver.setActive(false);

                commandResponse = this.response;
            }
        } else {
            this.log.debug("收到了应答");
            this.callback.onWaitingForInput();
            int waitmsicres = (timeout + 3) * 1000;
            try {
                this.lastReceived = receiveWithTimeout(waitmsicres);
                if (this.lastReceived != null) {
                    parseResponse(this.lastReceived, this.response);
                    if ((this.response.data != null)
                            && (this.response.resultCode == 0))
                        parseFrameFields(commandCode, this.response.data,
                                this.response);
                } else {
                    setChecksumError(this.response);

                    device.transceiver.setActive(false);
                }

            } catch (DeviceException2 ex) {
                setUserExit(this.response);
                device.transceiver.setActive(false);

            } catch (IOException ex) {
                setTimeoutError(this.response);
                device.transceiver.setActive(false);
            }
            commandResponse = this.response;
        }
        return commandResponse;
    }

    /**
     * Order matters: disconnect, then drop the headset receiver, then restore the saved ringer and
     * volume, then reset deviceState to 0. A failed disconnect is only printed, so the remaining
     * cleanup still runs.
     */
    public void releaseDevice() {
        try {
            this.log.debug("RELEASE DEVICE");
            device.disconnect();

        } catch (IOException ex) {
            ex.printStackTrace();
        }
        unregisterHeadsetReceiver();
        restoreAudioSettings();
        deviceState = 0;
    }

    /**
     * Reapplies the audio settings and sends the fixed query frame A. The PSAM and terminal fields
     * are copied whenever a payload exists, even if the result code is nonzero.
     */
    public CommandResponse getPsamNo() {
        CommandResponse commandResponse;
        this.log.info("Get_PsamNo");
        applyAudioSettings();
        prepareDevice();
        sendRaw(CommandBuilder.cmdQueryInfoA);
        this.response = new CommandResponse();
        int descarres = responseTimeoutMs;
        try {
            this.lastReceived = receiveWithTimeout(descarres);
            if (this.phoneParameter.getLastReading().equals("0")) {
                device.transceiver.setActive(false);
            }

            if (this.lastReceived != null) {
                parseResponse(this.lastReceived, this.response);
                this.log.info("返回结果：" + this.response.resultCode);
                if (this.response.data != null) {
                    copyPsamAndTerminal(this.response);
                }
            } else {
                setChecksumError(this.response);
            }

        } catch (DeviceException2 ex) {

            device.transceiver.setActive(false);
            setUserExit(this.response);
        } catch (IOException ex) {
            device.transceiver.setActive(false);
            setTimeoutError(this.response);
        }

        commandResponse = this.response;
        return commandResponse;
    }

    /**
     * commandCode is also the card wait in seconds, plus three. On success parseTrackBlocks splits
     * the payload into tracks and PAN.
     */
    public CommandResponse sendCommandC(int commandCode) {
        CommandResponse commandResponse;
        prepareDevice();
        sendRaw(packetBuilder.buildFixedFrame000C(commandCode));

        this.callback.onWaitingForCard();
        this.response = new CommandResponse();

        int datalen = (commandCode + 3) * 1000;
        try {
            this.lastReceived = receiveWithTimeout(datalen);

            if (this.phoneParameter.getLastReading().equals("0")) {
                this.log.info("非5800");
                device.transceiver.setActive(false);
            }

            if (this.lastReceived != null) {
                parseResponse(this.lastReceived, this.response);
                if ((this.response.data != null)
                        && (this.response.resultCode == 0))
                    parseTrackBlocks(this.response.data, this.response);
            } else {
                setChecksumError(this.response);
            }

        } catch (DeviceException2 ex) {

            device.transceiver.setActive(false);
            setUserExit(this.response);
        } catch (IOException ex) {
            device.transceiver.setActive(false);
            setTimeoutError(this.response);
        }

        commandResponse = this.response;
        return commandResponse;
    }

    /**
     * Single-shot with the standard 5 s wait. On success the payload becomes dataEnc.
     */
    public CommandResponse sendWriteCommand(int commandCode, int param,
                                            byte[] data, byte[] mac) {
        CommandResponse commandResponse;
        prepareDevice();
        byte[] packet = packetBuilder.buildKeyFrame(commandCode,
                param, data, mac);
        sendRaw(packet);

        this.response = new CommandResponse();
        try {
            this.lastReceived = receiveWithTimeout(responseTimeoutMs);
            if (this.lastReceived != null) {
                parseResponse(this.lastReceived, this.response);
                this.log.info("返回结果：" + this.response.resultCode);
                if ((this.response.data != null)
                        && (this.response.resultCode == 0))
                    copyDataEnc(this.response);
            } else {
                setChecksumError(this.response);
            }
        } catch (DeviceException2 ex) {

            setUserExit(this.response);
        } catch (IOException ex) {
            setTimeoutError(this.response);
        }

        commandResponse = this.response;
        return commandResponse;
    }

    /**
     * Sends the given bytes through sendRaw and waits param + 3 seconds. Only the header fields
     * are decoded.
     */
    public CommandResponse sendBytesWithTimeout(byte[] rawData,
                                                int param) {
        CommandResponse commandResponse;

        prepareDevice();
        sendRaw(rawData);

        this.response = new CommandResponse();
        int descarres = (param + 3) * 1000;
        try {
            this.lastReceived = receiveWithTimeout(descarres);
            if (this.lastReceived != null) {
                parseResponse(this.lastReceived, this.response);
                this.log.info("返回结果：" + this.response.resultCode);
            } else {
                setChecksumError(this.response);
            }

        } catch (DeviceException2 ex) {

            setUserExit(this.response);
        } catch (IOException ex) {
            setTimeoutError(this.response);
        }

        commandResponse = this.response;
        return commandResponse;
    }

    /**
     * The raw frame is logged before decoding. parseDeviceInfo runs whenever a payload exists,
     * whatever the result code.
     */
    public CommandResponse readTerminalData() {
        CommandResponse commandResponse;
        prepareDevice();

        sendRaw(CommandBuilder.cmdQueryInfoB);
        this.response = new CommandResponse();

        try {
            this.lastReceived = receiveWithTimeout(responseTimeoutMs);
            if (this.lastReceived != null) {
                this.log
                        .info("recvdata data："
                                + ByteUtil.toHex(this.lastReceived, 0,
                                this.lastReceived.length));
            }

            if (this.lastReceived != null) {
                parseResponse(this.lastReceived, this.response);
                this.log.info("返回结果：" + this.response.resultCode);
                if (this.response.data != null)
                    parseDeviceInfo(this.response);
            } else {
                setChecksumError(this.response);
            }

        } catch (DeviceException2 ex) {
            setUserExit(this.response);
        } catch (IOException ex) {
            setTimeoutError(this.response);
        }

        commandResponse = this.response;
        return commandResponse;
    }

    /**
     * The status bytes of the reply choose the payload parser through dispatchResponse. param is
     * handed on as its commandCode, which decides the optional fields.
     */
    public CommandResponse sendDetectCommand(int param) {
        CommandResponse commandResponse;
        prepareDevice();
        sendRaw(CommandBuilder.cmdQueryRecord);
        this.response = new CommandResponse();
        try {
            this.lastReceived = receiveWithTimeout(responseTimeoutMs);
            if (this.phoneParameter.getLastReading().equals("0")) {
                this.log.info("非5800");
                device.transceiver.setActive(false);
            }

            if (this.lastReceived != null) {
                parseResponse(this.lastReceived, this.response);
                if (this.response.data != null)
                    dispatchResponse(param, this.response);
            } else {
                setChecksumError(this.response);
            }
        } catch (DeviceException2 ex) {
            device.transceiver.setActive(false);
            setUserExit(this.response);
        } catch (IOException ex) {
            device.transceiver.setActive(false);
            setTimeoutError(this.response);
        }

        commandResponse = this.response;
        return commandResponse;
    }

    /**
     * On success the payload is read as a vendor id and a terminal id.
     */
    public CommandResponse sendVerify() {
        CommandResponse commandResponse;
        prepareDevice();
        sendRaw(CommandBuilder.cmdQueryInfoD);
        this.response = new CommandResponse();
        try {
            this.lastReceived = receiveWithTimeout(responseTimeoutMs);
            if (this.lastReceived != null) {
                parseResponse(this.lastReceived, this.response);
                this.log.info("返回结果：" + this.response.resultCode);
                if ((this.response.data != null)
                        && (this.response.resultCode == 0))
                    parseVendorTerminal(this.response.data, this.response);
            } else {
                setChecksumError(this.response);
            }

        } catch (DeviceException2 ex) {
            setUserExit(this.response);
        } catch (IOException ex) {
            setTimeoutError(this.response);
        }

        commandResponse = this.response;
        return commandResponse;
    }

    public CommandResponse getStatusStub(int param) {
        CommandResponse commandResponse = this.response;
        return commandResponse;
    }

    /**
     * Cancels any pending transceiver operation first, so the probe starts on a clean link. The
     * transceiver is turned off on every path. detectTerminal uses this as its liveness check.
     */
    public CommandResponse getDeviceInfo() {
        cancelLastCommand();
        prepareDevice();
        sendRaw(CommandBuilder.cmdQueryCardInfo);
        this.response = new CommandResponse();
        try {
            this.lastReceived = receiveWithTimeout(responseTimeoutMs);
            if (this.lastReceived != null) {
                parseResponse(this.lastReceived, this.response);
            } else {
                setChecksumError(this.response);
            }
            device.transceiver.setActive(false);
        } catch (DeviceException2 ex) {
            setUserExit(this.response);
            device.transceiver.setActive(false);
        } catch (IOException ex) {
            setTimeoutError(this.response);
            this.log.debug("time out ");
            device.transceiver.setActive(false);
        }

        return this.response;
    }

    /**
     * Two-stage exchange. After an accepted acknowledgement it waits commandCode + 3 seconds, and
     * on success the payload becomes userAmount.
     */
    public CommandResponse sendBatchCommand(int commandCode) {
        CommandResponse commandResponse;
        prepareDevice();

        this.response = new CommandResponse();
        byte[] packet = packetBuilder.buildFixedFrame0301(commandCode);

        ReceiveResult receive = sendAndWaitAck(packet);
        if (receive.state == ackTimeout) {
            this.callback.onNoAck();
            this.response.resultCode = resultTimeout;
            this.log.debug("没有收到应答信息");
            commandResponse = this.response;
        } else if (receive.state == ackUserExit) {
            this.response.resultCode = resultUserExit;
            this.log.debug("USER EXIT");
            commandResponse = this.response;
        } else if (receive.state == ackResendNeeded) {
            if (receive.data == null) {
                this.response.resultCode = resultChecksumError;
                this.callback.onChecksumError();
                this.log.debug("应答信息校验和错误");
                commandResponse = this.response;
            } else {
                parseResponse(receive.data, this.response);
                this.log.info("应答信息错误，应答结果为"
                        + ByteUtil.toHexByte(this.response.resultCode));
                commandResponse = this.response;
            }
        } else {
            this.log.debug("收到了应答");
            this.callback.onWaitingForInput();
            int waitmsicres = (commandCode + 3) * 1000;
            try {
                this.lastReceived = receiveWithTimeout(waitmsicres);
                if (this.lastReceived != null) {
                    parseResponse(this.lastReceived, this.response);
                    if ((this.response.data != null)
                            && (this.response.resultCode == 0))
                        copyAmount(this.response);
                } else {
                    setChecksumError(this.response);
                }
            } catch (DeviceException2 ex) {
                setUserExit(this.response);
            } catch (IOException ex) {
                setTimeoutError(this.response);
            }
            commandResponse = this.response;
        }
        return commandResponse;
    }

    /**
     * The check value itself comes from parseResponse, and it is present only when a session key
     * is set. This method only logs the data and check value when both exist and the result is 0.
     */
    public CommandResponse getCheckValue() {

        prepareDevice();
        sendRaw(CommandBuilder.cmdQueryConfig);
        this.response = new CommandResponse();
        try {
            this.lastReceived = receiveWithTimeout(responseTimeoutMs);
            if (this.phoneParameter.getLastReading().equals("0")) {
                this.log.info("非5800");
                device.transceiver.setActive(false);
            }

            if (this.lastReceived != null) {
                parseResponse(this.lastReceived, this.response);
                if ((this.response.resultCode == 0)
                        && (this.response.data != null)
                        && (this.response.checkValue != null))
                    this.log
                            .info("get data="
                                    + ByteUtil.toHex(this.response.data, 0,
                                    this.response.data.length)
                            + "   get checkvalue="
                            + ByteUtil.toHex(this.response.checkValue, 0,
                            this.response.checkValue.length));
            } else {
                setChecksumError(this.response);
            }
        } catch (DeviceException2 ex) {

            device.transceiver.setActive(false);
            setUserExit(this.response);
        } catch (IOException ex) {
            device.transceiver.setActive(false);
            setTimeoutError(this.response);
        }

        return this.response;
    }

    /**
     * Single-shot with the standard 5 s wait. Only the header fields of the reply are decoded.
     */
    public CommandResponse getFirmware() {
        prepareDevice();
        sendRaw(CommandBuilder.cmdQueryState);
        this.response = new CommandResponse();

        try {
            this.lastReceived = receiveWithTimeout(responseTimeoutMs);

            if (this.phoneParameter.getLastReading().equals("0")) {
                this.log.info("非5800");
                device.transceiver.setActive(false);
            }

            if (this.lastReceived != null) {
                parseResponse(this.lastReceived, this.response);
            } else {
                setChecksumError(this.response);
            }
        } catch (DeviceException2 ex) {
            device.transceiver.setActive(false);
            setUserExit(this.response);
        } catch (IOException ex) {
            device.transceiver.setActive(false);
            setTimeoutError(this.response);
        }

        return this.response;
    }

    /**
     * Any exception from the cancel is swallowed, so getDeviceInfo can call this before every
     * probe.
     */
    public void cancelLastCommand() {
        try {
            this.log.debug("撤销上次命令");
            device.transceiver.cancel();
        } catch (Exception ex) {

        }
    }

    /**
     * Waits for deviceState to leave 0, then, if the terminal is ready, probes it with
     * getDeviceInfo. It returns true only when the probe returns result 0. Any other state,
     * including 0 still after the wait, counts as unavailable. onDeviceReady or
     * onDeviceUnavailable fires to match the result.
     */
    public boolean detectTerminal() {
        boolean res = false;
        this.log.debug("into device detect , device state=" + deviceState);
        CommandResponse response1;
        int count = 0;
        // count runs from 0 to 40, giving at most 41 sleeps of 50 ms, about 2.05 s in total.
        while ((deviceState == 0) && (count <= 40)) {
            count++;
            try {
                Thread.sleep(50L);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }

        if (deviceState == stateNotDetected) {
            this.log.debug("未检测到终端插入");
        } else if (deviceState == stateReady) {
            this.log.info("begin to test command");
            response1 = getDeviceInfo();
            // A timed-out probe is retried once. Any other failure code is not retried.
            if (response1.resultCode == resultTimeout) {
                response1 = getDeviceInfo();
            }
            if (response1.resultCode == 0) {
                this.log.debug("终端正常");
                res = true;
            } else {
                this.log.debug("终端不可用");
            }
        }

        if (res) {
            this.callback.onDeviceReady();
        } else {
            this.callback.onDeviceUnavailable();
        }
        return res;
    }

    public String getSdkVersion() {
        return this.sdkVersion;
    }

    /**
     * Listens for the headset-plug broadcast and hands this reader to the receiver. The null check
     * keeps the receiver from being registered twice.
     */
    public void registerHeadsetReceiver() {
        if (headsetReceiver == null) {
            headsetReceiver = new HeadsetReceiver(this);
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.intent.action.HEADSET_PLUG");
            context.registerReceiver(headsetReceiver, filter);
            this.log.info("register ServiceReceiver");
        }
    }

    /**
     * Clears the field after unregistering, so a second call does nothing and register can add a
     * new receiver later.
     */
    public void unregisterHeadsetReceiver() {
        if (headsetReceiver != null) {
            context.unregisterReceiver(headsetReceiver);
            headsetReceiver = null;
            this.log.info("unregister ServiceReceiver");
        }
    }
}
