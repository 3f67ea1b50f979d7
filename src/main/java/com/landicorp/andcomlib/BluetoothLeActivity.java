/*
 * A list-driven test screen for Bluetooth LE through an anonymous BluetoothLeBase whose data
 * callback ignores incoming bytes. A click on a row is dispatched by its position to an enable,
 * scan, connect, write or disconnect call, and the calls that may block run on a new thread.
 * Results go through logMessage to a LogHandler on the looper of the thread that ran onCreate, and
 * it appends them to logView, clearing the view every 100 messages. onDestroy disconnects and
 * releases the helper.
 */
package com.landicorp.andcomlib;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.landicorp.bluetooth.BluetoothLeBase;
import com.landicorp.log.FileLogger;
import com.landicorp.log.Logger2;
import com.landicorp.testframe.AndComLibBaseActivity;
import com.landicorp.util.ByteUtil;
import com.xyf.app.ts.pay.R;

import java.util.ArrayList;
import java.util.List;

public class BluetoothLeActivity extends AndComLibBaseActivity {
	private static final String logTag =
			"landi_tag_andcomlib_BluetoothLeActivity";

	EditText logView;
	ListView deviceList;

	BluetoothLeBase leHelper;

	/**
	 * Set on every log message, though LogHandler does not branch on it.
	 */
	private final static int WHAT_LOG = 1;

	List<BluetoothGattService> services;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bluetooth_le_activity);
		bindViews();
		bindListeners();

		// onCreate runs on the main thread, so LogHandler handles messages there and may touch
		// logView.
		Looper looper = Looper.myLooper();
		handler = new LogHandler(looper);
		// The empty callback means received data is discarded.
		leHelper = new BluetoothLeBase(this) {
			@Override
			public void onDataReceived(byte[] bytes) {
			}
		};
		leHelper.init();
	}

	private void bindViews() {
		deviceList = (ListView) findViewById(R.id.device_list);
		// The item order from createItems is what the position in onItemClick indexes.
		deviceList.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_expandable_list_item_1, createItems()));

		logView = (EditText) findViewById(R.id.log_view);
	}

	private void bindListeners() {
		deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// Positions follow createItems order. Rows 0 and 1 toggle the adapter, 2 and 3
				// start and stop a scan, 10 writes a 20-byte sequence, and 11 and 12 connect to
				// deviceAddress and disconnect. Rows 4, 6 and 7 only log their label, and rows 5
				// and 8 fall through to default and do nothing.
				switch (position) {
					case 0:
						new Thread() {
							@Override
							public void run() {
								super.run();
								logMessage("打开蓝牙："
										+ leHelper.setEnabled(true, true),
										false);
							}
						}.start();

						break;
					case 1:
						new Thread() {
							@Override
							public void run() {
								super.run();
								logMessage("关闭蓝牙："
										+ leHelper.setEnabled(false, true),
										false);
							}
						}.start();

						break;

					case 2:
						// Starting and stopping a scan run directly on the UI thread.
						logMessage("扫描："
								+ leHelper.startScan(),
								false);
						break;
					case 3:
						leHelper.stopScan();
						logMessage("取消扫描",
								false);
						break;

					case 4:
						logMessage("connectGatt",
								false);
						break;

					case 6:
						logMessage("disConnect",
								false);
						break;
					case 7:
						logMessage("closeGatt",
								false);
						break;

					case 9:
						Logger2.log(logTag,"enable:"+leHelper.isEnabled());
						break;
					case 10:
						Logger2.log(logTag,"write:"+leHelper.write(ByteUtil.getSequenceData(20 , 1) , true));
						break;

					case 11:
						new Thread() {
							@Override
							public void run() {
								super.run();
								if(leHelper.connect(deviceAddress , true , true)){
									logMessage("连接成功" , false);
								}else{
									logMessage("连接失败" , false);
								}
							}
						}.start();
						break;
					case 12:
						new Thread() {
							@Override
							public void run() {
								super.run();
								leHelper.disconnect(true);
								logMessage("disConnectDevice:" , false);
							}
						}.start();
						break;
					default:
						break;
				}
			}
		});
	}

	/**
	 * Row index equals the case number in the click switch, so inserting an item shifts every
	 * later action.
	 */
	private List<String> createItems() {
		List<String> items = new ArrayList<String>();
		items.add("蓝牙打开");
		items.add("蓝牙关闭");
		items.add("蓝牙扫描");
		items.add("取消扫描");
		items.add("connectGatt");
		items.add("connect");
		items.add("disconnect");
		items.add("closeGatt");
		items.add("disCoverService");
		items.add("getServices");
		items.add("write");
		items.add("connect");
		items.add("disconnect");
		return items;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		leHelper.disconnect(true);

		leHelper.release();
	}

	int messageCount = 0;
	class LogHandler extends Handler {
		public LogHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			messageCount++;
			// Every 100th message clears the view before being appended, so it holds at most 100
			// lines; e.g. message 100 empties the view and becomes its only line.
			if (messageCount % 100 == 0) {
				messageCount = 0;
				logView.setText("");
			}
			super.handleMessage(msg);
			String data = msg.getData().getString(logTag);
			data += "\r\n";

			logView.append(data);
			logView.invalidate();
		}
	}

	Handler handler;

	/**
	 * With saveLog true the text is also written through FileLogger; every call in this screen
	 * passes false.
	 */
	public void logMessage(String str, boolean saveLog) {
		if (saveLog)
			FileLogger.write(logTag, str);
		Logger2.log(logTag, str);
		Message msg = new Message();
		msg.what = WHAT_LOG;
		Bundle extra = new Bundle();
		extra.putString(logTag, str);
		// The flag travels with the message but LogHandler does not read it.
		extra.putBoolean("isWriteFile", saveLog);
		msg.setData(extra);
		handler.sendMessage(msg);
	}


	BluetoothGatt gatt = null;
	/**
	 * Target address used by row 11.
	 */
	String deviceAddress = "8C:DE:52:3C:6D:8B";
}
