/*
 * Handles clicks on the popup's back view by calling callBackPayBackKey on the owner's
 * payResultListener, which must be set before the click.
 */
package com.calmeza.paysafeinputlib;

import android.view.View;

final class BackClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View v) {
        owner.payResultListener.callBackPayBackKey();
    }

    final PayPasswordPopup owner;

    BackClickListener(PayPasswordPopup owner) {
        this.owner = owner;
    }
}
