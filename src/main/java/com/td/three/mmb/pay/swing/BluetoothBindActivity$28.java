/*
 * HTTP response handler for the BIN check. It parses the XML root with XmlUtils into a general
 * value list and separate lists for bin B and bin C, then asks tyHandler for at most one update.
 * Bin B is checked first and wins; otherwise bin C is checked, and when neither is requested code
 * 7 is sent. An HTTP failure also sends code 7.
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

class BluetoothBindActivity$28
extends AsyncHttpResponseHandler {
	final BluetoothBindActivity activity;

	BluetoothBindActivity$28(BluetoothBindActivity activity) {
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
		List elementValues = new ArrayList();
		List binBValues = new ArrayList();
		List binCValues = new ArrayList();
		System.out.println(new String(responseBody));
		try {
			Element rootElement = DocumentHelper.parseText(new String(
					responseBody)).getRootElement();
			elementValues = XmlUtils.element(rootElement);
			binBValues = XmlUtils.elementB(rootElement);
			binCValues = XmlUtils.elementC(rootElement);
			// the last value is the update time; "1" at index 3 or 4 requests a bin B or bin C update
			this.activity.updateTime = (String) elementValues
					.get(-1 + elementValues.size());
			// Example: with values [a, b, c, "1", "1", t] and updateBinB false, code 5 carries the
			// built binB string under "binB". Once updateBinB is true, the same response falls
			// through to index 4 and sends code 6 with "binC".
			if ((elementValues.get(3) != null)
					&& (((String) elementValues.get(3)).equals("1"))
					&& (!this.activity.updateBinB)) {
				String binB = BinInfoBuilder.buildBinB(binBValues);
				// The message comes from activity.handler's pool, but tyHandler.sendMessage makes
				// tyHandler its target.
				Message binBMessage = this.activity.handler.obtainMessage();
				Bundle binBData = new Bundle();
				binBData.putString("binB", binB);
				binBMessage.what = 5;
				binBMessage.setData(binBData);
				this.activity.tyHandler.sendMessage(binBMessage);
				// The flag is set after sending, so later responses skip bin B and can reach the
				// bin C branch.
				this.activity.updateBinB = true;
			} else if ((elementValues.get(4) != null)
					&& (((String) elementValues.get(4)).equals("1"))) {
				String binC = BinInfoBuilder.buildBinC(binCValues);
				Message binCMessage = this.activity.handler.obtainMessage();
				Bundle binCData = new Bundle();
				binCData.putString("binC", binC);
				binCMessage.what = 6;
				binCMessage.setData(binCData);
				this.activity.tyHandler.sendMessage(binCMessage);
			} else {
				this.activity.tyHandler.sendEmptyMessage(7);
			}

		} catch (DocumentException e) {
			e.printStackTrace();
		} catch (Throwable throwable) {
			throwable.printStackTrace();
		}
	}
}
