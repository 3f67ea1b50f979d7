/*
 * Dismisses the dialog and opens BluetoothBindActivity with the ACTION_BOUND action extra, reached
 * through the fragment of a MainFragment.CashFragmentClickListener.
 */
package com.td.three.mmb.pay.fragment;

import android.content.Intent;

import com.td.three.mmb.pay.swing.BluetoothBindActivity;
import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

/** 终端绑定 → 去绑定：BluetoothBindActivity */
class BluetoothBindMainClickListener implements SweetAlertDialog.OnSweetClickListener {
    final MainFragment.CashFragmentClickListener outerHolder;

    BluetoothBindMainClickListener(MainFragment.CashFragmentClickListener outerHolder) {
        this.outerHolder = outerHolder;
    }

    @Override
    public void onClick(SweetAlertDialog sweetAlertDialog) {
        sweetAlertDialog.dismissWithAnimation();
        // Unlike the similar listeners, this intent is built from the fragment's context field
        // instead of getActivity(), so that field must be set when the button is pressed.
        Intent toAccountBinding = new Intent(outerHolder.fragment.context, BluetoothBindActivity.class);
        toAccountBinding.putExtra("action", BluetoothBindActivity.ACTION_BOUND);
        outerHolder.fragment.startActivity(toAccountBinding);
    }
}
