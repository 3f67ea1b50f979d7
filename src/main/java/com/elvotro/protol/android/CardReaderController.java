/*
 * Drives a card reader terminal over Bluetooth through one shared controller: each public method
 * builds a frame with CommandBuilder, sends it through BluetoothTransport, waits for the reply and
 * decodes it into a CommandResponse or TerminalInfo. Outgoing frames get a MAC appended when
 * macKey is set. Every reply is prefixed with its two-byte length, so parsers find the flag at
 * index 2, command bytes at 3 and 4, the result at 5, the payload length at 6 and 7 and the
 * payload from 8. Card transactions wait for an acknowledgement, then loop on progress frames,
 * reporting each to the ReaderCallback until a final result, a timeout or a cancellation. Call
 * getInstance, then openDevice, and finally closeResources.
 */
package com.elvotro.protol.android;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

import com.elvotro.android.bluetooth.BeepResult;
import com.elvotro.android.bluetooth.BluetoothTransport;
import com.elvotro.android.config.CommandRecorder;
import com.elvotro.android.config.ConfigPrefs;
import com.elvotro.android.config.Logger2;
import com.elvotro.android.fsk.ByteUtil;
import com.elvotro.mackey.ConstantMacKey;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Instances come only from getInstance, so one controller, one registered receiver and one
 * transport serve every caller until closeResources clears the singleton. Several methods lock the
 * instance, but a command and its reply are taken under separate lock acquisitions, so callers
 * must not interleave commands from different threads.
 */
public class CardReaderController {
    /**
     * Hex parameter block that repairPublicKey downloads as the first of its two payloads; its
     * bytes are decoded once into currentPayload when the class loads.
     */
    private static final String emvParamsHex = "319f0605A0000003339F220103DF050420241231DF060101DF070101DF0281B0B0627DEE87864F9C18C13B9A1F025448BF13C58380C91F4CEBA9F9BCB214FF8414E9B59D6ABA10F941C7331768F47B2127907D857FA39AAF8CE02045DD01619D689EE731C551159BE7EB2D51A372FF56B556E5CB2FDE36E23073A44CA215D6C26CA68847B388E39520E0026E62294B557D6470440CA0AEFC9438C923AEC9B2098D6D3A1AF5E8B1DE36F4B53040109D89B77CAFAF70C26C601ABDF59EEC0FDC8A99089140CD2E817E335175B03B7AA33DDF040103DF031487F0CD7C0E86F38F89A66F8C47071A8B88586F26";
    private static final int retryCount = 5;
    public static final String sdkVersion = "IT_SDK_2.5.0.00_20140326";
    public static final int STATUS_OK = 0;
    public static final int STATUS_PENDING = 1;
    /**
     * Second hex parameter block; altPayload holds its bytes, and repairPublicKey sends it with
     * index 1.
     */
    public static final String cardAppParamsHex = "319F0605A0000003339F220102DF050420211231DF060101DF070101DF028190A3767ABD1B6AA69D7F3FBF28C092DE9ED1E658BA5F0909AF7A1CCD907373B7210FDEB16287BA8E78E1529F443976FD27F991EC67D95E5F4E96B127CAB2396A94D6E45CDA44CA4C4867570D6B07542F8D4BF9FF97975DB9891515E66F525D2B3CBEB6D662BFB6C3F338E93B02142BFC44173A3764C56AADD202075B26DC2F9F7D7AE74BD7D00FD05EE430032663D27A57DF040103DF031403BB335A8549A03B87AB089D006F60852E4B8060";
    private static final int FLAG_NONE = 0;
    private static final int INVALID_VALUE = -1;
    /**
     * segmentIndex, sequenceNo, firstSegment and secondSegment are static scratch state written by
     * splitIntoSegments and read straight afterwards by sendTextSegments; they are shared by every
     * caller and guarded by no lock.
     */
    private static int segmentIndex;
    private static int sequenceNo;
    private static byte[] firstSegment;
    private static byte[] secondSegment;
    private static CardReaderController instance;
    /**
     * Static state set to 0 when a contactless card or card progress is reported during a
     * transaction and to 1 by doEmvTransaction on a PIN prompt. It starts at INVALID_VALUE, -1,
     * and no method here sets it back.
     */
    public static int nfcState = INVALID_VALUE;
    /**
     * Reply wait in milliseconds for commands that need no user action. Card and PIN commands
     * instead wait their own timeout plus 3 seconds, and writeIcCard adds 10 000 ms to this value.
     */
    private static int timeoutMs = 5000;
    /**
     * Acknowledgement states stored in AckOutcome.status. receiveAck assigns ACK_OK when the
     * reply's command index is -128 and ACK_ERROR otherwise, and the transaction methods branch on
     * these values.
     */
    static int ACK_ERROR = 0x02;// 其它错误
    private static int ACK_OK = 0x01;// 无错误
    private static int ACK_EXIT = 0x03;// 用户退出
    private static int ACK_NO_RESPONSE = 0x04;// 无回应
    /// <summary>
    /// 无应答
    /// </summary>
    private static byte RESULT_NO_RESPONSE = 0x01;
    /// <summary>
    /// 数据校验和错误
    /// </summary>
    private static byte RESULT_VERIFY_ERROR = (byte) 0xFF;
    /// <summary>
    /// 用户退出
    /// </summary>
    private static byte RESULT_USER_EXIT = 0x0A;
    /// <summary>
    /// 分段后数据过大
    /// </summary>
    private static byte RESULT_DATA_TOO_LARGE = (byte) 0xF7;
    /**
     * Byte forms of the two hex parameter blocks, decoded once at class load so repairPublicKey
     * can send them without converting the hex again.
     */
    private static byte[] currentPayload = ByteUtil.hexToByteArray(emvParamsHex);
    private static final byte[] altPayload = ByteUtil.hexToByteArray(cardAppParamsHex);
    /**
     * Raw list reset by searchDevices before each discovery scan; it is created on the first
     * search and cleared on later ones.
     */
    List foundDevices;
    /**
     * Stored by searchDevices at the start of each scan; the controller's own methods do not read
     * it again.
     */
    BeepResult selectedDevice;
    /**
     * Cleared at the start of each card transaction and set by abortCommand, exitCommand and
     * cancelAndSend. When a transaction's receive returns null while this is set, the method
     * clears it and returns without a timeout callback.
     */
    private boolean cancelRequested;
    /**
     * Address of the last successful openDevice call; a failed connection leaves the previous
     * value in place.
     */
    String connectedAddress;
    Logger2 logger = Logger2.getLogger(CardReaderController.class);
    /**
     * Instance builder for frames whose layout depends on arguments; fixed frames are taken from
     * CommandBuilder's static arrays instead.
     */
    private CommandBuilder packetBuilder = new CommandBuilder();
    /**
     * When true, parseCardResponse and doEmvTransaction cut the hex track data down to the plain
     * track 2 and track 3 characters, using the reported cipher and plain lengths, and rewrite the
     * stored track lengths.
     */
    public boolean secondTrackEnabled = false;
    /**
     * Key CryptoUtil uses to append a MAC to every outgoing frame. It is built once from the hex
     * string that ConstantMacKey returns for a fixed customer ordinal. When it is null, frames are
     * sent bare and getKsnTail returns null.
     */
    protected byte[] macKey = ByteUtil.hexToBytes(ConstantMacKey.getMacKey(Customer.XING_YI_FU.ordinal()));
    /**
     * Number of random bytes appended to encrypted swipe track data. The doIcTransaction methods
     * set it to 8 or 4 before waiting, and parseCardResponse reads it to split the random off the
     * end of the track hex, so the two must run in that order.
     */
    private int randomLength = 0;
    private boolean busy = false;
    /**
     * Handed to the transport only inside openDevice, so a change through setDiscoverable takes
     * effect at the next connection.
     */
    private boolean discoverable = false;
    /**
     * Registered in the constructor for discovery, bond, scan mode, adapter state and disconnect
     * broadcasts. closeResources unregisters it once and sets it to null, so a second close skips
     * the unregister.
     */
    private BroadcastReceiver discoveryReceiver = new BluetoothStateReceiver(this);
    private Context context;
    /**
     * Receives progress, error and timeout events. It is read at each event rather than cached, so
     * a handler set with setCallback also gets events from a wait already in progress.
     */
    ReaderCallback listener;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothTransport transport;
    /**
     * Parser for reply frames, created with a null argument and shared by every command method for
     * header parsing and payload decoding.
     */
    FrameParser responseParser;

