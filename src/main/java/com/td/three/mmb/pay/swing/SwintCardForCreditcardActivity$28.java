/*
 * Response handler for a request tied to binTag. Whatever the outcome, it posts a follow-up to the
 * activity's tyHandler: 5 after a "B" request, which restarts updateBinInfo, and 4 otherwise,
 * which resumes waiting for a card. A successful body is first parsed as XML and passed to
 * XmlResponseParser.parseResponse.
 */
package com.td.three.mmb.pay.swing;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.td.three.mmb.pay.net.XmlResponseParser;

import org.apache.http.Header;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;

/**
 * @Describe 收刷卡 -信用卡版本
 * 
 */
 class SwintCardForCreditcardActivity$28 extends AsyncHttpResponseHandler {

	final SwintCardForCreditcardActivity activity;
	/**
	 * Decides which message follows: "B" gives 5, and any other value gives 4.
	 */
	final String binTag;

	 SwintCardForCreditcardActivity$28(SwintCardForCreditcardActivity swintcardforcreditcardactivity, String s) {
		super();
		activity = swintcardforcreditcardactivity;
		binTag = s;
	}

	@Override
	public void onFailure(int i, Header[] aheader, byte[] abyte0,
			Throwable throwable) {
		if (binTag.equals("B")){
			activity.tyHandler.sendEmptyMessage(5);
		} else {
			activity.tyHandler.sendEmptyMessage(4);
		}
	}

	@Override
	public void onSuccess(int i, Header[] aheader, byte[] abyte0) {
		System.out.println(new String(abyte0));
			Document doc;
				try {
					// The body bytes are decoded with the platform default charset before parsing.
					doc = (Document) DocumentHelper.parseText(new String(abyte0));
					XmlResponseParser.parseResponse(doc); // 解析返回报文
						if (binTag.equals("B")){
							activity.tyHandler.sendEmptyMessage(5);
						} else {
							activity.tyHandler.sendEmptyMessage(4);
						}
				} catch (DocumentException e) {
					// A body that is not parseable XML posts the same next message as a failure.
					e.printStackTrace();
					if (binTag.equals("B")){
						activity.tyHandler.sendEmptyMessage(5);
					} else {
						activity.tyHandler.sendEmptyMessage(4);
					}
				}
	}
}
