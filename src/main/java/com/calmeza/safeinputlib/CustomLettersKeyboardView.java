/*
 * Draws every key of the attached keyboard itself rather than through the superclass drawing. For
 * each key it picks a background drawable by its first key code, insets and clips to that area,
 * and then draws the key's label or, with no label, its centred icon. init runs from both
 * constructors. It caches the drawables and a screen-size scale factor that onDraw reads on each
 * pass. The context passed in must be an Activity, because init casts it to read the display
 * metrics.
 */
package com.calmeza.safeinputlib;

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

import java.util.List;

public class CustomLettersKeyboardView extends KeyboardView {
    private Drawable keyDrawable;
    private Drawable numKeyDrawable;
    private Drawable numSpecialKeyDrawable;
    private Drawable lightBlueButtonDrawable;

    private Drawable greyButtonDrawable;

    /**
     * Multiplier applied to the base text sizes of 30, 25 and 20 in onDraw.
     */
    float scale;
    private Context context;

	/**
	 * Also assigns the resources field, which onDraw reuses for label colours, and looks up each
	 * drawable by resource name through ResourceIds.
	 */
	private void init(Context context) {
        this.context = context;

        // Example: a 720x1280 display gives min(1.5, 1.6) = 1.5, so default label text becomes 45
        // px.
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // scale relative to a 480x800 reference screen
        scale = Math.min(metrics.widthPixels / 480F, metrics.heightPixels / 800F);

		resources = context.getResources();
		keyDrawable = resources.getDrawable(ResourceIds.getDrawableId(context, "btn_keyboard_key"));
		numKeyDrawable = resources.getDrawable(ResourceIds.getDrawableId(context, "btn_num_key"));
		numSpecialKeyDrawable = resources.getDrawable(ResourceIds.getDrawableId(context, "btn_num_special_key"));
		lightBlueButtonDrawable = resources.getDrawable(ResourceIds.getDrawableId(context, "dev_iclap_selector_lightblue_button"));
		greyButtonDrawable = resources.getDrawable(ResourceIds.getDrawableId(context, "dev_iclap_selector_grey_button"));
	}

	public CustomLettersKeyboardView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public CustomLettersKeyboardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private Resources resources;


	@Override
	public void onDraw(Canvas canvas) {
		List<Keyboard.Key> keys = getKeyboard().getKeys();
		for (Keyboard.Key key : keys) {
			// Paired with restore at the end of the loop, so each key's clip is undone before the
			// next key is drawn.
			canvas.save();

			Drawable keyBGD = null;

			int keyYoffset = key.y;
			// Keys in the top row start one pixel lower, and the offset is used for the
			// background, label and icon alike.
			if (key.y == 0) {
				keyYoffset += 1;
			}

            Rect keyRect = null;

			// Codes 48 to 57 are the ASCII digits '0' to '9'. Their background is inset 9 px on
			// every side, since the bottom inset is 7 + 2. Example: x=0, y=0, width 48, height 60
			// gives Rect(9, 10, 39, 52).
			if (key.codes[0] == 48 || key.codes[0] == 49 || key.codes[0] == 50 || key.codes[0] == 51 || key.codes[0] == 52 || key.codes[0] == 53 || key.codes[0] == 54 || key.codes[0] == 55 || key.codes[0] == 56 || key.codes[0] == 57) {
                keyRect = new Rect(key.x + 9, keyYoffset + 9, key.x + key.width - 9, keyYoffset + key.height - 7 - 2);
				keyBGD = keyDrawable;
			} else if (key.codes[0] == -1 || key.codes[0] == -6 || key.codes[0] == -2 || key.codes[0] == -3) {
                // Codes -1, -6, -2 and -3 match Keyboard's shift, alt, mode-change and cancel
                // codes. They get a grey background, inset 14 px on the left and right instead of
                // 9.
                keyRect = new Rect(key.x + 12 + 2, keyYoffset + 9, key.x + key.width - 9 - 5, keyYoffset + key.height - 7 - 2);
				keyBGD = greyButtonDrawable;
			} else if (key.codes[0] == -4) {
                // Code -4, Keyboard's done code, is the only key given the light blue background
                // and white label text.
                keyRect = new Rect(key.x + 9, keyYoffset + 9, key.x + key.width - 9, keyYoffset + key.height - 7 - 2);
				keyBGD = lightBlueButtonDrawable;
			} else {
                keyRect = new Rect(key.x + 9, keyYoffset + 9, key.x + key.width - 9, keyYoffset + key.height - 7 - 2);
				keyBGD = keyDrawable;
			}
			// The clip also applies to the label and icon drawn below, so text wider than the
			// inset area is cut off.
			canvas.clipRect(keyRect);

            if(keyBGD != null) {
                // Copies the key's pressed or checked state so a selector drawable shows the
                // matching look.
                keyBGD.setState(key.getCurrentDrawableState());
                keyBGD.setBounds(keyRect);
                keyBGD.draw(canvas);
            }

			Paint textPaint = new Paint();
			textPaint.setAntiAlias(true);
			textPaint.setTextAlign(Paint.Align.CENTER);
			textPaint.setTextSize(30f * scale);

			if (key.codes[0] == -4) {
				textPaint.setColor(resources.getColor(ResourceIds.getColorId(context, "white")));
			} else {
				textPaint.setColor(resources.getColor(ResourceIds.getColorId(context, "black")));
			}

			// Space (32) and codes -3, -4 and -2 drop to 25 * scale. Shift (-1) drops to 20 *
			// scale. At scale 1.5 these give 37.5 px and 30 px against the default 45 px.
			if (key.codes[0] == -3 || key.codes[0] == 32 || key.codes[0] == -4 || key.codes[0] == -2) {
				textPaint.setTextSize(25f * scale);
			}

			if (key.codes[0] == -1) {
				textPaint.setTextSize(20f * scale);
			}

			if (key.label != null) {
				// The baseline is (height + textSize - descent) / 2 below the key top. Example:
				// height 60, text size 30 and descent 7 give 41.5 + keyYoffset.
				canvas.drawText(key.label.toString(),
						key.x + key.width / 2,
						(key.height + textPaint.getTextSize() - textPaint.descent()) / 2 + keyYoffset,
						textPaint);
			} else if (key.icon != null) {
				// The icon keeps its intrinsic size and is centred in the full key bounds, not the
				// inset rectangle.
				int drawableWidth = key.icon.getIntrinsicWidth();
				int drawableHeight = key.icon.getIntrinsicHeight();
				int drawableX = key.x + (key.width - drawableWidth) / 2;
				int drawableY = keyYoffset + (key.height - drawableHeight) / 2;
				key.icon.setBounds(drawableX,
						drawableY,
						drawableX + drawableWidth,
						drawableY + drawableHeight);
				key.icon.draw(canvas);
			}
			canvas.restore();
		}
	}

}
