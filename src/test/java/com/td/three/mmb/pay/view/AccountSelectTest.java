/*
 * Checks the card list for a logged-in user. Opened with prdOrdType "3", the list loads the single
 * card that the stub backend holds, and a tap starts the withdrawal screen with that card number.
 * A long press, once confirmed, unbinds the card, which is then checked both on the list and in
 * the backend's user record.
 */
package com.td.three.mmb.pay.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import com.td.three.mmb.pay.AppTestSupport;
import com.xyf.app.ts.pay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendStub;

/** The card list (no screen starts it, README): a card picked for a withdrawal (800025), a card unbound (800024). */
@RunWith(RobolectricTestRunner.class)
public class AccountSelectTest {

	@Test
	public void cardIsPickedForAWithdrawalAndUnbound() throws Exception {
		BackendStub stub = AppTestSupport.backend();
		AppTestSupport.login();
		AccountSelectActivity screen = Robolectric.buildActivity(AccountSelectActivity.class,
				new Intent().putExtra("prdOrdType", "3")).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.lv_account_select_card);
		// Waits for the list request to answer with the user's single card.
		AppTestSupport.waitFor(() -> list.getAdapter().getCount() == 1);
		list.performItemClick(null, 0, 0);
		Intent withdraw = shadowOf(screen).getNextStartedActivity();
		assertEquals(AccountWithdrawActivity.class.getName(), withdraw.getComponent().getClassName());
		assertEquals("6222020200112233445", withdraw.getStringExtra("BANKCARDNO"));

		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		// The long press asks first; the positive button sends the unbind.
		AppTestSupport.click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
		AppTestSupport.waitFor(() -> "解绑成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, list.getAdapter().getCount());
		assertTrue(stub.backend().user("13800000000").cards.isEmpty());
	}
}
