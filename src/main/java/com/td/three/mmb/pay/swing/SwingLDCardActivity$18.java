/*
 * Runs off the UI thread to connect the card reader, record its serial number and then send
 * message 1 to the activity's handler, which starts card reading. With no stored address it opens
 * the device by the name of the Bluetooth device held in PayConstants, with a 15000 ms timeout.
 * Otherwise it connects through DeviceConnector using the stored address. Any failure dismisses
 * the progress dialog and posts a follow-up task to the UI thread.
 */
package com.td.three.mmb.pay.swing;

import com.newland.mtypex.bluetooth.BlueToothV100ConnParams;
import com.td.three.mmb.pay.config.PayConstants;
import com.td.three.mmb.pay.device.newland.DeviceConnector;
import com.td.three.mmb.pay.device.newland.NewlandController;

class SwingLDCardActivity$18 implements java.lang.Runnable {
	SwingLDCardActivity$18(SwingLDCardActivity activity ) {
		super();
		this.activity = activity;
	}
	
	@Override
	public void run() {
		try {
			// A null or empty address selects opening by name; any other value is used as the
			// Bluetooth address.
			if(this.activity.mac == null || "".equals(this.activity.mac) ) {
				this.activity.controller = new NewlandController(this.activity);
				this.activity.controller.openDevice(PayConstants.bluetoothDevice.getName(), 15000);
			} else {
				BlueToothV100ConnParams params = new BlueToothV100ConnParams(this.activity.mac);
				DeviceConnector deviceConnector = new DeviceConnector(this.activity);
				this.activity.controller = (NewlandController) deviceConnector.connect("com.newland.me.ME3xDriver", params);
			}
			// The serial (CSN) becomes both the order's terminal model number and posId. The
			// connected flag is set before message 1, so the error path in $23 knows the
			// controller must be closed.
			this.activity.controller.initDevice();
			this.activity.newLandDeviceInfo= this.activity.controller.getDeviceInfo();
			this.activity.deviceSn= this.activity.newLandDeviceInfo.getCSN();
			this.activity.order.setTrmmodno(this.activity.deviceSn);
			this.activity.posId= this.activity.deviceSn;
			this.activity.newlandDevice_isConnect= true;
			this.activity.newlandHandler.sendEmptyMessage(1);
		} catch (Exception ex) {
			
			this.activity.progressDialog.dismiss();
			this.activity.runOnUiThread(new SwingLDCardActivity$18$1(this));
		}
		
	}
	final SwingLDCardActivity activity;
}
