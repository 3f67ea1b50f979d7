/*
 * Connects a card terminal through NewlandController. With no mac it connects by the shared
 * device's name; otherwise it goes through DeviceConnector using the mac. It then connects,
 * prepares, reads device info and stores its CSN in deviceSN. Success sends what 7 to handlerMain,
 * while an exception in these steps sends what 2 with a connection-failed text.
 */
package com.td.three.mmb.pay.swing;

import com.newland.mtypex.bluetooth.BlueToothV100ConnParams;
import com.td.three.mmb.pay.config.PayConstants;
import com.td.three.mmb.pay.device.newland.DeviceConnector;
import com.td.three.mmb.pay.device.newland.NewlandController;

class BluetoothBindActivity$20 implements Runnable {
	BluetoothBindActivity$20(BluetoothBindActivity context) {
		this.context = context;
	}

	public void run() {
		// no MAC known: connect by device name
		if (context.mac == null || "".equals(context.mac)) {
			context.controller = new NewlandController(context);
			// The name comes from the shared PayConstants.bluetoothDevice, with 15000 as the
			// second argument.
			context.controller.setDevice(PayConstants.bluetoothDevice.getName(),
					15000);
		} else {
			DeviceConnector connector = new DeviceConnector(
					context);
			// The connector builds the driver from its class name and Bluetooth parameters for
			// mac. Its result is cast to NewlandController before the try block below.
			context.controller = (NewlandController) connector.connect(
					"com.newland.me.ME3xDriver", new BlueToothV100ConnParams(
							context.mac));
		}

		try {
			// connect, prepare and getDeviceInfo run in this order. An exception at any step skips
			// the rest and ends in what 2.
			context.controller.connect();
			context.controller.prepare();
			context.newLandDeviceInfo = context.controller.getDeviceInfo();
			context.deviceSN = context.newLandDeviceInfo.getCSN();
			// what 7 is sent only after deviceSN is set; on an exception the failure is shown instead.
			context.handlerMain.sendEmptyMessage(7);
		} catch (Exception e) {
			e.printStackTrace();
			context.handlerMain.obtainMessage(2, "设备连接失败！").sendToTarget();
		}
	}

	final BluetoothBindActivity context;
}
