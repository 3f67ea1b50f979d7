/*
 * Cancel-button listener for the no-device dialog from AccountInfoResponseHandler; it only
 * dismisses with animation, so no bind screen opens.
 */
package com.td.three.mmb.pay.fragment;

import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

class AccountUnboundCancelListener implements SweetAlertDialog.OnSweetClickListener {
    final AccountInfoResponseHandler handler;

    AccountUnboundCancelListener(AccountInfoResponseHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onClick(SweetAlertDialog sweetAlertDialog) {
        sweetAlertDialog.dismissWithAnimation();
    }
}
