package com.td.three.mmb.pay.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import com.landicorp.robert.comm.api.DeviceInfo;
import com.renlario.minipos.bluetooth.BluetoothService;
import com.renlario.minipos.pub.BluetoothCommEnum;
import com.renlario.minipos.pub.PosCommands;
import com.td.three.mmb.pay.AppTestSupport;
import com.td.three.mmb.pay.beans.DataInfo;
import com.td.three.mmb.pay.config.PayConstants;
import com.td.three.mmb.pay.net.AppContext;
import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;
import com.xyf.app.ts.pay.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.Cipher;

import backend.BackendStub;
import reader.XnReader;

/**
 * The card-add screen's card read: SwintCardForCreditcardActivity, opened as MyBankCardAddActivity
 * opens it (getCardNoFlag 1), reads the swiped card and the PIN on the bound XN reader (SDK_FLAG 02)
 * and hands the card number back with result code 2.
 */
@RunWith(RobolectricTestRunner.class)
public class CreditCardReadTest {
	static final String MAC = "00:11:22:33:44:55";
	static final String NAME = "XN-BT-0001";

	BackendStub stub;
	Application context;
	XnReader reader;

	@Before
	public void setUp() throws Exception {
		stub = AppTestSupport.backend();
		context = RuntimeEnvironment.getApplication();
		shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		Field instance = BluetoothService.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = adapter.getRemoteDevice(MAC);
		shadowOf(device).setName(NAME);
		BluetoothSocket s = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		reader = new XnReader(shadowOf(s).getOutputStreamSink(), shadowOf(s).getInputStreamFeeder()).start();
		DataInfo.getInstance().setJsonObject(null);
		AppTestSupport.login();
		// What binding the XN reader leaves behind: its family, the reader found and connected.
		PayConstants.sdkFlag = "02";
		PayConstants.sdkFlagType = "04";
		AppContext.sharedPref.putSharePrefString("SDK_FLAG", "02");
		DeviceInfo info = new DeviceInfo();
		info.setName(NAME);
		info.setIdentifier(MAC);
		PayConstants.deviceInfo = info;
		assertTrue(PosCommands.connectPos(context, MAC, NAME).connected);
		byte[] mainKey = XnReader.hexBytes("00112233445566778899AABBCCDDEEFF00000000");
		assertTrue(PosCommands.loadMainKey(context, BluetoothCommEnum.MAINKEYENCRYPT.KEK, BluetoothCommEnum.KEYINDEX.INDEX0,
				BluetoothCommEnum.MAINKEYTYPE.DOUBLE, Arrays.copyOfRange(mainKey, 0, 8), Arrays.copyOfRange(mainKey, 8, 16),
				Arrays.copyOfRange(mainKey, 16, 20)).success);
		byte[] workKey = new byte[60];
		byte[] pinKey = XnReader.des(Cipher.ENCRYPT_MODE, Arrays.copyOf(mainKey, 16), XnReader.hexBytes("0123456789ABCDEFFEDCBA9876543210"));
		for (int i = 0; i < 3; i++) {
			System.arraycopy(pinKey, 0, workKey, 20 * i, 16);
		}
		assertTrue(PosCommands.saveWorkKey(context, BluetoothCommEnum.KEYINDEX.INDEX0, BluetoothCommEnum.WORKKEYTYPE.DOUBLEMAG,
				workKey, workKey.length).success);
	}

	@After
	public void tearDown() {
		PosCommands.disconnectPos(context);
		reader.stop();
		PayConstants.deviceInfo = null;
		PayConstants.sdkFlag = "";
		PayConstants.sdkFlagType = "";
	}

	@Test
	public void swipedCardNumberIsHandedBackToTheCardAddScreen() throws Exception {
		Intent intent = new Intent();
		intent.putExtra("tratyp", "04");
		intent.putExtra("BRUSH_INTENT", "刷卡读卡");
		intent.putExtra("TXAMT", "0");
		intent.putExtra("getCardNoFlag", "1");
		SwintCardForCreditcardActivity swing = Robolectric.buildActivity(SwintCardForCreditcardActivity.class, intent).setup().get();
		SweetAlertDialog prompt = (SweetAlertDialog) ShadowDialog.getLatestDialog();
		prompt.findViewById(R.id.confirm_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		AppTestSupport.waitFor(swing::isFinishing);
		assertEquals(2, shadowOf(swing).getResultCode());
		assertEquals(XnReader.pan(), shadowOf(swing).getResultIntent().getStringExtra("cardNo"));
		assertEquals("02", shadowOf(swing).getResultIntent().getStringExtra("cardType"));
	}
}
