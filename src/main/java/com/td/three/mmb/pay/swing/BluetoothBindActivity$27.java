/*
 * HTTP response handler that parses the XML body into activity.deviceResult and then signals
 * tyHandler. It sends code 4 when a map was produced and code 7 otherwise or on HTTP failure; $30
 * handles 4 with setNFCDeviceControlData and 7 with bindPosDevice.
 */
package com.td.three.mmb.pay.swing;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.td.three.mmb.pay.net.XmlResponseParser;

import java.util.Iterator;

import org.apache.http.Header;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;

class BluetoothBindActivity$27
extends AsyncHttpResponseHandler {
	final BluetoothBindActivity activity;

	BluetoothBindActivity$27(BluetoothBindActivity activity) {
		this.activity = activity;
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
			this.activity.deviceResult = XmlResponseParser.parseToMap(DocumentHelper.parseText(new String(
					   responseBody)));
			// Prints every key and value of the parsed map to standard output before any message
			// is sent.
			Iterator iterator = this.activity.deviceResult.keySet().iterator();
			while (iterator.hasNext()) {
				String str = (String) iterator.next();
				System.out.println("key="+str+"[val=]"+
						this.activity.deviceResult.get(str));
			}
			if (this.activity.deviceResult != null)
				this.activity.tyHandler.sendEmptyMessage(4);
			else
				this.activity.tyHandler.sendEmptyMessage(7);
		} catch (DocumentException dcm) {
			// A body that is not valid XML is only printed, so neither code 4 nor code 7 is sent
			// and the flow stops here.
			dcm.printStackTrace();
		}
	}
}
