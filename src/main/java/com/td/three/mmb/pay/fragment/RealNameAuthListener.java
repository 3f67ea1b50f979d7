/*
 * Click listener for a SweetAlertDialog button that dismisses the dialog with animation and then
 * opens RealNameAuthenticationActivity, using the fragment's host activity as the Intent context.
 */
package com.td.three.mmb.pay.fragment;

import android.content.Intent;

import com.td.three.mmb.pay.view.RealNameAuthenticationActivity;
import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

class RealNameAuthListener implements SweetAlertDialog.OnSweetClickListener {

    final MainFragment fragment;

    RealNameAuthListener(MainFragment mainFragment) {
        fragment = mainFragment;
    }

    @Override
    public void onClick(SweetAlertDialog sDialog) {
        sDialog.dismissWithAnimation();
        Intent intent = new Intent(fragment.getActivity(),
                RealNameAuthenticationActivity.class);

        fragment.startActivity(intent);
    }
}
