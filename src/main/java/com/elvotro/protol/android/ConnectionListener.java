/*
 * Adapts the audio swiper's CSwiperCallback to the app-facing ReaderCallback of a BluetoothReader.
 * Each event either calls one callback method or only writes to the reader's logger; card data and
 * APDU replies are logged and not passed on. The callback is looked up through
 * reader.getCallback() on every event, so it follows whatever callback the reader holds at that
 * moment. The reader must hold a callback before any forwarded event arrives.
 */
package com.elvotro.protol.android;

import com.elvotro.cswiper4.CSwiperCallback;
import com.elvotro.cswiper4.DecodeResult;

/**
 * Events of the audio swiper while BluetoothReader runs in audio mode, passed on to the reader's
 * callback.
 */
public class ConnectionListener implements CSwiperCallback {
    private final BluetoothReader reader;

    public ConnectionListener(BluetoothReader reader) {
        this.reader = reader;
    }

    private ReaderCallback callback() {
        return reader.getCallback();
    }

    @Override
    public void onCardDataReceived(String formatID, String ksn, String encTracks, int track1Length,
            int track2Length, int track3Length, String randomNumber, String maskedPAN, String pan,
            String expiryDate, String cardHolderName, String mac, int cardType, byte[] cardSeriNo,
            byte[] ic55Data) {
        // Only the masked PAN reaches the log; every other argument is dropped here.
        reader.logger.debug("card data received: " + maskedPAN);
    }

    @Override
    public void onDecodeError(DecodeResult result) {
        // Decode errors carry code -1 and use the DecodeResult constant name as the message.
        callback().onError(-1, result.name());
    }

    @Override
    public void onErrorMessage(int code, String msg) {
        callback().onError(code, msg);
    }

    @Override
    public void onCardInserted() {
        callback().onICWaitingOper();
    }

    @Override
    public void onCardRemoved() {
        // Card removal always reports code 0 with a fixed message.
        callback().onRemoveCard(0, "卡已移除");
    }

    @Override
    public void onReaderReady() {
        callback().onWaitingOper();
    }

    @Override
    public void onReaderError() {
        callback().onError(-1, "刷卡器错误");
    }

    @Override
    public void onConnected() {
        reader.logger.debug("audio reader connected");
    }

    @Override
    public void onDisconnected() {
        reader.logger.debug("audio reader disconnected");
    }

    @Override
    public void onHeadsetPlugged() {
        reader.logger.debug("headset plugged");
    }

    @Override
    public void onHeadsetUnplugged() {
        callback().onError(-1, "刷卡器已拔出");
    }

    @Override
    public void onRecordingStarted() {
        // The start of recording is the point at which the app is told the reader is waiting for a
        // card.
        callback().onWaitingcard();
    }

    @Override
    public void onRecordingStopped() {
        reader.logger.debug("recording stopped");
    }

    @Override
    public void onApduResponse(int sw1sw2, byte[] apduData, byte[] tlvResponse) {
        reader.logger.debug("apdu response " + Integer.toHexString(sw1sw2));
    }
}
