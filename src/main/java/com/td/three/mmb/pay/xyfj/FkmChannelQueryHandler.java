/*
 * Reads the XML answer to a channel query and records each enabled payment channel in
 * FKMActivity's channelMap, then signals the activity's handler. The body becomes a dom4j
 * Document, XmlResponseParser flattens it to a map, and only an RSPCOD of "000000" leads on to the
 * seven flag checks, ZFBCHANNEL through YZFCHANNEL. A flag equal to "1" puts its key into
 * channelMap with value 1. Any other value leaves that key as it was, because this handler only
 * adds entries. A request that fails never touches channelMap.
 */
package com.td.three.mmb.pay.xyfj;

import android.os.Message;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.td.three.mmb.pay.net.XmlResponseParser;
import com.td.three.mmb.pay.utils.StringUtils;
import com.td.three.mmb.pay.view.common.T;

import java.util.Map;

import org.apache.http.Header;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;

/**
 * 支付通道查询处理器
 */
class FkmChannelQueryHandler extends AsyncHttpResponseHandler {
    /**
     * Activity whose channelMap and handler onSuccess writes to; both must exist before this
     * callback runs.
     */
    final FKMActivity activity;

    FkmChannelQueryHandler(FKMActivity activity) {
        this.activity = activity;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        try {
            // The bytes are decoded with the platform default charset; malformed XML throws
            // DocumentException, caught below, so no flag is stored and no message is sent.
            Document doc = DocumentHelper.parseText((new String(responseBody)));
            Map<String, Object> map = XmlResponseParser.documentToMap(doc);
            if (map != null) {
                // A null map or any other RSPCOD ends the callback silently: channelMap is
                // unchanged and no 222 message is sent.
                if ("000000".equals(map.get("RSPCOD"))) {
                    // Example: a map with ZFBCHANNEL "1" and WXCHANNEL "0" adds only ZFBCHANNEL ->
                    // 1, and each later check runs on its own whatever came before.
                    if (StringUtils.toString(map.get("ZFBCHANNEL")) != null
                            && "" != StringUtils.toString(map.get("ZFBCHANNEL"))) {
                        if (StringUtils.toString(map.get("ZFBCHANNEL")).equals("1")) {
                            activity.channelMap.put("ZFBCHANNEL", 1);
                        }
                    }
                    if (StringUtils.toString(map.get("WXCHANNEL")) != null
                            && "" != StringUtils.toString(map.get("WXCHANNEL"))) {
                        if (StringUtils.toString(map.get("WXCHANNEL")).equals("1")) {
                            activity.channelMap.put("WXCHANNEL", 1);
                        }
                    }
                    if (StringUtils.toString(map.get("BDCHANNEL")) != null
                            && "" != StringUtils.toString(map.get("BDCHANNEL"))) {
                        if (StringUtils.toString(map.get("BDCHANNEL")).equals("1")) {
                            activity.channelMap.put("BDCHANNEL", 1);
                        }
                    }
                    if (StringUtils.toString(map.get("SNCHANNEL")) != null
                            && "" != StringUtils.toString(map.get("SNCHANNEL"))) {
                        if (StringUtils.toString(map.get("SNCHANNEL")).equals("1")) {
                            activity.channelMap.put("SNCHANNEL", 1);
                        }
                    }
                    if (StringUtils.toString(map.get("JDCHANNEL")) != null
                            && "" != StringUtils.toString(map.get("JDCHANNEL"))) {
                        if (StringUtils.toString(map.get("JDCHANNEL")).equals("1")) {
                            activity.channelMap.put("JDCHANNEL", 1);
                        }
                    }
                    if (StringUtils.toString(map.get("QQCHANNEL")) != null
                            && "" != StringUtils.toString(map.get("QQCHANNEL"))) {
                        if (StringUtils.toString(map.get("QQCHANNEL")).equals("1")) {
                            activity.channelMap.put("QQCHANNEL", 1);
                        }
                    }
                    if (StringUtils.toString(map.get("YZFCHANNEL")) != null
                            && "" != StringUtils.toString(map.get("YZFCHANNEL"))) {
                        if (StringUtils.toString(map.get("YZFCHANNEL")).equals("1")) {
                            activity.channelMap.put("YZFCHANNEL", 1);
                        }
                    }
                    // Sent only after all seven checks, so the receiver sees the complete set of
                    // flags; it goes out even when no channel was "1".
                    Message msg = activity.handler.obtainMessage();
                    msg.what = 222;
                    activity.handler.sendMessage(msg);
                }
            }
        } catch (DocumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        // On a network or HTTP failure, channelMap keeps its contents and no 222 message follows.
        T.makeToast(activity.getApplicationContext(), "获取支付通道失败！", Toast.LENGTH_SHORT).show();
    }
}
