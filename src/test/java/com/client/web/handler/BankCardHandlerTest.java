/*
 * Drives BankCardHandler through the WebHandler type on a bare Robolectric activity. The card list
 * it keeps is read back as a JSON array under "bank_codes" in the "data" preferences, or "[]" when
 * nothing is stored.
 */
package com.client.web.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import com.xyf.app.ts.pay.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The web page's bank-card handler: the card list it keeps, and its progress dialog. */
@RunWith(RobolectricTestRunner.class)
public class BankCardHandlerTest {

	static JSONArray saved(Context context) throws Exception {
		return new JSONArray(context.getSharedPreferences("data", Context.MODE_PRIVATE).getString("bank_codes", "[]"));
	}

	static JSONObject card(String code, Object type) throws Exception {
		JSONObject jso = new JSONObject();
		jso.put("bank_code_in", code);
		// A null type leaves the key out entirely, which is the case the second test uses.
		if (type != null) {
			jso.put("bank_card_type", type);
		}
		return jso;
	}

	@Test
	public void savesTheBankCardListAndUpdatesAKnownBank() throws Exception {
		Activity page = Robolectric.buildActivity(Activity.class).setup().get();
		WebHandler handler = new BankCardHandler();
		handler.saveBankCard(page, card("0102", "01"));
		handler.saveBankCard(page, card("0308", 2));
		// The same bank again with a new type: the first entry is updated in place, not added
		// again, so the list keeps two entries in their first order.
		handler.saveBankCard(page, card("0102", "02"));

		JSONArray list = saved(page);
		assertEquals(2, list.length());
		assertEquals("0102", list.getJSONObject(0).getString("bank_code_in"));
		assertEquals("02", list.getJSONObject(0).getString("bank_card_type"));
		assertEquals("0308", list.getJSONObject(1).getString("bank_code_in"));
		// The type was saved as the number 2, and getString still reads it as "2".
		assertEquals("2", list.getJSONObject(1).getString("bank_card_type"));
	}

	@Test
	public void aCardWithoutItsTypeLeavesTheListAsItWas() throws Exception {
		Activity page = Robolectric.buildActivity(Activity.class).setup().get();
		WebHandler handler = new BankCardHandler();
		handler.saveBankCard(page, card("0102", "01"));
		handler.saveBankCard(page, card("0105", null));
		// The exact string also fixes the key order, code before type.
		assertEquals("[{\"bank_code_in\":\"0102\",\"bank_card_type\":\"01\"}]", saved(page).toString());
	}

	@Test
	public void cancellingTheMessageDialogClosesThePage() throws Exception {
		Activity page = Robolectric.buildActivity(Activity.class).setup().get();
		WebHandler handler = new BankCardHandler();
		handler.showMessage(page, "正在保存…");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("正在保存…", ((TextView) dialog.findViewById(R.id.loading_text)).getText().toString());
		dialog.cancel();
		// The cancel is delivered through the main looper, so the page finishes only after that
		// queue has run.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(page.isFinishing());
	}
}
