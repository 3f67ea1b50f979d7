/*
 * UI-thread task posted after a work key load error. It tells the user that loading failed and
 * asks them to retry.
 */
package com.td.three.mmb.pay.swing;

class BluetoothBindActivity$14$1$2 implements Runnable {
	BluetoothBindActivity$14$1$2(BluetoothBindActivity$14$1 outer$1) {
		this.outer$1 = outer$1;
	}

	public void run() {
		outer$1.outer$1.context.showMessage("提示", "工作密钥灌注失败，请重试！", 3,
				false);
	}

	final BluetoothBindActivity$14$1 outer$1;
}
