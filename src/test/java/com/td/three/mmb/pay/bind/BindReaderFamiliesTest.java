/*
 * Tests how a reader's name decides the family the bind screen uses. Each test calls bind(), which
 * sets the reader.name property, resets SimulatedReader and runs AppTestSupport.bindReader, then
 * reads the terminal the backend recorded for the user. It then checks the family codes (sdkFlag,
 * sdkType) and which keys reached the reader. tearDown clears reader.name so a name does not carry
 * into the next test. The family 07 test instead answers through ReaderLinkShadow, and its
 * readerFound callback plays the part of the discovered device.
 */
package com.td.three.mmb.pay.bind;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import com.elvotro.android.fsk.ByteUtil;
import com.elvotro.device.ElvotroBtReader;
import com.elvotro.mackey.ConstantMacKey;
import com.elvotro.protol.android.Customer;
import com.melnonex.control.DeviceControl;
import com.melnonex.control.ReaderLinkShadow;
import com.td.three.mmb.pay.AppTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import backend.BackendStub;
import backend.PayBackend;
import readersim.SimulatedReader;

/**
 * The reader's name picks its family on the bind screen: Landi (no other match), Newland (XYF-AX),
 * TY (TY-APOS), MF and AC. JHL (XYF-JHM/XYF-JHA) is not bound: see README, Left out.
 */
@RunWith(RobolectricTestRunner.class)
public class BindReaderFamiliesTest {
	private static final String SN = "SIM0000000001";
	private BackendStub stub;

	@Before
	public void setUp() throws Exception {
		stub = AppTestSupport.backend();
	}

	@After
	public void tearDown() {
		System.clearProperty("reader.name");
	}

	private PayBackend.Terminal bind(String readerName) throws Exception {
		// Families that need no outside help to find the reader pass a condition that is always
		// true.
		return bind(readerName, () -> true);
	}

	/** Binds the listed reader; readerFound holds once the reader has answered the family's own search. */
	private PayBackend.Terminal bind(String readerName, Callable<Boolean> readerFound) throws Exception {
		System.setProperty("reader.name", readerName);
		// The reader is reset on every bind, so a key loaded in an earlier test cannot make
		// assertMasterKeyLoaded pass.
		SimulatedReader.reset();
		AppTestSupport.bindReader(stub, readerFound);
		return stub.backend().terminalOf("13800000000");
	}

	/** The master key the server issued for the simulated reader is the one the reader holds. */
	private void assertMasterKeyLoaded() {
		// Comparing the issued master key with the reader's shows that the key the backend handed
		// out is the one that arrived, not just that some key did.
		assertArrayEquals(SimulatedReader.hex(stub.backend().issuedKeys.get(SN).tmk), SimulatedReader.get().masterKey());
	}

	@Test
	public void aLandiReaderIsBoundAsItsFamilyWithItsMasterAndPinKeys() throws Exception {
		// Any other name is a Landi reader; M36 is the family's Bluetooth model (01/01).
		PayBackend.Terminal t = bind("M36-0001");
		assertEquals("SIM0000000001", t.terNo);
		assertEquals(SN, t.sn);
		assertEquals("01", t.sdkFlag);
		assertEquals("01", t.sdkType);
		assertMasterKeyLoaded();
		assertArrayEquals(SimulatedReader.hex(stub.backend().issuedKeys.get(SN).pinKey), SimulatedReader.get().pinKey());
	}

	@Test
	public void aNewlandReaderIsBoundWithItsMasterAndPinKeys() throws Exception {
		PayBackend.Terminal t = bind("XYF-AX-0001");
		assertEquals("SIM0000000001", t.terNo);
		assertEquals("04", t.sdkFlag);
		assertEquals("02", t.sdkType);
		assertMasterKeyLoaded();
		assertArrayEquals(SimulatedReader.hex(stub.backend().issuedKeys.get(SN).pinKey), SimulatedReader.get().pinKey());
	}

	@Test
	public void aTyReaderIsBoundWithoutAKeyLoad() throws Exception {
		// TY (SDK_FLAG 05): the terminal parameters and BIN table go to the reader, its keys come at activation.
		PayBackend.Terminal t = bind("TY-APOS-0001");
		assertEquals("SIM0000000001", t.terNo);
		assertEquals("05", t.sdkFlag);
		assertEquals("01", t.sdkType);
		// For family 05 no master key is in the reader after binding; its keys come only at
		// activation.
		assertNull(SimulatedReader.get().masterKey());
	}

	@Test
	public void anMfReaderIsBoundWithItsMasterAndWorkKeys() throws Exception {
		PayBackend.Terminal t = bind("MF-0001");
		assertEquals("SIM0000000001", t.terNo);
		assertEquals("03", t.sdkFlag);
		// blueName keeps the exact name the search listed.
		assertEquals("MF-0001", t.blueName);
		assertMasterKeyLoaded();
		assertArrayEquals(SimulatedReader.hex(stub.backend().issuedKeys.get(SN).pinKey), SimulatedReader.get().pinKey());
	}

	@Test
	@Config(shadows = ReaderLinkShadow.class)
	public void anAcReaderIsBoundWithItsMasterAndPinKeys() throws Exception {
		ReaderLinkShadow.reader = new ElvotroBtReader(ByteUtil.hexToBytes(ConstantMacKey.getMacKey(Customer.XING_YI_FU.ordinal())),
				"AC21000123", ByteUtil.hexToBytes("8600000000012345"));
		// The bind screen gives the reader's terminal number in hex.
		String sn = ByteUtil.toHexString("AC21000123".getBytes());
		// The hex serial is put into readerStock so the backend knows the reader this bind will
		// report.
		stub.backend().readerStock.add(sn);
		Context context = RuntimeEnvironment.getApplication();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		// The callback returns false until the screen has started discovery. After that it
		// announces a device named AC-0001 through ACTION_FOUND and returns true.
		PayBackend.Terminal t = bind("AC-0001", () -> {
			if (!adapter.isDiscovering()) return false;
			BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
			shadowOf(device).setName("AC-0001");
			context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
			return true;
		});
		assertEquals("07", t.sdkFlag);
		// The terminal's sn is the hex form computed above, not the plain serial.
		assertEquals(sn, t.sn);
		assertTrue(DeviceControl.getInstance(context, null).getResponse().pinKeyLoaded);
		// The DeviceControl instance is destroyed before the test ends.
		DeviceControl.getInstance(context, null).destroy();
	}
}
