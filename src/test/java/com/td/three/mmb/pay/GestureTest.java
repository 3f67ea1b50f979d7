/*
 * Drives the gesture-lock screens through Robolectric and checks what they leave in
 * AppContext.sharedPref under LOCK_KEY, GUSTUREON and GUSTURE_TYPE. draw turns cell indexes into
 * touch strokes on the lock view. switchOn walks from the safety settings through pattern setup
 * and leaves the lock on with pattern 0-1-2-5, and every test builds on that state. After each
 * step, AppTestSupport.next is called with the screen expected to open, so the call order follows
 * the order in which the screens appear.
 */
package com.td.three.mmb.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.td.three.mmb.pay.gusturelock.LockActivity;
import com.td.three.mmb.pay.gusturelock.LockPatternView;
import com.td.three.mmb.pay.gusturelock.LockSetupActivity;
import com.td.three.mmb.pay.net.AppContext;
import com.td.three.mmb.pay.view.GuideActivity;
import com.td.three.mmb.pay.view.LoginActivity;
import com.td.three.mmb.pay.view.TabMainActivity;
import com.td.three.mmb.pay.view.activity.GustureSetActivity;
import com.td.three.mmb.pay.view.activity.SafeSettingActivity;
import com.xyf.app.ts.pay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The gesture lock: switched on and off, changed, and used to log in. */
@RunWith(RobolectricTestRunner.class)
public class GestureTest {

