/*
 * Terminal status result: POS status enum, message text, serial number and version string.
 */
package com.renlario.minipos.pub;

public class TerminalSnResult extends BaseMessage {

        public BluetoothCommEnum.POSSTATUS posStatus;
        public String message, serialNumber, version;

}
