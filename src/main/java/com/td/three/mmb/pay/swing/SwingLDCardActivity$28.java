/*
 * Response handler for a BIN-table request, where val$binTag is the table letter the request was
 * made for. On failure and on success alike, tyHandler receives 5 after table "B" and 4 for any
 * other letter, so the flow moves on either way. On success the XML reply is parsed first.
 */
package com.td.three.mmb.pay.swing;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.td.three.mmb.pay.net.XmlResponseParser;

import org.apache.http.Header;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;

class SwingLDCardActivity$28 extends AsyncHttpResponseHandler {
    final SwingLDCardActivity activity;
    final String val$binTag;

    SwingLDCardActivity$28(SwingLDCardActivity swingLDCardActivity, String str) {
        this.activity = swingLDCardActivity;
        this.val$binTag = str;
    }

    @Override
    public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
        if (this.val$binTag.equals("B")) {
            this.activity.tyHandler.sendEmptyMessage(5);
        } else {
            this.activity.tyHandler.sendEmptyMessage(4);
        }
    }

    @Override
    public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
        System.out.println(new String(arg2));
        try {
            // The parse result is not used. If the text is not valid XML, a DocumentException is
            // printed and no message is sent, so the flow stops here.
            XmlResponseParser.parseResponse(DocumentHelper.parseText(new String(arg2)));
            if (this.val$binTag.equals("B")) {
                this.activity.tyHandler.sendEmptyMessage(5);
            } else {
                this.activity.tyHandler.sendEmptyMessage(4);
            }
        } catch (DocumentException e) {
            e.printStackTrace();
        }
    }
}