	/** Draws a pattern through the given cells (row * 3 + column) with one stroke. */
	static void draw(Activity activity, int... cells) {
		// The view's own width and height are used, so each touch lands on a cell centre whatever
		// size the layout gives the view.
		LockPatternView view = (LockPatternView) activity.findViewById(R.id.lock_pattern);
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < cells.length; i++) {
			// The first cell opens the stroke with DOWN and every later cell is a MOVE, so all
			// cells join one pattern instead of starting new ones.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
			// Column is cell % 3 and row is cell / 3; for cell 5 that is column 2 and row 1, so x
			// = 2.5 * width / 3 (five sixths across) and y = 1.5 * height / 3 (halfway down).
			float x = (cells[i] % 3 + 0.5f) * view.getWidth() / 3;
			float y = (cells[i] / 3 + 0.5f) * view.getHeight() / 3;
			// Every event carries the same down and event time t, so the stroke has no timing of
			// its own.
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
			// UP is sent at the last cell's point to finish the stroke; an empty cells array sends
			// no events at all.
			if (i == cells.length - 1) {
				view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
			}
		}
	}

	/**
	 * Opens safety settings, then the gesture page, then flips the switch to reach setup, and
	 * returns the gesture page that setup goes back to.
	 */
	static GustureSetActivity switchOn() throws Exception {
		SafeSettingActivity safe = Robolectric.buildActivity(SafeSettingActivity.class).setup().get();
		AppTestSupport.click(safe.findViewById(R.id.setting_gusture));
		GustureSetActivity set = AppTestSupport.next(safe, GustureSetActivity.class);
		AppTestSupport.click(set.findViewById(R.id.switch_gusture));
		LockSetupActivity setup = AppTestSupport.next(set, LockSetupActivity.class);
		// Three cells are rejected with the prompt asking for at least four points, and nothing is
		// stored.
		draw(setup, 0, 1, 2);
		assertEquals("至少连接4个点，请重新绘制", ((TextView) setup.findViewById(R.id.tv_lock_setup)).getText().toString());
		// A first drawing of 0-1-2-5 followed by a different 0-1-2-4 gives the mismatch prompt and
		// starts the pair over.
		draw(setup, 0, 1, 2, 5);
		draw(setup, 0, 1, 2, 4);
		assertEquals("与上次绘制不一致，请重新绘制", ((TextView) setup.findViewById(R.id.tv_lock_setup)).getText().toString());
		// Two equal drawings finish setup.
		draw(setup, 0, 1, 2, 5);
		draw(setup, 0, 1, 2, 5);
		// The pattern is stored as its cell digits in order, so 0-1-2-5 becomes "0125".
		assertEquals("0125", AppContext.sharedPref.getSharePrefString("LOCK_KEY"));
		assertTrue(AppContext.sharedPref.getSharePrefBoolean("GUSTUREON", false));
		return AppTestSupport.next(setup, GustureSetActivity.class);
	}

	@Test
	public void gestureIsSwitchedOnThenOffWithTheRightPattern() throws Exception {
		GustureSetActivity set = switchOn();
		// Flipping the switch while the lock is on asks for the current pattern first;
		// GUSTURE_TYPE is set to 1 before the lock screen opens.
		AppTestSupport.click(set.findViewById(R.id.switch_gusture));
		assertEquals(1, AppContext.sharedPref.getSharePrefInteger("GUSTURE_TYPE"));
		LockActivity lock = AppTestSupport.next(set, LockActivity.class);
		draw(lock, 0, 1, 2, 4);
		// One wrong pattern leaves two chances, as the message shows.
		assertEquals("密码错误，您还有2次机会", ((TextView) lock.findViewById(R.id.tv_lock_set)).getText().toString());
		draw(lock, 0, 1, 2, 5);
		// The right pattern switches the lock off and returns to the gesture page.
		assertFalse(AppContext.sharedPref.getSharePrefBoolean("GUSTUREON", false));
		AppTestSupport.next(lock, GustureSetActivity.class);
	}

	@Test
	public void gestureIsChangedAfterTheOldOneIsDrawn() throws Exception {
		GustureSetActivity set = switchOn();
		// Editing requires the old pattern to be drawn before setup opens.
		AppTestSupport.click(set.findViewById(R.id.edit_gusture));
		LockActivity lock = AppTestSupport.next(set, LockActivity.class);
		draw(lock, 0, 1, 2, 5);
		LockSetupActivity setup = AppTestSupport.next(lock, LockSetupActivity.class);
		// The new pattern is drawn twice, like in switchOn, and replaces "0125".
		draw(setup, 6, 7, 8, 5);
		draw(setup, 6, 7, 8, 5);
		assertEquals("6785", AppContext.sharedPref.getSharePrefString("LOCK_KEY"));
	}

	@Test
	public void gestureLoginFromTheStartAndItsFiveTries() throws Exception {
		// The backend must be up before the guide runs, because the guide is followed by a login.
		AppTestSupport.backend();
		// the first start's guide, read to its end
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
		ViewPager pager = (ViewPager) guide.findViewById(R.id.guide_pager);
		// Page index 2 is the last guide page; idling the main looper lets the pager lay that page
		// out, so its enter button exists among the children.
		pager.setCurrentItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		AppTestSupport.click(pager.getChildAt(pager.getChildCount() - 1).findViewById(R.id.btn_guide_enter));
		AppTestSupport.login();
		// The lock is switched on here, so the next app start goes to the lock screen.
		switchOn();

		// With the lock on, starting from GuideActivity leads to LockActivity instead of the
		// guide, and the right pattern goes on to the main screen.
		GuideActivity start = Robolectric.buildActivity(GuideActivity.class).setup().get();
		LockActivity lock = AppTestSupport.next(start, LockActivity.class);
		draw(lock, 0, 1, 2, 5);
		AppTestSupport.next(lock, TabMainActivity.class);

		// A second start, followed by five wrong patterns.
		lock = AppTestSupport.next(Robolectric.buildActivity(GuideActivity.class).setup().get(), LockActivity.class);
		for (int i = 0; i < 5; i++) {
			draw(lock, 3, 4, 5, 8);
		}
		// After the fifth wrong try, confirming the dialog leads to login, and the stored pattern
		// is gone (the null default comes back).
		AppTestSupport.click(ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button));
		AppTestSupport.next(lock, LoginActivity.class);
		assertNull(AppContext.sharedPref.getSharePrefString("LOCK_KEY", null));
	}
}
