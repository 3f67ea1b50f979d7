/*
 * Runs card-flow steps on its looper's thread for the message codes sent by SwiperStateListener.
 * The codes are 1 for the downgrade check or card wait, 2 for the PIN pad, 3 for the transaction
 * request, 4 for error text, and 5 for cancel or timeout text. The bundle and text fields are
 * reused across messages and hold only the last values read.
 */
package com.td.three.mmb.pay.swing;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

class SwingHandler extends Handler {
    private Bundle bundle;
    private String message;

    SwingHandler(SwingLDCardActivity activity) {
        this.activity = activity;
    }

    final SwingLDCardActivity activity;

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                // 降级操作
                bundle = msg.getData();
                boolean isDownGrade = Boolean.valueOf(bundle
                        .getBoolean("isDownGrade"));
                // True shows the IC-card no-downgrade warning. False prompts for a card; this
                // includes an empty message, where getBoolean defaults to false. It then reads the
                // card number when getCardNoFlag is "1", and otherwise waits for a card.
                if (isDownGrade) {
                    activity.dismissLoadingDialog();
                    activity.showMessage("提示", "该卡为IC卡，请勿降级交易！",
                            3, true);
                } else {
                    activity.dismissLoadingDialog();
                    activity.showLoadingDialog("请插卡或刷卡");
                    if ("1".equals(activity.getCardNoFlag)) {
                        SwingLDCardActivity.mJHLController.getCardNumber();
                    } else {
                        activity.waitingJHLcard();
                    }
                }
                break;
            case 2:
                // 打开输入密码界面
                activity.pop.show(activity);
                break;
            case 3:
                // 发送交易请求
                activity.cashIn();
                break;
            case 4:
                // 错误信息
                activity.dialog_tag = false;
                bundle = msg.getData();
                message = bundle.getString("errorMsg");
                activity.showMessage("提示", message, 1,
                        true);
                break;
            case 5:
                // 取消交易、交易超时
                activity.dialog_tag = false;
                activity.dismissLoadingDialog();
                bundle = msg.getData();
                message = bundle.getString("tradeMsg");
                activity.showMessage("提示", message,
                        3, true);
                break;

        }
    }
}
