/*
 * Receives state callbacks from the JHL reader controller and turns them into activity fields and
 * messages for JHLHandler. After a magnetic or IC read, the card data is copied into the activity
 * and message 3 is sent. Device info sends 1, encryption sends 2, errors send 4, timeouts and
 * cancels send 5, and a found-device list sends 6. The Message and Bundle fields are shared by
 * every error, timeout, cancel and downgrade callback. Each send posts a copy made with
 * Message.obtain, and the bundle keeps keys from earlier calls. A read for the card number only
 * returns the number to the caller and finishes the activity.
 */
package com.td.three.mmb.pay.swing;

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

class SwintCardForCreditcardActivity$15
  implements CSwiperStateChangedListener
{
  final SwintCardForCreditcardActivity activity;
  /**
   * This template message is only ever copied before sending, never sent itself, which lets one
   * instance be reset for each callback.
   */
  Message msg = Message.obtain();
  Bundle bunlde = new Bundle();

  SwintCardForCreditcardActivity$15(SwintCardForCreditcardActivity activity)
  {
    this.activity = activity;
  }

  public void onBluetoothBounding()
  {
    Log.d("JHL", "蓝牙正在连接");
  }

  public void onCardNumber(String cardNo, int type, String expireDate)
  {
    Intent intent = new Intent();
    intent.putExtra("cardNo", cardNo);
    // The type gets a leading 0, so type 1 becomes "01". The same value is stored in PayConstants.
    intent.putExtra("cardType", "0" + type);
    intent.putExtra("expireData", expireDate);
    PayConstants.cardNo = cardNo;
    PayConstants.cardType = ("0" + type);
    // Result code 2 is used when only the card number was requested (getCardNoFlag "1"). Otherwise
    // the result is -1, which is Activity.RESULT_OK.
    if ("1".equals(this.activity.getCardNoFlag))
      this.activity.setResult(2, intent);
    else
      this.activity.setResult(-1, intent);
    this.activity.finish();
  }

  public void onConnectTimeout()
  {
    Log.d("JHL", "蓝牙连接超时等其它因素");
    this.activity.runOnUiThread(new Runnable()
    {
      public void run()
      {
        activity.showMessage("提示", "设备连接异常！请重试！", SweetAlertDialog.WARNING_TYPE, true);
      }
    });
  }

  public void onConnected()
  {
    Log.d("JHL", "蓝牙连接成功");
    // Once connected, the reader's info is requested. The answer arrives in onDeviceInfo, which
    // sends message 1.
    SwintCardForCreditcardActivity.mJHLController.GetDeviceInfo();
  }

  public void onDecodeCompleted(Map<String, String> trackData)
  {
    Log.d("JHL", "刷磁条卡成功");
    // paytType "02" marks a magnetic-stripe read. Message 3 then makes the handler call cashIn
    // with the fields set here.
    this.activity.paytType = "02";
    this.activity.cardTrack2 = trackData.get("track2data");
    this.activity.cardTrack3 = trackData.get("track3data");
    this.activity.pwdData = trackData.get("pinblock");
    this.activity.expireData = trackData.get("expiredate");
    this.activity.acNo = trackData.get("pan");
    this.activity.JHLHandler.sendEmptyMessage(3);
  }

  public void onDecodeICCompleted(Map<String, String> trackData)
  {
    Log.d("JHL", "刷IC卡成功");
    // paytType "01" marks an IC read, which also carries IC data and the card sequence number.
    // Clearing dialog_tag lets a later IC insertion show its loading dialog again.
    this.activity.dialog_tag = false;
    this.activity.paytType = "01";
    this.activity.cardTrack2 = trackData.get("track2data");
    this.activity.cardTrack3 = trackData.get("track3data");
    this.activity.icCardData = trackData.get("trackicdata");
    this.activity.pwdData = trackData.get("pinblock");
    this.activity.expireData = trackData.get("expiredate");
    this.activity.acNo = trackData.get("pan");
    this.activity.panSerial = trackData.get("seqno");
    this.activity.JHLHandler.sendEmptyMessage(3);
  }

  public void onDetectIC()
  {
    Log.d("JHL", "检测到IC卡插入");
    // swipCardState sets dialog_tag once encryption begins, so an IC detection after that point
    // does not reopen the loading dialog.
    if (!this.activity.dialog_tag)
      this.activity.runOnUiThread(new Runnable()
      {
        public void run()
        {
          activity.showLoadingDialog("正在获取IC卡信息");
          activity.paytType = "01";
        }
      });
  }

  public void onDetectTrack()
  {
    // No stripe dialog is shown once paytType is "01", so an IC read in progress keeps its own
    // dialog. paytType must not be null here.
    if (!this.activity.paytType.equals("01"))
      this.activity.runOnUiThread(new Runnable()
      {
        public void run()
        {
          Log.d("JHL", "检测到磁条卡插入");
          activity.showLoadingDialog("正在获取磁条卡信息");
        }
      });
  }

  public void onDeviceFound(ArrayList<BluetoothIBridgeDevice> foundDevices)
  {
    // The callback is ignored after the activity is destroyed. An empty list only shows a warning.
    if (this.activity.isDestroyed())
      return;
    ArrayList<BluetoothIBridgeDevice> devices = new ArrayList<>();
    if (foundDevices.size() == 0)
    {
      this.activity.showMessage("提示", "查找到无设备", SweetAlertDialog.WARNING_TYPE, true);
      return;
    }
    // Collect the found devices and hand them to the handler
    synchronized (foundDevices)
    {
      // Each device is copied into a new list while the found list's lock is held, so the handler
      // receives a list that later scans do not change.
      for (BluetoothIBridgeDevice device : foundDevices)
      {
        String label;
        if (device.getDeviceName() != null)
          label = device.getDeviceName() + "=" + device.getDeviceAddress();
        else
          label = "unknown=" + device.getDeviceAddress();
        devices.add(device);
      }
      if (foundDevices.size() != 0)
      {
        // Message 6 carries the copied list as its obj.
        Message message = this.activity.JHLHandler.obtainMessage();
        message.obj = devices;
        message.what = 6;
        message.sendToTarget();
      }
    }
  }

  public void onDeviceInfo(Map<String, String> deviceInfo)
  {
    Log.d("JHL", "获取设备信息成功");
    // The serial under key DeviceSn becomes posId and is set on the order before message 1 goes to
    // the handler.
    this.activity.posId = deviceInfo.get("DeviceSn");
    this.activity.order.setTrmmodno(this.activity.posId);
    this.activity.JHLHandler.sendEmptyMessage(1);
  }

  public void onError(int errorCode, String errorMsg)
  {
    // Codes 104, 82, 70, 71, 73 and 225 to 230 all log the text and post message 4 with it under
    // errorMsg. Any other code is dropped without notice. Case 230 falls through to the shared
    // code after the switch.
    switch (errorCode)
    {
    default:
      return;
    case 104:
      Log.d("JHL", errorMsg);
      this.bunlde.putString("errorMsg", errorMsg);
      this.msg.setData(this.bunlde);
      this.msg.what = 4;
      this.activity.JHLHandler.sendMessage(Message.obtain(this.msg));
      return;
    case 82:
      Log.d("JHL", errorMsg);
      this.bunlde.putString("errorMsg", errorMsg);
      this.msg.setData(this.bunlde);
      this.msg.what = 4;
      this.activity.JHLHandler.sendMessage(Message.obtain(this.msg));
      return;
    case 70:
      Log.d("JHL", errorMsg);
      this.bunlde.putString("errorMsg", errorMsg);
      this.msg.setData(this.bunlde);
      this.msg.what = 4;
      this.activity.JHLHandler.sendMessage(Message.obtain(this.msg));
      return;
    case 71:
      Log.d("JHL", errorMsg);
      this.bunlde.putString("errorMsg", errorMsg);
      this.msg.setData(this.bunlde);
      this.msg.what = 4;
      this.activity.JHLHandler.sendMessage(Message.obtain(this.msg));
      return;
    case 73:
      Log.d("JHL", errorMsg);
      this.bunlde.putString("errorMsg", errorMsg);
      this.msg.setData(this.bunlde);
      this.msg.what = 4;
      this.activity.JHLHandler.sendMessage(Message.obtain(this.msg));
      return;
    case 225:
      Log.d("JHL", errorMsg);
      this.bunlde.putString("errorMsg", errorMsg);
      this.msg.setData(this.bunlde);
      this.msg.what = 4;
      this.activity.JHLHandler.sendMessage(Message.obtain(this.msg));
      return;
    case 226:
      Log.d("JHL", errorMsg);
      this.bunlde.putString("errorMsg", errorMsg);
      this.msg.setData(this.bunlde);
      this.msg.what = 4;
      this.activity.JHLHandler.sendMessage(Message.obtain(this.msg));
      return;
    case 227:
      Log.d("JHL", errorMsg);
      this.bunlde.putString("errorMsg", errorMsg);
      this.msg.setData(this.bunlde);
      this.msg.what = 4;
      this.activity.JHLHandler.sendMessage(Message.obtain(this.msg));
      return;
    case 228:
      Log.d("JHL", errorMsg);
      this.bunlde.putString("errorMsg", errorMsg);
      this.msg.setData(this.bunlde);
      this.msg.what = 4;
      this.activity.JHLHandler.sendMessage(Message.obtain(this.msg));
      return;
    case 229:
      Log.d("JHL", errorMsg);
      this.bunlde.putString("errorMsg", errorMsg);
      this.msg.setData(this.bunlde);
      this.msg.what = 4;
      this.activity.JHLHandler.sendMessage(Message.obtain(this.msg));
      return;
    case 230:
    }
    Log.d("JHL", errorMsg);
    this.bunlde.putString("errorMsg", errorMsg);
    this.msg.setData(this.bunlde);
    this.msg.what = 4;
    this.activity.JHLHandler.sendMessage(Message.obtain(this.msg));
  }

  public void onScanTimeout()
  {
    Log.d("JHL", "设备搜索超时");
  }

  public void onSwipeCardTimeout()
  {
    Log.d("JHL", "刷卡超时");
    // The Bluetooth link is dropped if it is still up, and the timeout text is then posted as
    // message 5 under tradeMsg.
    if (SwintCardForCreditcardActivity.mJHLController.isBTConnected())
      SwintCardForCreditcardActivity.mJHLController.disconnectBT();
    this.bunlde.putString("tradeMsg", "刷卡超时");
    this.msg.setData(this.bunlde);
    this.msg.what = 5;
    this.activity.JHLHandler.sendMessage(Message.obtain(this.msg));
  }

  public void onTradeCancel()
  {
    Log.d("JHL", "交易取消");
    // This works like the swipe timeout, but posts the cancel text.
    if (SwintCardForCreditcardActivity.mJHLController.isBTConnected())
      SwintCardForCreditcardActivity.mJHLController.disconnectBT();
    this.bunlde.putString("tradeMsg", "交易取消");
    this.msg.setData(this.bunlde);
    this.msg.what = 5;
    this.activity.JHLHandler.sendMessage(Message.obtain(this.msg));
  }

  public void onWaitingForCardSwipe()
  {
    Log.d("JHL", "等待刷卡、插卡、挥卡");
  }

  public void swipCardState(String state, boolean isDownGrade)
  {
    // A downgrade sends message 1 with isDownGrade true. The handler answers it with a warning
    // that this is an IC card and must not fall back.
    if (isDownGrade)
    {
      Log.d("JHL", "刷卡降级");
      this.bunlde.putBoolean("isDownGrade", isDownGrade);
      this.msg.setData(this.bunlde);
      this.msg.what = 1;
      this.activity.JHLHandler.sendMessage(Message.obtain(this.msg));
      return;
    }
    // Otherwise the card is being encrypted. The loading dialog closes, dialog_tag blocks any
    // further IC dialogs, and message 2 makes the handler call pop.show.
    Log.d("JHL", "正在加密");
    this.activity.dismissLoadingDialog();
    this.activity.dialog_tag = true;
    this.activity.JHLHandler.sendEmptyMessage(2);
  }
}
