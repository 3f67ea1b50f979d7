/*
 * SwiperStateListener.onConnectTimeout posts this to the UI thread. It shows a connection-error
 * retry message, passing dialog type 3 as a literal.
 */
package com.td.three.mmb.pay.swing;

class ConnectTimeoutRunnable implements Runnable {

    final SwiperStateListener listener;

    ConnectTimeoutRunnable(SwiperStateListener o) {
        listener = o;
    }

    @Override
    public void run() {
        listener.activity.showMessage("提示", "设备连接异常！请重试！",
                3, true);
    }
}
