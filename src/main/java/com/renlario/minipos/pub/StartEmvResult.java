/*
 * Result message for starting EMV: a started flag and the result enum value.
 */
package com.renlario.minipos.pub;

public class StartEmvResult extends BaseMessage {
        public boolean emvStarted;
        public BluetoothCommEnum.STARTEMVRESULT result;

}
