/*
 * Cancel-button listener: depending on SDK_FLAG it stops the matching reader and then closes the
 * activity. With "05" it cancels deviceApi and drops the progress dialog, with "04" it calls h()
 * on controller, with "06" it disconnects the static JHL controller, and with "07" it sets
 * dialogTag and cancels the trade.
 */
package com.td.three.mmb.pay.swing;

import android.view.View;

import com.td.three.mmb.pay.view.common.T;

class SwingLDCardActivity$6 implements View.OnClickListener {
    final SwingLDCardActivity activity;

    SwingLDCardActivity$6(SwingLDCardActivity swingLDCardActivity) {
        this.activity = swingLDCardActivity;
    }

    @Override
    public void onClick(View v) {
        if (this.activity.SDK_FLAG.equals("05")) {
            if (this.activity.deviceApi != null) {
                this.activity.deviceApi.cancel();
            }
            T.ss("取消操作!");
            if (this.activity.progressDialog != null && this.activity.progressDialog.isShowing()) {
                this.activity.progressDialog.dismiss();
                this.activity.progressDialog = null;
            }
            this.activity.finish();
        } else if (this.activity.SDK_FLAG.equals("04")) {
            if (this.activity.controller != null) {
                try {
                    this.activity.controller.h();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            this.activity.finish();
        } else if (this.activity.SDK_FLAG.equals("06")) {
            if (SwingLDCardActivity.mJHLController != null) {
                SwingLDCardActivity.mJHLController.disconnectBT();
            }
            this.activity.finish();
        } else if (this.activity.SDK_FLAG.equals("07")) {
            this.activity.dialogTag = true;
            // The cancel runs on a separate thread, so finish() below does not wait for it.
            new Thread(new SwingLDCardActivity$6$1(this)).start();
        }
        // Runs for every flag, including values not listed above.
        this.activity.finish();
    }
}
