/*
 * Handles the reply to an unread-count request for MainFragment. On a RSPCOD of "000000", it
 * stores COUNT in fragment.pageIndex and PayConstants.unreadCount and then shows or hides the
 * badge view. Other codes, malformed XML and transport failures leave the badge as it was.
 */
package com.td.three.mmb.pay.fragment;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.td.three.mmb.pay.config.PayConstants;
import com.td.three.mmb.pay.net.XmlResponseParser;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;

class UnreadCountResponseHandler extends AsyncHttpResponseHandler {
    final MainFragment fragment;

    UnreadCountResponseHandler(MainFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        try {
            String responseString = new String(responseBody);
            Document document = DocumentHelper.parseText(responseString);
            Map<String, Object> responseData;

            // Unlike the account handlers, no null check follows, so a null map would throw
            // NullPointerException on the next line.
            responseData = (HashMap<String, Object>) XmlResponseParser.parseToMap(document);
            if ("000000".equals(responseData.get("RSPCOD"))) {
                // COUNT must be a numeric string: "3" stores 3 and shows a badge reading "3",
                // while "0" hides the badge.
                fragment.pageIndex = Integer.valueOf((String) responseData.get("COUNT"));
                PayConstants.unreadCount = fragment.pageIndex;
                if (fragment.pageIndex > 0) {
                    fragment.badgeView.setText(fragment.pageIndex + "");
                    fragment.badgeView.setTextSize(10);
                    fragment.badgeView.setBadgePosition(2);
                    fragment.badgeView.show();
                } else {
                    fragment.badgeView.hide();
                }
            }
        } catch (DocumentException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

    }
}
