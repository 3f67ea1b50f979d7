/*
 * Handles numbered messages by changing the progress dialog, showing alerts and toasts, and
 * starting the next payment step; the codes match those the card-reading callback posts to
 * MFHandler. Several cases chain steps by posting again to MFHandler or to handlerMain: 7 forwards
 * to 5 to run cashIn, and 6 restarts the connect-and-read pass. Fields such as resultStartEmv and
 * magcardResult must be set before the message that reads them is sent.
 */
package com.td.three.mmb.pay.swing;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.mf.mpos.pub.CommEnum;
import com.td.three.mmb.pay.config.PayConstants;
import com.td.three.mmb.pay.view.common.T;
import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

import java.util.Map;

class SwingLDCardActivity$44 extends Handler {
    final SwingLDCardActivity activity;

    SwingLDCardActivity$44(SwingLDCardActivity swingLDCardActivity) {
        this.activity = swingLDCardActivity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                // msg.obj must be non-null text. With arg1 0, message 1 is scheduled 3000 ms
                // later, so error text stays visible for three seconds before the dialog closes;
                // with arg1 1 the dialog stays open.
                this.activity.pd.setMessage(msg.obj.toString());
                if (msg.arg1 == 0) {
                    this.activity.MFHandler.sendEmptyMessageDelayed(1, 3000);
                }
                break;
            case 1:
                this.activity.pd.dismiss();
                break;
            // Reached after a good magnetic read when sdkFlag is not "04".
            case 2:
                this.activity.pd.dismiss();
                this.activity.pop.show(this.activity);
                break;
            case 3:
                // Acts only when the chip requested an online PIN; otherwise nothing follows and
                // the progress dialog stays open. With sdkFlag "04" PIN entry goes through
                // handlerMain message 2, and other flags show pop.
                if (this.activity.resultStartEmv.onlinePinInput) {
                    this.activity.pd.dismiss();
                    if (PayConstants.sdkFlag.equals("04")) {
                        this.activity.handlerMain.sendEmptyMessage(2);
                    } else {
                        this.activity.pop.show(this.activity);
                    }
                }
                break;
            case 4:
                this.activity.pd.setMessage("磁条卡");
                if (this.activity.magcardResult.commResult.equals(CommEnum.COMMRET.NOERROR)) {
                    this.activity.span = this.activity.magcardResult.sPan;
                    this.activity.acNo = this.activity.magcardResult.sPan;
                    if (this.activity.magcardResult.commResult.equals(CommEnum.COMMRET.NOERROR)) {
                        this.activity.expireData = this.activity.magcardResult.sExpData;
                        this.activity.cardTrack2 = this.activity.magcardResult.sTrack2;
                        this.activity.cardTrack3 = this.activity.magcardResult.sTrack3;
                        // With sdkFlag "04" the PIN is computed here and cashIn follows at once; a
                        // failure only toasts and leaves the progress dialog open.
                        if (PayConstants.sdkFlag.equals("04")) {
                            if (this.activity.inputPinBlue()) {
                                this.activity.cashIn();
                                return;
                            }
                            T.ss("密码计算错误!");
                            return;
                        }
                        this.activity.MFHandler.sendEmptyMessage(2);
                        return;
                    }
                    this.activity.pd.setMessage(this.activity.magcardResult.commResult.toDisplayName());
                    this.activity.MFHandler.sendEmptyMessage(1);
                    return;
                }
                // A failed track read shows its error for three seconds before closing, the same
                // timing as case 0 with arg1 0.
                this.activity.pd.setMessage("读取磁条卡信息失败!");
                this.activity.MFHandler.sendEmptyMessageDelayed(1, 3000);
                break;
            case 5:
                this.activity.cashIn();
                break;
            case 6:
                // Asks handlerMain for message 0, the full connect-and-read pass, and reopens the
                // progress dialog; every retry button below ends up here.
                this.activity.handlerMain.sendEmptyMessage(0);
                this.activity.pd.setMessage("开始连接设备");
                this.activity.pd.show();
                break;
            case 7:
                // Reached 300 ms after a good PIN entry, and only forwards to case 5.
                this.activity.MFHandler.sendEmptyMessage(5);
                break;
            case 8:
                Toast.makeText(this.activity.getApplicationContext(), "请重新点击确认", Toast.LENGTH_LONG).show();
                break;
            case 9:
                Toast.makeText(this.activity.getApplicationContext(), msg.obj.toString(), Toast.LENGTH_LONG).show();
                break;
            case 10:
                // Cases 10 to 12 close the progress dialog if it is showing, then replace
                // alertDialog with a new alert whose confirm button posts 6.
                if (this.activity.pd != null && this.activity.pd.isShowing()) {
                    this.activity.pd.dismiss();
                }
                this.activity.alertDialog = new SweetAlertDialog(this.activity).setTitleText(msg.obj.toString()).setConfirmClickListener(new SwingLDCardActivity$44$1(this)).setConfirmText("重新刷卡");
                this.activity.alertDialog.show();
                break;
            case 11:
                if (this.activity.pd != null && this.activity.pd.isShowing()) {
                    this.activity.pd.dismiss();
                }
                this.activity.alertDialog = new SweetAlertDialog(this.activity).setTitleText(msg.obj.toString()).setConfirmClickListener(new SwingLDCardActivity$44$2(this)).setConfirmText("重新刷卡");
                this.activity.alertDialog.show();
                break;
            case 12:
                if (this.activity.pd != null && this.activity.pd.isShowing()) {
                    this.activity.pd.dismiss();
                }
                // Uses fixed title text and ignores msg.obj, so it can be sent as an empty
                // message, as the exception path does.
                this.activity.alertDialog = new SweetAlertDialog(this.activity).setTitleText("提示").setConfirmClickListener(new SwingLDCardActivity$44$3(this)).setConfirmText("请确认刷卡器正常连接");
                this.activity.alertDialog.show();
                break;
            case 13:
                this.activity.bank_Limit_CheckFun();
                break;
            case 14:
                // msg.obj must be a Map here and a String in case 15, or the cast throws
                // ClassCastException.
                this.activity.bank_CardAuthen((Map) msg.obj);
                break;
            case 15:
                this.activity.alertAuth((String) msg.obj);
                break;
            default:
                break;
        }
    }
}
