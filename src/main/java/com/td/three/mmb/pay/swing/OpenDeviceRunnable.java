/*
 * Starts a Bluetooth connection to the card reader. It puts up the opening dialog on the UI
 * thread, then connects by device name and MAC with a BtConnectCallback that receives the result.
 */
package com.td.three.mmb.pay.swing;

import com.elvotro.android.config.Logger2;

class OpenDeviceRunnable implements Runnable {

    final SwingLDCardActivity activity;
    final Logger2 logger;

    OpenDeviceRunnable(SwingLDCardActivity activity, Logger2 logger) {
        this.activity = activity;
        this.logger = logger;
    }

    @Override
    public void run() {
        activity.runOnUiThread(new ShowOpeningDialogRunnable(this));

        // The listener is created once and kept on the activity, so later runs reuse the callback
        // bound to the first runnable and its logger.
        if (activity.mBtConnectListener == null) {
            activity.mBtConnectListener = new BtConnectCallback(this);
        }
        activity.mBluetoothMposDevice.connect(activity.deviceName, activity.mac, activity.mBtConnectListener);
    }

}
