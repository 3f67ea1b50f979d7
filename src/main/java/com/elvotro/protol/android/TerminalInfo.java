/*
 * Plain bean that collects the fields of one reply by name, with no parsing or checks of its own.
 * Arrays are stored and returned as the same objects, so changing a returned array changes this
 * object too. Several fields have a setter but no getter, and getKsn and getRandomNumber read
 * fields whose names differ from their own, so match each pair by field rather than by name. The
 * single-byte counts are signed Java bytes: a length of 0x90 (144) reads back as -112 unless
 * masked with & 0xFF.
 */
package com.elvotro.protol.android;

/**
 * Fields read from one card or terminal reply before they go into a CommandResponse.
 */
public class TerminalInfo {
    private byte result;
    /**
     * This single-byte count and the ones after it, through validDataLength, have setters only;
     * none of them can be read back.
     */
    private byte trackLength;
    private byte panLength;
    private byte sequenceLength;
    private byte icSequenceLength;
    private byte offlineResult;
    private byte tradeMode;
    /**
     * Shared by setSlot and setCardType, so whichever runs last decides what getCardType returns.
     * Example: setSlot(3) followed by setCardType(1) reads back as 1.
     */
    private byte cardType;
    private byte ackResult;
    private byte cardNoLength;
    private byte ksnLength;
    private byte randomLength;
    private byte scriptResultLength;
    private byte trackDataLength;
    private byte validDataLength;
    private byte writeBackResult;
    /**
     * The terminal type and the lengths below are ints, so they hold counts above 127 without the
     * sign problem of the byte fields above.
     */
    private int terminalType;
    private int track3Length;
    private int icDataLength;
    private int ic55Length;
    /**
     * The four key flags stay false until a reply sets them.
     */
    private boolean macKeyLoaded;
    private boolean masterKeyLoaded;
    private boolean pinKeyLoaded;
    private boolean trackKeyLoaded;
    private byte[] rawData;
    /**
     * flags and controlFlags are separate arrays, each with its own getter and setter.
     */
    private byte[] flags;
    private byte[] trackData;
    /**
     * trackLengths and originalTrackLengths are independent, so setting one leaves the other
     * unchanged.
     */
    private byte[] trackLengths;
    private byte[] originalTrackLengths;
    private byte[] expiryDate;
    /**
     * cardNumber, pan, cardNo and panData are four separate slots with their own setters. getPan
     * reads only pan, and panData has no getter.
     */
    private byte[] cardNumber;
    private byte[] pan;
    /**
     * sequenceNumber is separate from icSequenceNumber; the latter can only be set.
     */
    private byte[] sequenceNumber;
    private byte[] mac;
    /**
     * icData and ic55Data are separate arrays. Their int lengths, icDataLength and ic55Length, can
     * only be set, so nothing here ties a length to its array.
     */
    private byte[] icData;
    private byte[] track3Data;
    private byte[] cvm;
    private byte[] balance;
    /**
     * random (setRandom/getRandom) and randomData (setRandomData/getRandomNumber) are separate
     * fields. A value stored with setRandom never comes back from getRandomNumber.
     */
    private byte[] random;
    /**
     * Preferred source for getKsn. It is written by setPsamNumber and has no getter of its own.
     */
    private byte[] psamNumber;
    /**
     * terminalNumber and terminalNo are independent fields, each with its own getter.
     */
    private byte[] terminalNumber;
    private byte[] typeData;
    private byte[] versionNumber;
    private byte[] versionDate;
    private byte[] bluetoothName;
    private byte[] bluetoothVersion;
    private byte[] bluetoothMac;
    private byte[] psamCardId;
    private byte[] extendedRandom;
    private byte[] cardSerialNo;
    private byte[] controlFlags;
    private byte[] encTrackData;
    private byte[] encTrackLengths;
    private byte[] firmwareDate;
    private byte[] firmwareVersion;
    private byte[] ic55Data;
    private byte[] maskedPan;
    /**
     * psamNo and psamCardId are separate from psamNumber, and getKsn never reads either of them.
     */
    private byte[] psamNo;
    private byte[] responseData;
    private byte[] scriptOutput;
    /**
     * getScriptResultData reads only this field; the two script-result setters write scriptResult
     * instead.
     */
    private byte[] scriptResultData;
    private byte[] terminalNo;
    private byte[] cardNo;
    private byte[] finishData;
    /**
     * Fallback for getKsn, used only when psamNumber is null.
     */
    private byte[] ksnData;
    private byte[] panData;
    private byte[] randomData;
    /**
     * Written by both setScriptResult and setScriptResultWithLength, so whether a length byte
     * leads the array depends on which setter ran last. There is no getter for it.
     */
    private byte[] scriptResult;
    /**
     * validData can only be set and is a separate field from validDate below.
     */
    private byte[] validData;
    /**
     * validDate is kept apart from expiryDate; each has its own getter and setter.
     */
    private byte[] validDate;
    private byte[] icSequenceNumber;
    /**
     * Set-only: nothing in this class reads the trade type back.
     */
    private TradeType tradeType;

