/*
 * Tests terminal activation on ResetSecretKeyActivity. setUp binds a terminal with serial SN to
 * the user and points it at a fresh SimulatedReader. open() goes from the home page's More tab
 * through AuthenticationActivity to the activation screen, and activate() then taps the activate
 * button. Tests wait for the screen's al dialog, then compare the keys the backend issued under SN
 * with the keys the reader now holds. PayConstants static fields carry the reader and terminal
 * between screens, so setUp clears them and open() waits until they are filled again for the
 * family under test. Families 02 and 07 connect over Bluetooth instead, through PosCommands with
 * an XnReader and through DeviceControl with ReaderLinkShadow.
 */
package com.td.three.mmb.pay.bind;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.elvotro.android.fsk.ByteUtil;
import com.elvotro.device.ElvotroBtReader;
import com.elvotro.mackey.ConstantMacKey;
import com.elvotro.protol.android.Customer;
import com.renlario.minipos.pub.PosCommands;
import com.melnonex.control.DeviceControl;
import com.melnonex.control.ReaderLinkShadow;
import com.td.three.mmb.pay.AppTestSupport;
import com.td.three.mmb.pay.config.PayConstants;
import com.td.three.mmb.pay.swing.GetDeviceInfo;
import com.td.three.mmb.pay.view.AuthenticationActivity;
import com.td.three.mmb.pay.view.ResetSecretKeyActivity;
import com.td.three.mmb.pay.view.TabMainActivity;
import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;
import com.xyf.app.ts.pay.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

import java.util.UUID;
import java.util.concurrent.Callable;

import backend.BackendStub;
import backend.PayBackend;
import reader.XnReader;
import readersim.SimulatedReader;

