package com.td.three.mmb.pay.view;

import android.util.Log;

import com.renritec.controller.LoadJHLMasterKeyListener;

/**
 * On success this posts what 2 to JHLHandler, not rskHandler. A failure is only logged.
 */
class ResetSecretKeyActivity$16$1 implements LoadJHLMasterKeyListener {
    ResetSecretKeyActivity$16$1(ResetSecretKeyActivity$16 parent) {
        this.parent = parent;
    }

    public void LoadMasterKeySucc() {
        Log.d("JHL", "灌注主密钥成功");
        parent.activity.JHLHandler.sendEmptyMessage(2);
    }

    public void onError(int i, String s) {
        Log.d("JHL", "灌注主密钥失败");
    }

    final ResetSecretKeyActivity$16 parent;
}
