/*
 * Confirm listener on the device-mismatch dialog. It dismisses the dialog, opens GetDeviceInfo
 * with the action "rechoose" so another reader can be chosen, then finishes this activity.
 */
package com.td.three.mmb.pay.swing;

import android.content.Intent;

import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

class SwingLDCardActivity$33$1 implements SweetAlertDialog.OnSweetClickListener {
    final SwingLDCardActivity$33 parent;

    SwingLDCardActivity$33$1(SwingLDCardActivity$33 parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(SweetAlertDialog sweetAlertDialog) {
        sweetAlertDialog.dismissWithAnimation();
        Intent i = new Intent(this.parent.activity, GetDeviceInfo.class);
        i.setAction("rechoose");
        this.parent.activity.startActivity(i);
        this.parent.activity.finish();
    }
}
