package com.td.three.mmb.pay.swing;

import android.util.Log;

import com.landicorp.mpos.reader.BasicReaderListeners;
import com.td.three.mmb.pay.view.common.T;

/**
 * PIN key result listener. bindPosDevice runs only after both the master key and the PIN key have
 * loaded.
 */
class BluetoothBindActivity$38$2 implements BasicReaderListeners.LoadPinKeyListener {
  final BluetoothBindActivity$38 this$1;

  BluetoothBindActivity$38$2(BluetoothBindActivity$38 listener) {
    this$1 = listener;
  }

  @Override
  public void onError(int errorCode, String message) {
    Log.d("", "-----------导入Pin密匙失败------------" + errorCode + "  " + message);
    this$1.this$0.dismissLoadingDialog();
    this$1.this$0.showMsg("失败" + message + errorCode);
    T.showCustomeShort(this$1.this$0.mContext, "错误：" + message);
  }
  
  @Override
  public void onLoadPinKeySucc() {
    // Last step of the chain started in $38: master key, then PIN key, then bind.
    this$1.this$0.bindPosDevice();
  }
}
