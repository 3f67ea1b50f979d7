/*
 * Dialog button listener for MainFragment that dismisses the dialog with animation and then calls
 * fragment.fetchUserInfo() to request the user data again.
 */
package com.td.three.mmb.pay.fragment;

import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

class ReloadClickListener implements SweetAlertDialog.OnSweetClickListener {
    final MainFragment fragment;

    ReloadClickListener(MainFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(SweetAlertDialog sweetAlertDialog) {
        sweetAlertDialog.dismissWithAnimation();
        fragment.fetchUserInfo();
    }
}
