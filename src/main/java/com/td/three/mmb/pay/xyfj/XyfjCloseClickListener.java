/*
 * Dialog button that only closes the SweetAlertDialog with its animation; nothing on XYFJActivity
 * is called, so the screen keeps its state.
 */
package com.td.three.mmb.pay.xyfj;

import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

/**
 * Xyfj关闭点击监听
 */
class XyfjCloseClickListener implements SweetAlertDialog.OnSweetClickListener {
    final XYFJActivity activity;

    XyfjCloseClickListener(XYFJActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(SweetAlertDialog sweetAlertDialog) {
        sweetAlertDialog.dismissWithAnimation();
    }
}
