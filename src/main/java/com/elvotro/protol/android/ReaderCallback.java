/*
 * ConnectionListener maps audio swiper events onto these methods. ScanCallback reports a lost
 * Bluetooth link through onError with code -1.
 */
package com.elvotro.protol.android;

/**
 * Events of a reader exchange, given to the app while a command runs.
 */
public interface ReaderCallback {
    void onTimeout();

    void onError(int code, String msg);

    void onWaitingcard();

    void onWaitingPin();

    void onWaitingOper();

    void onShowMessage(String msg);

    void onICWaitingOper();

    void onQueryIcRecord(int code, String msg);

    void onUploadOfflineTradeRecord(int code, String msg);

    void onRemoveCard(int code, String msg);

    void onNfcSwipingcard();
}
