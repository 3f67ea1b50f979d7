/*
 * Dialog button that closes the SweetAlertDialog, opens XYFJActivity and finishes FKMActivity, so
 * going back from the new screen does not return here.
 */
package com.td.three.mmb.pay.xyfj;

import android.content.Intent;

import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

/**
 * 跳转XYFJ监听器
 */
class FkmToXyfjListener implements SweetAlertDialog.OnSweetClickListener {
    final FKMActivity activity;

    FkmToXyfjListener(FKMActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(SweetAlertDialog sweetAlertDialog) {
        sweetAlertDialog.dismissWithAnimation();
        activity.startActivity(new Intent(activity, XYFJActivity.class));
        activity.finish();
    }
}
