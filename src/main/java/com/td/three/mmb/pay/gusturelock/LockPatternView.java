/*
 * Custom view that records a one-stroke pattern on a 3 x 3 grid and draws it. onTouchEvent feeds
 * each touch point to addCellAt, which adds the cell under that point to the ordered pattern list
 * when the point lies near the cell's centre. onDraw paints the dots and the joining lines from
 * that list. A PatternListener, if set, hears when a stroke starts, each added cell and the
 * finished pattern, always as copies of the list. Patterns are stored as digit strings through
 * patternToString and stringToPattern.
 */
package com.td.three.mmb.pay.gusturelock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3 x 3 grid of points on which a pattern is drawn with one stroke; the points are joined in the
 * order they are touched.
 */
public class LockPatternView extends View {

	/**
	 * Wrong paints the pattern red instead of blue until clearPattern or a new touch resets it to
	 * Correct.
	 */
	public enum DisplayMode {
		Correct, Wrong
	}

	public interface PatternListener {
		void onPatternStart();

		void onPatternCleared();

		void onPatternCellAdded(List<PatternCell> pattern);

		void onPatternDetected(List<PatternCell> pattern);
	}

	/** A point of the grid. */
	public static final class PatternCell {
		final int row;
		final int column;

		PatternCell(int row, int column) {
			this.row = row;
			this.column = column;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof PatternCell && ((PatternCell) o).row == row && ((PatternCell) o).column == column;
		}

		@Override
		public int hashCode() {
			// Agrees with equals and gives each grid point a distinct value from 0 to 8.
			return row * 3 + column;
		}
	}

	private final List<PatternCell> pattern = new ArrayList<PatternCell>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private PatternListener listener;
	private DisplayMode displayMode = DisplayMode.Correct;

	/**
	 * The two-argument constructor is the one used when the view is inflated from a layout.
	 */
	public LockPatternView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnPatternListener(PatternListener listener) {
		this.listener = listener;
	}

	public void setDisplayMode(DisplayMode mode) {
		displayMode = mode;
		invalidate();
	}

	public void clearPattern() {
		pattern.clear();
		displayMode = DisplayMode.Correct;
		invalidate();
	}

	/** The pattern as the cells' numbers (row * 3 + column), e.g. "0124". */
	public static String patternToString(List<PatternCell> pattern) {
		StringBuilder sb = new StringBuilder();
		for (PatternCell cell : pattern) {
			sb.append(cell.row * 3 + cell.column);
		}
		return sb.toString();
	}

	/**
	 * Inverse of patternToString: each digit n becomes row n / 3, column n % 3, so "0124" gives
	 * (0,0), (0,1), (0,2), (1,1). Only the digits 0 to 8 land inside the grid.
	 */
	public static List<PatternCell> stringToPattern(String string) {
		List<PatternCell> result = new ArrayList<PatternCell>();
		for (char c : string.toCharArray()) {
			int n = c - '0';
			result.add(new PatternCell(n / 3, n % 3));
		}
		return result;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A new stroke always starts from an empty pattern, so an earlier wrong pattern
			// disappears on the next touch.
			clearPattern();
			if (listener != null) {
				listener.onPatternCleared();
				listener.onPatternStart();
			}
			addCellAt(event.getX(), event.getY());
			return true;
		case MotionEvent.ACTION_MOVE:
			addCellAt(event.getX(), event.getY());
			return true;
		case MotionEvent.ACTION_UP:
			addCellAt(event.getX(), event.getY());
			// A stroke that came near no cell's centre is not reported.
			if (listener != null && !pattern.isEmpty()) {
				listener.onPatternDetected(new ArrayList<PatternCell>(pattern));
			}
			return true;
		default:
			return super.onTouchEvent(event);
		}
	}

	private void addCellAt(float x, float y) {
		float cellWidth = getWidth() / 3f;
		float cellHeight = getHeight() / 3f;
		// The cell is found by dividing by a third of the width and height. Casting truncates
		// toward zero, so a point just left of or above the view still maps to column or row 0,
		// and the distance check below then rejects it.
		int column = (int) (x / cellWidth);
		int row = (int) (y / cellHeight);
		if (row < 0 || row > 2 || column < 0 || column > 2) {
			return;
		}
		// only a touch near the point's centre counts, so a stroke between points adds nothing
		float dx = x - (column + 0.5f) * cellWidth;
		float dy = y - (row + 0.5f) * cellHeight;
		// The hit radius is a third of the smaller cell side. In a 300 x 300 view the cells are
		// 100 wide and the radius is about 33, so a touch at (160, 40) lies about 14 from cell 1's
		// centre and is added.
		float radius = Math.min(cellWidth, cellHeight) / 3;
		PatternCell cell = new PatternCell(row, column);
		// Cells already used are skipped, so a pattern holds each cell once and at most nine
		// cells.
		if (dx * dx + dy * dy <= radius * radius && !pattern.contains(cell)) {
			pattern.add(cell);
			invalidate();
			if (listener != null) {
				listener.onPatternCellAdded(new ArrayList<PatternCell>(pattern));
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cellWidth = getWidth() / 3f;
		float cellHeight = getHeight() / 3f;
		// Dots are half the hit radius, about 17 in the 300 x 300 example, and lines are radius /
		// 2 wide, about 8.
		float radius = Math.min(cellWidth, cellHeight) / 6;
		int color = displayMode == DisplayMode.Wrong ? Color.RED : Color.rgb(30, 136, 229);
		paint.setStrokeWidth(radius / 2);
		for (int i = 0; i < 9; i++) {
			boolean on = pattern.contains(new PatternCell(i / 3, i % 3));
			paint.setColor(on ? color : Color.LTGRAY);
			canvas.drawCircle((i % 3 + 0.5f) * cellWidth, (i / 3 + 0.5f) * cellHeight, radius, paint);
		}
		paint.setColor(color);
		// Lines join consecutive cells in touch order, so a pattern of a single cell draws only
		// its dot.
		for (int i = 1; i < pattern.size(); i++) {
			PatternCell a = pattern.get(i - 1);
			PatternCell b = pattern.get(i);
			canvas.drawLine((a.column + 0.5f) * cellWidth, (a.row + 0.5f) * cellHeight, (b.column + 0.5f) * cellWidth,
					(b.row + 0.5f) * cellHeight, paint);
		}
	}
}
