/*
 * Relays firmware upgrade progress and each kind of upgrade failure to the Handler as RESULT
 * messages. Unlike the key listeners, the obj here is a plain String rather than a HashMap, so a
 * handler that also receives RESULT from those listeners must check the payload type. None of
 * these callbacks reports a successful finish.
 */
package com.td.three.mmb.pay.callback;

import android.os.Handler;

import com.cylalix.mpos.api.util.UpgradeListener;

public class UpgradeListener2 implements UpgradeListener{

    private Handler handler;
    private String tag = "UpgradeListenerImpl";

    public UpgradeListener2(Handler mhandler) {
        this.handler = mhandler;

    }

    @Override
    public void showProgress(int per){
        // per is appended as a decimal followed by a percent sign, so per 45 gives a text ending
        // in "45%"; a new message is posted for every progress call.
        handler.obtainMessage(MacResult.RESULT, "设备正在升级:"+String.valueOf(per)+"%")
                .sendToTarget();
    }


    @Override
    public void compareHDVerFail() {
        handler.obtainMessage(MacResult.RESULT, "升级固件失败，硬件版本不匹配")
                .sendToTarget();
    }

    @Override
    public void compareVersionFail() {
        handler.obtainMessage(MacResult.RESULT, "升级固件失败，版本号不匹配")
                .sendToTarget();
    }

    @Override
    public void saveFileFail() {
        handler.obtainMessage(MacResult.RESULT, "升级固件失败：保存升级文件失败")
                .sendToTarget();
    }

    @Override
    public void comparePNFail() {
        handler.obtainMessage(MacResult.RESULT, "升级固件失败，PN号不匹配")
                .sendToTarget();
    }

    @Override
    public void ExperimentalFail() {
        handler.obtainMessage(MacResult.RESULT, "升级固件失败，第一步验证失败")
                .sendToTarget();
    }

    @Override
    public void deviceDownloadFail() {
        handler.obtainMessage(MacResult.RESULT, "升级固件失败，下载固件密文失败")
                .sendToTarget();
    }

    @Override
    public void clearAPPFail() {
        handler.obtainMessage(MacResult.RESULT, "升级固件失败，擦除app备份区失败")
                .sendToTarget();
    }

    @Override
    public void downloadBackupAreaFail() {
        handler.obtainMessage(MacResult.RESULT, "升级固件失败，下载备份区失败")
                .sendToTarget();
    }

}
