/*
 * Reacts to the card reader's wait-for-card result for SwingLDCardActivity. An error shows a
 * failure text and closes any visible progress dialog. A detected card records its type, sets the
 * payment type and posts a handler message that starts the matching read path.
 */
package com.td.three.mmb.pay.swing;

import com.landicorp.mpos.reader.BasicReaderListeners;
import com.td.three.mmb.pay.view.common.T;

class SwingLDCardActivity$36 implements BasicReaderListeners.WaitingCardListener {
    final SwingLDCardActivity activity;

    SwingLDCardActivity$36(SwingLDCardActivity activity) {
        this.activity = activity;
    }

    public void onProgressMsg(String message) {
    }

    public void onError(int code, String message) {
        this.activity.contentText.setText("交易失败" + message);
        // The null and isShowing checks keep this from touching a dialog that was never created or
        // is already hidden.
        if (this.activity.progressDialog != null && this.activity.progressDialog.isShowing()) {
            this.activity.progressDialog.dismiss();
        }

    }

    public void onWaitingCardSucc(BasicReaderListeners.CardType cardType) {
        this.activity.mCardType = cardType;
        // IC cards set paytType "01" and post message 1, which starts PBOC. Every other card type,
        // magnetic stripe included, sets "02" and posts message 4, which reads the plain PAN.
        if (this.activity.mCardType.equals(BasicReaderListeners.CardType.IC_CARD)) {
            this.activity.paytType = "01";
            this.activity.mHandler.sendEmptyMessage(1);
            T.ss("IC卡");
        } else {
            this.activity.paytType = "02";
            this.activity.mHandler.sendEmptyMessage(4);
            T.ss("磁条卡");
        }

    }
}
