package com.td.three.mmb.pay.swing;

import android.content.Intent;

import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

class SwingLDCardActivity$31$1$1 implements SweetAlertDialog.OnSweetClickListener {
    final SwingLDCardActivity$31$1 this$2;

    SwingLDCardActivity$31$1$1(SwingLDCardActivity$31$1 this$2) {
        this.this$2 = this$2;
    }

    /**
     * "Re-select" opens GetDeviceInfo with action "rechoose" and finishes this activity, so going
     * back does not return here.
     */
    @Override
    public void onClick(SweetAlertDialog sweetAlertDialog) {
        sweetAlertDialog.dismissWithAnimation();
        Intent i = new Intent(this.this$2.this$1.activity, GetDeviceInfo.class);
        i.setAction("rechoose");
        this.this$2.this$1.activity.startActivity(i);
        this.this$2.this$1.activity.finish();
    }
}
