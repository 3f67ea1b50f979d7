/*
 * Reformats a card-number field after every edit into groups of four digits separated by single
 * spaces.
 */
package com.td.three.mmb.pay.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Helpers for input fields.
 */
public class AndroidUtil {

	/** Shows the bank card number typed into the field in groups of four digits. */
	public static void bankCardNumAddSpace(final EditText editText) {
		editText.addTextChangedListener(new TextWatcher() {
			private boolean formatting;

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Replacing the text below fires afterTextChanged again; the flag makes that
				// nested call return at once instead of recursing.
				if (formatting) {
					return;
				}
				// Existing spaces are dropped and re-inserted every time, so "123456789" becomes
				// "1234 5678 9" whether or not the user typed spaces.
				String digits = s.toString().replace(" ", "");
				StringBuilder grouped = new StringBuilder();
				for (int i = 0; i < digits.length(); i++) {
					if (i > 0 && i % 4 == 0) {
						grouped.append(' ');
					}
					grouped.append(digits.charAt(i));
				}
				// Writing only when the text differs ends the cycle, because the nested call finds
				// the text already grouped.
				if (!grouped.toString().equals(s.toString())) {
					formatting = true;
					s.replace(0, s.length(), grouped);
					formatting = false;
				}
			}
		});
	}
}
