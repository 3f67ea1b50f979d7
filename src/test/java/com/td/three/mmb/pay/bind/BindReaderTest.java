/*
 * Tests binding an XN reader (family 02) through BluetoothBindActivity. setUp starts an XnReader
 * that answers as NAME at MAC. pickReader opens the screen through AppTestSupport.bindScreen,
 * waits until the reader is listed, clicks it and confirms the name dialog. Each test then checks
 * one outcome: a full bind, a serial the backend refuses, or a link that drops during the key
 * load. tearDown disconnects PosCommands, stops the reader and clears the reader.* properties so
 * nothing carries over to the next test.
 */
package com.td.three.mmb.pay.bind;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.renlario.minipos.pub.PosCommands;
import com.td.three.mmb.pay.AppTestSupport;
import com.td.three.mmb.pay.config.PayConstants;
import com.td.three.mmb.pay.swing.BluetoothBindActivity;
import com.td.three.mmb.pay.view.ShowDialog;
import com.td.three.mmb.pay.view.TabMainActivity;
import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;
import com.xyf.app.ts.pay.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import backend.BackendStub;
import backend.PayBackend;
import reader.XnReader;

/**
 * Binding a reader from the home page's bind entry: the search lists the reader, its name picks
 * the family, the keys are fetched (900011) and loaded into the reader, and the reader is bound
 * (800226). The XN family (SDK_FLAG 02) over PosCommands to the XN reader stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BindReaderTest {
	private static final String MAC = "00:11:22:33:44:77";
	private static final String NAME = "XN-BT-0001";

	private BackendStub stub;
	private Application context;
	private XnReader reader;

	@Before
	public void setUp() throws Exception {
		stub = AppTestSupport.backend();
		context = RuntimeEnvironment.getApplication();
		// The reader is running before any screen opens, so the bind screen's search can list it.
		reader = AppTestSupport.xnReader(NAME, MAC);
	}

	@After
	public void tearDown() {
		PosCommands.disconnectPos(context);
		reader.stop();
		System.clearProperty("reader.name");
		System.clearProperty("reader.address");
		System.clearProperty("reader.sn");
	}

	/** Opens the bind screen, picks the listed reader and confirms. */
	private BluetoothBindActivity pickReader() throws Exception {
		BluetoothBindActivity bind = AppTestSupport.bindScreen(stub).get();
		ListView list = (ListView) bind.findViewById(R.id.equ_man_listview);
		// Exactly one reader must be listed, so position 0 is the XnReader started in setUp.
		AppTestSupport.waitFor(() -> list.getAdapter().getCount() == 1);
		shadowOf(list).performItemClick(0);
		// Idling shows the confirmation dialog that the click queued, so getLatestDialog returns
		// it.
		shadowOf(Looper.getMainLooper()).idle();
		SweetAlertDialog confirm = (SweetAlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("设备名称:" + NAME, ((TextView) confirm.findViewById(R.id.content_text)).getText().toString());
		AppTestSupport.click(confirm.findViewById(R.id.confirm_button));
		return bind;
	}

	@Test
	public void bindsTheXnReaderWithTheKeysTheServerIssued() throws Exception {
		BluetoothBindActivity bind = pickReader();
		AppTestSupport.waitFor(() -> bind.al != null && bind.al.isShowing());
		assertEquals("绑定成功", ((TextView) bind.al.findViewById(R.id.content_text)).getText().toString());
		PayBackend backend = stub.backend();
		PayBackend.Terminal t = backend.terminalOf("13800000000");
		// The terminal number and sn are both the serial the reader reported; sdkFlag 02 and
		// sdkType 04 are the codes recorded for this family.
		assertEquals("XN2016000000001", t.terNo);
		assertEquals("XN2016000000001", t.sn);
		assertEquals(NAME, t.blueName);
		assertEquals(MAC, t.blueMac);
		assertEquals("02", t.sdkFlag);
		assertEquals("04", t.sdkType);
		// The reader holds the PIN key the server issued, unwrapped under the master key it was sent.
		assertArrayEquals(XnReader.hexBytes(backend.issuedKeys.get("XN2016000000001").pinKey), reader.pinKey());
	}

	@Test
	public void aReaderTheServerDoesNotKnowIsNotBound() throws Exception {
		// With this property the reader reports a serial the backend has issued no keys for.
		System.setProperty("reader.sn", "XN2016999999999");
		BluetoothBindActivity bind = pickReader();
		// 900011 refuses the unknown serial number: the screen says so, no keys go to the reader, nothing is bound.
		AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ShowDialog && "密钥导入失败000002".equals(
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.loading_text)).getText().toString()));
		assertNull(stub.backend().issuedKeys.get("XN2016999999999"));
		assertNull(reader.pinKey());
		assertNull(stub.backend().terminalOf("13800000000"));
		// al is either never created or not showing, so no success message appeared.
		assertTrue(bind.al == null || !bind.al.isShowing());
	}

	@Test
	public void aFailedKeyLoadBindsNothing() throws Exception {
		BluetoothBindActivity bind = pickReader();
		// The reader goes away after it gave its serial number: the key load fails.
		AppTestSupport.waitFor(() -> {
			// The callback waits for the reader's first beep, leaves 300 ms for its answer to
			// reach the app, then drops the link so the key load that follows fails.
			if (reader.beeps == 1) {
				// The beep's answer reaches the phone; the key request waits for the main looper.
				Thread.sleep(300);
				PosCommands.disconnectPos(context);
				return true;
			}
			return false;
		});
		// The failure appears only as a toast; the asserts below check that no key reached the
		// reader and no terminal was bound.
		AppTestSupport.waitFor(() -> "错误：密钥导入失败".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(reader.pinKey());
		assertNull(stub.backend().terminalOf("13800000000"));
		assertFalse(bind.al != null && bind.al.isShowing());
	}
}
