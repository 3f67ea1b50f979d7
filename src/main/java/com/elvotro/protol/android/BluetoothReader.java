/*
 * Drives a card reader over one of two transports, Bluetooth through BluetoothService or audio
 * through CSwiperController, chosen by the mode field. Each public command method builds a frame
 * with CommandBuilder, sends it with sendBytes, waits for a reply in receiveBytes or exchangeData,
 * and hands the bytes to FrameParser, which fills a CommandResponse. A missing reply becomes a
 * failure code plus an onError callback. The object is a singleton made by getInstance and cleared
 * by closeResources, and its constructor registers DeviceDiscoveryReceiver for Bluetooth
 * broadcasts. In audio mode, openDevice must run before any command, because audioDevice is
 * assigned only there.
 */
package com.elvotro.protol.android;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import com.elvotro.android.bluetooth.BluetoothService;
import com.elvotro.android.bluetooth.DiscoveryListener;
import com.elvotro.android.config.Logger2;
import com.elvotro.android.fsk.ByteUtil;
import com.elvotro.cswiper4.CSwiperController;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/* class com.elvotro.protol.android.BluetoothReader : reader interface over Bluetooth or audio, kept as a singleton */

public class BluetoothReader {
    public static final String VERSION = "IT_SDK_2.5.0.00_20140326";
    // communication modes
    public static final int MODE_BLUETOOTH = 0;
    public static final int MODE_AUDIO = 1;
    /**
     * Bluetooth-mode results of openDevice; in audio mode openDevice returns whatever checkReady
     * reports instead.
     */
    private static final int RESULT_SUCCESS = 0;
    private static final int RESULT_FAILURE = -1;
    /**
     * Written by splitIntoBlocks as the block number of the last string: 0 when everything fits in
     * one block, 1 when two are needed. executeBlockCommand switches on it right after the split.
     */
    private static int blockIndex;
    /**
     * sequenceNo, firstBlock and secondBlock are static outputs of splitIntoBlocks that
     * executeBlockCommand reads next, so a split and its sends must run as one sequence.
     */
    private static int sequenceNo;
    private static byte[] firstBlock;
    private static byte[] secondBlock;
    private static BluetoothReader instance;
    /**
     * Passed to receiveBytes unchanged, while caller timeouts in seconds are converted as (t + 3)
     * * 1000, so it sits in the same unit as those products.
     */
    private static int defaultTimeout = 5000;
    /**
     * Package-visible so that AckResult can start in this state.
     */
    static int STATE_BAD_ACK = 2;
    private static int STATE_ACK_OK = 1;
    private static int STATE_CANCELLED = 3;
    /**
     * executeCommand tests for STATE_NO_REPLY and STATE_CANCELLED, but receiveAck sets only
     * STATE_ACK_OK or STATE_BAD_ACK.
     */
    private static int STATE_NO_REPLY = 4;
    /**
     * These error bytes are written straight into CommandResponse.resultCode by executeCommand and
     * executeBlockCommand.
     */
    private static byte ERR_NO_RESPONSE = 1;    
    private static byte ERR_CHECKSUM = -1;
    private static byte ERR_USER_CANCEL = 10;
    private static byte ERR_DATA_VERIFY = -9;

    /**
     * discoveryListener, logger and discoveredAddresses are package-visible because
     * DeviceDiscoveryReceiver reads and updates them from broadcast callbacks.
     */
    DiscoveryListener discoveryListener;
    Logger2 logger = Logger2.getLogger(BluetoothReader.class);
    /**
     * Holds the addresses already reported in the current discovery run, so a device seen twice is
     * reported once; startDiscovery replaces it with an empty list.
     */
    List discoveredAddresses = new ArrayList();
    // runtime
    private int mode = MODE_BLUETOOTH;
    // build a part of command frame
    private CommandBuilder commandBuilder = new CommandBuilder();
    /**
     * One receiver instance serves both registrations made in the constructor, and it is
     * unregistered in closeResources.
     */
    private final BroadcastReceiver receiver = new DeviceDiscoveryReceiver(this);

