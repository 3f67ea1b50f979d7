/*
 * Main handler for the deviceApi path and the BIN update flow: each message code picks the
 * activity's next step, so the codes sent by $3, $27, $28, $29 and the device callbacks chain into
 * one sequence. Code 31 carries progress text from the device layer and moves through the connect,
 * master-key and PIN-key stages by exact text match. Code 2 opens the SD card upgrade file and
 * passes it to $30$2 through the is field.
 */
package com.td.three.mmb.pay.swing;

import android.os.Handler;
import android.os.Message;

import com.td.three.mmb.pay.callback.UpgradeListener2;
import com.td.three.mmb.pay.config.PayConstants;
import com.td.three.mmb.pay.utils.Utils;
import com.td.three.mmb.pay.view.common.T;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.HashMap;

class BluetoothBindActivity$30
extends Handler {
	/**
	 * Assigned in case 2 and read by $30$2. If the file cannot be opened, the field keeps its
	 * earlier value.
	 */
	FileInputStream is;
	final BluetoothBindActivity activity;

	BluetoothBindActivity$30(BluetoothBindActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message message) {
		super.handleMessage(message);
		// obj may be a String or a HashMap whose "msg" entry holds the text; any other type makes
		// the HashMap cast throw.
		Object msg = "";
		if (message.obj != null)
			if ((message.obj instanceof String))
				msg = (String) message.obj;
			else
				msg = (String) ((HashMap) message.obj)
						.get("msg");

		switch (message.what) {
		default: {
			return;
		}
		case 5: {
			// The bin string comes in the data bundle that $28 filled, not in obj.
			String binB = message.getData().getString("binB");
			this.activity.updateBinInfoData(binB, "B");
			return;
		}

		case 6: {
			String binC = message.getData().getString("binC");
			this.activity.updateBinInfoData(binC, "C");
			return;
		}

		case 7: {
			this.activity.bindPosDevice();
			return;
		}

		case 8: {
			this.activity.updateBinInfo();
			return;
		}

		case 1: {
			this.activity.deviceConnected = false;
			return;
		}

		case 2: {
			// upgrade the terminal with the file stored on the SD card
			this.activity.showLoadingDialog("正在升级终端设备...");
			String upgradeFilePath = Utils.getSdCardPath()+"/"+PayConstants.UPGRADE_FILE_NAME;
			
			UpgradeListener2 upgradeListener = new UpgradeListener2(this.activity.tyHandler);
			try {
				this.is = new FileInputStream(new File(upgradeFilePath));
			} catch (FileNotFoundException notFound) {
				notFound.printStackTrace();
			}
			
			T.ss(upgradeFilePath);
			// The thread is started even when opening failed; $30$2 then catches the resulting
			// exception.
			new BluetoothBindActivity$30$2(this,
					upgradeListener).start();
			return;
		}

		case 31: {
			this.activity.updateDialogDes((String) msg);
			// The text must match exactly. On "连接设备成功!" it reads the serial and runs goCheck with
			// "3"; master-key success starts $30$1 on a new thread; PIN-key success goes on to
			// bindPosDevice.
			if (((String) msg).equals("连接设备成功!")) {
				this.activity.deviceConnected = true;
				this.activity.deviceSN = this.activity.deviceApi.getDeviceSN();
				this.activity.goCheck(this.activity.deviceSN, "3");
			} else if (((String) msg).equals("导入主密钥成功!")) {
				new Thread(new BluetoothBindActivity$30$1(this)).start();
			} else if (((String) msg).equals("导入pin密钥成功!")) {
				this.activity.bindPosDevice();
			}
			return;
		}

		case 4: {
			this.activity.setNFCDeviceControlData();
			return;
		}

		case 32: {
			// Unlike code 31, this casts obj straight to String and does not accept the HashMap
			// form.
			this.activity.updateDialogDes((String) message.obj);
			return;
		}

		}
	}
}