/**
 * Activating the bound terminal (终端激活): fresh keys from 900012 loaded into the bound reader by
 * its family (FILED1 of 800245), then 900013. Landi (01), MF (03), Newland (04) and TY (05) over
 * the simulated reader, XN (02) and AC (07) over their readers at the far end of the link.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivateTerminalTest {
	private static final String PHONE = "13800000000";
	/**
	 * Used both as the bound terminal's sn and as the key under which backend.issuedKeys holds the
	 * keys for that terminal.
	 */
	private static final String SN = "SIM0000000001";
	private BackendStub stub;
	private SimulatedReader reader;

	@Before
	public void setUp() throws Exception {
		stub = AppTestSupport.backend();
		// Each test gets a reset reader, so an empty masterKey really means nothing was loaded
		// during this test.
		reader = SimulatedReader.reset();
		PayBackend backend = stub.backend();
		// The terminal is bound with the simulated reader's name and address, so the screen's
		// search looks for that reader.
		backend.bindTerminal(PHONE, "SIM0000000001", reader.name(), reader.address());
		backend.terminalOf(PHONE).sn = SN;
		// This is only a starting value: open() replaces deviceType with the family under test.
		backend.user(PHONE).deviceType = "01";
		backend.user(PHONE).terPhoneType = "04";
		// a fresh start: no reader or terminal known yet
		PayConstants.deviceInfo = null;
		PayConstants.field1 = null;
		PayConstants.terminalNo = null;
	}

	private ResetSecretKeyActivity activate() throws Exception {
		// With no family given, family 01 is used.
		return activate("01");
	}

	/** Opens 终端激活 from the hub (More tab, 信息认证) for a reader of the family (FILED1) bound to the user and taps 激活. */
	private ResetSecretKeyActivity activate(String family) throws Exception {
		ResetSecretKeyActivity screen = open(family);
		AppTestSupport.click(screen.findViewById(R.id.btn_reset_secretkey));
		return screen;
	}

	private ResetSecretKeyActivity open(String family) throws Exception {
		// The family is set before the home page opens, so the replies the app gets during this
		// walk carry it as field1.
		stub.backend().user(PHONE).deviceType = family;
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		TabMainActivity home = AppTestSupport.home();
		((RadioButton) home.findViewById(R.id.rb_tab_more)).setChecked(true);
		// The hub is opened only after the home page has set resetKeyFlag to "1" and terminalNo to
		// SN; the activation entry is then asserted to be shown before it is clicked.
		AppTestSupport.waitFor(() -> "1".equals(PayConstants.resetKeyFlag) && SN.equals(PayConstants.terminalNo));
		AppTestSupport.click(home.findViewById(R.id.more_authentication));
		AuthenticationActivity hub = AppTestSupport.next(home, AuthenticationActivity.class);
		assertTrue(hub.findViewById(R.id.reset_secret_ly).isShown());
		AppTestSupport.click(hub.findViewById(R.id.reset_secret_ly));
		ResetSecretKeyActivity screen = AppTestSupport.next(hub, ResetSecretKeyActivity.class);
		// the screen's own 800245 gives the bound reader (login already gave FILED1)
		AppTestSupport.waitFor(() -> family.equals(PayConstants.field1) && "SIM0000000001".equals(PayConstants.terminalNo) && PayConstants.deviceInfo != null);
		return screen;
	}

	/** Activates a reader of the family: the success message, the keys marked loaded, the master key in the reader. */
	private void assertActivated(String family) throws Exception {
		ResetSecretKeyActivity screen = activate(family);
		// The wait accepts any message that starts with the key-import prefix, so a failure
		// message also ends it; the exact-text check below then tells success from failure.
		AppTestSupport.waitFor(() -> screen.al != null && screen.al.isShowing()
				&& ((TextView) screen.al.findViewById(R.id.content_text)).getText().toString().startsWith("密钥导入"));
		assertEquals("密钥导入成功！", ((TextView) screen.al.findViewById(R.id.content_text)).getText().toString());
		PayBackend.IssuedKeys keys = stub.backend().issuedKeys.get(SN);
		assertTrue(keys.loaded);
		// SimulatedReader.hex turns the issued hex key into bytes so it can be compared with the
		// bytes the reader holds.
		assertArrayEquals(SimulatedReader.hex(keys.tmk), reader.masterKey());
	}

	@Test
	public void loadsFreshKeysIntoTheBoundReader() throws Exception {
		ResetSecretKeyActivity screen = activate();
		AppTestSupport.waitFor(() -> screen.al != null && screen.al.isShowing());
		assertEquals("密钥导入成功！", ((TextView) screen.al.findViewById(R.id.content_text)).getText().toString());
		PayBackend.IssuedKeys keys = stub.backend().issuedKeys.get(SN);
		assertTrue(keys.loaded);
		assertArrayEquals(SimulatedReader.hex(keys.tmk), reader.masterKey());
	}

	@Test
	public void aReaderThatIsNotThereGetsNoKeysUntilChosenAgain() throws Exception {
		// the bound reader is switched off: the search finds another one
		System.setProperty("reader.name", "OTHER-READER");
		System.setProperty("reader.address", "00:00:00:00:00:99");
		// With the properties set, the search finds the other reader, so activation stops at the
		// not-connected dialog without asking the backend for keys.
		ResetSecretKeyActivity screen = activate();
		AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog
				&& ShadowDialog.getLatestDialog().isShowing());
		assertEquals("设备未连接或未打开",
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.content_text)).getText().toString());
		// Neither the backend nor the reader has any key at this point, which proves nothing was
		// issued for the wrong device.
		assertNull(stub.backend().issuedKeys.get(SN));
		assertNull(reader.masterKey());
		// switched on again, it is chosen (GetDeviceInfo) from the dialog's confirm button and activated
		System.clearProperty("reader.name");
		System.clearProperty("reader.address");
		AppTestSupport.click(ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button));
		GetDeviceInfo choose = AppTestSupport.next(screen, GetDeviceInfo.class);
		ListView list = (ListView) choose.findViewById(R.id.equ_man_listview);
		// Exactly one reader must be listed, so clicking position 0 picks the bound one.
		AppTestSupport.waitFor(() -> list.getAdapter().getCount() == 1);
		shadowOf(list).performItemClick(0);
		ResetSecretKeyActivity again = AppTestSupport.next(choose, ResetSecretKeyActivity.class);
		AppTestSupport.click(again.findViewById(R.id.btn_reset_secretkey));
		AppTestSupport.waitFor(() -> again.al != null && again.al.isShowing());
		assertEquals("密钥导入成功！", ((TextView) again.al.findViewById(R.id.content_text)).getText().toString());
		assertArrayEquals(SimulatedReader.hex(stub.backend().issuedKeys.get(SN).tmk), reader.masterKey());
	}

	@Test
	public void aTerminalNoLongerTheUsersIsRefused() throws Exception {
		// The screen is opened but activate is not tapped, so the unbind below happens after the
		// screen has loaded the terminal and before the activation request is sent.
		ResetSecretKeyActivity screen = open("01");
		// meanwhile the terminal was unbound from the account on the server
		stub.backend().unbindTerminal(PHONE);
		AppTestSupport.click(screen.findViewById(R.id.btn_reset_secretkey));
		AppTestSupport.waitFor(() -> screen.al != null && screen.al.isShowing());
		assertEquals("您尚未绑定该终端", ((TextView) screen.al.findViewById(R.id.content_text)).getText().toString());
		// containsKey, not just a null check, shows that no key entry was created at all.
		assertFalse(stub.backend().issuedKeys.containsKey(SN));
	}

	@Test
	public void activatesAnMfReader() throws Exception {
		assertActivated("03");
	}

	@Test
	public void activatesANewlandReader() throws Exception {
		assertActivated("04");
	}

	@Test
	public void activatesATyReader() throws Exception {
		assertActivated("05");
	}

	@Test
	@Config(shadows = ReaderLinkShadow.class)
	public void activatesAnAcReader() throws Exception {
		ReaderLinkShadow.reader = new ElvotroBtReader(ByteUtil.hexToBytes(ConstantMacKey.getMacKey(Customer.XING_YI_FU.ordinal())),
				"AC21000123", ByteUtil.hexToBytes("8600000000012345"));
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		ResetSecretKeyActivity screen = activate("07");
		// The screen searches for the bound reader by name and fetches the keys once the link is up.
		whileNot(adapter::isDiscovering);
		BluetoothDevice device = adapter.getRemoteDevice(reader.address());
		shadowOf(device).setName(reader.name());
		screen.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		// Idling the main looper delivers the ACTION_FOUND broadcast to the screen's receiver.
		shadowOf(Looper.getMainLooper()).idle();
		whileNot(() -> DeviceControl.getInstance(screen, null).isConnected());
		AppTestSupport.waitFor(() -> screen.al != null && screen.al.isShowing()
				&& "密钥导入成功！".equals(((TextView) screen.al.findViewById(R.id.content_text)).getText().toString()));
		assertTrue(stub.backend().issuedKeys.get(SN).loaded);
		assertTrue(DeviceControl.getInstance(screen, null).getResponse().pinKeyLoaded);
		// The DeviceControl instance got through getInstance is destroyed before the test ends.
		DeviceControl.getInstance(screen, null).destroy();
	}

	@Test
	public void activatesTheConnectedXnReader() throws Exception {
		// The XN reader the bind screen left connected, at the far end of its SPP socket.
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		// BLUETOOTH_CONNECT is granted before the socket is created and connectPos is called.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		BluetoothDevice device = adapter.getRemoteDevice(reader.address());
		shadowOf(device).setName("XN-BT-0001");
		// The UUID is the standard Serial Port Profile UUID. The shadow socket gives one side to
		// XnReader and the other to the app.
		ShadowBluetoothSocket socket = shadowOf(device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")));
		// XnReader reads what the app writes into the socket's output sink and answers through its
		// input feeder.
		XnReader xn = new XnReader(socket.getOutputStreamSink(), socket.getInputStreamFeeder()).start();
		// The reader is connected before activation, so the screen finds the link already up
		// instead of starting a search.
		assertTrue(PosCommands.connectPos(RuntimeEnvironment.getApplication(), reader.address(), "XN-BT-0001").connected);
		try {
			ResetSecretKeyActivity screen = activate("02");
			AppTestSupport.waitFor(() -> screen.al != null && screen.al.isShowing()
					&& "密钥导入成功！".equals(((TextView) screen.al.findViewById(R.id.content_text)).getText().toString()));
			// For this family the check is on the PIN key the reader received, not on a master
			// key.
			assertArrayEquals(XnReader.hexBytes(stub.backend().issuedKeys.get(SN).pinKey), xn.pinKey());
		} finally {
			PosCommands.disconnectPos(RuntimeEnvironment.getApplication());
			xn.stop();
		}
	}

	/** Waits, without running the main looper, until the condition holds. */
	private static void whileNot(Callable<Boolean> condition) throws Exception {
		// It checks at most 500 times, 10 ms apart (about 5 s), and returns without error on
		// timeout, so the next wait or assertion reports the failure. Sleeping instead of idling
		// keeps main-looper work from running inside the wait.
		for (int i = 0; i < 500 && !condition.call(); i++) {
			Thread.sleep(10);
		}
	}
}
