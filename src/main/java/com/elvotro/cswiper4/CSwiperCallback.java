/*
 * Lists the events a card-reader controller reports to the app: card data from a swipe or IC read,
 * decode and general errors, card and reader state, connection, headset plugging, recording and
 * APDU responses.
 */
package com.elvotro.cswiper4;

public abstract interface CSwiperCallback {
	public abstract void onCardDataReceived(String formatID, String ksn,
			String encTracks, int track1Length, int track2Length,
			int track3Length, String randomNumber, String maskedPAN, String pan,
			String expiryDate, String cardHolderName,String mac, int cardType,
			byte[] cardSeriNo, byte[] ic55Data);

	public abstract void onDecodeError(DecodeResult result);

	public abstract void onErrorMessage(int code, String message);

	public abstract void onCardInserted();

	public abstract void onCardRemoved();

	public abstract void onReaderReady();

	public abstract void onReaderError();
	
	public abstract void onConnected();
	public abstract void onDisconnected();
	
	public abstract void onHeadsetPlugged();
	/**
	 * The headset receivers in this package report a plug only when the headset also has a
	 * microphone.
	 */
	public abstract void onHeadsetUnplugged();
	
	public abstract void onRecordingStarted();
	public abstract void onRecordingStopped();
	
	public abstract void onApduResponse(int sw1sw2, byte[] apduData, byte[] tlvResponse);
}
