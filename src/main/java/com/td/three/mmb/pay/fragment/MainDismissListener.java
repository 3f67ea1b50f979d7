/*
 * A SweetAlertDialog click listener whose one action is to dismiss the clicked dialog with
 * animation; it stores the given MainFragment.
 */
package com.td.three.mmb.pay.fragment;

import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

class MainDismissListener implements SweetAlertDialog.OnSweetClickListener {

    final MainFragment fragment;

    MainDismissListener(MainFragment mainFragment) {
        fragment = mainFragment;
    }

    @Override
    public void onClick(SweetAlertDialog sDialog) {
        sDialog.dismissWithAnimation();
    }
}
