/*
 * Receives the password once PwdEditLayout has collected six digits.
 */
package com.calmeza.paysafeinputlib;

public interface PwdCompleteListener {
    public void onComplete(String password);
}
