/*
 * Reacts to the card reader's open result. Success moves on to getSn on the getDeviceMac object,
 * and failure shows a connection-error alert on its activity.
 */
package com.td.three.mmb.pay.view;

import com.landicorp.mpos.reader.BasicReaderListeners;
import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

class DeviceOpenListener implements BasicReaderListeners.OpenDeviceListener {
  final MyBankCardAddActivity.getDeviceMac deviceMac;

  DeviceOpenListener(MyBankCardAddActivity.getDeviceMac deviceMac) {
    this.deviceMac = deviceMac;
  }

  @Override
  public void openSucc() {
    deviceMac.getSn();
  }

  @Override
  public void openFail() {
    deviceMac.activity.showMessage("操作提示", "设备连接错误，请重试", SweetAlertDialog.ERROR_TYPE, false);
  }
}
