/*
 * Provides the steps shared by the app's Robolectric tests. backend() resets the backend stub and
 * the simulated reader at the start of a test. waitFor runs the main looper until a condition
 * holds, which is how replies from worker threads reach the screens. Other methods type on the
 * app's secure keyboard, log in the seeded user, build the activity a screen started, and open the
 * bind screen. xnReader wires a reader simulator to a shadow Bluetooth socket.
 */
package com.td.three.mmb.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.inputmethodservice.KeyboardView;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.calmeza.safeinputlib.IJMInputEditText;
import com.renlario.minipos.bluetooth.BluetoothService;
import com.td.three.mmb.pay.config.PayConstants;
import com.td.three.mmb.pay.swing.BluetoothBindActivity;
import com.td.three.mmb.pay.view.LoginActivity;
import com.td.three.mmb.pay.view.TabMainActivity;
import com.xyf.app.ts.pay.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.UUID;
import java.util.concurrent.Callable;

import backend.BackendStub;

/** Shared steps of the app's tests: the backend stand-in, waiting for replies, typing. */
public final class AppTestSupport {

	/**
	 * Static methods only; never instantiated.
	 */
	private AppTestSupport() {
	}

	/**
	 * The backend stand-in, running and back at its seeded state. Requests a previous test left in
	 * flight are cancelled first, so that their replies cannot reach this test, and the simulated
	 * card reader is back at its defaults.
	 */
	public static BackendStub backend() {
		// HttpRequests keeps its client in a private static field named client, read here by
		// reflection.
		try {
			java.lang.reflect.Field client = com.td.three.mmb.pay.net.HttpRequests.class.getDeclaredField("client");
			client.setAccessible(true);
			com.loopj.android.http.AsyncHttpClient http = (com.loopj.android.http.AsyncHttpClient) client.get(null);
			// Off the main looper the requests are aborted at once, not on threads of their own
			// that could still be running when this test's requests go out.
			Thread cancel = new Thread(() -> http.cancelAllRequests(true));
			cancel.start();
			cancel.join();
		} catch (ReflectiveOperationException | InterruptedException e) {
			throw new IllegalStateException(e);
		}
		// These are the properties xnReader sets, so a reader named by one test is not listed in
		// the next.
		for (String name : new String[] { "reader.name", "reader.address", "reader.sn", "reader.pin" }) {
			System.clearProperty(name);
		}
		readersim.SimulatedReader.reset();
		BackendStub stub = BackendStub.start();
		// reset puts the backend's data back to its seeded state every time backend() is called.
		stub.reset();
		return stub;
	}

