/*
 * Confirm-button listener that sends the user back to TabMainActivity.
 */
package com.td.three.mmb.pay.swing;

import android.content.Intent;

import com.td.three.mmb.pay.view.TabMainActivity;
import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

class SwingLDCardActivity$38 implements SweetAlertDialog.OnSweetClickListener {
    final SwingLDCardActivity activity;

    SwingLDCardActivity$38(SwingLDCardActivity activity) {
        this.activity = activity;
    }

    public void onClick(SweetAlertDialog dialog) {
        Intent intent = new Intent(this.activity, TabMainActivity.class);
        // 67108864 is Intent.FLAG_ACTIVITY_CLEAR_TOP, so activities above an existing
        // TabMainActivity in the task are cleared. Unlike the $39 listener, this one neither
        // cancels the dialog nor finishes the current activity.
        intent.setFlags(67108864);
        this.activity.startActivity(intent);
    }
}
