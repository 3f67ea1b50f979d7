/*
 * Reports the outcome of loading the PIN key to the given Handler, always as a RESULT message
 * whose HashMap holds the text under "msg". Success and failure share that code, so the receiver
 * tells them apart only by the text.
 */
package com.td.three.mmb.pay.callback;

import android.os.Handler;
import android.util.Log;

import com.cylalix.mpos.api.util.LoadPinKeyListener;

import java.util.HashMap;

public class PinKeyListener implements LoadPinKeyListener{

    private Handler handler;
    private String tag = "LoadPinKeyListenerImpl";

    public PinKeyListener(Handler mhandler) {
        this.handler = mhandler;

    }

    @Override
    public void onLoadPinKeySucc() {
        Log.d(tag, "onLoadPinKeySucc");
        StringBuffer sb = new StringBuffer();
        sb.append("导入pin密钥成功!");
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("msg", sb.toString());
        handler.obtainMessage(MacResult.RESULT, map).sendToTarget();
    }

    @Override
    public void onError(int arg0, String arg1) {
        // Only arg1's text is forwarded; arg0 is dropped, so the receiver cannot branch on the
        // error code.
        Log.d(tag, "onError");
        StringBuffer sb = new StringBuffer();
        sb.append(arg1);
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("msg", sb.toString());
        handler.obtainMessage(MacResult.RESULT, map).sendToTarget();
    }
}
