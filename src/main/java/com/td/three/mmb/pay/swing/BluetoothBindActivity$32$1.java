/*
 * Device-info callback used after the reader opens. On success it sets sdkFlag and sdkType from
 * deviceName, stores the serial and runs goCheck with it and "2". On error it dismisses the
 * loading dialog and, only while activity.TAG is 0, falls back to openXNDevice.
 */
package com.td.three.mmb.pay.swing;

import com.landicorp.mpos.reader.BasicReaderListeners;
import com.landicorp.mpos.reader.model.MPosDeviceInfo;

class BluetoothBindActivity$32$1
implements BasicReaderListeners.GetDeviceInfoListener {
	final BluetoothBindActivity$32 parent;

	BluetoothBindActivity$32$1(BluetoothBindActivity$32 parent) {
		this.parent = parent;
	}

	@Override
	public void onError(int code, String message) {
		this.parent.activity.dismissLoadingDialog();

		if (this.parent.activity.TAG == 0)
			this.parent.activity.openXNDevice();
	}

	@Override
	public void onGetDeviceInfoSucc(MPosDeviceInfo deviceInfo) {
		// The first matching substring wins: a name containing both "M18" and "M36" gets type
		// "02". A name matching none of the three keeps the earlier sdkFlag and sdkType.
		if (this.parent.activity.deviceName.contains("M18")) {
			this.parent.activity.sdkFlag = "01";
			this.parent.activity.sdkType = "02";
		} else if (this.parent.activity.deviceName.contains("mPos")) {
			this.parent.activity.sdkFlag = "01";
			this.parent.activity.sdkType = "04";
		} else if (this.parent.activity.deviceName.contains("M36")) {
			this.parent.activity.sdkFlag = "01";
			this.parent.activity.sdkType = "01";
		}
		this.parent.activity.deviceSN = deviceInfo.deviceSN;
		this.parent.activity.goCheck(deviceInfo.deviceSN, "2");
	}
}