    public byte getResult() {
        return result;
    }

    public void setResult(byte result) {
        this.result = result;
    }

    /**
     * The card reply's slot byte (0 swiped, 1 inserted, 2 fallback, 3 contactless): the card type
     * that getCardType gives, as CSwiperController stores the same byte with setCardType.
     */
    public void setSlot(byte slot) {
        this.cardType = slot;
    }

    public void setTrackLength(byte trackLength) {
        this.trackLength = trackLength;
    }

    public void setPanLength(byte panLength) {
        this.panLength = panLength;
    }

    public void setSequenceLength(byte sequenceLength) {
        this.sequenceLength = sequenceLength;
    }

    public void setIcSequenceLength(byte icSequenceLength) {
        this.icSequenceLength = icSequenceLength;
    }

    public void setOfflineResult(byte offlineResult) {
        this.offlineResult = offlineResult;
    }

    public byte getTradeMode() {
        return tradeMode;
    }

    public void setTradeMode(byte tradeMode) {
        this.tradeMode = tradeMode;
    }

    /**
     * Returns the byte from setSlot or setCardType, whichever ran last. If neither ran it returns
     * 0, the same value as a swiped slot.
     */
    public byte getCardType() {
        return cardType;
    }

    public void setCardType(byte cardType) {
        this.cardType = cardType;
    }

    public byte getAckResult() {
        return ackResult;
    }

    public void setAckResult(byte ackResult) {
        this.ackResult = ackResult;
    }

    public void setCardNoLength(byte cardNoLength) {
        this.cardNoLength = cardNoLength;
    }

    public void setKsnLength(byte ksnLength) {
        this.ksnLength = ksnLength;
    }

    public void setRandomLength(byte randomLength) {
        this.randomLength = randomLength;
    }

    public void setScriptResultLength(byte scriptResultLength) {
        this.scriptResultLength = scriptResultLength;
    }

    public void setTrackDataLength(byte trackDataLength) {
        this.trackDataLength = trackDataLength;
    }

    public void setValidDataLength(byte validDataLength) {
        this.validDataLength = validDataLength;
    }

    public byte getWriteBackResult() {
        return writeBackResult;
    }

    public void setWriteBackResult(byte writeBackResult) {
        this.writeBackResult = writeBackResult;
    }

    public int getTerminalType() {
        return terminalType;
    }

    public void setTerminalType(int terminalType) {
        this.terminalType = terminalType;
    }

    public void setTrack3Length(int track3Length) {
        this.track3Length = track3Length;
    }

    public void setIcDataLength(int icDataLength) {
        this.icDataLength = icDataLength;
    }

    public void setIc55Length(int ic55Length) {
        this.ic55Length = ic55Length;
    }

    public boolean isMacKeyLoaded() {
        return macKeyLoaded;
    }

    public void setMacKeyLoaded(boolean macKeyLoaded) {
        this.macKeyLoaded = macKeyLoaded;
    }

