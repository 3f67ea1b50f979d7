/*
 * Covers the merchant's own collection code: opened from the home page's second tile, decoded from
 * the `ImageView` bitmap, saved to external storage, and shared through the WeChat SDK stubs. The
 * helpers `decode`, `withText` and `chooseInSheet` are static and are reused by the QR payment
 * tests in the same package. When the user has no terminal bound, the screen shows no code and
 * points to the bind screen instead.
 */
package com.td.three.mmb.pay.qrpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.td.three.mmb.pay.AppTestSupport;
import com.td.three.mmb.pay.config.PayConstants;
import com.td.three.mmb.pay.view.TabMainActivity;
import com.td.three.mmb.pay.view.activity.MyCodeActivity;
import com.td.three.mmb.pay.view.activity.QRCodePayActivity;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.xyf.app.ts.pay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import backend.BackendStub;

/** The merchant's collection code: shown, saved to the phone, shared to WeChat. */
@RunWith(RobolectricTestRunner.class)
public class MyCodeTest {

	/**
	 * Copies the bitmap's ARGB pixels into one array, binarizes them and decodes them as a QR
	 * code. It returns the text, and the reader throws if no code is found.
	 */
	static String decode(Bitmap bmp) throws Exception {
		int[] px = new int[bmp.getWidth() * bmp.getHeight()];
		bmp.getPixels(px, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(bmp.getWidth(), bmp.getHeight(), px)))).getText();
	}

	/**
	 * Depth-first search of a view tree. It returns the first `TextView` whose text equals `text`
	 * exactly, or null when none matches.
	 */
	static View withText(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = withText(((ViewGroup) v).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	static void chooseInSheet(String title) {
		// Idles the main looper so the sheet opened by the long press is showing before the
		// search.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Dialog sheet = ShadowDialog.getLatestDialog();
		AppTestSupport.click(withText(sheet.getWindow().getDecorView(), title));
	}

	/** Login, then the home page's 收款码 tile once the user's data (bound terminal) is in. */
	static QRCodePayActivity qrCodePay(String terminalNo) throws Exception {
		TabMainActivity home = AppTestSupport.home();
		// Puts the home page into the state the tile needs, with the given terminal number.
		AppTestSupport.homeState(terminalNo, 2);
		GridView grid = (GridView) home.findViewById(R.id.gv_function);
		Thread.sleep(800); // the tile takes no tap within 800 ms of the last one (ButtonUtil)
		// Tile 1 is the collection-code tile.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		return AppTestSupport.next(home, QRCodePayActivity.class);
	}

	@Test
	public void merchantCodeIsShownSavedAndShared() throws Exception {
		BackendStub stub = AppTestSupport.backend();
		QRCodePayActivity hub = qrCodePay("TY0000000001");
		AppTestSupport.click(hub.findViewById(R.id.btn_qrcode_pay_mycode));
		MyCodeActivity my = AppTestSupport.next(hub, MyCodeActivity.class);
		ImageView code = (ImageView) my.findViewById(R.id.iv_mycode);
		AppTestSupport.waitFor(() -> code.getDrawable() != null);
		Bitmap shown = ((BitmapDrawable) code.getDrawable()).getBitmap();
		// The code carries the merchant number and the terminal number passed to `qrCodePay`.
		assertEquals("https://pay.example/RMobPay/qrpay?mer=M00000001&ter=TY0000000001", decode(shown));

		// Long-pressing the code opens the sheet with the save and share entries.
		code.performLongClick();
		chooseInSheet("保存图片到手机");
		File png = new File(Environment.getExternalStorageDirectory(), "TSMPOS/MyCode.PNG");
		// ISO-8859-1 maps each byte to one character, so the file's PNG signature can be checked
		// as text.
		String saved = new String(Files.readAllBytes(png.toPath()), "ISO-8859-1");
		assertTrue(saved, saved.contains("PNG"));

		// Registering this package name makes the app find WeChat installed, which it checks
		// before it shares.
		PackageInfo wechat = new PackageInfo();
		wechat.packageName = "com.tencent.mm";
		shadowOf(my.getPackageManager()).installPackage(wechat);
		code.performLongClick();
		chooseInSheet("分享");
		View popup = shadowOf(my.getApplication()).getLatestPopupWindow().getContentView();
		AppTestSupport.click(popup.findViewById(R.id.tv_share_pyq));
		// Takes the last request recorded by the stubbed API.
		SendMessageToWX.Req sent = (SendMessageToWX.Req) WXAPIFactory.sent().get(WXAPIFactory.sent().size() - 1);
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, sent.scene);
		byte[] image = ((WXImageObject) sent.message.mediaObject).imageData;
		// The shared image is the same bitmap that is shown, which is checked by comparing widths.
		assertEquals(shown.getWidth(), android.graphics.BitmapFactory.decodeByteArray(image, 0, image.length).getWidth());
		assertTrue(sent.message.thumbData.length > 0);
	}

	@Test
	public void unboundMerchantIsSentToBindAReader() throws Exception {
		BackendStub stub = AppTestSupport.backend();
		// The user starts with a terminal, so it is removed in the stub before the screens load.
		stub.backend().unbindTerminal("13800000000");
		QRCodePayActivity hub = qrCodePay("");
		AppTestSupport.click(hub.findViewById(R.id.btn_qrcode_pay_mycode));
		MyCodeActivity my = AppTestSupport.next(hub, MyCodeActivity.class);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// With no terminal bound, the screen opens a dialog instead of drawing a code.
		assertTrue(withText(dialog.getWindow().getDecorView(), "您尚未绑定终端设备，请绑定刷卡器") != null);
		assertEquals(null, ((ImageView) my.findViewById(R.id.iv_mycode)).getDrawable());
		AppTestSupport.click(withText(dialog.getWindow().getDecorView(), "确定"));
		// Confirming the dialog starts the Bluetooth bind screen.
		assertEquals("com.td.three.mmb.pay.swing.BluetoothBindActivity",
				shadowOf(my).getNextStartedActivity().getComponent().getClassName());
	}
}
