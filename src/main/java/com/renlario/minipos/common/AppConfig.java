package com.renlario.minipos.common;

/**
 * Settings shared by the SDK's layers. The connection type and the frame number were named
 * differently in each layer (core.connectType, util.HEADER_FLAG, util.frameSequence); they are
 * one value each and live here.
 */
public class AppConfig {
    /** 1 = classic Bluetooth (BluetoothService), 2 = BLE (QppConnection). */
    public static int connectionType = 1;
    /** Set by QppConnection when it is created. */
    public static int connectionMode = 0;
    /**
     * Number of the frame in flight: SdkManager advances it per command, MessageFactory writes
     * it after the command bytes and the reader answers with the next number.
     */
    public static byte messageId = 0;
    /** Device names starting with this go over classic Bluetooth, others over BLE. */
    public static String devicePrefix = "XN-BT";
    /** Resends of one update chunk after a timeout before updatePos gives up. */
    public static int resendLimit = 3;
}
