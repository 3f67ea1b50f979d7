/*
 * Runs BluetoothActivity on Robolectric's Bluetooth adapter and checks what it writes to its log
 * view. start launches the screen by intent, and logHas searches the log text. echo attaches a
 * daemon thread to the shadow socket that writes back everything the phone sends. One test
 * connects, sends and expects a 1024-byte loop-back that passes its check. The others read the
 * adapter status lines and expect a malformed address to fail to connect.
 */
package com.landicorp.andcomlib;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.widget.EditText;

import com.td.three.mmb.pay.AppTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.InputStream;
import java.io.OutputStream;

/** The classic Bluetooth test screen, started by intent, on Robolectric's adapter. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothLoopbackTest {

	static BluetoothActivity start() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BluetoothActivity.class);
		return Robolectric.buildActivity(BluetoothActivity.class, intent).setup().get();
	}

	static boolean logHas(BluetoothActivity a, String text) {
		return a.logView.getText().toString().contains(text);
	}

	/** The far device: sends back every byte the phone writes on the socket. */
	static void echo(BluetoothSocket socket) {
		// The shadow's sink carries bytes the phone wrote and its feeder supplies what the phone
		// will read, so copying one into the other makes the far end an echo.
		ShadowBluetoothSocket far = shadowOf(socket);
		final InputStream fromPhone = far.getOutputStreamSink();
		final OutputStream toPhone = far.getInputStreamFeeder();
		Thread t = new Thread(() -> {
			byte[] buf = new byte[256];
			try {
				int n;
				// The loop ends on end of stream or on the exception thrown once the streams
				// close.
				while ((n = fromPhone.read(buf)) > 0) {
					toPhone.write(buf, 0, n);
					toPhone.flush();
				}
			} catch (Exception ignored) {
				// the phone closed the link
			}
		});
		// Daemon, so a thread still blocked on read cannot keep the test JVM alive.
		t.setDaemon(true);
		t.start();
	}

	@Test
	public void connectSendsAndChecksTheLoopedBackData() throws Exception {
		BluetoothActivity screen = start();
		AppTestSupport.click(screen.connectButton);
		AppTestSupport.waitFor(() -> logHas(screen, "连接蓝牙成功"));
		// The socket is taken only after the success line appears, so the echo hooks the socket
		// the screen actually connected.
		echo(screen.socket);

		AppTestSupport.click(screen.sendButton);
		AppTestSupport.waitFor(() -> logHas(screen, "回环数据:"));
		// The screen is expected to log 1024 bytes read back and a passing comparison.
		assertTrue(logHas(screen, "读取数据长度：1024"));
		assertTrue(logHas(screen, "数据校验成功"));
	}

	@Test
	public void statusShowsTheAdapterState() {
		BluetoothActivity screen = start();
		AppTestSupport.click(screen.statusButton);
		// the adapter gives no discoverable timeout
		assertTrue(logHas(screen, "蓝牙可被检测到超时时间:-1"));
		assertTrue(logHas(screen, "蓝牙正在搜索:false"));
		assertTrue(logHas(screen, "蓝牙和设备已经配对:false"));
	}

	@Test
	public void aBadAddressFailsToConnect() throws Exception {
		BluetoothActivity screen = start();
		((EditText) screen.findViewById(com.xyf.app.ts.pay.R.id.address_input)).setText("00:15:83");
		AppTestSupport.click(screen.connectButton);
		AppTestSupport.waitFor(() -> logHas(screen, "连接蓝牙失败"));
		assertFalse(logHas(screen, "连接蓝牙成功"));
	}
}
