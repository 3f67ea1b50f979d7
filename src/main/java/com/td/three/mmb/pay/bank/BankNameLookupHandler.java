/*
 * Applies the reply to the lookup posted on focus loss. It uses the same ISSUING_NANK_NEW cases as
 * BankCardLookupHandler but never advances the flow. Type 1 stores the name and code. Type 2 also
 * stores the card length and error text, with no toast. Other types toast the error. Failures go
 * to netWorkError, and the loading dialog is dismissed on finish.
 */
package com.td.three.mmb.pay.bank;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.td.three.mmb.pay.net.XmlResponseParser;
import com.td.three.mmb.pay.utils.StringUtils;
import com.td.three.mmb.pay.view.common.T;

import java.util.Map;

import org.apache.http.Header;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;

class BankNameLookupHandler extends AsyncHttpResponseHandler {
    final BankNameFocusListener listener;

    BankNameLookupHandler(final BankNameFocusListener bankNameFocusListener) {
        super();
        this.listener = bankNameFocusListener;
    }

    public void onSuccess(int i, Header[] headerArr, byte[] bArr) {
        try {
            Document parseText = DocumentHelper.parseText(new String(bArr));
            Map parseToMap = XmlResponseParser.parseToMap(parseText);
            // Starts empty so that the catch-all branch also ends with a blank label.
            CharSequence charSequence = "";
            if ("000000".equals(parseToMap.get("RSPCOD"))) {
                String toString = StringUtils.toString(parseToMap.get("ISSUING_NANK_NEW"));
                this.listener.activity.bankCardNumericTypeString = toString;
                if ("1".equals(toString)) {
                    charSequence = StringUtils.toString(parseToMap.get("BANKNAME"));
                    this.listener.activity.bankId = StringUtils.toString(parseToMap.get("BANKCODE"));
                } else if ("2".equals(toString)) {
                    charSequence = StringUtils.toString(parseToMap.get("BANKNAME"));
                    this.listener.activity.bankId = StringUtils.toString(parseToMap.get("BANKCODE"));
                    this.listener.activity.cardDigitsCountString = StringUtils.toString(parseToMap.get("CARDLEN"));
                    this.listener.activity.errorMessageContent = StringUtils.toString(parseToMap.get("ERRORMSG"));
                } else {
                    this.listener.activity.errorMessageContent = StringUtils.toString(parseToMap.get("ERRORMSG"));
                    this.listener.activity.issuingBankText.setText("");
                    T.ss(this.listener.activity, this.listener.activity.errorMessageContent);
                }
                // Runs for all three types. In case 2 the bank name is shown, but ERRORMSG is only
                // stored in errorMessageContent.
                this.listener.activity.issuingBankText.setText(charSequence);
                return;
            }
            // Reached only when RSPCOD is not 000000, because the success path returns early.
            T.ss(this.listener.activity, new StringBuilder().append("").append(parseToMap.get("RSPMSG")).toString());
        } catch (DocumentException e) {
            // Malformed XML is printed and otherwise ignored.
            e.printStackTrace();
        }
    }

    public void onFailure(int i, Header[] headerArr, byte[] bArr, Throwable th) {
        this.listener.activity.netWorkError(i, th);
    }

    public void onStart() {
        super.onStart();
    }

    public void onFinish() {
        super.onFinish();
        this.listener.activity.dismissLoadingDialog();
    }
}
