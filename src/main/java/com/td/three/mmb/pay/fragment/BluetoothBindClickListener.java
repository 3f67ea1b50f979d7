/*
 * Dialog button listener for MainFragment that dismisses the dialog and opens
 * BluetoothBindActivity with ACTION_BOUND as its action extra.
 */
package com.td.three.mmb.pay.fragment;

import android.content.Intent;

import com.td.three.mmb.pay.swing.BluetoothBindActivity;
import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

class BluetoothBindClickListener implements SweetAlertDialog.OnSweetClickListener {
    final MainFragment fragment;

    BluetoothBindClickListener(MainFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(SweetAlertDialog sweetAlertDialog) {
        sweetAlertDialog.dismissWithAnimation();
        // The intent's context comes from getActivity(), so the fragment must still be attached
        // when the button is pressed.
        Intent toAccountBinding = new Intent(fragment.getActivity(), BluetoothBindActivity.class);
        toAccountBinding.putExtra("action", BluetoothBindActivity.ACTION_BOUND);
        fragment.startActivity(toAccountBinding);
    }
}
