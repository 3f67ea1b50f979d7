/*
 * Receives the encrypted track data after the PAN step. Tracks 2 and 3 are stored and the screen
 * switches to the PIN prompt. Then message 2 asks the reader for the PIN, unless SDK_FLAG_TYPE is
 * "02" or "03"; in that case the progress dialog closes and the activity's pop input is shown
 * instead.
 */
package com.td.three.mmb.pay.swing;

import com.landicorp.mpos.reader.BasicReaderListeners;
import com.xyf.app.ts.pay.R;

class SwingLDCardActivity$42$2 implements BasicReaderListeners.GetTrackDataCipherListener {
    final SwingLDCardActivity$42 handler;

    SwingLDCardActivity$42$2(SwingLDCardActivity$42 handler) {
        this.handler = handler;
    }

    public void onError(int code, String message) {
        this.handler.activity.contentText.setText("获取磁道失败" + message);
        this.handler.activity.progressDialog.setMessage(code + "\t" + message);
    }

    public void onGetTrackDataCipherSucc(String track1, String track2, String track3, String extraData) {
        // track1 and extraData are not kept.
        this.handler.activity.cardTrack2 = track2;
        this.handler.activity.cardTrack3 = track3;
        this.handler.activity.progressDialog.setMessage("请输入支付密码,选择确认按钮");
        this.handler.activity.contentImv.setImageResource(R.drawable.bg_input_pwd);
        // equals is called on SDK_FLAG_TYPE, so it must be non-null here.
        if (!this.handler.activity.SDK_FLAG_TYPE.equals("03") && !this.handler.activity.SDK_FLAG_TYPE.equals("02")) {
            this.handler.activity.mHandler.sendEmptyMessage(2);
        } else {
            this.handler.activity.progressDialog.dismiss();
            this.handler.activity.pop.show(this.handler.activity);
        }

    }
}
