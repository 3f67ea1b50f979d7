/*
 * Every screen registers itself with AppManager on creation and unregisters on destruction. One
 * ShowDialog per screen is created lazily and reused by showLoadingDialog, updateDialogDes and
 * dismissLoadingDialog, and all three tolerate a dialog that was never shown. Subclasses' reply
 * handlers call the message helpers and checkLogin when a reply carries an error or timeout code.
 */
package com.td.three.mmb.pay.view;

import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.widget.Toast;

import com.td.three.mmb.pay.utils.AppManager;
import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

/**
 * Base of the app's screens: the loading dialog, message dialogs, the session-timeout return to
 * login and network error toasts.
 */
public class BaseActivity extends FragmentActivity {
	protected ShowDialog loadingDialog;
	public SweetAlertDialog al;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppManager.getAppManager().addActivity(this);
	}

	@Override
	protected void onDestroy() {
		// Closing the loading dialog here keeps it from staying on screen after the activity is
		// gone.
		dismissLoadingDialog();
		AppManager.getAppManager().removeActivity(this);
		super.onDestroy();
	}

	public void showLoadingDialog() {
		showLoadingDialog("正在加载...");
	}

	public void showLoadingDialog(String text) {
		if (isFinishing()) {
			return;
		}
		if (loadingDialog == null) {
			loadingDialog = new ShowDialog(this);
			loadingDialog.setCanceledOnTouchOutside(false);
		}
		loadingDialog.setText(text);
		// Calling it again while the dialog is up only changes the text, so the dialog is shown
		// once.
		if (!loadingDialog.isShowing()) {
			loadingDialog.show();
		}
	}

	public void updateDialogDes(String text) {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.setText(text);
		}
	}

	public void dismissLoadingDialog() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	/** A message with an OK button; with finish the screen closes when it is confirmed. */
	public void showMessage(String msg, final boolean finish) {
		if (isFinishing()) {
			return;
		}
		SweetAlertDialog dialog = new SweetAlertDialog(this, SweetAlertDialog.NORMAL_TYPE).setTitleText("提示")
				.setContentText(msg).setConfirmText("确定")
				.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sweetAlertDialog) {
						sweetAlertDialog.dismiss();
						if (finish) {
							finish();
						}
					}
				});
		// A message that closes the screen cannot be dismissed with back, so the screen closes
		// only through the confirm button.
		dialog.setCancelable(!finish);
		dialog.show();
	}

	public void showMessage(Object msg, boolean finish) {
		// null shows as an empty message, so callers can pass map.get("RSPMSG") directly.
		showMessage(msg == null ? "" : msg.toString(), finish);
	}

	public void showMessage(String title, Object msg, int type, boolean cancelable) {
		// Unlike the two-argument form, a null or empty message shows nothing; the dialog is kept
		// in al.
		if (msg == null || TextUtils.isEmpty(msg.toString()) || isFinishing()) {
			return;
		}
		al = new SweetAlertDialog(this, type);
		al.setContentText(msg.toString());
		if (!TextUtils.isEmpty(title)) {
			al.setTitleText(title);
		}
		al.setCancelable(cancelable);
		al.show();
	}

	/** The session has timed out: back to the login screen. */
	public void checkLogin() {
		Toast.makeText(this, "登录超时，请重新登录", Toast.LENGTH_SHORT).show();
		Intent intent = new Intent(this, LoginActivity.class);
		// CLEAR_TOP removes the screens above an existing login screen, and this screen finishes
		// itself as well.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		finish();
	}

	public void netWorkError(int statusCode, Throwable error) {
		dismissLoadingDialog();
		// A status of 0, which is no HTTP status at all, gets the timeout text.
		if (statusCode == 0) {
			Toast.makeText(this, "网络连接超时,请检查网络连接!", Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this, "网络连接错误，请检查网络连接", Toast.LENGTH_LONG).show();
		}
	}

	public boolean checkBluetoothStatus() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// False when the device has no Bluetooth adapter at all.
		return adapter != null && adapter.isEnabled();
	}
}
