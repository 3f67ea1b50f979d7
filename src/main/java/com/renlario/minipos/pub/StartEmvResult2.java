/*
 * A plain holder: exec is null and onlinePinInput is false until a reply fills them.
 */
package com.renlario.minipos.pub;

/**
 * Outcome of starting the EMV flow (command 23) and whether the reader asks for an online PIN.
 */
public class StartEmvResult2 extends BaseMessage {
    public BluetoothCommEnum.STARTEMVRESULT exec;
    public boolean onlinePinInput;
}
