// Stand-in for the Landi AndComLib classic Bluetooth helper (com.landicorp.bluetooth.BluetoothHelper):
// adapter state, bonded devices, and SPP (RFCOMM) connect/send/receive on the platform adapter.
package com.landicorp.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.landicorp.log.Logger2;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.UUID;

public class BluetoothHelper {
	private static final String TAG = "landi_tag_BluetoothHelper";
	public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final BluetoothAdapter adapter;

	public BluetoothHelper(Context context) {
		BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		adapter = manager != null ? manager.getAdapter() : BluetoothAdapter.getDefaultAdapter();
	}

	/** Turns the adapter on; true when it is on. */
	public boolean open() {
		if (adapter == null) {
			return false;
		}
		return adapter.isEnabled() || adapter.enable();
	}

	/** Turns the adapter off; true when the request was taken. */
	public boolean close() {
		return adapter != null && adapter.disable();
	}

	public boolean isEnabled() {
		return adapter != null && adapter.isEnabled();
	}

	/** The discoverable timeout in seconds; -1 when the adapter gives none (it is off or unknown). */
	public int getDiscoverableTimeout() {
		java.time.Duration timeout = adapter == null ? null : adapter.getDiscoverableTimeout();
		return timeout == null ? -1 : (int) timeout.getSeconds();
	}

	public boolean isDiscovering() {
		return adapter != null && adapter.isDiscovering();
	}

	public boolean cancelDiscovery() {
		return adapter != null && adapter.cancelDiscovery();
	}

	public String getLocalName() {
		return adapter == null ? null : adapter.getName();
	}

	public String getLocalAddress() {
		return adapter == null ? null : adapter.getAddress();
	}

	/** The bonded (paired) devices. */
	public Iterable<BluetoothDevice> getDevices() {
		if (adapter == null || adapter.getBondedDevices() == null) {
			return Collections.<BluetoothDevice>emptySet();
		}
		return adapter.getBondedDevices();
	}

	public boolean isPaired(String address) {
		for (BluetoothDevice device : getDevices()) {
			if (device.getAddress().equalsIgnoreCase(address)) {
				return true;
			}
		}
		return false;
	}

	/** Opens an SPP socket to the device; null when the adapter is off or the link fails. */
	public BluetoothSocket connect(String address) {
		if (!isEnabled() || address == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
			Logger2.error(TAG, "connect: adapter off or bad address " + address);
			return null;
		}
		BluetoothSocket socket = null;
		try {
			adapter.cancelDiscovery();
			socket = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(SPP_UUID);
			socket.connect();
			return socket;
		} catch (IOException e) {
			Logger2.error(TAG, "connect " + address + ": " + e);
			closeSocket(socket, true);
			return null;
		}
	}

	public boolean disconnect(BluetoothSocket socket) {
		if (socket == null) {
			return false;
		}
		try {
			socket.close();
			return true;
		} catch (IOException e) {
			Logger2.error(TAG, "disconnect: " + e);
			return false;
		}
	}

	/** Closes the socket; with quiet set, a failure is only logged. */
	public void closeSocket(BluetoothSocket socket, boolean quiet) {
		if (socket == null) {
			return;
		}
		try {
			socket.close();
		} catch (IOException e) {
			if (!quiet) {
				throw new IllegalStateException(e);
			}
			Logger2.error(TAG, "closeSocket: " + e);
		}
	}

	public boolean send(BluetoothSocket socket, byte[] data) {
		if (socket == null) {
			return false;
		}
		try {
			socket.getOutputStream().write(data);
			socket.getOutputStream().flush();
			return true;
		} catch (IOException e) {
			Logger2.error(TAG, "send: " + e);
			return false;
		}
	}

	/** Reads up to length bytes into buffer until they have come or timeoutMs passes; the count read. */
	public int receive(BluetoothSocket socket, byte[] buffer, int length, int timeoutMs) {
		if (socket == null) {
			return -1;
		}
		long deadline = System.currentTimeMillis() + timeoutMs;
		int count = 0;
		try {
			InputStream in = socket.getInputStream();
			while (count < length && System.currentTimeMillis() < deadline) {
				int available = in.available();
				if (available > 0) {
					int n = in.read(buffer, count, Math.min(available, length - count));
					if (n < 0) {
						break;
					}
					count += n;
				} else {
					Thread.sleep(5);
				}
			}
		} catch (IOException e) {
			Logger2.error(TAG, "receive: " + e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return count;
	}
}
