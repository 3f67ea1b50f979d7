/*
 * Checks the signing screen on its own. With the stub backend up and a user logged in, it is
 * opened with an amount and a card number, a stroke is drawn on its pad and OK is pressed. The
 * test then waits for the next started activity. It checks that the confirm screen receives a new
 * order number along with the amount and card passed in, and that the signing screen finishes.
 */
package com.td.three.mmb.pay.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.td.three.mmb.pay.AppTestSupport;
import com.td.three.mmb.pay.bank.UploadSignActivity;
import com.xyf.app.ts.pay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The second signing screen (no screen starts it, README): the signature uploaded (800301), then on to the confirm screen. */
@RunWith(RobolectricTestRunner.class)
public class UploadSignTest {

	@Test
	public void signatureOpensTheOrderAndGoesToTheConfirmScreen() throws Exception {
		AppTestSupport.backend();
		AppTestSupport.login();
		Intent intent = new Intent().putExtra("TXAMT", "100").putExtra("CardNo", "6222020200012345678");
		UploadSignActivity sign = Robolectric.buildActivity(UploadSignActivity.class, intent).setup().get();
		// The touch events go to the first child of tablet_view, the drawing view.
		View pad = ((FrameLayout) sign.findViewById(R.id.tablet_view)).getChildAt(0);
		long t = SystemClock.uptimeMillis();
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 90, 80, 0));
		AppTestSupport.click(sign.findViewById(R.id.btn_upload_sign_ok));
		// peek waits without consuming the intent; getNextStartedActivity below then takes it.
		AppTestSupport.waitFor(() -> shadowOf(sign).peekNextStartedActivity() != null);
		Intent confirm = shadowOf(sign).getNextStartedActivity();
		assertEquals(PayByCardConfirmActivity.class.getName(), confirm.getComponent().getClassName());
		// The order number is checked only for its "P" prefix.
		assertTrue(confirm.getStringExtra("orderNo").startsWith("P"));
		assertEquals("100", confirm.getStringExtra("orderMoney"));
		assertEquals("6222020200012345678", confirm.getStringExtra("cardNo"));
		assertTrue(sign.isFinishing());
	}
}
