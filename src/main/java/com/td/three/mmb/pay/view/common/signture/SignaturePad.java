/*
 * Collects touch points into one Path, which onDraw paints in a black, round, 6-pixel stroke and
 * which is drawn again onto a fresh bitmap on request. The empty flag turns false at the first
 * move or lift, which fires onSigned once. clear resets the path and the flag and fires onClear.
 */
package com.td.three.mmb.pay.view.common.signture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/** A pad the card holder signs on with a finger; the strokes come back as a bitmap on white. */
public class SignaturePad extends View {

	public interface OnSignedListener {
		void onSigned();

		void onClear();
	}

	private final Path path = new Path();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private OnSignedListener listener;
	private boolean empty = true;

	public SignaturePad(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(6f);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
	}

	public void setOnSignedListener(OnSignedListener listener) {
		this.listener = listener;
	}

	public void clear() {
		path.reset();
		empty = true;
		invalidate();
		if (listener != null) listener.onClear();
	}

	public boolean isEmpty() {
		return empty;
	}

	/** The signature drawn on a white bitmap of the pad's size. */
	public Bitmap getSignatureBitmap() {
		// A pad not yet laid out has width or height 0, which createBitmap refuses, so each is
		// kept at least 1.
		int w = Math.max(getWidth(), 1), h = Math.max(getHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		canvas.drawPath(path, paint);
		return bitmap;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawPath(path, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX(), y = event.getY();
		// Other actions, such as a cancel, return false so the pad does not claim them.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Each touch-down starts a new sub-path, so lifting the finger and touching elsewhere
			// leaves no joining line.
			path.moveTo(x, y);
			break;
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			path.lineTo(x, y);
			if (empty) {
				empty = false;
				if (listener != null) listener.onSigned();
			}
			break;
		default:
			return false;
		}
		invalidate();
		return true;
	}
}
