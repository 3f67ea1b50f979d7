/*
 * Handles a click in a dialog's menu list: it passes the clicked item's index to the
 * OnMenuItemClickListener, then dismisses the dialog and gives focus back to the list view. Both
 * branches make these three calls in the same order and differ only in the index reported.
 */
package com.td.three.mmb.pay.dialog;

import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

final class ItemClickListener implements OnItemClickListener {

	final String hint;
	final DialogUtils.OnMenuItemClickListener callback;
	final Dialog dialog;
	final ListView listView;

	ItemClickListener(String hint, DialogUtils.OnMenuItemClickListener callback, Dialog dialog,
			ListView listView) {
		this.hint = hint;
		this.callback = callback;
		this.dialog = dialog;
		this.listView = listView;

	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long i) {
		// a non-empty hint occupies the first row, so positions after it shift by one
		if (hint == null || hint.equals("") || position - 1 < 0) {
			callback.onItemClick(position);
			dialog.dismiss();
			listView.requestFocus();
		} else {
			// For example, when a hint is present, clicking list position 3 reports item 2 to the
			// callback.
			callback.onItemClick(position - 1);
			dialog.dismiss();
			listView.requestFocus();

		}
	}

}
