package com.td.three.mmb.pay.swing;

import android.view.View;

import com.td.three.mmb.pay.view.common.T;

/**
 * Cancel button: tears down the reader that matches SDK_FLAG, then closes the activity.
 */
class SwingLDCardActivity$6 implements View.OnClickListener {
    final SwingLDCardActivity this$0;

    SwingLDCardActivity$6(SwingLDCardActivity swingLDCardActivity) {
        this.this$0 = swingLDCardActivity;
    }

    @Override
    public void onClick(View v) {
        // Flag "05" cancels the pending device call and drops the progress dialog reference, so it
        // is not reused.
        if (this.this$0.SDK_FLAG.equals("05")) {
            if (this.this$0.deviceApi != null) {
                this.this$0.deviceApi.cancel();
            }
            T.ss("取消操作!");
            if (this.this$0.progressDialog != null && this.this$0.progressDialog.isShowing()) {
                this.this$0.progressDialog.dismiss();
                this.this$0.progressDialog = null;
            }
            this.this$0.finish();
        } else if (this.this$0.SDK_FLAG.equals("04")) {
            if (this.this$0.controller != null) {
                // Errors from the controller are only logged, so the activity still finishes.
                try {
                    this.this$0.controller.h();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            this.this$0.finish();
        } else if (this.this$0.SDK_FLAG.equals("06")) {
            if (SwingLDCardActivity.mJHLController != null) {
                SwingLDCardActivity.mJHLController.disconnectBT();
            }
            this.this$0.finish();
        } else if (this.this$0.SDK_FLAG.equals("07")) {
            // Flag "07" sets dialogTag and does its device work on a new thread, so this click
            // returns at once.
            this.this$0.dialogTag = true;
            new Thread(new SwingLDCardActivity$6$1(this)).start();
        }
        this.this$0.finish();
    }
}
