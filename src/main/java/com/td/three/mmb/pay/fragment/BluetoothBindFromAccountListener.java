/*
 * Dialog button listener used from MainFragment.CashFragmentClickListener; it dismisses the
 * dialog, then opens BluetoothBindActivity in ACTION_BOUND mode through the listener's fragment.
 */
package com.td.three.mmb.pay.fragment;

import android.content.Intent;

import com.td.three.mmb.pay.swing.BluetoothBindActivity;
import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

/** 去绑定：BluetoothBindActivity */
class BluetoothBindFromAccountListener implements SweetAlertDialog.OnSweetClickListener {
    /**
     * Enclosing click listener; only its fragment field is used, to get the activity and start the
     * bind screen.
     */
    final MainFragment.CashFragmentClickListener outerHolder;

    BluetoothBindFromAccountListener(MainFragment.CashFragmentClickListener outerHolder) {
        this.outerHolder = outerHolder;
    }

    @Override
    public void onClick(SweetAlertDialog sweetAlertDialog) {
        sweetAlertDialog.dismissWithAnimation();
        Intent toBluetoothBindActivity = new Intent(outerHolder.fragment.getActivity(), BluetoothBindActivity.class);
        toBluetoothBindActivity.putExtra("action", BluetoothBindActivity.ACTION_BOUND);
        outerHolder.fragment.startActivity(toBluetoothBindActivity);
    }
}
