/*
 * Handler that drives the card-reading payment screen through message codes. Before dispatch, a
 * message's obj becomes the activity's show_msg: a String is used as it stands, and a map supplies
 * its "msg" entry. Code 31 matches the status text, copies card fields from the map's "data" entry
 * into the activity and then sends 2 to this same handler. Code 2 starts helper threads or shows
 * pop, and 1 calls cashIn. Codes 4 to 8 step through the BIN-table update, and 102 shows a dialog
 * with a confirm button.
 */
package com.td.three.mmb.pay.swing;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;

import com.td.three.mmb.pay.config.PayConstants;

import java.util.HashMap;

class SwingLDCardActivity$25 extends Handler {
    final SwingLDCardActivity activity;

    SwingLDCardActivity$25(SwingLDCardActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        // result stays null when obj is a String or absent, so the code 31 branches that read
        // result.get("data") depend on the message having carried a map.
        HashMap<String, Object> result = null;
        if (msg.obj != null) {
            if (msg.obj instanceof String) {
                this.activity.show_msg = (String) msg.obj;
            } else {
                result = (HashMap) msg.obj;
                this.activity.show_msg = (String) result.get("msg");
            }
        }
        // No code is dispatched unless all three flags are true, but show_msg has already been
        // updated above even when the message is then dropped.
        if (this.activity.tag_ && this.activity.isTag_ && PayConstants.swipeEnabled) {
            switch (msg.what) {
                case 1:
                    // paytType is set by code 31 to "01" for an IC card and "02" for a stripe
                    // card, so cashIn runs only after a card has been read.
                    if (this.activity.isTag && this.activity.paytType != null) {
                        this.activity.cashIn();
                    }
                    break;
                case 2:
                    // When getCardNoFlag is "1", thread $25$2 starts and the method returns,
                    // skipping the TAG checks below.
                    if ("1".equals(this.activity.getCardNoFlag)) {
                        new SwingLDCardActivity$25$2(this).start();
                        return;
                    } else if (this.activity.deviceConnected && this.activity.TAG == 1) {
                        new SwingLDCardActivity$25$3(this).start();
                    }
                    // With TAG 2 the progress dialog is dismissed and pop is shown. With TAG 1 and
                    // a connected device, thread $25$3 was started above instead.
                    if (this.activity.TAG == 2) {
                        if (this.activity.progressDialog != null) {
                            this.activity.progressDialog.dismiss();
                        }
                        this.activity.pop.show(this.activity);
                        return;
                    }
                    return;
                case 3:
                    if (this.activity.deviceConnected) {
                        new SwingLDCardActivity$25$4(this).start();
                    }
                    break;
                case 4:
                    this.activity.waitingTYcard();
                    break;
                case 5:
                    this.activity.updateBinInfo();
                    break;
                case 6:
                    String binB = msg.getData().getString("binB");
                    // binTag records which table letter goes to updateBinInfoData, "B" here and
                    // "C" for code 7.
                    this.activity.binTag = "B";
                    this.activity.updateBinInfoData(binB, this.activity.binTag);
                    break;
                case 7:
                    String binC = msg.getData().getString("binC");
                    this.activity.binTag = "C";
                    this.activity.updateBinInfoData(binC, this.activity.binTag);
                    break;
                case 8:
                    String tag = msg.getData().getString("tag");
                    this.activity.updateBinInfoCallBack(tag);
                    break;
                case 31:
                    // Only these exact status texts trigger work; any other text just replaces the
                    // progress dialog's message.
                    this.activity.progressDialog.setMessage(this.activity.show_msg);
                    if (this.activity.show_msg.equals("连接设备成功!")) {
                        this.activity.deviceConnected = true;
                        // The serial read here is later copied to posId when card data arrives,
                        // and it is also the order's terminal model number.
                        this.activity.deviceSn = this.activity.deviceApi.getDeviceSN();
                        this.activity.order.setTrmmodno(this.activity.deviceSn);
                        this.activity.waitingTYcard();
                    } else if (this.activity.show_msg.equals("获取IC卡信息成功!")) {
                        HashMap<String, Object> icData = (HashMap) result.get("data");
                        this.activity.panSerial = (String) icData.get("cardSeqNum");
                        this.activity.expireData = (String) icData.get("expiryDate");
                        // replaceAll turns each lowercase d in the encrypted track 2 into D, for
                        // example "62d1" becomes "62D1".
                        this.activity.cardTrack2 = icData.get("encTrack2Ex").toString().replaceAll("d", "D");
                        // The PIN comes from the reader data only when TAG is 1; otherwise pwdData
                        // keeps its earlier value.
                        if (this.activity.TAG == 1) {
                            this.activity.pwdData = icData.get("pin").toString();
                        }
                        this.activity.icCardData = (String) icData.get("icData");
                        this.activity.order.setCardNo((String) icData.get("cardNumber"));
                        this.activity.paytType = "01";
                        this.activity.acNo = (String) icData.get("cardNumber");
                        this.activity.posId = this.activity.deviceSn;
                        // Sending 2 to this handler continues the flow through the code 2 branch
                        // once every card field is filled.
                        sendEmptyMessage(2);
                    } else if (this.activity.show_msg.equals("获取磁条卡信息成功!")) {
                        HashMap<String, Object> stripeData = (HashMap) result.get("data");
                        this.activity.cardTrack2 = stripeData.get("encTrack2Ex").toString().replaceAll("d", "D");
                        if (this.activity.TAG == 1) {
                            this.activity.pwdData = stripeData.get("pin").toString();
                        }
                        this.activity.expireData = (String) stripeData.get("expiryDate");
                        this.activity.order.setCardNo((String) stripeData.get("cardNumber"));
                        this.activity.paytType = "02";
                        this.activity.acNo = (String) stripeData.get("cardNumber");
                        this.activity.posId = this.activity.deviceSn;
                        sendEmptyMessage(2);
                    }
                    break;
                case 32:
                    this.activity.progressDialog.setMessage(this.activity.show_msg);
                    break;
                case 102:
                    this.activity.progressDialog.dismiss();
                    // The dialog is built only while the activity is not finishing, so no window
                    // is attached to a closing activity.
                    if (!this.activity.isFinishing()) {
                        ProgressDialog progressDialog1 = new ProgressDialog(this.activity);
                        progressDialog1.setMessage(this.activity.show_msg);
                        progressDialog1.setButton("确定", new SwingLDCardActivity$25$1(this));
                        progressDialog1.show();
                    }
                    break;
            }
        }

    }
}
