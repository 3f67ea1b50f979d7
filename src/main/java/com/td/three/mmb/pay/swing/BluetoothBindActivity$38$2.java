/*
 * Last step of the reader's key chain: after the master key loads, BluetoothBindActivity$38 loads
 * the PIN key with this listener. Success goes on to bindPosDevice, while failure logs the code,
 * closes the loading dialog and reports the error.
 */
package com.td.three.mmb.pay.swing;

import android.util.Log;

import com.landicorp.mpos.reader.BasicReaderListeners;
import com.td.three.mmb.pay.view.common.T;

class BluetoothBindActivity$38$2 implements BasicReaderListeners.LoadPinKeyListener {
  final BluetoothBindActivity$38 parent;

  BluetoothBindActivity$38$2(BluetoothBindActivity$38 listener) {
    this.parent = listener;
  }

  @Override
  public void onError(int errorCode, String message) {
    Log.d("", "-----------导入Pin密匙失败------------" + errorCode + "  " + message);
    parent.activity.dismissLoadingDialog();
    parent.activity.showMsg("失败" + message + errorCode);
    T.showCustomeShort(parent.activity.mContext, "错误：" + message);
  }
  
  @Override
  public void onLoadPinKeySucc() {
    parent.activity.bindPosDevice();
  }
}
