/*
 * Shows an update prompt with the given text. Its confirm button closes the dialog and starts a
 * VIEW intent on the APK address passed to the constructor, leaving the download to whichever app
 * handles that URL.
 */
package com.td.three.mmb.pay.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

/**
 * Offers a new version: a dialog with what it brings, whose confirm opens the APK's address.
 */
public class AppUpdateUtil {
	private final Context context;
	private final String apkUrl;

	public AppUpdateUtil(Context context, String apkUrl) {
		this.context = context;
		this.apkUrl = apkUrl;
	}

	public void showUpdateNoticeDialog(String explain) {
		new SweetAlertDialog(context, SweetAlertDialog.NORMAL_TYPE).setTitleText("发现新版本").setContentText(explain)
				.setCancelText("以后再说").setConfirmText("立即更新")
				.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog dialog) {
						dialog.dismiss();
						// Starting an activity from a non-activity context would also need
						// FLAG_ACTIVITY_NEW_TASK.
						context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl)));
					}
				}).show();
	}
}
