/*
 * Tests the login screen and the version check against BackendStub, which each test sets up
 * through AppTestSupport.backend. login() fills the phone field, types the password through the
 * secure-input helper and presses login. waitForStart and waitForMessage then wait for one of the
 * two outcomes, a started screen or a SweetAlertDialog. Tests that change shared state (a stopped
 * stub, backend.app.version, PayConstants.hasNewVersion) restore it in finally blocks, so later
 * tests start as before.
 */
package com.td.three.mmb.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.TextView;

import com.calmeza.safeinputlib.IJMInputEditText;
import com.td.three.mmb.pay.config.PayConstants;
import com.td.three.mmb.pay.net.AppContext;
import com.td.three.mmb.pay.view.LoginActivity;
import com.td.three.mmb.pay.view.TabMainActivity;
import com.td.three.mmb.pay.view.VerifyActivity;
import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;
import com.xyf.app.ts.pay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.BackendStub;

/** Logging in from the login screen, and the version check, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	private LoginActivity login(String phone, String password) throws Exception {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.et_login_user_name)).setText(phone);
		// An empty password is not typed at all, which leaves the field empty for the empty-field
		// check.
		if (password.length() > 0) {
			AppTestSupport.typeSecure((IJMInputEditText) activity.findViewById(R.id.et_login_user_pwd), password);
		}
		AppTestSupport.click(activity.findViewById(R.id.btn_login_login));
		return activity;
	}

	private static Intent waitForStart(final LoginActivity activity) throws Exception {
		// peek leaves the intent in place while the test waits; get then removes it and returns
		// it.
		AppTestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	private static String waitForMessage() throws Exception {
		// The wait is for the app's own dialog type, not just any dialog.
		AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog);
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.content_text)).getText().toString();
	}

	@Test
	public void registeredUserLogsInToTheMainScreen() throws Exception {
		AppTestSupport.backend();
		LoginActivity activity = login("13800000000", "abc123");
		Intent next = waitForStart(activity);
		assertEquals(TabMainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(activity.isFinishing());
		// A successful login sets the static user mobile and token in PayConstants and saves the
		// username and customer name in shared preferences.
		assertEquals("13800000000", PayConstants.userMobile);
		assertTrue(PayConstants.token.length() > 0);
		assertEquals("13800000000", AppContext.sharedPref.getSharePrefString("username"));
		assertEquals("王小明", AppContext.sharedPref.getSharePrefString("custname"));
	}

	@Test
	public void anotherHandsetMustBeAuthorisedFirst() throws Exception {
		// Giving the user a second handset on the backend sends the login to VerifyActivity
		// instead of the main screen.
		AppTestSupport.backend().backend().user("13800000000").imeis.add("another-handset");
		Intent next = waitForStart(login("13800000000", "abc123"));
		assertEquals(VerifyActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void wrongPasswordAndEmptyFieldsAreShown() throws Exception {
		AppTestSupport.backend();
		LoginActivity activity = login("13800000000", "abc999");
		assertTrue(waitForMessage().contains("密码"));
		// A wrong password starts no screen.
		assertNull(shadowOf(activity).getNextStartedActivity());

		login("", "abc123");
		// Empty fields are caught on the device, so the toast is there right after the click, with
		// no wait.
		assertEquals("请输入手机号码", ShadowToast.getTextOfLatestToast());
		login("13800000000", "");
		assertEquals("请输入登录密码", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void serverDownShowsNetworkError() throws Exception {
		BackendStub stub = AppTestSupport.backend();
		// The stub is stopped so the request times out; finally starts it again even if the wait
		// fails.
		stub.stop();
		try {
			login("13800000000", "abc123");
			AppTestSupport.waitFor(() -> "网络连接超时,请检查网络连接!".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			BackendStub.start();
		}
	}

	@Test
	public void newerVersionOnTheServerIsOffered() throws Exception {
		AppTestSupport.backend();
		// The backend reports version 1.1 while this property is set, and external storage is set
		// as mounted for the check.
		System.setProperty("backend.app.version", "1.1");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		try {
			LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
			AppTestSupport.click(activity.findViewById(R.id.tv_check_versions));
			AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog);
			assertEquals("发现新版本", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
			assertTrue(PayConstants.hasNewVersion);
		} finally {
			System.clearProperty("backend.app.version");
			PayConstants.hasNewVersion = false; // back to a fresh start's value (the app only ever sets true)
		}
	}
}
