/*
 * Confirm-button listener for the disabled-account dialog from AccountInfoResponseHandler;
 * clicking only dismisses the dialog with animation, and onClick does not use the held handler.
 */
package com.td.three.mmb.pay.fragment;

import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

class AccountDisabledDismissListener implements SweetAlertDialog.OnSweetClickListener {
    final AccountInfoResponseHandler handler;

    AccountDisabledDismissListener(AccountInfoResponseHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onClick(SweetAlertDialog sweetAlertDialog) {
        sweetAlertDialog.dismissWithAnimation();
    }
}
