package com.td.three.mmb.pay.view;

import android.util.Log;

import com.renritec.controller.LoadJHLPinKeyListener;

/**
 * On success this posts what 10 so rskHandler calls writeSignKeySuccess; a failure is JHLHandler's what 4, 密钥导入失败.
 */
class ResetSecretKeyActivity$17$1 implements LoadJHLPinKeyListener {
    ResetSecretKeyActivity$17$1(ResetSecretKeyActivity$17 parent) {
        this.parent = parent;
    }

    public void onError(int i, String s) {
        Log.d("JHL", "灌注工作密钥失败");
        parent.activity.JHLHandler.sendEmptyMessage(4);
    }

    public void LoadPinKeySucc() {
        Log.d("JHL", "灌注工作密钥成功");
        parent.activity.rskHandler.sendEmptyMessage(10);
    }

    final ResetSecretKeyActivity$17 parent;
}
