/*
 * Sends a lost Bluetooth link to the controller's logger and then to the selected device's
 * onDisconnected. The device is read from the controller's package-visible field at the moment of
 * loss.
 */
package com.elvotro.protol.android;

import com.elvotro.android.bluetooth.LinkListener;

/**
 * Link listener the controller gives its Bluetooth transport: reports a lost connection to the
 * listener of the last scan.
 */
public class MacResult implements LinkListener {
    private final CardReaderController controller;

    public MacResult(CardReaderController controller) {
        this.controller = controller;
    }

    @Override
    public void onLinkLost() {
        controller.logger.info("蓝牙连接断开");
        // With no device selected, the loss is only logged.
        if (controller.selectedDevice != null) {
            controller.selectedDevice.onDisconnected();
        }
    }
}
