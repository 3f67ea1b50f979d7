package com.td.three.mmb.pay.view;

import android.util.Log;

import com.renritec.controller.LoadJHLMasterKeyListener;

/**
 * On success JHLHandler loads the PIN key next (what 1); a failure is its what 2, 主密钥导入失败.
 */
class ResetSecretKeyActivity$16$1 implements LoadJHLMasterKeyListener {
    ResetSecretKeyActivity$16$1(ResetSecretKeyActivity$16 parent) {
        this.parent = parent;
    }

    public void LoadMasterKeySucc() {
        Log.d("JHL", "灌注主密钥成功");
        parent.activity.JHLHandler.sendEmptyMessage(1);
    }

    public void onError(int i, String s) {
        Log.d("JHL", "灌注主密钥失败");
        parent.activity.JHLHandler.sendEmptyMessage(2);
    }

    final ResetSecretKeyActivity$16 parent;
}