    // communication/init
    private Context appContext;
    private ReaderCallback callback;
    private BluetoothAdapter bluetoothAdapter;
    private ConnectionListener connectionListener;

    // protocol service
    private BluetoothService bluetoothService;
    /**
     * Stays null until openDevice runs in audio mode; every audio branch below dereferences it.
     */
    private CSwiperController audioDevice;

    // command response parser
    FrameParser parser;

    //-----protected functions----------
    private BluetoothReader(Context context, ReaderCallback callback) {
        // Only reachable through getInstance, so this runs once per singleton lifetime.
        appContext = context;
        this.callback = callback;
        // request bt power if turned off
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A null adapter means the device has no Bluetooth; only an existing, disabled adapter is
        // switched on.
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.enable();
        }
        // create listeners
        connectionListener = new ConnectionListener(this);
        // init protocol services
        bluetoothService = BluetoothService.getInstance(appContext, new ScanCallback(this));

        // register for receiving bt broadcasts
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // The filter covers device found, bond state, scan mode and adapter state broadcasts; the
        // receiver acts only on found and discovery-finished events.
        appContext.registerReceiver(receiver, filter);
        // register for search finished broadcast
        appContext.registerReceiver(receiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));

        // A single parser is shared by all command methods to decode reply frames.
        parser = new FrameParser(null);
    }


    /**
     * Sends a 0x0B frame and decodes the reply. iTimeout is in seconds plus a 3-second margin, so
     * 5 gives (5 + 3) * 1000 = 8000. When no reply arrives, it returns an empty CommandResponse
     * marked as a checksum failure.
     */
    private CommandResponse transceive(int iCmd, int iSubCmd, int iParm, byte[] baData, int iTimeout) {
        sendBytes(commandBuilder.buildFrame0x0B(iCmd, iSubCmd, iParm, baData));
        CommandResponse response = new CommandResponse();
        // The product is computed in int and then widened to long.
        byte[] baResponse = receiveBytes((long) ((iTimeout + 3) * 1000));
        if (baResponse != null)
            response = parser.parseFrame(baResponse);
        else
            reportChecksumError(response);
        return response;
    }


    /* factory method: returns singleton */
    public static BluetoothReader getInstance(Context context, ReaderCallback callback) {
        // Only the first call's context and callback are kept; later calls return the existing
        // instance and ignore their arguments until closeResources clears it.
        if (BluetoothReader.instance == null) {
            BluetoothReader.instance = new BluetoothReader(context, callback);
        }
        return BluetoothReader.instance;
    }

    /**
     * Handles a missing reply: it sets FrameParser.FAILURE_FLAG on the response and reports error
     * code 2 through the callback. A null response is ignored.
     */
    private void reportChecksumError(CommandResponse response) {
        if (response != null) {
            response.resultCode = FrameParser.FAILURE_FLAG;
            callback.onError(2, "数据校验和错误");
            logger.debug("返回结果" + ByteUtil.byteToHexString(response.resultCode));
            logger.info("校验和错误");
        }
    }

    // highest-level wrapper method for sending commands - every outgoing command should go through
    // this interface. detailed command structure should be assembled elsewhere.
    private synchronized void sendBytes(byte[] data) {
        // When the mode matches neither constant, nothing is sent.
        if (mode == MODE_AUDIO) {
            audioDevice.sendAudio(data);
        } else if (mode == MODE_BLUETOOTH) {
            logger.debug("Bluetooth comm_sendcmd");
            bluetoothService.send(data);
        }
    }

    // packs the strings into at most two blocks of up to 400 bytes; false if they do not fit
    private static boolean splitIntoBlocks(int i, String[] strs) {
        boolean complete = true;
        sequenceNo = i;
        byte[][] tmp = new byte[strs.length][];
        for (int j = 0; j < strs.length; j++) {
            tmp[j] = new byte[strs[j].length()];
            tmp[j] = packStringData(strs[j]);
        }
        int blockLength = 400;
        int item1Len, item2Len, blockIndex1, blockIndex2;
        item1Len = item2Len = blockIndex1 = blockIndex2 = 0;
        int tmpIndex = 0;
        for (int i1 = 0; i1 < strs.length; i1++) {
            tmpIndex += tmp[i1].length;
            // Writes the static blockIndex directly, so after the loop it holds the block of the
            // last string.
            blockIndex = tmpIndex / 400;
            switch (blockIndex) {
                case 0:
                    blockIndex1 = i1;
                    item1Len = tmpIndex;
                    break;
                case 1:
                    // A running total of 400 or more at the very first string means that string
                    // alone overflows a block.
                    if (i1 == 0)
                        return false;
                    blockIndex2 = i1 - blockIndex1;
                    item2Len = tmpIndex - item1Len;
                    break;

                // A total of 800 or more would need a third block, which is not supported.
                default:
                    return false;
            }
        }

        // Both offsets start at 1 because byte 0 of each block holds the count of strings in it.
        int itemOffset = 1;
        int strOffset = 1;
        for (int j = 0; j <= blockIndex; j++) {
            int i2 = j;
            switch (i2) {
                case 0:

                    firstBlock = new byte[1 + item1Len];
                    // The first block holds strings 0..blockIndex1, hence blockIndex1 + 1 of them.
                    firstBlock[0] = (byte) (blockIndex1 + 1);
                    // After i3++, the increment adds the length of the string just copied, moving
                    // strOffset to the next free byte.
                    for (int i3 = 0; i3 <= blockIndex1; i3++, strOffset += tmp[i3 - 1].length)
                        System.arraycopy(tmp[i3], 0, firstBlock, strOffset, tmp[i3].length);

                    break;
                default:
                    secondBlock = new byte[1 + item2Len];
                    secondBlock[0] = (byte) blockIndex2;
                    // The second block takes strings blockIndex1 + 1 through blockIndex1 +
                    // blockIndex2; itemOffset advances the same way as strOffset.
                    for (int i4 = blockIndex1 + 1; i4 <= blockIndex1 + blockIndex2; i4++, itemOffset += tmp[i4 - 1].length)
                        System.arraycopy(tmp[i4], 0, secondBlock, itemOffset, tmp[i4].length);

                    break;
            }
        }
        // The second block can still exceed 400 bytes: item1Len 100 with a total of 650 gives
        // item2Len 550, so 551 > 400 and the method returns false, although both static blocks
        // were already rebuilt.
        if (item2Len + 1 > blockLength)
            complete = false;
        else
            return complete;
        return complete;

    }

    // returns the received frame, or null if nothing arrived
    private synchronized byte[] receiveBytes(long timeout) {
        byte[] result = null;
        if (mode == MODE_AUDIO) {
            result = audioDevice.recordAudio(timeout);
        } else if (mode == MODE_BLUETOOTH) {
            logger.debug("Bluetooth comm_sendcmd");
            byte[] recvdBytes = bluetoothService.receive((int) timeout);
            if (recvdBytes != null) {
                result = new byte[recvdBytes.length + 2];
                result[0] = (byte) (recvdBytes.length / 256);  // hi
                result[1] = (byte) (recvdBytes.length % 256);  // lo
                System.arraycopy(recvdBytes, 0, result, 2, recvdBytes.length);
            }
        }
        return result;
    }

    /**
     * Encodes the string as GB2312, then folds the first two bytes into one: the low nibble of
     * byte 0 shifted up, joined to the low nibble of byte 1. Example: "12ab" is 0x31 0x32 0x61
     * 0x62; 0x31 << 4 | 0x02 = 0x312, which casts to byte 0x12. Byte 1 becomes the remaining
     * length, 2, and the rest is copied, giving 0x12 0x02 0x61 0x62. The output has the same
     * length as the encoding, and input shorter than two bytes throws.
     */
    public static byte[] packStringData(String str) {
        byte[] bytes = null;
        try {
            bytes = str.getBytes("GB2312");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        byte[] result = new byte[bytes.length];
        result[0] = (byte) (bytes[0] << 4 | bytes[1] & 0xf);
        result[1] = (byte) (bytes.length - 2);
        System.arraycopy(bytes, 2, result, 2, bytes.length - 2);
        return result;
    }

    // return data received from exchanging data with tag, prefixed with a 2-byte length, otherwise null
    private synchronized byte[] exchangeData(byte baSend[], long timeout) {
        byte[] result = null;
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        logger.debug("------elvotro send:" + ByteUtil.toHexString(baSend, 0, baSend.length));
        if (mode == MODE_AUDIO) {
            logger.debug("Audio exchangeData");

            byte[] recvdBytes = audioDevice.receiveAudio(baSend, timeout);
            if (recvdBytes != null) {
                result = new byte[recvdBytes.length + 2];
                result[0] = (byte) (recvdBytes.length / 256);  // hi
                result[1] = (byte) (recvdBytes.length % 256);  // lo
                System.arraycopy(recvdBytes, 0, result, 2, recvdBytes.length);
            }

        } else if (mode == MODE_BLUETOOTH) {
            logger.debug("Bluetooth exchangeData");
            byte[] recvdBytes = bluetoothService.exchange(baSend, (int)timeout);
            if ((recvdBytes) != null) {
                result = new byte[recvdBytes.length + 2];
                result[0] = (byte) (recvdBytes.length / 256);  // hi
                result[1] = (byte) (recvdBytes.length % 256);  // lo
                System.arraycopy(recvdBytes, 0, result, 2, recvdBytes.length);
            }
        }
        return result;
    }

    /**
     * The AckResult built first is replaced by the one receiveAck returns, so the caller sees only
     * the ack outcome.
     */
    private AckResult sendAndCheckAck(byte[] data) {
        AckResult ackResult = new AckResult(this);
        sendBytes(data);
        ackResult = receiveAck();
        int resultCode = ackResult.state;
        return ackResult;
    }

    /**
     * Sets FrameParser.SUCCESS_FLAG on the response and fires onTimeout; a null response is
     * ignored.
     */
    private void reportTimeout(CommandResponse response) {
        if (response != null) {
            response.resultCode = FrameParser.SUCCESS_FLAG;
            callback.onTimeout();
            logger.debug("返回结果" + ByteUtil.byteToHexString(response.resultCode));
            logger.info("命令处理超时");
        }
    }

    /**
     * Same shape as reportTimeout but stores FrameParser.LINE_FEED as the result code.
     */
    private void reportUserCancel(CommandResponse response) {
        if (response != null) {
            response.resultCode = FrameParser.LINE_FEED;
            callback.onTimeout();
            logger.debug("返回结果" + ByteUtil.byteToHexString(response.resultCode));
            logger.info("用户退出");
        }
    }

    /**
     * Waits up to defaultTimeout for an ack frame. The state is STATE_ACK_OK only when the parser
     * reports command index -128 for the frame; a missing frame or any other index gives
     * STATE_BAD_ACK, with the raw bytes kept in response.
     */
    private AckResult receiveAck() {
        AckResult ackResult = new AckResult(this);
        byte[] recvdBytes = receiveBytes(defaultTimeout);
        ackResult.response = recvdBytes;
        if (ackResult.response == null) {
            logger.info("recv ack null");
            ackResult.state = STATE_BAD_ACK;
        } else {
            if ((parser.getCommandIndex(recvdBytes)) == -128) {
                logger.info("recv ack ok");
                ackResult.state = STATE_ACK_OK;
            } else {
                logger.info("recv ack false");
                ackResult.state = STATE_BAD_ACK;
            }
        }
        return ackResult;
    }

    // ------------public functions----------------

    // sends a control frame, waits for the ack and then for the result frame
    public CommandResponse executeCommand(int command, int successMsgType, int cardHandling, int retryTimes, byte onlineStatus, byte[] userMsgs, byte[] timeouts, byte[] listNo, int timeout) {
        byte[] cmd = commandBuilder.buildControlFrame(command, successMsgType, cardHandling, retryTimes, onlineStatus, userMsgs, timeouts, listNo, timeout);
        CommandResponse finalResponse = new CommandResponse();
        AckResult ackResult = sendAndCheckAck(cmd);
        if (ackResult.state == this.STATE_NO_REPLY) {
            //timeout
            finalResponse.resultCode = ERR_NO_RESPONSE;
            logger.info("没有收到应答信息");
            if (mode == MODE_AUDIO)
                audioDevice.setAudioEnabled(false);

        } else if (ackResult.state == this.STATE_CANCELLED) {
            //user cancel
            finalResponse.resultCode = ERR_USER_CANCEL;
            logger.info("用户退出");
            if (mode == MODE_AUDIO)
                audioDevice.setAudioEnabled(false);

        } else if (ackResult.state == this.STATE_BAD_ACK) {
            //reply message process error
            if (ackResult.response == null) {
                finalResponse.resultCode = ERR_CHECKSUM;
                callback.onError(-1, "应答信息校验和错误");
                logger.info("应答信息校验和错误");
                if (mode == MODE_AUDIO)
                    audioDevice.setAudioEnabled(false);

            } else {
                finalResponse = parser.parseFrame(ackResult.response);
                logger.debug("应答信息错误，应答结果为" + ByteUtil.byteToHexString(finalResponse.resultCode));
                if (mode == MODE_AUDIO)
                    audioDevice.setAudioEnabled(false);
            }

        } else {
            // onWaitingOper fires before the long wait for the operator's result, which lasts
            // timeout seconds plus 3.
            callback.onWaitingOper();
            byte[] replyFrame = receiveBytes((long) ((timeout + 3) * 1000));
            if (replyFrame != null) {
                finalResponse = parser.parseFrame(replyFrame);
                // also parses if it has a valid payload
                if (finalResponse.payload != null && finalResponse.resultCode == 0) {
                    finalResponse = parser.parseResponse(command, finalResponse.payload, finalResponse);
                }
            } else
                reportChecksumError(finalResponse);
            if (mode == MODE_AUDIO)
                audioDevice.setAudioEnabled(false);

        }
        return finalResponse;
    }

    /**
     * Skips the ack stage: after sending, it signals onWaitingcard and waits timeout + 3 seconds.
     * Track and PAN data are decoded from a successful payload.
     */
    public CommandResponse executeCardCommand(int cardHandling, int retryTimes, byte[] userNotify, int timeout) {
        byte[] cmd = commandBuilder.buildCashFrame(cardHandling, retryTimes, userNotify, timeout);
        sendBytes(cmd);
        callback.onWaitingcard();
        CommandResponse finalResponse = new CommandResponse();
        byte[] replyFrame = receiveBytes((long) ((timeout + 3) * 1000));
        if (replyFrame != null) {
            finalResponse = parser.parseFrame(replyFrame);
            // also parses if it has a valid payload
            if (finalResponse.payload != null && finalResponse.resultCode == 0) {
                finalResponse = parser.parseTracksAndPan(finalResponse.payload, finalResponse);
            }
        } else
            reportChecksumError(finalResponse);
        return finalResponse;
    }

    /**
     * Uses the short defaultTimeout because no user action is awaited; a successful payload is
     * decoded into PSAM and terminal fields.
     */
    public CommandResponse executeBasicCommand(int cardHandling, int retryTimes, byte[] userMsgs, byte[] listNo) {
        byte[] cmd = commandBuilder.buildEncryptedFrame(cardHandling, retryTimes, userMsgs, listNo);
        sendBytes(cmd);
        CommandResponse finalResponse = new CommandResponse();
        byte[] replyFrame = receiveBytes(defaultTimeout);
        if (replyFrame != null) {
            finalResponse = parser.parseFrame(replyFrame);
            logger.debug("返回结果：" + finalResponse.resultCode);
            // also parses if it has a valid payload
            if (finalResponse.payload != null && finalResponse.resultCode == 0) {
                finalResponse = parser.applyPsamAndTerminal(finalResponse);
            }
        } else
            reportChecksumError(finalResponse);
        return finalResponse;
    }

    /**
     * The byte[] timeout goes into the frame, while sessionTimeout sets how long this side waits:
     * sessionTimeout + 3 seconds, after onWaitingPin.
     */
    public CommandResponse executePinCommand(int tag, int retryTime, byte[] userMsg, byte[] timeout, byte[] listNo, int sessionTimeout) {
        byte[] cmd = commandBuilder.buildSectionFrame(tag, retryTime, userMsg, timeout, listNo, sessionTimeout);
        sendBytes(cmd);
        callback.onWaitingPin();
        CommandResponse finalResponse = new CommandResponse();
        byte[] replyFrame = receiveBytes((long) ((sessionTimeout + 3) * 1000));
        if (replyFrame != null) {
            finalResponse = parser.parseFrame(replyFrame);
            logger.debug("返回结果：" + finalResponse.resultCode);
            // also parses if it has a valid payload
            if (finalResponse.payload != null && finalResponse.resultCode == 0) {
                finalResponse = parser.applyPin(finalResponse.payload, finalResponse);
            }
        } else
            reportChecksumError(finalResponse);
        return finalResponse;
    }

    /**
     * Sends a TLV frame and returns only the frame-level parse, with no payload decoding.
     */
    public CommandResponse executeRawCommand(int cmdType, byte[] sub_cmd, byte[] arg_1, byte[] arg_2) {
        byte cmd[] = CommandBuilder.buildTlvFrame(cmdType, sub_cmd, arg_1, arg_2);
        sendBytes(cmd);
        CommandResponse finalResponse = new CommandResponse();
        byte[] replyFrame = receiveBytes(defaultTimeout);
        if (replyFrame != null) {
            finalResponse = parser.parseFrame(replyFrame);
            logger.debug("返回结果：" + finalResponse.resultCode);
        } else
            reportChecksumError(finalResponse);

        return finalResponse;
    }

    /**
     * Delegates to executeRawCommand with command type 0.
     */
    public CommandResponse executeDefaultCommand(byte[] arg_0, byte[] arg_00, byte[] arg_000) {
        return executeRawCommand(0, arg_0, arg_00, arg_000);
    }

    /**
     * Splits the strings, then sends one 0x0B frame for a single block, or two frames for two
     * blocks (sub-command 2 with parts 1 and 2). arg_00 is the per-frame timeout in seconds. A
     * split failure yields ERR_DATA_VERIFY without sending anything.
     */
    public CommandResponse executeBlockCommand(int arg_0, String str[], int arg_00) {
        CommandResponse finalResponse = new CommandResponse();
        if (splitIntoBlocks(arg_0, str)) {
            switch (blockIndex) {
                case 0:

                    finalResponse = transceive(1, 1, sequenceNo, firstBlock, arg_00);
                    break;
                case 1:

                    // The reply to the first part is discarded; only the second part's response is
                    // returned.
                    transceive(1, 2, sequenceNo, firstBlock, arg_00);
                    finalResponse = transceive(2, 2, sequenceNo, secondBlock, arg_00);
                    break;
            }
        } else {
            finalResponse.resultCode = ERR_DATA_VERIFY;
        }
        return finalResponse;
    }

    /**
     * Stops the audio device or drops the Bluetooth connection, but keeps the singleton and its
     * registrations; closeResources releases those.
     */
    public void closeDevice() {
        if (mode == MODE_AUDIO) {
            logger.debug("Audio CloseDevice");
            audioDevice.stop();

        } else if (mode == MODE_BLUETOOTH) {
            logger.debug("Bluetooth CloseDevice");
            bluetoothService.disconnect();
        }
    }

    // sets communication mode
    public void setMode(int mode) {
        // Not validated: any value other than the two mode constants makes sends do nothing and
        // receives return null.
        this.mode = mode;
    }

    // starts bluetooth device discovery; found devices are reported to the listener
    // by the broadcast receiver
    public void startDiscovery(DiscoveryListener listener) {
        if (mode == MODE_BLUETOOTH) {
            discoveryListener = listener;
            discoveredAddresses = new ArrayList();
            if (bluetoothAdapter != null)
                bluetoothAdapter.startDiscovery();
        }
    }

    /**
     * In audio mode, it waits 100 ms, takes the CSwiperController instance, registers its receiver
     * and returns checkReady's value. In Bluetooth mode, it powers the adapter up, waiting 200 ms,
     * stops any discovery and connects to deviceName, returning RESULT_SUCCESS only when connect
     * reports true.
     */
    public int openDevice(String deviceName) {
        int result = RESULT_FAILURE;
        if (mode == MODE_AUDIO) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            audioDevice = CSwiperController.getInstance(appContext, connectionListener);
            logger.debug("Audio openDevice");
            audioDevice.registerReceiver();
            result = audioDevice.checkReady();

        } else if (mode == MODE_BLUETOOTH) {
            logger.debug("Bluetooth openDevice" + deviceName);
            if (!bluetoothAdapter.isEnabled()) {
                bluetoothAdapter.enable();
                // wait a short while for it to come up
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // An ongoing scan is stopped first because Android discovery is known to slow down
            // connection setup.
            if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) {
                bluetoothAdapter.cancelDiscovery();
            }
            // open connection to the given device
            boolean boolRes = bluetoothService.connect(deviceName);
            if (boolRes)
                result = RESULT_SUCCESS;
        }
        return result;
    }

    public CommandResponse executeCardRead(int timeout) {
        byte[] cmd = commandBuilder.buildFrame0x0301(timeout);
        sendBytes(cmd);
        callback.onWaitingcard();
        CommandResponse finalResponse = new CommandResponse();
        byte[] replyFrame = receiveBytes((long) ((timeout + 3) * 1000));
        if (replyFrame != null) {
            finalResponse = parser.parseFrame(replyFrame);
            // also parses if it has a valid payload
            if (finalResponse.payload != null && finalResponse.resultCode == 0) {
                finalResponse = parser.parseData(finalResponse.payload, finalResponse);
            }
        } else
            reportChecksumError(finalResponse);

        return finalResponse;

    }

    public CommandResponse getMac(int arg_0, int arg_00, byte[] arg_000, byte[] arg_0000) {
        CommandResponse finalResponse;
        logger.debug("getMAC()");
        byte[] cmd = CommandBuilder.buildCommandFrame(arg_0, arg_00, arg_000, arg_0000);
        sendBytes(cmd);
        finalResponse = new CommandResponse();
        byte[] replyFrame = receiveBytes(defaultTimeout);
        if (replyFrame != null) {
            finalResponse = parser.parseFrame(replyFrame);
            logger.debug("返回结果：" + finalResponse.resultCode);
            // also parses if it has a valid payload
            if (finalResponse.payload != null && finalResponse.resultCode == 0) {
                finalResponse = parser.applyReturnedMac(finalResponse);
            }
        } else
            reportChecksumError(finalResponse);

        return finalResponse;
    }

    /**
     * The broadcast receiver is unregistered only in Bluetooth mode. Clearing the instance makes
     * the next getInstance build a new reader, which registers the receiver again.
     */
    public void closeResources() {
        if (mode == MODE_AUDIO) {
            logger.debug("Audio closeResource");
            audioDevice.destroy();

            audioDevice.unregisterReceiver();

        } else if (mode == MODE_BLUETOOTH) {
            logger.debug("Bluetooth closeResource");
            if (receiver != null)
                appContext.unregisterReceiver(receiver);
            bluetoothService.release();
        }
        BluetoothReader.instance = null;
    }


    /**
     * Uses exchangeData with a fixed 5000 timeout. Unlike the other commands, applyDataEnc runs
     * whenever a payload exists, whatever the result code.
     */
    public CommandResponse readData() {
        byte[] cmd = CommandBuilder.cmdQueryInfoB;
        byte[] baReply = exchangeData(cmd, 5000L);
        CommandResponse finalResponse = new CommandResponse();
        if (baReply != null) {
            logger.debug("read data " + ByteUtil.toHexString(baReply, 0, baReply.length));
            finalResponse = parser.parseFrame(baReply);
            logger.debug("返回结果：" + finalResponse.resultCode);
            // also parses if it has a valid payload
            if (finalResponse.payload != null) {
                finalResponse = parser.applyDataEnc(finalResponse);
            }
        } else
            reportChecksumError(finalResponse);

        return finalResponse;
    }


    /**
     * Builds its frame with the same builder as executeBasicCommand, but returns only the
     * frame-level parse.
     */
    public CommandResponse checkMac(int arg_0, int arg_00, byte[] pinKey, byte[] macKey) {
        logger.debug("CheckMAC()");
        byte[] cmd = commandBuilder.buildEncryptedFrame(arg_0, arg_00, pinKey, macKey);
        sendBytes(cmd);
        CommandResponse finalResponse = new CommandResponse();
        byte[] replyFrame = receiveBytes(defaultTimeout);
        if (replyFrame != null) {
            finalResponse = parser.parseFrame(replyFrame);
            logger.debug("返回的结果：" + finalResponse.resultCode);
        } else
            reportChecksumError(finalResponse);
        return finalResponse;
    }

    /**
     * Sends a fixed query frame, and in audio mode disables audio afterwards, whether or not a
     * reply came.
     */
    public CommandResponse queryStatus() {
        sendBytes(CommandBuilder.cmdQueryCardInfo);
        CommandResponse finalResponse = new CommandResponse();
        byte[] replyFrame = receiveBytes(defaultTimeout);
        if (replyFrame != null) {
            finalResponse = parser.parseFrame(replyFrame);
        } else
            reportChecksumError(finalResponse);
        if (mode == MODE_AUDIO) {
            audioDevice.setAudioEnabled(false);
        }
        return finalResponse;
    }

    public void cancelLastCommand() {
        try {
            logger.info("撤销上次命令");
        } catch (Exception e) {

        }
    }

    public int getMode() {
        return mode;
    }

    public String getVersion() {
        return VERSION;
    }

    /**
     * Reports headset presence in audio mode and connection state in Bluetooth mode; any other
     * mode gives false.
     */
    public boolean isReady() {
        if (mode == MODE_AUDIO) {
            return audioDevice.isHeadsetPresent();
        } else if (mode == MODE_BLUETOOTH) {
            // if service already connected
            return bluetoothService.isConnected();
        }
        return false;
    }

    public ReaderCallback getCallback() {
        return callback;
    }

    /**
     * Only meaningful in Bluetooth mode; elsewhere the call does nothing.
     */
    public void cancelDiscovery() {
        if (mode == MODE_BLUETOOTH) {
            if (bluetoothAdapter != null)
                bluetoothAdapter.cancelDiscovery();
        }
    }

}
