/*
 * Handles the server's BIN-info reply. The XML is parsed into a status list plus the resultB and
 * resultC record lists, and the last status entry is stored as updateTime. tyHandler then gets 6
 * with a built binB, 7 with a built binC, or 4 when neither is flagged. A network failure also
 * sends 4.
 */
package com.td.three.mmb.pay.swing;

import android.os.Bundle;
import android.os.Message;

import com.common.util.bin.BinInfoBuilder;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.td.three.mmb.pay.utils.XmlUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

class SwingLDCardActivity$29 extends AsyncHttpResponseHandler {
    final SwingLDCardActivity activity;

    SwingLDCardActivity$29(SwingLDCardActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
        this.activity.tyHandler.sendEmptyMessage(4);
    }

    @Override
    public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
        System.out.println(new String(arg2));
        new ArrayList();
        // Both lists are reset before parsing, so if parsing throws, the activity holds empty
        // lists rather than rows from an earlier reply.
        this.activity.resultB = new ArrayList();
        this.activity.resultC = new ArrayList();
        try {
            Element root = DocumentHelper.parseText(new String(arg2)).getRootElement();
            List<String> list2 = XmlUtils.element(root);
            this.activity.resultB = XmlUtils.elementB(root);
            this.activity.resultC = XmlUtils.elementC(root);
            // The last element of list2 is taken as the update time. An empty list throws here,
            // the error is caught below and no message is sent.
            this.activity.updateTime = (String) list2.get(list2.size() - 1);
            // updateBinB lets table B be built and sent at most once. For example, with "1" at
            // both index 3 and index 4, the first reply sends 6 and a later reply sends 7.
            if (list2.get(3) != null && ((String) list2.get(3)).equals("1") && !this.activity.updateBinB) {
                this.activity.binB = BinInfoBuilder.buildBinB(this.activity.resultB);
                // The message is obtained from handler but sent through tyHandler, and sendMessage
                // delivers it to tyHandler.
                Message message = this.activity.handler.obtainMessage();
                Bundle bundle = new Bundle();
                bundle.putString("binB", this.activity.binB);
                message.what = 6;
                message.setData(bundle);
                this.activity.tyHandler.sendMessage(message);
                this.activity.updateBinB = true;
            } else if (list2.get(4) == null || !((String) list2.get(4)).equals("1")) {
                this.activity.tyHandler.sendEmptyMessage(4);
            } else {
                this.activity.binC = BinInfoBuilder.buildBinC(this.activity.resultC);
                Message message2 = this.activity.handler.obtainMessage();
                Bundle bundle2 = new Bundle();
                bundle2.putString("binC", this.activity.binC);
                message2.what = 7;
                message2.setData(bundle2);
                this.activity.tyHandler.sendMessage(message2);
            }
        } catch (DocumentException e) {
            e.printStackTrace();
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }
}
