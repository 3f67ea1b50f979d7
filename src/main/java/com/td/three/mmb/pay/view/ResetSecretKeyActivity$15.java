/*
 * Master-key load listener for mBluetoothMposDevice. Success starts the PIN key load with
 * activity.pinKey, passing byte 0. Failure posts a warning to the UI thread.
 */
package com.td.three.mmb.pay.view;

import com.melnonex.control.MasterKeyLoadListener;

class ResetSecretKeyActivity$15 implements MasterKeyLoadListener {
    ResetSecretKeyActivity$15(ResetSecretKeyActivity resetsecretkeyactivity) {
        super();
        activity = resetsecretkeyactivity;
    }

    public void onLoadMasterKeySucc() {
        // While mLoadPinKeyListener is set, later master-key successes start no second PIN load.
        if (activity.mLoadPinKeyListener == null) {
            activity.mLoadPinKeyListener = new ResetSecretKeyActivity$15$1(this);
            activity.mBluetoothMposDevice.loadPinKey(Byte.valueOf((byte) 0), activity.pinKey, activity.mLoadPinKeyListener);
        }
    }

    public void onError(int i, String s) {
        activity.runOnUiThread(new ResetSecretKeyActivity$15$2(this));
    }

    final ResetSecretKeyActivity activity;
}
