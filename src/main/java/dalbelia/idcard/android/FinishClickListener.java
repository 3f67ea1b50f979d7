/*
 * Click handler that calls finish on the IDCardCfg it was built with, once per click.
 */
package dalbelia.idcard.android;

import android.view.View;

class FinishClickListener implements View.OnClickListener{
	final IDCardCfg owner;
	
	FinishClickListener(IDCardCfg cfg) {
		owner = cfg;
	}
	public void onClick(View v)
	{
		owner.finish();
	}
}
