/*
 * Handles the reply to a scan-code payment for FKMActivity. It cancels the progress dialog, parses
 * the XML into a map and posts a what 1 message with PayType "0", RspCod, RspMsg and Order_No. The
 * activity's current orderNo is saved to shared preferences first. RSPCOD is not checked here, so
 * every reply that parses to a non-null map with those keys produces a message.
 */
package com.td.three.mmb.pay.xyfj;

import android.os.Bundle;
import android.os.Message;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.td.three.mmb.pay.net.AppContext;
import com.td.three.mmb.pay.net.XmlResponseParser;
import com.td.three.mmb.pay.view.common.T;

import java.util.Map;

import org.apache.http.Header;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;

/**
 * 扫码支付结果处理器
 */
class FkmScanCodeHandler extends AsyncHttpResponseHandler {
    final FKMActivity activity;

    FkmScanCodeHandler(FKMActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        // Cancelled before parsing, so the dialog closes for every successful HTTP reply, even one
        // that fails to parse.
        activity.progressDialog.cancel();
        try {
            Document doc1 = null;
            doc1 = DocumentHelper.parseText((new String(responseBody)));
            Map<String, Object> map = XmlResponseParser.documentToMap(doc1);
            // A null map sends nothing; a map missing RSPCOD, RSPMSG or ORDER_FLOW_NO throws in
            // toString and lands in the catch.
            if (map != null) {
                Message msg = activity.handler.obtainMessage();
                Bundle bundle = new Bundle();
                bundle.putString("PayType", "0");
                bundle.putString("RspCod", map.get("RSPCOD").toString());
                bundle.putString("RspMsg", map.get("RSPMSG").toString());
                bundle.putString("Order_No", map.get("ORDER_FLOW_NO").toString());
                // Stores activity.orderNo, not this reply's ORDER_FLOW_NO, under the key
                // scanCodeOderNo, before the message is sent.
                AppContext.sharedPref.putSharePrefString("scanCodeOderNo", activity.orderNo);
                msg.what = 1;
                msg.setData(bundle);
                activity.handler.sendMessage(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
            activity.progressDialog.cancel();
        }

    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        activity.progressDialog.cancel();
        T.showCustomeShort(activity.context, "网络错误");
    }

    public void onStart() {
        super.onStart();
    }

    public void onFinish() {
        super.onFinish();
    }
}
