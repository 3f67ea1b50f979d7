/*
 * Relays ServiceBinder adapter events to the shared controller instance, handing it the new
 * adapter or null after destruction.
 */
package com.renritec.controller;

import com.renritec.bluetooth.ibridge.BluetoothIBridgeAdapter;

class JHLSwiperController$1
	implements ServiceBinder.BluetoothAdapterListener
{

	@Override
	public void onBluetoothAdapterCreated(BluetoothIBridgeAdapter mAdapter)
	{
		JHLSwiperController.mInstance.setBluetoothAdapter(mAdapter);
	}

	@Override
	public void onBluetoothAdapterDestroyed()
	{
		JHLSwiperController.mInstance.setBluetoothAdapter(null);
	}

}
