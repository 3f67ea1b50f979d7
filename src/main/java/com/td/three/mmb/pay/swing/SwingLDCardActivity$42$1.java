/*
 * Receives the plain PAN read from a magnetic-stripe card. The PAN is stored as acNo and on the
 * order, and the progress dialog shows it masked. Message 0 is then posted so the handler fetches
 * the encrypted track data next.
 */
package com.td.three.mmb.pay.swing;

import com.landicorp.mpos.reader.BasicReaderListeners;

class SwingLDCardActivity$42$1 implements BasicReaderListeners.GetPANListener {
    final SwingLDCardActivity$42 handler;

    SwingLDCardActivity$42$1(SwingLDCardActivity$42 handler) {
        this.handler = handler;
    }

    public void onError(int code, String message) {
        // On error only the status text changes. The dialog stays open and no further message is
        // posted.
        this.handler.activity.contentText.setText("交易失败" + message);
    }

    public void onGetPANSucc(String pan) {
        this.handler.activity.progressDialog.setMessage("正在获取磁条卡信息");
        // acNo and the order's card number get the full PAN; only the dialog text is masked. For
        // example, a PAN ending in 4321 shows as ****4321, and a null PAN or one of four or fewer
        // characters shows as ****.
        this.handler.activity.acNo = pan;
        this.handler.activity.order.setCardNo(pan);
        // Replaces the progress text set just above with the masked PAN.
        this.handler.activity.progressDialog.setMessage(pan != null && pan.length() > 4 ? "****" + pan.substring(pan.length() - 4) : "****");
        this.handler.activity.mHandler.sendEmptyMessage(0);
    }
}
