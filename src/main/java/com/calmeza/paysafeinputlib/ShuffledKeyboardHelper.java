/*
 * Sets up the custom keypad inside an inflated popup layout. The constructor loads the pay_symbols
 * keyboard XML and finds the CustomPayKeyboardView. It then optionally shuffles the digit keys,
 * attaches the keyboard, turns off key previews and installs a KeyboardActionHandler. That handler
 * reads the package-visible fields to reach the PwdEditLayout, its EditText, the context and the
 * result listener.
 */
package com.calmeza.paysafeinputlib;

import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.security.SecureRandom;
import java.util.Random;

public final class ShuffledKeyboardHelper {
    private CustomPayKeyboardView keyboardView;
    private Keyboard keyboard;
    Context context;

    /**
     * When true, the digit order from the keyboard XML is kept.
     */
    private boolean keysFixed = false;

    PwdEditLayout pwdLayout;
    EditText editText;

    private View rootView;

    private PopupWindow popupWindow = null;

    PayResultListener payResultListener;

    public ShuffledKeyboardHelper(View rootView, Context context, PwdEditLayout pwdLayout,
                                  boolean keysFixed, PopupWindow popupWindow, PayResultListener payResultListener) {
        this.rootView = rootView;
        this.context = context;
        this.pwdLayout = pwdLayout;
        this.keysFixed = keysFixed;
        this.popupWindow = popupWindow;

        editText = pwdLayout.getEditText();
        this.payResultListener = payResultListener;

        // 加载键盘布局文件
        this.keyboard =
                new Keyboard(context, context.getResources().getIdentifier(
                        "pay_symbols", "xml", context.getPackageName()));

        // rootView must contain a CustomPayKeyboardView with the id keyboard_view, or the cast
        // fails.
        this.keyboardView = (CustomPayKeyboardView) rootView.findViewById(ResourceIds.getIdId(context, "keyboard_view"));

        this.shuffleKeys();
        this.keyboardView.setEnabled(true);
        // 禁止长按预览
        this.keyboardView.setPreviewEnabled(false);
        this.keyboardView.setOnKeyboardActionListener(this.keyListener);
    }

    /**
     * Field initializers run before the constructor body, so this handler already exists when the
     * constructor installs it.
     */
    private KeyboardView.OnKeyboardActionListener keyListener = new KeyboardActionHandler(this);

    /**
     * 重排键盘顺序
     */
    private void shuffleKeys() {
        // 如果用户要求键盘完全随机化
        if (!this.keysFixed) {
            List<Keyboard.Key> keyList = this.keyboard.getKeys();
            List<Keyboard.Key> digitKeys = new ArrayList<Keyboard.Key>();
            // 找到标签是数字的键
            for (int i = 0; i < keyList.size(); i++) {
                if (null != keyList.get(i).label) {
                    // A key counts as a digit when its label text is found in "0123456789".
                    boolean isDigit = "0123456789".indexOf(keyList.get(i).label.toString()) >= 0;
                    if (isDigit) {
                        digitKeys.add(keyList.get(i));
                    }
                }
            }

            int n = digitKeys.size();
            // 随机打乱后的键码和标签
            List<KeyLabelPair> numberAndLabel = new ArrayList<KeyLabelPair>();
            // 辅助抽球用
            LinkedList<KeyLabelPair> swapSource = new LinkedList<KeyLabelPair>();

            for (int i = 0; i < n; i++) {
                // The source pool holds codes 48 to 48 + n - 1 with labels starting at "0"; with n
                // = 10 these are '0' to '9'.
                swapSource.add(new KeyLabelPair(48 + i, i + ""));
            }

            // 抽球
            Random random = new SecureRandom();

            for (int i = 0; i < n; i++) {
                // Each draw picks uniformly from the n - i pairs still in the pool and then
                // removes that pair, which produces a random permutation. With n = 10 the bound
                // runs 10, 9, down to 1. SecureRandom makes the order hard to predict.
                int currentIndex = random.nextInt(n - i);
                numberAndLabel.add(new KeyLabelPair(swapSource.get(currentIndex).getKeyCode(),
                        swapSource.get(currentIndex).getLabel()));
                swapSource.remove(currentIndex);
            }

            // The shuffled pairs are written back onto the digit keys in layout order. Only the
            // label and first code change, so each key keeps its position and size.
            for (int i = 0; i < digitKeys.size(); i++) {
                digitKeys.get(i).label = numberAndLabel.get(i).getLabel();
                digitKeys.get(i).codes[0] = numberAndLabel.get(i).getKeyCode();
            }
        }

        // The keyboard is attached whether or not it was shuffled.
        this.keyboardView.setKeyboard(this.keyboard);
    }

    /**
     * 让键盘可见
     */
    public final void makeVisible() {
        int visibility = this.keyboardView.getVisibility();
        // Only a GONE or INVISIBLE view is changed; an already visible view is left alone.
        if (visibility == View.GONE || visibility == View.INVISIBLE) {
            this.keyboardView.setVisibility(View.VISIBLE);
        }
    }

}
