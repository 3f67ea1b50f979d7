/*
 * Holder of one byte array, which is null until assigned and stored as given.
 */
package com.elvotro.protol.android;

/**
 * Identity of the connected reader.
 */
public class DeviceInfo {
    public byte[] serialNumber;
}
