/*
 * Keeps one Bluetooth RFCOMM link open at a time and exchanges framed messages over it. connect2
 * registers a receiver for ACL disconnects and starts a ConnectThread. That thread opens a socket
 * to the stored address, announces the connection by broadcast, then polls the input stream and
 * assembles frames, which it hands to MessageFactory with the last command sent. sendData writes
 * through the same thread's output stream, and some results go straight to the DataCallback.
 * disconnect2, called directly or by AclDisconnectReceiver, stops the thread, waits for it to exit
 * and unregisters the receiver. setAddress and setListener must be called before connecting and
 * sending.
 */
package com.renlario.minipos.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.renlario.minipos.command.MessageFactory;
import com.renlario.minipos.command.SdkManager;
import com.renlario.minipos.common.AppConfig;
import com.renlario.minipos.common.AppLogger;
import com.renlario.minipos.common.ByteUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.UUID;

/**
 * This class manages bluetooth Devices;
 *
 */
public class BluetoothService {
    //ACTION
    public static final String ACTION_CONNECT = "com.renlario.bluetooth.connect";
    public static final String ACTION_DISCONNECT = "com.renlario.bluetooth.disconnect";
    public static final String ACTION_CONNECT_FAIL = "com.renlario.bluetooth.connect_fail";

    //TAG
    private static final String TAG = "BluetoothService";

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private static BluetoothService instance = null;

    private BluetoothAdapter bluetoothAdapter = null;

    private ConnectThread connectThread = null;

    private String address = null;

    private int state = STATE_NONE;
    /**
     * Command code of the most recent sendData call, or -1 before any call; readData passes it to
     * MessageFactory.parseMessage, so each reply is parsed against the request that came before
     * it.
     */
    private int command = -1;

    private String deviceName;

    private SdkManager.DataCallback listener;
    private boolean connectError = false;
    /**
     * Frame assembly state shared with ConnectThread.readData. expectedLength is the whole frame
     * size including header and length bytes, and receivedLength counts the bytes copied into
     * buffer. All three are reset after each complete frame.
     */
    int expectedLength = 0; //预期长度
    int receivedLength = 0; //已接收到的数据长度
    byte[] buffer = null;

    private boolean connectAllowed = false;

    private int btId = -1;

    /*connect state*/
    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTED = 1;
    public static final int STATE_DISCONNECTED = 2;
    public static final int STATE_CONNECTING = 3;


    private Context context;
    private boolean receiverRegistered = false;
    /**
     * Created once per service and reused across connect and disconnect cycles; receiverRegistered
     * tracks whether it is currently registered, so it is neither registered nor unregistered
     * twice.
     */
    private BroadcastReceiver disconnectReceiver = new AclDisconnectReceiver(this);

    /**
     * Takes the default adapter; the constructor is private, so every caller goes through
     * getInstance.
     */
    private BluetoothService(Context context) {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        this.context = context;
    }

    /**
     * @return the shared service instance
     */
    public synchronized static BluetoothService getInstance(Context context) {
        // The Context from the first call is kept as long as the singleton lives, and contexts
        // passed later are ignored.
        if (instance == null) {
            instance = new BluetoothService(context);
        }
        return instance;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setBtId(int id) {
        AppLogger.info("BluetoothService", "bt id :" + id);
        this.btId = id;
    }

    private synchronized void setState(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }

    /**
     * The filter has no device condition, so an ACL drop of any remote device reported to this
     * context, not just the one at address, ends the current connection.
     */
    private void registerReceiver() {
        if (!receiverRegistered) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            context.registerReceiver(disconnectReceiver, intentFilter);
            receiverRegistered = true;
        }
    }

    /**
     * Does nothing if a thread already exists or the adapter is off, so repeated calls while
     * connecting or connected never start a second link. The thread clears connectThread itself
     * only when it exits with an error, which lets a later connect2 try again.
     */
    public synchronized void connect2() {
        AppLogger.info(TAG, "call connect() ... ");
        if (connectThread == null && bluetoothAdapter.isEnabled()) {
            AppLogger.info(TAG, "start connect Thread . ");
            if (!receiverRegistered) {
                registerReceiver();
                receiverRegistered = true;
            }
            connectThread = new ConnectThread();
            connectThread.start();
        }
    }

