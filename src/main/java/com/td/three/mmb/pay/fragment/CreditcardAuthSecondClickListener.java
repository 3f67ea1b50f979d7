/*
 * Dismisses the dialog with animation and then opens CreditcardAuthenticateActivity from the
 * fragment of the enclosing MainFragment.CashFragmentClickListener; it behaves the same as
 * CreditcardAuthClickListener2.
 */
package com.td.three.mmb.pay.fragment;

import android.content.Intent;

import com.td.three.mmb.pay.view.CreditcardAuthenticateActivity;
import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

/** 去信用卡认证 → CreditcardAuthenticateActivity */
class CreditcardAuthSecondClickListener implements SweetAlertDialog.OnSweetClickListener {
    final MainFragment.CashFragmentClickListener outerHolder;

    CreditcardAuthSecondClickListener(MainFragment.CashFragmentClickListener outerHolder) {
        this.outerHolder = outerHolder;
    }

    @Override
    public void onClick(SweetAlertDialog sweetAlertDialog) {
        sweetAlertDialog.dismissWithAnimation();
        // The intent carries no extras, and getActivity() must be non-null, so the fragment has to
        // be attached when the button is tapped.
        Intent toRealNameAuthentication = new Intent(outerHolder.fragment.getActivity(), CreditcardAuthenticateActivity.class);
        outerHolder.fragment.startActivity(toRealNameAuthentication);
    }
}
