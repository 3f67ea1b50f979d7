/*
 * Hands the shared BluetoothIBridgeAdapter to registered listeners, and a bound flag makes a
 * repeated bind or unbind do nothing. doBindService tells each listener "connected", then
 * "created". doUnbindService tells each listener "destroyed", then "disconnected".
 */
package com.renritec.controller;

import android.content.Context;

import com.renritec.bluetooth.ibridge.BluetoothIBridgeAdapter;

import java.util.ArrayList;

/**
 * Binds to the iBridge Bluetooth service and hands its adapter to the registered listeners.
 */
public class ServiceBinder {

	public interface BluetoothAdapterListener {
		default void onBluetoothAdapterCreated(BluetoothIBridgeAdapter adapter) {
		}

		default void onBluetoothAdapterDestroyed() {
		}

		default void onServiceConnected() {
		}

		default void onServiceDisconnected() {
		}
	}

	private final Context context;
	private final ArrayList<BluetoothAdapterListener> listeners = new ArrayList<BluetoothAdapterListener>();
	/**
	 * False at the start, so an unbind before any bind does nothing.
	 */
	private boolean bound;

	public ServiceBinder(Context context) {
		this.context = context;
	}

	public void registerBluetoothAdapterListener(BluetoothAdapterListener l) {
		// Registering the same listener twice keeps a single entry, so it is notified once.
		if (!listeners.contains(l)) listeners.add(l);
	}

	public void unregisterBluetoothAdapterListener(BluetoothAdapterListener l) {
		listeners.remove(l);
	}

	public void doBindService() {
		if (bound) return;
		bound = true;
		BluetoothIBridgeAdapter adapter = BluetoothIBridgeAdapter.sharedInstance(context);
		// Iterates over a copy, so a listener may register or unregister from inside its own
		// callback.
		for (BluetoothAdapterListener l : new ArrayList<BluetoothAdapterListener>(listeners)) {
			l.onServiceConnected();
			l.onBluetoothAdapterCreated(adapter);
		}
	}

	public void doUnbindService() {
		if (!bound) return;
		bound = false;
		for (BluetoothAdapterListener l : new ArrayList<BluetoothAdapterListener>(listeners)) {
			l.onBluetoothAdapterDestroyed();
			l.onServiceDisconnected();
		}
	}
}
