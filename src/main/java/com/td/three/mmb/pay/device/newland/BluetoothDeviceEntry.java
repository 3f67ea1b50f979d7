/*
 * Holds a found Bluetooth device's display name and address. Each constructed entry also adds
 * itself to one static list shared by all instances, and hasDevice searches that whole list by
 * address, not just the entry it is called on.
 */
package com.td.three.mmb.pay.device.newland;

import java.util.ArrayList;
import java.util.List;

public class BluetoothDeviceEntry {
	public String name = "";
	public String address = "";

	/** Every entry made, that is each device that discovery has found. */
	private static final List<BluetoothDeviceEntry> devices = new ArrayList<BluetoothDeviceEntry>();

	public BluetoothDeviceEntry(String name, String address) {
		this.name = name;
		this.address = address;
		devices.add(this);
	}

	/**
	 * Uses address.equals, so a null argument throws NullPointerException as soon as at least one
	 * entry exists.
	 */
	public boolean hasDevice(String address) {
		for (BluetoothDeviceEntry entry : devices) {
			if (address.equals(entry.address)) {
				return true;
			}
		}
		return false;
	}
}
