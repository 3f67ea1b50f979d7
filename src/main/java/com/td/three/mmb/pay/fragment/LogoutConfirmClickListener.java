/*
 * Dialog button listener for MoreFragment that cancels the dialog, then calls
 * fragment.dialServiceHotline(); it clears no session state.
 */
package com.td.three.mmb.pay.fragment;

import android.content.DialogInterface;

class LogoutConfirmClickListener implements DialogInterface.OnClickListener {
    final MoreFragment fragment;

    LogoutConfirmClickListener(MoreFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int id) {
        dialog.cancel();
        fragment.dialServiceHotline();
    }
}
