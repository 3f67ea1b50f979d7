/*
 * Runs one card-reading pass on a card reader through the Controler API, and answers PIN-entry
 * requests, as a Handler.Callback keyed on msg.what. For what 0 it connects and reads the reader's
 * serial. It then opens the reader for the activity's amount and reads the card: a chip card
 * through StartEmv and GetEmvData, a swiped card through its magnetic tracks. The card data is
 * stored on fields of the shared activity. Each status and outcome goes to the activity's
 * MFHandler as a numbered message, which updates the progress dialog, shows alerts or moves on to
 * PIN entry and cashIn. For what 1 and what 2 it turns an entered PIN into a PIN block and, on
 * success, leads on to cashIn.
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

/**
 * Holds no state of its own: every result is written to fields of the activity passed in, where
 * MFHandler later reads them (resultStartEmv, magcardResult).
 */
class SwingLDCardActivity$43 implements Handler.Callback {
    final SwingLDCardActivity activity;

    SwingLDCardActivity$43(SwingLDCardActivity swingLDCardActivity) {
        this.activity = swingLDCardActivity;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Each Controler call in this branch returns its result directly, so the pass waits on the
        // reader step by step and reports progress only through messages posted to MFHandler.
        if (msg.what == 0) {
            try {
                // For sdkFlag "04" or "02" the reader is reached by the identifier in
                // PayConstants.deviceInfo, and by its name when that identifier is empty. For "03"
                // connectPos gets an empty string. For any other flag rc keeps the value it held
                // before this message.
                if (PayConstants.sdkFlag.equals("04") || PayConstants.sdkFlag.equals("02")) {
                    this.activity.mac = PayConstants.deviceInfo.getIdentifier();
                    if (TextUtils.isEmpty(this.activity.mac)) {
                        Message msg01 = this.activity.MFHandler.obtainMessage();
                        // arg1 1 leaves the text on the progress dialog; every failure below uses
                        // arg1 0, which makes MFHandler close the dialog 3000 ms later.
                        msg01.arg1 = 1;
                        msg01.what = 0;
                        msg01.obj = "正在扫描设备!";
                        this.activity.MFHandler.sendMessage(msg01);
                        this.activity.rc = Controler.connectPos(PayConstants.deviceInfo.getName());
                    } else {
                        this.activity.rc = Controler.connectPos(this.activity.mac);
                    }
                } else if (PayConstants.sdkFlag.equals("03")) {
                    this.activity.rc = Controler.connectPos("");
                }
                // Every later step needs a live connection; a failed one only posts 设备连接失败 (device
                // connection failed) and ends the pass.
                if (this.activity.rc.bConnected) {
                    Controler.ResetPos();
                    Message msg02 = this.activity.MFHandler.obtainMessage();
                    msg02.arg1 = 1;
                    msg02.what = 0;
                    msg02.obj = "设备连接成功";
                    this.activity.MFHandler.sendMessage(msg02);
                    ReadPosInfoResult readPosInfoResult = Controler.ReadPosInfo();
                    if (readPosInfoResult.commResult.equals(CommEnum.COMMRET.NOERROR)) {
                        this.activity.sn = readPosInfoResult.sn;
                        // The serial also serves as posId, and it is copied into the order once a
                        // card type has been handled (setTrmmodno below).
                        this.activity.posId = this.activity.sn;
                        // Only a reader whose serial equals PayConstants.terminalNo may take the card.
                        // Any other serial posts 1, which just closes the progress dialog.
                        if (this.activity.sn.equals(PayConstants.terminalNo)) {
                            Message msg03 = this.activity.MFHandler.obtainMessage();
                            msg03.arg1 = 1;
                            msg03.what = 0;
                            msg03.obj = "请插卡或者刷卡";
                            this.activity.MFHandler.sendMessage(msg03);
                            // The amount in fen, as StartEmv takes it: "12.50" becomes 1250.
                            OpenCardReaderResult openCardReaderResult = Controler.OpenCardReader("消费", Long.valueOf(AmountUtils.changeY2F(this.activity.amount)), 60, CommEnum.OPENCARDTYPE.COMBINED, "");
                            // what 9 toasts the reported card type before commResult is checked,
                            // so the user sees it even when opening the reader fails.
                            Message msg04 = this.activity.MFHandler.obtainMessage();
                            msg04.what = 9;
                            msg04.obj = openCardReaderResult.cardType.toDisplayName();
                            this.activity.MFHandler.sendMessage(msg04);
                            if (openCardReaderResult.commResult.equals(CommEnum.COMMRET.NOERROR)) {
                                // what 10 shows an alert whose 重新刷卡 (swipe again) button posts
                                // MFHandler message 6, which starts the whole pass again.
                                msg04 = this.activity.MFHandler.obtainMessage();
                                msg04.what = 10;
                                // A card that must be inserted instead of swiped, a check error
                                // and a timeout all end in that alert; none of them sets paytType
                                // or touches the order.
                                if (openCardReaderResult.cardType.equals(CommEnum.SWIPECARDTYPE.FORCEIC)) {
                                    msg04.obj = "请用户插卡";
                                    this.activity.MFHandler.sendMessage(msg04);
                                } else if (openCardReaderResult.cardType.equals(CommEnum.SWIPECARDTYPE.CHECKERR)) {
                                    msg04.obj = openCardReaderResult.cardType.toDisplayName();
                                    this.activity.MFHandler.sendMessage(msg04);
                                } else if (openCardReaderResult.cardType.equals(CommEnum.SWIPECARDTYPE.TIMEOVER)) {
                                    msg04.obj = "用户没有刷卡";
                                    this.activity.MFHandler.sendMessage(msg04);
                                } else {
                                    // Chip path: paytType becomes "01", which the what 1 branch
                                    // uses to decide whether an EMV session must be ended.
                                    if (openCardReaderResult.cardType.equals(CommEnum.SWIPECARDTYPE.ICCARD)) {
                                        this.activity.paytType = "01";
                                        Message msgDealICCard = this.activity.MFHandler.obtainMessage();
                                        msgDealICCard.arg1 = 1;
                                        msgDealICCard.what = 0;
                                        msgDealICCard.obj = "正在获取IC卡信息,请稍等...";
                                        this.activity.MFHandler.sendMessage(msgDealICCard);
                                        // StartEmv gets the fen amount with 0 as the second
                                        // amount, a sale, e-cash forbidden, the full flow and
                                        // forced online; the result is kept on the activity
                                        // because MFHandler message 3 reads onlinePinInput from
                                        // it.
                                        this.activity.resultStartEmv = Controler.StartEmv(Long.valueOf(AmountUtils.changeY2F(this.activity.amount)), 0L, CommEnum.TRANSTYPE.FUNC_SALE, CommEnum.ECASHPERMIT.FORBIT, CommEnum.EMVEXECTYPE.FULL, CommEnum.FORCEONLINE.YES);
                                        if (this.activity.resultStartEmv.commResult.equals(CommEnum.COMMRET.NOERROR)) {
                                            // SUCC, ONLINE and ACCEPT all count as a usable chip
                                            // result; any other execResult ends the session and
                                            // reports the enum name.
                                            if (this.activity.resultStartEmv.execResult.equals(CommEnum.STARTEMVRESULT.SUCC) || this.activity.resultStartEmv.execResult.equals(CommEnum.STARTEMVRESULT.ONLINE) || this.activity.resultStartEmv.execResult.equals(CommEnum.STARTEMVRESULT.ACCEPT)) {
                                                GetEmvDataResult getEmvData = Controler.GetEmvData(CommEnum.TRANSTYPE.FUNC_SALE, true);
                                                if (getEmvData.commResult.equals(CommEnum.COMMRET.NOERROR)) {
                                                    this.activity.span = getEmvData.pan;
                                                    this.activity.cardTrack2 = getEmvData.track2;
                                                    this.activity.expireData = getEmvData.expiredate;
                                                    this.activity.panSerial = getEmvData.pansn;
                                                    this.activity.acNo = this.activity.span;
                                                    String strEmvData = new String();
                                                    // Each TLV byte becomes two lowercase hex digits,
                                                    // negative bytes as their unsigned value: bytes
                                                    // {0x0A, (byte) 0xFF} give "0aff".
                                                    for (int i = 0; i < getEmvData.tlvData.length; i++) {
                                                        strEmvData = strEmvData + String.format("%02x", new Object[]{Byte.valueOf(getEmvData.tlvData[i])});
                                                    }
                                                    this.activity.icCardData = strEmvData;
                                                    // The EMV session stays open here; the what 1 or
                                                    // what 2 branch ends it after the PIN step.
                                                    this.activity.MFHandler.sendEmptyMessage(3);
                                                } else {
                                                    msg04 = this.activity.MFHandler.obtainMessage();
                                                    msg04.arg1 = 0;
                                                    msg04.what = 0;
                                                    msg04.obj = "GetEmvData" + getEmvData.commResult.toDisplayName();
                                                    // Each chip failure path calls EndEmv before it
                                                    // reports the error.
                                                    Controler.EndEmv();
                                                    this.activity.MFHandler.sendMessage(msg04);
                                                }
                                            } else {
                                                msg04 = this.activity.MFHandler.obtainMessage();
                                                msg04.arg1 = 0;
                                                msg04.what = 0;
                                                msg04.obj = "IC卡执行流程出错" + this.activity.resultStartEmv.execResult.name();
                                                Controler.EndEmv();
                                                this.activity.MFHandler.sendMessage(msg04);
                                            }
                                        } else {
                                            msg04 = this.activity.MFHandler.obtainMessage();
                                            msg04.arg1 = 0;
                                            msg04.what = 0;
                                            msg04.obj = "StartEMV" + this.activity.resultStartEmv.commResult.toDisplayName();
                                            Controler.EndEmv();
                                            this.activity.MFHandler.sendMessage(msg04);
                                        }
                                    } else {
                                        // Any other card type reaching here sets paytType "02",
                                        // but only MAGCARD is read; message 4 makes MFHandler copy
                                        // the tracks and go on to PIN entry.
                                        this.activity.paytType = "02";
                                        if (openCardReaderResult.cardType.equals(CommEnum.SWIPECARDTYPE.MAGCARD)) {
                                            this.activity.magcardResult = Controler.ReadMagcard(CommEnum.READCARDTRACK.COMBINED, CommEnum.PANMASK.NOMASK);
                                            this.activity.MFHandler.sendEmptyMessage(4);
                                        } else {
                                            msg04 = this.activity.MFHandler.obtainMessage();
                                            msg04.arg1 = 0;
                                            msg04.what = 0;
                                            msg04.obj = this.activity.magcardResult.commResult.toDisplayName();
                                            this.activity.MFHandler.sendMessage(msg04);
                                        }
                                    }
                                    // Runs after both the chip and the non-chip paths, whatever
                                    // their outcome, so the order carries the reader serial even
                                    // when reading failed.
                                    this.activity.order.setTrmmodno(readPosInfoResult.sn);
                                }
                            } else {
                                msg04 = this.activity.MFHandler.obtainMessage();
                                msg04.arg1 = 0;
                                msg04.what = 0;
                                msg04.obj = openCardReaderResult.commResult.toDisplayName();
                                this.activity.MFHandler.sendMessage(msg04);
                            }
                        } else {
                            this.activity.MFHandler.sendEmptyMessage(1);
                        }
                    } else {
                        Message msg03 = this.activity.MFHandler.obtainMessage();
                        msg03.arg1 = 0;
                        msg03.what = 0;
                        msg03.obj = "获取设备信息失败";
                        this.activity.MFHandler.sendMessage(msg03);
                    }
                } else {
                    Message msg03 = this.activity.MFHandler.obtainMessage();
                    msg03.arg1 = 0;
                    msg03.what = 0;
                    msg03.obj = "设备连接失败";
                    this.activity.MFHandler.sendMessage(msg03);
                }
            } catch (Exception e) {
                // Any exception anywhere in the pass posts 12; that alert's confirm button sends
                // message 6, which starts the pass again.
                this.activity.MFHandler.sendEmptyMessage(12);
            }
        } else if (msg.what != 1) {
            if (msg.what == 2) {
                // inputPinBlue takes no PIN text from this message; success posts 5 to run cashIn,
                // and failure shows 密码计算失败 (PIN calculation failed) for three seconds.
                if (this.activity.inputPinBlue()) {
                    this.activity.MFHandler.sendEmptyMessage(5);
                } else {
                    Message msgError = this.activity.MFHandler.obtainMessage();
                    msgError.arg1 = 0;
                    msgError.what = 0;
                    msgError.obj = "密码计算失败!";
                    this.activity.MFHandler.sendMessage(msgError);
                }
                // EndEmv runs after either outcome, whereas the what 1 branch ends the session
                // only for chip cards.
                Controler.EndEmv();
            }
        } else {
            // msg.obj must be non-null, because its text is the PIN given to inputpin, and this
            // branch has no try around it.
            if (this.activity.inputpin(msg.obj.toString())) {
                // Success waits 300 ms and then posts 7, which MFHandler forwards as 5 to run
                // cashIn; failure posts 8, a toast asking the user to confirm again.
                this.activity.MFHandler.sendEmptyMessageDelayed(7, 300);
            } else {
                this.activity.MFHandler.sendEmptyMessage(8);
            }
            // Only a chip read (paytType "01") opened an EMV session that needs closing.
            if (this.activity.paytType.equals("01")) {
                Controler.EndEmv();
            }
        }
        // Returning false lets the Handler this callback is attached to run its own handleMessage
        // as well.
        return false;
    }
}
