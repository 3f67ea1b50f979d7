/*
 * Response handler for a bin update request, created with the binTag that was sent, "B" or "C". On
 * success the parsed map is only printed. Then binTag "B" sends code 8, which $30 turns into
 * updateBinInfo, and any other tag sends code 7 (bindPosDevice in $30). An HTTP failure also sends
 * code 7.
 */
package com.td.three.mmb.pay.swing;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.td.three.mmb.pay.net.XmlResponseParser;

import java.util.Iterator;
import java.util.Map;

import org.apache.http.Header;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;

class BluetoothBindActivity$29
extends AsyncHttpResponseHandler {
	final BluetoothBindActivity activity;
	final String binTag;
	
	BluetoothBindActivity$29(BluetoothBindActivity activity, String binTag) {
		this.activity = activity;
		this.binTag = binTag;
	}

	@Override
	public void onFailure(int statusCode, Header[] headers,
			byte[] responseBody, Throwable error) {
		this.activity.tyHandler.sendEmptyMessage(7);
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers,
			byte[] responseBody) {
		System.out.println(new String(responseBody));
		try {
			Map resultMap = XmlResponseParser.parseToMap(DocumentHelper.parseText(new String(
					responseBody)));
			Iterator iterator = resultMap.keySet().iterator();
			while (iterator.hasNext()) {
				String str = (String) iterator.next();
				System.out.println("key="+str+"[val=]"+
						resultMap.get(str));
			}
			// The parsed values do not affect the next step; it depends only on binTag, so a
			// successful "B" reply always leads to code 8.
			if (this.binTag.equals("B"))
				this.activity.tyHandler.sendEmptyMessage(8);
			else
				this.activity.tyHandler.sendEmptyMessage(7);
		} catch (DocumentException localDocumentException) {
			// A body that is not valid XML is only printed, and no code is sent.
			localDocumentException.printStackTrace();
		}
	}
}
