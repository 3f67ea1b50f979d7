/*
 * Runs when six digits have been entered: it dismisses the owner's popup, then passes the password
 * to the trade password listener if one is set.
 */
package com.calmeza.paysafeinputlib;

final class PopupCompleteAdapter implements PwdCompleteListener {
    @Override
    public final void onComplete(String password) {
        owner.popupWindow.dismiss();
        if (owner.tradePwdListener != null) {
            owner.tradePwdListener.callBaceTradePwd(password);
        }
    }

    final PayPasswordPopup owner;

    PopupCompleteAdapter(PayPasswordPopup owner) {
        this.owner = owner;
    }
}
