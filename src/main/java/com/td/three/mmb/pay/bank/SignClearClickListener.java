/*
 * Clears the drawn signature from the activity's signature view when tapped.
 */
package com.td.three.mmb.pay.bank;

import android.view.View;

class SignClearClickListener implements View.OnClickListener {
    final UploadSignActivity activity;

    SignClearClickListener(final UploadSignActivity uploadSignActivity) {
        this.activity = uploadSignActivity;
    }

    public void onClick(View view) {
        this.activity.signView.clearSign();
    }
}
