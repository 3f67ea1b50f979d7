/*
 * Handles the end of a Bluetooth scan period, working only on static fields of
 * JHLSwiperController. It reports results to mCallBackData, starts connecting to devices named
 * btConnectName unless bConnDevice is set, then stops discovery and cancels mExTimer.
 */
package com.renritec.controller;

import com.renritec.bluetooth.ibridge.BluetoothIBridgeDevice;

import java.util.TimerTask;

// 扫描结束：上报设备列表，并连接名称匹配的设备
class JHLSwiperController$3 extends TimerTask
{
	final JHLSwiperController mController;

	JHLSwiperController$3(JHLSwiperController controller)
	{
		mController = controller;
	}

	@Override
	public void run()
	{
		if( JHLSwiperController.nSacnTypes == 0 && JHLSwiperController.mCallBackData != null  ){
			JHLSwiperController.mCallBackData.onDeviceFound(JHLSwiperController.mDevices);
		}
		
		if( JHLSwiperController.mDevices.size() == 0 && JHLSwiperController.mCallBackData != null ){  
			JHLSwiperController.mCallBackData.onScanTimeout();
		}
		
		// The name filter runs only when btConnectName is non-empty; equals returns false for any
		// device whose name is null.
		if( JHLSwiperController.mDevices.size() > 0 && JHLSwiperController.btConnectName.length() >0 ){
			int nTmpDev= 0;
			for( BluetoothIBridgeDevice device : JHLSwiperController.mDevices ){
				if( JHLSwiperController.btConnectName.equals(device.mDevice.getName())){
					nTmpDev++;
					if( JHLSwiperController.bConnDevice == false ){
						if( JHLSwiperController.mAdapter != null ){
							JHLSwiperController.connectDevice = device;
							JHLSwiperController.mAdapter.connectDevice(device);
							if( JHLSwiperController.mCallBackData != null ){
								JHLSwiperController.mCallBackData.onBluetoothBounding();
							}
						}
					}
					
					
				}
				
			}
			
			// Example: two devices found, neither named btConnectName, leave nTmpDev at 0, so a
			// scan timeout is reported; bConnDevice is reset only if a callback exists.
			if( nTmpDev == 0 ){
				if( JHLSwiperController.mCallBackData != null ){
					JHLSwiperController.bConnDevice = false;
					JHLSwiperController.mCallBackData.onScanTimeout();
				}
			}
		}
		
		// Discovery is stopped only while mAdapter is set.
		if( JHLSwiperController.mAdapter != null ){
			JHLSwiperController.mAdapter.stopDiscovery();
		}
		if( JHLSwiperController.mExTimer != null ){
			JHLSwiperController.mExTimer.cancel();
			JHLSwiperController.mExTimer = null;
		}
	}

}
