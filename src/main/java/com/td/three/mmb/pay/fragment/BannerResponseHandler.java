/*
 * Handles the banner response by parsing the XML body; when RSPCOD is "000000" it builds a list of
 * maps with IMAGE_PATH, ACTIVITY, EVENT and URL, appends a map holding the image change time, and
 * posts the list to the fragment's handler as a message with what 1. Parse errors are printed and
 * nothing is posted.
 */
package com.td.three.mmb.pay.fragment;

import android.os.Message;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.td.three.mmb.pay.beans.ListEntity;
import com.td.three.mmb.pay.net.ApiClient;
import com.td.three.mmb.pay.net.XmlResponseParser;
import com.td.three.mmb.pay.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;

class BannerResponseHandler extends AsyncHttpResponseHandler {

	BannerResponseHandler(MainFragment mainFragment) {
		this.fragment = mainFragment;
	}

	final MainFragment fragment;

	@Override
	public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
		try {
			String xmlString = new String(responseBody);
			Document document = DocumentHelper.parseText(xmlString);
			Map<String, Object> map = XmlResponseParser.parseToMap(document);
			if ("000000".equals(map.get("RSPCOD"))) {
				// CHANGE_TIME falls back to "5" when it is missing and travels in the list under
				// the key "time".
				String imageChangeTime = StringUtils.toString(map.get("CHANGE_TIME"), "5");
				    HashMap<String, Object> timeMap=new HashMap<String, Object>();
					timeMap.put("time", imageChangeTime);
					ListEntity entity = ApiClient.parseToEntity(new String(responseBody), new String[] { "IMAGE_PATH", "ACTIVITY", "EVENT", "URL" });
					for (HashMap<String, Object> hashMap : entity.getList()) {
					if(hashMap==null||"".equals(hashMap)||"null".equals(hashMap)){
						entity.getList().remove(hashMap);
						
					}
					}
					// The time map is added after the cleanup loop, so it is always the list's
					// last element and the receiver can find it there.
					entity.getList().add(timeMap);
					Message msg=new Message();
					msg.what=1;
					msg.obj=entity.getList();
					fragment.handler.sendMessage(msg);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
	
		// A failed request only prints an empty line; the fragment's handler gets no message.
		System.out.println();
	}
}
