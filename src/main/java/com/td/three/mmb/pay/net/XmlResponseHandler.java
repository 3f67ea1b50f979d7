/*
 * Turns an asynchronous HTTP reply into a Handler message whose what is 1 and whose obj is the map
 * from XmlResponseParser. Success and failure send the same kind of message, so receivers can tell
 * them apart only by the map's contents. An empty map means a non-200 status, an empty or absent
 * body, or XML that failed to parse.
 */
package com.td.three.mmb.pay.net;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;

final class XmlResponseHandler extends AsyncHttpResponseHandler {
	final Handler handler;
	
	XmlResponseHandler(Handler handler) {
		this.handler = handler;
	}
	
	@Override
	public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
		Map<String, Object> resultData = new HashMap<String, Object>();
		if (statusCode == 200 && responseBody.length != 0) {
			try {
				// new String decodes the body with the platform default charset.
				Document doc = DocumentHelper.parseText(new String(responseBody));
				resultData = XmlResponseParser.parseDocument(doc);
			} catch (DocumentException e) {
				e.printStackTrace();
			}
		}
		sendResult(resultData);
	}

	private void sendResult(Map<String, Object> resultData) {
		Message msg = new Message();
		msg.what = 1;
		msg.obj = resultData;
		handler.sendMessage(msg);
	}
	@Override
	public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
		Map<String, Object> resultData = new HashMap<String, Object>();
		// A failed reply may still carry an XML body, which is parsed the same way as on success.
		if (responseBody != null) {
			try {
				Document doc = DocumentHelper.parseText(new String(responseBody));
				resultData = XmlResponseParser.parseDocument(doc);
			} catch (DocumentException e) {
				e.printStackTrace();
			}
		}
		Log.i("develop", resultData.toString());
		sendResult(resultData);
	}
}
