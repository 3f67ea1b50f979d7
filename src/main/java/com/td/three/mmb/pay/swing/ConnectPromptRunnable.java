/*
 * Shows an error dialog asking the user to make sure the device is on, using the activity held by
 * BluetoothPromptRunnable.
 */
package com.td.three.mmb.pay.swing;

import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

class ConnectPromptRunnable implements Runnable {

    final BluetoothPromptRunnable prompt;

    ConnectPromptRunnable(BluetoothPromptRunnable o) {
        prompt = o;
    }

    @Override
    public void run() {
        prompt.activity.showMessage("提示", "请确保机具已经开启！", SweetAlertDialog.ERROR_TYPE, true);

    }
}