	/** Runs the main looper until the condition holds (replies arrive from worker threads). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// 15 s overall. Each round idles the main looper first, so posted callbacks run before the
		// condition is checked. The condition is checked once more before the deadline assertion
		// can fail.
		long deadline = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(20);
		}
	}

	/** Taps the secure field and types the text on the keyboard it opens ('\b' deletes). */
	public static void typeSecure(IJMInputEditText field, String text) throws Exception {
		// The click opens the keyboard dialog, and the looper is idled so that it is the latest
		// dialog when read.
		field.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog keyboard = ShadowDialog.getLatestDialog();
		KeyboardView view = (KeyboardView) keyboard.findViewById(R.id.keyboard_view);
		// The keyboard's action listener is reached through a non-public getter by reflection;
		// keys are fed to it directly.
		Method getListener = KeyboardView.class.getDeclaredMethod("getOnKeyboardActionListener");
		getListener.setAccessible(true);
		KeyboardView.OnKeyboardActionListener listener = (KeyboardView.OnKeyboardActionListener) getListener.invoke(view);
		for (char c : text.toCharArray()) {
			// Each character is sent as its own key code, except '\b', which becomes -5, the
			// Android keyboard's delete code.
			listener.onKey(c == '\b' ? -5 : c, null);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Logs the seeded user in from the login screen; returns the intent of the screen that follows. */
	public static Intent login() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.et_login_user_name)).setText("13800000000");
		typeSecure((IJMInputEditText) login.findViewById(R.id.et_login_user_pwd), "abc123");
		click(login.findViewById(R.id.btn_login_login));
		// The peek waits without consuming the intent; getNextStartedActivity then takes it.
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		return shadowOf(login).getNextStartedActivity();
	}

	/** Logs the seeded user in and shows the main screen with its tiles. */
	public static com.td.three.mmb.pay.view.TabMainActivity home() throws Exception {
		com.td.three.mmb.pay.view.TabMainActivity home = Robolectric.buildActivity(com.td.three.mmb.pay.view.TabMainActivity.class, login()).setup().get();
		// The tiles come from a backend reply, so the main screen counts as ready once the grid
		// has children.
		waitFor(() -> ((android.widget.GridView) home.findViewById(R.id.gv_function)).getChildCount() > 0);
		return home;
	}

	/** The activity that the given one started last, built and shown. */
	public static <T extends Activity> T next(Activity from, Class<T> expected) throws Exception {
		// The intent is consumed here, so a later next on the same activity waits for a newer one.
		// A wrong class fails at once with both names in the message.
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	/** Waits for the user's state that the home page reads (800003): bound terminal, real-name status. */
	public static void homeState(String terminalNo, int authStatus) throws Exception {
		// PayConstants holds this state in static fields, which the home page sets when its
		// request returns.
		waitFor(() -> terminalNo.equals(PayConstants.terminalNo) && PayConstants.authStatus == authStatus);
	}

	/** Taps an entry of the main screen's more tab. */
	public static void more(TabMainActivity home, int entry) {
		((RadioButton) home.findViewById(R.id.rb_tab_more)).setChecked(true);
		click(home.findViewById(entry));
	}

	/** A user without a reader opens the bind screen: login, 更多 → 我的设备 → 立即绑定. */
	public static ActivityController<BluetoothBindActivity> bindScreen(backend.BackendStub stub) throws Exception {
		// The terminal is unbound before login, so the home page loads a user without a reader.
		stub.backend().unbindTerminal("13800000000");
		return bindScreen(home());
	}

	/** The bind screen opened from the home page of a user without a reader (更多 → 我的设备 → 立即绑定). */
	public static ActivityController<BluetoothBindActivity> bindScreen(TabMainActivity home) throws Exception {
		((RadioButton) home.findViewById(R.id.rb_tab_more)).setChecked(true);
		// Waits until the home page has loaded the unbound state before opening the device entry.
		waitFor(() -> "".equals(PayConstants.terminalNo));
		click(home.findViewById(R.id.more_device));
		// The device entry asks first, in a dialog; its confirm button leads to the bind screen.
		click(ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button));
		waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
		// The controller is returned so that callers can drive the screen's lifecycle further.
		ActivityController<BluetoothBindActivity> screen = Robolectric.buildActivity(BluetoothBindActivity.class, shadowOf(home).getNextStartedActivity()).setup();
		return screen;
	}

	/**
	 * The bind screen as a user without a reader opens it (bindScreen): the one
	 * reader listed picked and confirmed; readerFound holds once the reader has answered its family's
	 * own search. At "绑定成功" the message is confirmed; the screen is returned.
	 */
	public static ActivityController<BluetoothBindActivity> bindReader(backend.BackendStub stub, Callable<Boolean> readerFound) throws Exception {
		stub.backend().unbindTerminal("13800000000");
		return bindReader(home(), readerFound);
	}

	/** bindReader from the given home page, which the user is back on afterwards. */
	public static ActivityController<BluetoothBindActivity> bindReader(TabMainActivity home, Callable<Boolean> readerFound) throws Exception {
		ActivityController<BluetoothBindActivity> screen = bindScreen(home);
		BluetoothBindActivity bind = screen.get();
		ListView list = (ListView) bind.findViewById(R.id.equ_man_listview);
		// Exactly one reader must be listed; it is picked, and the dialog that follows is
		// confirmed.
		waitFor(() -> list.getAdapter().getCount() == 1);
		shadowOf(list).performItemClick(0);
		shadowOf(Looper.getMainLooper()).idle();
		click(ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button));
		waitFor(readerFound);
		// bind.al is the screen's result dialog; it must show "绑定成功" before it is confirmed.
		waitFor(() -> bind.al != null && bind.al.isShowing());
		assertEquals("绑定成功", ((TextView) bind.al.findViewById(R.id.content_text)).getText().toString());
		click(bind.al.findViewById(R.id.confirm_button));
		return screen;
	}

	/**
	 * The XN reader stand-in at the far end of the SPP socket of the named Bluetooth device, which
	 * the bind screen lists (reader.name, reader.address); the app's XN link starts afresh.
	 */
	public static reader.XnReader xnReader(String name, String mac) throws Exception {
		// Without this permission granted, the app's Bluetooth calls on newer platforms are
		// refused.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		Field instance = BluetoothService.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// Clearing the BluetoothService singleton makes the next use build a new link to this
		// reader.
		instance.set(null, null);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = adapter.getRemoteDevice(mac);
		shadowOf(device).setName(name);
		// The UUID is the standard Serial Port Profile one, so this shadow socket is the one the
		// app gets for the device.
		BluetoothSocket s = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		System.setProperty("reader.name", name);
		System.setProperty("reader.address", mac);
		// The reader reads what the app writes to the socket, and its replies are fed into the
		// socket's input stream.
		return new reader.XnReader(shadowOf(s).getOutputStreamSink(), shadowOf(s).getInputStreamFeeder()).start();
	}

	/**
	 * Idling after the click runs whatever the click posted to the main looper.
	 */
	public static void click(View view) {
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
