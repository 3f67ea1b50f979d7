/*
 * Handles the asynchronous reply to an account-info request made for MyAccountFragment. The body
 * is parsed as XML into a map. On a success code, the fields are copied into static PayConstants
 * fields and shared preferences, and then the account-name label is refreshed. Any other outcome
 * shows a short toast instead. The static fields it writes are read from other classes, so the
 * values outlive this fragment.
 */
package com.td.three.mmb.pay.fragment;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.td.three.mmb.pay.config.PayConstants;
import com.td.three.mmb.pay.net.AppContext;
import com.td.three.mmb.pay.net.XmlResponseParser;
import com.td.three.mmb.pay.utils.StringUtils;
import com.td.three.mmb.pay.view.common.T;

import java.util.Map;

import org.apache.http.Header;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;

class AccountInfoLoadResponseHandler extends AsyncHttpResponseHandler {
    /**
     * Owning fragment; it supplies the context for toasts and the label that is updated on
     * success.
     */
    final MyAccountFragment fragment;

    AccountInfoLoadResponseHandler(MyAccountFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onFinish() {
        super.onFinish();
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        try {
            // The bytes are decoded with the platform default charset; malformed XML raises
            // DocumentException, which the catch below handles.
            Document document = DocumentHelper.parseText(new String(responseBody));
            Map<String, Object> responseData = XmlResponseParser.parseToMap(document);
            if (responseData != null) {
                // Only a RSPCOD equal to "000000" counts as success; any other code falls through
                // to the RSPMSG toast.
                if ("000000".equals(responseData.get("RSPCOD"))) {

                    // USR_STATUS is parsed as an int with "0" passed as the fallback; a
                    // non-numeric value throws NumberFormatException, which the DocumentException
                    // catch does not cover.
                    PayConstants.usrStatus = Integer.parseInt(StringUtils.toString(
                            responseData.get("USR_STATUS"), "0"));
                    PayConstants.userNo = StringUtils.toString(responseData
                            .get("USERNO"));
                    // The user name is written to shared preferences under custname, and the label
                    // update at the end reads it back from there.
                    AppContext.sharedPref.putSharePrefString("custname",
                            StringUtils.toString(responseData.get("USERNAME")));
                    PayConstants.agnMerRel = StringUtils.toString(responseData
                            .get("AGN_MER_REL"));
                    PayConstants.custRegStatus = StringUtils.toString(
                            responseData.get("CUST_REG_STATUS"));
                    // TER_ACTION and USR_STATUS are the only fields here converted with an
                    // explicit fallback argument.
                    PayConstants.terAction = StringUtils.toString(
                            responseData.get("TER_ACTION"), "");
                    PayConstants.blueMac = StringUtils.toString(responseData
                            .get("BLUEMAC"));
                    PayConstants.blueName = StringUtils.toString(responseData
                            .get("BLUENAME"));
                    PayConstants.flagSn = StringUtils.toString(responseData
                            .get("FLAG_SN"));
                    PayConstants.userAuthType = StringUtils.toString(
                            responseData.get("USERAUTH_TYPE"));
                    PayConstants.custStatus = StringUtils.toString(responseData
                            .get("CUST_STATUS"));
                    PayConstants.isSpPagt = StringUtils.toString(responseData
                            .get("ISSPAGT"));
                    PayConstants.isCardPlay = StringUtils.toString(responseData
                            .get("ISCARDPLAY"));
                    PayConstants.isTermActive = StringUtils.toString(
                            responseData.get("ISTERMACTIVE"));
                    PayConstants.takeCashToBank = StringUtils.toString(
                            responseData.get("TAKE_CASH_TOBANK"));
                    PayConstants.doubleRateType = StringUtils.toString(
                            responseData.get("DOUBLE_RATE_TYPE"));

                    fragment.accountNameView.setText(
                            AppContext.sharedPref.getSharePrefString("custname")
                    );
                } else {
                    // Shows the server's RSPMSG text; a reply without RSPMSG would throw
                    // NullPointerException from toString.
                    T.showCustomeShort(fragment.context, responseData
                            .get("RSPMSG").toString());
                }
            } else {
                T.showCustomeShort(fragment.context, "网络不佳...");
            }
        } catch (DocumentException e) {
            e.printStackTrace();
            T.showCustomeShort(fragment.context, "网络不佳...");
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                          Throwable error) {
        // Transport-level failures show a fixed network-error toast and change no stored state.
        T.showCustomeShort(fragment.context, "网络错误");
    }
}
