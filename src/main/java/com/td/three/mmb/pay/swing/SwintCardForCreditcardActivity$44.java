/*
 * Drives the payment screen from numbered messages posted by the reader code. It updates or closes
 * the progress dialog, shows the PIN pad, applies magnetic-card results, shows retry dialogs and
 * starts cashIn. Several codes chain into others, as 7 into 5. Each retry dialog's confirm posts
 * 6, which asks handlerMain for code 0 to reconnect and read a card again.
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

class SwintCardForCreditcardActivity$44 extends Handler {


    SwintCardForCreditcardActivity$44(SwintCardForCreditcardActivity act) {
        super();this.activity = act;
    }

    @Override
    public void handleMessage(Message message) {
        switch(message.what) {
            // obj is the status text. arg1 0 marks an error, so the dialog closes itself 3000 ms
            // later through code 1, while any other arg1 leaves it open for the next step.
            case 0: {
                this.activity.pd.setMessage(message.obj.toString());
                if(message.arg1 == 0) {
                    this.activity.MFHandler.sendEmptyMessageDelayed(1, 3000);
                }

                break;
            }
            case 1: {
                this.activity.pd.dismiss();
                break;
            }
            case 2: {
                this.activity.pd.dismiss();
                this.activity.pop.show(this.activity);
                break;
            }
            // Only a chip card that needs an online PIN moves on: device "04" asks handlerMain for
            // code 2, and other devices show pop. If onlinePinInput is false, nothing is posted
            // and the progress dialog stays up.
            case 3: {
                if(this.activity.resultStartEmv.onlinePinInput) {
                    this.activity.pd.dismiss();
                    if(PayConstants.deviceType.equals("04")) {
                        this.activity.handlerMain.sendEmptyMessage(2);
                    } else {
                        this.activity.pop.show(this.activity);
                    }
                }

                break;
            }
            // Reached after ReadMagcard. A failed read shows an error text and closes the dialog
            // after 3000 ms, skipping the PIN step.
            case 4: {
                this.activity.pd.setMessage("磁条卡");
                if(!this.activity.magcardResult.commResult.equals(CommEnum.COMMRET.NOERROR)) {
                    this.activity.pd.setMessage("读取磁条卡信息失败!");
                    this.activity.MFHandler.sendEmptyMessageDelayed(1, 3000);
                    break;
                }

                // The PAN is copied to both span and acNo, as the chip path does.
                this.activity.span = this.activity.magcardResult.sPan;
                this.activity.acNo = this.activity.magcardResult.sPan;
                if(this.activity.magcardResult.commResult.equals(CommEnum.COMMRET.NOERROR)) {
                    this.activity.expireData = this.activity.magcardResult.sExpData;
                    this.activity.cardTrack2 = this.activity.magcardResult.sTrack2;
                    this.activity.cardTrack3 = this.activity.magcardResult.sTrack3;
                    // Device "04" computes the PIN and submits at once. Other devices show the pin
                    // pad (the screen's MFHandler takes message 2 for the payment once the PIN is made).
                    if(PayConstants.deviceType.equals("04")) {
                        if(this.activity.inputPinBlue()) {
                            this.activity.cashIn();
                        } else {
                            T.ss("密码计算错误!");
                        }
                    } else {
                        this.activity.pd.dismiss();
                        this.activity.pop.show(this.activity);
                    }
                } else {
                    this.activity.pd.setMessage(this.activity.magcardResult.commResult.toDisplayName());
                    this.activity.MFHandler.sendEmptyMessage(1);
                }

                break;
            }
            case 5: {
                this.activity.cashIn();
                break;
            }
            // Restart point for every retry dialog: handlerMain code 0 reconnects and waits for a
            // card, and the progress dialog is shown again with a connecting text.
            case 6: {
                this.activity.handlerMain.sendEmptyMessage(0);
                this.activity.pd.setMessage("开始连接设备");
                this.activity.pd.show();
                break;
            }
            // Code 7 only forwards to 5, so the 300 ms delay set by the PIN step passes before
            // cashIn runs.
            case 7: {
                this.activity.MFHandler.sendEmptyMessage(5);
                break;
            }
            case 8: {
                // Toast duration 1 equals Toast.LENGTH_LONG.
                Toast.makeText(this.activity.getApplicationContext(), "请重新点击确认", 1).show();
                break;
            }
            case 9: {
                Toast.makeText(this.activity.getApplicationContext(), message.obj.toString(), 1).show();
                break;
            }
            // Codes 10 and 11 build the same retry dialog with obj as its title. Each replaces
            // alertDialog, and its confirm posts code 6.
            case 10: {
                if(this.activity.pd != null && this.activity.pd.isShowing()) {
                    this.activity.pd.dismiss();
                }

                this.activity.alertDialog = new SweetAlertDialog(this.activity).setTitleText(message.obj.toString()).setConfirmClickListener(new SwintCardForCreditcardActivity$44$1(this));
                this.activity.alertDialog.setConfirmText("重新刷卡");
                this.activity.alertDialog.show();
                break;
            }
            case 11: {
                if(this.activity.pd != null && this.activity.pd.isShowing()) {
                    this.activity.pd.dismiss();
                }

                this.activity.alertDialog = new SweetAlertDialog(this.activity).setTitleText(message.obj.toString()).setConfirmClickListener(new SwintCardForCreditcardActivity$44$2(this));
                this.activity.alertDialog.setConfirmText("重新刷卡");
                this.activity.alertDialog.show();
                break;
            }
            // Fixed-title dialog posted from the reader callback's catch block; its confirm also
            // posts code 6.
            case 12: {
                if(this.activity.pd != null && this.activity.pd.isShowing()) {
                    this.activity.pd.dismiss();
                }

                this.activity.alertDialog = new SweetAlertDialog(this.activity).setTitleText("提示").setConfirmClickListener(new SwintCardForCreditcardActivity$44$3(this));
                this.activity.alertDialog.setConfirmText("请确认刷卡器正常连接");
                this.activity.alertDialog.show();
                break;
            }
            case 13:{
                this.activity.bank_Limit_CheckFun();
                break;
            }
            case 14: {
                // obj must be a Map for code 14 and a String for code 15, or the cast throws
                // ClassCastException.
                Map map = (Map) message.obj;
                this.activity.bank_CardAuthen(map);
                break;
            }
            case 15:{
                this.activity.alertAuth((String) message.obj);
                break;
            }
            default: {
                break;
            }
        }


    }
    /**
     * The activity that owns the progress dialog, the dialogs and the payment fields this handler
     * reads.
     */
    final SwintCardForCreditcardActivity activity ;
    }
