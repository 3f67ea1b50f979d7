/*
 * Moves characters typed into PwdEditLayout's EditText into its passwordBuilder, updates the dot
 * images and calls the completion listener at six digits.
 */
package com.calmeza.paysafeinputlib;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

final class PwdTextWatcher implements TextWatcher {


    @Override
    public final void afterTextChanged(Editable inputText) {
        String boText = inputText.toString();

        // The delete at the end changes the text again and re-enters this method with empty text,
        // which this check ignores.
        if (boText.length() != 0) {

            if (layout.passwordBuilder.length() < 6) {
                //输入密码
                layout.passwordBuilder.append(inputText.toString());

                String co = layout.passwordBuilder.toString();
                int coL = co.length();
                if (coL <= 6)
                    layout.dotImages[coL - 1].setVisibility(View.VISIBLE);

                if (coL >= 6 && layout.completeListener != null) {
                    layout.completeListener.onComplete(co);
                }
                layout.password = co;
            }

            // Clearing the EditText keeps the digits only in passwordBuilder and leaves the field
            // empty for the next key.
            inputText.delete(0, inputText.length());
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}


    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {}

    final PwdEditLayout layout;

    PwdTextWatcher(PwdEditLayout layout) {
        this.layout = layout;
    }
}
