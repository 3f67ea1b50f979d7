// Stand-in for the Landi AndComLib BLE base (com.landicorp.bluetooth.BluetoothLeBase): adapter on/off,
// LE scan, GATT connect and write to the first writable characteristic; notifications go to
// onDataReceived.
package com.landicorp.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.ConditionVariable;

import com.landicorp.log.Logger2;

import java.util.LinkedHashSet;
import java.util.Set;

public abstract class BluetoothLeBase {
	private static final String TAG = "landi_tag_BluetoothLeBase";
	private static final int WAIT_MS = 10000;

	private final Context context;
	private BluetoothAdapter adapter;
	private BluetoothGatt gatt;
	private BluetoothGattCharacteristic writeCharacteristic;
	private final ConditionVariable connected = new ConditionVariable();
	private final Set<String> found = new LinkedHashSet<String>();

	public BluetoothLeBase(Context context) {
		this.context = context;
	}

	public abstract void onDataReceived(byte[] bytes);

	public void init() {
		BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		adapter = manager != null ? manager.getAdapter() : BluetoothAdapter.getDefaultAdapter();
	}

	public boolean isEnabled() {
		return adapter != null && adapter.isEnabled();
	}

	/** Turns the adapter on or off; with wait, waits until the state is reached. */
	public boolean setEnabled(boolean enable, boolean wait) {
		if (adapter == null) {
			return false;
		}
		boolean taken = enable ? adapter.enable() : adapter.disable();
		if (!wait) {
			return taken;
		}
		long deadline = System.currentTimeMillis() + WAIT_MS;
		while (isEnabled() != enable && System.currentTimeMillis() < deadline) {
			sleep(50);
		}
		return isEnabled() == enable;
	}

	private final ScanCallback scanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			if (found.add(result.getDevice().getAddress())) {
				Logger2.log(TAG, "found " + result.getDevice().getAddress());
			}
		}
	};

	public boolean startScan() {
		BluetoothLeScanner scanner = isEnabled() ? adapter.getBluetoothLeScanner() : null;
		if (scanner == null) {
			return false;
		}
		scanner.startScan(scanCallback);
		return true;
	}

	public void stopScan() {
		BluetoothLeScanner scanner = isEnabled() ? adapter.getBluetoothLeScanner() : null;
		if (scanner != null) {
			scanner.stopScan(scanCallback);
		}
	}

	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				g.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				writeCharacteristic = null;
				connected.close();
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			for (BluetoothGattService service : g.getServices()) {
				for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
					int p = c.getProperties();
					if ((p & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
						g.setCharacteristicNotification(c, true);
					}
					if (writeCharacteristic == null && (p & (BluetoothGattCharacteristic.PROPERTY_WRITE
							| BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
						writeCharacteristic = c;
					}
				}
			}
			connected.open();
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
			onDataReceived(c.getValue());
		}
	};

	/** Connects over GATT; with wait, waits until the services are known. */
	public boolean connect(String address, boolean autoConnect, boolean wait) {
		if (!isEnabled() || !BluetoothAdapter.checkBluetoothAddress(address)) {
			return false;
		}
		BluetoothDevice device = adapter.getRemoteDevice(address);
		connected.close();
		gatt = device.connectGatt(context, autoConnect, gattCallback);
		if (gatt == null) {
			return false;
		}
		return !wait || connected.block(WAIT_MS);
	}

	/** Writes to the first writable characteristic; with wait, asks for a write response. */
	public boolean write(byte[] data, boolean wait) {
		BluetoothGattCharacteristic c = writeCharacteristic;
		if (gatt == null || c == null) {
			return false;
		}
		c.setWriteType(wait ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
				: BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
		c.setValue(data);
		return gatt.writeCharacteristic(c);
	}

	public void disconnect(boolean close) {
		if (gatt != null) {
			gatt.disconnect();
			if (close) {
				gatt.close();
				gatt = null;
			}
		}
		writeCharacteristic = null;
	}

	public void release() {
		stopScan();
		disconnect(true);
	}

	private static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
