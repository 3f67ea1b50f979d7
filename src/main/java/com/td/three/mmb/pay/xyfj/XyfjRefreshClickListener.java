/*
 * Dialog button that closes the SweetAlertDialog with its animation and then calls XYFJActivity's
 * connectDevice to start the device connection.
 */
package com.td.three.mmb.pay.xyfj;

import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

/**
 * Xyfj刷新点击监听
 */
class XyfjRefreshClickListener implements SweetAlertDialog.OnSweetClickListener {
    final XYFJActivity activity;

    XyfjRefreshClickListener(XYFJActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(SweetAlertDialog sweetAlertDialog) {
        sweetAlertDialog.dismissWithAnimation();
        activity.connectDevice();
    }
}
