/*
 * Plain holder for the fields of one reply. It has public mutable fields and no logic or checks.
 * Anything not assigned keeps its Java default: zero for bytes and ints, false for the key flags,
 * and null for arrays, enums and lists. Many fields have similar meanings under different names
 * (cardNo, cardNumber, pan and so on), but each is a separate slot, so readers must use the field
 * the parsing side actually wrote.
 */
package com.elvotro.protol.android;

import java.util.List;

/**
 * Result of one reader command: the reply header (status byte, command code, payload, MAC) and
 * the fields parsed from its payload.
 */
public class CommandResponse {
    public byte rawFlag, result, resultCode, status, commandIndex, frameFlag, icResult, dataType,
            dataFlag, declineCode, transResult, commandType;
    public int cardType, terminalType, cardSequenceLength, length, track1Length, track2Length, track3Length;
    public byte[] responseCode, commandCode, frameMac, payload, data, dataBody, rawData, frameType,
            pan, cardNo, cardNumber, cardNoCipher, cardNumberCipher, accountNumber, inputCardNo,
            encCardNo, maskedPan, cardHolderName, cardSerialNo, cardSeqNo, cardSequenceNumber,
            expiryDate, track2, track3, trackData, rawTrackData, encTrackData, encTracks,
            trackCipher, trackLengths, encTrackLengths, plainTrackLengths, rawTrackLengths,
            originalTrackLengths, formatId, icData, ic55Data, cpuData, tagData, scriptResult;
    public byte[] scriptOutput, cvm, cvmResult, dataTag, ecashBalance, pin, pinData, mac, macBytes,
            random, randomNumber, checksum, checkValue, dataEnc, ksn, ksnData, ksnPayload,
            terminalKsn, psamNo, psamNumber, terminalNo, terminalNumber, terminalId, terminalSerial,
            terminalSerialNo, serialNo, terminalVersion, terminalTime, version, versionDate,
            versionNumber, versionInfo, firmwareDate, firmwareVersion, vendor, vendorId, deviceInfo,
            bluetoothMac, bluetoothName, bluetoothVersion, listData, listHeader, parameterData,
            typeData, userAmount, userInput, amount, commandBytes, flags;
    /**
     * These flags default to false, so an unassigned flag cannot be told apart from a key reported
     * as absent.
     */
    public boolean macKeyLoaded, masterKeyLoaded, pinKeyLoaded, trackKeyLoaded, recordOk;
    public IcRecordAttribute recordAttribute;
    public TradeType tradeType;
    /**
     * Both lists are null, not empty, until assigned, so check for null before iterating.
     */
    public List<byte[]> records;
    public List<byte[]> icDetails;
}
