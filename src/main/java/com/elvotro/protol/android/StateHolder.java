/*
 * Pairs a CardReaderProtocol with a status code, starting at its ACK_ERROR, and a byte buffer.
 */
package com.elvotro.protol.android;

public class StateHolder {
	final CardReaderProtocol owner;
	int state;
	byte[] buffer;

	public StateHolder(CardReaderProtocol protocol) {
		this.owner = protocol;
		this.state = owner.ACK_ERROR;
	}

}
