/*
 * Immutable parameter object: the address is fixed at construction, and getConnectType always
 * returns the same type string.
 */
package com.newland.mtypex.bluetooth;

import com.newland.mtype.conn.DeviceConnParams;

/**
 * Bluetooth (V100 protocol) link parameters: the reader's Bluetooth address.
 */
public class BlueToothV100ConnParams implements DeviceConnParams {
	private final String btAddr;

	public BlueToothV100ConnParams(String btAddr) {
		this.btAddr = btAddr;
	}

	public String getBtAddr() {
		return btAddr;
	}

	@Override
	public String getConnectType() {
		return "BLUETOOTH_V100";
	}
}
