/*
 * Click handler that keeps a reference to its configuration screen but does nothing when clicked.
 */
package dalbelia.idcard.android;

import android.view.View;

class EmptyClickListener implements View.OnClickListener {
	final IDCardCfg owner;
	
	EmptyClickListener(IDCardCfg cfg) {
		owner = cfg;
	}
	public void onClick(View view)
		{
			
		}
}
