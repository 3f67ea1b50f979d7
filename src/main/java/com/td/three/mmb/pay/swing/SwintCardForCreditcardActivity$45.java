/*
 * Print-result listener: a successful print passes a success text to T.ss. onError ignores its
 * code and message, so a failed print produces no feedback here.
 */
package com.td.three.mmb.pay.swing;

import com.landicorp.mpos.reader.BasicReaderListeners;
import com.td.three.mmb.pay.view.common.T;

class SwintCardForCreditcardActivity$45 implements BasicReaderListeners.PrintListener {

    SwintCardForCreditcardActivity$45(
            SwintCardForCreditcardActivity act) {

        this.activity =  act;
    }

    @Override
    public void onError(int code, String msg) {
    }

    @Override
    public void onPrintSucc() {
        T.ss("打印成功!");
    }
    private  SwintCardForCreditcardActivity activity ;
}
