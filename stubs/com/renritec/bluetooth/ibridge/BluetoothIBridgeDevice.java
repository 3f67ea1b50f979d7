// Stand-in for the iBridge Bluetooth SDK (outside code): a remote Bluetooth device.
package com.renritec.bluetooth.ibridge;

import android.bluetooth.BluetoothDevice;

public class BluetoothIBridgeDevice {
	public static final int DEVICE_TYPE_CLASSIC = 0;
	public static final int DEVICE_TYPE_BLE = 1;

	/** The platform device, when the platform knows the address. */
	public BluetoothDevice mDevice;
	private final String name;
	private final String address;
	boolean connected;

	BluetoothIBridgeDevice(String name, String address) {
		this.name = name;
		this.address = address;
	}

	/**
	 * The type argument is ignored, the name is null and mDevice stays null here, so connectDevice
	 * can match the simulated reader only by this address.
	 */
	public static BluetoothIBridgeDevice createBluetoothIBridgeDevice(String address, int type) {
		return new BluetoothIBridgeDevice(null, address);
	}

	public String getDeviceName() {
		return name;
	}

	public String getDeviceAddress() {
		return address;
	}

	public boolean isConnected() {
		return connected;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof BluetoothIBridgeDevice && address != null
				&& address.equalsIgnoreCase(((BluetoothIBridgeDevice) o).address);
	}

	@Override
	public int hashCode() {
		return address == null ? 0 : address.toUpperCase().hashCode();
	}
}
