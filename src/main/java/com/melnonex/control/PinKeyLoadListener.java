/*
 * Callback for the result of loading a PIN working key: success, or an error code and message.
 */
package com.melnonex.control;

public interface PinKeyLoadListener {

    void onLoadPinKeySucc();
    void onError(int errorCode, String message);

}
