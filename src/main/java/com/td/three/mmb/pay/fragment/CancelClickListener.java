/*
 * Dialog button listener for MoreFragment that only cancels the dialog; cancel() also fires any
 * cancel listener, unlike a plain dismiss.
 */
package com.td.three.mmb.pay.fragment;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {
    final MoreFragment fragment;

    CancelClickListener(MoreFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int id) {
        dialog.cancel();
    }
}
