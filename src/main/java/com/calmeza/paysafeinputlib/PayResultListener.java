/*
 * Callbacks for the keypad's confirm key, which passes the password, and for the close or back
 * views.
 */
package com.calmeza.paysafeinputlib;

public interface PayResultListener {
    void callBackPayCompletey(String password);
    void callBackPayBackKey();
}
