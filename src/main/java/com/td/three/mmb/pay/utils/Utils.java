package com.td.three.mmb.pay.utils;

import android.app.Activity;
import android.graphics.Bitmap;

import com.td.three.mmb.pay.config.PayConstants;
import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Checks and conversions shared by the screens.
 */
public class Utils {

	/** The value's text, or "" for null. */
	public static String toS(Object obj) {
		return obj == null ? "" : obj.toString();
	}

	/** The amount without trailing zeros: "12.50" gives "12.5", "30.00" gives "30". */
	public static String getPrettyNumber(String number) {
		return new BigDecimal(number).stripTrailingZeros().toPlainString();
	}

	/** The phone's date and time in the given pattern: "HHmmss" at 14:05:09 gives "140509". */
	public static String getCurrentDate(String pattern) {
		return new SimpleDateFormat(pattern).format(new Date());
	}

	/** The bitmap as PNG bytes; recycles it when asked. */
	public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		if (needRecycle) {
			bmp.recycle();
		}
		return out.toByteArray();
	}

	/** True once the identity check has passed (status 2); else says so and gives false. */
	public static boolean checkIdentityStatus(Activity activity) {
		if (PayConstants.usrStatus == 2) {
			return true;
		}
		new SweetAlertDialog(activity, SweetAlertDialog.WARNING_TYPE).setTitleText("提示")
				.setContentText(PayConstants.usrStatus == 1 ? "您的实名认证正在审核中，请耐心等待" : "请先完成实名认证").setConfirmText("确定").show();
		return false;
	}
}