    public boolean isMasterKeyLoaded() {
        return masterKeyLoaded;
    }

    public void setMasterKeyLoaded(boolean masterKeyLoaded) {
        this.masterKeyLoaded = masterKeyLoaded;
    }

    public boolean isPinKeyLoaded() {
        return pinKeyLoaded;
    }

    public void setPinKeyLoaded(boolean pinKeyLoaded) {
        this.pinKeyLoaded = pinKeyLoaded;
    }

    public boolean isTrackKeyLoaded() {
        return trackKeyLoaded;
    }

    public void setTrackKeyLoaded(boolean trackKeyLoaded) {
        this.trackKeyLoaded = trackKeyLoaded;
    }

    public void setRawData(byte[] rawData) {
        this.rawData = rawData;
    }

    public byte[] getFlags() {
        return flags;
    }

    public void setFlags(byte[] flags) {
        this.flags = flags;
    }

    public byte[] getTrackData() {
        return trackData;
    }

    public void setTrackData(byte[] trackData) {
        this.trackData = trackData;
    }

    public byte[] getTrackLengths() {
        return trackLengths;
    }

    public void setTrackLengths(byte[] trackLengths) {
        this.trackLengths = trackLengths;
    }

    public byte[] getOriginalTrackLengths() {
        return originalTrackLengths;
    }

    public void setOriginalTrackLengths(byte[] originalTrackLengths) {
        this.originalTrackLengths = originalTrackLengths;
    }

    public byte[] getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(byte[] expiryDate) {
        this.expiryDate = expiryDate;
    }

    public byte[] getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(byte[] cardNumber) {
        this.cardNumber = cardNumber;
    }

    public byte[] getPan() {
        return pan;
    }

    public void setPan(byte[] pan) {
        this.pan = pan;
    }

