/*
 * Callback for the result of downloading a public key: success, or an error code and message.
 */
package com.melnonex.control;

public interface PubKeyLoadListener {
    void onError(int errorCode, String message);
    
    void onSuccess();

}
