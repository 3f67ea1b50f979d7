/*
 * Confirm-button listener for the no-device dialog built by AccountInfoResponseHandler; it
 * dismisses the dialog and opens BluetoothBindActivity through the handler's fragment.
 */
package com.td.three.mmb.pay.fragment;

import android.content.Intent;

import com.td.three.mmb.pay.swing.BluetoothBindActivity;
import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

class AccountUnboundBindListener implements SweetAlertDialog.OnSweetClickListener {
    final AccountInfoResponseHandler handler;

    AccountUnboundBindListener(AccountInfoResponseHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onClick(SweetAlertDialog sweetAlertDialog) {
        sweetAlertDialog.dismissWithAnimation();
        Intent toBluetoothBindActivity = new Intent(handler.fragment.getActivity(), BluetoothBindActivity.class);
        // The action extra is set to BluetoothBindActivity.ACTION_BOUND, so the bind screen
        // receives that value.
        toBluetoothBindActivity.putExtra("action", BluetoothBindActivity.ACTION_BOUND);
        handler.fragment.startActivity(toBluetoothBindActivity);
    }
}
