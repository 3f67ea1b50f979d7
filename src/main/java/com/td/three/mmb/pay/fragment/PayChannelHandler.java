/*
 * Handles the reply to a pay-channel request and reports back to MainFragment through its Handler.
 * On success the XML body is parsed with dom4j and XmlResponseParser into a map. An accepted
 * RSPCOD stores the ALIPAY and WECHAT values in static PayConstants and also sends them in a
 * message. Any other code sends an empty message instead. On a network failure the fragment's
 * progress dialog is cancelled and a short toast is shown.
 */
package com.td.three.mmb.pay.fragment;

import android.os.Bundle;
import android.os.Message;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.td.three.mmb.pay.config.PayConstants;
import com.td.three.mmb.pay.net.XmlResponseParser;
import com.td.three.mmb.pay.view.common.T;

import java.util.Map;

import org.apache.http.Header;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;

class PayChannelHandler extends AsyncHttpResponseHandler {

    final MainFragment fragment;

    PayChannelHandler(MainFragment mainFragment) {
        fragment = mainFragment;
    }

    @Override
    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
        // The fragment must have created progressDialog before this request completes, or this
        // call fails.
        fragment.progressDialog.cancel();
        T.showCustomeShort(fragment.context, "网络错误");
    }

    @Override
    public void onFinish() {
        super.onFinish();
    }

    @Override
    public void onSuccess(int i, Header[] headers, byte[] bytes) {
        try {
            String res = new String(bytes);
            Document doc = DocumentHelper.parseText(res);
            Map map = XmlResponseParser.parse(doc);

            if (null != map) {
                // Either of the two listed codes counts as success; a null map sends no message at
                // all.
                if ("000000".equals(map.get("RSPCOD")) || "111111".equals(map.get("RSPCOD"))) {
                    PayConstants.alipay = map.get("ALIPAY").toString();
                    PayConstants.wechat = map.get("WECHAT").toString();

                    // The values are written to PayConstants first, so other code can read them
                    // even before the message is handled; the Bundle carries copies under the same
                    // keys.
                    Message msg = fragment.handler.obtainMessage();
                    Bundle b1 = new Bundle();
                    b1.putString("ALIPAY", PayConstants.alipay);
                    b1.putString("WECHAT", PayConstants.wechat);

                    msg.what = 2;
                    msg.setData(b1);
                    fragment.handler.sendMessage(msg);
                } else {
                    // Any other response code is reported as an empty message with what 10,
                    // carrying no data.
                    fragment.handler.sendEmptyMessage(10);
                }
            }

        } catch (Exception e) {
            // XML parse errors and missing ALIPAY or WECHAT entries end up here and are only
            // printed, so the fragment gets no message.
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
