/*
 * Draws a 270-degree arc in a blue stroke and animates it by scheduling its own redraw every 30
 * ms, each frame starting 10 degrees further round.
 */
package com.td.three.mmb.pay.widget.dialog;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The spinning ring of the loading dialog: an arc that turns while the view is shown.
 */
public class DoughnutProgress extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	private float angle;

	public DoughnutProgress(Context context) {
		this(context, null);
	}

	public DoughnutProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.rgb(0x00, 0xA0, 0xE9));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The stroke is an eighth of the shorter side and the arc's box is inset by that much, so
		// an 80 by 80 view gets a stroke of 10 and an oval from 10 to 70.
		float stroke = Math.min(getWidth(), getHeight()) / 8f;
		paint.setStrokeWidth(stroke);
		oval.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
		canvas.drawArc(oval, angle, 270, false, paint);
		angle = (angle + 10) % 360;
		postInvalidateDelayed(30);
	}
}
