package com.td.three.mmb.pay.swing;

/**
 * Background thread for loadMFPinKey. Only on success does mfHandler get message 1 with an empty
 * payload.
 */
class BluetoothBindActivity$8$1 extends Thread {
  final BluetoothBindActivity$8 this$1;

  BluetoothBindActivity$8$1(BluetoothBindActivity$8 owner) {
    this$1 = owner;
  }

  @Override
  public void run() {
    if (this$1.this$0.loadMFPinKey())
      this$1.this$0.mfHandler.obtainMessage(1, "").sendToTarget(); 
  }
}
