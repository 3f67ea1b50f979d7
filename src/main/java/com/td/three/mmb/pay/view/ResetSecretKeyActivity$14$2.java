/*
 * Confirm handler for the success dialog of what 13. It opens TabMainActivity and then finishes
 * this activity, so the key-reset screen does not stay behind it.
 */
package com.td.three.mmb.pay.view;

import android.content.Intent;

import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

class ResetSecretKeyActivity$14$2 implements SweetAlertDialog.OnSweetClickListener {
    ResetSecretKeyActivity$14$2(ResetSecretKeyActivity$14 parent) {
        this.parent = parent;
    }

    public void onClick(SweetAlertDialog dialog) {
        Intent intent = new Intent();
        intent.setClass(parent.activity, TabMainActivity.class);
        parent.activity.startActivity(intent);
        parent.activity.finish();
    }

    final ResetSecretKeyActivity$14 parent;
}
