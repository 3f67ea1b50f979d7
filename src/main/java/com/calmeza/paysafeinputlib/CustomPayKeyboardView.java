/*
 * A KeyboardView subclass that draws every key itself instead of using the default look.
 * initResources reads the display size once to work out a text scale, and it loads background
 * drawables by name through ResourceIds. onDraw walks the current keyboard's keys and uses each
 * key's first code to pick a background rectangle and drawable. For each key it clips to that
 * rectangle, draws the background, then draws the label, or the centred icon when there is no
 * label. The context must be an Activity, because the window manager is taken from it.
 */
package com.calmeza.paysafeinputlib;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.util.List;

/**
 * 自定义键盘视图
 */
public class CustomPayKeyboardView extends KeyboardView {

    /**
     * Background for digit keys and for any key whose first code matches none of the other
     * branches in onDraw.
     */
    private Drawable keyDrawable;
    private Drawable numKeyDrawable;

    /**
     * Background for the delete key and for the key with code -3.
     */
    private Drawable specialKeyDrawable;

    private Drawable doneKeyDrawable;
    private Drawable functionKeyDrawable;


    private Context context;
    /**
     * Text size multiplier relative to a 480 by 800 reference screen; it stays 1 until
     * initResources runs.
     */
    private float scale = 1;
    private Resources resources;

    public CustomPayKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initResources(context);
    }

    public CustomPayKeyboardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initResources(context);
    }

    private void initResources(Context context) {
        this.context = context;

        DisplayMetrics displayMetrics = new DisplayMetrics();
        Activity activity = ((Activity) context);
        WindowManager windowManager = activity.getWindowManager();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        // The smaller of the width and height ratios is used so the text fits both ways. For
        // example, a 1080 by 1920 display gives min(2.25, 2.4) = 2.25, so the base text size of 30
        // becomes 67.5 pixels.
        scale = Math.min((float) displayMetrics.widthPixels / 480, (float) displayMetrics.heightPixels / 800);

        resources = context.getResources();

        // Drawables are found by name through ResourceIds, so these names must exist as drawables
        // in the host app's package.
        keyDrawable = resources.getDrawable(ResourceIds.getDrawableId(this.context, "pay_btn_keyboard_key"));
        numKeyDrawable = resources.getDrawable(ResourceIds.getDrawableId(this.context, "btn_num_key"));

        specialKeyDrawable = resources.getDrawable(ResourceIds.getDrawableId(this.context, "btn_num_special_key"));
    }

    @Override
    public void onDraw(Canvas canvas) {
        // 获取键盘上的键
        List<Keyboard.Key> keys = getKeyboard().getKeys();
        // 重画按键
        for (Keyboard.Key key : keys) {
            // 保存画布状态
            int save = canvas.save();

            int top = key.y;
            // 最上一行的键下移一像素
            if (top == 0)
                top++;
            if (key.codes != null && key.codes.length != 0) {
                int[] codes = key.codes;
            }
            // bounds also becomes the clip region, so the label and icon drawn later are cut to
            // the background rectangle until the saved canvas state is restored. The adjusted top
            // sets the top edge, while the bottom edge still uses the unadjusted key.y.
            Rect bounds;
            Drawable drawable;
            // 定义键背景范围
            if (key.codes[0] == 48 || key.codes[0] == 49 || key.codes[0] == 50
                    || key.codes[0] == 51 || key.codes[0] == 52 || key.codes[0] == 53
                    || key.codes[0] == 54 || key.codes[0] == 55 || key.codes[0] == 56
                    || key.codes[0] == 57) {

                // Codes 48 to 57 are the characters '0' to '9'. Digit keys get a background inset
                // one pixel on the left and top and flush with the key's right and bottom edges.
                bounds = new Rect(key.x + 1, top + 1, key.x + key.width, key.y
                        + key.height);
                // 赋予键背景Drawable
                drawable = keyDrawable;

            } else if (key.codes[0] == Keyboard.KEYCODE_DELETE || key.codes[0] == -3) {

                // Keyboard.KEYCODE_DELETE is -5, and -3 is Keyboard.KEYCODE_CANCEL, which
                // KeyboardActionHandler treats as the confirm key. Both use the special background
                // with the same inset as the digits.
                bounds = new Rect(key.x + 1, top + 1, key.x + key.width, key.y
                        + key.height);
                // 赋予键背景Drawable
                drawable = specialKeyDrawable;

            } else if (key.codes[0] == -4) {

                // Code -4 is Keyboard.KEYCODE_DONE. Its rectangle is inset 7 pixels on the left
                // and top, 10 on the right and 5 at the bottom.
                bounds = new Rect(key.x + 7, top + 7, key.x + key.width - 10, key.y
                        + key.height - 5);
                // 赋予键背景Drawable
                drawable = doneKeyDrawable;


            } else if (key.codes[0] == -1 || key.codes[0] == -4 || key.codes[0] == -6 || key.codes[0] == -2) {
                // done键和功能键背景范围
                bounds = new Rect(key.x + 7, top + 7, key.x + key.width - 10, key.y
                        + key.height - 5);
                drawable = functionKeyDrawable;
            } else {
                // All remaining keys use the same 7, 10 and 5 pixel insets with the ordinary key
                // background.
                bounds = new Rect(key.x + 7, top + 7, key.x + key.width - 10, key.y
                        + key.height - 5);
                drawable = keyDrawable;
            }

            // 设置画布切割范围
            canvas.clipRect(bounds);
            // 画键背景
            if (drawable != null) {
                // Copying the key's current drawable state into the drawable lets a state-list
                // background show the pressed look.
                drawable.setState(key.getCurrentDrawableState());
                drawable.setBounds(bounds);
                drawable.draw(canvas);
            }
            // 画键文字
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setTextAlign(Paint.Align.CENTER);
            // The base text size is 30 scaled pixels. The cancel, space (32) and done keys are
            // reduced to 25 further down.
            paint.setTextSize(30 * this.scale);
            // Only the done key gets white text. The "white" and "black" colors are looked up by
            // name in the host package.
            if (key.codes[0] == -4) {
                paint.setColor(this.resources.getColor(ResourceIds.getColorId(this.context, "white")));
            } else {
                paint.setColor(this.resources.getColor(ResourceIds.getColorId(this.context, "black")));
            }



            if (key.codes[0] == -3 || key.codes[0] == 32 || key.codes[0] == -4){
                paint.setTextSize(25 * this.scale);
            }

            if (key.label != null) {
                // Text is centred horizontally on the key's midpoint. The baseline (height +
                // textSize - descent) / 2 + top puts the glyphs near the vertical middle; for
                // example, height 80, size 30 and descent 7 give a baseline 51.5 pixels below top.
                canvas.drawText(key.label.toString(), key.x + key.width / 2,
                        (key.height + paint.getTextSize() - paint.descent()) / 2 + top, paint);
            } else {
                if (key.icon != null) {
                    int intrinsicWidth = key.icon.getIntrinsicWidth();
                    int intrinsicHeight = key.icon.getIntrinsicHeight();
                    // Icons keep their intrinsic size and are centred in the key; integer division
                    // rounds the offsets down.
                    int drawableX = key.x + (key.width - intrinsicWidth) / 2;
                    int drawableY = top + (key.height - intrinsicHeight) / 2;
                    key.icon.setBounds(drawableX, drawableY, drawableX + intrinsicWidth,
                            drawableY + intrinsicHeight);
                    key.icon.draw(canvas);
                }
            }
            // 恢复画布状态
            canvas.restoreToCount(save);
        }
    }

}
