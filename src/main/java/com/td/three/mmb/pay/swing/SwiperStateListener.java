/*
 * Receives card reader events from the controller and turns them into activity state changes and
 * handler messages. A successful connection requests device info; the result stores the serial and
 * sends message 1. Swipe state then either reports a downgrade (message 1 with a flag) or opens
 * PIN entry (message 2). Decoded card data fills activity fields and sends message 3, while
 * cancel, timeout and error events send message 5 or 4 with text in the bundle. UI work goes
 * through runOnUiThread runnables or the handler.
 */
package com.td.three.mmb.pay.swing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.renritec.bluetooth.ibridge.BluetoothIBridgeDevice;
import com.renritec.controller.CSwiperStateChangedListener;
import com.td.three.mmb.pay.config.PayConstants;

import java.util.ArrayList;
import java.util.Map;

import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

class SwiperStateListener implements CSwiperStateChangedListener {

    final SwingLDCardActivity activity;
    /**
     * This bundle is shared by every event, and its keys accumulate. After a cancel and then an
     * error, it holds both tradeMsg and errorMsg; the handler reads only the key its case needs.
     */
    Bundle bunlde;
    /**
     * This template message is never sent itself. Each send passes Message.obtain(msg), which
     * copies what and the data, so the template can be refilled for the next event.
     */
    Message msg;

    SwiperStateListener(SwingLDCardActivity activity) {
        this.activity = activity;
        msg = Message.obtain();
        bunlde = new Bundle();
    }

    /**
     * 等待刷卡
     */
    public void onWaitingForCardSwipe() {
        Log.d("JHL", "等待刷卡、插卡、挥卡");
    }

    /**
     * 交易取消
     */
    public void onTradeCancel() {
        Log.d("JHL", "交易取消");
        // 判断当前是否连接着设备 是则断开
        if (SwingLDCardActivity.mJHLController.isBTConnected()) {
            SwingLDCardActivity.mJHLController.disconnectBT();
        }
        // Sends what 5 with tradeMsg; SwingHandler case 5 clears dialog_tag, hides the loading
        // dialog and shows this text.
        bunlde.putString("tradeMsg", "交易取消");
        msg.setData(bunlde);
        msg.what = 5;
        activity.JHLHandler.sendMessage(Message.obtain(msg));
    }

    /**
     * 刷卡超时
     */
    public void onSwipeCardTimeout() {
        Log.d("JHL", "刷卡超时");
        // 判断当前是否连接着设备 是则断开
        if (SwingLDCardActivity.mJHLController.isBTConnected()) {
            SwingLDCardActivity.mJHLController.disconnectBT();
        }

        // This is the same path as a trade cancel, with the timeout text in tradeMsg.
        bunlde.putString("tradeMsg", "刷卡超时");
        msg.setData(bunlde);
        msg.what = 5;
        activity.JHLHandler.sendMessage(Message.obtain(msg));
    }

    /**
     * 搜索设备超时
     */
    public void onScanTimeout() {
        // Only logs; no dialog or message follows a scan timeout.
        Log.d("JHL", "设备搜索超时");

    }

