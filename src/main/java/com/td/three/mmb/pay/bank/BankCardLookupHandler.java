/*
 * Applies the XML reply of a bank-card lookup to the activity's fields. On RSPCOD 000000 the
 * ISSUING_NANK_NEW value picks the path. Type 1 stores the bank name and code, shows the name and
 * continues through proceedToAuth. Type 2 stores the name, code, card length and error text, shows
 * the name and toasts the error. Any other type clears the label and toasts the error. Other codes
 * toast RSPMSG. Network failures go to netWorkError, and the loading dialog is dismissed when the
 * request finishes.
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

class BankCardLookupHandler extends AsyncHttpResponseHandler {
    final BankInforActivity activity;

    BankCardLookupHandler(final BankInforActivity bankInfoService) {
        super();
        this.activity = bankInfoService;
    }

    public void onSuccess(int i, Header[] headerArr, byte[] bArr) {
        try {
            // The body is decoded with the platform default charset. A parse failure is only
            // printed, so no toast or state change follows.
            Document parseText = DocumentHelper.parseText(new String(bArr));
            Map parseToMap = XmlResponseParser.parseToMap(parseText);
            String toString;
            if ("000000".equals(parseToMap.get("RSPCOD"))) {
                toString = StringUtils.toString(parseToMap.get("ISSUING_NANK_NEW"));
                // Stored before branching, so the type is recorded in the error case as well.
                this.activity.bankCardNumericTypeString = toString;
                if ("1".equals(toString)) {
                    toString = StringUtils.toString(parseToMap.get("BANKNAME"));
                    this.activity.bankId = StringUtils.toString(parseToMap.get("BANKCODE"));
                    this.activity.bankName = toString;
                    this.activity.issuingBankText.setText(this.activity.bankName);
                    this.activity.proceedToAuth();
                } else if ("2".equals(toString)) {
                    toString = StringUtils.toString(parseToMap.get("BANKNAME"));
                    this.activity.bankId = StringUtils.toString(parseToMap.get("BANKCODE"));
                    this.activity.cardDigitsCountString = StringUtils.toString(parseToMap.get("CARDLEN"));
                    this.activity.errorMessageContent = StringUtils.toString(parseToMap.get("ERRORMSG"));
                    this.activity.issuingBankText.setText(toString);
                    T.ss(this.activity, this.activity.errorMessageContent);
                } else {
                    this.activity.errorMessageContent = StringUtils.toString(parseToMap.get("ERRORMSG"));
                    this.activity.issuingBankText.setText("");
                    T.ss(this.activity, this.activity.errorMessageContent);
                }
            } else {
                // Appending to an empty string turns a missing RSPMSG into the text null instead
                // of throwing.
                toString = new StringBuilder().append("").append(parseToMap.get("RSPMSG")).toString();
                T.ss(this.activity, toString);
            }
        } catch (DocumentException e) {
            e.printStackTrace();
        }
    }

    public void onStart() {
        super.onStart();
    }

    @Override
    public void onFailure(int i, Header[] headerArr, byte[] bArr, Throwable th) {
        this.activity.netWorkError(i, th);
    }

    public void onFinish() {
        super.onFinish();
        this.activity.dismissLoadingDialog();
    }
}
