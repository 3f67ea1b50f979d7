/*
 * Handles a payment result reply for FKMActivity. The XML is parsed into a map. When RSPCOD is
 * "000000", a what 1 message with PayType "1", RspCod and RspMsg is posted to the activity's
 * handler. Other codes show RSPMSG in an error dialog. The success path leaves the progress dialog
 * as it is.
 */
package com.td.three.mmb.pay.xyfj;

import android.os.Bundle;
import android.os.Message;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.td.three.mmb.pay.net.XmlResponseParser;
import com.td.three.mmb.pay.view.common.T;

import java.util.Map;

import org.apache.http.Header;
import org.dom4j.DocumentHelper;

import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

/**
 * 支付结果处理器
 */
class FkmPayResultHandler extends AsyncHttpResponseHandler {
    final FKMActivity activity;

    FkmPayResultHandler(FKMActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        try {

            // Parsing and mapping happen in one expression; a malformed body, or a null map
            // hitting map.get, ends in the catch block with no message.
            Map<String, Object> map = XmlResponseParser.documentToMap(DocumentHelper.parseText((new String(responseBody))));
            if ("000000".equals(map.get("RSPCOD"))) {
                Message msg = activity.handler.obtainMessage();
                Bundle bundle = new Bundle();
                // The bundle carries no Order_No key, unlike the PayType "0" replies, so the
                // receiver must not read one for this type.
                bundle.putString("PayType", "1");
                bundle.putString("RspCod", map.get("RSPCOD").toString());
                bundle.putString("RspMsg", map.get("RSPMSG").toString());
                msg.what = 1;
                msg.setData(bundle);
                activity.handler.sendMessage(msg);

            } else {
                activity.showMessage("提示", map.get("RSPMSG").toString(), SweetAlertDialog.ERROR_TYPE, false);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        // The only path in this handler that cancels the progress dialog.
        activity.progressDialog.cancel();
        T.showCustomeShort(activity.context, "网络错误");
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onFinish() {
        super.onFinish();
    }
}
