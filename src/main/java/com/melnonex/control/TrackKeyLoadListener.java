/*
 * Callback for the result of loading a track working key: success, or an error code and message.
 */
package com.melnonex.control;

public interface TrackKeyLoadListener {
    void onError(int errorCode, String message);
    
    void onSuccess();

}
