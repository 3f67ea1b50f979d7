/*
 * Runs a two-step gesture enrollment. The pattern view reports each finished drawing to
 * onPatternDetected. That method keeps the first drawing of at least MIN_CELLS cells in
 * firstPattern and compares the second drawing against it. firstPattern is the only state carried
 * between drawings: null means the first step, non-null the confirmation step. A match writes the
 * pattern string and the on flag to the shared preferences, then opens GustureSetActivity and
 * closes this screen. A mismatch drops back to the first step.
 */
package com.td.three.mmb.pay.gusturelock;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.td.three.mmb.pay.net.AppContext;
import com.td.three.mmb.pay.view.BaseActivity;
import com.td.three.mmb.pay.view.activity.GustureSetActivity;
import com.xyf.app.ts.pay.R;

import java.util.List;

/**
 * Sets a new gesture pattern: drawn once, then again to confirm; it is stored as LOCK_KEY and the
 * gesture lock is switched on.
 */
public class LockSetupActivity extends BaseActivity implements LockPatternView.PatternListener {
	/**
	 * Fewest cells a first drawing may join; a drawing of 3 cells is rejected and firstPattern
	 * stays null, so the user is still on the first step.
	 */
	private static final int MIN_CELLS = 4;

	private LockPatternView lockPatternView;
	private TextView tipText;
	private List<LockPatternView.PatternCell> firstPattern;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lock_setup);
		lockPatternView = (LockPatternView) findViewById(R.id.lock_pattern);
		lockPatternView.setOnPatternListener(this);
		tipText = (TextView) findViewById(R.id.tv_lock_setup);
	}

	@Override
	public void onPatternStart() {
	}

	@Override
	public void onPatternCleared() {
	}

	@Override
	public void onPatternCellAdded(List<LockPatternView.PatternCell> pattern) {
	}

	@Override
	public void onPatternDetected(List<LockPatternView.PatternCell> pattern) {
		if (firstPattern == null) {
			if (pattern.size() < MIN_CELLS) {
				showTip("至少连接" + MIN_CELLS + "个点，请重新绘制", true);
			} else {
				firstPattern = pattern;
				showTip("请再次绘制手势密码", false);
			}
			// Cleared after both first-step outcomes so the view is blank for the next drawing;
			// the mismatch branch below leaves the drawing on screen in Wrong mode instead.
			lockPatternView.clearPattern();
		} else if (pattern.equals(firstPattern)) {
			AppContext.sharedPref.putSharePrefString("LOCK_KEY", LockPatternView.patternToString(pattern));
			AppContext.sharedPref.putSharePrefBoolean("GUSTUREON", true);
			Toast.makeText(getApplicationContext(), "手势密码设置成功!", Toast.LENGTH_SHORT).show();
			startActivity(new Intent(this, GustureSetActivity.class));
			finish();
		} else {
			// Dropping the kept pattern means the next drawing counts as a new first drawing, not
			// another try at confirming the old one.
			firstPattern = null;
			lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
			showTip("与上次绘制不一致，请重新绘制", true);
		}
	}

	private void showTip(String text, boolean error) {
		tipText.setText(text);
		tipText.setTextColor(error ? Color.RED : getResources().getColor(R.color.text_dark));
	}
}