    /**
     * Acts only while a ConnectThread exists and the adapter is on. cancel blocks the caller, with
     * this lock held, until run has finished, so the DISCONNECTED state and broadcast come only
     * after the reader loop has stopped.
     */
    public synchronized void disconnect2() {
        AppLogger.info(TAG, "call disconnect() ... ");
        if (connectThread != null && bluetoothAdapter.isEnabled()) {
            AppLogger.info(TAG, "start disconnect. ");
            connectThread.cancel();
            connectThread = null;
            setState(BluetoothService.STATE_DISCONNECTED);
            context.sendBroadcast(new Intent(ACTION_DISCONNECT));
            if (receiverRegistered) {
                context.unregisterReceiver(disconnectReceiver);
                receiverRegistered = false;
            }
        }
    }

    public void setConnectAllowed(boolean allowed) {
        this.connectAllowed = allowed;
    }

    public synchronized void sendData(int command, byte[] buf, int length) {
        synchronized (this) {
            if (state != STATE_CONNECTED) {
                AppLogger.error("BluetoothService", "Error! Bluetooth device is not connected !");
                HashMap<String, Object> hm = new HashMap<>();
                // When not connected, nothing is written and the listener receives a result map
                // with this code instead of a reply; this path and command 0x0108 both need
                // setListener to have been called.
                ByteUtils.putByte(hm, "result", (byte) -0x69);
                listener.onDataReceived(hm);
                return;
            }
            ConnectThread r = connectThread;
            // Stored before the write so that readData parses the reply against this command.
            this.command = command;
            AppLogger.debug("BluetoothService", "send data1 ******** !");
            r.write(buf, length);
            // For this command a result of 0 is reported as soon as the bytes are written, without
            // waiting for a reply frame.
            if (command == 0x0108) {
                HashMap<String, Object> hm = new HashMap<>();
                ByteUtils.putByte(hm, "result", (byte) 0);
                listener.onDataReceived(hm);
            }
        }
    }

    public void setListener(SdkManager.DataCallback listener) {
        this.listener = listener;
    }

    /**
     * One connection attempt and its read loop. threadState coordinates with cancel: WAITING while
     * running, ACTIVE once cancel asks it to stop, and IDLE when run has returned.
     */
    private class ConnectThread extends Thread {
        private final int STATE_IDLE = 0;
        private final int STATE_WAITING = 1;
        private final int STATE_ACTIVE = 2;
        private final UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
        BluetoothDevice device;
        BluetoothSocket socket = null;
        private InputStream mmInStream;
        private OutputStream mmOutStream;
        private int threadState = STATE_IDLE;

        public ConnectThread() {

        }

