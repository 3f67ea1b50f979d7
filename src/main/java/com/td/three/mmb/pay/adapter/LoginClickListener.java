/*
 * Sends the user from the pager's activity to LoginActivity when the dialog is confirmed, then
 * dismisses the dialog and finishes that activity so it leaves the back stack.
 */
package com.td.three.mmb.pay.adapter;

import android.content.Intent;

import com.td.three.mmb.pay.view.LoginActivity;
import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

class LoginClickListener implements SweetAlertDialog.OnSweetClickListener {
    final ViewPagerAdapter pager;

    LoginClickListener(ViewPagerAdapter adapter) {
        this.pager = adapter;
    }

    @Override
    public void onClick(SweetAlertDialog dialog) {
        Intent intent = new Intent(this.pager.activity, LoginActivity.class);
        pager.activity.startActivity(intent);
        dialog.dismissWithAnimation();
        pager.activity.finish();
    }
}
