/*
 * A test screen for classic Bluetooth built on BluetoothHelper, opened in onCreate and closed in
 * onDestroy. Each button either queries the helper on the UI thread or starts a worker thread that
 * connects, sends a counting byte sequence, reads the echo back and compares it. Workers report
 * progress through showMessage, which posts to the handler; the handler appends the text to
 * logView on the main thread. The socket and address fields are shared by every handler, so send,
 * disconnect and the loop buttons act on whatever the last connect stored.
 */
package com.landicorp.andcomlib;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.landicorp.bluetooth.BluetoothHelper;
import com.landicorp.bluetooth.test.BluetoothServer;
import com.landicorp.log.Logger2;
import com.landicorp.util.BluetoothLeHelper;
import com.landicorp.util.ByteUtil;
import com.xyf.app.ts.pay.R;

public class BluetoothActivity extends Activity {
	/**
	 * Serves both as the Logger2 tag and as the Bundle key that showMessage writes and the handler
	 * reads, so the two must stay in step.
	 */
	private static final String logTag = "landi_tag_AndComLib_bluetoothActivity";

	EditText logView;

	EditText addressInput;

	Button connectButton;
	Button disconnectButton;
	Button statusButton;
	Button scanButton;
	Button sendButton;
	Button loopButton;
	Button startButton;
	Button infoButton;

	Button stopScanButton;
	Button serverButton;

	BluetoothLeHelper leHelper;
	BluetoothHelper bluetoothHelper;

