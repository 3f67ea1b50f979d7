/*
 * Dialog button listener held by MainFragment.CashFragmentClickListener; it dismisses the dialog
 * with animation, then starts QRCodePayActivity from the enclosing fragment.
 */
package com.td.three.mmb.pay.fragment;

import android.content.Intent;

import com.td.three.mmb.pay.view.activity.QRCodePayActivity;
import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

/** 二维码支付点击 → 启动 QRCodePayActivity */
class QRCodePayClickListener implements SweetAlertDialog.OnSweetClickListener {
    final MainFragment.CashFragmentClickListener outerHolder;

    QRCodePayClickListener(MainFragment.CashFragmentClickListener outerHolder) {
        this.outerHolder = outerHolder;
    }

    @Override
    public void onClick(SweetAlertDialog sweetAlertDialog) {
        sweetAlertDialog.dismissWithAnimation();
        // No extras are passed, and getActivity() must be non-null, so the fragment has to be
        // attached when the button is tapped.
        Intent toQRCodePayActivity = new Intent(outerHolder.fragment.getActivity(), QRCodePayActivity.class);
        outerHolder.fragment.startActivity(toQRCodePayActivity);
    }
}
