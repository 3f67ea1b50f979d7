/*
 * Gates entry to the bank-change flow from the bank info screen. A click goes ahead only when
 * PayConstants.authStatus is 2 and a terminal number is set; otherwise a toast names the missing
 * step. On success the search activity starts the change screen and closes itself.
 */
package com.td.three.mmb.pay.bank;

import android.text.TextUtils;
import android.view.View;

import com.td.three.mmb.pay.config.PayConstants;
import com.td.three.mmb.pay.view.common.T;

class BankSearchClickListener implements View.OnClickListener {
    final BankInfoSearchActivity activity;

    BankSearchClickListener(BankInfoSearchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        if (PayConstants.authStatus != 2) {
            T.ss("请先实名认证通过后再操作");
        } else if (TextUtils.isEmpty(PayConstants.terminalNo)) {
            T.ss("请先绑定终端，再修改账户信息");
        } else {
            activity.startChangeBank();
            activity.finish();
        }

    }
}
