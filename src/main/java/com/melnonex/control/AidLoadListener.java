/*
 * Callback for the result of an AID download: onSuccess when the reader accepts it, otherwise
 * onError with a code and message.
 */
package com.melnonex.control;

public interface AidLoadListener {
    void onError(int errorCode, String message);
    
    void onSuccess();

}
