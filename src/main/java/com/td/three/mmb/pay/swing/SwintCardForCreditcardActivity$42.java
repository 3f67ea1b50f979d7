/*
 * Main-thread handler that drives the card-reading flow by message number. IC cards use 1 (start
 * PBOC). Magnetic cards use 4 (read PAN), then 0 (read the track cipher), then 2 (PIN entry on the
 * reader). Message 3 stops PBOC and 5 waits for a card. Messages 13 to 15 call the activity's
 * limit check, card authentication and authentication dialog. Each reader step passes a listener
 * from this handler's nested classes, and those listeners post the next message.
 */
package com.td.three.mmb.pay.swing;

import android.os.Handler;
import android.os.Message;

import com.landicorp.android.mpos.reader.model.InputPinParameter;
import com.landicorp.android.mpos.reader.model.StartPBOCParam;
import com.td.three.mmb.pay.utils.AmountUtils;
import com.td.three.mmb.pay.utils.Utils;

import java.util.Map;

class SwintCardForCreditcardActivity$42 extends Handler
{
  final SwintCardForCreditcardActivity activity;

  SwintCardForCreditcardActivity$42(SwintCardForCreditcardActivity activity)
  {
    this.activity = activity;
  }

  public void handleMessage(Message message)
  {
    switch (message.what)
    {

    case 1:
    	//启动PBOC;
    	StartPBOCParam pparam = new StartPBOCParam();
    	pparam.setTransactionType(this.activity.emvTradeType);//交易类型;
    	// change12 formats the amount here and again for PIN entry in case 2, so both steps send
    	// the same twelve-character value.
    	pparam.setAuthorizedAmount(AmountUtils.change12(this.activity.amount));//交易金额
		pparam.setOtherAmount("000000000000");//其他金额（现金返现）
		pparam.setDate(Utils.getCurrentDate("yyMMdd"));
		pparam.setTime(Utils.getCurrentDate("HHmmss"));
		pparam.setForbidContactCard(false);
		pparam.setForceOnline(true);
		pparam.setForbidMagicCard(false);
		pparam.setForbidContactlessCard(false);
    	
		this.activity.progressDialog.setMessage("正在获取IC卡信息");
		// 启动PBOC：开始读取信用卡或借记卡的信息
		this.activity.reader.startPBOC(pparam, new SwintCardForCreditcardActivity$42$4(this),new SwintCardForCreditcardActivity$42$5(this));
      return;


	case 2:
		InputPinParameter parameter = new InputPinParameter();
		parameter.setCardNO(this.activity.acNo);
		parameter.setTimeout(96L);
		parameter.setAmount(AmountUtils.change12(this.activity.amount));
		this.activity.reader.inputPin(parameter, new SwintCardForCreditcardActivity$42$3(this));
	      return;
	case 3:
	    this.activity.reader.PBOCStop(new SwintCardForCreditcardActivity$42$6(this));
	      return;
    case 4:
        this.activity.reader.getPANPlain(new SwintCardForCreditcardActivity$42$1(this));
        return;
    case 5:
        this.activity.waitingcard();
        return;
    case 0:
    	//获取磁道密文;
 		this.activity.reader.getTrackDataCipher(new SwintCardForCreditcardActivity$42$2(this));
      return;
    case 13 ://联网获取限额
    	this.activity.bank_Limit_CheckFun();
    	// Cases 13 to 15 use break rather than return. Since nothing follows the switch, both end
    	// the method the same way.
    	break;
    case 14 ://持卡人与身份证校验
    	Map authenInfo = (Map)message.obj;
    	this.activity.bank_CardAuthen(authenInfo);
    	break;
    case 15: //本人身份认证弹窗
    	String authMessage = (String)message.obj;
    	this.activity.alertAuth(authMessage);
    	break;
    }
  }
}
