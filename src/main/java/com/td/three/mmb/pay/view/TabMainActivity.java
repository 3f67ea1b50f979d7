/*
 * Hosts three tab fragments in one container and switches by hiding and showing rather than
 * replacing, so each keeps its views and state. TABS[i] is the radio id for fragments[i], so both
 * arrays must stay in the same order.
 */
package com.td.three.mmb.pay.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.widget.RadioGroup;

import com.td.three.mmb.pay.fragment.MainFragment;
import com.td.three.mmb.pay.fragment.MoreFragment;
import com.td.three.mmb.pay.fragment.MyAccountFragment;
import com.xyf.app.ts.pay.R;

/**
 * The main screen after login: the home, account and more tabs.
 */
public class TabMainActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener {
	private final Fragment[] fragments = { new MainFragment(), new MyAccountFragment(), new MoreFragment() };
	private static final int[] TABS = { R.id.rb_tab_home, R.id.rb_tab_account, R.id.rb_tab_more };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_main);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		for (int i = 0; i < fragments.length; i++) {
			// After recreation the fragment manager already holds fragments tagged tab0 to tab2;
			// those replace the fresh instances so nothing is added twice.
			Fragment restored = savedInstanceState == null ? null
					: getSupportFragmentManager().findFragmentByTag("tab" + i);
			if (restored != null) {
				fragments[i] = restored;
				continue;
			}
			transaction.add(R.id.tab_content, fragments[i], "tab" + i);
			// On a fresh start only tab0 stays visible; the others are added hidden.
			if (i > 0) {
				transaction.hide(fragments[i]);
			}
		}
		transaction.commit();
		((RadioGroup) findViewById(R.id.rg_tab_main)).setOnCheckedChangeListener(this);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		for (int i = 0; i < fragments.length; i++) {
			// A checked id not found in TABS hides all three.
			if (TABS[i] == checkedId) {
				transaction.show(fragments[i]);
			} else {
				transaction.hide(fragments[i]);
			}
		}
		transaction.commit();
	}
}
