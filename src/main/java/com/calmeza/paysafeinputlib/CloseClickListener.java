/*
 * Handles clicks on the popup's close view. Like the back view, it calls callBackPayBackKey on the
 * owner's payResultListener, which is read at click time.
 */
package com.calmeza.paysafeinputlib;

import android.view.View;

final class CloseClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View v) {
        owner.payResultListener.callBackPayBackKey();
    }

    final PayPasswordPopup owner;

    CloseClickListener(PayPasswordPopup owner) {
        this.owner = owner;
    }
}
