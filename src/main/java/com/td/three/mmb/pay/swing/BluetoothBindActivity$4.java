/*
 * On message 1, starts the reader SDK in audio mode, tries to connect, and prepares the activity's
 * shared dialog as either a bind prompt or a failure notice. It does not show the dialog itself;
 * it posts message 0 to handlerMain afterwards.
 */
package com.td.three.mmb.pay.swing;

import android.os.Handler;
import android.os.Message;

import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.Controler;

class BluetoothBindActivity$4 implements Handler.Callback {
  final BluetoothBindActivity activity;

  BluetoothBindActivity$4(BluetoothBindActivity activity) {
    this.activity = activity;
  }

  @Override
  public boolean handleMessage(Message msg) {
    if (msg.what == 1) {
      Controler.Init(activity, CommEnum.CONNECTMODE.AUDIO, 3);
      // If GetMode does not report audio after Init, nothing is prepared and no message 0 is
      // posted.
      if (CommEnum.CONNECTMODE.AUDIO == Controler.GetMode()) {
        activity.rc = Controler.connectPos("");
        if (activity.rc.bConnected) {
          activity.dialog.setContentText("是否绑定此设备？");
          activity.dialog.setConfirmText("确定")
            .setConfirmClickListener(new BluetoothBindActivity$4$2(this)).setCancelText("取消")
            .setCancelClickListener(new BluetoothBindActivity$4$1(this));
        } else {
          // _showTag marks the failure; the message-0 branch in BluetoothBindActivity$5 reads this
          // flag.
          activity._showTag = true;
          activity.dialog.setContentText("设备初始化失败，请检查设备!\n请关闭手机的音效（如：DTS、杜比、米音、环绕等）");
          activity.dialog.setConfirmText("确定").setConfirmClickListener(new BluetoothBindActivity$4$3(this));
        } 
        activity.handlerMain.sendEmptyMessage(0);
      } 
    } 
    // Returning false lets the Handler's own handleMessage process the message as well.
    return false;
  }
}
