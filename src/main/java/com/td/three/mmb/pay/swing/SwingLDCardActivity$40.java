/*
 * Handles the server's reply to a bank-card check. A 200 reply with a non-empty XML body is parsed
 * into a map. With RSPCOD "000000" and PASS "1", the activity moves on to signatureActivity().
 * With any other PASS value, the map is posted to the activity handler as message 14, which calls
 * bank_CardAuthen. Any other RSPCOD shows an error dialog with the USRMP text, and its confirm
 * button finishes the activity.
 */
package com.td.three.mmb.pay.swing;

import android.os.Message;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.td.three.mmb.pay.net.XmlResponseParser;
import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;

class SwingLDCardActivity$40 extends AsyncHttpResponseHandler {
    final SwingLDCardActivity activity;

    SwingLDCardActivity$40(SwingLDCardActivity activity) {
        this.activity = activity;
    }

    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        // Starts as an empty map and is replaced by the parsed one.
        Map responseMap = new HashMap();
        if (statusCode == 200) {
            try {
                if (responseBody.length != 0) {
                    String ss = new String(responseBody);
                    Document document = DocumentHelper.parseText(ss);
                    responseMap = XmlResponseParser.parseToMap(document);
                    if ("000000".equals(responseMap.get("RSPCOD"))) {
                        if ("1".equals(responseMap.get("PASS"))) {
                            this.activity.signatureActivity();
                        } else {
                            // Posting through mHandler queues bank_CardAuthen on the handler's
                            // looper instead of calling it here. message.obj carries the whole
                            // response map.
                            Message message = new Message();
                            message.what = 14;
                            message.obj = responseMap;
                            this.activity.mHandler.sendMessage(message);
                        }
                    } else {
                        // The cast assumes the USRMP value is a String.
                        String msg = (String) responseMap.get("USRMP");
                        (new SweetAlertDialog(this.activity, SweetAlertDialog.ERROR_TYPE)).setTitleText("提示").setContentText(msg).setConfirmClickListener(new SwingLDCardActivity$40$1(this)).setConfirmText("确定").show();
                    }
                }
            } catch (DocumentException e) {
                // Parse errors are only logged. Non-200 statuses, empty bodies and onFailure also
                // lead to none of the three outcomes above.
                e.printStackTrace();
            }
        }

    }

    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
    }
}
