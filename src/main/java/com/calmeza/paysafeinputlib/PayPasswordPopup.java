/*
 * Builds and shows a full-screen password popup over an Activity. Each show call inflates a fresh
 * layout, fills in the title and overlay alpha, and wires the close, back and six-digit completion
 * handlers. It also keeps the system soft keyboard from appearing and hands the password view to
 * ShuffledKeyboardHelper, which sets up the on-screen keypad. The title, shuffle flag and
 * listeners are read when show runs, so set them before calling it. The close and back handlers
 * read payResultListener at click time, but the keypad keeps the reference it was given during
 * show.
 */
package com.calmeza.paysafeinputlib;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.lang.reflect.Method;

public class PayPasswordPopup {

    PayResultListener payResultListener;
    TradePwdListener tradePwdListener;
    PopupWindow popupWindow = null;

    private boolean keyShuffleDisabled = false;
    private String title = "";

    /**
     * Alpha applied to the outView background, in the Drawable range from 0 (transparent) to 255
     * (opaque).
     */
    private int overlayAlpha = 100;

    /**
     * 打开输入框的时候，背景的透明度
     */
    public void setOverlayAlpha(int overlayAlpha) {
        this.overlayAlpha = overlayAlpha;
    }


    public void show(final Activity activity) {
        // Clearing the field first means the null check always passes, so every call builds a new
        // popup instead of reusing the previous one.
        popupWindow = null;

        if (popupWindow == null) {

            LayoutInflater inflater = LayoutInflater.from(activity);
            final View layout = inflater.inflate(ResourceIds.getLayoutId(activity, "trade_key_layout"), null);

            System.out.println("view:" + layout);


            PwdEditLayout editLayout = (PwdEditLayout) layout.findViewById(ResourceIds.getIdId(activity, "my_edit"));

            TextView tvClose = (TextView) layout.findViewById(ResourceIds.getIdId(activity, "tv_close"));
            TextView tvBack = (TextView) layout.findViewById(ResourceIds.getIdId(activity, "tv_back"));

            TextView jtyhTitleTv =
                    (TextView) layout.findViewById(ResourceIds.getIdId(activity, "jtyhTitleTv"));
            jtyhTitleTv.setText(title);
            View outView = layout.findViewById(ResourceIds.getIdId(activity, "outView"));
            // The outView layout element must have a background drawable for the alpha to be
            // applied.
            outView.getBackground().setAlpha(overlayAlpha);

            editLayout.setCompleteListener(new PopupCompleteAdapter(this));

            tvClose.setOnClickListener(new CloseClickListener(this));

            tvBack.setOnClickListener(new BackClickListener(this));

            // Keeps the system input method hidden when the window gets focus, since digits come
            // from the custom keypad.
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            Method setShowSoftInputOnFocus = null;
            Class<?> cls = editLayout.getEditText().getClass();

            try {
                // setShowSoftInputOnFocus(false) is called by reflection so that focusing the
                // EditText does not open the system keyboard. Any failure is only printed, and the
                // popup is still shown.
                setShowSoftInputOnFocus =
                        cls.getMethod("setShowSoftInputOnFocus", boolean.class);
                setShowSoftInputOnFocus.setAccessible(true);
                setShowSoftInputOnFocus.invoke(editLayout.getEditText(), false);
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }


            View root = activity.getWindow().getDecorView();

            // Keypad shuffling and key listener setup happen here, before the popup window is
            // created and shown.
            ShuffledKeyboardHelper shuffledKeyboardHelper =
                    new ShuffledKeyboardHelper(layout, activity, editLayout, keyShuffleDisabled, popupWindow, payResultListener);
            shuffledKeyboardHelper.makeVisible();

            popupWindow =
                    new PopupWindow(layout, WindowManager.LayoutParams.FILL_PARENT,
                            WindowManager.LayoutParams.FILL_PARENT);


            // Being focusable lets the popup window take key and touch input in front of the
            // activity.
            popupWindow.setFocusable(true);
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            // The popup is anchored to the activity's decor view at the bottom with no offset, and
            // its layout fills the screen.
            popupWindow.showAtLocation(root, Gravity.BOTTOM, 0, 0);
            popupWindow.update();
        }
    }

    public void setPayResultListener(PayResultListener payResultListener) {
        this.payResultListener = payResultListener;
    }

    public void setTradePwdListener(TradePwdListener tradePwdListener) {
        this.tradePwdListener = tradePwdListener;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * true keeps the keyboard layout's own digit order; false lets ShuffledKeyboardHelper
     * randomise it.
     */
    public void setKeyShuffleDisabled(boolean keyShuffleDisabled) {
        this.keyShuffleDisabled = keyShuffleDisabled;
    }
}
