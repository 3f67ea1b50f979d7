/*
 * Shows a KeyboardView at the bottom of the activity and owns the secret being typed in
 * inputBuffer, seeded from the field's current value. The public constructor sets up the digit
 * keyboard with a KeyboardKeyListener. The package constructor is shared with
 * LettersKeyboardPopup, which supplies its own layout and listener. show may scroll the activity's
 * content view up so the field clears the keyboard. hideKeyboard copies the buffer back to the
 * field before dismissing.
 */
package com.calmeza.safeinputlib;

import android.app.Activity;
import android.app.Dialog;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Digit keyboard shown at the bottom of the screen. Typed keys go into inputBuffer (the secret) and
 * a mask or the character into the field (KeyboardKeyListener). The window takes no focus, so the
 * field keeps its cursor and gets the Back key (InputKeyListener), and no touch modality, so the
 * rest of the screen stays usable.
 */
public class NumberKeyboardPopup extends Dialog {
	IJMInputEditText editText;
	/**
	 * The secret itself; getInputValue returns it as a new String.
	 */
	StringBuilder inputBuffer;
	boolean showPlainText;
	KeyboardView keyboardView;
	// the screen content, moved up while the keyboard shows
	View scrollContainer;
	/**
	 * The distance show last scrolled scrollContainer up by.
	 */
	int scrollOffset = 0;
	private int popupLimit = 0;
	private boolean popupFlag = true;

	public NumberKeyboardPopup(Activity activity, IJMInputEditText editText, String inputValue, boolean showPlainText) {
		this(activity, editText, inputValue, showPlainText, "safe_num_keyboard", "skb_num_keyboard");
		keyboardView.setOnKeyboardActionListener(new KeyboardKeyListener(this));
	}

	NumberKeyboardPopup(Activity activity, IJMInputEditText editText, String inputValue, boolean showPlainText,
			String layoutName, String keyboardName) {
		super(activity, ResourceIds.getStyleId(activity, "IJMDialog"));
		this.editText = editText;
		// A null start value becomes an empty buffer.
		this.inputBuffer = new StringBuilder(inputValue == null ? "" : inputValue);
		this.showPlainText = showPlainText;
		// inflated with the activity, which CustomLettersKeyboardView needs as its context
		View layout = LayoutInflater.from(activity).inflate(ResourceIds.getLayoutId(activity, layoutName), null);
		setContentView(layout);
		keyboardView = (KeyboardView) layout.findViewById(ResourceIds.getIdId(activity, "keyboard_view"));
		// Layout and keyboard XML are looked up by name at run time through ResourceIds, which is
		// how both popups share this constructor.
		keyboardView.setKeyboard(new Keyboard(activity, ResourceIds.getXmlId(activity, keyboardName)));
		keyboardView.setPreviewEnabled(false);
		layout.findViewById(ResourceIds.getIdId(activity, "tv_close")).setOnClickListener(new CloseClickListener(this));
		scrollContainer = activity.findViewById(android.R.id.content);
		setOnDismissListener(new DismissScrollListener(this));

		Window window = getWindow();
		window.setGravity(Gravity.BOTTOM);
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Keeps the dialog theme from dimming the activity behind the keyboard.
		window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
	}

	/**
	 * Shows the keyboard and, with popupFlag, moves the screen up so the field stays above it.
	 */
	@Override
	public void show() {
		// super.show comes first so the window exists. The keyboard's height is then measured by
		// hand, because it has not been laid out yet when show returns.
		super.show();
		if (!popupFlag || scrollContainer == null)
			return;
		View content = (View) keyboardView.getParent();
		// Width exactly matches the content width and height is unspecified, so the measured
		// height is the keyboard's natural height.
		content.measure(View.MeasureSpec.makeMeasureSpec(scrollContainer.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		int[] field = new int[2];
		int[] screen = new int[2];
		editText.getLocationInWindow(field);
		scrollContainer.getLocationInWindow(screen);
		// Example: content at y 0 and 1800 px tall with a 600 px keyboard gives keyboardTop 1200.
		// A field at y 1100, 150 px tall, with popupLimit 20 gives an overlap of 1100 + 150 + 20 -
		// 1200 = 70, so the content scrolls up 70 px.
		int keyboardTop = screen[1] + scrollContainer.getHeight() - content.getMeasuredHeight();
		int overlap = field[1] + editText.getHeight() + popupLimit - keyboardTop;
		if (overlap > 0) {
			scrollOffset = overlap;
			scrollContainer.scrollBy(0, overlap);
		}
	}

	/**
	 * Closes the keyboard and keeps the secret in the field.
	 */
	void hideKeyboard() {
		// The secret goes to the field's inputValue before dismiss.
		editText.inputValue = getInputValue();
		dismiss();
	}

	public String getInputValue() {
		return inputBuffer.toString();
	}

	/**
	 * true puts the digit keys in random order.
	 */
	public void setPopupOption(boolean popupOption) {
		// false leaves the current order; once the keys are shuffled, nothing here puts them back.
		if (popupOption)
			shuffleDigits();
	}

	/**
	 * Pixels kept between the field and the keyboard when the screen is moved up.
	 */
	public void setPopupLimit(int popupLimit) {
		this.popupLimit = popupLimit;
	}

	/**
	 * true moves the screen up when the keyboard would cover the field.
	 */
	public void setPopupFlag(boolean popupFlag) {
		this.popupFlag = popupFlag;
	}

	private void shuffleDigits() {
		List<Keyboard.Key> digitKeys = new ArrayList<Keyboard.Key>();
		for (Keyboard.Key key : keyboardView.getKeyboard().getKeys()) {
			// Collects keys whose first code is a digit character, in layout order.
			if (key.codes[0] >= '0' && key.codes[0] <= '9')
				digitKeys.add(key);
		}
		List<IntStringPair> pool = new ArrayList<IntStringPair>();
		for (int i = 0; i < digitKeys.size(); i++)
			pool.add(new IntStringPair('0' + i, Integer.toString(i)));
		Random random = new SecureRandom();
		for (Keyboard.Key key : digitKeys) {
			// Each key draws one of the remaining pairs without replacement, so every value
			// appears once. SecureRandom makes the order hard to predict.
			IntStringPair pair = pool.remove(random.nextInt(pool.size()));
			// Code and label change together, so a key types the digit it shows.
			key.codes[0] = pair.getValue();
			key.label = pair.getLabel();
		}
		keyboardView.invalidateAllKeys();
	}
}