    /// <summary>
    /// 构造方法
    /// </summary>
    private CardReaderController(Context context, ReaderCallback eventHandler) {
        // The context is kept for registering and unregistering the receiver and for reading the
        // prompt texts that doEmvTransaction sends.
        this.context = context;
        listener = eventHandler;
        // The default adapter is fetched once and reused by openDevice, searchDevices and
        // cancelDiscovery.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A disabled adapter is switched on without asking the user. The thread then sleeps 300 ms
        // because enable returns before the adapter is ready; this is a fixed wait, not a check of
        // the adapter state.
        if (!bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.enable();
            try {
                logger.info("强制打开蓝牙,休眠300ms等待蓝牙启动");
                Thread.sleep(300L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // The transport is a shared instance obtained with this context and a MacResult bound to
        // this controller, so transport events can reach the controller.
        transport = BluetoothTransport.getInstance(this.context, new MacResult(this));
        // All six actions go to one receiver, so BluetoothStateReceiver must tell them apart by
        // the intent's action string.
        IntentFilter filter = new IntentFilter("android.bluetooth.device.action.FOUND");
        filter.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
        filter.addAction("android.bluetooth.adapter.action.SCAN_MODE_CHANGED");
        filter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
        filter.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
        filter.addAction("android.bluetooth.adapter.action.DISCOVERY_FINISHED");
        // Registration happens once per controller. Because getInstance reuses the instance, the
        // receiver is registered again only after closeResources has cleared the singleton.
        this.context.registerReceiver(discoveryReceiver, filter);
        responseParser = new FrameParser(null);
    }

    /// <summary>
    /// 获取当前sdk级别
    /// </summary>
    private int getSdkLevel() {
        // Build.VERSION.SDK is the API level as a string; a value that does not parse as an
        // integer leaves the result at 0.
        int sdklevel = 0;
        try {
            sdklevel = Integer.valueOf(Build.VERSION.SDK);
        } catch (NumberFormatException e) {
        }
        return sdklevel;
    }

    /// <summary>
    /// 解析刷卡命令返回数据
    /// </summary>
    private TerminalInfo parseCardResponse(byte[] res, int iCmdtimeoutSec, ProtocolType type, Customer customer) {
        // Builds the result for a swipe reply. A zero result byte hands the frame to
        // parseIcCardResponse, which walks the field layout. The rest of the method renders the
        // fields for logging, strips the random number off encrypted track data and, when
        // secondTrackEnabled is set, cuts the track hex to its plain lengths. iCmdtimeoutSec is
        // not read here.
        TerminalInfo comret = new TerminalInfo();
        comret.setRawData(res);
        // Index 5 of a length-prefixed reply is the terminal's result byte.
        byte ret = res[5];
        comret.setResult(ret);
        boolean[] springFlag = new boolean[8];
        // A non-zero result from the IC parser is returned at once, so the trimming below only
        // runs on successfully parsed data.
        if (ret == 0) {
            comret = parseIcCardResponse(res);
            logger.info("刷卡数据解析完成，正返回显示到界面");
            if (comret.getResult() != 0) {
                return comret;
            }
        } else if (ret == 0) {
            logger.info("已刷卡，返回刷卡数据");
            byte[] ksn = {res[8], res[9], res[10], res[11]};
            comret.setFlags(ksn);
            comret.setSlot(res[12]);
            byte len = res[13];
            comret.setTrackLength(len);
            byte[] track = new byte[len];
            System.arraycopy(res, 14, track, 0, track.length);
            comret.setTrackData(track);
            char[] slotkbnchar = ByteUtil.toBinaryString(ksn[0]).toCharArray();
            for (int i = 7; i >= 0; i--) {
                if (slotkbnchar[i] == '1') {
                    springFlag[7 - i] = true;
                } else {
                    springFlag[7 - i] = false;
                }
            }
            int k = len + 14;
            if (springFlag[7]) {
                logger.info("终端上送磁道密文长度");
                byte[] trackLengths = new byte[3];
                System.arraycopy(res, k, trackLengths, 0, trackLengths.length);
                comret.setTrackLengths(trackLengths);
                k += 3;
            } else {
                logger.info("终端不上送磁道密文长度");
            }
            if (springFlag[3]) {
                logger.info("终端上送磁道的原始长度");
                byte[] orignalTrackLengthsBuffer = new byte[3];
                System.arraycopy(res, k, orignalTrackLengthsBuffer, 0, orignalTrackLengthsBuffer.length);
                comret.setOriginalTrackLengths(orignalTrackLengthsBuffer);
                k += 3;
            } else {
                logger.info("终端不上送磁道的原始长度");
            }
            byte[] validity = new byte[4];
            System.arraycopy(res, k, validity, 0, validity.length);
            comret.setExpiryDate(validity);
            k += 4;
            byte pan_length = res[k];
            comret.setPanLength(pan_length);
            k++;
            byte[] pan = new byte[pan_length];
            System.arraycopy(res, k, pan, 0, pan.length);
            comret.setCardNumber(pan);
            k += pan_length;
            if (!springFlag[5]) {
                byte[] pan_mark = new byte[8];
                System.arraycopy(res, k, pan_mark, 0, pan_mark.length);
                comret.setPan(pan_mark);
                k += pan_mark.length;
            }
            byte panlen = res[k];
            comret.setSequenceLength(panlen);
            k++;
            byte[] pansquernum = new byte[panlen];
            System.arraycopy(res, k, pansquernum, 0, pansquernum.length);
            comret.setSequenceNumber(pansquernum);
            if (springFlag[1]) {
                byte[] mac = new byte[8];
                System.arraycopy(res, k + panlen, mac, 0, mac.length);
                comret.setMac(mac);
            }
        }
        // Every field is rendered as a string only for the log lines below; absent fields stay
        // empty strings.
        byte[] _randomNumber = comret.getKsn();
        String ksnData = "";
        if (_randomNumber != null) {
            ksnData = ByteUtil.toHexString(_randomNumber, 0, _randomNumber.length);
        }
        String tracktemp = "";
        byte[] trackdata = comret.getTrackData();
        if (trackdata != null) {
            tracktemp = ByteUtil.toHexString(trackdata, 0, trackdata.length);
        }
        // When both length triples are present, the original lengths overwrite the encrypted ones,
        // so ret_track2El ends up holding the plain track 2 length that the trimming further down
        // uses as a character count.
        byte[] track_encryptLen = comret.getTrackLengths();
        byte ret_track1El = 0;
        int ret_track2El = 0;
        byte ret_track3El = 0;
        if (track_encryptLen != null && track_encryptLen.length >= 3) {
            ret_track1El = track_encryptLen[0];
            ret_track2El = track_encryptLen[1];
            ret_track3El = track_encryptLen[2];
        }
        byte[] track_tddsl = comret.getOriginalTrackLengths();
        if (track_tddsl != null && track_tddsl.length >= 3) {
            ret_track1El = track_tddsl[0];
            ret_track2El = track_tddsl[1];
            ret_track3El = track_tddsl[2];
        }
        String randomText = "";
        byte[] randomArr = comret.getRandom();
        if (randomArr != null) {
            randomText = ByteUtil.toHexString(randomArr, 0, randomArr.length);
        }
        String bpkh = "";
        byte[] ary_bpkh = comret.getCardNumber();
        if (ary_bpkh != null) {
            // The card number and the expiry are turned into text with the platform default
            // charset, while the PAN, MAC and random are shown as hex.
            bpkh = new String(ary_bpkh);
        }
        String bpk = "";
        byte[] ary_bpk = comret.getPan();
        if (ary_bpk != null) {
            bpk = ByteUtil.toHexString(ary_bpk, 0, ary_bpk.length);
        }
        String bpkvalidityperio = "";
        byte[] ary_bpkvalidityperio = comret.getExpiryDate();
        if (ary_bpkvalidityperio != null) {
            bpkvalidityperio = new String(ary_bpkvalidityperio);
        }
        String macText = "";
        byte[] macArr = comret.getMac();
        if (macArr != null) {
            macText = ByteUtil.toHexString(macArr, 0, macArr.length);
        }
        byte sertype = comret.getCardType();
        byte[] sequenceNumber = comret.getSequenceNumber();
        byte[] icData = comret.getIcData();
        // 0x10 置位表示磁道为明文
        if ((comret.getFlags()[0] & 0x10) != 0x10) {
            // Encrypted track data carries a random number. For the two customers tested on the
            // next line it is taken from the extended random field and the track is left whole;
            // for a null type or PROTOCOL_32 it is cut from the end of the track.
            logger.info("磁道原始数据:" + tracktemp);
            if (customer != null && (customer == Customer.HAN_YIN || customer == Customer.HAN_XIN)) {
                randomText = ByteUtil.toHex(comret.getExtendedRandom());
                comret.setRandom(ByteUtil.hexToBytes(randomText));
            } else if (type == null || type == ProtocolType.PROTOCOL_32) {
                // 随机数附在磁道数据末尾
                randomText = tracktemp.substring(tracktemp.length() - (randomLength << 1));
                comret.setRandom(ByteUtil.hexToBytes(randomText));
                // randomLength counts bytes, so shifting by one gives hex characters. With
                // randomLength 4 and a 40-character track hex, the last 8 characters became the
                // random above and the first 32 are kept here as the track.
                tracktemp = tracktemp.substring(0, tracktemp.length() - (randomLength << 1));
            }
            // The track is re-encoded from the possibly shortened hex, so the stored bytes no
            // longer include the random.
            comret.setTrackData(ByteUtil.hexToBytes(tracktemp));
        } else {
            logger.info("磁道明文");
        }
        logger.info("ksn:" + ksnData);
        logger.info("磁道:" + tracktemp);
        logger.info("1磁道长度:" + (int) ret_track1El);
        logger.info("2磁道长度:" + ret_track2El);
        logger.info("example test");
        logger.info("3磁道长度:" + (int) ret_track3El);
        logger.info("随机数:" + randomText);
        logger.info("卡号:" + bpkh);
        if (bpk != null) {
            logger.info("PAN:" + bpk);
        }
        logger.info("卡有效期:" + bpkvalidityperio);
        if (macText != null) {
            logger.info("MAC:" + macText);
        }
        logger.info("卡类型:" + (int) sertype);
        if (sequenceNumber != null) {
            logger.info("卡序列号:" + ByteUtil.toHexString(sequenceNumber, 0, sequenceNumber.length));
        }
        if (icData != null) {
            logger.info("IC卡55域数据:" + ByteUtil.toHexString(icData, 0, icData.length));
        }
        // This block needs encrypted track lengths to have been sent, since it indexes
        // getTrackLengths directly. Cipher lengths are in bytes and are doubled for hex
        // characters, while the plain lengths are used as character counts.
        if (secondTrackEnabled) {
            byte ret_track2len = comret.getTrackLengths()[1];
            // Example: a track 2 cipher length of 24 bytes takes the first 48 hex characters as
            // track 2 ciphertext; with a plain length of 37, the plain track is the first 37 of
            // those characters, padded below to 38.
            String track2encryptdata = tracktemp.substring(0, comret.getTrackLengths()[1] << 1);
            logger.info("2磁道密文长度:" + (int) ret_track2len + "2磁道明文长度:" + ret_track2El);
            logger.info("2磁道密文" + track2encryptdata);
            logger.info("2磁道明文" + track2encryptdata.substring(0, ret_track2El));
            byte ret_track3len = comret.getTrackLengths()[2];
            if (ret_track3len > 0) {
                // Track 3 ciphertext is everything after the track 2 ciphertext, starting at twice
                // the track 2 byte length.
                String track3encryptdata = tracktemp.substring(ret_track2len << 1);
                logger.info("3磁道密文长度:" + (int) ret_track3len + "3磁道明文长度:" + (int) ret_track3El);
                logger.info("3磁道密文" + track3encryptdata);
                logger.info("3磁道明文" + track3encryptdata.substring(0, ret_track3El));
                // Only the plain prefixes of both tracks are kept, joined directly, so the stored
                // track is the track 2 characters followed by the track 3 characters.
                String track = track2encryptdata.substring(0, ret_track2El) + track3encryptdata.substring(0, ret_track3El);
                comret.setTrackData(ByteUtil.hexToBytes(track));
            } else {
                // hexToBytes needs an even number of characters, so an odd plain track 2 length is
                // raised by one and the character 0 is appended; adding the int 0 to a String
                // appends the digit 0.
                if (ret_track2El % 2 == 1) {
                    logger.info("2磁道为奇数补0");
                    ret_track2El++;
                    track2encryptdata += 0;
                }
                comret.setTrackData(ByteUtil.hexToBytes(track2encryptdata.substring(0, ret_track2El)));
            }
            // The stored lengths are rewritten to the plain values: index 0 stays zero, and index
            // 1 may already include the padding step.
            byte[] trackLengths = new byte[3];
            trackLengths[1] = (byte) ret_track2El;
            trackLengths[2] = (byte) ret_track3El;
            comret.setTrackLengths(trackLengths);
        }
        return comret;
    }

    /**
     * Synchronized lazy singleton. The context and listener are used only on the first call; later
     * calls return the existing controller and ignore both, so setCallback is the way to change
     * the listener.
     */
    public static synchronized CardReaderController getInstance(Context context, ReaderCallback listener) {
        if (instance == null) {
            instance = new CardReaderController(context, listener);
        }
        return instance;
    }

    /**
     * Sends one 0x0B frame and waits for its reply for timeoutSeconds plus 3 seconds; 60 gives 63
     * 000 ms. A null reply is reported through notifyTimeout and returns an otherwise empty
     * response.
     */
    private CommandResponse sendCommandAndWait(int commandByte0, int commandByte1, int lrc, byte[] payload, int timeoutSeconds) {
        sendCommand(packetBuilder.buildFrame0x0B(commandByte0, commandByte1, lrc, payload));
        CommandResponse cr = new CommandResponse();
        byte[] receiveData = receiveResponse((long) ((timeoutSeconds + 3) * 1000));
        if (receiveData != null) {
            cr = responseParser.parseFrame(receiveData);
        } else {
            notifyTimeout(cr);
        }
        return cr;
    }

    /**
     * Reads a record list reply. Byte 8 equal to zero marks success, byte 9 picks the record kind,
     * byte 10 is the record count n and byte 11 the fixed record size m, after which n records of
     * m bytes each follow from index 12. A kind other than 1, 2 or 3 leaves recordAttribute
     * unchanged.
     */
    private CommandResponse parseRecordList(CommandResponse cr, byte[] receiveData) {
        cr.result = receiveData[5];
        if (cr.result == 0) {
            cr.recordOk = receiveData[8] == 0;
            if (receiveData[9] == 1) {
                cr.recordAttribute = IcRecordAttribute.DIAN_ZHI_XIAN_JIN;
            } else if (receiveData[9] == 2) {
                cr.recordAttribute = IcRecordAttribute.TRADE_RECORD;
            } else if (receiveData[9] == 3) {
                cr.recordAttribute = IcRecordAttribute.QUAN_CUN_CORD;
            }
            // For n = 2 and m = 16, the records are copied from bytes 12–27 and 28–43; a count of
            // 0 gives an empty list.
            byte n = receiveData[10];
            cr.records = new ArrayList<>();
            byte m = receiveData[11];
            int index = 12;
            for (int i = 0; i < n; i++) {
                byte[] temdata = new byte[m];
                System.arraycopy(receiveData, index, temdata, 0, m);
                index += m;
                cr.records.add(temdata);
            }
        }
        return cr;
    }

    /**
     * Marks the response with FrameParser.FAILURE_FLAG and reports error code 2 to the listener;
     * passThrough uses it when no reply arrives. A null response skips everything, including the
     * callback.
     */
    private void notifyChecksumError(CommandResponse rr) {
        if (rr != null) {
            rr.result = FrameParser.FAILURE_FLAG;
            listener.onError(2, "数据校验和错误");
            logger.info("返回结果" + ByteUtil.formatByte(rr.result));
            logger.debug("校验和错误");
        }
    }

    /**
     * Splits a device info payload into a KSN and a trailing 7-byte version. The payload length L
     * comes from bytes 6 and 7, the first L − 7 payload bytes are the KSN and the last 7 are the
     * version. With L = 17 the KSN is bytes 8–17 and the version bytes 18–24. L must be at least
     * 7.
     */
    private void parseResponseData(byte[] receiveData, CommandResponse rr) {
        rr.result = receiveData[5];
        int length = ((receiveData[6] & 0xFF) << 8) + (receiveData[7] & 0xFF);
        rr.ksn = new byte[length - 7];
        System.arraycopy(receiveData, 8, rr.ksn, 0, length - 7);
        rr.version = new byte[7];
        System.arraycopy(receiveData, length - 7 + 8, rr.version, 0, 7);
    }

    /**
     * Same MAC handling as sendCommand, but passes a command name to the transport. If appending
     * the MAC throws, the trace is printed and nothing is sent, so the caller's next receive runs
     * into its timeout.
     */
    private synchronized void sendData(byte[] command, String commandName) {
        if (macKey != null) {
            try {
                byte[] data = CryptoUtil.appendRandomMac(command, macKey);
                transport.sendNamed(data, commandName);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            transport.sendNamed(command, commandName);
        }
    }

    /// <summary>
    /// 将文本按900字节分成最多两段
    /// </summary>
    private static boolean splitIntoSegments(int p, String[] arr) {
        // Encodes each text with encodeAsciiPayload and groups the texts in order into at most two
        // segments by running total. While the cumulative size stays below 900 bytes a text joins
        // the first segment; from 900 to 1799 it joins the second; reaching 1800 returns false.
        // Each segment starts with a count byte. Three 400-byte texts give totals 400, 800 and
        // 1200, so firstSegment holds 801 bytes with count 2 and secondSegment 401 bytes with
        // count 1.
        boolean bRet = false;
        // p is stored as the sequence number that sendTextSegments passes with each segment.
        sequenceNo = p;
        byte[][] arrs = new byte[arr.length][];
        for (int i = 0; i < arr.length; i++) {
            // The allocation is immediately replaced by the encoder's own array, so the encoded
            // length, not the string length, decides the split.
            arrs[i] = new byte[arr[i].length()];
            arrs[i] = encodeAsciiPayload(arr[i]);
        }
        int _secondTotal = 0, _firstTotal = 0, _secondNum = 0, _firstNum = 0, _total = 0;
        for (int i = 0; i < arr.length; i++) {
            _total += arrs[i].length;
            // segmentIndex is assigned on every pass and keeps the last value, so after the loop
            // it says whether a second segment is needed.
            switch (segmentIndex = _total / 900) {
                case 0:
                    _firstTotal = _total;
                    _firstNum = i;
                    break;
                case 1:
                    // _secondNum counts the texts after the first segment's last index _firstNum,
                    // and _secondTotal is their byte sum.
                    _secondNum = i - _firstNum;
                    _secondTotal = _total - _firstTotal;
                    break;
                default:
                    return bRet;
            }
        }
        // Write positions start at 1 because byte 0 of each segment holds its text count.
        int loc2 = 1, loc1 = 1;
        for (int m = 0; m <= segmentIndex; m++) {
            if (m == 0) {
                firstSegment = new byte[_firstTotal + 1];
                // _firstNum is the index of the last text in the first segment, so the count is
                // one more.
                firstSegment[0] = (byte) (_firstNum + 1);
                for (int i = 0; i <= _firstNum; i++) {
                    System.arraycopy(arrs[i], 0, firstSegment, loc1, arrs[i].length);
                    loc1 += arrs[i].length;
                }
            } else {
                secondSegment = new byte[_secondTotal + 1];
                secondSegment[0] = (byte) _secondNum;
                for (int i = _firstNum + 1; i <= _secondNum + _firstNum; i++) {
                    System.arraycopy(arrs[i], 0, secondSegment, loc2, arrs[i].length);
                    loc2 += arrs[i].length;
                }
            }
        }
        // Texts of 100 and 1600 bytes give a running total of 1700, still inside the second band,
        // but the second segment would hold 1601 bytes with its count byte, so false is returned
        // even though both segments were built.
        if (_secondTotal + 1 > 900) {
            return bRet;
        }
        return true;
    }

    /**
     * 接收数据，并在前面补两字节长度
     */
    private synchronized byte[] receiveResponse(long timeout) {
        // Waits up to timeout milliseconds on the transport and returns its bytes behind a
        // two-byte big-endian length: a 300-byte reply becomes 302 bytes starting 0x01, 0x2C. Null
        // means nothing arrived. Every frame parser indexes past this prefix, which is why the
        // flag byte sits at index 2.
        logger.info("Bluetooth comm_sendcmd");
        byte[] headerByte = transport.receive((int) timeout);
        byte[] receiveData;
        if (headerByte != null) {
            receiveData = new byte[headerByte.length + 2];
            receiveData[0] = (byte) (headerByte.length / 256);
            receiveData[1] = (byte) (headerByte.length % 256);
            System.arraycopy(headerByte, 0, receiveData, 2, headerByte.length);
            logger.info("Bluetooth comm_sendcmd temp: " + ByteUtil.toHex(headerByte));
        } else {
            receiveData = null;
        }
        return receiveData;
    }

    /// <summary>
    /// 发送数据并接收数据
    /// </summary>
    private synchronized byte[] sendAndReceive(byte[] command, long timeout) {
        // Unlike sendCommand followed by receiveResponse, the transport's own sendAndReceive
        // handles both halves inside this one synchronized call. The reply gets the same length
        // prefix as receiveResponse adds.
        byte[] receiveData = null;
        try {
            // Fixed 100 ms pause before every send on this path; an interrupt only prints the
            // trace and the send goes ahead.
            Thread.sleep(100L);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
        logger.info("------elvotro send:" + ByteUtil.toHexString(command, 0, command.length));
        byte[] tempBuffer;
        if (macKey != null) {
            try {
                // A failure while appending the MAC leaves tempBuffer null, so the caller sees the
                // same null as a timeout.
                tempBuffer = transport.sendAndReceive(CryptoUtil.appendRandomMac(command, macKey), (int) timeout);
            } catch (Exception e) {
                e.printStackTrace();
                tempBuffer = null;
            }
        } else {
            tempBuffer = transport.sendAndReceive(command, (int) timeout);
        }
        if (tempBuffer != null) {
            // Same prefix layout as receiveResponse, so parser offsets are identical for both
            // receive paths.
            receiveData = new byte[tempBuffer.length + 2];
            receiveData[0] = (byte) (tempBuffer.length / 256);
            receiveData[1] = (byte) (tempBuffer.length % 256);
            System.arraycopy(tempBuffer, 0, receiveData, 2, tempBuffer.length);
        }
        return receiveData;
    }

    /**
     * Reads an offline record reply. Byte 8 is the card sequence length n, read unsigned, then
     * come n sequence bytes, a 3-byte CVM result, a 2-byte big-endian IC data length and the IC
     * data. With n = 1 the CVM sits at 10–12, the length at 13–14 and the IC data from 15.
     */
    private CommandResponse parseCardInfo(CommandResponse rr, byte[] receiveData) {
        rr.result = receiveData[5];
        if (rr.result == 0) {
            rr.cardSequenceLength = receiveData[8] & 0xFF;
            rr.cardSequenceNumber = new byte[rr.cardSequenceLength];
            System.arraycopy(receiveData, 9, rr.cardSequenceNumber, 0, rr.cardSequenceLength);
            int index = rr.cardSequenceLength + 9;
            rr.cvmResult = new byte[3];
            System.arraycopy(receiveData, index, rr.cvmResult, 0, 3);
            int lengthIndex = index + 3;
            int length = (receiveData[lengthIndex] & 0xFF) * 256 + (receiveData[lengthIndex + 1] & 0xFF);
            rr.icData = new byte[length];
            System.arraycopy(receiveData, lengthIndex + 2, rr.icData, 0, length);
        }
        return rr;
    }

    /**
     * Tags the response with FrameParser.SUCCESS_FLAG and fires onTimeout; most command methods
     * call it when receiveResponse returns null. A null response skips the callback too.
     */
    private void notifyTimeout(CommandResponse rr) {
        if (rr != null) {
            rr.result = FrameParser.SUCCESS_FLAG;
            listener.onTimeout();
            logger.info("返回结果" + ByteUtil.formatByte(rr.result));
            logger.debug("命令处理超时");
        }
    }

    /**
     * Variant of parseResponseData with a 20-byte device info block first. With payload length L,
     * the device info is bytes 8–27, the KSN is L − 27 bytes from 28 and the 7-byte version
     * follows. With L = 37 the KSN is 28–37 and the version 38–44.
     */
    private void parseTerminalInfo(byte[] receiveData, CommandResponse rr) {
        rr.result = receiveData[5];
        int length = ((receiveData[6] & 0xFF) << 8) + (receiveData[7] & 0xFF);
        rr.deviceInfo = new byte[20];
        System.arraycopy(receiveData, 8, rr.deviceInfo, 0, rr.deviceInfo.length);
        int index = rr.deviceInfo.length + 8;
        rr.ksn = new byte[length - 27];
        System.arraycopy(receiveData, index, rr.ksn, 0, rr.ksn.length);
        rr.version = new byte[7];
        System.arraycopy(receiveData, rr.ksn.length + index, rr.version, 0, 7);
    }

    /**
     * Sets result to FrameParser.LINE_FEED and reports through onTimeout, the same callback a
     * timeout uses; a null response is ignored.
     */
    private void notifyUserExit(CommandResponse rr) {
        if (rr != null) {
            rr.result = FrameParser.LINE_FEED;
            listener.onTimeout();
            logger.info("返回结果" + ByteUtil.formatByte(rr.result));
            logger.debug("用户退出");
        }
    }

    /**
     * Decodes a terminal type reply whose optional fields are announced by bits of the third flag
     * byte, at index 10. Each present field is a length byte followed by that many bytes, read in
     * a fixed order, so index only advances past fields that were sent. When the KSN is absent,
     * the next field's length is read at 12.
     */
    private void parseTerminalVersionInfo(CommandResponse rr, byte[] receiveData) {
        rr.result = receiveData[5];
        rr.flags = new byte[4];
        System.arraycopy(receiveData, 8, rr.flags, 0, 4);
        // The first of the four flag bytes is taken as the terminal type.
        rr.terminalType = rr.flags[0];
        int index = 12;
        // Character 7 of the binary form is tested for the KSN and lower positions for later
        // fields. parseTerminalDetails tests masks 0x01 upward in the same field order, and the
        // two agree when the string is eight characters, most significant first.
        char[] truckChactd = ByteUtil.toBinaryChars(rr.flags[2]);
        if (truckChactd[7] == '1') {
            // The KSN is also copied into terminalKsn as a separate array, so later changes to one
            // do not reach the other.
            rr.ksn = new byte[receiveData[12]];
            System.arraycopy(receiveData, 13, rr.ksn, 0, rr.ksn.length);
            index = rr.ksn.length + 13;
            logger.info("上送终端ksn: " + ByteUtil.toHexString(rr.ksn, 0, rr.ksn.length));
            rr.terminalKsn = new byte[rr.ksn.length];
            System.arraycopy(rr.ksn, 0, rr.terminalKsn, 0, rr.ksn.length);
        } else {
            logger.info("不上终端ksn");
        }
        if (truckChactd[6] == '1') {
            rr.terminalVersion = new byte[receiveData[index]];
            index++;
            System.arraycopy(receiveData, index, rr.terminalVersion, 0, rr.terminalVersion.length);
            index += rr.terminalVersion.length;
            logger.info("上送终端版本号: " + new String(rr.terminalVersion));
        } else {
            logger.info("不上送终端版本号");
        }
        if (truckChactd[5] == '1') {
            rr.bluetoothName = new byte[receiveData[index]];
            index++;
            System.arraycopy(receiveData, index, rr.bluetoothName, 0, rr.bluetoothName.length);
            index += rr.bluetoothName.length;
            logger.info("上送蓝牙名称: " + new String(rr.bluetoothName));
        } else {
            logger.info("不上送蓝牙名称");
        }
        if (truckChactd[4] == '1') {
            rr.bluetoothVersion = new byte[receiveData[index]];
            index++;
            System.arraycopy(receiveData, index, rr.bluetoothVersion, 0, rr.bluetoothVersion.length);
            index += rr.bluetoothVersion.length;
            logger.info("上送蓝牙版本号: " + new String(rr.bluetoothVersion));
        } else {
            logger.info("不上送蓝牙版本号");
        }
        if (truckChactd[3] == '1') {
            rr.bluetoothMac = new byte[receiveData[index]];
            index++;
            System.arraycopy(receiveData, index, rr.bluetoothMac, 0, rr.bluetoothMac.length);
            index += rr.bluetoothMac.length;
            logger.info("上送蓝牙MAC地址: " + new String(rr.bluetoothMac));
        } else {
            logger.info("不上送蓝牙MAC地址");
        }
        if (truckChactd[2] == '1') {
            rr.versionDate = new byte[receiveData[index]];
            index++;
            System.arraycopy(receiveData, index, rr.versionDate, 0, rr.versionDate.length);
            byte[] temp = rr.versionDate;
            logger.info("上送版本日期: " + new String(rr.versionDate));
        } else {
            logger.info("不上送版本日期");
        }
    }

    /**
     * Fills the common header fields from a prefixed reply and records the command code with
     * CommandRecorder; frameMac is only set when macKey is non-null.
     */
    private void parseHeader(byte[] receiveData, CommandResponse rr) {
        rr.frameFlag = getFlagByte(receiveData);
        rr.commandCode = getCommandCode(receiveData);
        rr.result = getResultCode(receiveData);
        rr.payload = getPayloadBody(receiveData);
        rr.frameMac = getKsnTail(receiveData);
        CommandRecorder.record(rr.commandCode);
    }

    /**
     * Checks the 4-byte MAC at the end of a prefixed reply against CryptoUtil.computeMac over
     * everything between the two-byte prefix and the MAC. For a 30-byte array that is bytes 2–25,
     * 24 bytes, compared with bytes 26–29. A null key accepts any frame; an exception reports
     * error -1 and returns false.
     */
    private boolean verifyMac(byte[] receiveData, byte[] tempKey) {
        boolean bRet = false;
        if (tempKey == null) {
            bRet = true;
        } else {
            byte[] mac = new byte[4];
            System.arraycopy(receiveData, receiveData.length - 4, mac, 0, 4);
            byte[] tempData = new byte[receiveData.length - 6];
            System.arraycopy(receiveData, 2, tempData, 0, receiveData.length - 6);
            try {
                bRet = Arrays.equals(mac, CryptoUtil.computeMac(tempData, tempKey));
            } catch (Exception e) {
                listener.onError(-1, "未知错误");
                e.printStackTrace();
            }
        }
        return bRet;
    }

    /**
     * Encodes the text in GB2312, packs the first two characters into one byte and stores the
     * count of remaining bytes in byte 1; the rest is copied unchanged. For "12AB" the bytes 0x31
     * 0x32 0x41 0x42 become 0x12 0x02 0x41 0x42, because the shift drops the first byte's high
     * nibble in the cast. The output is as long as the input, which needs at least two bytes.
     */
    public static byte[] encodeAsciiPayload(String arr) {
        byte[] abyte0 = null;
        try {
            abyte0 = arr.getBytes("GB2312");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        byte[] param2 = new byte[abyte0.length];
        param2[0] = (byte) (abyte0[0] << 4 | abyte0[1] & 0x0F);
        param2[1] = (byte) (abyte0.length - 2);
        System.arraycopy(abyte0, 2, param2, 2, abyte0.length - 2);
        return param2;
    }

    /**
     * Appends a MAC when macKey is set and hands the frame to the transport. The lock covers only
     * the send; the reply is taken later by a separate receiveResponse call. A MAC failure prints
     * the trace and sends nothing.
     */
    private synchronized void sendCommand(byte[] command) {
        if (macKey != null) {
            try {
                byte[] data = CryptoUtil.appendRandomMac(command, macKey);
                transport.send(data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            transport.send(command);
        }
    }

    /**
     * Same MAC handling as sendCommand, but uses the transport's write call.
     */
    private synchronized void writeCommand(byte[] command) {
        logger.info("Bluetooth comm_sendcmd");
        if (macKey != null) {
            try {
                transport.write(CryptoUtil.appendRandomMac(command, macKey));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            transport.write(command);
        }
    }

    /**
     * True when the command bytes are 0x09, 0x07 and the result byte is 0x0A.
     */
    private boolean isCardRemoved(byte[] receiveData) {
        return receiveData[3] == 0x09 && receiveData[4] == 0x07 && receiveData[5] == 0x0A;
    }

    private byte getFlagByte(byte[] receiveData) {
        return receiveData[2];
    }

    private byte[] getCommandCode(byte[] receiveData) {
        byte[] retData = new byte[2];
        System.arraycopy(receiveData, 3, retData, 0, 2);
        return retData;
    }

    private byte getResultCode(byte[] receiveData) {
        return receiveData[5];
    }

    /**
     * Returns the last 4 bytes of a prefixed reply when macKey is set. The prefix holds the data
     * length L and the array is L + 2 long, so copying 4 bytes from L − 2 ends exactly at index L
     * + 1; for L = 30 it copies bytes 28–31.
     */
    private byte[] getKsnTail(byte[] receiveData) {
        byte[] retData;
        if (macKey != null) {
            retData = new byte[4];
            System.arraycopy(receiveData, (ByteUtil.toUnsignedInt(receiveData[0]) << 8)
                    + ByteUtil.toUnsignedInt(receiveData[1]) - 2, retData, 0, 4);
        } else {
            retData = null;
        }
        return retData;
    }

    /**
     * Copies the payload whose big-endian length sits at bytes 6 and 7, starting at 8. A zero
     * length gives null rather than an empty array, which is why callers test payload for null
     * before decoding it.
     */
    private byte[] getPayloadBody(byte[] receiveData) {
        int high = ByteUtil.toUnsignedInt(receiveData[6]) << 8;
        int len = ByteUtil.toUnsignedInt(receiveData[7]) + high;
        byte[] retData;
        if (len != 0) {
            retData = new byte[len];
            System.arraycopy(receiveData, 8, retData, 0, len);
        } else {
            retData = null;
        }
        return retData;
    }

    /**
     * Wraps the raw reply and result. The type data, the four bytes at 8–11, is set only on result
     * 0 with at least 12 bytes received, so getTypeData returns null otherwise.
     */
    private TerminalInfo parseAckWithRecord(byte[] receiveData) {
        TerminalInfo rr = new TerminalInfo();
        rr.setRawData(receiveData);
        byte[] tmp = new byte[4];
        rr.setResult(receiveData[5]);
        if (receiveData[5] == 0 && receiveData.length >= 12) {
            System.arraycopy(receiveData, 8, tmp, 0, 4);
            rr.setTypeData(tmp);
        }
        return rr;
    }

    /**
     * Takes the 7 bytes at 8–14 as the terminal time, whatever the result byte says.
     */
    private CommandResponse parseTerminalTime(byte[] receiveData) {
        CommandResponse rr = new CommandResponse();
        rr.result = receiveData[5];
        rr.terminalTime = new byte[7];
        System.arraycopy(receiveData, 8, rr.terminalTime, 0, 7);
        return rr;
    }

    /**
     * Copies the whole payload into parameterData whatever the result; a zero length gives an
     * empty array.
     */
    private CommandResponse parseDataPacket(byte[] receiveData) {
        CommandResponse rr = new CommandResponse();
        rr.result = receiveData[5];
        int length = ((receiveData[6] & 0xFF) << 8) + (receiveData[7] & 0xFF);
        rr.parameterData = new byte[length];
        System.arraycopy(receiveData, 8, rr.parameterData, 0, length);
        return rr;
    }

    /**
     * Used for set-style commands whose reply carries only the result byte.
     */
    private CommandResponse parseResultOnly(byte[] receiveData) {
        CommandResponse rr = new CommandResponse();
        rr.result = receiveData[5];
        return rr;
    }

    /**
     * The payload is copied into pinData only on result 0; otherwise pinData stays unset.
     */
    private CommandResponse parseOptionalData(byte[] receiveData) {
        CommandResponse rr = new CommandResponse();
        rr.result = receiveData[5];
        if (rr.result == 0) {
            int length = ((receiveData[6] & 0xFF) << 8) + (receiveData[7] & 0xFF);
            rr.pinData = new byte[length];
            System.arraycopy(receiveData, 8, rr.pinData, 0, length);
        }
        return rr;
    }

    /**
     * On result 0, splits the payload into an 8-byte header at 8–15 and the remaining L − 8 bytes
     * from 16; L = 40 gives 32 list bytes at 16–47.
     */
    private CommandResponse parseKeyedData(byte[] receiveData) {
        CommandResponse rr = new CommandResponse();
        rr.result = receiveData[5];
        if (rr.result == 0) {
            int length = ((receiveData[6] & 0xFF) << 8) + (receiveData[7] & 0xFF);
            rr.listHeader = new byte[8];
            System.arraycopy(receiveData, 8, rr.listHeader, 0, 8);
            rr.listData = new byte[length - 8];
            System.arraycopy(receiveData, 16, rr.listData, 0, rr.listData.length);
        }
        return rr;
    }

    /**
     * Decodes terminal details whose bitmap at index 10 announces optional fields in bit order
     * from 0x01: terminal number, version, Bluetooth name, Bluetooth version, Bluetooth MAC,
     * version date, PSAM card ID and key status. Each present field is a length byte plus data,
     * and offset advances past it, so later fields' positions depend on which earlier ones were
     * sent. The terminal number's length is read at 12.
     */
    private TerminalInfo parseTerminalDetails(byte[] receiveData) {
        int offset = 10;
        TerminalInfo rr = new TerminalInfo();
        rr.setRawData(receiveData);
        rr.setResult(receiveData[5]);
        // The terminal type is the signed byte at 8 widened to int.
        rr.setTerminalType((int) receiveData[8]);
        byte bytedata = receiveData[10];
        if ((bytedata & 0x01) == 1) {
            byte[] terminalNumber = new byte[receiveData[12]];
            System.arraycopy(receiveData, 13, terminalNumber, 0, terminalNumber.length);
            rr.setTerminalNumber(terminalNumber);
            logger.info("终端号: " + ByteUtil.toHexString(terminalNumber, 0, terminalNumber.length));
            offset = terminalNumber.length + 13;
        }
        if ((bytedata & 0x02) >> 1 == 1) {
            byte[] version = new byte[receiveData[offset]];
            offset++;
            System.arraycopy(receiveData, offset, version, 0, version.length);
            rr.setVersionNumber(version);
            logger.info("版本号: " + new String(version, 0, version.length));
            offset += version.length;
        }
        if ((bytedata & 0x04) >> 2 == 1) {
            byte[] btName = new byte[receiveData[offset]];
            offset++;
            System.arraycopy(receiveData, offset, btName, 0, btName.length);
            rr.setBluetoothName(btName);
            logger.info("蓝牙名称: " + new String(btName, 0, btName.length));
            offset += btName.length;
        }
        if ((bytedata & 0x08) >> 3 == 1) {
            byte[] btVersion = new byte[receiveData[offset]];
            offset++;
            System.arraycopy(receiveData, offset, btVersion, 0, btVersion.length);
            rr.setBluetoothVersion(btVersion);
            logger.info("蓝牙版本: " + new String(btVersion, 0, btVersion.length));
            offset += btVersion.length;
        }
        if ((bytedata & 0x10) >> 4 == 1) {
            byte[] mac = new byte[receiveData[offset]];
            offset++;
            System.arraycopy(receiveData, offset, mac, 0, mac.length);
            rr.setBluetoothMac(mac);
            logger.info("mac地址: " + new String(mac, 0, mac.length));
            offset += mac.length;
        }
        if ((bytedata & 0x20) >> 5 == 1) {
            byte[] date = new byte[receiveData[offset]];
            offset++;
            System.arraycopy(receiveData, offset, date, 0, date.length);
            rr.setVersionDate(date);
            logger.info("版本日期: " + new String(date, 0, date.length));
            offset += date.length;
        }
        if ((bytedata & 0x40) >> 6 == 1) {
            // The PSAM length byte counts two status bytes ahead of the ID, so the ID is length −
            // 2 bytes, and offset skips the length and both status bytes before copying. Both
            // status bytes being 0x90 is only logged, not required.
            byte[] icCardID = new byte[receiveData[offset] - 2];
            if ((receiveData[offset + 1] & 0xFF) == 0x90 && (receiveData[offset + 2] & 0xFF) == 0x90) {
                logger.info("psam卡卡号:ok");
            }
            offset += 3;
            System.arraycopy(receiveData, offset, icCardID, 0, icCardID.length);
            rr.setPsamCardId(icCardID);
            logger.info("psam卡卡号: " + new String(icCardID, 0, icCardID.length));
            offset += icCardID.length;
        }
        if ((bytedata & 0x80) >> 7 == 1) {
            // Key status is one flag byte at the current offset: 0x01 master, 0x02 PIN, 0x04 MAC
            // and 0x08 track key loaded; unset flags leave the getters at their defaults.
            logger.info("有密钥");
            if ((receiveData[offset] & 0x01) == 0x01) {
                rr.setMasterKeyLoaded(true);
            }
            if ((receiveData[offset] & 0x02) == 0x02) {
                rr.setPinKeyLoaded(true);
            }
            if ((receiveData[offset] & 0x04) == 0x04) {
                rr.setMacKeyLoaded(true);
            }
            if ((receiveData[offset] & 0x08) == 0x08) {
                rr.setTrackKeyLoaded(true);
            }
        }
        return rr;
    }

    /// <summary>
    /// 解析IC卡/非接卡返回数据
    /// </summary>
    private TerminalInfo parseIcCardResponse(byte[] res) {
        // Decodes a card reply by layout. Byte 12 equal to 0x01 selects the contact card layout, a
        // slot of 3 in its low two bits selects the contactless layouts, and anything else takes
        // the plain swipe layout. Each layout walks index k through length-prefixed and fixed-size
        // fields whose presence depends on bits of the flag bytes at 8–11. A non-zero result at
        // index 5 skips parsing and is only logged.
        TerminalInfo comret = new TerminalInfo();
        comret.setRawData(res);
        byte ret = res[5];
        comret.setResult(ret);
        byte cardStatus = res[12];
        if (ret == 0) {
            if (cardStatus == 0x01) {
                // The four bytes at 8–11 are kept as flags; bits of byte 0 and byte 3 decide which
                // optional fields follow.
                byte[] ksn = {res[8], res[9], res[10], res[11]};
                comret.setFlags(ksn);
                comret.setSlot(res[12]);
                byte len = res[13];
                comret.setTrackLength(len);
                byte[] track = new byte[len];
                System.arraycopy(res, 14, track, 0, track.length);
                comret.setTrackData(track);
                char[] slotkbnchar = ByteUtil.toBinaryString(ksn[0]).toCharArray();
                char[] serialBinary = ByteUtil.toBinaryString(ksn[3]).toCharArray();
                boolean[] springFlag = new boolean[8];
                boolean[] springFlag2 = new boolean[8];
                // Index j of each boolean array receives character 7 − j, so with an
                // eight-character, most-significant-first string springFlag[j] is bit j.
                // springFlag[7] is 0x80, [5] is 0x20, [3] is 0x08 and [1] is 0x02, the same masks
                // the contactless branch tests directly.
                for (int i = 7; i >= 0; i--) {
                    if (slotkbnchar[i] == '1') {
                        springFlag[7 - i] = true;
                    } else {
                        springFlag[7 - i] = false;
                    }
                    if (serialBinary[i] == '1') {
                        springFlag2[7 - i] = true;
                    } else {
                        springFlag2[7 - i] = false;
                    }
                }
                int k;
                // Bit 1 of flag byte 3 means a track 3 block, a length byte and its data, follows
                // the first track block; otherwise k starts right after the track.
                if (springFlag2[1]) {
                    k = len + 14;
                    byte trackl3Length = res[k];
                    comret.setTrack3Length((int) trackl3Length);
                    k++;
                    byte[] trackl3 = new byte[trackl3Length];
                    System.arraycopy(res, k, trackl3, 0, trackl3Length);
                    comret.setTrack3Data(trackl3);
                    k += trackl3Length;
                } else {
                    k = len + 14;
                }
                // 0x80 in flag byte 0 means three encrypted track lengths follow.
                if (springFlag[7]) {
                    byte[] trackLengths = new byte[3];
                    System.arraycopy(res, k, trackLengths, 0, trackLengths.length);
                    comret.setTrackLengths(trackLengths);
                    k += 3;
                }
                // 0x08 in flag byte 0 means three original track lengths follow.
                if (springFlag[3]) {
                    logger.info("终端上送磁道的原始长度");
                    byte[] orignalTrackLengthsBuffer = new byte[3];
                    System.arraycopy(res, k, orignalTrackLengthsBuffer, 0, orignalTrackLengthsBuffer.length);
                    comret.setOriginalTrackLengths(orignalTrackLengthsBuffer);
                    k += 3;
                } else {
                    logger.info("终端不上送磁道的原始长度");
                }
                byte[] validity = new byte[4];
                System.arraycopy(res, k, validity, 0, validity.length);
                comret.setExpiryDate(validity);
                k += 4;
                byte pan_length = res[k];
                comret.setPanLength(pan_length);
                k++;
                byte[] pan = new byte[pan_length];
                System.arraycopy(res, k, pan, 0, pan.length);
                comret.setCardNumber(pan);
                k += pan_length;
                // An 8-byte PAN block is present unless 0x20 is set in flag byte 0.
                if (!springFlag[5]) {
                    byte[] pan_mark = new byte[8];
                    System.arraycopy(res, k, pan_mark, 0, pan_mark.length);
                    comret.setPan(pan_mark);
                    k += pan_mark.length;
                }
                byte icSequenceLength = res[k];
                comret.setIcSequenceLength(icSequenceLength);
                k++;
                byte[] icSequenceNumber = new byte[icSequenceLength];
                System.arraycopy(res, k, icSequenceNumber, 0, icSequenceNumber.length);
                comret.setIcSequenceNumber(icSequenceNumber);
                k += icSequenceLength;
                byte[] cvm = new byte[3];
                System.arraycopy(res, k, cvm, 0, cvm.length);
                comret.setCvm(cvm);
                k += 3;
                // The two-byte field 55 length is big-endian, with the low byte lifted by 256 when
                // it reads negative: 0x01 0x90 gives 256 + 144 = 400.
                int bit55High = res[k] << 8;
                k++;
                int bit55Low = res[k];
                int bit55Length = (bit55Low < 0 ? bit55Low + 256 : bit55Low) + bit55High;
                comret.setIcDataLength(bit55Length);
                k++;
                byte[] b55 = new byte[bit55Length];
                System.arraycopy(res, k, b55, 0, b55.length);
                comret.setIcData(b55);
                k += bit55Length;
                // A second sequence field follows the IC data; its bytes go to setSequenceNumber,
                // separate from the IC sequence number stored above.
                byte panlen = res[k];
                comret.setSequenceLength(panlen);
                k++;
                byte[] pansquernum = new byte[panlen];
                System.arraycopy(res, k, pansquernum, 0, pansquernum.length);
                comret.setSequenceNumber(pansquernum);
                // With 0x02 in flag byte 0, an 8-byte MAC follows the sequence bytes. k was not
                // advanced past them, so the offset adds panlen.
                if (springFlag[1]) {
                    byte[] mac = new byte[8];
                    System.arraycopy(res, k + panlen, mac, 0, mac.length);
                    comret.setMac(mac);
                }
            } else {
                byte[] ksn = {res[8], res[9], res[10], res[11]};
                comret.setFlags(ksn);
                // Only the low two bits of byte 12 select the slot; higher bits of the same byte
                // carry the pending-offline and offline-mode flags tested below.
                byte slotkbn = (byte) (res[12] & 0x03);
                comret.setSlot(slotkbn);
                if (slotkbn == 0x03) {
                    logger.info("非接卡");
                    if ((res[12] & 0x20) == 0x20) {
                        logger.info("终端是否存在待上送的脱机交易 :是");
                    } else {
                        logger.info("终端是否存在待上送的脱机交易 :否");
                    }
                    // 0x10 in byte 12 means byte 13 holds the trade mode. Mode 1 continues as an
                    // online trade with the full layout, 2 is an offline rejection whose result is
                    // byte 14, and 3 is an offline approval read like mode 1 but typed
                    // OFFLINE_TRADE. Other modes set nothing more.
                    if ((res[12] & 0x10) == 0x10) {
                        logger.info("卡交易方式 :脱机\t");
                        comret.setTradeMode(res[13]);
                        if (comret.getTradeMode() == 1) {
                            comret.setTradeType(TradeType.ONLINE_TRADE);
                            logger.info("联机交易");
                            // In this layout the track length is at 14 and the track from 15. Its
                            // last 4 bytes are the random number, so k starts at len − 4 + 15 and,
                            // after the random is copied, sits just past the track. With len 20
                            // the random is at 31–34 and the next field at 35.
                            byte len = res[14];
                            byte[] track = new byte[len];
                            System.arraycopy(res, 15, track, 0, len);
                            comret.setTrackData(track);
                            logger.debug("磁道数据和随机数: " + ByteUtil.toHex(track));
                            int k = len - 4 + 15;
                            byte[] rand = new byte[4];
                            System.arraycopy(res, k, rand, 0, 4);
                            comret.setRandom(rand);
                            logger.debug("随机数: " + ByteUtil.toHex(rand));
                            k += 4;
                            // Fields then follow in a fixed order: encrypted lengths (0x80 of byte
                            // 0), original lengths (0x08), expiry, card number, PAN (absent with
                            // 0x20), sequence number, CVM, balance (0x08 of byte 3), field 55,
                            // PSAM number, terminal number (0x20 of byte 1) and MAC (0x02 of byte
                            // 0).
                            if ((ksn[0] & 0x80) == 0x80) {
                                logger.debug("上送了密文磁道长度");
                                byte[] trackLengths = new byte[3];
                                System.arraycopy(res, k, trackLengths, 0, 3);
                                k += 3;
                                comret.setTrackLengths(trackLengths);
                                logger.debug("trackLengths: " + ByteUtil.toHex(trackLengths));
                            } else {
                                logger.debug("没有上送密文磁道长度");
                            }
                            if ((ksn[0] & 0x08) == 0x08) {
                                logger.debug("上送了明文磁道长度");
                                byte[] orignalTrackLengths = new byte[3];
                                System.arraycopy(res, k, orignalTrackLengths, 0, 3);
                                k += 3;
                                comret.setOriginalTrackLengths(orignalTrackLengths);
                                logger.debug("orignalTrackLengths: " + ByteUtil.toHex(orignalTrackLengths));
                            } else {
                                logger.debug("没有上送明文磁道长度");
                            }
                            logger.debug("有卡有效期");
                            byte[] validity = new byte[4];
                            System.arraycopy(res, k, validity, 0, 4);
                            k += 4;
                            comret.setExpiryDate(validity);
                            logger.debug("卡有效期: " + ByteUtil.toHex(validity));
                            byte pan_length = res[k];
                            k++;
                            byte[] pan = new byte[pan_length];
                            System.arraycopy(res, k, pan, 0, pan_length);
                            k += pan_length;
                            logger.debug("有卡号");
                            comret.setCardNumber(pan);
                            logger.debug("卡号: " + ByteUtil.toHex(pan));
                            if ((ksn[0] & 0x20) == 0x20) {
                                logger.debug("没有pan");
                            } else {
                                logger.debug("有pan");
                                byte[] pan_mark = new byte[8];
                                System.arraycopy(res, k, pan_mark, 0, 8);
                                k += 8;
                                comret.setPan(pan_mark);
                                logger.debug("pan: " + ByteUtil.toHex(pan_mark));
                            }
                            byte panlen = res[k];
                            k++;
                            byte[] pansquernum = new byte[panlen];
                            System.arraycopy(res, k, pansquernum, 0, panlen);
                            k += panlen;
                            comret.setIcSequenceNumber(pansquernum);
                            logger.debug("卡序列号: " + ByteUtil.toHex(pansquernum));
                            byte[] cvm = new byte[3];
                            System.arraycopy(res, k, cvm, 0, 3);
                            k += 3;
                            comret.setCvm(cvm);
                            logger.debug("CVM: " + ByteUtil.toHex(cvm));
                            if ((ksn[3] & 0x08) == 0x08) {
                                logger.info("上送了电子现金余额");
                                byte[] balance = new byte[6];
                                System.arraycopy(res, k, balance, 0, 6);
                                comret.setBalance(balance);
                                logger.info("电子现金余额: " + ByteUtil.toHexString(balance, 0, balance.length));
                                k += 6;
                            } else {
                                logger.info("没有上送电子现金余额");
                            }
                            // Field 55 length is read unsigned and big-endian, so 0x01 0x2C gives
                            // 300.
                            int bit55Length = ((res[k] & 0xFF) << 8) + (res[k + 1] & 0xFF);
                            k += 2;
                            byte[] b55 = new byte[bit55Length];
                            System.arraycopy(res, k, b55, 0, bit55Length);
                            k += bit55Length;
                            comret.setIcData(b55);
                            logger.debug("55域: " + ByteUtil.toHex(b55));
                            // The PSAM number is always present here, unlike the flag-gated
                            // terminal number after it.
                            byte psamNoLength = res[k];
                            k++;
                            byte[] psamNo = new byte[psamNoLength];
                            System.arraycopy(res, k, psamNo, 0, psamNoLength);
                            k += psamNoLength;
                            comret.setPsamNumber(psamNo);
                            logger.debug("psam卡号: " + ByteUtil.toHex(psamNo));
                            if ((ksn[1] & 0x20) == 0x20) {
                                byte sysNoLength = res[k];
                                k++;
                                byte[] sysNo = new byte[sysNoLength];
                                System.arraycopy(res, k, sysNo, 0, sysNoLength);
                                k += sysNoLength;
                                comret.setTerminalNumber(sysNo);
                                logger.debug("终端号: " + ByteUtil.toHex(sysNo));
                            } else {
                                logger.debug("无终端号");
                            }
                            if ((ksn[0] & 0x02) == 0x02) {
                                byte[] mac = new byte[8];
                                System.arraycopy(res, k, mac, 0, 8);
                                comret.setMac(mac);
                                logger.debug("mac: " + ByteUtil.toHex(mac));
                            } else {
                                logger.debug("无mac");
                            }
                        } else if (comret.getTradeMode() == 2) {
                            logger.info("脱机交易拒绝");
                            // An offline rejection carries only its result byte at 14; no track or
                            // card fields are parsed.
                            comret.setOfflineResult(res[14]);
                            comret.setTradeType(TradeType.OFFLINE_TRADE);
                        } else if (comret.getTradeMode() == 3) {
                            comret.setTradeType(TradeType.OFFLINE_TRADE);
                            logger.info("脱机批准");
                            // Same layout as mode 1 from here on; only the trade type differs.
                            byte len = res[14];
                            byte[] track = new byte[len];
                            System.arraycopy(res, 15, track, 0, len);
                            comret.setTrackData(track);
                            logger.debug("磁道数据和随机数: " + ByteUtil.toHex(track));
                            int k = len - 4 + 15;
                            byte[] rand = new byte[4];
                            System.arraycopy(res, k, rand, 0, 4);
                            comret.setRandom(rand);
                            logger.debug("随机数: " + ByteUtil.toHex(rand));
                            k += 4;
                            if ((ksn[0] & 0x80) == 0x80) {
                                logger.debug("上送了密文磁道长度");
                                byte[] trackLengths = new byte[3];
                                System.arraycopy(res, k, trackLengths, 0, 3);
                                k += 3;
                                comret.setTrackLengths(trackLengths);
                                logger.debug("trackLengths: " + ByteUtil.toHex(trackLengths));
                            } else {
                                logger.debug("没有上送密文磁道长度");
                            }
                            if ((ksn[0] & 0x08) == 0x08) {
                                logger.debug("上送了明文磁道长度");
                                byte[] orignalTrackLengths = new byte[3];
                                System.arraycopy(res, k, orignalTrackLengths, 0, 3);
                                k += 3;
                                comret.setOriginalTrackLengths(orignalTrackLengths);
                                logger.debug("orignalTrackLengths: " + ByteUtil.toHex(orignalTrackLengths));
                            } else {
                                logger.debug("没有上送明文磁道长度");
                            }
                            logger.debug("有卡有效期");
                            byte[] validity = new byte[4];
                            System.arraycopy(res, k, validity, 0, 4);
                            k += 4;
                            comret.setExpiryDate(validity);
                            logger.debug("卡有效期: " + ByteUtil.toHex(validity));
                            byte pan_length = res[k];
                            k++;
                            byte[] pan = new byte[pan_length];
                            System.arraycopy(res, k, pan, 0, pan_length);
                            k += pan_length;
                            logger.debug("有卡号");
                            comret.setCardNumber(pan);
                            logger.debug("卡号: " + ByteUtil.toHex(pan));
                            if ((ksn[0] & 0x20) == 0x20) {
                                logger.debug("没有pan");
                            } else {
                                logger.debug("有pan");
                                byte[] pan_mark = new byte[8];
                                System.arraycopy(res, k, pan_mark, 0, 8);
                                k += 8;
                                comret.setPan(pan_mark);
                                logger.debug("pan: " + ByteUtil.toHex(pan_mark));
                            }
                            byte panlen = res[k];
                            k++;
                            byte[] pansquernum = new byte[panlen];
                            System.arraycopy(res, k, pansquernum, 0, panlen);
                            k += panlen;
                            comret.setIcSequenceNumber(pansquernum);
                            logger.debug("卡序列号: " + ByteUtil.toHex(pansquernum));
                            byte[] cvm = new byte[3];
                            System.arraycopy(res, k, cvm, 0, 3);
                            k += 3;
                            comret.setCvm(cvm);
                            logger.debug("CVM: " + ByteUtil.toHex(cvm));
                            if ((ksn[3] & 0x08) == 0x08) {
                                logger.info("上送了电子现金余额");
                                byte[] balance = new byte[6];
                                System.arraycopy(res, k, balance, 0, 6);
                                comret.setBalance(balance);
                                logger.info("电子现金余额: " + ByteUtil.toHexString(balance, 0, balance.length));
                                k += 6;
                            } else {
                                logger.info("没有上送电子现金余额");
                            }
                            int bit55Length = ((res[k] & 0xFF) << 8) + (res[k + 1] & 0xFF);
                            k += 2;
                            byte[] b55 = new byte[bit55Length];
                            System.arraycopy(res, k, b55, 0, bit55Length);
                            k += bit55Length;
                            comret.setIcData(b55);
                            logger.debug("55域: " + ByteUtil.toHex(b55));
                            byte psamNoLength = res[k];
                            k++;
                            byte[] psamNo = new byte[psamNoLength];
                            System.arraycopy(res, k, psamNo, 0, psamNoLength);
                            k += psamNoLength;
                            comret.setPsamNumber(psamNo);
                            logger.debug("psam卡号: " + ByteUtil.toHex(psamNo));
                            if ((ksn[1] & 0x20) == 0x20) {
                                byte sysNoLength = res[k];
                                k++;
                                byte[] sysNo = new byte[sysNoLength];
                                System.arraycopy(res, k, sysNo, 0, sysNoLength);
                                k += sysNoLength;
                                comret.setTerminalNumber(sysNo);
                                logger.debug("终端号: " + ByteUtil.toHex(sysNo));
                            } else {
                                logger.debug("无终端号");
                            }
                            if ((ksn[0] & 0x02) == 0x02) {
                                byte[] mac = new byte[8];
                                System.arraycopy(res, k, mac, 0, 8);
                                comret.setMac(mac);
                                logger.debug("mac: " + ByteUtil.toHex(mac));
                            } else {
                                logger.debug("无mac");
                            }
                        }
                    } else {
                        // Without 0x10 the trade is online, and the track length moves to 13 and
                        // the track to 14, one byte earlier than in the offline-mode layout; the
                        // length is read unsigned.
                        logger.info("卡交易方式 :联机\t");
                        comret.setTradeType(TradeType.ONLINE_TRADE);
                        int len = res[13] & 0xFF;
                        logger.debug("trackLen: " + len);
                        byte[] track = new byte[len];
                        System.arraycopy(res, 14, track, 0, len);
                        comret.setTrackData(track);
                        logger.debug("磁道数据和随机数: " + ByteUtil.toHex(track));
                        // The random is again the last 4 track bytes: len 20 puts the track at
                        // 14–33 and the random at 30–33.
                        int k = len - 4 + 14;
                        byte[] rand = new byte[4];
                        System.arraycopy(res, k, rand, 0, 4);
                        comret.setRandom(rand);
                        logger.debug("随机数: " + ByteUtil.toHex(rand));
                        k += 4;
                        if ((ksn[0] & 0x80) == 0x80) {
                            logger.debug("上送了密文磁道长度");
                            byte[] trackLengths = new byte[3];
                            System.arraycopy(res, k, trackLengths, 0, 3);
                            k += 3;
                            comret.setTrackLengths(trackLengths);
                            logger.debug("trackLengths: " + ByteUtil.toHex(trackLengths));
                        } else {
                            logger.debug("没有上送密文磁道长度");
                        }
                        if ((ksn[0] & 0x08) == 0x08) {
                            logger.debug("上送了明文磁道长度");
                            byte[] orignalTrackLengths = new byte[3];
                            System.arraycopy(res, k, orignalTrackLengths, 0, 3);
                            k += 3;
                            comret.setOriginalTrackLengths(orignalTrackLengths);
                            logger.debug("orignalTrackLengths: " + ByteUtil.toHex(orignalTrackLengths));
                        } else {
                            logger.debug("没有上送明文磁道长度");
                        }
                        logger.debug("有卡有效期");
                        byte[] validity = new byte[4];
                        System.arraycopy(res, k, validity, 0, 4);
                        k += 4;
                        comret.setExpiryDate(validity);
                        logger.debug("卡有效期: " + ByteUtil.toHex(validity));
                        logger.debug("有卡号");
                        byte pan_length = res[k];
                        logger.debug("cardNoLen: " + (int) pan_length);
                        k++;
                        byte[] pan = new byte[pan_length];
                        System.arraycopy(res, k, pan, 0, pan_length);
                        k += pan_length;
                        comret.setCardNumber(pan);
                        logger.debug("卡号: " + ByteUtil.toHex(pan));
                        if ((ksn[0] & 0x20) == 0x20) {
                            logger.debug("没有pan");
                        } else {
                            logger.debug("有pan");
                            byte[] pan_mark = new byte[8];
                            System.arraycopy(res, k, pan_mark, 0, 8);
                            k += 8;
                            comret.setPan(pan_mark);
                            logger.debug("pan: " + ByteUtil.toHex(pan_mark));
                        }
                        byte panlen = res[k];
                        k++;
                        byte[] pansquernum = new byte[panlen];
                        System.arraycopy(res, k, pansquernum, 0, panlen);
                        k += panlen;
                        comret.setIcSequenceNumber(pansquernum);
                        logger.debug("卡序列号: " + ByteUtil.toHex(pansquernum));
                        byte[] cvm = new byte[3];
                        System.arraycopy(res, k, cvm, 0, 3);
                        k += 3;
                        comret.setCvm(cvm);
                        logger.debug("CVM: " + ByteUtil.toHex(cvm));
                        if ((ksn[3] & 0x08) == 0x08) {
                            logger.info("上送了电子现金余额");
                            byte[] balance = new byte[6];
                            System.arraycopy(res, k, balance, 0, 6);
                            comret.setBalance(balance);
                            logger.info("电子现金余额: " + ByteUtil.toHexString(balance, 0, balance.length));
                            k += 6;
                        } else {
                            logger.info("没有上送电子现金余额");
                        }
                        int bit55Length = ((res[k] & 0xFF) << 8) + (res[k + 1] & 0xFF);
                        k += 2;
                        byte[] b55 = new byte[bit55Length];
                        System.arraycopy(res, k, b55, 0, bit55Length);
                        k += bit55Length;
                        comret.setIcData(b55);
                        logger.debug("55域: " + ByteUtil.toHex(b55));
                        byte psamNoLength = res[k];
                        k++;
                        byte[] psamNo = new byte[psamNoLength];
                        System.arraycopy(res, k, psamNo, 0, psamNoLength);
                        k += psamNoLength;
                        comret.setPsamNumber(psamNo);
                        logger.debug("psam卡号: " + ByteUtil.toHex(psamNo));
                        if ((ksn[1] & 0x20) == 0x20) {
                            byte sysNoLength = res[k];
                            k++;
                            byte[] sysNo = new byte[sysNoLength];
                            System.arraycopy(res, k, sysNo, 0, sysNoLength);
                            k += sysNoLength;
                            comret.setTerminalNumber(sysNo);
                            logger.debug("终端号: " + ByteUtil.toHex(sysNo));
                        } else {
                            logger.debug("无终端号");
                        }
                        if ((ksn[0] & 0x02) == 0x02) {
                            byte[] mac = new byte[8];
                            System.arraycopy(res, k, mac, 0, 8);
                            comret.setMac(mac);
                            logger.debug("有macdestcomretReturn_PSAMMAC: " + ByteUtil.toHex(mac));
                        } else {
                            logger.debug("无mac");
                        }
                    }
                    // Contactless replies return here, so the swipe layout below never runs for
                    // them.
                    return comret;
                }
                // Swipe layout: the track length is at 13, read unsigned, and the track starts at
                // 14. The same optional-field walk as the contact branch follows, without the IC
                // sequence, CVM and field 55 blocks.
                int cardDataLength = res[13] & 0xFF;
                logger.info("cardDataLength: " + cardDataLength);
                comret.setTrackLength((byte) cardDataLength);
                byte[] track = new byte[cardDataLength];
                System.arraycopy(res, 14, track, 0, track.length);
                comret.setTrackData(track);
                char[] slotkbnchar = ByteUtil.toBinaryString(ksn[0]).toCharArray();
                char[] serialBinary = ByteUtil.toBinaryString(ksn[3]).toCharArray();
                boolean[] springFlag = new boolean[8];
                boolean[] springFlag2 = new boolean[8];
                for (int i = 7; i >= 0; i--) {
                    if (slotkbnchar[i] == '1') {
                        springFlag[7 - i] = true;
                    } else {
                        springFlag[7 - i] = false;
                    }
                    if (serialBinary[i] == '1') {
                        springFlag2[7 - i] = true;
                    } else {
                        springFlag2[7 - i] = false;
                    }
                }
                int k;
                if (springFlag2[1]) {
                    k = cardDataLength + 14;
                    byte trackl3Length = res[k];
                    comret.setTrack3Length((int) trackl3Length);
                    k++;
                    byte[] trackl3 = new byte[trackl3Length];
                    System.arraycopy(res, k, trackl3, 0, trackl3Length);
                    comret.setTrack3Data(trackl3);
                    k += trackl3Length;
                } else {
                    k = cardDataLength + 14;
                }
                if (springFlag[7]) {
                    byte[] trackLengths = new byte[3];
                    System.arraycopy(res, k, trackLengths, 0, trackLengths.length);
                    comret.setTrackLengths(trackLengths);
                    k += 3;
                }
                if (springFlag[3]) {
                    byte[] orignalTrackLengthsBuffer = new byte[3];
                    System.arraycopy(res, k, orignalTrackLengthsBuffer, 0, orignalTrackLengthsBuffer.length);
                    comret.setOriginalTrackLengths(orignalTrackLengthsBuffer);
                    k += 3;
                }
                byte[] validity = new byte[4];
                System.arraycopy(res, k, validity, 0, validity.length);
                comret.setExpiryDate(validity);
                k += 4;
                byte pan_length = res[k];
                comret.setPanLength(pan_length);
                k++;
                byte[] pan = new byte[pan_length];
                System.arraycopy(res, k, pan, 0, pan.length);
                comret.setCardNumber(pan);
                k += pan_length;
                if (!springFlag[5]) {
                    byte[] pan_mark = new byte[8];
                    System.arraycopy(res, k, pan_mark, 0, pan_mark.length);
                    comret.setPan(pan_mark);
                    k += pan_mark.length;
                }
                byte panlen = res[k];
                comret.setSequenceLength(panlen);
                k++;
                byte[] pansquernum = new byte[panlen];
                System.arraycopy(res, k, pansquernum, 0, pansquernum.length);
                comret.setSequenceNumber(pansquernum);
                // The MAC offset adds panlen because k still points at the start of the sequence
                // bytes.
                if (springFlag[1]) {
                    byte[] mac = new byte[8];
                    System.arraycopy(res, k + panlen, mac, 0, mac.length);
                    comret.setMac(mac);
                }
            }
            logger.info("ic卡返回数据解析完成");
        } else if (ret == -122) {
            logger.info("ic卡操作失败,ackResult:" + (int) ret);
        } else {
            logger.info("ic卡操作失败,ackResult:" + (int) ret);
        }
        return comret;
    }

    /**
     * Sends the fixed cmdQueryBalance frame and wraps the reply with parseAckWithRecord. With no
     * reply, a fresh TerminalInfo with nothing set is returned.
     */
    private TerminalInfo getTerminalTypeResponse() {
        logger.info("getTerminalTypeRe");
        TerminalInfo receiveDataResult = new TerminalInfo();
        sendCommand(CommandBuilder.cmdQueryBalance);
        byte[] receiveData = receiveResponse(timeoutMs);
        if (receiveData != null) {
            logger.info("receiveData: " + ByteUtil.toHexString(receiveData, 0, receiveData.length));
            receiveDataResult = parseAckWithRecord(receiveData);
        } else {
            logger.info("获取数据异常");
        }
        return receiveDataResult;
    }

    /// <summary>
    /// 发送命令并等待应答
    /// </summary>
    private AckOutcome sendAndCheckAck(byte[] command) {
        // The AckOutcome created first is replaced by receiveAck's, so the returned outcome always
        // comes from a reply wait of timeoutMs.
        AckOutcome result = new AckOutcome(this);
        sendCommand(command);
        result = receiveAck();
        return result;
    }

    /// <summary>
    /// 接收应答
    /// </summary>
    private AckOutcome receiveAck() {
        // Waits timeoutMs for the acknowledgement and keeps the raw reply in data. A reply whose
        // FrameParser command index is -128 counts as ACK_OK; anything else, or nothing, counts as
        // ACK_ERROR. Callers tell a missing reply from a rejected one by data being null.
        AckOutcome ackOutcome = new AckOutcome(this);
        byte[] returnData = receiveResponse(timeoutMs);
        ackOutcome.data = returnData;
        if (returnData == null) {
            logger.debug("recv ack null");
            ackOutcome.status = ACK_ERROR;
        } else if (responseParser.getCommandIndex(returnData) == -128) {
            logger.debug("recv ack ok");
            ackOutcome.status = ACK_OK;
        } else {
            logger.debug("recv ack false");
            ackOutcome.status = ACK_ERROR;
        }
        return ackOutcome;
    }

    /// <summary>
    /// 上传脱机交易记录
    /// </summary>
    public CommandResponse uploadOfflineRecord(byte index) {
        // Appends the record index as one byte to the fixed read frame and maps the result byte to
        // callback codes. 0 parses the record; -124, -122, -118 and -106 report codes 1, 2, 3 and
        // 6; 1 reports a timeout; any other result reports code 4 and no reply reports code 5.
        // Only result 0 fills the returned response.
        logger.info("uploadOfflineTradeRecord");
        CommandResponse commandResponse = new CommandResponse();
        byte[] binary = new byte[CommandBuilder.cmdReadMeterInfo.length + 1];
        System.arraycopy(CommandBuilder.cmdReadMeterInfo, 0, binary, 0,
                CommandBuilder.cmdReadMeterInfo.length);
        binary[CommandBuilder.cmdReadMeterInfo.length] = index;
        sendCommand(binary);
        byte[] receiveData = receiveResponse(timeoutMs);
        if (receiveData != null) {
            logger.info("receiveData: " + ByteUtil.toHexString(receiveData, 0, receiveData.length));
            if (receiveData[5] == 0) {
                parseCardInfo(commandResponse, receiveData);
            } else if (receiveData[5] == -124) {
                listener.onUploadOfflineTradeRecord(1, "已插入IC卡，请勿拔出");
            } else if (receiveData[5] == -122) {
                listener.onUploadOfflineTradeRecord(2, "IC卡操作失败，请重新挥卡或者刷卡");
            } else if (receiveData[5] == -118) {
                listener.onUploadOfflineTradeRecord(3, "NFC通道读取数据中，请勿拿走卡片");
            } else if (receiveData[5] == -106) {
                listener.onUploadOfflineTradeRecord(6, "脱机交易记录为空");
            } else if (receiveData[5] == 1) {
                listener.onTimeout();
            } else {
                logger.info("获取数据异常");
                listener.onUploadOfflineTradeRecord(4, "应答未知");
            }
        } else {
            logger.info("获取数据异常");
            listener.onUploadOfflineTradeRecord(5, "未收到数据");
        }
        return commandResponse;
    }

    /// <summary>
    /// 读IC卡的交易,充值和消费记录
    /// </summary>
    public CommandResponse queryIcRecord(byte recordNoHeight, byte recordNoLow, byte cmdType) {
        // Builds the record query as cmdInit followed by cmdType, the bytes 0 and 2, and the two
        // record number bytes, then tells the listener to wait for a card. The loop ends only by
        // return: result 0 parses the record list, 1 reports a timeout, no reply reports code 5,
        // and every other result reports its code and waits again.
        logger.info("queryIcRecord");
        CommandResponse rr = new CommandResponse();
        byte[] command = new byte[CommandBuilder.cmdInit.length + 5];
        System.arraycopy(CommandBuilder.cmdInit, 0, command, 0, CommandBuilder.cmdInit.length);
        int index = CommandBuilder.cmdInit.length;
        command[index] = cmdType;
        command[index + 1] = 0;
        command[index + 2] = 2;
        command[index + 3] = recordNoHeight;
        command[index + 4] = recordNoLow;
        sendCommand(command);
        listener.onQueryIcRecord(0, "请挥卡或者插入IC卡");
        // Each pass waits a fresh timeoutMs, so the overall wait keeps growing for as long as
        // progress frames arrive.
        while (true) {
            byte[] receiveData = receiveResponse(timeoutMs);
            if (receiveData != null) {
                logger.info("receiveData: " + ByteUtil.toHexString(receiveData, 0, receiveData.length));
                if (receiveData[5] == 0) {
                    parseRecordList(rr, receiveData);
                } else {
                    if (receiveData[5] == -124) {
                        listener.onQueryIcRecord(1, "已插入IC卡，请勿拔出");
                        continue;
                    }
                    if (receiveData[5] == -122) {
                        listener.onQueryIcRecord(2, "IC卡操作失败，请重新挥卡或者刷卡");
                        continue;
                    }
                    if (receiveData[5] == -118) {
                        listener.onQueryIcRecord(3, "NFC通道读取数据中，请勿拿走卡片");
                        continue;
                    }
                    if (receiveData[5] != 1) {
                        logger.info("获取数据异常");
                        listener.onQueryIcRecord(4, "应答未知");
                        continue;
                    }
                    listener.onTimeout();
                }
                return rr;
            }
            logger.info("获取数据异常");
            listener.onQueryIcRecord(5, "未收到数据");
            return rr;
        }
    }

    /// <summary>
    /// 统一刷卡状态命令
    /// </summary>
    public CommandResponse doIcTransaction(byte cmdType, byte[] workstatus, byte[] terminaltype, String inputtxt,
                                           byte[] dateTimeBuffer, int timeoutSec, IcCardParams cardParams) {
        // Runs a card transaction: sends the status frame, waits for an acknowledgement, then
        // reads progress frames until a final one. -124, -122, -127, -120, -117, -118 and -119
        // notify the listener and keep waiting; -116, -121 and 1 end the wait; a 0x09 0x07 frame
        // becomes result 1; result 0 is decoded by parseCardResponse and copied field by field
        // into the response.
        logger.info("IC卡交易命令");
        CommandResponse rr = new CommandResponse();
        // Cleared first so that only a cancellation made during this call suppresses the timeout
        // callback.
        cancelRequested = false;
        // Bit 0 of workstatus[0], index 0 after the reversal when the string is most significant
        // first, picks the random layout: clear sends no terminaltype and expects an 8-byte random
        // in the track data; set sends terminaltype and expects 4 bytes.
        char[] workstatusLetter = ByteUtil.toBinaryString(workstatus[0]).toCharArray();
        boolean[] isCpuMoney = new boolean[8];
        for (int i = 7; i >= 0; i--) {
            if (workstatusLetter[i] == '1') {
                isCpuMoney[7 - i] = true;
            } else {
                isCpuMoney[7 - i] = false;
            }
        }
        byte[] bFour;
        if (!isCpuMoney[0]) {
            bFour = null;
            // randomLength is set before the reply arrives because parseCardResponse reads it to
            // strip the random from the track.
            randomLength = 8;
        } else {
            randomLength = 4;
            bFour = terminaltype;
        }
        AckOutcome ret = sendAndCheckAck(packetBuilder.buildStatusMessage(timeoutSec, cmdType, workstatus, bFour,
                inputtxt, dateTimeBuffer, cardParams));
        if (ret.status == ACK_NO_RESPONSE) {
            rr.result = RESULT_NO_RESPONSE;
            logger.debug("没有收到应答信息");
        } else if (ret.status == ACK_EXIT) {
            rr.result = RESULT_USER_EXIT;
            logger.debug("用户退出");
        } else {
            if (ret.status != ACK_ERROR) {
                // Once acknowledged, each receive waits timeoutSec plus 3 seconds, so 60 gives 63
                // 000 ms, and the wait restarts after every progress frame.
                listener.onWaitingOper();
                while (true) {
                    byte[] receiveData_1 = receiveResponse((long) ((timeoutSec + 3) * 1000));
                    if (receiveData_1 == null) {
                        // A null receive leaves the loop for the cancellation check below.
                        break;
                    }
                    rr = responseParser.parseFrame(receiveData_1);
                    if (rr.result == -124) {
                        listener.onICWaitingOper();
                        continue;
                    }
                    if (rr.result == -122) {
                        logger.info("IC卡操作失败, 继续插卡");
                        listener.onError(-2001, "IC卡操作失败, 继续插卡");
                        continue;
                    }
                    if (rr.result == -127) {
                        logger.info("磁条卡操作失败, 继续插卡");
                        listener.onError(-2001, "磁条卡操作失败, 继续刷卡");
                        continue;
                    }
                    if (rr.result == -120) {
                        logger.info("提示用户输入密码");
                        listener.onWaitingPin();
                        continue;
                    }
                    if (rr.result == -117) {
                        logger.info("使用非接卡");
                        // -117 and -118 both mark the contactless path by setting the static
                        // nfcState to 0.
                        nfcState = 0;
                        listener.onQueryIcRecord(22, "非接卡已接触");
                        continue;
                    }
                    if (rr.result == -118) {
                        logger.info("使用非接卡");
                        nfcState = 0;
                        listener.onQueryIcRecord(22, "非接卡已接触");
                        continue;
                    }
                    if (rr.result == -119) {
                        logger.info("请移除卡片");
                        listener.onRemoveCard(0, "请移除卡片");
                        continue;
                    }
                    if (rr.result == -116) {
                        logger.info("读非接卡失败");
                        return rr;
                    }
                    if (rr.result == -121) {
                        logger.info("IC卡操作失败");
                        return rr;
                    }
                    if (rr.result == 1) {
                        logger.info("用户刷卡超时");
                        listener.onTimeout();
                        return rr;
                    }
                    // This test runs after the result tests above, so a frame with command bytes
                    // 0x09 0x07 is returned as result 1 unless its result already matched one of
                    // them.
                    if (receiveData_1[3] == 9 && receiveData_1[4] == 7) {
                        rr.result = 1;
                        return rr;
                    }
                    if (rr.result == 0) {
                        logger.info("cardbyte data: " + ByteUtil.toHexString(receiveData_1, 0, receiveData_1.length));
                        // No protocol type or customer is passed, so the random is split off the
                        // track end whenever the track is encrypted.
                        TerminalInfo info = parseCardResponse(receiveData_1, timeoutSec, null, null);
                        rr.result = info.getResult();
                        rr.typeData = info.getTypeData();
                        rr.terminalKsn = info.getKsn();
                        rr.rawTrackData = info.getTrackData();
                        rr.trackData = info.getTrackData();
                        rr.trackLengths = info.getTrackLengths();
                        rr.originalTrackLengths = info.getOriginalTrackLengths();
                        StringBuffer buf = new StringBuffer();
                        if (rr.trackLengths != null && rr.trackLengths.length == 3) {
                            buf.append("track1Length1:" + (int) rr.trackLengths[0] + "\n");
                            buf.append("track1Length2:" + (int) rr.trackLengths[1] + "\n");
                            buf.append("track1Length3:" + (int) rr.trackLengths[2] + "\n");
                        } else {
                            buf.append("comret.trackLengths is null");
                        }
                        if (rr.originalTrackLengths != null && rr.originalTrackLengths.length == 3) {
                            buf.append("orignalTrack1Length1:" + (int) rr.originalTrackLengths[0] + "\n");
                            buf.append("orignalTrack1Length2:" + (int) rr.originalTrackLengths[1] + "\n");
                            buf.append("orignalTrack1Length3:" + (int) rr.originalTrackLengths[2] + "\n");
                        } else {
                            buf.append("comret.orignalTrackLengths is null");
                        }
                        logger.debug("statEmvSwiperI21 buf.toString()" + buf.toString());
                        rr.randomNumber = info.getRandom();
                        rr.cardNumber = info.getCardNumber();
                        rr.accountNumber = info.getCardNumber();
                        rr.pan = info.getPan();
                        rr.expiryDate = info.getExpiryDate();
                        rr.mac = info.getMac();
                        rr.cardType = info.getCardType();
                        rr.randomNumber = info.getRandom();
                        rr.cardSequenceNumber = info.getSequenceNumber();
                        rr.icData = info.getIcData();
                    }
                    // Any result not listed above, non-zero ones included, ends the wait and is
                    // returned as FrameParser parsed it.
                    return rr;
                }
                // cancelRequested is set by abortCommand, exitCommand or cancelAndSend, which call
                // cancelLastCommand. A null receive after that counts as the cancellation and gets
                // no timeout callback.
                if (cancelRequested) {
                    cancelRequested = false;
                    return rr;
                }
                notifyTimeout(rr);
                return rr;
            }
            // On ACK_ERROR, no reply at all is reported as a checksum error with
            // RESULT_VERIFY_ERROR, while a received reply is parsed and returned with its own
            // result.
            if (ret.data == null) {
                rr.result = RESULT_VERIFY_ERROR;
                listener.onError(-1, "应答信息校验和错误");
                logger.debug("应答信息校验和错误");
            } else {
                rr = responseParser.parseFrame(ret.data);
                logger.info("应答信息错误，应答结果为" + ByteUtil.formatByte(rr.result));
            }
        }
        return rr;
    }

    public CommandResponse doIcTransactionForCustomer(byte cmdType, byte[] workstatus, byte[] terminaltype, String inputtxt,
                                                      byte[] dateTimeBuffer, int timeoutSec, IcCardParams cardParams, Customer customer) {
        // Same flow as doIcTransaction, but the status frame comes from
        // buildStatusMessageForCustomer and customer is passed to parseCardResponse, which takes
        // the random from the extended field for two customers. Here -117 calls onICWaitingOper
        // instead of the record callback, and -118 and -119 are not waiting states, so they end
        // the wait.
        logger.info("IC卡交易命令");
        CommandResponse rr = new CommandResponse();
        cancelRequested = false;
        char[] workstatusLetter = ByteUtil.toBinaryString(workstatus[0]).toCharArray();
        boolean[] isCpuMoney = new boolean[8];
        for (int i = 7; i >= 0; i--) {
            if (workstatusLetter[i] == '1') {
                isCpuMoney[7 - i] = true;
            } else {
                isCpuMoney[7 - i] = false;
            }
        }
        byte[] bFour;
        if (!isCpuMoney[0]) {
            bFour = null;
            logger.info("随机数由Acme产生，所以传null");
            randomLength = 8;
        } else {
            logger.info("随机数由双方产生");
            randomLength = 4;
            bFour = terminaltype;
        }
        AckOutcome ret = sendAndCheckAck(packetBuilder.buildStatusMessageForCustomer(timeoutSec, cmdType, workstatus,
                bFour, inputtxt, dateTimeBuffer, cardParams, customer));
        if (ret.status == ACK_NO_RESPONSE) {
            rr.result = RESULT_NO_RESPONSE;
            logger.debug("没有收到应答信息");
        } else if (ret.status == ACK_EXIT) {
            rr.result = RESULT_USER_EXIT;
            logger.debug("用户退出");
        } else {
            if (ret.status != ACK_ERROR) {
                listener.onWaitingOper();
                while (true) {
                    byte[] receiveData_1 = receiveResponse((long) ((timeoutSec + 3) * 1000));
                    if (receiveData_1 == null) {
                        break;
                    }
                    rr = responseParser.parseFrame(receiveData_1);
                    if (rr.result == -124) {
                        listener.onICWaitingOper();
                        continue;
                    }
                    if (rr.result == -122) {
                        logger.info("IC卡操作失败, 继续插卡");
                        listener.onError(-2001, "IC卡操作失败, 继续插卡");
                        continue;
                    }
                    if (rr.result == -127) {
                        logger.info("磁条卡操作失败, 继续插卡");
                        listener.onError(-2001, "磁条卡操作失败, 继续刷卡");
                        continue;
                    }
                    if (rr.result == -120) {
                        logger.info("提示用户输入密码");
                        listener.onWaitingPin();
                        continue;
                    }
                    if (rr.result == -117) {
                        logger.info("使用非接卡");
                        nfcState = 0;
                        listener.onICWaitingOper();
                        continue;
                    }
                    if (rr.result == -116) {
                        logger.info("读非接卡失败");
                        return rr;
                    }
                    if (rr.result == -121) {
                        logger.info("IC卡操作失败");
                        return rr;
                    }
                    if (rr.result == 1) {
                        logger.info("用户刷卡超时");
                        listener.onTimeout();
                        return rr;
                    }
                    if (receiveData_1[3] == 9 && receiveData_1[4] == 7) {
                        rr.result = 1;
                        return rr;
                    }
                    if (rr.result == 0) {
                        logger.info("cardbyte data: " + ByteUtil.toHexString(receiveData_1, 0, receiveData_1.length));
                        TerminalInfo info = parseCardResponse(receiveData_1, timeoutSec, null, customer);
                        rr.result = info.getResult();
                        rr.typeData = info.getTypeData();
                        rr.terminalKsn = info.getKsn();
                        rr.rawTrackData = info.getTrackData();
                        rr.trackData = info.getTrackData();
                        rr.trackLengths = info.getTrackLengths();
                        rr.originalTrackLengths = info.getOriginalTrackLengths();
                        StringBuffer buf = new StringBuffer();
                        if (rr.trackLengths != null && rr.trackLengths.length == 3) {
                            buf.append("track1Length1:" + (int) rr.trackLengths[0] + "\n");
                            buf.append("track1Length2:" + (int) rr.trackLengths[1] + "\n");
                            buf.append("track1Length3:" + (int) rr.trackLengths[2] + "\n");
                        } else {
                            buf.append("comret.trackLengths is null");
                        }
                        if (rr.originalTrackLengths != null && rr.originalTrackLengths.length == 3) {
                            buf.append("orignalTrack1Length1:" + (int) rr.originalTrackLengths[0] + "\n");
                            buf.append("orignalTrack1Length2:" + (int) rr.originalTrackLengths[1] + "\n");
                            buf.append("orignalTrack1Length3:" + (int) rr.originalTrackLengths[2] + "\n");
                        } else {
                            buf.append("comret.orignalTrackLengths is null");
                        }
                        logger.debug("statEmvSwiperI21 Customer buf.toString()" + buf.toString());
                        rr.randomNumber = info.getRandom();
                        rr.cardNumber = info.getCardNumber();
                        rr.accountNumber = info.getCardNumber();
                        rr.originalTrackLengths = info.getOriginalTrackLengths();
                        rr.pan = info.getPan();
                        rr.expiryDate = info.getExpiryDate();
                        rr.mac = info.getMac();
                        rr.cardType = info.getCardType();
                        rr.cardSequenceNumber = info.getSequenceNumber();
                        rr.icData = info.getIcData();
                    }
                    return rr;
                }
                if (cancelRequested) {
                    cancelRequested = false;
                    return rr;
                }
                notifyTimeout(rr);
                return rr;
            }
            if (ret.data == null) {
                rr.result = RESULT_VERIFY_ERROR;
                listener.onError(-1, "应答信息校验和错误");
                logger.debug("应答信息校验和错误");
            } else {
                rr = responseParser.parseFrame(ret.data);
                logger.info("应答信息错误，应答结果为" + ByteUtil.formatByte(rr.result));
            }
        }
        return rr;
    }

    public CommandResponse doIcTransactionForProtocol(byte cmdType, byte[] workstatus, byte[] terminaltype, String inputtxt,
                                                      byte[] dateTimeBuffer, int timeoutSec, IcCardParams cardParams, ProtocolType type) {
        // Same flow as doIcTransaction, with type passed to parseCardResponse: a null type or
        // PROTOCOL_32 strips randomLength bytes from encrypted track data, and any other type
        // keeps the track whole. -118 is not a waiting state here and ends the wait.
        logger.info("IC卡交易命令");
        CommandResponse rr = new CommandResponse();
        cancelRequested = false;
        char[] workstatusLetter = ByteUtil.toBinaryString(workstatus[0]).toCharArray();
        boolean[] isCpuMoney = new boolean[8];
        for (int i = 7; i >= 0; i--) {
            if (workstatusLetter[i] == '1') {
                isCpuMoney[7 - i] = true;
            } else {
                isCpuMoney[7 - i] = false;
            }
        }
        byte[] bFour;
        if (!isCpuMoney[0]) {
            bFour = null;
            randomLength = 8;
        } else {
            randomLength = 4;
            bFour = terminaltype;
        }
        AckOutcome ret = sendAndCheckAck(packetBuilder.buildStatusMessage(timeoutSec, cmdType, workstatus, bFour,
                inputtxt, dateTimeBuffer, cardParams));
        if (ret.status == ACK_NO_RESPONSE) {
            rr.result = RESULT_NO_RESPONSE;
            logger.debug("没有收到应答信息");
        } else if (ret.status == ACK_EXIT) {
            rr.result = RESULT_USER_EXIT;
            logger.debug("用户退出");
        } else {
            if (ret.status != ACK_ERROR) {
                listener.onWaitingOper();
                while (true) {
                    byte[] receiveData_1 = receiveResponse((long) ((timeoutSec + 3) * 1000));
                    if (receiveData_1 == null) {
                        break;
                    }
                    rr = responseParser.parseFrame(receiveData_1);
                    if (rr.result == -124) {
                        listener.onICWaitingOper();
                        continue;
                    }
                    if (rr.result == -122) {
                        logger.info("IC卡操作失败, 继续插卡");
                        listener.onError(-2001, "IC卡操作失败, 继续插卡");
                        continue;
                    }
                    if (rr.result == -127) {
                        logger.info("磁条卡操作失败, 继续插卡");
                        listener.onError(-2001, "磁条卡操作失败, 继续刷卡");
                        continue;
                    }
                    if (rr.result == -117) {
                        logger.info("使用非接卡");
                        nfcState = 0;
                        listener.onICWaitingOper();
                        continue;
                    }
                    if (rr.result == -116) {
                        logger.info("读非接卡失败");
                        return rr;
                    }
                    if (rr.result == -119) {
                        logger.info("请移除卡片");
                        listener.onRemoveCard(0, "请移除卡片");
                        continue;
                    }
                    if (rr.result == -120) {
                        logger.info("提示用户输入密码");
                        listener.onWaitingPin();
                        continue;
                    }
                    if (rr.result == -121) {
                        logger.info("IC卡操作失败");
                        return rr;
                    }
                    if (rr.result == 1) {
                        logger.info("用户刷卡超时");
                        listener.onTimeout();
                        return rr;
                    }
                    if (receiveData_1[3] == 9 && receiveData_1[4] == 7) {
                        rr.result = 1;
                        return rr;
                    }
                    if (rr.result == 0) {
                        logger.info("cardbyte data: " + ByteUtil.toHexString(receiveData_1, 0, receiveData_1.length));
                        TerminalInfo info = parseCardResponse(receiveData_1, timeoutSec, type, null);
                        rr.result = info.getResult();
                        rr.typeData = info.getTypeData();
                        rr.terminalKsn = info.getKsn();
                        rr.rawTrackData = info.getTrackData();
                        rr.trackData = info.getTrackData();
                        rr.trackLengths = info.getTrackLengths();
                        rr.originalTrackLengths = info.getOriginalTrackLengths();
                        StringBuffer buf = new StringBuffer();
                        if (rr.trackLengths != null && rr.trackLengths.length == 3) {
                            buf.append("track1Length1:" + (int) rr.trackLengths[0] + "\n");
                            buf.append("track1Length2:" + (int) rr.trackLengths[1] + "\n");
                            buf.append("track1Length3:" + (int) rr.trackLengths[2] + "\n");
                        } else {
                            buf.append("comret.trackLengths is null");
                        }
                        if (rr.originalTrackLengths != null && rr.originalTrackLengths.length == 3) {
                            buf.append("orignalTrack1Length1:" + (int) rr.originalTrackLengths[0] + "\n");
                            buf.append("orignalTrack1Length2:" + (int) rr.originalTrackLengths[1] + "\n");
                            buf.append("orignalTrack1Length3:" + (int) rr.originalTrackLengths[2] + "\n");
                        } else {
                            buf.append("comret.orignalTrackLengths is null");
                        }
                        logger.debug("statEmvSwiperI21 ProtocolType buf.toString()" + buf.toString());
                        rr.randomNumber = info.getRandom();
                        rr.cardNumber = info.getCardNumber();
                        rr.accountNumber = info.getCardNumber();
                        rr.pan = info.getPan();
                        rr.expiryDate = info.getExpiryDate();
                        rr.mac = info.getMac();
                        rr.cardType = info.getCardType();
                        rr.randomNumber = info.getRandom();
                        rr.cardSequenceNumber = info.getSequenceNumber();
                        rr.icData = info.getIcData();
                    }
                    return rr;
                }
                if (cancelRequested) {
                    cancelRequested = false;
                    return rr;
                }
                notifyTimeout(rr);
                return rr;
            }
            if (ret.data == null) {
                rr.result = RESULT_VERIFY_ERROR;
                listener.onError(-1, "应答信息校验和错误");
                logger.debug("应答信息校验和错误");
            } else {
                rr = responseParser.parseFrame(ret.data);
                logger.info("应答信息错误，应答结果为" + ByteUtil.formatByte(rr.result));
            }
        }
        return rr;
    }

    /// <summary>
    /// 等待刷卡，直到取得卡数据或超时
    /// </summary>
    public CommandResponse waitForCard(int timeoutSeconds) {
        // Sends the 0x0C00 frame with a fixed 30 and loops until a reply has a payload and result
        // 0, then lets FrameParser fill in the card number. timeoutSeconds only sets each wait, to
        // timeoutSeconds plus 3 seconds. Any reply, error results included, restarts the wait;
        // only a silent wait ends the call, through notifyTimeout.
        CommandResponse cr = new CommandResponse();
        sendCommand(packetBuilder.buildFrame0x0C00(30));
        listener.onWaitingOper();
        do {
            byte[] receiveData = receiveResponse((long) ((timeoutSeconds + 3) * 1000));
            if (receiveData == null) {
                notifyTimeout(cr);
                return cr;
            }
            cr = responseParser.parseFrame(receiveData);
            // A reply whose command index is -128 sends the waiting notice to the listener again.
            if (responseParser.getCommandIndex(receiveData) == -128) {
                listener.onWaitingOper();
            }
        } while (cr.payload == null || cr.result != 0);
        responseParser.applyCardNo(cr);
        return cr;
    }

    public CommandResponse sendTransactionCommand(int inProcotol, int lrc, int reserve, int cmdType, byte flag,
                                                  byte[] terminalType, byte[] hostKeyIndex, byte[] payCode, int timeoutSec) {
        // Sends a control frame, waits for the acknowledgement, then for one reply of up to
        // timeoutSec plus 3 seconds. A result-0 reply with payload is decoded by parseResponse for
        // the given protocol. There is no loop, so a progress frame is returned as it is.
        byte[] genResult = packetBuilder.buildControlFrame(inProcotol, lrc, reserve, cmdType, flag, terminalType,
                hostKeyIndex, payCode, timeoutSec);
        CommandResponse dr = new CommandResponse();
        AckOutcome ret = sendAndCheckAck(genResult);
        if (ret.status == ACK_NO_RESPONSE) {
            dr.result = RESULT_NO_RESPONSE;
            logger.debug("没有收到应答信息");
        } else if (ret.status == ACK_EXIT) {
            dr.result = RESULT_USER_EXIT;
            logger.debug("用户退出");
        } else if (ret.status == ACK_ERROR) {
            if (ret.data == null) {
                dr.result = RESULT_VERIFY_ERROR;
                listener.onError(-1, "应答信息校验和错误");
                logger.debug("应答信息校验和错误");
            } else {
                dr = responseParser.parseFrame(ret.data);
                logger.info("应答信息错误，应答结果为" + ByteUtil.formatByte(dr.result));
            }
        } else {
            listener.onWaitingOper();
            byte[] receiveData_1 = receiveResponse((long) ((timeoutSec + 3) * 1000));
            if (receiveData_1 != null) {
                dr = responseParser.parseFrame(receiveData_1);
                if (dr.payload != null && dr.result == 0) {
                    dr = responseParser.parseResponse(inProcotol, dr.payload, dr);
                }
            } else {
                notifyTimeout(dr);
            }
        }
        return dr;
    }

    /// <summary>
    /// EMV流程命令
    /// </summary>
    public CommandResponse doEmvTransaction(int inProcotol, int lrc, int reserve, int cmdType, byte[] workstatus,
                                            byte[] terminaltype, String inputtxt, byte[] dateTimeBuffer, int timeoutSec, IcCardParams cardParams) {
        // Runs the EMV flow. If the top bit of workstatus[2] is set, the frame carries the
        // read-card and insert-card prompts stored in ConfigPrefs; otherwise the plain payment
        // frame is used. After the acknowledgement it loops like doIcTransaction but sets
        // nfcState, 0 on card progress and 1 on a PIN prompt, and decodes result 0 with
        // parseRequest. Here -117 ends the wait, and a null receive always reports a timeout.
        logger.info("IC卡交易命令");
        CommandResponse dr = new CommandResponse();
        String lvSup1 = ConfigPrefs.getReadCardMsg(context);
        String lvSup2 = ConfigPrefs.getInputCardMsg(context);
        logger.info("readCardMsg: " + lvSup1);
        logger.info("inputCardMsg: " + lvSup2);
        logger.info("flag[2]: " + (workstatus[2] & 0xFF));
        byte[] genResult;
        // workstatus needs at least three bytes; (workstatus[2] & 0xFF) >> 7 is 1 exactly when
        // that byte is 0x80 or above.
        if ((byte) ((workstatus[2] & 0xFF) >> 7) == 1) {
            logger.info("AcmeIC卡交易");
            genResult = packetBuilder.buildPaymentMessageWithText((byte) inProcotol, lrc, reserve, cmdType, workstatus,
                    terminaltype, inputtxt, dateTimeBuffer, cardParams, timeoutSec, lvSup1, lvSup2);
        } else {
            genResult = packetBuilder.buildPaymentMessage((byte) inProcotol, lrc, reserve, cmdType, workstatus,
                    terminaltype, inputtxt, dateTimeBuffer, cardParams, timeoutSec);
        }
        AckOutcome ret = sendAndCheckAck(genResult);
        if (ret.status == ACK_NO_RESPONSE) {
            dr.result = RESULT_NO_RESPONSE;
            logger.debug("没有收到应答信息");
        } else if (ret.status == ACK_EXIT) {
            dr.result = RESULT_USER_EXIT;
            logger.debug("用户退出");
        } else {
            if (ret.status != ACK_ERROR) {
                listener.onWaitingOper();
                nfcState = 0;
                while (true) {
                    byte[] receiveData_1 = receiveResponse((long) ((timeoutSec + 3) * 1000));
                    if (receiveData_1 == null) {
                        break;
                    }
                    dr = responseParser.parseFrame(receiveData_1);
                    if (dr.result == -124) {
                        listener.onICWaitingOper();
                        nfcState = 0;
                        continue;
                    }
                    if (dr.result == -122) {
                        logger.info("IC卡操作失败, 继续插卡");
                        nfcState = 0;
                        continue;
                    }
                    if (dr.result == -120) {
                        logger.info("提示用户输入密码");
                        nfcState = 1;
                        listener.onWaitingPin();
                        continue;
                    }
                    if (dr.result == -118) {
                        logger.info("使用非接卡");
                        nfcState = 0;
                        listener.onICWaitingOper();
                        continue;
                    }
                    if (dr.result == -117) {
                        logger.info("读非接卡失败");
                        return dr;
                    }
                    if (dr.result == -121) {
                        logger.info("IC卡操作失败");
                        return dr;
                    }
                    if (dr.result == 1) {
                        logger.info("用户刷卡超时");
                        return dr;
                    }
                    if (dr.result == 0) {
                        // parseRequest fills trackLengths, plainTrackLengths and trackData; the
                        // block below relies on all three when secondTrackEnabled is set.
                        dr = responseParser.parseRequest(inProcotol, dr.payload, dr);
                        if (secondTrackEnabled) {
                            byte ret_track2len = dr.trackLengths[1];
                            int ret_track2ml = dr.plainTrackLengths[1];
                            String sznpb = ByteUtil.toHexString(dr.trackData, 0, dr.trackData.length);
                            // Same trimming as in parseCardResponse: cipher lengths in bytes are
                            // doubled for hex characters, plain lengths are used as character
                            // counts, and track 3 follows track 2's ciphertext.
                            String track2encryptdata = sznpb.substring(0, ret_track2len << 1);
                            logger.info("2磁道密文长度:" + (int) ret_track2len + "2磁道明文长度:" + ret_track2ml);
                            logger.info("2磁道密文" + track2encryptdata);
                            logger.info("2磁道明文" + track2encryptdata.substring(0, ret_track2ml));
                            byte ret_track3len = dr.trackLengths[2];
                            byte ret_track3ml = dr.plainTrackLengths[2];
                            if (ret_track3len > 0) {
                                String track3encryptdata = sznpb.substring(ret_track2len << 1);
                                logger.info("3磁道密文长度:" + (int) ret_track3len + "3磁道明文长度:" + (int) ret_track3ml);
                                logger.info("3磁道密文" + track3encryptdata);
                                logger.info("3磁道明文" + track3encryptdata.substring(0, ret_track3ml));
                                dr.trackData = ByteUtil.hexToBytes(track2encryptdata.substring(0, ret_track2ml)
                                        + track3encryptdata.substring(0, ret_track3ml));
                                return dr;
                            }
                            if (ret_track2ml % 2 == 1) {
                                logger.info("2磁道为奇数补0");
                                ret_track2ml++;
                                track2encryptdata = track2encryptdata + 0;
                            }
                            dr.trackData = ByteUtil.hexToBytes(track2encryptdata.substring(0, ret_track2ml));
                            return dr;
                        }
                    }
                    return dr;
                }
                notifyTimeout(dr);
                return dr;
            }
            if (ret.data == null) {
                dr.result = RESULT_VERIFY_ERROR;
                listener.onError(-1, "应答信息校验和错误");
                logger.debug("应答信息校验和错误");
            } else {
                dr = responseParser.parseFrame(ret.data);
                logger.info("应答信息错误，应答结果为" + ByteUtil.formatByte(dr.result));
            }
        }
        return dr;
    }

    public CommandResponse getMac(int macKeyNo, int reserve, int hostKeyIndex, byte[] macData1, byte[] hostData, byte[] macData2) {
        // The MAC frame is built with 0 as its first argument. On result 0 with payload,
        // FrameParser copies the returned MAC into the response.
        logger.info("getMAC()");
        sendCommand(packetBuilder.buildModeFrame(0, reserve, hostKeyIndex, macData1, hostData, macData2));
        CommandResponse cr = new CommandResponse();
        byte[] receiveData = receiveResponse(timeoutMs);
        if (receiveData != null) {
            cr = responseParser.parseFrame(receiveData);
            logger.info("返回结果：" + (int) cr.result);
            if (cr.payload != null && cr.result == 0) {
                cr = responseParser.applyReturnedMac(cr);
            }
        } else {
            notifyTimeout(cr);
        }
        return cr;
    }

    /// <summary>
    /// 下载IC卡参数
    /// </summary>
    public CommandResponse downloadIcParams(int inProcotol, int lRC, byte[] payload) {
        // Sends one parameter block in a 0x22 frame; lRC is passed through, and repairPublicKey
        // uses it as the block index 0 or 1.
        logger.info("IC卡参数下载命令");
        CommandResponse cr = new CommandResponse();
        sendCommand(packetBuilder.buildFrame0x22(inProcotol, lRC, payload));
        byte[] receiveData = receiveResponse(timeoutMs);
        if (receiveData != null) {
            cr = responseParser.parseFrame(receiveData);
        } else {
            notifyTimeout(cr);
        }
        return cr;
    }

    public CommandResponse passThrough(int sAM_Type, int timeoutSeconds, byte[] data, int recvdiffpin_fixedvalue) {
        // Sends through sendAndReceive and waits recvdiffpin_fixedvalue seconds, not
        // timeoutSeconds, which only goes into the frame. Results 0 and -2 have their payload
        // decoded by parseData; other results are returned as parsed. No reply is reported as a
        // checksum error rather than a timeout.
        logger.info("透传指令");
        CommandResponse cr = new CommandResponse();
        byte[] receiveData = sendAndReceive(packetBuilder.buildCashFrame(sAM_Type, timeoutSeconds, data, recvdiffpin_fixedvalue),
                (long) (recvdiffpin_fixedvalue * 1000));
        if (receiveData != null) {
            cr = responseParser.parseFrame(receiveData);
            logger.info("返回结果：" + (int) cr.result);
            if (cr.result != 0 && cr.result != -2) {
                logger.info("返回错误");
            } else {
                cr = responseParser.parseData(cr.payload, cr);
            }
        } else {
            notifyChecksumError(cr);
        }
        return cr;
    }

    public CommandResponse sendDataCommand(int inProcotol, int lRC, byte[] flag, byte[] payload) {
        // On result 0 with payload, applyDataEnc decodes the returned data into the response.
        sendCommand(packetBuilder.buildEncryptedFrame(inProcotol, lRC, flag, payload));
        CommandResponse cr = new CommandResponse();
        byte[] receiveData = receiveResponse(timeoutMs);
        if (receiveData != null) {
            cr = responseParser.parseFrame(receiveData);
            logger.info("返回结果：" + (int) cr.result);
            if (cr.payload != null && cr.result == 0) {
                cr = responseParser.applyDataEnc(cr);
            }
        } else {
            notifyTimeout(cr);
        }
        return cr;
    }

    public CommandResponse sendPinCommand(int inProcotol, int lRC, byte[] info, byte[] flag, byte[] payload, int timeoutSeconds) {
        // The PIN prompt is reported right after sending, and the reply wait is timeoutSeconds
        // plus 3 seconds to leave time for entry.
        sendCommand(packetBuilder.buildSectionFrame(inProcotol, lRC, info, flag, payload, timeoutSeconds));
        listener.onWaitingPin();
        CommandResponse cr = new CommandResponse();
        byte[] receiveData = receiveResponse((long) ((timeoutSeconds + 3) * 1000));
        if (receiveData != null) {
            cr = responseParser.parseFrame(receiveData);
            logger.info("返回结果：" + (int) cr.result);
            if (cr.payload != null && cr.result == 0) {
                cr = responseParser.applyPin(cr.payload, cr);
            }
        } else {
            notifyTimeout(cr);
        }
        return cr;
    }

    public CommandResponse sendKeyItem(int index, byte[] data) {
        // Wraps one index and key in a PosTransport so it goes through the same multi-item path as
        // sendKeyItems.
        ArrayList list = new ArrayList<>();
        PosTransport item = new PosTransport(this);
        item.setIndex(index);
        item.setData(data);
        list.add(item);
        return sendKeyItems(list);
    }

    public CommandResponse sendIndexedCommand(int index, byte[] data, int value) {
        // Result-only command: the reply header is parsed and no payload is decoded.
        sendCommand(packetBuilder.buildFrame0x0A(index, data, value));
        CommandResponse cr = new CommandResponse();
        byte[] receiveData = receiveResponse(timeoutMs);
        if (receiveData != null) {
            cr = responseParser.parseFrame(receiveData);
            logger.info("返回结果：" + (int) cr.result);
        } else {
            notifyTimeout(cr);
        }
        return cr;
    }

    public CommandResponse sendPacket(int inProcotol, byte[] payload1, byte[] payload2, byte[] payload3) {
        // The TLV frame is built statically from up to three payloads; only the result is parsed.
        sendCommand(CommandBuilder.buildTlvFrame(inProcotol, payload1, payload2, payload3));
        CommandResponse cr = new CommandResponse();
        byte[] receiveData = receiveResponse(timeoutMs);
        if (receiveData != null) {
            cr = responseParser.parseFrame(receiveData);
            logger.info("返回结果：" + (int) cr.result);
        } else {
            notifyTimeout(cr);
        }
        return cr;
    }

    /// <summary>
    /// 发送文本，超过900字节时分两段发送
    /// </summary>
    public CommandResponse sendTextSegments(int index, String[] texts, int timeoutSec) {
        // Splits the texts with splitIntoSegments and sends them as 0x0B frames. A single segment
        // goes with the leading arguments (1, 1); two segments go as (1, 2) then (2, 2), and only
        // the second reply is returned. Texts over the limits return RESULT_DATA_TOO_LARGE without
        // sending. Calls must not overlap, since the segments live in static fields.
        CommandResponse cr = new CommandResponse();
        if (splitIntoSegments(index, texts)) {
            if (segmentIndex == 0) {
                cr = sendCommandAndWait(1, 1, sequenceNo, firstSegment, timeoutSec);
            } else if (segmentIndex == 1) {
                sendCommandAndWait(1, 2, sequenceNo, firstSegment, timeoutSec);
                cr = sendCommandAndWait(2, 2, sequenceNo, secondSegment, timeoutSec);
            }
        } else {
            cr.result = RESULT_DATA_TOO_LARGE;
        }
        return cr;
    }

    public CommandResponse getDeviceInfoForCustomer(Customer customer) {
        // Queries device info through sendAndReceive with a 50 000 000 ms limit, about 13.9 hours,
        // so the call waits until a reply or a transport failure. One customer's replies carry a
        // 20-byte device block and go to parseTerminalInfo; all others go to parseResponseData.
        CommandResponse cr = new CommandResponse();
        byte[] receiveData = sendAndReceive(CommandBuilder.cmdQueryInfoC, 50000000L);
        if (receiveData != null) {
            logger.info("recvdata data " + ByteUtil.toHexString(receiveData, 0, receiveData.length));
            cr = responseParser.parseFrame(receiveData);
            if (cr.result == 0) {
                if (customer != null && customer == Customer.HAN_YIN) {
                    parseTerminalInfo(receiveData, cr);
                } else {
                    parseResponseData(receiveData, cr);
                }
            }
        } else {
            notifyTimeout(cr);
        }
        return cr;
    }

    public CommandResponse sendStringPair(String first, String second) {
        // Result-only command built from two strings; no payload is decoded.
        sendCommand(CommandBuilder.buildTextFrame(first, second));
        CommandResponse cr = new CommandResponse();
        byte[] receiveData = receiveResponse(timeoutMs);
        if (receiveData != null) {
            cr = responseParser.parseFrame(receiveData);
            logger.info("返回结果：" + (int) cr.result);
        } else {
            notifyTimeout(cr);
        }
        return cr;
    }

    /// <summary>
    /// IC卡回写命令
    /// </summary>
    public CommandResponse writeIcCard(String orderNumber, byte[] workingKey) {
        // Sends the card write-back frame and waits timeoutMs plus 10 000 ms, 15 000 ms with the
        // default. A 0x09 0x07 frame becomes result 1; on result 0 the script data is decoded from
        // the whole reply.
        logger.info("IC卡回写命令");
        CommandResponse rr = new CommandResponse();
        sendCommand(packetBuilder.buildStringFrame(orderNumber, workingKey));
        byte[] receiveData = receiveResponse((long) (timeoutMs + 10000));
        if (receiveData != null) {
            if (receiveData[3] == 0x09 && receiveData[4] == 0x07) {
                rr.result = 1;
            } else {
                logger.info("recvdata 解析返回数据: " + ByteUtil.toHexString(receiveData, 0, receiveData.length));
                rr = responseParser.parseFrame(receiveData);
                if (rr.result == 0) {
                    logger.info("解析返回数据");
                    rr = responseParser.parseScriptData(receiveData, rr);
                }
            }
        } else {
            notifyTimeout(rr);
        }
        return rr;
    }

    public CommandResponse sendKeyItems(ArrayList kks) {
        // Concatenates the items as hex: "0" plus the index, the data length from
        // ByteUtil.intToHex and the data hex, then converts back to bytes and sends them with the
        // item count. The index must be 0–9 to fill exactly two hex characters. An empty or null
        // list sends nothing and returns an empty response.
        CommandResponse rr = new CommandResponse();
        if (kks != null && kks.size() > 0) {
            String keyItemsStr = "";
            for (int i = 0; i < kks.size(); i++) {
                PosTransport ki = (PosTransport) kks.get(i);
                int keyItemLen = ki.getData().length;
                keyItemsStr = keyItemsStr + "0" + ki.getIndex() + ByteUtil.intToHex(keyItemLen)
                        + ByteUtil.toHexString(ki.getData(), 0, ki.getData().length);
            }
            logger.info("TMKS count :" + kks.size());
            byte[] allKeys = ByteUtil.hexToBytes(keyItemsStr);
            sendCommand(packetBuilder.buildLengthFrame(kks.size(), allKeys));
            byte[] receiveData = receiveResponse(timeoutMs);
            if (receiveData != null) {
                rr = responseParser.parseFrame(receiveData);
                logger.info("返回结果：" + (int) rr.result);
                return rr;
            }
            notifyTimeout(rr);
            return rr;
        }
        return rr;
    }

    /// <summary>
    /// 同步终端时间
    /// </summary>
    public CommandResponse syncTime(Date date) {
        // The date is formatted as 14 digits, year through second, in the default time zone, and
        // packed as BCD into 7 bytes appended to the fixed frame. No reply returns null rather
        // than a response.
        logger.info("syncTime");
        byte[] binary = new byte[CommandBuilder.cmdQueryPrice.length + 7];
        byte[] timeBinary = ByteUtil.toBcd(new SimpleDateFormat("yyyyMMddHHmmss").format(date));
        System.arraycopy(CommandBuilder.cmdQueryPrice, 0, binary, 0, CommandBuilder.cmdQueryPrice.length);
        System.arraycopy(timeBinary, 0, binary, CommandBuilder.cmdQueryPrice.length, timeBinary.length);
        sendCommand(binary);
        CommandResponse mr = null;
        byte[] receiveData = receiveResponse(timeoutMs);
        if (receiveData != null) {
            logger.info("receiveData: " + ByteUtil.toHexString(receiveData, 0, receiveData.length));
            mr = parseResultOnly(receiveData);
        } else {
            logger.info("获取数据异常");
        }
        return mr;
    }

    public CommandResponse saveListData(byte[] setParams) {
        // Appends setParams to the fixed write frame; returns null when no reply arrives.
        logger.info("saveListData");
        byte[] binary = new byte[CommandBuilder.cmdWriteParam.length + setParams.length];
        System.arraycopy(CommandBuilder.cmdWriteParam, 0, binary, 0, CommandBuilder.cmdWriteParam.length);
        System.arraycopy(setParams, 0, binary, CommandBuilder.cmdWriteParam.length, setParams.length);
        sendCommand(binary);
        CommandResponse mr = null;
        byte[] receiveData = receiveResponse(timeoutMs);
        if (receiveData != null) {
            logger.info("receiveData: " + ByteUtil.toHexString(receiveData, 0, receiveData.length));
            mr = parseResultOnly(receiveData);
        } else {
            logger.info("获取数据异常");
        }
        return mr;
    }

    public CommandResponse sendCommandAck(byte[] recData, int timeoutSec) {
        // Sends a 0x0D frame and checks only the acknowledgement. On success the returned response
        // is empty; on a rejected reply parseHeader fills the header fields.
        CommandResponse rr = new CommandResponse();
        AckOutcome ret = sendAndCheckAck(packetBuilder.buildFrame0x0D(recData, timeoutSec));
        if (ret.status == ACK_NO_RESPONSE) {
            listener.onError(-1, "没有收到应答信息");
            rr.result = RESULT_NO_RESPONSE;
            logger.debug("没有收到应答信息");
        } else if (ret.status == ACK_EXIT) {
            rr.result = RESULT_USER_EXIT;
            logger.debug("USER EXIT");
        } else if (ret.status == ACK_ERROR) {
            if (ret.data == null) {
                rr.result = RESULT_VERIFY_ERROR;
                listener.onError(-1, "应答信息校验和错误");
                logger.debug("应答信息校验和错误");
            } else {
                logger.info("recvackdata.Ack_Recv: " + ret.data);
                parseHeader(ret.data, rr);
                logger.info("应答信息错误，应答结果为" + ByteUtil.formatByte(rr.result));
            }
        } else {
            logger.info("收到了应答");
        }
        return rr;
    }

    public CommandResponse transPin(byte[] one, byte[] two) {
        // Builds a length-value block: two bytes of inner length, then one's length and bytes,
        // then two's length and bytes. With one of 8 bytes and two of 4, the array is 16 bytes,
        // the inner length 14 is stored as 0, 14, one sits at 3–10 and two's length at 11. Each
        // part fits its one-byte length only when under 256 bytes.
        byte[] lvPara = new byte[one.length + 3 + 1 + two.length];
        lvPara[0] = (byte) ((one.length + 1 + 1 + two.length) / 0xFF);
        lvPara[1] = (byte) ((one.length + 1 + 1 + two.length) % 0xFF);
        lvPara[2] = (byte) one.length;
        System.arraycopy(one, 0, lvPara, 3, one.length);
        int k = one.length + 3;
        lvPara[k] = (byte) two.length;
        System.arraycopy(two, 0, lvPara, k + 1, two.length);
        logger.info("transPin");
        byte[] cmd = new byte[CommandBuilder.cmdSetupReq.length + lvPara.length];
        System.arraycopy(CommandBuilder.cmdSetupReq, 0, cmd, 0, CommandBuilder.cmdSetupReq.length);
        System.arraycopy(lvPara, 0, cmd, CommandBuilder.cmdSetupReq.length, lvPara.length);
        sendCommand(cmd);
        CommandResponse mr = null;
        byte[] receiveData = receiveResponse(timeoutMs);
        if (receiveData != null) {
            logger.info("receiveData: " + ByteUtil.toHexString(receiveData, 0, receiveData.length));
            // Result 0 copies the payload into pinData; null is returned when no reply arrives.
            mr = parseOptionalData(receiveData);
        } else {
            logger.info("获取数据异常");
        }
        return mr;
    }

    public CommandResponse sendPinBlock(byte[] one, byte[] two, byte[] three) {
        // Sends the three parts as a TLV frame with protocol 0 through sendPacket.
        return sendPacket(0, one, two, three);
    }

    /// <summary>
    /// 获取回调函数
    /// </summary>
    public ReaderCallback getCallback() {
        return listener;
    }

    /// <summary>
    /// 查找蓝牙设备
    /// </summary>
    public void searchDevices(BeepResult selectedDevice) {
        // Resets the found list and starts an adapter scan, then returns at once. Results arrive
        // as broadcasts to discoveryReceiver, which the constructor registered for the
        // device-found and discovery-finished actions.
        logger.info("searchDevices");
        this.selectedDevice = selectedDevice;
        if (foundDevices == null) {
            foundDevices = new ArrayList<>();
        } else {
            foundDevices.clear();
        }
        if (bluetoothAdapter != null) {
            logger.info("startDiscovery");
            bluetoothAdapter.startDiscovery();
        }
    }

    /// <summary>
    /// 设置回调函数
    /// </summary>
    public void setCallback(ReaderCallback eventHandler) {
        // Each event reads this field when it fires, so the new handler also receives events from
        // a transaction already waiting.
        listener = null;
        listener = eventHandler;
    }

    public void resetTransport(String trans) {
        transport.reset();
    }

    public void setDiscoverable(boolean discoverable) {
        this.discoverable = discoverable;
    }

    public byte[] psamEncrypt(int index, byte[] data, byte[] key) {
        // Uses the frame builder from the cswiper4 package. The payload is returned only when the
        // reply's command bytes are 2, 4 and its result is 0; otherwise the result is null, with
        // no callback.
        logger.info("psamEnc()");
        sendCommand(com.elvotro.cswiper4.CommandBuilder.buildFrame04(index, data, key));
        byte[] receiveData = receiveResponse(timeoutMs);
        byte[] result = null;
        if (receiveData != null && receiveData[3] == 2 && receiveData[4] == 4 && receiveData[5] == 0) {
            result = new byte[((receiveData[6] & 0xFF) << 8) + (receiveData[7] & 0xFF)];
            System.arraycopy(receiveData, 8, result, 0, result.length);
        }
        return result;
    }

    public CommandResponse doIcTransactionForHanxin(byte cmdType, byte[] workstatus, byte[] terminaltype, String inputtxt,
                                                    byte[] dateTimeBuffer, int timeoutSec, IcCardParams cardParams) {
        // Card transaction variant with the alternate status frame and a customer-specific parse.
        // The loop continues only on -124, -122, -127 and -120, and any other result breaks out;
        // then only -121, 1 and 0 are acted on, and other results are returned as parsed. A null
        // receive is handled inside the loop, with the same cancellation check as the other
        // variants.
        logger.info("IC卡交易命令");
        logger.info("statEmvSwiperI21ForHanxin");
        CommandResponse rr = new CommandResponse();
        cancelRequested = false;
        char[] workstatusLetter = ByteUtil.toBinaryString(workstatus[0]).toCharArray();
        boolean[] isCpuMoney = new boolean[8];
        for (int i = 7; i >= 0; i--) {
            if (workstatusLetter[i] == '1') {
                isCpuMoney[7 - i] = true;
            } else {
                isCpuMoney[7 - i] = false;
            }
        }
        byte[] bFour;
        if (!isCpuMoney[0]) {
            bFour = null;
            randomLength = 8;
        } else {
            randomLength = 4;
            bFour = terminaltype;
        }
        AckOutcome ret = sendAndCheckAck(packetBuilder.buildStatusMessageAlt(timeoutSec, cmdType, workstatus,
                bFour, inputtxt, dateTimeBuffer, cardParams));
        if (ret.status == ACK_NO_RESPONSE) {
            rr.result = RESULT_NO_RESPONSE;
            logger.debug("没有收到应答信息");
        } else if (ret.status == ACK_EXIT) {
            rr.result = RESULT_USER_EXIT;
            logger.debug("用户退出");
        } else {
            if (ret.status != ACK_ERROR) {
                listener.onWaitingOper();
                byte[] receiveData_1;
                while (true) {
                    receiveData_1 = receiveResponse((long) ((timeoutSec + 3) * 1000));
                    if (receiveData_1 == null) {
                        if (cancelRequested) {
                            cancelRequested = false;
                        } else {
                            notifyTimeout(rr);
                        }
                        return rr;
                    }
                    rr = responseParser.parseFrame(receiveData_1);
                    if (rr.result == -124) {
                        listener.onICWaitingOper();
                        continue;
                    }
                    if (rr.result == -122) {
                        logger.info("IC卡操作失败, 继续插卡");
                        listener.onError(-2001, "IC卡操作失败, 继续插卡");
                        continue;
                    }
                    if (rr.result == -127) {
                        logger.info("磁条卡操作失败, 继续插卡");
                        listener.onError(-2001, "磁条卡操作失败, 继续刷卡");
                        continue;
                    }
                    if (rr.result != -120) {
                        break;
                    }
                    logger.info("提示用户输入密码");
                    listener.onWaitingPin();
                }
                if (rr.result == -121) {
                    logger.info("IC卡操作失败");
                    return rr;
                }
                if (rr.result == 1) {
                    logger.info("用户刷卡超时");
                    listener.onTimeout();
                    return rr;
                }
                if (rr.result == 0) {
                    logger.info("cardbyte data: " + ByteUtil.toHexString(receiveData_1, 0, receiveData_1.length));
                    TerminalInfo info = parseCardResponse(receiveData_1, timeoutSec, null, Customer.HAN_XIN);
                    rr.result = info.getResult();
                    rr.typeData = info.getTypeData();
                    rr.terminalKsn = info.getKsn();
                    rr.rawTrackData = info.getTrackData();
                    rr.trackData = info.getTrackData();
                    rr.trackLengths = info.getTrackLengths();
                    rr.trackLengths = info.getTrackLengths();
                    rr.originalTrackLengths = info.getOriginalTrackLengths();
                    rr.randomNumber = info.getRandom();
                    rr.cardNumber = info.getCardNumber();
                    rr.accountNumber = info.getCardNumber();
                    rr.pan = info.getPan();
                    rr.expiryDate = info.getExpiryDate();
                    rr.mac = info.getMac();
                    rr.cardType = info.getCardType();
                    rr.randomNumber = info.getRandom();
                    // When parseCardResponse supplies an extended random, it replaces the track
                    // random in the response.
                    if (info.getExtendedRandom() != null) {
                        rr.randomNumber = info.getExtendedRandom();
                    }
                    rr.cardSequenceNumber = info.getSequenceNumber();
                    rr.icData = info.getIcData();
                }
                return rr;
            }
            if (ret.data == null) {
                rr.result = RESULT_VERIFY_ERROR;
                listener.onError(-1, "应答信息校验和错误");
                logger.debug("应答信息校验和错误");
            } else {
                rr = responseParser.parseFrame(ret.data);
                logger.info("应答信息错误，应答结果为" + ByteUtil.formatByte(rr.result));
            }
        }
        return rr;
    }

    public CommandResponse sendQueryCommand(int index) {
        // Result 0 with payload is decoded by applyRandom; no reply reports a timeout.
        sendCommand(packetBuilder.buildFrame0x0202(index));
        CommandResponse cr = new CommandResponse();
        byte[] receiveData = receiveResponse(timeoutMs);
        if (receiveData != null) {
            cr = responseParser.parseFrame(receiveData);
            logger.info("返回结果：" + (int) cr.result);
            if (cr.payload != null && cr.result == 0) {
                cr = responseParser.applyRandom(cr, cr.payload);
            }
        } else {
            notifyTimeout(cr);
        }
        return cr;
    }

    public CommandResponse swipeCard(int inProcotol, int lRC, byte[] payload, int timeoutSec) {
        // Sends the 0xFF frame, tells the listener to wait for a card and gives the swipe
        // timeoutSec plus 3 seconds; result 0 with payload is decoded by parseEncTrack.
        sendCommand(packetBuilder.buildFrame0xFF(inProcotol, lRC, payload, timeoutSec));
        listener.onWaitingcard();
        CommandResponse cr = new CommandResponse();
        byte[] receiveData = receiveResponse((long) ((timeoutSec + 3) * 1000));
        if (receiveData != null) {
            cr = responseParser.parseFrame(receiveData);
            if (cr.payload != null && cr.result == 0) {
                cr = responseParser.parseEncTrack(cr.payload, cr);
            }
        } else {
            notifyTimeout(cr);
        }
        return cr;
    }

    public CommandResponse getMacByKey(int macKeyNo, int reserve, byte[] macData, byte[] hostData) {
        // Static-built MAC frame that, unlike getMac, passes macKeyNo into the frame.
        logger.info("getMAC()");
        sendCommand(CommandBuilder.buildCommandFrame(macKeyNo, reserve, macData, hostData));
        CommandResponse cr = new CommandResponse();
        byte[] receiveData = receiveResponse(timeoutMs);
        if (receiveData != null) {
            cr = responseParser.parseFrame(receiveData);
            logger.info("返回结果：" + (int) cr.result);
            if (cr.payload != null && cr.result == 0) {
                cr = responseParser.applyReturnedMac(cr);
            }
        } else {
            notifyTimeout(cr);
        }
        return cr;
    }

    public CommandResponse getTerminalTypeInfoByName(String commandName) {
        // Same mapping as getTerminalTypeInfo but sends through sendData with a command name.
        // Result -103 and a 0x09 0x07 frame, mapped to 10, are returned without parsing; other
        // non-zero results leave the response unfilled.
        logger.info("getTerminalTypeRe");
        CommandResponse cr = new CommandResponse();
        sendData(CommandBuilder.cmdQueryBalance, commandName);
        byte[] receiveData = receiveResponse(timeoutMs);
        if (receiveData != null) {
            logger.info("res[5] = " + (int) receiveData[5]);
            logger.info("res[3] = " + (int) receiveData[3]);
            if (receiveData[5] == -103) {
                cr.result = -103;
            } else if (receiveData[3] == 9 && receiveData[4] == 7) {
                cr.result = 10;
            } else if (receiveData[5] == 0) {
                logger.info("receiveData: " + ByteUtil.toHexString(receiveData, 0, receiveData.length));
                parseTerminalVersionInfo(cr, receiveData);
            } else {
                logger.info("获取数据异常");
            }
        } else {
            logger.info("获取数据异常");
        }
        return cr;
    }

    public CommandResponse getListData(byte[] params) {
        // Same frame as saveListData; the reply is split by parseKeyedData into an 8-byte header
        // and the list data.
        logger.info("getListData");
        byte[] binary = new byte[CommandBuilder.cmdWriteParam.length + params.length];
        System.arraycopy(CommandBuilder.cmdWriteParam, 0, binary, 0, CommandBuilder.cmdWriteParam.length);
        System.arraycopy(params, 0, binary, CommandBuilder.cmdWriteParam.length, params.length);
        sendCommand(binary);
        CommandResponse mr = null;
        byte[] receiveData = receiveResponse(timeoutMs);
        if (receiveData != null) {
            logger.info("receiveData: " + ByteUtil.toHexString(receiveData, 0, receiveData.length));
            mr = parseKeyedData(receiveData);
        } else {
            logger.info("获取数据异常");
        }
        return mr;
    }

    public CommandResponse sendPairCommand(byte[] first, byte[] second) {
        // Result-only command built from two byte arrays.
        sendCommand(packetBuilder.buildFrame0x11(first, second));
        CommandResponse cr = new CommandResponse();
        byte[] receiveData = receiveResponse(timeoutMs);
        if (receiveData != null) {
            cr = responseParser.parseFrame(receiveData);
            logger.info("返回结果：" + (int) cr.result);
        } else {
            notifyTimeout(cr);
        }
        return cr;
    }

    public void closeDevice() {
        // Closes the transport connection but keeps the receiver registered and the singleton
        // alive; closeResources releases those.
        logger.info("Bluetooth CloseDevice");
        transport.close();
    }

    public byte[] psamDecrypt(int index, byte[] data, byte[] key) {
        // Mirror of psamEncrypt: the reply must carry command bytes 2, 34 and result 0, otherwise
        // null is returned.
        logger.info("psamDec()");
        sendCommand(com.elvotro.cswiper4.CommandBuilder.buildFrame22(index, data, key));
        byte[] receiveData = receiveResponse(timeoutMs);
        byte[] result = null;
        if (receiveData != null && receiveData[3] == 2 && receiveData[4] == 34 && receiveData[5] == 0) {
            result = new byte[((receiveData[6] & 0xFF) << 8) + (receiveData[7] & 0xFF)];
            System.arraycopy(receiveData, 8, result, 0, result.length);
        }
        return result;
    }

    public CommandResponse readCard(int timeoutSec) {
        // Sends the 0x0300 read frame and waits timeoutSec plus 3 seconds; result 0 with payload
        // is decoded into tracks and PAN.
        sendCommand(packetBuilder.buildFrame0x0300(timeoutSec));
        listener.onWaitingcard();
        CommandResponse cr = new CommandResponse();
        byte[] receiveData = receiveResponse((long) ((timeoutSec + 3) * 1000));
        if (receiveData != null) {
            cr = responseParser.parseFrame(receiveData);
            if (cr.payload != null && cr.result == 0) {
                cr = responseParser.parseTracksAndPan(cr.payload, cr);
            }
        } else {
            notifyTimeout(cr);
        }
        return cr;
    }

    public CommandResponse checkMac(int macKeyNo, int reserve, byte[] macData, byte[] mac) {
        // Only the result byte tells whether the terminal accepted the MAC; no payload is read.
        logger.info("CheckMAC()");
        sendCommand(packetBuilder.buildFrame0x04(macKeyNo, reserve, macData, mac));
        CommandResponse cr = new CommandResponse();
        byte[] receiveData = receiveResponse(timeoutMs);
        if (receiveData != null) {
            cr = responseParser.parseFrame(receiveData);
            logger.info("返回的结果：" + (int) cr.result);
        } else {
            notifyTimeout(cr);
        }
        return cr;
    }

    public CommandResponse saveParameters(byte[] params) {
        // Appends params to the fixed save frame; only the result is read, and null is returned
        // when no reply arrives.
        logger.info("saveParameters");
        byte[] binary = new byte[CommandBuilder.cmdSaveParams.length + params.length];
        System.arraycopy(CommandBuilder.cmdSaveParams, 0, binary, 0, CommandBuilder.cmdSaveParams.length);
        System.arraycopy(params, 0, binary, CommandBuilder.cmdSaveParams.length, params.length);
        sendCommand(binary);
        CommandResponse mr = null;
        byte[] receiveData = receiveResponse(timeoutMs);
        if (receiveData != null) {
            logger.info("receiveData: " + ByteUtil.toHexString(receiveData, 0, receiveData.length));
            mr = parseResultOnly(receiveData);
        } else {
            logger.info("获取数据异常");
        }
        return mr;
    }

    /// <summary>
    /// 释放所有资源
    /// </summary>
    public void closeResources() {
        // Unregisters the receiver, releases the transport and clears the singleton, so the next
        // getInstance builds a new controller, enables Bluetooth again if needed and registers a
        // fresh receiver. This instance should not be used afterwards.
        logger.info("Bluetooth closeResource");
        if (discoveryReceiver != null) {
            context.unregisterReceiver(discoveryReceiver);
            logger.info("unregisterReceiver");
            discoveryReceiver = null;
        }
        transport.release();
        instance = null;
    }

    /// <summary>
    /// 打开蓝牙设备，成功返回0，失败返回-1
    /// </summary>
    public int openDevice(String address) {
        // Enables the adapter with a 200 ms pause if needed, stops any discovery scan, hands the
        // discoverable flag to the transport and connects. It returns 0 and records the address on
        // success, and -1 otherwise.
        logger.info("Bluetooth openDevice" + address);
        if (!bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.enable();
            try {
                Thread.sleep(200L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // A running discovery scan competes with connection setup on the same adapter, so it is
        // stopped first.
        if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
        transport.setDiscoverable(discoverable);
        int ret;
        if (transport.connect(address)) {
            connectedAddress = address;
            ret = 0;
        } else {
            ret = -1;
        }
        return ret;
    }

    public CommandResponse readCardData(int timeoutSec) {
        // Same frame and decoding as readCard.
        sendCommand(packetBuilder.buildFrame0x0300(timeoutSec));
        listener.onWaitingcard();
        CommandResponse cr = new CommandResponse();
        byte[] receiveData = receiveResponse((long) ((timeoutSec + 3) * 1000));
        if (receiveData != null) {
            cr = responseParser.parseFrame(receiveData);
            if (cr.payload != null && cr.result == 0) {
                cr = responseParser.parseTracksAndPan(cr.payload, cr);
            }
        } else {
            notifyTimeout(cr);
        }
        return cr;
    }

    public CommandResponse setShowMsg(byte[] msg) {
        // Appends msg to the fixed status frame and copies the whole reply payload into
        // parameterData; no reply returns null.
        logger.info("setShowMsg");
        byte[] binary = new byte[CommandBuilder.cmdQueryStatus.length + msg.length];
        System.arraycopy(CommandBuilder.cmdQueryStatus, 0, binary, 0, CommandBuilder.cmdQueryStatus.length);
        System.arraycopy(msg, 0, binary, CommandBuilder.cmdQueryStatus.length, msg.length);
        sendCommand(binary);
        CommandResponse mr = null;
        byte[] receiveData = receiveResponse(timeoutMs);
        if (receiveData != null) {
            logger.info("receiveData: " + ByteUtil.toHexString(receiveData, 0, receiveData.length));
            mr = parseDataPacket(receiveData);
        } else {
            logger.info("获取数据异常");
        }
        return mr;
    }

    public void stopTransport() {
        transport.stop();
    }

    /// <summary>
    /// 获取终端信息，设备类型命令数据不足时改用设备信息命令
    /// </summary>
    public CommandResponse getDeviceInfo() {
        // Tries the terminal type command first and falls back to the device info command only
        // when that fails or gives no KSN. The fallback waits up to 50 000 000 ms and splits the
        // payload with parseResponseData.
        new CommandResponse();
        CommandResponse cr = getTerminalTypeInfo();
        if (cr.result != 0 || cr.ksn == null) {
            byte[] receiveData = sendAndReceive(CommandBuilder.cmdQueryInfoC, 50000000L);
            if (receiveData != null) {
                logger.info("recvdata data " + ByteUtil.toHexString(receiveData, 0, receiveData.length));
                cr = responseParser.parseFrame(receiveData);
                if (cr.result == 0) {
                    parseResponseData(receiveData, cr);
                }
            } else {
                notifyTimeout(cr);
            }
        }
        return cr;
    }

    public CommandResponse getTerminalParameters(byte[] cfgList) {
        // cfgList is appended to the status frame. A 0x09 0x07 reply returns result 0x0A instead
        // of being parsed, and no reply returns null.
        logger.info("getTerminalParameters");
        byte[] binary = new byte[CommandBuilder.cmdQueryStatus.length + cfgList.length];
        System.arraycopy(CommandBuilder.cmdQueryStatus, 0, binary, 0, CommandBuilder.cmdQueryStatus.length);
        System.arraycopy(cfgList, 0, binary, CommandBuilder.cmdQueryStatus.length, cfgList.length);
        sendCommand(binary);
        CommandResponse mr = null;
        byte[] receiveData = receiveResponse(timeoutMs);
        if (receiveData != null) {
            logger.info("receiveData: " + ByteUtil.toHexString(receiveData, 0, receiveData.length));
            if (receiveData[3] == 0x09 && receiveData[4] == 0x07) {
                mr = new CommandResponse();
                mr.result = 0x0A;
            } else {
                mr = parseDataPacket(receiveData);
            }
        } else {
            logger.info("获取数据异常");
        }
        return mr;
    }

    public CommandResponse getKsn() {
        // Queries PSAM and terminal data with a 3000 ms combined send and receive. A reply without
        // payload falls back to getTerminalTypeInfo, whose response replaces the first.
        CommandResponse cr = new CommandResponse();
        byte[] receiveData = sendAndReceive(CommandBuilder.cmdQueryCardInfo, 3000L);
        if (receiveData != null) {
            logger.info("recvdata data " + ByteUtil.toHexString(receiveData, 0, receiveData.length));
            CommandResponse parsed = responseParser.parseFrame(receiveData);
            logger.info("返回结果：" + (int) parsed.result);
            if (parsed.payload != null) {
                cr = responseParser.applyPsamAndTerminal(parsed);
            } else {
                logger.info("ksn命令取消后");
                cr = getTerminalTypeInfo();
            }
        } else {
            notifyTimeout(cr);
        }
        return cr;
    }

    /// <summary>
    /// 取消上次命令后发送新命令
    /// </summary>
    public CommandResponse cancelAndSend(byte[] command) {
        // Sets cancelRequested first, so a transaction loop whose receive then returns null ends
        // without a timeout callback. It then cancels the transport's pending operation, sends
        // command and waits timeoutMs for its reply.
        cancelRequested = true;
        cancelLastCommand();
        sendCommand(command);
        CommandResponse cr = new CommandResponse();
        byte[] receiveData = receiveResponse(timeoutMs);
        return receiveData != null ? responseParser.parseFrame(receiveData) : cr;
    }

    /// <summary>
    /// 公钥修复：版本低于5.07时重新下载两组公钥，成功返回0，无需修复返回1，失败返回-1
    /// </summary>
    public int repairPublicKey() {
        // Reads the firmware version from getKsn and parses the four characters after the first
        // 'v' as a number, so "v5.06" gives 5.06. Versions of 5.07 or above return 1. Below that,
        // both parameter blocks are downloaded with indexes 0 and 1, and 0 is returned if at least
        // one download succeeded. An exception ends the attempt, and the result is 0 only if a
        // download had already succeeded.
        logger.info("公钥修复");
        new CommandResponse();
        CommandResponse cr = getKsn();
        if (cr == null) {
            return -1;
        }
        boolean repaired = false;
        try {
            String verstr = ByteUtil.toAsciiString(cr.version, 0, cr.version.length);
            logger.info("verstr" + verstr);
            String ver = verstr.substring(verstr.indexOf("v") + 1, verstr.indexOf("v") + 5);
            logger.info("verstr" + ver);
            double doubleValue = Double.valueOf(ver);
            logger.info("ver:" + doubleValue);
            if (!(doubleValue < 5.07)) {
                return 1;
            }
            // index is both the block selector and the lRC argument of downloadIcParams.
            byte[] payload = currentPayload;
            for (int index = 0; index < 2; index++) {
                if (index == 1) {
                    payload = altPayload;
                }
                if (downloadIcParams(0, index, payload).result == 0) {
                    repaired = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return repaired ? 0 : -1;
    }

    public CommandResponse sendKeyData(byte[] data) {
        // Same as sendKeyItem with index 0.
        ArrayList list = new ArrayList<>();
        PosTransport item = new PosTransport(this);
        item.setIndex(0);
        item.setData(data);
        list.add(item);
        return sendKeyItems(list);
    }

    public int getTerminalType() {
        // Returns the first type byte on result 0 and -1 otherwise; the type byte is signed, so
        // values above 127 come back negative.
        logger.info("获取终端类型");
        TerminalInfo info = getTerminalTypeResponse();
        byte ackResult = info.getResult();
        logger.info("ackResult: " + (int) ackResult);
        byte type;
        if (ackResult == 0) {
            byte[] typeData = info.getTypeData();
            logger.info("成功：" + (int) ackResult);
            type = typeData[0];
        } else {
            logger.info("应答结果:" + (int) ackResult);
            type = -1;
        }
        return type;
    }

    /// <summary>
    /// 数据通道
    /// </summary>
    public CommandResponse readData(byte[] data) {
        // Result 0 copies the payload, whose length comes from bytes 6 and 7, into randomNumber.
        CommandResponse cr = new CommandResponse();
        sendCommand(packetBuilder.buildFrame0x37(data));
        byte[] receiveData = receiveResponse(timeoutMs);
        if (receiveData != null) {
            cr = responseParser.parseFrame(receiveData);
            logger.info("返回结果：" + (int) cr.result);
            if (cr.result == 0) {
                logger.info("recvdata:" + ByteUtil.toHexString(receiveData, 0, receiveData.length));
                int dataLen = (receiveData[7] & 0xFF) + ((receiveData[6] & 0xFF) << 8);
                byte[] resultBytes = new byte[dataLen];
                System.arraycopy(receiveData, 8, resultBytes, 0, dataLen);
                cr.randomNumber = resultBytes;
            }
        } else {
            notifyTimeout(cr);
        }
        return cr;
    }

    public int checkTerminalType() {
        // Maps the terminal type query to 0 on result 0 and -1 otherwise, including the -103 and
        // 10 results.
        logger.info("获取终端类型");
        byte ackResult = getTerminalTypeInfo().result;
        logger.info("ackResult: " + (int) ackResult);
        int ret;
        if (ackResult == 0) {
            logger.info("成功：" + (int) ackResult);
            ret = 0;
        } else {
            logger.info("应答结果:" + (int) ackResult);
            ret = -1;
        }
        return ret;
    }

    public CommandResponse getTerminalInfo() {
        // Decodes the terminal details reply; when it carries no terminal number, getKsn is used
        // instead. Otherwise the fields are copied, with the PSAM card ID as terminalKsn, falling
        // back to the terminal number, which then also fills ksn. No reply returns null.
        logger.info("getTerminalTypeRe");
        sendCommand(CommandBuilder.cmdQueryBalance);
        CommandResponse cr = null;
        byte[] receiveData = receiveResponse(timeoutMs);
        if (receiveData != null) {
            logger.info("receiveData: " + ByteUtil.toHexString(receiveData, 0, receiveData.length));
            TerminalInfo info = parseTerminalDetails(receiveData);
            if (info.getTerminalNumber() == null) {
                logger.info("设备类型命令获取数据信息太少，改用ksn命令");
                cr = getKsn();
            } else {
                cr = new CommandResponse();
                cr.result = info.getResult();
                cr.terminalType = info.getTerminalType();
                cr.bluetoothMac = info.getBluetoothMac();
                cr.versionDate = info.getVersionDate();
                cr.bluetoothVersion = info.getBluetoothVersion();
                cr.bluetoothName = info.getBluetoothName();
                cr.terminalNumber = info.getTerminalNumber();
                cr.versionNumber = info.getVersionNumber();
                cr.terminalKsn = info.getPsamCardId();
                cr.masterKeyLoaded = info.isMasterKeyLoaded();
                cr.pinKeyLoaded = info.isPinKeyLoaded();
                cr.macKeyLoaded = info.isMacKeyLoaded();
                cr.trackKeyLoaded = info.isTrackKeyLoaded();
                if (cr.terminalKsn == null) {
                    cr.terminalKsn = info.getTerminalNumber();
                    cr.ksn = info.getTerminalNumber();
                }
                // terminalVersion is filled with a copy of the terminal number whenever it is
                // still null at this point.
                if (cr.terminalVersion == null && info.getTerminalNumber() != null) {
                    cr.terminalVersion = new byte[info.getTerminalNumber().length];
                    System.arraycopy(info.getTerminalNumber(), 0, cr.terminalVersion, 0, info.getTerminalNumber().length);
                }
            }
        } else {
            logger.info("获取数据异常");
        }
        return cr;
    }

    public CommandResponse getTerminalTime() {
        // The terminal time is the 7 bytes after the header, and null is returned when no reply
        // arrives. The thread id and name are logged to show which thread made the blocking call.
        logger.info("getTerminalTime");
        sendCommand(CommandBuilder.cmdQueryTime);
        CommandResponse cr = null;
        byte[] receiveData = receiveResponse(timeoutMs);
        if (receiveData != null) {
            logger.info("receiveData: " + ByteUtil.toHexString(receiveData, 0, receiveData.length));
            cr = parseTerminalTime(receiveData);
        } else {
            logger.info("获取数据异常");
        }
        Thread thread = Thread.currentThread();
        logger.info("getTerminalTime thread.getId(): " + thread.getId());
        logger.info("getTerminalTime thread.getName(): " + thread.getName());
        return cr;
    }

    public CommandResponse initStore() {
        // Appends the five fixed bytes 0, 3, 0, 0, 0 to the write frame; only the result is read.
        logger.info("initStore");
        byte[] binary = new byte[CommandBuilder.cmdWriteParam.length + 2 + 1 + 2];
        System.arraycopy(CommandBuilder.cmdWriteParam, 0, binary, 0, CommandBuilder.cmdWriteParam.length);
        int length = CommandBuilder.cmdWriteParam.length;
        binary[length] = 0;
        binary[length + 1] = 3;
        binary[length + 2] = 0;
        binary[length + 3] = 0;
        binary[length + 4] = 0;
        sendCommand(binary);
        CommandResponse cr = null;
        byte[] receiveData = receiveResponse(timeoutMs);
        if (receiveData != null) {
            logger.info("receiveData: " + ByteUtil.toHexString(receiveData, 0, receiveData.length));
            cr = parseResultOnly(receiveData);
        } else {
            logger.info("获取数据异常");
        }
        return cr;
    }

    /// <summary>
    /// 读取IC卡明细，结果码0x80表示后续还有数据
    /// </summary>
    public CommandResponse getReadIcDetail() {
        // Sends one request and collects detail records across several replies. Result -128 adds a
        // record and waits again; result 0 parses the header, adds the last record and returns;
        // any other result returns what was gathered so far. Each wait is 10 000 ms.
        logger.info("getReadICDetail");
        CommandResponse cr = new CommandResponse();
        cr.icDetails = new ArrayList<>();
        sendCommand(CommandBuilder.cmdReadIcDetail);
        byte[] receiveData;
        do {
            receiveData = receiveResponse(10000L);
            if (receiveData == null) {
                logger.info("获取数据异常");
                return cr;
            }
            if (receiveData[5] != -128) {
                if (receiveData[5] == 0) {
                    parseHeader(receiveData, cr);
                    // A record is the payload without its first two bytes, copied from index 10; a
                    // payload length of 34 gives 32 bytes at 10–41.
                    byte[] detail = new byte[(receiveData[6] & 0xFF) * 256 + (receiveData[7] & 0xFF) - 2];
                    System.arraycopy(receiveData, 10, detail, 0, detail.length);
                    cr.icDetails.add(detail);
                }
                return cr;
            }
            byte[] detail = new byte[(receiveData[6] & 0xFF) * 256 + (receiveData[7] & 0xFF) - 2];
            System.arraycopy(receiveData, 10, detail, 0, detail.length);
            cr.icDetails.add(detail);
        } while (receiveData[5] == -128 || receiveData[5] == 0);
        return cr;
    }

    public CommandResponse getTerminalCheckSum() {
        // The header is parsed with parseHeader, and on result 0 the payload is copied into
        // checksum.
        logger.info("getTerminalCheckSum");
        CommandResponse cr = new CommandResponse();
        sendCommand(CommandBuilder.cmdQueryChecksum);
        byte[] receiveData = receiveResponse(timeoutMs);
        if (receiveData != null) {
            parseHeader(receiveData, cr);
            if (cr.result == 0) {
                logger.info("receiveData: " + ByteUtil.toHexString(cr.payload, 0, cr.payload.length));
                cr.checksum = new byte[cr.payload.length];
                System.arraycopy(cr.payload, 0, cr.checksum, 0, cr.checksum.length);
            } else {
                logger.info("获取数据异常");
            }
        } else {
            logger.info("获取数据异常");
        }
        return cr;
    }

    public CommandResponse getTerminalTypeInfo() {
        // Sends the type query and maps the reply: -103 is kept as the result, a 0x09 0x07 frame
        // becomes 10, and result 0 is decoded by parseTerminalVersionInfo. Anything else, or no
        // reply, leaves the response at its defaults. getDeviceInfo, getKsn and checkTerminalType
        // build on this method.
        logger.info("getTerminalTypeRe");
        CommandResponse cr = new CommandResponse();
        sendCommand(CommandBuilder.cmdQueryBalance);
        byte[] receiveData = receiveResponse(timeoutMs);
        if (receiveData != null) {
            logger.info("res[5] = " + (int) receiveData[5]);
            logger.info("res[3] = " + (int) receiveData[3]);
            if (receiveData[5] == -103) {
                cr.result = -103;
            } else if (receiveData[3] == 9 && receiveData[4] == 7) {
                cr.result = 10;
            } else if (receiveData[5] == 0) {
                logger.info("receiveData: " + ByteUtil.toHexString(receiveData, 0, receiveData.length));
                parseTerminalVersionInfo(cr, receiveData);
            } else {
                logger.info("获取数据异常");
            }
        } else {
            logger.info("获取数据异常");
        }
        return cr;
    }

    public CommandResponse abortCommand() {
        // Same sequence as cancelAndSend, with the fixed abort frame.
        cancelRequested = true;
        cancelLastCommand();
        sendCommand(CommandBuilder.cmdAbort);
        CommandResponse cr = new CommandResponse();
        byte[] receiveData = receiveResponse(timeoutMs);
        return receiveData != null ? responseParser.parseFrame(receiveData) : cr;
    }

    public CommandResponse exitCommand() {
        // Same sequence as abortCommand, but sends the fixed exit frame.
        cancelRequested = true;
        cancelLastCommand();
        sendCommand(CommandBuilder.cmdExit);
        CommandResponse cr = new CommandResponse();
        byte[] receiveData = receiveResponse(timeoutMs);
        return receiveData != null ? responseParser.parseFrame(receiveData) : cr;
    }

    /// <summary>
    /// 取消上次发送的命令
    /// </summary>
    public void cancelLastCommand() {
        // Passes -2000 to the transport's cancel and swallows any exception, so callers never see
        // a failed cancel.
        try {
            logger.debug("撤销上次命令");
            transport.cancel(-2000L);
        } catch (Exception e) {
        }
    }

    public CommandResponse getTerminalConfig() {
        // Result 0 with payload is decoded into vendor fields by parseVendorInfo; no reply reports
        // a timeout.
        sendCommand(CommandBuilder.cmdQueryConfig);
        CommandResponse rr = new CommandResponse();
        byte[] receiveData = receiveResponse(timeoutMs);
        if (receiveData != null) {
            rr = responseParser.parseFrame(receiveData);
            logger.info("返回结果：" + (int) rr.result);
            if (rr.payload != null && rr.result == 0) {
                responseParser.parseVendorInfo(rr.payload, rr);
            }
        } else {
            notifyTimeout(rr);
        }
        return rr;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    /// <summary>
    /// 终端是否就绪
    /// </summary>
    public boolean isDeviceReady() {
        // Reports the transport's connection state only; no command is exchanged.
        return transport.isConnected();
    }

    public boolean isDiscoverable() {
        return discoverable;
    }

    public void cancelDiscovery() {
        // Stops a running scan; does nothing when the adapter is null.
        if (bluetoothAdapter != null) {
            bluetoothAdapter.cancelDiscovery();
        }
    }
}
