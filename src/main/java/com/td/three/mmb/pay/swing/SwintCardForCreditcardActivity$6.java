/*
 * Cancel-button listener that releases the reader for the SDK named by SDK_FLAG and then closes
 * the activity. Flags "05", "04" and "06" stop or disconnect their device object on the click's
 * own thread. Flag "07" sets dialogTag and hands the trade cancel to a new thread.
 */
package com.td.three.mmb.pay.swing;

import android.view.View;

import com.td.three.mmb.pay.view.common.T;

class SwintCardForCreditcardActivity$6 implements View.OnClickListener {


    SwintCardForCreditcardActivity$6(SwintCardForCreditcardActivity act) {


        this.activity = act;
    }


    @Override
    public void onClick(View view) {
        if(this.activity.SDK_FLAG.equals("05")) {
            if(this.activity.deviceApi != null) {
                this.activity.deviceApi.cancel();
            }

            T.ss("取消操作!");
            if(this.activity.progressDialog != null && this.activity.progressDialog.isShowing()) {
                this.activity.progressDialog.dismiss();
                this.activity.progressDialog = null;
            }

            this.activity.finish();
        } else if(this.activity.SDK_FLAG.equals("04")) {
            if(this.activity.controller != null) {
                try {
                    // Exceptions from h() are printed and swallowed, so finish still runs.
                    this.activity.controller.h();
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }

            this.activity.finish();
        } else if(this.activity.SDK_FLAG.equals("06")) {
            if(SwintCardForCreditcardActivity.mJHLController != null) {
                SwintCardForCreditcardActivity.mJHLController.disconnectBT();
            }

            this.activity.finish();
        } else if(this.activity.SDK_FLAG.equals("07")) {
            this.activity.dialogTag = true;
            new Thread(new SwintCardForCreditcardActivity$6$1(this)).start();
        }

        // Runs for every flag value, including unknown ones and those whose branch already called
        // finish.
        this.activity.finish();
    }
    final SwintCardForCreditcardActivity activity ;
}
