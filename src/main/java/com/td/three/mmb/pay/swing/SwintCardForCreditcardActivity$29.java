/*
 * Handles the bin parameter update response. It parses the XML body, fills resultB and resultC,
 * and stores the last value of the element list as updateTime. Flags in that list decide what
 * follows on tyHandler: B parameters at most once per activity, guarded by updateBinB, then C
 * parameters, else message 4 to wait for a card. Messages 6 and 7 carry the built string under
 * "binB" or "binC" for the tyHandler switch.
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
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * @Describe 更新bin参数。
 *
 */
 class SwintCardForCreditcardActivity$29 extends AsyncHttpResponseHandler {

	final SwintCardForCreditcardActivity activity;

	 SwintCardForCreditcardActivity$29(SwintCardForCreditcardActivity swintcardforcreditcardactivity) {
		super();
		activity = swintcardforcreditcardactivity;
	}

	@Override
	public void onFailure(int i, Header[] aheader, byte[] abyte0,
			Throwable throwable) {
			// A failed request skips the update and goes straight to waiting for a card.
			activity.tyHandler.sendEmptyMessage(4);
	}

	@Override
	public void onSuccess(int i, Header[] aheader, byte[] abyte0) {
		System.out.println(new String(abyte0));
		List<String> result = new ArrayList<String>();
		activity.resultB = new ArrayList<String>();
		activity.resultC = new ArrayList<String>();
		Document doc;
		try {
			doc = DocumentHelper.parseText(new String(abyte0));
			Element root = doc.getRootElement();
			result = XmlUtils.element(root);
			activity.resultB = XmlUtils.elementB(root);
			activity.resultC= XmlUtils.elementC(root);
			activity.updateTime = result.get(result.size() - 1);
			// Index 3 equal to "1" selects B parameters only until updateBinB is set, so a later
			// round falls through to the C check at index 4.
			if (result.get(3) != null
					&& result.get(3).equals("1") && !activity.updateBinB) {
				// bin参数
				activity.binB = BinInfoBuilder.buildBinB(activity.resultB); // B类参数
				// The message comes from handler's pool but is sent to tyHandler.
				// Handler.sendMessage sets the target to tyHandler, so tyHandler receives it.
				Message msg = activity.handler.obtainMessage();
				Bundle bundle = new Bundle();
				bundle.putString("binB", activity.binB);
				msg.what = 6;
				msg.setData(bundle);
				activity.tyHandler.sendMessage(msg);
				activity.updateBinB =true;
			} else if (result.get(4) != null && result.get(4).equals("1")) {
				activity.binC = BinInfoBuilder.buildBinC(activity.resultC);// C类参数
				Message msg = activity.handler.obtainMessage();
				Bundle bundle = new Bundle();
				bundle.putString("binC", activity.binC);
				msg.what = 7;
				msg.setData(bundle);
				activity.tyHandler.sendMessage(msg);
			} else {
				activity.tyHandler.sendEmptyMessage(4);
			}
		} catch (DocumentException e) {
			e.printStackTrace();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
