/*
 * Drives a fresh start through the guide, the login screen and the password keyboard under
 * Robolectric. The guide's enter button opens a welcome SweetAlertDialog, and confirming it starts
 * LoginActivity and finishes the guide. A second GuideActivity built later in the same test must
 * go straight to LoginActivity, so what the first run records still holds within the test. The
 * login screen is then built from the exact intent the guide sent. Typing into its password field
 * must open a dialog keyboard, keep the real text on the keyboard side and show only masks.
 */
package com.td.three.mmb.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.calmeza.safeinputlib.IJMInputEditText;
import com.td.three.mmb.pay.view.GuideActivity;
import com.td.three.mmb.pay.view.LoginActivity;
import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;
import com.xyf.app.ts.pay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The start: launcher guide, login screen, secure password keyboard. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

	@Test
	public void guideLeadsToLoginWhosePasswordFieldOpensItsKeyboard() throws Exception {
		AppTestSupport.backend();
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
		ViewPager pager = (ViewPager) guide.findViewById(R.id.guide_pager);
		pager.setCurrentItem(2);
		// The main looper is idled after the page change so the pager can lay out its pages before
		// the enter button is looked up in its last child.
		shadowOf(Looper.getMainLooper()).idle();
		AppTestSupport.click(pager.getChildAt(pager.getChildCount() - 1).findViewById(R.id.btn_guide_enter));
		SweetAlertDialog welcome = (SweetAlertDialog) ShadowDialog.getLatestDialog();
		AppTestSupport.click(welcome.findViewById(R.id.confirm_button));
		Intent next = shadowOf(guide).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(guide.isFinishing());

		// a later start skips the guide
		GuideActivity again = Robolectric.buildActivity(GuideActivity.class).setup().get();
		assertEquals(LoginActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		assertEquals("版本号\bV1.0", ((TextView) login.findViewById(R.id.tv_versions_name)).getText().toString());
		IJMInputEditText pwd = (IJMInputEditText) login.findViewById(R.id.et_login_user_pwd);
		// Typing six characters must give six mask characters in the visible text, while
		// getKeyboardText still returns the real input. The latest dialog, checked next, is the
		// keyboard opened by the typing.
		AppTestSupport.typeSecure(pwd, "abc123");
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("abc123", pwd.getKeyboardText());
		assertEquals("******", pwd.getText().toString());
	}
}