        @Override
        public void run() {
            threadState = STATE_WAITING;
            // Only the adapter-disabled check repeats; every later path ends in break, so one
            // thread makes exactly one connection attempt.
            while (threadState == STATE_WAITING) {
                if (!bluetoothAdapter.isEnabled()) {
                    continue;
                }
                if (address == null) {
                    AppLogger.error("BluetoothService", "Bluetooth address is null .");
                    connectError = true;
                    break;
                }
                // A device whose name comes back null ends the attempt with connectError set, so
                // connectThread is cleared on exit.
                device = bluetoothAdapter.getRemoteDevice(address);
                deviceName = device.getName();
                if (device == null || device.getName() == null) {
                    AppLogger.error("BluetoothService", "Can not obtain Current BluetoothDevice ");
                    connectError = true;
                    break;
                }
                try {
                    // SocketCompat decides how the socket is made: a reflective insecure socket on
                    // a fixed channel, or a secure or insecure service-record socket on uuid.
                    // Reflection failures are only printed and leave socket null, which the next
                    // block turns into a connect failure.
                    if (SocketCompat.useInsecureReflection()) {
                        try {
                            socket = (BluetoothSocket) device.getClass().getMethod("createInsecureRfcommSocket", new Class[]{int.class}).invoke(device, 6);
                        } catch (SecurityException e1) {
                            e1.printStackTrace();
                        } catch (NoSuchMethodException e1) {
                            e1.printStackTrace();
                        } catch (IllegalArgumentException e1) {
                            e1.printStackTrace();
                        } catch (IllegalAccessException e1) {
                            e1.printStackTrace();
                        } catch (InvocationTargetException e1) {
                            e1.printStackTrace();
                        }

                    } else {
                        if (SocketCompat.supportsSecureRfcomm()) {
                            socket = device.createRfcommSocketToServiceRecord(uuid);
                        } else {
                            socket = device.createInsecureRfcommSocketToServiceRecord(uuid);
                        }
                    }
                    Log.i(TAG, "[SocketThread] Constructure: Get a BluetoothSocket for a connection, create Rfcomm");
                } catch (Exception e) {
                    Log.e(TAG, "create() failed", e);
                }
                try {
                    // A failed connect broadcasts ACTION_CONNECT_FAIL and exits with connectError
                    // set; state is left as it was.
                    if (socket == null) throw new IOException("create() failed");
                    socket.connect();
                    AppLogger.info(TAG, "connected " + device.getName());
                } catch (IOException e) {
                    AppLogger.error(TAG, "Bluetooth connected " + device.getName() + " Failed.");
                    context.sendBroadcast(new Intent(ACTION_CONNECT_FAIL));
                    connectError = true;
                    closeSocket();
                    break;
                }
                try {
                    mmInStream = socket.getInputStream();
                    mmOutStream = socket.getOutputStream();
                } catch (IOException e) {
                    AppLogger.error(TAG, "mmInStream or mmOutStreamt create failed. ");
                    setState(STATE_DISCONNECTED);
                    connectError = true;
                    closeSocket();
                    break;
                }

                // State and broadcast are set before readData, which holds this thread until the
                // link fails or cancel is called.
                setState(STATE_CONNECTED);
                context.sendBroadcast(new Intent(ACTION_CONNECT));
                readData();
                // Read-failure exit: readData has already closed and nulled the socket, so
                // closeSocket here does nothing. What matters is the DISCONNECTED state and the
                // broadcast.
                if (threadState == STATE_WAITING && connectError) {
                    AppLogger.error(TAG, " error to exit read function ...");
                    closeSocket();
                    setState(STATE_DISCONNECTED);
                    context.sendBroadcast(new Intent(ACTION_DISCONNECT));
                    break;
                }

                // Cancel exit: closing the socket and changing state are left to cancel and
                // disconnect2.
                if (threadState == STATE_ACTIVE) {
                    AppLogger.info(TAG, "normal to exit read function ...");
                    break;
                }


            }
            AppLogger.info(TAG, "Waiting for connect thread exit.");
            // Only error exits clear connectThread here; after a cancel, disconnect2 clears it.
            // Resetting connectError lets the next thread start clean.
            if (threadState == STATE_WAITING && connectError) {
                AppLogger.info(TAG, " break operation ...");
                connectError = false;
                connectThread = null;
                AppLogger.info(TAG, " connect thread exit success ...");
            }
            // cancel polls for IDLE, so this must be the last step of run on every path.
            threadState = STATE_IDLE;

        }


