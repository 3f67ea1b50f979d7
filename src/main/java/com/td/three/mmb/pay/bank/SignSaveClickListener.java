/*
 * Captures the signature view as a bitmap and stores it in signBitmap. It stores the result of
 * BitmapUtil.Bitmap2String in signPath, then calls submitSign, so both are set before submission.
 */
package com.td.three.mmb.pay.bank;

import android.view.View;

import com.td.three.mmb.pay.utils.BitmapUtil;

class SignSaveClickListener implements View.OnClickListener {
    final UploadSignActivity activity;

    SignSaveClickListener(final UploadSignActivity uploadSignActivity) {
        this.activity = uploadSignActivity;
    }

    public void onClick(View view) {
        this.activity.signBitmap = this.activity.signView.getBitmap();
        this.activity.signPath = BitmapUtil.Bitmap2String(this.activity.signBitmap);
        this.activity.submitSign();
    }
}
