/*
 * Launches the system enable-Bluetooth request on creation. When its result arrives, the screen
 * toasts whether Bluetooth was turned on and finishes; it shows no layout of its own.
 */
package com.td.three.mmb.pay.view;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;

import com.td.three.mmb.pay.view.common.T;

/**
 * Turns Bluetooth on: asks the system to enable it and closes, telling the user the outcome.
 * Opened by the verification hub when the key reset needs Bluetooth and it is off.
 */
public class AppBaseActivity extends BaseActivity {

	private static final int REQUEST_ENABLE_BT = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only this screen's request code 1 is handled; any other result is left to the base
		// class.
		if (requestCode == REQUEST_ENABLE_BT) {
			T.showCustomeShort(this, resultCode == RESULT_OK ? "蓝牙已开启" : "蓝牙未开启");
			finish();
		}
	}
}
