/*
 * Dialog button listener held by MainFragment.CashFragmentClickListener; it dismisses the dialog
 * with animation and then opens RealNameAuthenticationActivity from the enclosing fragment.
 */
package com.td.three.mmb.pay.fragment;

import android.content.Intent;

import com.td.three.mmb.pay.view.RealNameAuthenticationActivity;
import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

/** 去实名认证 → RealNameAuthenticationActivity */
class RealNameAuthClickListener2 implements SweetAlertDialog.OnSweetClickListener {
    final MainFragment.CashFragmentClickListener outerHolder;

    RealNameAuthClickListener2(MainFragment.CashFragmentClickListener outerHolder) {
        this.outerHolder = outerHolder;
    }

    @Override
    public void onClick(SweetAlertDialog sweetAlertDialog) {
        sweetAlertDialog.dismissWithAnimation();
        // The intent carries no extras; because its context is getActivity(), the fragment has to
        // be attached when the button is tapped.
        Intent toRealNameAuthentication = new Intent(outerHolder.fragment.getActivity(), RealNameAuthenticationActivity.class);
        outerHolder.fragment.startActivity(toRealNameAuthentication);
    }
}
