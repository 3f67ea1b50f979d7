/*
 * Handles the answer to an order request for FKMActivity. The XML body is parsed into a map and
 * the progress dialog is closed. On an RSPCOD of "000000", the order number is stored on the
 * activity and a what 0 message goes to its handler, carrying RspCod, RspMsg, Order_No and CODE.
 * Any other code shows RSPMSG in an error dialog.
 */
package com.td.three.mmb.pay.xyfj;

import android.os.Bundle;
import android.os.Message;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.td.three.mmb.pay.net.XmlResponseParser;
import com.td.three.mmb.pay.utils.StringUtils;
import com.td.three.mmb.pay.view.common.T;

import java.util.Map;

import org.apache.http.Header;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;

import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

/**
 * 下单处理处理器
 */
class FkmOrderHandler extends AsyncHttpResponseHandler {
    final FKMActivity activity;

    FkmOrderHandler(FKMActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(int arg0, Header[] arg1, byte[] responseBody) {
        try {
            Document doc1 = DocumentHelper.parseText((new String(responseBody)));
            Map<String, Object> map = XmlResponseParser.documentToMap(doc1);
            // Runs only after the body has parsed, so a parse error skips it and the dialog stays
            // open.
            activity.progressDialog.dismiss();

            if (map != null) {
                if ("000000".equals(map.get("RSPCOD"))) {
                    // Set before the message is built, so orderNo is already in place when the
                    // handler processes message 0; an absent ORDER_FLOW_NO gives an empty string
                    // here.
                    activity.orderNo = StringUtils.toString(map.get("ORDER_FLOW_NO"), "");
                    Message msg = activity.handler.obtainMessage();
                    Bundle bundle = new Bundle();
                    // Each bundle value comes from toString on the map entry, so a missing key
                    // throws and the catch below drops the whole message.
                    bundle.putString("RspCod", map.get("RSPCOD").toString());
                    bundle.putString("RspMsg", map.get("RSPMSG").toString());
                    bundle.putString("Order_No", map.get("ORDER_FLOW_NO").toString());
                    bundle.putString("CODE", map.get("CODE").toString());
                    msg.what = 0;
                    msg.setData(bundle);
                    activity.handler.sendMessage(msg);
                } else {
                    activity.showMessage("提示", StringUtils.toString(map.get("RSPMSG")), SweetAlertDialog.ERROR_TYPE, false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onFailure(int arg0, Header[] arg1, byte[] responseBody, Throwable arg3) {
        // On a transport failure the dialog is cancelled, not dismissed, and no message reaches
        // the handler.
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
