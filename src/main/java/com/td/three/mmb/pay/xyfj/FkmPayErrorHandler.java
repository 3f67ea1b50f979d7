/*
 * Handles a payment reply for FKMActivity. It cancels the progress dialog, parses the XML body
 * into a map and posts a what 1 message to the activity's handler. The bundle holds PayType "0",
 * RspCod, RspMsg and Order_No. RSPCOD is copied into the bundle as it is, for the receiver to
 * read. An exception while parsing or reading the map is printed and swallowed, so no message
 * follows.
 */
package com.td.three.mmb.pay.xyfj;

import android.os.Bundle;
import android.os.Message;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.td.three.mmb.pay.net.XmlResponseParser;
import com.td.three.mmb.pay.view.common.T;

import java.util.Map;

import org.apache.http.Header;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;

import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

/**
 * 支付结果处理器
 */
class FkmPayErrorHandler extends AsyncHttpResponseHandler {
    final FKMActivity activity;

    FkmPayErrorHandler(FKMActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        try {
            // Cancelled before parsing, so the dialog closes even when the body then fails to
            // parse.
            activity.progressDialog.cancel();
            Document doc1 = null;
            doc1 = DocumentHelper.parseText((new String(responseBody)));

            Map<String, Object> map = XmlResponseParser.documentToMap(doc1);
            if (!"000000".equals("111111")) {

                Message msg = activity.handler.obtainMessage();
                Bundle bundle = new Bundle();
                // PayType "0" marks this reply; FkmPayResultHandler posts the same what 1 with
                // PayType "1", which is how the receiver can tell them apart.
                bundle.putString("PayType", "0");
                bundle.putString("RspCod", map.get("RSPCOD").toString());
                bundle.putString("RspMsg", map.get("RSPMSG").toString());
                // A reply lacking RSPCOD, RSPMSG or ORDER_FLOW_NO makes toString throw on a null,
                // and the catch below then sends nothing.
                bundle.putString("Order_No", map.get("ORDER_FLOW_NO").toString());
                msg.what = 1;
                msg.setData(bundle);
                activity.handler.sendMessage(msg);

            } else {
                activity.showMessage("提示", map.get("RSPMSG").toString(), SweetAlertDialog.ERROR_TYPE, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        activity.progressDialog.cancel();
        // On failure no message reaches the handler; the progress dialog is cancelled and the
        // error text is passed to T.
        T.showCustomeShort(activity.context, "网络错误");
    }

    public void onStart() {
        super.onStart();
    }

    public void onFinish() {
        super.onFinish();
    }
}
