/*
 * Listener for the reader's master-key load. On success it chains straight into loading the static
 * pinKey at masterKeyIndex, and BluetoothBindActivity$38$2 handles that result. On failure it
 * closes the loading dialog and shows a non-cancelable warning whose confirm button finishes the
 * activity.
 */
package com.td.three.mmb.pay.swing;

import android.util.Log;

import com.landicorp.mpos.reader.BasicReaderListeners;
import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

class BluetoothBindActivity$38 implements BasicReaderListeners.LoadMasterKeyListener {
  final BluetoothBindActivity activity;

  BluetoothBindActivity$38(BluetoothBindActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onError(int errorCode, String message) {
    Log.d("--->", "-----------导入主密匙失败------------" + errorCode + "  " + message);
    activity.dismissLoadingDialog();
    try {
      SweetAlertDialog sd = new SweetAlertDialog(activity.mContext, SweetAlertDialog.WARNING_TYPE);
      sd.setTitleText("操作失败");
      // Message and code are joined with no separator, so message "x" with code 12 ends the text
      // with "x12".
      sd.setContentText("导入主密匙失败:" + message + errorCode);
      sd.setConfirmText("确定");
      sd.setConfirmClickListener(new BluetoothBindActivity$38$1(this));
      sd.setCancelable(false);
      sd.show();
    } catch (Exception e) {
      // Any exception while building or showing the dialog is only printed.
      e.printStackTrace();
    } 
  }
  
  @Override
  public void onLoadMasterKeySucc() {
    Log.d("[导入密匙]", "-----------导入主密匙成功------------");
    activity.reader.loadPinKey(BluetoothBindActivity.masterKeyIndex, BluetoothBindActivity.pinKey, new BluetoothBindActivity$38$2(this));
  }
}