    /**
     * 错误
     */
    public void onError(int errorCode, String message) {
        // Only the listed codes reach the user, each as what 4 with errorMsg set to the library's
        // message text. Any other code is dropped without a log line.
        switch (errorCode) {
            case 70:
                Log.d("JHL", message);
                bunlde.putString("errorMsg", message);
                msg.setData(bunlde);
                msg.what = 4;
                activity.JHLHandler.sendMessage(Message.obtain(msg));
                break;
            case 71:
                Log.d("JHL", message);
                bunlde.putString("errorMsg", message);
                msg.setData(bunlde);
                msg.what = 4;
                activity.JHLHandler.sendMessage(Message.obtain(msg));
                break;
            case 73:
                Log.d("JHL", message);
                bunlde.putString("errorMsg", message);
                msg.setData(bunlde);
                msg.what = 4;
                activity.JHLHandler.sendMessage(Message.obtain(msg));
                break;
            case 82:
                Log.d("JHL", message);
                bunlde.putString("errorMsg", message);
                msg.setData(bunlde);
                msg.what = 4;
                activity.JHLHandler.sendMessage(Message.obtain(msg));
                break;
            case 104:
                Log.d("JHL", message);
                bunlde.putString("errorMsg", message);
                msg.setData(bunlde);
                msg.what = 4;
                activity.JHLHandler.sendMessage(Message.obtain(msg));
                break;
            case 225:
                Log.d("JHL", message);
                bunlde.putString("errorMsg", message);
                msg.setData(bunlde);
                msg.what = 4;
                activity.JHLHandler.sendMessage(Message.obtain(msg));
                break;
            case 226:
                Log.d("JHL", message);
                bunlde.putString("errorMsg", message);
                msg.setData(bunlde);
                msg.what = 4;
                activity.JHLHandler.sendMessage(Message.obtain(msg));
                break;
            case 227:
                Log.d("JHL", message);
                bunlde.putString("errorMsg", message);
                msg.setData(bunlde);
                msg.what = 4;
                activity.JHLHandler.sendMessage(Message.obtain(msg));
                break;
            case 228:
                Log.d("JHL", message);
                bunlde.putString("errorMsg", message);
                msg.setData(bunlde);
                msg.what = 4;
                activity.JHLHandler.sendMessage(Message.obtain(msg));
                break;
            case 229:
                Log.d("JHL", message);
                bunlde.putString("errorMsg", message);
                msg.setData(bunlde);
                msg.what = 4;
                activity.JHLHandler.sendMessage(Message.obtain(msg));
                break;
            case 230:
                Log.d("JHL", message);
                bunlde.putString("errorMsg", message);
                msg.setData(bunlde);
                msg.what = 4;
                activity.JHLHandler.sendMessage(Message.obtain(msg));
                break;
        }
    }

    /**
     * 获取设备信息成功
     */
    public void onDeviceInfo(Map<String, String> DeviceInfoData) {
        Log.d("JHL", "获取设备信息成功");
        // The DeviceSn value becomes posId and the order's terminal model number; a missing key
        // gives null for both.
        activity.posId = DeviceInfoData.get("DeviceSn");
        activity.order.setTrmmodno(activity.posId);
        // An empty what 1 carries no isDownGrade, so SwingHandler reads false and takes its
        // card-waiting branch.
        activity.JHLHandler.sendEmptyMessage(1);
    }

    // 扫描结果返回
    public void onDeviceFound(ArrayList<BluetoothIBridgeDevice> arrayDevice) {
        // Skips all work once the activity is destroyed, because every branch below shows a dialog
        // or posts to the handler.
        if (!activity.isDestroyed()) {
            ArrayList<BluetoothIBridgeDevice> BluetoothList = new ArrayList<>();
            if (arrayDevice.size() == 0) {
                // An empty scan result shows a warning and sends no message.
                activity.showMessage("提示", "查找到无设备", SweetAlertDialog.WARNING_TYPE, true);
            } else {

                // Holds the monitor of the incoming list while copying it, so other code that
                // locks the same list cannot change it mid-loop.
                synchronized (arrayDevice) {
                    for (BluetoothIBridgeDevice be : arrayDevice) {

                        if (be.getDeviceName() != null) {
                            String _device_info = be.getDeviceName() + "=" + be.getDeviceAddress();
                        } else {
                            String _device_info = "unknown" + "=" + be.getDeviceAddress();
                        }
                        // Every device is copied, whether or not it has a name.
                        BluetoothList.add(be);
                    }
                    if (arrayDevice.size() != 0) {
                        // A fresh handler message carries the copied list as obj with what 6; the
                        // template field is not used here.
                        Message msg = activity.JHLHandler.obtainMessage();
                        msg.obj = BluetoothList;
                        msg.what = 6;
                        msg.sendToTarget();
                    }
                }
            }
        }

    }

    /**
     * 检测到磁条卡插入
     */
    public void onDetectTrack() {
        // paytType becomes "01" through DetectIcRunnable or onDecodeICCompleted, and after that a
        // track detection shows nothing.
        if (!activity.paytType.equals("01")) {// 非IC卡交易才刷磁条卡
            activity.runOnUiThread(new DetectTrackRunnable(this));
        }
    }

