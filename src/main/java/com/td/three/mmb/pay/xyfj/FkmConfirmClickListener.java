/*
 * Confirm button for a SweetAlertDialog: closes it with its animation, then hands the text
 * captured at construction to the activity's getScanCode.
 */
package com.td.three.mmb.pay.xyfj;

import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

/**
 * FKM确认点击监听
 */
class FkmConfirmClickListener implements SweetAlertDialog.OnSweetClickListener {
    final FKMActivity activity;
    /**
     * Fixed when the listener is built, so each dialog passes its own value.
     */
    final String text;

    FkmConfirmClickListener(FKMActivity activity, String text) {
        this.activity = activity;
        this.text = text;
    }

    @Override
    public void onClick(SweetAlertDialog sweetAlertDialog) {
        sweetAlertDialog.dismissWithAnimation();
        activity.getScanCode(text);
    }
}
