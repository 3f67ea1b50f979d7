/*
 * Connects to the card device off the UI thread and records the device serial number on the
 * activity. With no stored Bluetooth MAC it opens the device through the configured driver class;
 * otherwise it connects over Bluetooth to that address. On success it sends message 1 to
 * newlandHandler ($19), which starts card reading. Any exception dismisses the progress dialog and
 * posts $18$1 to the UI thread.
 */
package com.td.three.mmb.pay.swing;

import com.newland.mtypex.bluetooth.BlueToothV100ConnParams;
import com.td.three.mmb.pay.config.PayConstants;
import com.td.three.mmb.pay.device.newland.DeviceConnector;
import com.td.three.mmb.pay.device.newland.NewlandController;

class SwintCardForCreditcardActivity$18 implements Runnable {
	SwintCardForCreditcardActivity activity;

	SwintCardForCreditcardActivity$18(SwintCardForCreditcardActivity activity) {
		this.activity = activity;
	}

	public void run() {
		try {
			// A null MAC and an empty MAC both take the non-Bluetooth path.
			if (activity.mac == null || "".equals(activity.mac))
			{
				activity.controller = new NewlandController(activity);
				activity.controller.openDevice(PayConstants.driverClass.getName(), 15000);
			} 
			else 
			{
				DeviceConnector connector = new DeviceConnector(activity);
				activity.controller = (NewlandController) connector.connect("com.newland.me.ME3xDriver", new BlueToothV100ConnParams(activity.mac));
			}
		
			// The serial number read from the device is stored three ways: as the order's terminal
			// model number, as deviceSn and as posId.
			activity.controller.initialize();
			activity.newLandDeviceInfo = activity.controller.getDeviceInfo();
			activity.deviceSn = activity.newLandDeviceInfo.getCSN();
			activity.order.setTrmmodno(activity.deviceSn);
			activity.posId = activity.deviceSn;
			// The flag is set before message 1 is sent, so the error path in $23 knows the
			// controller must be closed.
			activity.newlandDevice_isConnect = true;
			activity.newlandHandler.sendEmptyMessage(1);
		}
		catch (Exception e) 
		{
			activity.progressDialog.dismiss();
			activity.runOnUiThread(new SwintCardForCreditcardActivity$18$1(this));
		}
	}
}
