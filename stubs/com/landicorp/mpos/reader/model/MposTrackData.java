// Stand-in for the Landi mPOS SDK (outside code): track data read from a card.
package com.landicorp.mpos.reader.model;

public class MposTrackData {
	public String pan;
	public String track2;
	public String track3;
	public String expireData;
}
