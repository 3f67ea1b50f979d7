/*
 * Keeps one BLE GATT link to the terminal. getInstance lazily creates a shared instance, which
 * looks up the BluetoothManager and adapter. Callers set the target address, then call
 * startConnectThread; the background thread runs connect3, which opens the GATT connection with
 * ConnectionGattCallback. The handle, connected, servicesReady, adapter and address are static, so
 * the callback and other classes read them directly. The address must be set before the thread
 * runs, or connect3 returns false.
 */
package com.renlario.minipos.pub;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.util.Log;
import com.renlario.minipos.common.AppConfig;
import com.renlario.minipos.common.AppLogger;
import com.renlario.minipos.command.SdkManager;

// 连接类
public class QppConnection {
    protected static final String TAG = QppConnection.class.getSimpleName();
    private static final int MAX_RETRIES = 40;

    private Context context;
    private BluetoothManager bluetoothManager = null;
    private static BluetoothAdapter bluetoothAdapter = null;
    public static BluetoothGatt bluetoothGatt = null;

    private boolean scanning = false;

    private static String targetAddress = null; // 目标设备地址
    public static final String EXTRA_DEVICE_NAME = "deviceName";
    public static final String EXTRA_DEVICE_ADDRESS = "deviceAddress";
    private String deviceNameCache;
    private SdkManager.DataCallback listener;
    static QppConnection instance = null;
    public static boolean connected = false;
    static boolean servicesReady = false;

    /**
     * Candidate service UUIDs, handed to QppApi.initServices together with writeCharUuids once
     * services are discovered.
     */
    protected static String serviceUuids[] = {

            "0000ff92-0000-1000-8000-00805f9b34fb", "49535343-FE7D-4AE5-8FA9-9FAFD205E455",
    };

    protected static String writeCharUuids[] = {
            "00009600-0000-1000-8000-00805f9b34fb", "49535343-8841-43F4-A8D4-ECBE34729BB3",

    };

    protected static String notifyCharUuids[] = {

            "00009601-0000-1000-8000-00805f9b34fb", "49535343-1E4D-4BD9-BA61-23C647249616",
    };

    protected boolean reconnecting;

    private static boolean pending = false;

    public final BluetoothGattCallback gattCallback = new ConnectionGattCallback(this);

    public void setListener(SdkManager.DataCallback listener) {
        this.listener = listener;
    }

    /**
     * Synchronized so that concurrent first calls build only one instance. Later calls ignore
     * their context argument.
     */
    public static synchronized QppConnection getInstance(Context context) {
        if (instance == null) {
            instance = new QppConnection(context);
        }
        return instance;
    }

    /**
     * Every construction sets AppConfig.connectionMode to 1 and re-reads the static adapter.
     */
    public QppConnection(Context context) {
        this.context = context;
        AppConfig.connectionMode = 1;
        if (!initialize()) {
            Log.e(TAG, "Unable to initialize Bluetooth");
        }
        Log.e(TAG, "initialize Bluetooth success...");
    }

    /**
     * Returns false if either the BluetoothManager service or its adapter is unavailable. In that
     * case bluetoothAdapter stays null and connect3 refuses to connect.
     */
    private boolean initialize() {
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    private ConnectThread connectThread = null;

    /**
     * connectThread is never cleared after being set, so only the first call on an instance starts
     * a thread; later calls only log.
     */
    public synchronized void startConnectThread() {
        AppLogger.debug(TAG, "call connect() ... ");
        if (connectThread == null) {
            AppLogger.debug(TAG, "start connect Thread . ");
            connectThread = new ConnectThread();
            connectThread.start();
        }

    }

    /**
     * Writes the static field, so the address is shared by every instance.
     */
    public void setTargetAddress(String targetAddress) {
        this.targetAddress = targetAddress;
    }

    @SuppressLint("MissingPermission")
    private synchronized void setConnected(boolean connected) {
        this.connected = connected;
    }

    /**
     * Returns true as soon as connectGatt has been requested, not when the link is up. The real
     * outcome arrives later through gattCallback. autoConnect is false, so this is a single direct
     * attempt.
     */
    public final boolean connect3() {
        if (bluetoothAdapter != null && targetAddress != null) {
            // 获取远程设备
            final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(targetAddress);
            if (device == null) {
                Log.w(TAG, "Device not found.  Unable to connect.");
                return false;
            }
            // 尝试连接设备
            QppConnection.bluetoothGatt = device.connectGatt(context, false, gattCallback);
            Log.d(TAG, "Trying to create a new connection. Gatt: " + QppConnection.bluetoothGatt);
            return true;
        }
        Log.w("Qn Dbg", "BluetoothAdapter not initialized or unspecified address.");
        return false;
    }

    /**
     * Only asks the stack to drop the link. The handle is closed later, when the callback sees
     * STATE_DISCONNECTED.
     */
    @SuppressLint("MissingPermission")
    public void disconnect() {
        if (bluetoothAdapter == null || QppConnection.bluetoothGatt == null) {
            Log.w("Qn Dbg", "BluetoothAdapter not initialized");
            return;
        }
        QppConnection.bluetoothGatt.disconnect();
    }

    /**
     * Setting the handle to null makes repeated calls harmless and makes disconnect() a no-op
     * until the next connect.
     */
    public void close() {
        if (QppConnection.bluetoothGatt != null) {
            QppConnection.bluetoothGatt.close();
            QppConnection.bluetoothGatt = null;
        }
    }


    /**
     * Calls connect3 once on its own thread, then ends.
     */
    private class ConnectThread extends Thread {

        public ConnectThread() {
        }

        public void run() {
            connect3();
        }
    }
}
