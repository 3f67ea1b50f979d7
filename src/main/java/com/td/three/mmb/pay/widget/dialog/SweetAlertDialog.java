/*
 * Keeps texts and listeners in fields that the setters may fill at any time. The views exist only
 * after onCreate, so updateViews copies the fields into them once both are ready. A title,
 * message, cancel or other text left null hides its view, while the confirm button always shows
 * and reads "确定" until changed. All three buttons share one click handler, which calls the
 * matching listener or else dismisses the dialog.
 */
package com.td.three.mmb.pay.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.xyf.app.ts.pay.R;

/**
 * Alert dialog with a title, a message, a confirm button and optional cancel and other buttons. The type
 * colours the title: normal, error, success or warning.
 */
public class SweetAlertDialog extends Dialog implements View.OnClickListener {
	public static final int NORMAL_TYPE = 0;
	public static final int ERROR_TYPE = 1;
	public static final int SUCCESS_TYPE = 2;
	public static final int WARNING_TYPE = 3;

	private static final int[] TYPE_COLORS = { R.color.sweet_normal, R.color.sweet_error, R.color.sweet_success,
			R.color.sweet_warning };

	private final int alertType;
	private TextView titleView;
	private TextView contentView;
	private Button confirmButton;
	private Button cancelButton;
	private Button otherButton;
	private String titleText;
	private String contentText;
	private String confirmText = "确定";
	private String cancelText;
	private String otherText;
	private OnSweetClickListener confirmClickListener;
	private OnSweetClickListener cancelClickListener;
	private OnSweetClickListener otherClickListener;

	public interface OnSweetClickListener {
		void onClick(SweetAlertDialog sweetAlertDialog);
	}

	public SweetAlertDialog(Context context) {
		this(context, NORMAL_TYPE);
	}

	public SweetAlertDialog(Context context, int alertType) {
		super(context);
		this.alertType = alertType;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sweet_alert_dialog);
		titleView = (TextView) findViewById(R.id.title_text);
		contentView = (TextView) findViewById(R.id.content_text);
		confirmButton = (Button) findViewById(R.id.confirm_button);
		cancelButton = (Button) findViewById(R.id.cancel_button);
		otherButton = (Button) findViewById(R.id.other_button);
		// An unknown type falls back to normal colouring instead of indexing past the colour
		// table; type 7 or -1 both give the normal colour.
		int type = alertType >= 0 && alertType < TYPE_COLORS.length ? alertType : NORMAL_TYPE;
		titleView.setTextColor(getContext().getResources().getColor(TYPE_COLORS[type]));
		confirmButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		otherButton.setOnClickListener(this);
		// This call applies any texts set before the dialog was shown, since their setters ran
		// while the views were still null.
		updateViews();
	}

	private void updateViews() {
		// The views are null until onCreate, so a setter called earlier stops after storing its
		// field.
		if (titleView == null) {
			return;
		}
		titleView.setText(titleText);
		titleView.setVisibility(titleText == null ? View.GONE : View.VISIBLE);
		contentView.setText(contentText);
		// Left alignment is only ever turned on; once setContentTextOfLeftAlign has run, later
		// setContentText calls keep the text flush left.
		if (contentLeftAlign) contentView.setGravity(android.view.Gravity.LEFT);
		contentView.setVisibility(contentText == null ? View.GONE : View.VISIBLE);
		confirmButton.setText(confirmText);
		cancelButton.setText(cancelText);
		cancelButton.setVisibility(cancelText == null ? View.GONE : View.VISIBLE);
		otherButton.setText(otherText);
		otherButton.setVisibility(otherText == null ? View.GONE : View.VISIBLE);
	}

	public SweetAlertDialog setTitleText(String text) {
		titleText = text;
		updateViews();
		return this;
	}

	public SweetAlertDialog setContentText(String text) {
		contentText = text;
		updateViews();
		return this;
	}

	/** The content text set flush left (long notices). */
	public SweetAlertDialog setContentTextOfLeftAlign(String text) {
		// The flag is set before setContentText so that the updateViews call it triggers already
		// applies the left gravity.
		contentLeftAlign = true;
		return setContentText(text);
	}

	private boolean contentLeftAlign;

	public SweetAlertDialog setConfirmText(String text) {
		confirmText = text;
		updateViews();
		return this;
	}

	public SweetAlertDialog setCancelText(String text) {
		cancelText = text;
		updateViews();
		return this;
	}

	public SweetAlertDialog setOtherText(String text) {
		otherText = text;
		updateViews();
		return this;
	}

	public SweetAlertDialog setOtherClickListener(OnSweetClickListener listener) {
		// Listener setters do not touch the views, so they work before or after the dialog is
		// shown.
		otherClickListener = listener;
		return this;
	}

	public SweetAlertDialog setConfirmClickListener(OnSweetClickListener listener) {
		confirmClickListener = listener;
		return this;
	}

	public SweetAlertDialog setCancelClickListener(OnSweetClickListener listener) {
		cancelClickListener = listener;
		return this;
	}

	public void dismissWithAnimation() {
		dismiss();
	}

	/** A button with no listener closes the dialog. */
	@Override
	public void onClick(View v) {
		// Any view that is neither confirm nor other, which here means the cancel button, maps to
		// the cancel listener.
		OnSweetClickListener listener = v == confirmButton ? confirmClickListener
				: v == otherButton ? otherClickListener : cancelClickListener;
		if (listener != null) {
			listener.onClick(this);
		} else {
			dismissWithAnimation();
		}
	}
}
