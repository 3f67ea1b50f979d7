/*
 * Print listener for the reader: a successful print shows a 打印成功 (print succeeded) toast through
 * T.ss, while onError receives a code and a message and ignores both.
 */
package com.td.three.mmb.pay.swing;

import com.landicorp.mpos.reader.BasicReaderListeners;
import com.td.three.mmb.pay.view.common.T;

class SwingLDCardActivity$45 implements BasicReaderListeners.PrintListener {
    final SwingLDCardActivity activity;

    SwingLDCardActivity$45(SwingLDCardActivity swingLDCardActivity) {
        this.activity = swingLDCardActivity;
    }

    @Override
    public void onPrintSucc() {
        T.ss("打印成功!");
    }

    @Override
    public void onError(int arg0, String arg1) {
    }
}
