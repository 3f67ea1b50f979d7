/*
 * Shows the reading-IC-card loading dialog on the UI thread and sets paytType to "01". That value
 * stops onDetectTrack from showing its magstripe dialog.
 */
package com.td.three.mmb.pay.swing;

class DetectIcRunnable implements Runnable {

    final SwiperStateListener listener;

    DetectIcRunnable(SwiperStateListener o) {
        listener = o;
    }

    @Override
    public void run() {
        listener.activity.showLoadingDialog("正在获取IC卡信息");
        listener.activity.paytType = "01";
    }
}
