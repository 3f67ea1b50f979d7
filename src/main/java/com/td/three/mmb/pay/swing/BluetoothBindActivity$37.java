package com.td.three.mmb.pay.swing;

/**
 * Thread that loads mainKey through deviceApi. The outcome arrives on masterKeyListener.
 */
class BluetoothBindActivity$37 extends Thread {
  final BluetoothBindActivity this$0;

  BluetoothBindActivity$37(BluetoothBindActivity activity) {
    this$0 = activity;
  }

  @Override
  public void run() {
    this$0.deviceApi.loadMasterKey((byte)0, this$0.mainKey, this$0.masterKeyListener);
  }
}
