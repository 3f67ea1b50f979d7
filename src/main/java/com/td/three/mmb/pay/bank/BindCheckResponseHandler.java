/*
 * Checks a bind reply before launching the stored intent. Code 000000 with ISSUING_NANK 1 starts
 * the activity, and any other ISSUING_NANK shows a warning dialog. Other codes go to showMessage
 * with RSPMSG. A loading dialog spans the request, and network failures are toasted here directly.
 */
package com.td.three.mmb.pay.bank;

import android.content.Intent;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.td.three.mmb.pay.net.XmlResponseParser;
import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

import java.util.Map;

import org.apache.http.Header;
import org.dom4j.DocumentHelper;

class BindCheckResponseHandler extends AsyncHttpResponseHandler {
    final BankInforActivity activity;
    final Intent intent;

    BindCheckResponseHandler(final BankInforActivity bankInfoService, final Intent intent) {
        super();
        this.activity = bankInfoService;
        this.intent = intent;
    }

    public void onSuccess(int i, Header[] headerArr, byte[] bArr) {
        try {
            Map parseToMap = XmlResponseParser.parseToMap(DocumentHelper.parseText(new String(bArr)));
            if ("000000".equals(parseToMap.get("RSPCOD"))) {
                // A missing ISSUING_NANK throws. The broad catch only prints the exception, so the
                // user sees nothing.
                if (parseToMap.get("ISSUING_NANK").toString().equals("1")) {
                    this.activity.startActivity(this.intent);
                } else {
                    // The later setConfirmClickListener call replaces the earlier null, so confirm
                    // dismisses the dialog.
                    new SweetAlertDialog(this.activity, SweetAlertDialog.WARNING_TYPE).setTitleText("提示").setContentText("您绑定的结算账户发卡行与选择的发卡银行不一致").setConfirmClickListener(null).setConfirmText("确定").setConfirmClickListener(new SweetDialogDismissListener(this)).show();
                }
            } else {
                this.activity.showMessage(parseToMap.get("RSPMSG").toString(), false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onStart() {
        super.onStart();
        this.activity.showLoadingDialog("登录中...");
    }

    @Override
    public void onFailure(int i, Header[] headerArr, byte[] bArr, Throwable th) {
        // Status 0 is treated as a timeout. Otherwise the toast adds the throwable's message when
        // one is given.
        if (i == 0) {
            Toast.makeText(this.activity, "网络连接超时,请检查网络连接!", 1).show();
        } else if (th == null) {
            Toast.makeText(this.activity, "网络连接错误，请检查网络连接", 1).show();
        } else {
            Toast.makeText(this.activity, new StringBuilder().append("网络连接错误，请检查网络连接:").append(th.getMessage()).toString(), 1).show();
        }
    }

    public void onFinish() {
        super.onFinish();
        this.activity.dismissLoadingDialog();
    }
}
