package com.td.three.mmb.pay.bind;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.robert.comm.api.DeviceInfo;
import com.td.three.mmb.pay.AppTestSupport;
import com.td.three.mmb.pay.config.PayConstants;
import com.td.three.mmb.pay.view.ResetSecretKeyActivity;
import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;
import com.xyf.app.ts.pay.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendStub;
import backend.PayBackend;
import readersim.SimulatedReader;

/**
 * Activating the bound terminal (终端激活): fresh keys from 900012 loaded into the bound reader by
 * its family (FILED1 of 800245), then 900013. The Landi family (01) over the simulated reader.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivateTerminalTest {
	private static final String PHONE = "13800000000";
	private static final String SN = "SIM0000000001";
	private BackendStub stub;
	private SimulatedReader reader;

	@Before
	public void setUp() throws Exception {
		stub = AppTestSupport.backend();
		reader = SimulatedReader.reset();
		PayBackend backend = stub.backend();
		backend.bindTerminal(PHONE, "50000003", reader.name(), reader.address());
		backend.terminalOf(PHONE).sn = SN;
		backend.user(PHONE).deviceType = "01";
		backend.user(PHONE).terPhoneType = "04";
		AppTestSupport.login();
		// The bound reader as the home page found it.
		DeviceInfo info = new DeviceInfo();
		info.setName(reader.name());
		info.setIdentifier(reader.address());
		info.setDevChannel(CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH);
		PayConstants.deviceInfo = info;
		PayConstants.field1 = null;
		PayConstants.terminalNo = null;
	}

	@After
	public void tearDown() {
		PayConstants.deviceInfo = null;
	}

	private ResetSecretKeyActivity activate() throws Exception {
		ResetSecretKeyActivity screen = Robolectric.buildActivity(ResetSecretKeyActivity.class, new Intent()).setup().get();
		AppTestSupport.waitFor(() -> "01".equals(PayConstants.field1) && "50000003".equals(PayConstants.terminalNo));
		AppTestSupport.click(screen.findViewById(R.id.btn_reset_secretkey));
		return screen;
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
	public void aReaderThatIsNotThereGetsNoKeys() throws Exception {
		System.setProperty("reader.name", "OTHER-READER");
		System.setProperty("reader.address", "00:00:00:00:00:99");
		try {
			activate();
			AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog
					&& ShadowDialog.getLatestDialog().isShowing());
			assertEquals("设备未连接或未打开",
					((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.content_text)).getText().toString());
			assertNull(stub.backend().issuedKeys.get(SN));
			assertNull(reader.masterKey());
		} finally {
			System.clearProperty("reader.name");
			System.clearProperty("reader.address");
		}
	}

	@Test
	public void aTerminalOfAnotherUserIsRefused() throws Exception {
		ResetSecretKeyActivity screen = Robolectric.buildActivity(ResetSecretKeyActivity.class, new Intent()).setup().get();
		AppTestSupport.waitFor(() -> "01".equals(PayConstants.field1) && "50000003".equals(PayConstants.terminalNo));
		// The terminal number the screen holds is no longer this user's.
		PayConstants.terminalNo = "50000001";
		AppTestSupport.click(screen.findViewById(R.id.btn_reset_secretkey));
		AppTestSupport.waitFor(() -> screen.al != null && screen.al.isShowing());
		assertEquals("您尚未绑定该终端", ((TextView) screen.al.findViewById(R.id.content_text)).getText().toString());
		assertFalse(stub.backend().issuedKeys.containsKey(SN));
	}
}
