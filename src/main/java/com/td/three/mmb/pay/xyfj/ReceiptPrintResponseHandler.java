/*
 * Receives the reply to a receipt print request. When the XML body maps to an RSPCOD of "000000",
 * it posts a what 2 message to the handler given at construction, with the whole response map as
 * obj. Only payType "0" or "1" sends it, and both send the same message, so payType acts only as a
 * filter. Other codes, other pay types and parse errors send nothing.
 */
package com.td.three.mmb.pay.xyfj;

import android.os.Handler;
import android.os.Message;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.td.three.mmb.pay.net.XmlResponseParser;

import java.util.Map;

import org.apache.http.Header;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;

/**
 * 小票打印响应处理器
 */
final class ReceiptPrintResponseHandler extends AsyncHttpResponseHandler {
    final String payType;
    /**
     * Receives the what 2 message; supplied by the caller of printReceipt.
     */
    final Handler handler;

    ReceiptPrintResponseHandler(String payType, Handler handler) {
        this.payType = payType;
        this.handler = handler;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onFinish() {
        super.onFinish();
    }

    @Override
    public void onFailure(int arg0, Header[] arg1, byte[] responseBody, Throwable arg3) {

    }

    @Override
    @SuppressWarnings("unchecked")
    public void onSuccess(int arg0, Header[] arg1, byte[] responseBody) {
        Map<String, Object> map;
        try {
            Document doc1 = null;
            doc1 = DocumentHelper.parseText((new String(responseBody)));
            map = XmlResponseParser.documentToMap(doc1);
            if (map != null) {
                // String.valueOf turns a missing RSPCOD into "null", so an absent code compares
                // unequal instead of throwing.
                if ("000000".equals(String.valueOf(map.get("RSPCOD")))) {
                    // Example: payType "2" with code "000000" posts nothing.
                    if ("0".equals(payType)) {

                        Message msg = handler.obtainMessage();
                        msg.what = 2;
                        msg.obj = map;
                        handler.sendMessage(msg);
                    } else if ("1".equals(payType)) {
                        Message msg = handler.obtainMessage();
                        msg.what = 2;
                        msg.obj = map;
                        handler.sendMessage(msg);

                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
