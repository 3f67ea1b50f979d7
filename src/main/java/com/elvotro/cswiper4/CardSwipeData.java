/*
 * Holds the results of one card read: identifiers, encrypted track data and track lengths, card
 * details, and optional byte arrays for IC, APDU, response and extra data. Every field is public,
 * so the getters and setters are optional, and nothing validates what is stored.
 */
package com.elvotro.cswiper4;

public class CardSwipeData {
	public String getFormatId() {
		return formatId;
	}

	public void setFormatId(String formatId) {
		this.formatId = formatId;
	}

	/**
	 * Keeps the caller's array itself, so later changes to that array show through
	 * getCardSerialNo. The other byte-array setters behave the same way.
	 */
	public void setCardSerialNo(byte[] cardSerialNo) {
		this.cardSerialNo = cardSerialNo;
	}

	public void setTrack1Length(int track1Length) {
		this.track1Length = track1Length;
	}

	public String getKsn() {
		return ksn;
	}

	public void setTrack2Length(int track2Length) {
		this.track2Length = track2Length;
	}

	public void setKsn(String ksn) {
		this.ksn = ksn;
	}

	public void setIc55Data(byte[] ic55Data) {
		this.ic55Data = ic55Data;
	}

	public String getEncTracks() {
		return encTracks;
	}

	public void setTrack3Length(int track3Length) {
		this.track3Length = track3Length;
	}

	public void setEncTracks(String encTracks) {
		this.encTracks = encTracks;
	}

	public void setApduData(byte[] apduData) {
		this.apduData = apduData;
	}

	public byte[] getCardSerialNo() {
		return cardSerialNo;
	}

	public void setRandomNumber(String randomNumber) {
		this.randomNumber = randomNumber;
	}

	public void setExtraData(byte[] extraData) {
		this.extraData = extraData;
	}

	public byte[] getIc55Data() {
		return ic55Data;
	}

	public void setMaskedPan(String maskedPan) {
		this.maskedPan = maskedPan;
	}

	public void setResponseData(byte[] responseData) {
		this.responseData = responseData;
	}

	public byte[] getApduData() {
		return apduData;
	}

	public void setPan(String pan) {
		this.pan = pan;
	}

	public byte[] getExtraData() {
		return extraData;
	}

	public void setExpiryDate(String expiryDate) {
		this.expiryDate = expiryDate;
	}

	public byte[] getResponseData() {
		return responseData;
	}

	public int getTrack1Length() {
		return track1Length;
	}

	public int getTrack2Length() {
		return track2Length;
	}

	public int getTrack3Length() {
		return track3Length;
	}

	public String getRandomNumber() {
		return randomNumber;
	}

	public String getMaskedPan() {
		return maskedPan;
	}

	public String getPan() {
		return pan;
	}

	public String getExpiryDate() {
		return expiryDate;
	}

	public String formatId;
	public String ksn;
	public String encTracks;
	public int track1Length;
	public int track2Length;
	public int track3Length;
	public String randomNumber;
	public String maskedPan;
	public String pan;
	public String expiryDate;
	/**
	 * cardHolderName has no getter or setter and is reached only through the field.
	 */
	public String cardHolderName;
	/**
	 * The byte arrays and String fields stay null until set, so readers must check for null before
	 * use; the track lengths start at 0.
	 */
	public byte[] cardSerialNo = null;
	public byte[] ic55Data = null;
	public byte[] apduData = null;
	public byte[] responseData = null;
	public byte[] extraData = null;
}
