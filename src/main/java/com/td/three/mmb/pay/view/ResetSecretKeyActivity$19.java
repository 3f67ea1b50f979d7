/*
 * Background connection job for a NewlandController, choosing how to connect from activity.mac. It
 * then initialises the device, stores its CSN in activity.deviceSn, sets newlandDevice_isConnect
 * and sends what 2 to rskHandler. An exception in those steps dismisses the progress dialog and
 * posts an error message instead.
 */
package com.td.three.mmb.pay.view;

import com.newland.mtypex.bluetooth.BlueToothV100ConnParams;
import com.td.three.mmb.pay.config.PayConstants;
import com.td.three.mmb.pay.device.newland.DeviceConnector;
import com.td.three.mmb.pay.device.newland.NewlandController;

class ResetSecretKeyActivity$19 implements Runnable {
    ResetSecretKeyActivity$19(ResetSecretKeyActivity activity) {
        this.activity = activity;
    }

    public void run() {
        // A null or empty mac connects by the selected device's name, passing 15000. Otherwise a
        // DeviceConnector loads the named driver class with Bluetooth parameters built from mac.
        if (activity.mac == null || "".equals(activity.mac)) {
            activity.controller = new NewlandController(activity);
            activity.controller.connectByName(PayConstants.selectedDevice.getName(), 15000);
        } else {
            DeviceConnector deviceconnector = new DeviceConnector(activity);
            activity.controller = (NewlandController) deviceconnector.connect("com.newland.me.ME3xDriver", new BlueToothV100ConnParams(activity.mac));
        }
        // The connection calls sit outside this try, so only setup and info reads fall to the
        // catch.
        try {
            activity.controller.initDevice();
            activity.newLandDeviceInfo = activity.controller.getDeviceInfo();
            activity.deviceSn = activity.newLandDeviceInfo.getCSN();
            activity.newlandDevice_isConnect = true;
            activity.rskHandler.sendEmptyMessage(2);
        } catch (Exception exception) {
            activity.progressDialog.dismiss();
            activity.runOnUiThread(new ResetSecretKeyActivity$19$1(this));
        }
    }

    final ResetSecretKeyActivity activity;
}
