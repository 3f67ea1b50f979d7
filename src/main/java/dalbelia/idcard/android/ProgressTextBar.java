/*
 * Progress bar that draws the current progress as a white percentage label centred over the bar.
 * setProgress rebuilds the label text before handing the value on, and onDraw measures that text
 * to centre it. All three constructors create the paint, so onDraw can assume it exists.
 */
package dalbelia.idcard.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class ProgressTextBar extends ProgressBar {


	public ProgressTextBar(Context context) {
		super(context);
		initPaint();
	}

	public ProgressTextBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}

	public ProgressTextBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaint();
	}

	String text ;
	Paint mPaint ;

	@Override
	public synchronized void setProgress(int progress) {
		// The text is updated before the superclass call, so any redraw that call triggers already
		// shows the new percentage.
		setText(progress);
		super.setProgress(progress);

	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		Rect rect = new Rect();
		this.mPaint.getTextBounds(this.text, 0, this.text.length(), rect);
		// The text's bounding-box centre is subtracted from the view centre so the middles line
		// up; for example, width 200 and a bounds centre x of 15 give x = 85.
		int x = (getWidth() / 2) - rect.centerX();
		int y = (getHeight() / 2) - rect.centerY();

		canvas.drawText(this.text, x, y, this.mPaint);
	}
	public static final String TAG = "MyProgressBar";
	private void initPaint() {
		this.mPaint = new Paint();
		this.mPaint.setColor(0xffffffff);
	}

	void setText(int progress) {	
		// Example: a progress of 40 becomes "40%".
		this.text = String.valueOf(progress) + "%";		
	}
}
