/*
 * Reacts to a PopupWindow closing only by printing a fixed line to standard output, leaving the
 * activity unchanged.
 */
package com.td.three.mmb.pay.xyfj;

import android.widget.PopupWindow;

/**
 * 选项窗体消失监听
 */
class FkmPopupDismissListener implements PopupWindow.OnDismissListener {
    final FKMActivity activity;

    FkmPopupDismissListener(FKMActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss() {
        System.out.println("popWindow消失");
    }
}
