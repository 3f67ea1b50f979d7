/*
 * Dialog button that closes the SweetAlertDialog with its animation and then calls the activity's
 * refresh, so the dismissal has begun before refresh runs.
 */
package com.td.three.mmb.pay.xyfj;

import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

/**
 * FKM刷新点击监听
 */
class FkmRefreshClickListener implements SweetAlertDialog.OnSweetClickListener {
    final FKMActivity activity;

    FkmRefreshClickListener(FKMActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(SweetAlertDialog sweetAlertDialog) {
        sweetAlertDialog.dismissWithAnimation();
        activity.refresh();
    }
}
