/*
 * On confirmation, starts a ChangeBankTask with the activity's collected bank-change fields. It
 * also schedules a TimeoutTask on the activity's handler to cancel the task after 100 seconds.
 */
package com.td.three.mmb.pay.bank;

import android.content.DialogInterface;

class ConfirmClickListener implements DialogInterface.OnClickListener {
    final ChangeBankActivity activity;

    ConfirmClickListener(final ChangeBankActivity changeBankActivity) {
        this.activity = changeBankActivity;
    }

    public void onClick(DialogInterface dialogInterface, int which) {
        ChangeBankActivity.ChangeBankTask task = this.activity.new ChangeBankTask();
        // The parameters are positional, and their order must match what ChangeBankTask reads.
        // Slot 2 is always an empty string.
        String[] params = new String[13];
        params[0] = this.activity.spareText1;
        params[1] = this.activity.bankCardNo;
        params[2] = "";
        params[3] = this.activity.provinceId;
        params[4] = this.activity.cityId;
        params[5] = this.activity.branchName;
        params[6] = this.activity.reservedPhone;
        params[7] = this.activity.bankCode;
        params[8] = this.activity.frontImageBase64;
        params[9] = this.activity.sideImageBase64;
        params[10] = this.activity.realName;
        params[11] = this.activity.lineNumber;
        params[12] = this.activity.idCardNo;
        task.execute(params);
        this.activity.handler.postDelayed(new TimeoutTask(this, task), 100000);
    }
}
