/*
 * Writes the loss to the reader's logger, then reports error -1 with a fixed message to the
 * reader's callback when one is set. With no callback set, the loss is only logged.
 */
package com.elvotro.protol.android;

import com.elvotro.android.bluetooth.LinkListener;

/**
 * Link listener BluetoothReader gives its Bluetooth service: a dropped link ends the scan's
 * wait and is reported to the reader's callback.
 */
public class ScanCallback implements LinkListener {
    private final BluetoothReader reader;

    public ScanCallback(BluetoothReader reader) {
        this.reader = reader;
    }

    @Override
    public void onLinkLost() {
        reader.logger.info("蓝牙连接断开");
        if (reader.getCallback() != null) {
            reader.getCallback().onError(-1, "蓝牙连接断开");
        }
    }
}
