/*
 * Confirm button shown after a payment. It closes the dialog, then either prints a receipt for the
 * stored order number or returns to TabMainActivity, depending on mode.
 */
package com.td.three.mmb.pay.xyfj;

import android.content.Intent;

import com.td.three.mmb.pay.view.TabMainActivity;
import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

/**
 * FKM确定点击监听：打印小票或返回主页
 */
class FkmRetryClickListener implements SweetAlertDialog.OnSweetClickListener {
    final FKMActivity activity;
    final int mode;
    final String orderNo;

    FkmRetryClickListener(FKMActivity activity, int mode, String orderNo) {
        this.activity = activity;
        this.mode = mode;
        this.orderNo = orderNo;
    }

    @Override
    public void onClick(SweetAlertDialog sweetAlertDialog) {
        sweetAlertDialog.dismissWithAnimation();
        // mode 1 prints; every other value, 0 included, navigates to the main tab screen.
        if (mode == 1) {
            ReceiptPrinting.ReceiptPrinter receiptPrinter = new ReceiptPrinting.DefaultReceiptPrinter();
            // PayType "1" is passed on, so a "000000" reply makes ReceiptPrintResponseHandler post
            // what 2 with the response map to the activity's handler.
            receiptPrinter.print("1", activity.context, activity.handler, orderNo);
        } else {
            Intent intent2 = new Intent(activity, TabMainActivity.class);
            // FLAG_ACTIVITY_CLEAR_TOP closes the activities above an existing TabMainActivity in
            // the task instead of stacking another copy on top.
            intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent2);
        }
    }
}
