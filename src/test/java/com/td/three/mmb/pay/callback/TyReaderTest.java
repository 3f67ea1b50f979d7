/*
 * Runs the TY reader SDK's `DeviceApi` against a simulated reader and checks the messages the
 * app's listeners and delegate post to a `Handler`. One test goes through the full order of calls:
 * init, set delegate, connect, load the master key, load the PIN and MAC keys, then read a card.
 * It then decrypts the returned PIN block and compares it with the clear block built from the
 * typed PIN and the PAN. The other test reads without connecting and expects a failure message.
 */
package com.td.three.mmb.pay.callback;

import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cylalix.mpos.api.DeviceApi;
import com.td.three.mmb.pay.AppTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import readersim.SimulatedReader;

/** The TY (SDK_FLAG 05) path as the app joins it: DeviceApi events through the app's callback layer. */
@RunWith(RobolectricTestRunner.class)
public class TyReaderTest {

	/**
	 * Test keys: the working key is sent wrapped under the master key, and the PIN block is
	 * unwrapped with the working key.
	 */
	static final byte[] MASTER = SimulatedReader.hex("0123456789ABCDEFFEDCBA9876543210");
	static final byte[] PIN_KEY = SimulatedReader.hex("00112233445566778899AABBCCDDEEFF");

	/**
	 * Every message the handler receives, in order; the tests wait on its size.
	 */
	private final List<Message> messages = new ArrayList<Message>();
	private Handler handler;
	private SimulatedReader reader;

	@Before
	public void setUp() {
		reader = SimulatedReader.reset();
		handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// The looper recycles a message after dispatch, so a copy is kept instead of the
				// original.
				messages.add(Message.obtain(msg));
			}
		};
	}

	/**
	 * Payloads arrive either as a map with a "msg" entry or as a plain object; this returns the
	 * text for both.
	 */
	private String lastMsg() {
		Object o = messages.get(messages.size() - 1).obj;
		return o instanceof HashMap ? String.valueOf(((HashMap<?, ?>) o).get("msg")) : String.valueOf(o);
	}

	@Test
	public void connectLoadKeysAndReadTheTestCardWithItsPinBlock() throws Exception {
		DeviceApi api = new DeviceApi(RuntimeEnvironment.getApplication(), 0);
		api.initDevice();
		api.setDelegate(new DeviceEventDelegate(handler));
		api.openSearchDev(reader.name());
		// Connecting posts exactly one message.
		AppTestSupport.waitFor(() -> messages.size() == 1);
		assertEquals("连接设备成功!", lastMsg());
		assertEquals(reader.serialNumber(), api.getDeviceSN());

		api.loadMasterKey((byte) 0, MASTER, new MasterKeyListener(handler));
		// The same wrapped working key goes to both the PIN and the MAC slot.
		api.loadPinMacKey((byte) 0, SimulatedReader.des(MASTER, PIN_KEY, true), SimulatedReader.des(MASTER, PIN_KEY, true),
				new PinKeyListener(handler), new MacKeyListener(handler));
		// Two more messages arrive from the key loads, and the PIN key's is the last.
		AppTestSupport.waitFor(() -> messages.size() == 3);
		assertEquals("导入pin密钥成功!", lastMsg());

		api.readCard("000000000100", "20261215120000", (byte) 60, true);
		AppTestSupport.waitFor(() -> messages.size() == 4);
		assertEquals("获取磁条卡信息成功!", lastMsg());
		// The fourth message's map carries the card fields under "data".
		HashMap<?, ?> data = (HashMap<?, ?>) ((HashMap<?, ?>) messages.get(3).obj).get("data");
		SimulatedReader.Card card = reader.card();
		assertEquals(card.pan, data.get("cardNumber"));
		// Track 2 comes back with 'd' where the card has '=' as its separator.
		assertEquals(card.track2, data.get("encTrack2Ex").toString().replaceAll("d", "="));
		// Unwraps the returned PIN block with the working key. It must equal the clear block
		// formed from the typed PIN and the PAN.
		byte[] clear = SimulatedReader.des(PIN_KEY, SimulatedReader.hex((String) data.get("pin")), false);
		assertEquals(SimulatedReader.hex(SimulatedReader.clearPinBlock(reader.typedPin(), card.pan)), SimulatedReader.hex(clear));
	}

	@Test
	public void readWithoutAConnectionIsReportedAsAFailure() throws Exception {
		DeviceApi api = new DeviceApi(RuntimeEnvironment.getApplication(), 0);
		api.initDevice();
		api.setDelegate(new DeviceEventDelegate(handler));
		// No `openSearchDev` call comes first, so the read has no device to go to.
		api.readCard("000000000100", "20261215120000", (byte) 60, true);
		AppTestSupport.waitFor(() -> messages.size() == 1);
		// Only the message code is checked, not its text.
		assertEquals(MacResult.FAILURE, messages.get(0).what);
	}
}
