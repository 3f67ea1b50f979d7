/*
 * Receives device-info results from the card reader. On success it posts the reader's serial
 * number, the MAC held by getDeviceMac and the saved username to the server, and
 * DeviceInfoPostHandler handles the reply. On error it shows a retry alert on the activity reached
 * through getDeviceMac.
 */
package com.td.three.mmb.pay.view;

import com.landicorp.mpos.reader.BasicReaderListeners;
import com.landicorp.mpos.reader.model.MPosDeviceInfo;
import com.td.three.mmb.pay.net.AppContext;
import com.td.three.mmb.pay.net.HttpRequests;
import com.td.three.mmb.pay.tool.Logger;

import java.util.HashMap;

import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

class DeviceInfoListener implements BasicReaderListeners.GetDeviceInfoListener {
  final MyBankCardAddActivity.getDeviceMac deviceMac;

  DeviceInfoListener(MyBankCardAddActivity.getDeviceMac deviceMac) {
    this.deviceMac = deviceMac;
  }

  @Override
  public void onError(int arg0, String arg1) {
    deviceMac.activity.showMessage("操作提示", "设备连接错误，请重试", SweetAlertDialog.ERROR_TYPE, false);
  }

  @Override
  public void onGetDeviceInfoSucc(MPosDeviceInfo mPosDeviceInfo) {
    Logger.d("--deviceSn=--" + mPosDeviceInfo.deviceSN);
    HashMap<String, Object> params = new HashMap<>();
    params.put("TER_NO", mPosDeviceInfo.deviceSN);
    params.put("BLUEMAC", deviceMac.mac);
    // USRMP is read from shared preferences under "username" each time a request is built.
    params.put("USRMP", AppContext.sharedPref.getSharePrefString("username"));
    String serviceUrl = "https://payserver.example/RMobPay" + "/" + "8002451.xml";
    HttpRequests.post(deviceMac.activity, serviceUrl, params, new DeviceInfoPostHandler(this));
  }
}
