// Stand-in for the Landi AndComLib Bluetooth test server (com.landicorp.bluetooth.test.BluetoothServer):
// an SPP server that sends every byte it receives back to the sender (loop-back).
package com.landicorp.bluetooth.test;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.landicorp.bluetooth.BluetoothHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BluetoothServer {
	private final BluetoothAdapter adapter;
	private volatile boolean stopped = true;
	private BluetoothServerSocket serverSocket;

	public BluetoothServer(Context context) {
		BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		adapter = manager != null ? manager.getAdapter() : BluetoothAdapter.getDefaultAdapter();
	}

	public void log(String string) {
		android.util.Log.i("landi_tag_BluetoothServer", string);
	}

	public void setStopped(boolean stopped) {
		this.stopped = stopped;
	}

	/** Listens until stopped; each client is echoed on its own thread. */
	public void startServer() {
		try {
			serverSocket = adapter.listenUsingRfcommWithServiceRecord("AndComLib", BluetoothHelper.SPP_UUID);
		} catch (IOException e) {
			log("服务端启动失败:" + e);
			return;
		}
		log("服务端等待连接");
		while (!stopped) {
			final BluetoothSocket client;
			try {
				client = serverSocket.accept(500);
			} catch (IOException e) {
				continue; // timeout: check stopped again
			}
			log("客户端已连接:" + client.getRemoteDevice());
			new Thread() {
				@Override
				public void run() {
					echo(client);
				}
			}.start();
		}
	}

	void echo(BluetoothSocket client) {
		byte[] buf = new byte[1024];
		try {
			InputStream in = client.getInputStream();
			OutputStream out = client.getOutputStream();
			int n;
			while (!stopped && (n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
				out.flush();
			}
		} catch (IOException e) {
			log("客户端断开:" + e.getMessage());
		}
	}

	public void stopServer() {
		stopped = true;
		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (IOException e) {
				log("关闭服务端失败:" + e);
			}
		}
	}
}
