/*
 * Runs on a background thread started by PayCallbackListener. It cancels the device trade unless
 * cancleTradeTag is set, then always finishes the activity.
 */
package com.td.three.mmb.pay.swing;

class CancelTradeRunnable implements Runnable {
    final PayCallbackListener outer;

    CancelTradeRunnable(PayCallbackListener o) {
        outer = o;
    }

    @Override
    public void run() {
        if (!outer.activity.cancleTradeTag) {
            outer.activity.mBluetoothMposDevice.cancelTrade();
        }

        outer.activity.finish();
    }

}
