/*
 * UI task that shows the loading dialog with a message that keys are being loaded.
 */
package com.td.three.mmb.pay.swing;

class BluetoothBindActivity$13 implements Runnable {

	BluetoothBindActivity$13(BluetoothBindActivity context) {
		this.context = context;
	}

	public void run() {
		context.showLoadingDialog("正在灌注密钥...请稍等!");
	}

	final BluetoothBindActivity context;
}
