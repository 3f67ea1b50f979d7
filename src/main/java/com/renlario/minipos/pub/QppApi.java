/*
 * Carries XN frames between the app and a reader over a Bluetooth LE GATT link, with all state in
 * static fields shared by every caller. initServices must run first: it picks the service, keeps
 * its write characteristic and starts a chain of notification enables that the GATT callback
 * continues through enableNextNotification. qppSendData then records the command, clears the
 * receive buffer and writes the frame in pieces. The GATT callback feeds each notification to
 * handleCharacteristicChanged, which rebuilds one frame and hands it, with that command, to the
 * callback set by setCallback.
 */
package com.renlario.minipos.pub;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.renlario.minipos.command.MessageFactory;
import com.renlario.minipos.command.SdkManager;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * XN frames over BLE (QPP): commands are written to the reader's write characteristic in
 * 20-byte pieces, replies arrive as notifications and are put together into whole frames for
 * MessageFactory.
 */
@SuppressLint("MissingPermission")
public class QppApi {
    private static final String TAG = "QppApi";
    /**
     * The standard client characteristic configuration descriptor; writing it is what makes the
     * reader start or stop notifying.
     */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * The largest piece per write: 20 bytes is the payload of the default 23-byte ATT MTU.
     */
    private static final int CHUNK = 20;

    /**
     * Null until initServices finds a service; qppSendData refuses to send while it is null.
     */
    private static BluetoothGattCharacteristic writeCharacteristic;
    /**
     * Characteristics still waiting for their notification enable, taken from the front; it has
     * its own monitor because different calls fill and drain it.
     */
    private static final List<BluetoothGattCharacteristic> notifyQueue = new ArrayList<BluetoothGattCharacteristic>();
    private static SdkManager.DataCallback callback;
    /**
     * The command of the request in flight, read when a reply frame completes; it is -1 until the
     * first send.
     */
    private static int command = -1;
    /**
     * Bytes of a reply not yet taken as a frame; each send resets it, and it has its own monitor.
     */
    private static final ByteArrayOutputStream received = new ByteArrayOutputStream();

    public static void setCallback(SdkManager.DataCallback cb) {
        callback = cb;
    }

    /**
     * Finds the first of the services that is present, keeps its write characteristic (the
     * entry of writeUuids at the same place) and starts enabling its notifying characteristics.
     */
    public static boolean initServices(BluetoothGatt gatt, String[] serviceUuids, String[] writeUuids) {
        if (gatt == null) {
            return false;
        }
        // Services are tried in order, pairing serviceUuids[i] with writeUuids[i]; the loop stops
        // at the end of the shorter array.
        for (int i = 0; i < serviceUuids.length && i < writeUuids.length; i++) {
            BluetoothGattService service = gatt.getService(UUID.fromString(serviceUuids[i]));
            if (service == null) {
                continue;
            }
            BluetoothGattCharacteristic write = service.getCharacteristic(UUID.fromString(writeUuids[i]));
            if (write == null) {
                continue;
            }
            writeCharacteristic = write;
            synchronized (notifyQueue) {
                // Cleared first so that characteristics from an earlier init are not enabled
                // again.
                notifyQueue.clear();
                for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                    if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                        notifyQueue.add(c);
                    }
                }
            }
            // Only the first enable starts here; each of the rest follows the previous descriptor
            // write.
            enableNextNotification(gatt, true);
            return true;
        }
        Log.e(TAG, "no QPP service on the device");
        return false;
    }

    /**
     * Turns on (or off) the notifications of the next characteristic waiting; one descriptor
     * write at a time, the next one follows onDescriptorWrite.
     */
    public static void enableNextNotification(BluetoothGatt gatt, boolean enable) {
        BluetoothGattCharacteristic next;
        synchronized (notifyQueue) {
            if (notifyQueue.isEmpty()) {
                return;
            }
            // Taken off the queue before the write, so each characteristic is handled once per
            // init.
            next = notifyQueue.remove(0);
        }
        gatt.setCharacteristicNotification(next, enable);
        BluetoothGattDescriptor descriptor = next.getDescriptor(CLIENT_CONFIG);
        // Without a CCC descriptor only the local flag is set and no descriptor write is issued,
        // so no onDescriptorWrite arrives to start the next one.
        if (descriptor != null) {
            descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }
    }

    /**
     * Adds the notified bytes to the frame being received; a whole frame ('X' 'N', BCD length,
     * then length + 2 bytes) goes to MessageFactory with the command in flight.
     */
    public static void handleCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue();
        if (value == null) {
            return;
        }
        synchronized (received) {
            received.write(value, 0, value.length);
            byte[] buf = received.toByteArray();
            int start = 0;
            // Skips ahead to the first 'X' 'N' pair; bytes before it are never passed on.
            while (start + 1 < buf.length && !(buf[start] == 'X' && buf[start + 1] == 'N')) {
                start++;
            }
            // Four bytes are needed to read the header and the BCD length; with fewer, the code
            // waits for more notifications.
            if (buf.length - start < 4) {
                return;
            }
            // Example: if the two length bytes decode to 1 and 23, total is 1 * 100 + 23 + 6 =
            // 129. The 6 covers the two header bytes, the two length bytes and the two trailing
            // bytes.
            int total = MessageFactory.fromBcd(buf[start + 2]) * 100 + MessageFactory.fromBcd(buf[start + 3]) + 6;
            if (buf.length - start < total) {
                return;
            }
            byte[] frame = new byte[total];
            System.arraycopy(buf, start, frame, 0, total);
            // Only one frame is handed on per call; any bytes after it stay in received for the
            // next notification.
            received.reset();
            received.write(buf, start + total, buf.length - start - total);
            if (callback != null) {
                // Parsing runs while the received lock is held, so a send that resets the buffer
                // waits until the callback returns.
                MessageFactory.parseMessage(command, frame, total, callback);
            }
        }
    }

    /**
     * Writes len bytes of buf in 20-byte pieces; false when the link or the characteristic is
     * missing or a write is refused.
     */
    public static boolean qppSendData(BluetoothGatt gatt, int cmd, int len, byte[] buf) {
        if (gatt == null || writeCharacteristic == null) {
            return false;
        }
        command = cmd;
        synchronized (received) {
            // Drops any partial reply left from the previous command so it is not joined to the
            // new one.
            received.reset();
        }
        // Example: len 45 goes out as pieces of 20, 20 and 5 bytes.
        for (int off = 0; off < len; off += CHUNK) {
            int n = Math.min(CHUNK, len - off);
            byte[] piece = new byte[n];
            System.arraycopy(buf, off, piece, 0, n);
            writeCharacteristic.setValue(piece);
            // A refused write ends the send at once; pieces already written are not taken back.
            if (!gatt.writeCharacteristic(writeCharacteristic)) {
                return false;
            }
            BytesUtil.sleepQuietly(20);
        }
        return true;
    }
}