    public byte[] getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(byte[] sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public byte[] getMac() {
        return mac;
    }

    public void setMac(byte[] mac) {
        this.mac = mac;
    }

    public byte[] getIcData() {
        return icData;
    }

    public void setIcData(byte[] icData) {
        this.icData = icData;
    }

    public byte[] getTrack3Data() {
        return track3Data;
    }

    public void setTrack3Data(byte[] track3Data) {
        this.track3Data = track3Data;
    }

    public void setCvm(byte[] cvm) {
        this.cvm = cvm;
    }

    public void setBalance(byte[] balance) {
        this.balance = balance;
    }

    public byte[] getRandom() {
        return random;
    }

    public void setRandom(byte[] random) {
        this.random = random;
    }

    public void setPsamNumber(byte[] psamNumber) {
        this.psamNumber = psamNumber;
    }

    public byte[] getTerminalNumber() {
        return terminalNumber;
    }

    public void setTerminalNumber(byte[] terminalNumber) {
        this.terminalNumber = terminalNumber;
    }

    public byte[] getTypeData() {
        return typeData;
    }

    public void setTypeData(byte[] typeData) {
        this.typeData = typeData;
    }

    public byte[] getVersionNumber() {
        return versionNumber;
    }

    public void setVersionNumber(byte[] versionNumber) {
        this.versionNumber = versionNumber;
    }

    public byte[] getVersionDate() {
        return versionDate;
    }

    public void setVersionDate(byte[] versionDate) {
        this.versionDate = versionDate;
    }

    public byte[] getBluetoothName() {
        return bluetoothName;
    }

    public void setBluetoothName(byte[] bluetoothName) {
        this.bluetoothName = bluetoothName;
    }

    public byte[] getBluetoothVersion() {
        return bluetoothVersion;
    }

    public void setBluetoothVersion(byte[] bluetoothVersion) {
        this.bluetoothVersion = bluetoothVersion;
    }

    public byte[] getBluetoothMac() {
        return bluetoothMac;
    }

    public void setBluetoothMac(byte[] bluetoothMac) {
        this.bluetoothMac = bluetoothMac;
    }

    public byte[] getPsamCardId() {
        return psamCardId;
    }

    public void setPsamCardId(byte[] psamCardId) {
        this.psamCardId = psamCardId;
    }

    public byte[] getExtendedRandom() {
        return extendedRandom;
    }

    public byte[] getCardSerialNo() {
        return cardSerialNo;
    }

    public void setCardSerialNo(byte[] cardSerialNo) {
        this.cardSerialNo = cardSerialNo;
    }

    public byte[] getControlFlags() {
        return controlFlags;
    }

    public void setControlFlags(byte[] controlFlags) {
        this.controlFlags = controlFlags;
    }

    public byte[] getEncTrackData() {
        return encTrackData;
    }

    public byte[] getEncTrackLengths() {
        return encTrackLengths;
    }

    public void setEncTrackLengths(byte[] encTrackLengths) {
        this.encTrackLengths = encTrackLengths;
    }

    public byte[] getFirmwareDate() {
        return firmwareDate;
    }

    public void setFirmwareDate(byte[] firmwareDate) {
        this.firmwareDate = firmwareDate;
    }

    public byte[] getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(byte[] firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public byte[] getIc55Data() {
        return ic55Data;
    }

    public void setIc55Data(byte[] ic55Data) {
        this.ic55Data = ic55Data;
    }

    public byte[] getMaskedPan() {
        return maskedPan;
    }

    public void setMaskedPan(byte[] maskedPan) {
        this.maskedPan = maskedPan;
    }

    public byte[] getPsamNo() {
        return psamNo;
    }

    public void setPsamNo(byte[] psamNo) {
        this.psamNo = psamNo;
    }

    public byte[] getResponseData() {
        return responseData;
    }

    public void setResponseData(byte[] responseData) {
        this.responseData = responseData;
    }

    public byte[] getScriptOutput() {
        return scriptOutput;
    }

    public void setScriptOutput(byte[] scriptOutput) {
        this.scriptOutput = scriptOutput;
    }

    public byte[] getScriptResultData() {
        return scriptResultData;
    }

    public byte[] getTerminalNo() {
        return terminalNo;
    }

    public void setTerminalNo(byte[] terminalNo) {
        this.terminalNo = terminalNo;
    }

    public byte[] getCardNo() {
        return cardNo;
    }

    public void setCardNo(byte[] cardNo) {
        this.cardNo = cardNo;
    }

    public void setFinishData(byte[] finishData) {
        this.finishData = finishData;
    }

    public void setKsnData(byte[] ksnData) {
        this.ksnData = ksnData;
    }

    public void setPanData(byte[] panData) {
        this.panData = panData;
    }

    public void setRandomData(byte[] randomData) {
        this.randomData = randomData;
    }

    public void setScriptResult(byte[] scriptResult) {
        this.scriptResult = scriptResult;
    }

    public void setValidData(byte[] validData) {
        this.validData = validData;
    }

    public byte[] getValidDate() {
        return validDate;
    }

    public void setValidDate(byte[] validDate) {
        this.validDate = validDate;
    }

    public void setIcSequenceNumber(byte[] icSequenceNumber) {
        this.icSequenceNumber = icSequenceNumber;
    }

    public void setTradeType(TradeType tradeType) {
        this.tradeType = tradeType;
    }

    /** The KSN of a card read is the PSAM number the reader sends with it. */
    public byte[] getKsn() {
        // A non-null psamNumber wins even when ksnData is also set. When psamNumber is null the
        // result is ksnData, which may itself be null. Example: after setPsamNumber(p) and
        // setKsnData(k) this returns p; after only setKsnData(k) it returns k.
        return psamNumber != null ? psamNumber : ksnData;
    }

    public byte[] getRandomNumber() {
        // Reads randomData, the field set by setRandomData, not random.
        return randomData;
    }

    /** Script result given with its length byte in front. */
    public void setScriptResultWithLength(byte[] data) {
        // Stores the array as given, with the length byte still at index 0, in the same field
        // setScriptResult writes. Nothing strips the length byte, so anyone reading it must
        // account for that leading byte.
        this.scriptResult = data;
    }
}
