/*
 * Collects each step's result. Every member except startResult is created up front, so startResult
 * is the only one that can be null.
 */
package com.renlario.minipos.pub;

/**
 * Result of a whole EMV flow (PosCommands.executeEmv*): each step's result and the overall success.
 */
public class EmvFlowResult extends BaseMessage {
    public boolean success;
    public StartEmvResult2 startResult;
    public HeadsetReceiver track = new HeadsetReceiver();
    public CryptoUtil emvData = new CryptoUtil();
    public PinResult pinResult = new PinResult();
}
