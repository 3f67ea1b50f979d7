/*
 * Handles the reply to the account-info request that gates withdrawal from MyAccountFragment. It
 * parses the XML body into a map and, on success, copies the account fields into static
 * PayConstants fields. It then picks one outcome: a disabled-account dialog, a bind-device dialog,
 * or opening AccountWithdrawActivity, possibly after an identity check. The dialogs' buttons use
 * AccountDisabledDismissListener, AccountUnboundBindListener and AccountUnboundCancelListener,
 * which hold this handler to reach the fragment. Error codes, unparseable bodies and transport
 * failures end in short toasts.
 */
package com.td.three.mmb.pay.fragment;

import android.content.Intent;
import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.td.three.mmb.pay.config.PayConstants;
import com.td.three.mmb.pay.net.AppContext;
import com.td.three.mmb.pay.net.XmlResponseParser;
import com.td.three.mmb.pay.utils.StringUtils;
import com.td.three.mmb.pay.utils.Utils;
import com.td.three.mmb.pay.view.AccountWithdrawActivity;
import com.td.three.mmb.pay.view.common.T;
import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

import java.util.Map;

import org.apache.http.Header;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;

class AccountInfoResponseHandler extends AsyncHttpResponseHandler {
    /**
     * Owning fragment; it gives the activity for dialogs, the context for intents and toasts, and
     * the startActivity call.
     */
    final MyAccountFragment fragment;

    AccountInfoResponseHandler(MyAccountFragment fragment) {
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

            // Decodes the body with the platform default charset; invalid XML raises
            // DocumentException, which the catch turns into a toast.
            Document document = DocumentHelper
                    .parseText(new String(responseBody));
            Map<String, Object> responseData = XmlResponseParser.parseToMap(document);
            if (responseData != null) {
                // Success is a RSPCOD of exactly "000000". Anything else shows the server's
                // RSPMSG, which must be present or toString throws.
                if ("000000".equals(responseData.get("RSPCOD"))) {

                    // Unlike AccountInfoLoadResponseHandler, this list does not assign
                    // isTermActive or takeCashToBank, so the takeCashToBank check below reads
                    // whatever value was stored earlier.
                    PayConstants.usrStatus = Integer.parseInt(StringUtils
                            .toString(responseData.get("USR_STATUS"), "0"));
                    PayConstants.userNo = StringUtils.toString(responseData
                            .get("USERNO"));
                    AppContext.sharedPref.putSharePrefString("custname",StringUtils.toString(responseData.get("USERNAME")));
                    PayConstants.agnMerRel = StringUtils.toString(responseData
                            .get("AGN_MER_REL"));
                    PayConstants.custRegStatus = StringUtils
                            .toString(responseData.get("CUST_REG_STATUS"));
                    PayConstants.terAction = StringUtils.toString(
                            responseData.get("TER_ACTION"), "");
                    PayConstants.blueMac = StringUtils.toString(responseData
                            .get("BLUEMAC"));
                    PayConstants.blueName = StringUtils.toString(responseData
                            .get("BLUENAME"));
                    PayConstants.flagSn = StringUtils.toString(responseData
                            .get("FLAG_SN"));
                    PayConstants.userAuthType = StringUtils
                            .toString(responseData.get("USERAUTH_TYPE"));
                    PayConstants.custStatus = StringUtils.toString(responseData
                            .get("CUST_STATUS"));
                    PayConstants.isSpPagt = StringUtils.toString(responseData
                            .get("ISSPAGT"));
                    PayConstants.isCardPlay = StringUtils.toString(responseData
                            .get("ISCARDPLAY"));
                    PayConstants.doubleRateType = StringUtils
                            .toString(responseData.get("DOUBLE_RATE_TYPE"));

                    // The checks run in order and only the first match acts, so a custStatus of
                    // "2" blocks everything even when no device is bound. custStatus must be
                    // non-null here or equals throws.
                    if (PayConstants.custStatus.equals("2")) {
                        // Built with type argument 3; its only action dismisses the dialog, so
                        // nothing further opens.
                        new SweetAlertDialog(fragment.getActivity(),
                                3)
                                .setTitleText("提示")
                                .setContentText("您的账户已禁用，请联系管理员处理")
                                .setConfirmClickListener(null)
                                .setConfirmText("确定")
                                .setConfirmClickListener(
                                        new AccountDisabledDismissListener(this))
                                .show();
                    } else if (TextUtils.isEmpty(PayConstants.agnMerRel)) {
                        // Shown when agnMerRel is null or empty per TextUtils.isEmpty; confirm
                        // opens the Bluetooth bind screen and cancel just dismisses.
                        SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(
                                fragment.getActivity(),
                                3)
                                .setTitleText("提示")
                                .setContentText("您尚未绑定终端设备，请绑定刷卡器")
                                .setConfirmText("立即绑定")
                                .setConfirmClickListener(
                                        new AccountUnboundBindListener(this))
                                .setCancelText("暂不绑定")
                                .setCancelClickListener(
                                        new AccountUnboundCancelListener(this));
                        sweetAlertDialog.show();
                    } else {
                        // When takeCashToBank is "0", withdrawal opens only if
                        // Utils.checkIdentityStatus returns true; any other value, including null,
                        // opens it directly.
                        if ("0".equals(PayConstants.takeCashToBank)) {
                            if (Utils.checkIdentityStatus(fragment.getActivity())) {
                                Intent myAccountWithdraw = new Intent(fragment.context,
                                        AccountWithdrawActivity.class);
                                fragment.startActivity(myAccountWithdraw);
                            }
                        } else {
                            Intent myAccountWithdraw = new Intent(fragment.context,
                                    AccountWithdrawActivity.class);
                            fragment.startActivity(myAccountWithdraw);
                        }
                    }

                } else {
                    T.showCustomeShort(fragment.context, responseData.get(
                            "RSPMSG").toString());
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
    public void onFailure(int statusCode, Header[] headers,
                          byte[] responseBody, Throwable error) {
        // Transport failures show a fixed network-error toast, and no PayConstants field is
        // changed.
        T.showCustomeShort(fragment.context, "网络错误");
    }
}
