/*
 * No-op listener for the reader's PBOC stop call made by message 3. Neither success nor error
 * leads to a further step.
 */
package com.td.three.mmb.pay.swing;

import com.landicorp.android.mpos.reader.PBOCStopListener;

class SwingLDCardActivity$42$6 implements PBOCStopListener {
    final SwingLDCardActivity$42 handler;

    SwingLDCardActivity$42$6(SwingLDCardActivity$42 handler) {
        this.handler = handler;
    }

    public void onError(int code, String message) {
    }

    public void onPBOCStopSuccess() {
    }
}
