/*
 * Callback for the result of loading a MAC working key: success, or an error code and message.
 */
package com.melnonex.control;

public interface MacKeyLoadListener {
    void onError(int errorCode, String message);
    
    void onSuccess();

}
