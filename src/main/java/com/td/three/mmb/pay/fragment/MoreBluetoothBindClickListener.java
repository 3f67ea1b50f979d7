/*
 * Dialog button listener for MoreFragment that dismisses the dialog with animation and opens
 * BluetoothBindActivity, passing ACTION_BOUND as the action extra.
 */
package com.td.three.mmb.pay.fragment;

import android.content.Intent;

import com.td.three.mmb.pay.swing.BluetoothBindActivity;
import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

class MoreBluetoothBindClickListener implements SweetAlertDialog.OnSweetClickListener {
    final MoreFragment fragment;

    MoreBluetoothBindClickListener(MoreFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(SweetAlertDialog sweetAlertDialog) {
        sweetAlertDialog.dismissWithAnimation();
        // The intent's context comes from getActivity(), so the fragment must still be attached
        // when the button is tapped.
        Intent toAccountBinding = new Intent(fragment.getActivity(), BluetoothBindActivity.class);
        toAccountBinding.putExtra("action", BluetoothBindActivity.ACTION_BOUND);
        fragment.startActivity(toAccountBinding);
    }

}
