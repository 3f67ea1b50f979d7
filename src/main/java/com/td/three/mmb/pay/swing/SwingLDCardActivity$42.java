/*
 * Drives the card-reading sequence of SwingLDCardActivity as a message handler. Each code starts
 * one reader call or activity step, and the listeners created here post the next code when their
 * step succeeds. A magnetic-stripe card goes through 4 (plain PAN) and 0 (encrypted tracks), then
 * 2 (PIN on the reader) unless the activity shows its own input. An IC card goes through 1, whose
 * listeners handle card data and PIN together. Codes 13 to 15 run the limit check, card
 * authentication with a server response map, and an auth alert.
 */
package com.td.three.mmb.pay.swing;

import android.os.Handler;
import android.os.Message;

import com.landicorp.android.mpos.reader.model.InputPinParameter;
import com.landicorp.android.mpos.reader.model.StartPBOCParam;
import com.td.three.mmb.pay.utils.AmountUtils;
import com.td.three.mmb.pay.utils.Utils;

import java.util.Map;

class SwingLDCardActivity$42 extends Handler {
    final SwingLDCardActivity activity;

    SwingLDCardActivity$42(SwingLDCardActivity activity) {
        this.activity = activity;
    }

    public void handleMessage(Message message) {
        // Codes without a case, such as 6 to 12, are ignored.
        switch(message.what) {
            case 0:
                this.activity.reader.getTrackDataCipher(new SwingLDCardActivity$42$2(this));
                break;
            case 1:
                StartPBOCParam param = new StartPBOCParam();
                // The authorized amount goes through AmountUtils.change12, and the other amount is
                // twelve zeros. Date and time come from the current clock as yyMMdd and HHmmss;
                // for example, 2:05:09 pm gives 140509.
                param.setTransactionType(this.activity.emvTradeType);
                param.setAuthorizedAmount(AmountUtils.change12(this.activity.amount));
                param.setOtherAmount("000000000000");
                param.setDate(Utils.getCurrentDate("yyMMdd"));
                param.setTime(Utils.getCurrentDate("HHmmss"));
                param.setForbidContactCard(false);
                // Online processing is forced, and with all three forbid flags false, contact,
                // contactless and magic cards are all accepted.
                param.setForceOnline(true);
                param.setForbidMagicCard(false);
                param.setForbidContactlessCard(false);
                this.activity.progressDialog.setMessage("正在获取IC卡信息");
                // The $42$4 listener receives the EMV process result. The $42$5 listener receives
                // the PBOC start result, which carries the IC data and the PIN.
                this.activity.reader.startPBOC(param, new SwingLDCardActivity$42$4(this), new SwingLDCardActivity$42$5(this));
                break;
            case 2:
                InputPinParameter parameter = new InputPinParameter();
                parameter.setCardNO(this.activity.acNo);
                // The reader's PIN entry gets the PAN from acNo, a timeout of 96 in the reader
                // library's unit, and the same change12 amount as the PBOC request.
                parameter.setTimeout(96L);
                parameter.setAmount(AmountUtils.change12(this.activity.amount));
                this.activity.reader.inputPin(parameter, new SwingLDCardActivity$42$3(this));
                break;
            case 3:
                this.activity.reader.PBOCStop(new SwingLDCardActivity$42$6(this));
                break;
            case 4:
                this.activity.reader.getPANPlain(new SwingLDCardActivity$42$1(this));
                break;
            case 5:
                this.activity.waitingcard();
                break;
            case 13:
                this.activity.bank_Limit_CheckFun();
                break;
            case 14:
                // The cast requires message.obj to be a Map, as the $40 listener posts for code
                // 14. Code 15 likewise needs a String.
                Map authMap = (Map)message.obj;
                this.activity.bank_CardAuthen(authMap);
                break;
            case 15:
                String authMessage = (String)message.obj;
                this.activity.alertAuth(authMessage);
                break;
            default:
                break;
        }

    }
}
