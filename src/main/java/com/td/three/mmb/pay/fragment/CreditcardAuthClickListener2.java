/*
 * Dialog button listener held by a MainFragment.CashFragmentClickListener; it dismisses the dialog
 * with animation and then starts CreditcardAuthenticateActivity from the enclosing fragment.
 */
package com.td.three.mmb.pay.fragment;

import android.content.Intent;

import com.td.three.mmb.pay.view.CreditcardAuthenticateActivity;
import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

/** 去信用卡认证 → CreditcardAuthenticateActivity */
class CreditcardAuthClickListener2 implements SweetAlertDialog.OnSweetClickListener {
    final MainFragment.CashFragmentClickListener outerHolder;

    CreditcardAuthClickListener2(MainFragment.CashFragmentClickListener outerHolder) {
        this.outerHolder = outerHolder;
    }

    @Override
    public void onClick(SweetAlertDialog sweetAlertDialog) {
        sweetAlertDialog.dismissWithAnimation();
        // The fragment must be attached, because the intent's context comes from getActivity(); no
        // extras are passed to the credit card screen.
        Intent toRealNameAuthentication = new Intent(outerHolder.fragment.getActivity(), CreditcardAuthenticateActivity.class);
        outerHolder.fragment.startActivity(toRealNameAuthentication);
    }
}
