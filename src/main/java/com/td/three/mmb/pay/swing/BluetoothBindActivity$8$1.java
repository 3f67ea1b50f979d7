/*
 * Once started, runs loadMFPinKey on its own thread and, only when it returns true, posts message
 * 1 with an empty string to mfHandler.
 */
package com.td.three.mmb.pay.swing;

class BluetoothBindActivity$8$1 extends Thread {
  final BluetoothBindActivity$8 parent;

  BluetoothBindActivity$8$1(BluetoothBindActivity$8 owner) {
    this.parent = owner;
  }

  @Override
  public void run() {
    if (parent.activity.loadMFPinKey())
      parent.activity.mfHandler.obtainMessage(1, "").sendToTarget(); 
  }
}
