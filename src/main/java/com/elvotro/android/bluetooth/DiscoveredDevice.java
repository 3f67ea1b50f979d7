package com.elvotro.android.bluetooth;

/**
 * A Bluetooth device found by a scan.
 */
public class DiscoveredDevice {
    private String name;
    private String address;

    public void setNameAndAddress(String name, String address) {
        this.name = name;
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }
}
