// Stand-in for the iBridge Bluetooth SDK (outside code): the SPP link to a reader. Discovery finds
// the simulated reader; bytes sent go to the device at the far end (Peer), whose answers come
// back through the data receivers on the link's own thread.
package com.renritec.bluetooth.ibridge;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import readersim.SimulatedReader;

public class BluetoothIBridgeAdapter {

	public interface DataReceiver {
		void onDataReceived(BluetoothIBridgeDevice device, byte[] data, int len);
	}

	public interface EventReceiver {
		void onBluetoothOn();

		void onBluetoothOff();

		void onDiscoveryFinished();

		void onDeviceFound(BluetoothIBridgeDevice device);

		void onDeviceBondNone(BluetoothIBridgeDevice device);

		void onDeviceBonding(BluetoothIBridgeDevice device);

		void onDeviceBonded(BluetoothIBridgeDevice device);

		void onDeviceConnected(BluetoothIBridgeDevice device);

		void onDeviceDisconnected(BluetoothIBridgeDevice device, String message);

		void onDeviceConnectFailed(BluetoothIBridgeDevice device, String message);

		void onWriteFailed(BluetoothIBridgeDevice device, String message);

		void onLeServiceDiscovered(BluetoothIBridgeDevice device, String status);
	}

	/** The device at the far end of the link: answers each frame it is sent (null: no answer). */
	public interface Peer {
		byte[] answer(byte[] frame);
	}

	/** The far-end device; the reader SDK's own framing is answered by the peer set here. */
	public static Peer peer = new readersim.JhlReaderPeer();

	private static BluetoothIBridgeAdapter instance;
	private final List<DataReceiver> dataReceivers = new ArrayList<DataReceiver>();
	private final List<EventReceiver> eventReceivers = new ArrayList<EventReceiver>();
	private final ExecutorService link = Executors.newSingleThreadExecutor();
	private boolean enabled = true;
	private boolean discovering;

	public static synchronized BluetoothIBridgeAdapter sharedInstance(Context context) {
		if (instance == null) instance = new BluetoothIBridgeAdapter();
		return instance;
	}

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Only records the flag that connectDevice checks; unlike the real adapter, no radio is
	 * switched and no onBluetoothOn or onBluetoothOff event is sent.
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setLinkKeyNeedAuthenticated(boolean need) {
	}

	public synchronized void registerDataReceiver(DataReceiver r) {
		if (!dataReceivers.contains(r)) dataReceivers.add(r);
	}

	public synchronized void unregisterDataReceiver(DataReceiver r) {
		dataReceivers.remove(r);
	}

	public synchronized void registerEventReceiver(EventReceiver r) {
		if (!eventReceivers.contains(r)) eventReceivers.add(r);
	}

	public synchronized void unregisterEventReceiver(EventReceiver r) {
		eventReceivers.remove(r);
	}

	private synchronized List<EventReceiver> events() {
		return new ArrayList<EventReceiver>(eventReceivers);
	}

	/**
	 * Unlike real discovery, this finds only the one simulated reader and reports it on the link
	 * thread; a stopDiscovery call made before that task runs suppresses both callbacks.
	 */
	public void startDiscovery() {
		discovering = true;
		link.execute(new Runnable() {
			public void run() {
				if (!discovering) return;
				SimulatedReader r = SimulatedReader.get();
				BluetoothIBridgeDevice d = new BluetoothIBridgeDevice(r.name(), r.address());
				for (EventReceiver e : events()) e.onDeviceFound(d);
				discovering = false;
				for (EventReceiver e : events()) e.onDiscoveryFinished();
			}
		});
	}

	public void stopDiscovery() {
		discovering = false;
	}

	public void connectDevice(final BluetoothIBridgeDevice device) {
		link.execute(new Runnable() {
			public void run() {
				boolean ok = device != null && enabled && (SimulatedReader.get().connect(device.getDeviceAddress())
						|| SimulatedReader.get().connect(device.getDeviceName()));
				if (ok) device.connected = true;
				for (EventReceiver e : events()) {
					if (ok) e.onDeviceConnected(device); else e.onDeviceConnectFailed(device, "not found");
				}
			}
		});
	}

	public void disconnectDevice(final BluetoothIBridgeDevice device) {
		if (device == null || !device.connected) return;
		device.connected = false;
		SimulatedReader.get().disconnect();
		link.execute(new Runnable() {
			public void run() {
				for (EventReceiver e : events()) e.onDeviceDisconnected(device, "disconnected");
			}
		});
	}

	/**
	 * Instead of being written to a socket, the copied frame goes to peer, and its reply, if there
	 * is one, reaches every data receiver on the link thread.
	 */
	public void send(final BluetoothIBridgeDevice device, byte[] data, int len) {
		if (device == null || !device.connected || len == 0) return;
		final byte[] frame = java.util.Arrays.copyOf(data, len);
		link.execute(new Runnable() {
			public void run() {
				byte[] reply = peer == null ? null : peer.answer(frame);
				if (reply == null) return;
				List<DataReceiver> rs;
				synchronized (BluetoothIBridgeAdapter.this) {
					rs = new ArrayList<DataReceiver>(dataReceivers);
				}
				for (DataReceiver r : rs) r.onDataReceived(device, reply, reply.length);
			}
		});
	}

	public void destroy() {
		discovering = false;
	}
}
