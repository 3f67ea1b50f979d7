/*
 * Closes whichever dialog the click came from, whatever button index arrives in which, so one
 * instance can serve every button.
 */
package com.td.three.mmb.pay.xyfj;

import android.content.DialogInterface;

/**
 * 简单弹窗关闭点击监听
 */
class FkmDialogDismissListener implements DialogInterface.OnClickListener {
    final FKMActivity activity;

    FkmDialogDismissListener(FKMActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
