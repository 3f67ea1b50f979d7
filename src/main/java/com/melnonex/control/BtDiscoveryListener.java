package com.melnonex.control;

class BtDiscoveryListener implements com.elvotro.android.c.b {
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
	public void a() {

		DeviceControl.LOG.a("Nomad BtConnectListener discoverComplete 搜索结束");
		// 连接失败
		DeviceControl.LOG.a("BtConnectListener 没发现设备");
		if(deviceControl.connected==false){
			listener.onDeviceNotFind();
		}
	}

	@Override
	public void b() {

		DeviceControl.LOG.a("Nomad BtConnectListener disConnected 蓝牙断开");
		listener.onDisconnected();
	}

	@Override
	public void a(final com.elvotro.android.c.a bluetoothInfo) {
		DeviceControl.LOG.d("发现设备:" + bluetoothInfo.a + " MAC:" + bluetoothInfo.b);

		if (address.equals(bluetoothInfo.a)) {
			DeviceControl.LOG.a("Nomad 匹配对啦！");
			deviceControl.connected = true;

			deviceControl.resetDevice();
			String deviceAddress = bluetoothInfo.b;
			Thread connectThread = new BtConnectThread(this, deviceAddress, listener);
			connectThread.start();
		}

	}
}
