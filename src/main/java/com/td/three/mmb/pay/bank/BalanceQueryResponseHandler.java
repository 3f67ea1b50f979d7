/*
 * Turns the asynchronous reply to a balance query into screen updates on the BalanceQueryActivity
 * it holds. onStart shows a loading dialog and onFinish always dismisses it. Between them,
 * onSuccess parses the body as XML into a map with XmlResponseParser. It then either shows RSPMSG
 * centred or passes BALANCE to activity.showBalance.
 */
package com.td.three.mmb.pay.bank;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.td.three.mmb.pay.net.XmlResponseParser;
import com.td.three.mmb.pay.view.common.T;

import java.util.Map;

import org.apache.http.Header;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;

class BalanceQueryResponseHandler extends AsyncHttpResponseHandler{

	final BalanceQueryActivity activity;
	
	BalanceQueryResponseHandler(BalanceQueryActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, byte[] response) {
		if(response != null){
			try {
				// The bytes are decoded with the platform default charset. A parse error is only
				// printed, so the user sees nothing but the dialog closing.
				Document doc = DocumentHelper.parseText(new String(response));
				Map map = XmlResponseParser.parseToMap(doc);
				// Any RSPCOD other than "000000", including a missing one, takes the message path.
				// That path expects RSPMSG to be present.
				if (!"000000".equals(map.get("RSPCOD"))) {
					T.showInCenterShort(activity.context, map.get("RSPMSG").toString());
				} else {
					// String.valueOf turns a missing BALANCE into the text "null" instead of
					// throwing.
					activity.showBalance(String.valueOf(map.get("BALANCE")));
				}
			} catch (DocumentException e) {
				e.printStackTrace();
			}
		}

	}
	
	@Override
	public void onFailure(int statusCode, Header[] headers, byte[] response,
			Throwable error) {

	}
	
	@Override
	public void onStart() {
		super.onStart();
		activity.showLoadingDialog("正在查询...");
	}
	
	@Override
	public void onFinish() {
		super.onFinish();
		activity.dismissLoadingDialog();
	}

}
