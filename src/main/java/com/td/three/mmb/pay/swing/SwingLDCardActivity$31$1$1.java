/*
 * Confirm listener on the device-mismatch dialog. It dismisses the dialog, opens GetDeviceInfo
 * with the action "rechoose" so another reader can be picked, then finishes the current activity
 * so that it does not remain behind the new screen.
 */
package com.td.three.mmb.pay.swing;

import android.content.Intent;

import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

class SwingLDCardActivity$31$1$1 implements SweetAlertDialog.OnSweetClickListener {
    final SwingLDCardActivity$31$1 parent;

    SwingLDCardActivity$31$1$1(SwingLDCardActivity$31$1 parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(SweetAlertDialog sweetAlertDialog) {
        sweetAlertDialog.dismissWithAnimation();
        Intent i = new Intent(this.parent.parent.activity, GetDeviceInfo.class);
        i.setAction("rechoose");
        this.parent.parent.activity.startActivity(i);
        this.parent.parent.activity.finish();
    }
}
