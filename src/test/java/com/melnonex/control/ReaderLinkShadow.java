package com.melnonex.control;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.elvotro.device.ElvotroBtReader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.util.UUID;

/** Puts the simulated reader at the far end of each RFCOMM socket the app opens. */
@Implements(BluetoothDevice.class)
public class ReaderLinkShadow extends ShadowBluetoothDevice {
	public static ElvotroBtReader reader;

	@Implementation
	@Override
	protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
		BluetoothSocket socket = super.createRfcommSocketToServiceRecord(uuid);
		ShadowBluetoothSocket link = Shadow.extract(socket);
		reader.attach(link.getOutputStreamSink(), link.getInputStreamFeeder());
		return socket;
	}
}
