/*
 * Receives the outcome of the JHL master-key load started by BluetoothBindActivity$36: success
 * posts message 1 to the activity's JHLHandler, and failure logs and shows an error dialog.
 */
package com.td.three.mmb.pay.swing;

import android.util.Log;

import com.renritec.controller.LoadJHLMasterKeyListener;
import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

class BluetoothBindActivity$36$1 implements LoadJHLMasterKeyListener {
  final BluetoothBindActivity$36 parent;

  BluetoothBindActivity$36$1(BluetoothBindActivity$36 task) {
    this.parent = task;
  }

  @Override
  public void LoadMasterKeySucc() {
    Log.d("JHL", "灌注主密钥成功");
    parent.activity.JHLHandler.sendEmptyMessage(1);
  }
  
  @Override
  public void onError(int error, String msg) {
    Log.d("JHL", "灌注主密钥失败");
    parent.activity.showMessage("提示", "灌注主密钥失败！", SweetAlertDialog.ERROR_TYPE, true);
  }
}
