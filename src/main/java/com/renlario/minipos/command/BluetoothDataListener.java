/*
 * Receives reply maps from the Bluetooth 2.0 transport and stores each one in its SdkManager's
 * response field, which ends that manager's wait.
 */
package com.renlario.minipos.command;

import com.renlario.minipos.common.AppLogger;

import java.util.Map;

class BluetoothDataListener implements SdkManager.DataCallback {

	final SdkManager manager;

	BluetoothDataListener(SdkManager tc) {
		this.manager = tc;
	}

	@Override
	public void onDataReceived(Map<String, Object> data) {
		AppLogger.info(SdkManager.TAG, "--------------onDataAvaiable data >>>");
		this.manager.response = data;
	}
}
