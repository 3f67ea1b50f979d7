/*
 * Runs the card-reader side of a credit-card sale as a Handler.Callback, chosen by message code.
 * Code 0 connects to the reader and checks its serial against the configured terminal number. It
 * then opens the reader for a card and reads either chip data through EMV or magnetic tracks,
 * storing every result in the activity's fields. Codes 1 and 2 compute the PIN and end the EMV
 * session. Progress, errors and next steps are not handled here but posted as numbered messages to
 * the activity's MFHandler, so what happens after each branch depends on how that handler treats
 * the code.
 */
package com.td.three.mmb.pay.swing;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.Controler;
import com.mf.mpos.pub.result.GetEmvDataResult;
import com.mf.mpos.pub.result.OpenCardReaderResult;
import com.mf.mpos.pub.result.ReadPosInfoResult;
import com.td.three.mmb.pay.config.PayConstants;
import com.td.three.mmb.pay.utils.AmountUtils;

class SwintCardForCreditcardActivity$43 implements Handler.Callback {

    SwintCardForCreditcardActivity$43(SwintCardForCreditcardActivity act) {

        this.activity = act;
    }

    @Override
    public boolean handleMessage(Message message) {
        // Code 0 makes its reader calls one after another: connect, reset, read info, open the
        // reader, then EMV or a magnetic read. Any exception from them, including one from a null
        // result, lands in the catch and posts code 12.
        if (message.what == 0) {
            try {
                // Device types "04" and "02" connect by the stored identifier, or by the device
                // name when the identifier is empty, and "03" connects with an empty string. For
                // any other type rc keeps its earlier value, so a null rc throws at the bConnected
                // check and ends in code 12.
                if (!PayConstants.deviceType.equals("04") && !PayConstants.deviceType.equals("02")) {
                    if (PayConstants.deviceType.equals("03")) {
                        this.activity.rc = Controler.connectPos("");
                    }
                } else {
                    this.activity.mac = PayConstants.deviceInfo.getIdentifier();
                    if (TextUtils.isEmpty(this.activity.mac)) {
                        // On a code-0 message arg1 1 keeps the progress text up, while arg1 0
                        // marks an error that the $44 handler closes 3000 ms later.
                        Message scanMessage = this.activity.MFHandler.obtainMessage();
                        scanMessage.arg1 = 1;
                        scanMessage.what = 0;
                        scanMessage.obj = "正在扫描设备!";
                        this.activity.MFHandler.sendMessage(scanMessage);
                        this.activity.rc = Controler.connectPos(PayConstants.deviceInfo.getName());
                    } else {
                        this.activity.rc = Controler.connectPos(this.activity.mac);
                    }
                }

                if (this.activity.rc.bConnected) {
                    Controler.ResetPos();
                    Message connectedMessage = this.activity.MFHandler.obtainMessage();
                    connectedMessage.arg1 = 1;
                    connectedMessage.what = 0;
                    connectedMessage.obj = "设备连接成功";
                    this.activity.MFHandler.sendMessage(connectedMessage);
                    // The serial read here becomes both sn and posId, and after an accepted card
                    // it is passed to order.setTrmmodno.
                    ReadPosInfoResult posinfo = Controler.ReadPosInfo();
                    if (posinfo.commResult.equals(CommEnum.COMMRET.NOERROR)) {
                        this.activity.sn = posinfo.sn;
                        this.activity.posId = this.activity.sn;
                        // Only a reader whose serial equals PayConstants.terminalNo may take a card.
                        // Any other reader gets message 1, which just closes the progress dialog.
                        if (this.activity.sn.equals(PayConstants.terminalNo)) {
                            Message swipeMessage = this.activity.MFHandler.obtainMessage();
                            swipeMessage.arg1 = 1;
                            swipeMessage.what = 0;
                            swipeMessage.obj = "请插卡或者刷卡";
                            this.activity.MFHandler.sendMessage(swipeMessage);
                            // amount is converted from yuan to fen through AmountUtils.changeY2F,
                            // so "25" gives 2500 and "25.5" gives 2550.
                            OpenCardReaderResult opencardrst = Controler.OpenCardReader("消费", Long.valueOf(AmountUtils.changeY2F(this.activity.amount)), 60, CommEnum.OPENCARDTYPE.COMBINED, "");

                            // Code 9 toasts the detected card type on every open, before
                            // commResult is checked.
                            Message obj = this.activity.MFHandler.obtainMessage();
                            obj.what = 9;
                            obj.obj = opencardrst.cardType.toDisplayName();
                            this.activity.MFHandler.sendMessage(obj);
                            if (opencardrst.commResult.equals(CommEnum.COMMRET.NOERROR)) {
                                // FORCEIC, CHECKERR and TIMEOVER all post code 10 and differ only
                                // in the title text. That code shows a dialog whose confirm
                                // restarts the flow through code 6.
                                Message cardMessage = this.activity.MFHandler.obtainMessage();
                                cardMessage.what = 10;
                                if (opencardrst.cardType.equals(CommEnum.SWIPECARDTYPE.FORCEIC)) {
                                    cardMessage.obj = "请用户插卡";
                                    this.activity.MFHandler.sendMessage(cardMessage);
                                } else if (opencardrst.cardType.equals(CommEnum.SWIPECARDTYPE.CHECKERR)) {
                                    cardMessage.obj = opencardrst.cardType.toDisplayName();
                                    this.activity.MFHandler.sendMessage(cardMessage);
                                } else if (opencardrst.cardType.equals(CommEnum.SWIPECARDTYPE.TIMEOVER)) {
                                    cardMessage.obj = "用户没有刷卡";
                                    this.activity.MFHandler.sendMessage(cardMessage);
                                } else {
                                    if (opencardrst.cardType.equals(CommEnum.SWIPECARDTYPE.ICCARD)) {
                                        // paytType "01" marks a chip payment, and the code-1 PIN
                                        // step ends the EMV session only when this value is set.
                                        this.activity.paytType = "01";
                                        Message icMessage = this.activity.MFHandler.obtainMessage();
                                        icMessage.arg1 = 1;
                                        icMessage.what = 0;
                                        icMessage.obj = "正在获取IC卡信息,请稍等...";
                                        this.activity.MFHandler.sendMessage(icMessage);
                                        // Like the reader-open amount above, this amount goes
                                        // through AmountUtils.changeY2F.
                                        this.activity.resultStartEmv = Controler.StartEmv(Long.valueOf(AmountUtils.changeY2F(this.activity.amount)), 0, CommEnum.TRANSTYPE.FUNC_SALE, CommEnum.ECASHPERMIT.FORBIT, CommEnum.EMVEXECTYPE.FULL, CommEnum.FORCEONLINE.YES);
                                        // resultStartEmv is kept on the activity because the
                                        // code-3 step later reads its onlinePinInput flag. A sale
                                        // goes on only on SUCC, ONLINE or ACCEPT, and each failure
                                        // path calls EndEmv before posting its error so the
                                        // session is closed.
                                        if (this.activity.resultStartEmv.commResult.equals(CommEnum.COMMRET.NOERROR)) {
                                            if (this.activity.resultStartEmv.execResult.equals(CommEnum.STARTEMVRESULT.SUCC) || this.activity.resultStartEmv.execResult.equals(CommEnum.STARTEMVRESULT.ONLINE) || this.activity.resultStartEmv.execResult.equals(CommEnum.STARTEMVRESULT.ACCEPT)) {
                                                // acNo mirrors the PAN, and pansn is stored as
                                                // panSerial.
                                                GetEmvDataResult emvresult = Controler.GetEmvData(CommEnum.TRANSTYPE.FUNC_SALE, true);
                                                if (emvresult.commResult.equals(CommEnum.COMMRET.NOERROR)) {
                                                    this.activity.span = emvresult.pan;
                                                    this.activity.cardTrack2 = emvresult.track2;
                                                    this.activity.expireData = emvresult.expiredate;
                                                    this.activity.panSerial = emvresult.pansn;
                                                    this.activity.acNo = this.activity.span;
                                                    // Each TLV byte becomes two lowercase hex digits
                                                    // with no separator, so bytes 0x9F, 0x26 give
                                                    // "9f26". A negative byte such as -1 gives "ff",
                                                    // because %x on a Byte uses its unsigned value.
                                                    String tlvHex = new String();
                                                    for (int index = 0; index < emvresult.tlvData.length; ++index) {
                                                        tlvHex = tlvHex + String.format("%02x", new Byte(emvresult.tlvData[index]));
                                                    }

                                                    this.activity.icCardData = tlvHex;
                                                    // Code 3 moves on to PIN entry once the chip fields
                                                    // are filled, and the EMV session stays open until
                                                    // code 1 or 2 ends it.
                                                    this.activity.MFHandler.sendEmptyMessage(3);
                                                } else {
                                                    Message emvDataError = this.activity.MFHandler.obtainMessage();
                                                    emvDataError.arg1 = 0;
                                                    emvDataError.what = 0;
                                                    emvDataError.obj = "GetEmvData" + emvresult.commResult.toDisplayName();
                                                    Controler.EndEmv();
                                                    this.activity.MFHandler.sendMessage(emvDataError);
                                                }
                                            } else {
                                                Message emvExecError = this.activity.MFHandler.obtainMessage();
                                                emvExecError.arg1 = 0;
                                                emvExecError.what = 0;
                                                emvExecError.obj = "IC卡执行流程出错" + this.activity.resultStartEmv.execResult.name();
                                                Controler.EndEmv();
                                                this.activity.MFHandler.sendMessage(emvExecError);
                                            }
                                        } else {
                                            Message startEmvError = this.activity.MFHandler.obtainMessage();
                                            startEmvError.arg1 = 0;
                                            startEmvError.what = 0;
                                            startEmvError.obj = "StartEMV" + this.activity.resultStartEmv.commResult.toDisplayName();
                                            Controler.EndEmv();
                                            this.activity.MFHandler.sendMessage(startEmvError);
                                        }
                                    } else {
                                        // Any non-chip card is marked "02". Only MAGCARD reads
                                        // tracks, unmasked, and hands the result to code 4 through
                                        // magcardResult.
                                        this.activity.paytType = "02";
                                        if (opencardrst.cardType.equals(CommEnum.SWIPECARDTYPE.MAGCARD)) {
                                            this.activity.magcardResult = Controler.ReadMagcard(CommEnum.READCARDTRACK.COMBINED, CommEnum.PANMASK.NOMASK);
                                            this.activity.MFHandler.sendEmptyMessage(4);
                                        } else {
                                            Message cardError = this.activity.MFHandler.obtainMessage();
                                            cardError.arg1 = 0;
                                            cardError.what = 0;
                                            cardError.obj = this.activity.magcardResult.commResult.toDisplayName();
                                            this.activity.MFHandler.sendMessage(cardError);
                                        }
                                    }
                                    // Reached for every card that passes the open step, chip or
                                    // not, but not for the three retry outcomes above.
                                    this.activity.order.setTrmmodno(posinfo.sn);
                                }
                            } else {
                                Message openCardError = this.activity.MFHandler.obtainMessage();
                                openCardError.arg1 = 0;
                                openCardError.what = 0;
                                openCardError.obj = opencardrst.commResult.toDisplayName();
                                this.activity.MFHandler.sendMessage(openCardError);
                            }
                        } else {
                            this.activity.MFHandler.sendEmptyMessage(1);
                        }
                    } else {
                        Message posInfoError = this.activity.MFHandler.obtainMessage();
                        posInfoError.arg1 = 0;
                        posInfoError.what = 0;
                        posInfoError.obj = "获取设备信息失败";
                        this.activity.MFHandler.sendMessage(posInfoError);
                    }
                } else {
                    Message connectFailMessage = this.activity.MFHandler.obtainMessage();
                    connectFailMessage.arg1 = 0;
                    connectFailMessage.what = 0;
                    connectFailMessage.obj = "设备连接失败";
                    this.activity.MFHandler.sendMessage(connectFailMessage);
                }
            } catch (Exception e) {
                // Code 12 shows a dialog asking the user to check the reader connection, and its
                // confirm restarts the flow through code 6.
                this.activity.MFHandler.sendEmptyMessage(12);
            }
        } else if (message.what == 1) {
            if (!this.activity.inputpin(message.obj.toString())) {
                this.activity.MFHandler.sendEmptyMessage(8);
            } else {
                this.activity.MFHandler.sendEmptyMessageDelayed(7, 300);
            }

            if (this.activity.paytType.equals("01")) {
                Controler.EndEmv();
            }
        } else if (message.what == 2) {
            if (this.activity.inputPinBlue()) {
                this.activity.MFHandler.sendEmptyMessage(5);
            } else {
                Message pinError = this.activity.MFHandler.obtainMessage();
                pinError.arg1 = 0;
                pinError.what = 0;
                pinError.obj = "密码计算失败!";
                this.activity.MFHandler.sendMessage(pinError);
            }
            Controler.EndEmv();
        }

        // Returning false lets the Handler that owns this callback also run its own handleMessage,
        // per Android's Handler.Callback contract.
        return false;
    }
    /**
     * The activity whose fields this callback reads and writes; results are stored there rather
     * than returned.
     */
    private  SwintCardForCreditcardActivity activity ;
}
