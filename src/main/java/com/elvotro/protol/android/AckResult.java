package com.elvotro.protol.android;

/* class com.elvotro.protol.android.AckResult: encapsulates recv results of a single
	 ack reception attempt. */
public class AckResult {
	byte[] response;
	int state; 
	
	final BluetoothReader owner;
	
	// starts out as a bad ack until one is received
	public AckResult( BluetoothReader owner ) {
		// Defaults to BAD_ACK, so an unfilled result counts as a failed ack.
		this.owner = owner;
		this.state = BluetoothReader.STATE_BAD_ACK;
	}
}
