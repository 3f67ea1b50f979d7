package com.td.three.mmb.pay.bind;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.td.three.mmb.pay.AppTestSupport;
import com.td.three.mmb.pay.swing.BluetoothBindActivity;
import com.xyf.app.ts.pay.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

import backend.BackendStub;
import backend.PayBackend;
import readersim.SimulatedReader;

/** The reader's name picks its family on the bind screen: Landi (no other match) and Newland (XYF-AX). */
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
		System.setProperty("reader.name", readerName);
		SimulatedReader reader = SimulatedReader.reset();
		AppTestSupport.login();
		BluetoothBindActivity bind = Robolectric.buildActivity(BluetoothBindActivity.class, new Intent()).setup().get();
		ListView list = (ListView) bind.findViewById(R.id.equ_man_listview);
		AppTestSupport.waitFor(() -> list.getAdapter().getCount() == 1);
		shadowOf(list).performItemClick(0);
		shadowOf(Looper.getMainLooper()).idle();
		AppTestSupport.click(ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button));
		AppTestSupport.waitFor(() -> bind.al != null && bind.al.isShowing());
		assertEquals("绑定成功", ((TextView) bind.al.findViewById(R.id.content_text)).getText().toString());
		PayBackend.IssuedKeys keys = stub.backend().issuedKeys.get(SN);
		assertArrayEquals(SimulatedReader.hex(keys.tmk), reader.masterKey());
		return stub.backend().terminalOf("13800000000");
	}

	@Test
	public void aLandiReaderIsBoundWithItsMasterKey() throws Exception {
		PayBackend.Terminal t = bind("SIM-READER");
		assertEquals("50000003", t.terNo);
		assertEquals(SN, t.sn);
	}

	@Test
	public void aNewlandReaderIsBoundWithItsMasterAndPinKeys() throws Exception {
		PayBackend.Terminal t = bind("XYF-AX-0001");
		assertEquals("50000003", t.terNo);
		assertEquals("04", t.sdkFlag);
		assertEquals("02", t.sdkType);
		assertArrayEquals(SimulatedReader.hex(stub.backend().issuedKeys.get(SN).pinKey), SimulatedReader.get().pinKey());
	}
}