        /**
         * Polls available() every 100 ms instead of blocking, so a threadState change made by
         * cancel is seen within one sleep. Each frame is read in three stages tracked by isStart
         * and isReading: header, then length, then the rest.
         */
        public void readData() {
            boolean isStart = false;
            boolean isReading = false;
            byte[] reading = new byte[1024];
            receivedLength = 0;
            AppLogger.info(TAG, " waiting for data.");
            while (threadState == STATE_WAITING) {
                try {
                    if (mmInStream.available() > 0) {
                        if (!isStart) {
                            // frame header "XN"
                            mmInStream.read(reading, 0, 2);
                            // A mismatched pair is dropped whole and the next two bytes are tried,
                            // so the header search moves forward two bytes at a time.
                            if (reading[0] == (byte) 0x58 && reading[1] == (byte) 0x4E) {
                                isStart = true;
                                receivedLength += 2;
                                isStart = true;
                            }
                            continue;
                        } else if (!isReading) {
                            // two length bytes, read as decimal digits
                            readFully(reading, 2);
                            // Each length byte is formatted as two hex digits and parsed as
                            // decimal. For example, 0x01 0x23 gives 1*100 + 23 = 123, and adding
                            // the six framing bytes makes expectedLength 129. A byte with a nibble
                            // above 9 makes parseInt throw, and the outer catch treats that as a
                            // read failure.
                            String leftLen = String.format("%02X", reading[0] & 0xFF);
                            String rightLen = String.format("%02X", reading[1] & 0xFF);
                            expectedLength = (Integer.parseInt(leftLen) * 100)
                                    + Integer.parseInt(rightLen) + 2 + 2 + 1 + 1;
                            // The header and length bytes are copied so that buffer holds the
                            // whole frame; after this stage receivedLength is 4.
                            buffer = new byte[expectedLength];
                            buffer[0] = (byte) 0x58;
                            buffer[1] = (byte) 0x4E;
                            buffer[2] = reading[0];
                            buffer[3] = reading[1];
                            isReading = true;
                            receivedLength += 2;
                            isReading = true;
                            continue;
                        } else {
                            // Reads no more than the rest of this frame, so bytes of the next
                            // frame stay in the stream for the header stage.
                            int len = mmInStream.read(reading, 0,
                                    Math.min(expectedLength - receivedLength, reading.length));
                            for (int i = 0; i < len; i++) {
                                buffer[receivedLength++] = reading[i];
                            }
                            if (receivedLength == expectedLength) {
                                // AppConfig.messageId wraps from 0x7F to 0 before the check. A
                                // frame is parsed only if it is longer than 7 bytes and buffer[7]
                                // is one more than messageId; for example, messageId 5 accepts
                                // buffer[7] equal to 6. Other frames, and frames with bytes 5 and
                                // 6 equal to 0x1D 0x08, are consumed and dropped.
                                if (AppConfig.messageId == 0x7F) {
                                    AppConfig.messageId = 0x00;
                                }
                                if (expectedLength > 7 && AppConfig.messageId == (byte) (buffer[7] - 1)) {
                                    if (((buffer[5] != 0x1D) || (buffer[6] != 0x08))) {
                                        try {
                                            MessageFactory.parseMessage(command, buffer, expectedLength, listener);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            // A parse exception still gives the listener a
                                            // callback, with this result code in place of a reply.
                                            HashMap<String, Object> hm = new HashMap<>();
                                            ByteUtils.putByte(hm, "result", (byte) -0x6A);
                                            listener.onDataReceived(hm);
                                        }
                                    }
                                }
                                // Resets for the next frame, so the header search starts over.
                                receivedLength = 0;
                                buffer = null;
                                expectedLength = 0;
                                isReading = false;
                                isStart = false;
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any stream error, including a bad length byte, closes the socket and returns
                    // with connectError set, so run reports the disconnect.
                    AppLogger.warn(TAG, "bluetooth socket read fail.");
                    closeSocket();
                    connectError = true;
                    break;
                }
                if (threadState == STATE_ACTIVE) {
                    AppLogger.info(TAG, "normal cancel read data ...");
                    break;
                }

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }


            }

        }

        /**
         * Loops until len bytes have arrived, because read may return fewer; a return of -1 means
         * the peer closed the stream.
         */
        private void readFully(byte[] b, int len) throws IOException {
            int n = 0;
            while (n < len) {
                int r = mmInStream.read(b, n, len - n);
                if (r < 0) throw new IOException("stream closed");
                n += r;
            }
        }

        /**
         * socket is nulled only after a successful close, and from then on write refuses to send.
         */
        private void closeSocket() {
            if (socket != null) {
                try {
                    socket.close();
                    AppLogger.info(TAG, "Close Bluetooth Socket");
                    socket = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Close thread and socket
         */
        public void cancel() {
            // Setting ACTIVE makes readData and run leave their loops within one 100 ms poll; the
            // loop below then waits for run to set IDLE before the socket is closed.
            threadState = STATE_ACTIVE;
            do {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } while (threadState != STATE_IDLE);
            closeSocket();
            AppLogger.info(TAG, "ConnectThread cancel success");
        }

        /**
         * Write data
         *
         * @param data To put what date write
         */
        public void write(byte[] data, int length) {

            // Checks socket rather than state. The write runs on the caller's thread, and a
            // failure is only logged, so sendData gets no error back.
            if (socket == null) {
                AppLogger.error(TAG, "Bluetooth not connected ");
                return;
            }
            try {
                mmOutStream.write(data, 0, length);
            } catch (IOException e) {
                AppLogger.error(TAG, "Bluetooth socket write failed.");
                e.printStackTrace();
            }
        }
    }
}
