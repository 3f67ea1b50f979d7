/*
 * Chooses the card-reader SDK after the user confirms the device dialog. onClick closes the dialog
 * and matches activity.deviceName against a list of substrings. For the first match it sets the
 * activity's sdkFlag and sdkType, sets TAG for most device families, and calls that family's open
 * or init method; BluetoothBindResponseHandler later uses TAG to pick its key-loading sequence.
 */
package com.td.three.mmb.pay.swing;

import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

class DeviceSelectListener implements SweetAlertDialog.OnSweetClickListener {

    final BluetoothBindActivity activity;

    DeviceSelectListener(BluetoothBindActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(SweetAlertDialog sweetAlertDialog) {
        sweetAlertDialog.dismissWithAnimation();
        // Checks use contains, the first match wins, and matching is case-sensitive. Longer names
        // must therefore stay ahead of their prefixes: every "XYF-" name before "XYF", and "XN80S"
        // before "XN".
        if (activity.deviceName.contains("XYF-mPos")) {
            activity.sdkFlag = "05";
            activity.sdkType = "04";
            activity.TAG = 1;
            activity.openTYDevice();
        } else if (activity.deviceName.contains("TY-APOS")) {
            activity.sdkFlag = "05";
            activity.sdkType = "01";
            activity.TAG = 1;
            activity.openTYDevice();
        } else if (activity.deviceName.contains("XYF-AX")) {
            activity.sdkFlag = "04";
            activity.sdkType = "02";
            activity.TAG = 5;
            activity.openNewLandDevice();
        } else if (activity.deviceName.contains("XYF-BX")) {
            activity.sdkFlag = "04";
            activity.sdkType = "04";
            activity.TAG = 5;
            activity.openNewLandDevice();
        } else if (activity.deviceName.contains("XYF-JHM")) {
            // The JHL branches here and the AC branch set no TAG, so it keeps whatever value it
            // already had.
            activity.sdkFlag = "06";
            activity.sdkType = "04";
            activity.openJHLDevice();
        } else if (activity.deviceName.contains("XYF-JHA")) {
            activity.sdkFlag = "06";
            activity.sdkType = "02";
            activity.openJHLDevice();
        } else if (activity.deviceName.contains("XYF")) {
            activity.sdkFlag = "05";
            activity.sdkType = "02";
            activity.TAG = 2;
            activity.openTYDevice();
        } else if (activity.deviceName.contains("MF")) {
            activity.sdkFlag = "03";
            activity.sdkType = "02";
            activity.TAG = 3;
            activity.initMFBluetoothDevice();
        } else if (activity.deviceName.contains("MP")) {
            activity.sdkFlag = "03";
            activity.sdkType = "04";
            activity.TAG = 3;
            activity.initMFBluetoothDevice();
        } else if (activity.deviceName.contains("XN80S")) {
            // XN80S uses TAG 5, the same key sequence as the NewLand names, while other XN names
            // use TAG 4.
            activity.sdkFlag = "02";
            activity.sdkType = "02";
            activity.TAG = 5;
            activity.openXNDevice();
        } else if (activity.deviceName.contains("XN")) {
            activity.sdkFlag = "02";
            activity.sdkType = "04";
            activity.TAG = 4;
            activity.openXNDevice();
        } else if (activity.deviceName.contains("AC")) {
            activity.sdkFlag = "07";
            activity.sdkType = "02";
            activity.openACDevice();
        } else {
            // No name matched, so no flag or TAG is set before openDevice.
            activity.openDevice();
        }
    }
}