	/**
	 * Refreshed from addressInput only by the connect, disconnect and status clicks; the loop and
	 * start buttons use whatever value was last stored here.
	 */
	String address;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_device_sdk);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		bluetoothHelper = new BluetoothHelper(this);
		leHelper = new BluetoothLeHelper(this);

		// The helper is opened before any listener is bound, so every click finds it ready.
		bluetoothHelper.open();

		bindViews();
		bindListeners();
	}

	private void bindViews() {
		logView = (EditText) findViewById(R.id.log_view);
		addressInput = (EditText) findViewById(R.id.address_input);
		connectButton = (Button) findViewById(R.id.connect_button);

		disconnectButton = (Button) findViewById(R.id.disconnect_button);
		statusButton = (Button) findViewById(R.id.status_button);
		scanButton = (Button) findViewById(R.id.scan_button);

		sendButton = (Button) findViewById(R.id.send);
		startButton = (Button) findViewById(R.id.start);
		infoButton = (Button) findViewById(R.id.info);

		serverButton = (Button) findViewById(R.id.server_button);
		stopScanButton = (Button) findViewById(R.id.stop_scan_button);
		loopButton = (Button) findViewById(R.id.loop);
		// Prefills the input with a default device address so that connect works without typing.
		address = "00:15:83:68:DB:C3";
		addressInput.setText(address);
	}

	private void bindListeners() {
		// Reads the prefilled value at bind time, so address is already set before any click.
		address = addressInput.getText().toString();
		connectButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				address = addressInput.getText().toString();
				// Connecting blocks, so it runs off the UI thread and reports only through
				// showMessage.
				new Thread(new Runnable() {

					@Override
					public void run() {
						showMessage("打开蓝牙:" + bluetoothHelper.getDevices());

						// Stored in the shared field that the send, disconnect, loop and start
						// paths all read.
						socket = bluetoothHelper.connect(address);
						if (socket != null) {
							showMessage("连接蓝牙成功" + socket);

						} else {
							showMessage("连接蓝牙失败");

						}
					}

				}).start();
			}
		});

		disconnectButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				address = addressInput.getText().toString();

				new Thread(new Runnable() {
					@Override
					public void run() {
						// Disconnects whatever the field holds; the field itself is not cleared
						// here.
						showMessage("关闭蓝牙:" + bluetoothHelper.disconnect(socket));
					}

				}).start();

			}
		});

		statusButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				address = addressInput.getText().toString();

				Logger2.log(logTag, "蓝牙是否打开:" + bluetoothHelper.isEnabled());
				Logger2.log(logTag,
						"蓝牙可被检测到超时时间:" + bluetoothHelper.getDiscoverableTimeout());
				Logger2.log(logTag, "蓝牙正在搜索:" + bluetoothHelper.isDiscovering());
				Logger2.log(logTag,
						"蓝牙和设备已经配对:" + bluetoothHelper.isPaired(address));

				// Runs on the UI thread, so it writes logView directly; setText wipes the earlier
				// log first.
				logView.setText("蓝牙是否打开:" + bluetoothHelper.isEnabled() + "\r\n");
				logView.append("蓝牙可被检测到超时时间:" + bluetoothHelper.getDiscoverableTimeout() + "\r\n");
				logView.append("蓝牙正在搜索:" + bluetoothHelper.isDiscovering() + "\r\n");
				logView.append("蓝牙和设备已经配对:"
						+ bluetoothHelper.isPaired(address) + "\r\n");

				showMessage("Local Name:" + bluetoothHelper.getLocalName());
				showMessage("Local Mac:" + bluetoothHelper.getLocalAddress());
			}
		});

		scanButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Uses the platform default adapter directly, not the helper.
				showMessage("启动蓝牙扫描:"
						+ BluetoothAdapter.getDefaultAdapter().startDiscovery());

			}
		});

		infoButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new Thread(new Runnable() {

					@Override
					public void run() {
						for (BluetoothDevice device : bluetoothHelper
								.getDevices()) {
							String deviceName = device.getName();
							showMessage("Device Name: "
									+ deviceName
									+ "\r\n Device mac:"
									+ device.getAddress());
						}
					}
				}).start();
			}
		});

		stopScanButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logView.setText("关闭蓝牙扫描。。。\r\n");
				bluetoothHelper.cancelDiscovery();

				for (BluetoothDevice device : bluetoothHelper
						.getDevices()) {
					showMessage("Name:" + device.getName() + " ; mac: "
							+ device.getAddress());
				}
			}
		});

		sendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new Thread(new Runnable() {

					@Override
					public void run() {
						// Builds a 1024-byte sequence from ByteUtil; the peer is expected to echo
						// it back unchanged.
						byte[] sourceData = ByteUtil.getSequenceData(1024, 1);

						showMessage("发送数据。。。");
						if (bluetoothHelper.send(socket, sourceData)) {
							showMessage("数据发送成功，接收数据。。。");
							byte[] recvBuffer = new byte[1024];

							// Reads at most 1024 bytes into recvBuffer, with 10000 as the timeout
							// argument.
							int recvLen = bluetoothHelper.receive(socket,
									recvBuffer, 1024, 10000);

							showMessage("读取数据长度：" + recvLen);

							// Compares the whole buffer regardless of recvLen; only a match prints
							// a line, and a mismatch falls through to the hex dumps.
							if (ByteUtil.isEqual(sourceData,
									recvBuffer)) {
								showMessage("数据校验成功");
							}

							showMessage("源数据:"
									+ ByteUtil.toHexString(sourceData));

							showMessage("回环数据:"
									+ ByteUtil.toHexString(recvBuffer));

						} else {
							showMessage("数据发送失败");
						}
					}
				}).start();
			}
		});

		loopButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new Thread(new Runnable() {

					@Override
					public void run() {
						runSendLoop();
					}
				}).start();
			}
		});

		startButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new Thread(new Runnable() {

					@Override
					public void run() {
						reconnectAndSend();
					}
				}).start();
			}
		});

		serverButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new Thread() {
					@Override
					public void run() {
						super.run();

						showMessage("开启蓝牙服务端");

						// The server is created only once; later clicks while it exists just log
						// the opening line.
						if (server == null) {
							server = new BluetoothTestServer(BluetoothActivity.this);

							server.setStopped(false);
							server.startServer();
						}

					}

				}.start();

			}
		});
	}

	@Override
	protected void onDestroy() {
		Logger2.log(logTag, "onDestory");
		super.onDestroy();
		// Only a started server is stopped; the helper is closed in every case.
		if (server != null) {
			server.setStopped(true);
			server.stopServer();
		}
		bluetoothHelper.close();
	}

	/**
	 * Created during field initialisation on the main thread, so it handles messages on the main
	 * looper and may touch logView.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String data = msg.getData().getString(logTag);
			data += "\r\n";

			// Moves the cursor to the end so the appended text stays in view.
			logView.setSelection(logView.length());
			Logger2.log(logTag, data);
			logView.append(data);
			logView.invalidate();
		}
	};

	BluetoothTestServer server = null;

	/**
	 * Callable from any thread; the text travels in a Bundle under logTag and is shown later by
	 * the handler.
	 */
	public void showMessage(String str) {
		Message msg = new Message();
		Bundle extra = new Bundle();
		extra.putString(logTag, str);
		msg.setData(extra);
		handler.sendMessage(msg);
	}

	BluetoothSocket socket = null;

	/**
	 * Routes the server's log lines into this screen's log view.
	 */
	class BluetoothTestServer extends BluetoothServer {
		public BluetoothTestServer(Context context) {
			super(context);
		}

		@Override
		public void log(String string) {
			BluetoothActivity.this.showMessage(string);
		}
	}

	/**
	 * Runs 50 rounds of connect, send 512 sequence bytes, receive, compare and close, then prints
	 * a running tally; e.g. 48 good echoes and 2 failures end with "success = 48/50".
	 */
	final void runSendLoop() {
		byte[] recvBuffer = new byte[512];

		int sendCount = 0, successCount = 0, failCount = 0;
		for (int i = 0; i < 50; i++) {
			sendCount++;
			// A fresh zeroed buffer each round keeps the previous echo from making this round's
			// comparison pass.
			recvBuffer = new byte[512];

			socket = bluetoothHelper.connect(address);
			if (socket != null) {
				showMessage("重新连接蓝牙成功");
				showMessage("发送数据。。。");
				if (bluetoothHelper.send(socket, ByteUtil.getSequenceData(512, 1))) {
					showMessage("数据发送成功，接收数据。。。");

					int recvLen = bluetoothHelper.receive(socket,
							recvBuffer, 512, 10000);

					// The expected data is regenerated, because the sent array is not kept.
					if (!ByteUtil.isEqual(
							ByteUtil.getSequenceData(512, 1), recvBuffer)) {
						failCount++;
					} else {
						successCount++;
					}

					showMessage("读取数据长度：" + recvLen);
				} else {
					// A failed send counts as a failure but still falls through to closing the
					// socket.
					failCount++;
				}
				// Closes the socket after each round; the field still refers to the closed socket
				// afterwards.
				bluetoothHelper.closeSocket(socket, true);
			} else {
				failCount++;
				showMessage("连接蓝牙失败");
			}

			// Printed after every round, so the denominator grows from 1 to 50.
			showMessage("success = " + successCount + "/"
					+ (successCount + failCount));
		}
	}

	/**
	 * Drops any existing connection, reconnects to address, sends one 512-byte sequence, reads the
	 * reply length and disconnects again.
	 */
	private void reconnectAndSend() {
		byte[] recvBuffer = new byte[512];
		if (socket != null) {
			if (bluetoothHelper.disconnect(socket)) {
				// The field is cleared only when the disconnect reports success; otherwise the old
				// socket is replaced by the connect below anyway.
				socket = null;
				showMessage("断开蓝牙成功");
			} else {
				showMessage("断开蓝牙失败");
			}
		}
		showMessage("重新连接蓝牙");
		socket = bluetoothHelper.connect(address);

		if (socket != null) {
			showMessage("重新连接蓝牙成功");
			showMessage("发送数据。。。");
			if (bluetoothHelper.send(socket, ByteUtil.getSequenceData(512, 1))) {
				showMessage("数据发送成功，接收数据。。。");

				int recvLen = bluetoothHelper.receive(socket,
						recvBuffer, 512, 10000);

				showMessage("读取数据长度：" + recvLen);
			}
			// Disconnects even if the send failed; the field keeps the reference.
			bluetoothHelper.disconnect(socket);
		} else {
			showMessage("连接蓝牙失败");
		}
	}
}
