package com.td.three.mmb.pay.swing;

import com.newland.mtypex.bluetooth.BlueToothV100ConnParams;
import com.td.three.mmb.pay.config.PayConstants;
import com.td.three.mmb.pay.device.newland.DeviceConnector;
import com.td.three.mmb.pay.device.newland.NewlandController;

class SwingLDCardActivity$18 implements java.lang.Runnable {
	SwingLDCardActivity$18(SwingLDCardActivity this$ ) {
		super();
		this.this$= this$;
	}
	
	@Override
	public void run() {
		try {
			// A null or empty mac means no address is known, so the device is opened by its
			// Bluetooth name with a 15000 ms timeout instead of through the driver.
			if(this.this$.mac == null || "".equals(this.this$.mac) ) {
				this.this$.controller = new NewlandController(this.this$);
				this.this$.controller.openDevice(PayConstants.bluetoothDevice.getName(), 15000);
			} else {
				BlueToothV100ConnParams params = new BlueToothV100ConnParams(this.this$.mac);
				DeviceConnector deviceConnector = new DeviceConnector(this.this$);
				this.this$.controller = (NewlandController) deviceConnector.connect("com.newland.me.ME3xDriver", params);
			}
			// Both branches leave controller set, so setup continues the same way from here.
			this.this$.controller.initDevice();
			this.this$.newLandDeviceInfo= this.this$.controller.getDeviceInfo();
			// The CSN serves as the order's terminal model number and as posId, so both are filled
			// only after the device info has been read.
			this.this$.deviceSn= this.this$.newLandDeviceInfo.getCSN();
			this.this$.order.setTrmmodno(this.this$.deviceSn);
			this.this$.posId= this.this$.deviceSn;
			// The connected flag is set before message 1, which starts PBOC through
			// newlandHandler.
			this.this$.newlandDevice_isConnect= true;
			this.this$.newlandHandler.sendEmptyMessage(1);
		} catch (Exception ex) {
			
			// Any failure while connecting or reading device info comes here, and the progress
			// dialog is dismissed before the UI-thread follow-up runs.
			this.this$.progressDialog.dismiss();
			this.this$.runOnUiThread(new SwingLDCardActivity$18$1(this));
		}
		
	}
	final SwingLDCardActivity this$;
}
