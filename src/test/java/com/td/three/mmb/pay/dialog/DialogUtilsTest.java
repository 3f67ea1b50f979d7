/*
 * Checks two helpers of `DialogUtils` on a plain activity. The first is the bottom menu, whose
 * list adds a title row and a cancel row around the options and reports option indexes rather than
 * list rows. The second is the progress dialog, whose cancellation reaches the caller's listener
 * and switches `MMAppMgr` to inactive.
 */
package com.td.three.mmb.pay.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.ListView;

import com.tencent.mm.sdk.MMAppMgr;
import com.xyf.app.ts.pay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The bottom menu's rows map back to the options; a cancelled progress dialog deactivates the app. */
@RunWith(RobolectricTestRunner.class)
public class DialogUtilsTest {

	@Test
	public void aMenuWithATitleReportsTheOptionNotTheRow() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		List<Integer> picked = new ArrayList<Integer>();
		Dialog menu = DialogUtils.showMenu(activity, "选择银行", new String[] {"工商银行", "建设银行"}, null,
				position -> picked.add(position));
		ListView list = (ListView) menu.findViewById(R.id.content_list);
		assertEquals(4, list.getAdapter().getCount()); // title, 2 options, cancel
		// The title row cannot be picked.
		assertFalse(list.getAdapter().isEnabled(0));
		// Row 2 is the second option, because the title takes row 0; the callback therefore gets
		// index 1.
		list.performItemClick(null, 2, 0);
		assertEquals("[1]", picked.toString());
		// Picking an option also closes the menu.
		assertFalse(menu.isShowing());
	}

	@Test
	public void cancellingTheProgressForwardsAndDeactivates() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		List<String> events = new ArrayList<String>();
		// The dialog is cancellable, so cancelling it runs the listener passed last.
		Dialog progress = DialogUtils.showProgress(activity, null, "请稍候", true, true, d -> events.add("cancel"));
		assertTrue(MMAppMgr.isActive());
		progress.cancel();
		// Runs the main looper so the cancel handling posted there happens before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[cancel]", events.toString());
		assertFalse(MMAppMgr.isActive());
	}
}
