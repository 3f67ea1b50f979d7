/*
 * Receives MAC key load results from the device SDK; both callbacks have empty bodies, so the
 * stored handler is never sent a message.
 */
package com.td.three.mmb.pay.callback;

import android.os.Handler;

import com.cylalix.mpos.api.util.LoadMacKeyListener;

public class MacKeyListener implements LoadMacKeyListener{

    private Handler handler;
    private String tag = "LoadMasterKeyListenerImpl";

    public MacKeyListener(Handler mhandler) {
        this.handler = mhandler;

    }

    @Override
    public void onLoadMacKeySucc() {}

    @Override
    public void onError(int arg0, String arg1) {}

}
