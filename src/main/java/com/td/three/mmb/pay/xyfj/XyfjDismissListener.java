/*
 * Cancel action for a SweetAlertDialog that only closes it with its animation; nothing is called
 * on XYFJActivity, so its state is unchanged.
 */
package com.td.three.mmb.pay.xyfj;

import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

/**
 * 通用取消弹窗点击监听
 */
class XyfjDismissListener implements SweetAlertDialog.OnSweetClickListener {
    final XYFJActivity activity;

    XyfjDismissListener(XYFJActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(SweetAlertDialog sweetAlertDialog) {
        sweetAlertDialog.dismissWithAnimation();
    }
}
