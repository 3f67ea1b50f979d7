/*
 * Receives scan events from the reader's device search and turns them into BtConnectListener
 * callbacks. When a found device's name equals the wanted name, it sets DeviceControl.connected,
 * stops the reader's current transport and gives the device's address to a BtConnectThread. When
 * scanning ends and connected is still false, it reports onDeviceNotFind.
 */
package com.melnonex.control;

class BtDiscoveryListener implements com.elvotro.android.bluetooth.BeepResult {
	/**
	 * Holds the Bluetooth name to match against, not a MAC address.
	 */
	private final String address;
	private final BtConnectListener listener;
	final DeviceControl deviceControl;
	BtDiscoveryListener(DeviceControl deviceControl, String bluetoothName,
			BtConnectListener listener) {
		this.deviceControl = deviceControl;
		this.address = bluetoothName;
		this.listener = listener;
	}

	@Override
	public void onDiscoveryFinished() {

		DeviceControl.LOG.info("Nomad BtConnectListener discoverComplete 搜索结束");
		// 连接失败
		DeviceControl.LOG.info("BtConnectListener 没发现设备");
		if(deviceControl.connected==false){
			listener.onDeviceNotFind();
		}
	}

	@Override
	public void onDisconnected() {

		DeviceControl.LOG.info("Nomad BtConnectListener disConnected 蓝牙断开");
		listener.onDisconnected();
	}

	@Override
	public void onDeviceFound(final com.elvotro.android.bluetooth.DiscoveredDevice bluetoothInfo) {
		DeviceControl.LOG.debug("发现设备:" + bluetoothInfo.getName() + " MAC:" + bluetoothInfo.getAddress());

		if (address.equals(bluetoothInfo.getName())) {
			DeviceControl.LOG.info("Nomad 匹配对啦！");
			deviceControl.connected = true;

			deviceControl.resetDevice();
			String deviceAddress = bluetoothInfo.getAddress();
			Thread connectThread = new BtConnectThread(this, deviceAddress, listener);
			connectThread.start();
		}

	}
}
