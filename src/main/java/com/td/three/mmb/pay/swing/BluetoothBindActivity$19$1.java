/*
 * Work key load listener for the JHL controller. Success logs and sends what 3 to JHLHandler,
 * which then binds the POS device. An error logs and shows an error dialog straight from the
 * callback.
 */
package com.td.three.mmb.pay.swing;

import android.util.Log;

import com.renritec.controller.LoadJHLPinKeyListener;
import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

class BluetoothBindActivity$19$1 implements LoadJHLPinKeyListener{

	BluetoothBindActivity$19$1(BluetoothBindActivity$19 outer$1) {
		this.outer$1 = outer$1;
	}

	@Override
	public void onError(int arg0, String arg1) {
		Log.d("JHL","灌注工作密钥失败");
		outer$1.context.showMessage("提示", "灌注工作密钥失败！", SweetAlertDialog.ERROR_TYPE, true);
	}

	@Override
	public void LoadPinKeySucc() {
		Log.d("JHL","灌注工作密钥成功");
		outer$1.context.JHLHandler.sendEmptyMessage(3);
	}

	final BluetoothBindActivity$19 outer$1;
}
