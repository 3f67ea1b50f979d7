/*
 * A DialogFragment that is set up through Builder, which writes straight into the sheet's fields
 * before show adds it under the tag actionSheet. onCreateDialog lays out one full-width button per
 * other title, then the cancel button, in a vertical column pinned to the bottom of the window.
 * The cancelled flag carries the outcome to the listener's onDismiss.
 */
package com.td.three.mmb.pay.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * A sheet of choices at the bottom of the screen with a cancel button.
 */
public class ActionSheet extends DialogFragment {
	private String cancelTitle;
	/**
	 * Empty by default, so a sheet with no titles set shows only the cancel button.
	 */
	private String[] otherTitles = new String[0];
	private boolean cancelableOnTouchOutside;
	private ActionSheetListener listener;
	/**
	 * Starts true, so dismissal by the cancel button or an outside touch reports isCancel true;
	 * only a click on one of the other buttons sets it false.
	 */
	private boolean cancelled = true;

	public interface ActionSheetListener {
		void onDismiss(ActionSheet actionSheet, boolean isCancel);

		void onOtherButtonClick(ActionSheet actionSheet, int index);
	}

	/**
	 * The context is not used; only the fragment manager reaches the builder.
	 */
	public static Builder createBuilder(Context context, FragmentManager fragmentManager) {
		return new Builder(fragmentManager);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity());
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.VERTICAL);
		for (int i = 0; i < otherTitles.length; i++) {
			final int index = i;
			addButton(layout, otherTitles[i], new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Set before dismiss so that onDismiss, which follows, reports isCancel false.
					// The listener gets onOtherButtonClick first, with the title's index in
					// otherTitles.
					cancelled = false;
					if (listener != null) {
						listener.onOtherButtonClick(ActionSheet.this, index);
					}
					dismiss();
				}
			});
		}
		addButton(layout, cancelTitle, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		dialog.setContentView(layout);
		// Outside touches close the sheet only when the builder enabled them; the field is false
		// by default.
		dialog.setCanceledOnTouchOutside(cancelableOnTouchOutside);
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		return dialog;
	}

	private void addButton(LinearLayout layout, String title, View.OnClickListener onClick) {
		Button button = new Button(getActivity());
		button.setText(title);
		button.setOnClickListener(onClick);
		layout.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (listener != null) {
			listener.onDismiss(this, cancelled);
		}
	}

	public static class Builder {
		private final FragmentManager fragmentManager;
		private final ActionSheet sheet = new ActionSheet();

		Builder(FragmentManager fragmentManager) {
			this.fragmentManager = fragmentManager;
		}

		public Builder setCancelButtonTitle(String title) {
			sheet.cancelTitle = title;
			return this;
		}

		public Builder setOtherButtonTitles(String... titles) {
			sheet.otherTitles = titles;
			return this;
		}

		public Builder setCancelableOnTouchOutside(boolean cancelable) {
			sheet.cancelableOnTouchOutside = cancelable;
			return this;
		}

		public Builder setListener(ActionSheetListener listener) {
			sheet.listener = listener;
			return this;
		}

		public ActionSheet show() {
			sheet.show(fragmentManager, "actionSheet");
			return sheet;
		}
	}
}
