/*
 * Every result class here extends this, so callers can check commResult the same way on any
 * result.
 */
package com.renlario.minipos.pub;

/**
 * Common part of every command result: how the exchange with the reader went. It starts as
 * OTHERERR, so a result the command never filled reads as failed.
 */
public class BaseMessage {
    public BluetoothCommEnum.BLUETOOTHCOMMRET commResult = BluetoothCommEnum.BLUETOOTHCOMMRET.OTHERERR;
}
