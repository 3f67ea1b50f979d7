/*
 * Confirm button shown after a payment on XYFJActivity. It closes the dialog, then either prints a
 * receipt for the stored order number or returns to TabMainActivity, depending on mode.
 */
package com.td.three.mmb.pay.xyfj;

import android.content.Intent;

import com.td.three.mmb.pay.view.TabMainActivity;
import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

/**
 * Xyfj确定点击监听：打印小票或返回主页
 */
class XyfjRetryClickListener implements SweetAlertDialog.OnSweetClickListener {
    final XYFJActivity activity;
    final int mode;
    final String orderNo;

    XyfjRetryClickListener(XYFJActivity activity, int mode, String orderNo) {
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
            // PayType "0" and activity.activity are passed; on a "000000" reply the activity's
            // handler gets what 2 with the response map.
            receiptPrinter.print("0", activity.activity, activity.handler, orderNo);
        } else {
            Intent intent2 = new Intent(activity, TabMainActivity.class);
            // FLAG_ACTIVITY_CLEAR_TOP closes the activities above an existing TabMainActivity in
            // the task rather than stacking another copy on top.
            intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent2);
        }
    }
}
