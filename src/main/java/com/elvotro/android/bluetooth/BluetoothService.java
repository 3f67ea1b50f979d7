package com.elvotro.android.bluetooth;

import android.content.Context;

/**
 * The SPP link as BluetoothReader uses it: the same link as BluetoothTransport.
 */
public class BluetoothService {
    private static BluetoothService instance;
    private final BluetoothTransport transport;

    private BluetoothService(BluetoothTransport transport) {
        this.transport = transport;
    }

    public static synchronized BluetoothService getInstance(Context context, LinkListener listener) {
        if (instance == null) {
            instance = new BluetoothService(BluetoothTransport.getInstance(context, listener));
        }
        return instance;
    }

    public boolean connect(String address) {
        return transport.connect(address);
    }

    public void send(byte[] data) {
        transport.send(data);
    }

    public byte[] receive(int timeoutMs) {
        return transport.receive(timeoutMs);
    }

    public byte[] exchange(byte[] data, int timeoutMs) {
        return transport.sendAndReceive(data, timeoutMs);
    }

    public boolean isConnected() {
        return transport.isConnected();
    }

    public void disconnect() {
        transport.close();
    }

    public void release() {
        transport.release();
        synchronized (BluetoothService.class) {
            instance = null;
        }
    }
}
