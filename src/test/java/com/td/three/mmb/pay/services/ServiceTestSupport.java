/*
 * Holds the login and navigation steps the service tests share. login runs first in each test and
 * leaves the app on its main screen as the seeded user. next turns the intent an activity started
 * into a running activity, so a test can walk from screen to screen.
 */
package com.td.three.mmb.pay.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.calmeza.safeinputlib.IJMInputEditText;
import com.td.three.mmb.pay.AppTestSupport;
import com.td.three.mmb.pay.view.LoginActivity;
import com.td.three.mmb.pay.view.TabMainActivity;
import com.xyf.app.ts.pay.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import backend.BackendStub;

/** Steps shared by the service screens' tests: log in as the seeded merchant, follow a start. */
final class ServiceTestSupport {

	private ServiceTestSupport() {
	}

	/** Logs in from the login screen (backend at its seeded state) and waits for the main screen. */
	static BackendStub login() throws Exception {
		// The stub is obtained before logging in, so the login runs against its seeded state; it
		// is returned so tests can inspect and change the backend.
		BackendStub stub = AppTestSupport.backend();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.et_login_user_name)).setText("13800000000");
		AppTestSupport.typeSecure((IJMInputEditText) login.findViewById(R.id.et_login_user_pwd), "abc123");
		AppTestSupport.click(login.findViewById(R.id.btn_login_login));
		// Login completes asynchronously, so this waits for any start before asserting that it was
		// the main screen.
		AppTestSupport.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		assertEquals(TabMainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		return stub;
	}

	/** The screen the activity started next, built from the intent it sent. */
	static <T extends Activity> T next(Activity from, Class<T> expected) throws Exception {
		AppTestSupport.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		// getNextStartedActivity removes the intent it returns, so each start can be followed only
		// once; the assertion guards against following the wrong one.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	static void waitForToast(String text) throws Exception {
		// Only the latest toast's exact text is compared, so an earlier toast with the same text
		// passes if nothing newer was shown.
		AppTestSupport.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}
}
