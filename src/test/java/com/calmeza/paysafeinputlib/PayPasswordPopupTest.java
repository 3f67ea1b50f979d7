/*
 * Opens the popup with listeners that append "trade", "complete" or "back" events to a list, then
 * presses keys found by their label, so the shuffled positions do not matter. The tests check that
 * six digits finish through the trade listener and close the popup, that delete then done reports
 * the shorter password and leaves it open, and that the key order changes between openings.
 */
package com.calmeza.paysafeinputlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;

import com.xyf.app.ts.pay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** The six-digit pay-password popup on its shuffled keypad. */
@RunWith(RobolectricTestRunner.class)
public class PayPasswordPopupTest {

	/**
	 * JUnit builds a new test instance for each test method, so every test starts with an empty
	 * list.
	 */
	final List<String> events = new ArrayList<String>();

	PayPasswordPopup show(Activity activity) {
		PayPasswordPopup popup = new PayPasswordPopup();
		popup.setPayResultListener(new PayResultListener() {
			@Override
			public void callBackPayCompletey(String pwd) {
				events.add("complete " + pwd);
			}

			@Override
			public void callBackPayBackKey() {
				events.add("back");
			}
		});
		popup.setTradePwdListener(pwd -> events.add("trade " + pwd));
		popup.setTitle("请输入支付密码");
		popup.show(activity);
		return popup;
	}

	/** Presses the key whose label is shown, as a finger on the drawn keypad would. */
	static void press(PayPasswordPopup popup, String label) throws Exception {
		KeyboardView view = (KeyboardView) popup.popupWindow.getContentView().findViewById(R.id.keyboard_view);
		// The listener getter is not public, so it is made accessible through reflection before it
		// is called.
		Method getListener = KeyboardView.class.getDeclaredMethod("getOnKeyboardActionListener");
		getListener.setAccessible(true);
		KeyboardView.OnKeyboardActionListener listener = (KeyboardView.OnKeyboardActionListener) getListener.invoke(view);
		for (Keyboard.Key key : view.getKeyboard().getKeys()) {
			// A key without a label compares as "null" and so never matches a digit.
			if (label.equals(String.valueOf(key.label))) {
				listener.onKey(key.codes[0], key.codes);
				return;
			}
		}
		throw new AssertionError("no key " + label);
	}

	@Test
	public void sixDigitsOnTheShuffledKeypadGiveThePassword() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		PayPasswordPopup popup = show(activity);
		assertTrue(popup.popupWindow.isShowing());
		for (char c : "135790".toCharArray()) {
			press(popup, String.valueOf(c));
		}
		// Exactly one event: the sixth digit fires the trade listener, and the complete listener
		// is not called.
		assertEquals("[trade 135790]", events.toString());
		assertFalse(popup.popupWindow.isShowing());
	}

	@Test
	public void deleteThenDoneReportsTheShorterPassword() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		PayPasswordPopup popup = show(activity);
		press(popup, "1");
		press(popup, "2");
		press(popup, "3");
		press(popup, "删除");
		press(popup, "完成");
		// "删除" removes the 3, and "完成" reports the two digits left through the complete listener.
		assertEquals("[complete 12]", events.toString());
		assertTrue(popup.popupWindow.isShowing());
	}

	@Test
	public void theDigitKeysAreShuffled() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		StringBuilder orders = new StringBuilder();
		for (int i = 0; i < 5; i++) {
			PayPasswordPopup popup = show(activity);
			KeyboardView view = (KeyboardView) popup.popupWindow.getContentView().findViewById(R.id.keyboard_view);
			StringBuilder order = new StringBuilder();
			for (Keyboard.Key key : view.getKeyboard().getKeys()) {
				order.append(key.label);
			}
			// Five orders joined by commas with none after the last, so the split gives five
			// strings.
			orders.append(order).append(i < 4 ? "," : "");
			popup.popupWindow.dismiss();
		}
		String[] all = orders.toString().split(",");
		// Passes when at least two of the five orders differ; it fails only if every shuffle came
		// out the same.
		assertNotEquals("five openings, one order", 1, java.util.Arrays.stream(all).distinct().count());
	}
}