    /**
     * 检测到IC卡接触式插入
     */
    public void onDetectIC() {
        Log.d("JHL", "检测到IC卡插入");
        // dialog_tag is true while PIN entry is open (set in swipCardState), so an insert during
        // PIN entry does not bring up the loading dialog.
        if (!activity.dialog_tag) {
            activity.runOnUiThread(new DetectIcRunnable(this));
        }
    }

    public void onDecodeICCompleted(Map<String, String> data) {
        // IC卡接触式・非接触式解析完成
        Log.d("JHL", "刷IC卡成功");
        // Clears the dialog_tag set when PIN entry opened, marks the payment as IC and copies the
        // card fields from the result map; an absent key leaves null.
        activity.dialog_tag = false;
        activity.paytType = "01";
        activity.cardTrack2 = data.get("track2data");
        activity.cardTrack3 = data.get("track3data");
        activity.icCardData = data.get("trackicdata");
        activity.pwdData = data.get("pinblock");
        activity.expireData = data.get("expiredate");
        activity.acNo = data.get("pan");
        activity.panSerial = data.get("seqno");

        // what 3 makes SwingHandler call cashIn, which uses the fields just stored.
        activity.JHLHandler.sendEmptyMessage(3);
    }

    public void onDecodeCompleted(Map<String, String> data) {
        // 磁条卡解析完成
        Log.d("JHL", "刷磁条卡成功");
        // This is the magstripe path: it sets "02" and copies the same fields except icCardData
        // and panSerial, which keep whatever values they already had.
        activity.paytType = "02";
        activity.cardTrack2 = data.get("track2data");
        activity.cardTrack3 = data.get("track3data");
        activity.pwdData = data.get("pinblock");
        activity.expireData = data.get("expiredate");
        activity.acNo = data.get("pan");
        activity.JHLHandler.sendEmptyMessage(3);
    }

    /**
     * 连接结果
     */
    public void onConnected() {
        Log.d("JHL", "蓝牙连接成功");
        // Requests device info right after connecting; onDeviceInfo is where this listener handles
        // that info.
        SwingLDCardActivity.mJHLController.GetDeviceInfo();
    }

    /**
     * 连接超时
     */
    public void onConnectTimeout() {
        Log.d("JHL", "蓝牙连接超时等其它因素");
        // The timeout dialog is posted to the UI thread because this callback does not run through
        // the handler.
        activity.runOnUiThread(new ConnectTimeoutRunnable(this));
    }

    /**
     * 正在连接设备
     */
    public void onBluetoothBounding() {
        Log.d("JHL", "蓝牙正在连接");

    }

    /**
     * 刷卡状态
     */
    public void swipCardState(String cardType, boolean isDownGrade) {
        if (isDownGrade) {// 是否降级
            Log.d("JHL", "刷卡降级");
            // isDownGrade is always true in this branch, so the bundle carries true and
            // SwingHandler case 1 shows the no-downgrade warning.
            bunlde.putBoolean("isDownGrade", isDownGrade);
            msg.setData(bunlde);
            msg.what = 1;
            activity.JHLHandler.sendMessage(Message.obtain(msg));
        } else {
            Log.d("JHL", "正在加密");
            // When the card is not downgraded, this hides the loading dialog and sets dialog_tag
            // so onDetectIC stays quiet. The what 2 message then opens the PIN pad in
            // SwingHandler.
            activity.dismissLoadingDialog();
            activity.dialog_tag = true;
            activity.JHLHandler.sendEmptyMessage(2);
        }

    }

    /**
     * 读取设备返回的卡号回调
     */
    public void onCardNumber(String cardNum, int cardType, String expireData) {
        // Returns the card number to the caller and ends the activity. The card type is prefixed
        // with "0", so 1 becomes "01" but 12 becomes "012". The same values are also stored in the
        // PayConstants statics.
        Intent intent = new Intent();
        intent.putExtra("cardNo", cardNum);
        intent.putExtra("cardType", "0" + cardType);
        intent.putExtra("expireData", expireData);
        PayConstants.cardNo = cardNum;
        PayConstants.cardType = "0" + cardType;
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }
}
