/*
 * Callback for the result of loading a master key: success, or an error code and message.
 */
package com.melnonex.control;

public interface MasterKeyLoadListener {

    void onLoadMasterKeySucc();
    void onError(int errorCode, String message);

}
