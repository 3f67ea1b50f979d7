/*
 * Handles the reply to a limit-check request. A 200 response with a non-empty body is parsed as
 * XML into a map. When RSPCOD is "000000", the activity is told whether any records came back,
 * along with the limit-message map this handler was built with.
 */
package com.td.three.mmb.pay.swing;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.td.three.mmb.pay.net.XmlResponseParser;

import java.util.Map;

import org.apache.http.Header;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;

class SwingLDCardActivity$37 extends AsyncHttpResponseHandler {
    final SwingLDCardActivity activity;
    /**
     * Supplied by the caller at construction and forwarded unchanged to dataHave or dataHaveNo.
     */
    final Map mapLimitMessage;

    SwingLDCardActivity$37(SwingLDCardActivity activity, Map mapLimitMessage) {
        this.activity = activity;
        this.mapLimitMessage = mapLimitMessage;
    }

    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        try {
            // A non-200 status, an empty body or an RSPCOD other than "000000" calls neither
            // activity method. onFailure is empty as well.
            if (statusCode == 200 && responseBody.length != 0) {
                String ss = new String(responseBody);
                Document document = DocumentHelper.parseText(ss);
                Map responseMap = XmlResponseParser.parseToMap(document);
                if ("000000".equals(responseMap.get("RSPCOD"))) {
                    // Only an ALLPAGENUM of exactly "0" selects dataHaveNo. Any other value, a
                    // missing key included, selects dataHave with the parsed map.
                    if ("0".equals(responseMap.get("ALLPAGENUM"))) {
                        this.activity.dataHaveNo(this.mapLimitMessage);
                    } else {
                        this.activity.dataHave(this.mapLimitMessage, responseMap);
                    }
                }
            }
        } catch (DocumentException e) {
            // A malformed XML body is only logged.
            e.printStackTrace();
        }

    }

    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
    }
}
