/*
 * Logs and shows the reading-magstripe loading dialog; SwiperStateListener posts it only when
 * paytType is not "01".
 */
package com.td.three.mmb.pay.swing;

import android.util.Log;

class DetectTrackRunnable implements Runnable {

    final SwiperStateListener listener;

    DetectTrackRunnable(SwiperStateListener o) {
        listener = o;
    }

    @Override
    public void run() {
        Log.d("JHL", "检测到磁条卡插入");
        listener.activity.showLoadingDialog("正在获取磁条卡信息");
    }
}
