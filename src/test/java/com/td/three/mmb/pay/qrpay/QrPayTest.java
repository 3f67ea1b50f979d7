/*
 * Covers both directions of QR payment against the backend stub. In one, the merchant enters an
 * amount, the camera reads the customer's code, and the order is charged and polled until paid. In
 * the other, the app shows an order code for the customer to scan. `amountScreen` logs in and
 * types the amount on the keypad. `scan` and `frame` open the capture screen and feed its camera
 * one preview frame, built from the "camera.code" system property and optionally blotted out.
 * Later steps wait for dialogs by their text and press their buttons by label, and the stub's
 * order list shows what was charged, cancelled or refused.
 */
package com.td.three.mmb.pay.qrpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenletro.app.zxing.MipcaActivityCapture;
import com.fenletro.app.zxing.camera.CameraManager;
import com.td.three.mmb.pay.AppTestSupport;
import com.td.three.mmb.pay.config.PayConstants;
import com.td.three.mmb.pay.view.DealRecordActivity;
import com.td.three.mmb.pay.view.activity.QRCodePayActivity;
import com.td.three.mmb.pay.xyfj.FKMActivity;
import com.td.three.mmb.pay.xyfj.XYFJActivity;
import com.xyf.app.ts.pay.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;

import backend.BackendStub;
import backend.PayBackend;
import camera.CodeCamera;

/** QR payments: the customer's code scanned and charged, the order's code shown to the customer. */
@RunWith(RobolectricTestRunner.class)
public class QrPayTest {
	/**
	 * A fresh stub for every test, so orders and users start empty.
	 */
	BackendStub stub;

	@Before
	public void setUp() throws Exception {
		stub = AppTestSupport.backend();
		// Gives every media source a 100 ms duration so any sound the screens play can be prepared
		// under Robolectric.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
	}

	/** After login, the home tile's screen, then the amount screen with its terminal info. */
	XYFJActivity amountScreen(String amount) throws Exception {
		AppTestSupport.login();
		QRCodePayActivity hub = Robolectric.buildActivity(QRCodePayActivity.class, new Intent()).setup().get();
		AppTestSupport.click(hub.findViewById(R.id.btn_qrcode_pay_collect));
		XYFJActivity xyfj = AppTestSupport.next(hub, XYFJActivity.class);
		// The amount screen fetches the terminal number asynchronously, and keys are pressed only
		// once it is set.
		AppTestSupport.waitFor(() -> "TY0000000001".equals(PayConstants.terminalNo));
		// Digits 1 to 9 map to indexes 0 to 8 of this array; '0' and '.' have their own keys.
		int[] keys = {R.id.btn_fragment_tab_one_yi, R.id.btn_fragment_tab_one_er, R.id.btn_fragment_tab_one_san,
				R.id.btn_fragment_tab_one_si, R.id.btn_fragment_tab_one_wu, R.id.btn_fragment_tab_one_liu,
				R.id.btn_fragment_tab_one_qi, R.id.btn_fragment_tab_one_ba, R.id.btn_fragment_tab_one_jiu};
		// "12.5", for example, presses keys[0], keys[1], the dot key, then keys[4].
		for (char c : amount.toCharArray()) {
			AppTestSupport.click(xyfj.findViewById(c == '.' ? R.id.btn_fragment_tab_one_dian
					: c == '0' ? R.id.btn_fragment_tab_one_ling : keys[c - '1']));
		}
		return xyfj;
	}

	/** Opens the capture screen from the amount screen and lets its camera see one frame. */
	MipcaActivityCapture scan(XYFJActivity xyfj, boolean smudged) throws Exception {
		AppTestSupport.click(xyfj.findViewById(R.id.btn_sys));
		return frame(AppTestSupport.next(xyfj, MipcaActivityCapture.class), smudged);
	}

	MipcaActivityCapture frame(MipcaActivityCapture capture, boolean smudged) throws Exception {
		// The surface callback is called by hand so that the camera manager opens its camera.
		capture.surfaceCreated(((SurfaceView) capture.findViewById(R.id.preview_view)).getHolder());
		// The camera is private to `CameraManager`, so reflection is used to reach it and its
		// preview size.
		Field f = CameraManager.class.getDeclaredField("camera");
		f.setAccessible(true);
		Camera camera = (Camera) f.get(CameraManager.get());
		Camera.Size size = camera.getParameters().getPreviewSize();
		// Builds a frame of the preview size that shows the code from the "camera.code" property.
		byte[] frame = CodeCamera.frame(size.width, size.height);
		// Sets every byte in the rows from height/3 to 2·height/3 to 120. For a 480-row frame this
		// covers rows 160 to 319, hiding the code's middle.
		if (smudged) { // a blot over the code's middle third
			for (int y = size.height / 3; y < size.height * 2 / 3; y++) {
				for (int x = 0; x < size.width; x++) frame[y * size.width + x] = (byte) 120;
			}
		}
		// Feeds the frame to the scanner's preview callback as if the camera had captured it.
		shadowOf(camera).invokePreviewCallback(frame);
		return capture;
	}

	/**
	 * Idles the looper, then clicks the view labelled `button` in the newest dialog.
	 */
	static void press(String button) {
		shadowOf(Looper.getMainLooper()).idle();
		Dialog d = ShadowDialog.getLatestDialog();
		AppTestSupport.click(MyCodeTest.withText(d.getWindow().getDecorView(), button));
	}

	/**
	 * Waits until a showing dialog contains a view whose text is exactly `text`.
	 */
	static void waitForDialog(String text) throws Exception {
		AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& MyCodeTest.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text) != null);
	}

	@Test
	public void scannedCodeIsChargedPolledToPaidAndItsReceiptAskedFor() throws Exception {
		PayBackend.User u = stub.backend().user("13800000000");
		// These fields are set before login, so the login reply carries them to the app.
		u.deviceType = "05";
		u.terPhoneType = "01";
		System.setProperty("camera.code", "134567890123456789");
		XYFJActivity xyfj = amountScreen("12.5");
		AppTestSupport.click(xyfj.findViewById(R.id.btn_sys));
		MipcaActivityCapture capture = AppTestSupport.next(xyfj, MipcaActivityCapture.class);
		ViewGroup tabs = (ViewGroup) capture.findViewById(R.id.sc_scanpayment);
		// The wallet tabs arrive from the backend; the wait ends when one row holds two of them.
		AppTestSupport.waitFor(() -> tabs.getChildCount() == 1 && ((ViewGroup) tabs.getChildAt(0)).getChildCount() == 2);
		TextView alipay = (TextView) ((ViewGroup) tabs.getChildAt(0)).getChildAt(0);
		TextView wechat = (TextView) ((ViewGroup) tabs.getChildAt(0)).getChildAt(1);
		assertEquals("支付宝", alipay.getText().toString());
		assertEquals("微信", wechat.getText().toString());
		AppTestSupport.click(wechat);
		// The picked tab is coloured, and the other tab returns to black.
		assertEquals(Color.parseColor("#00C3E7"), wechat.getCurrentTextColor());
		assertEquals(Color.BLACK, alipay.getCurrentTextColor());
		frame(capture, false);
		// A decoded code sends the capture screen back to the amount screen, which places the
		// charge.
		XYFJActivity paying = AppTestSupport.next(capture, XYFJActivity.class);
		waitForDialog("等待顾客确认付款，请稍后查询支付状态");
		// The order records the amount as typed and the code that was scanned.
		PayBackend.QrOrder order = stub.backend().qrOrders().get(0);
		assertEquals("12.5", order.amount);
		assertEquals("134567890123456789", order.payCode);

		// The stub marks the order paid, and the next status query reports success.
		stub.backend().walletPays(order.orderNo);
		press("支付状态");
		waitForDialog("收款成功，金额12.5元");
		press("打  印");

		DealRecordActivity records = Robolectric.buildActivity(DealRecordActivity.class).setup().get();
		ListView list = (ListView) records.findViewById(R.id.lv_deal_record);
		// The deal list holds seven rows once loaded, and the new QR payment is the first.
		AppTestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 7);
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("扫码支付", ((TextView) first.findViewById(R.id.tv_deal_record_name)).getText().toString());
		assertEquals("支付成功", ((TextView) first.findViewById(R.id.tv_deal_record_status)).getText().toString());
		assertTrue(((TextView) first.findViewById(R.id.tv_deal_record_amt)).getText().toString().contains("12.50"));
	}

	@Test
	public void waitingOrderIsCancelled() throws Exception {
		System.setProperty("camera.code", "284567890123456780");
		MipcaActivityCapture capture = scan(amountScreen("30"), false);
		AppTestSupport.next(capture, XYFJActivity.class);
		waitForDialog("等待顾客确认付款，请稍后查询支付状态");
		press("撤销交易");
		waitForDialog("撤销成功");
		PayBackend.QrOrder order = stub.backend().qrOrders().get(0);
		// A cancelled order has status "3".
		assertEquals("3", order.status);
		stub.backend().walletPays(order.orderNo); // too late: the wallet's payment no longer lands
		assertEquals("3", stub.backend().qrOrders().get(0).status);
	}

	@Test
	public void unreadableCodeChargesNothing() throws Exception {
		System.setProperty("camera.code", "134567890123456789");
		MipcaActivityCapture capture = scan(amountScreen("8"), true);
		// Waits 1.5 seconds; in that time the blotted frame must not start a screen or create an
		// order.
		long until = System.currentTimeMillis() + 1500;
		AppTestSupport.waitFor(() -> System.currentTimeMillis() > until);
		assertNull(shadowOf(capture).peekNextStartedActivity());
		assertTrue(!capture.isFinishing());
		assertTrue(stub.backend().qrOrders().isEmpty());
		// the scanner asked for the next frame: held steady, the code is read
		Field f = CameraManager.class.getDeclaredField("camera");
		f.setAccessible(true);
		Camera camera = (Camera) f.get(CameraManager.get());
		Camera.Size size = camera.getParameters().getPreviewSize();
		// A clean frame on the same camera is now read, which shows the scanner asked for another
		// frame after the failure.
		shadowOf(camera).invokePreviewCallback(CodeCamera.frame(size.width, size.height));
		assertEquals("134567890123456789", AppTestSupport.next(capture, XYFJActivity.class).getIntent().getStringExtra("result"));
	}

	@Test
	public void customerScansTheOrderCodeAndIsPolledToPaid() throws Exception {
		XYFJActivity xyfj = amountScreen("66");
		AppTestSupport.click(xyfj.findViewById(R.id.btn_fkm));
		FKMActivity fkm = AppTestSupport.next(xyfj, FKMActivity.class);
		shadowOf(Looper.getMainLooper()).idle();
		// The channel list loads asynchronously, so the channel button is clicked repeatedly until
		// the popup shows the second option.
		AppTestSupport.waitFor(() -> {
			AppTestSupport.click(fkm.findViewById(R.id.btn_fkm_channel));
			return shadowOf(fkm.getApplication()).getLatestPopupWindow().getContentView()
					.findViewById(R.id.tv_fkm_option_second).getVisibility() == android.view.View.VISIBLE;
		});
		AppTestSupport.click(shadowOf(fkm.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.tv_fkm_option_second));
		ImageView code = (ImageView) fkm.findViewById(R.id.iv_fkm_code);
		AppTestSupport.waitFor(() -> code.getDrawable() != null);
		PayBackend.QrOrder order = stub.backend().qrOrders().get(0);
		// The second option of the popup creates an order on channel "2".
		assertEquals("2", order.channel);
		Bitmap shown = ((BitmapDrawable) code.getDrawable()).getBitmap();
		// The shown code carries the new order's number.
		assertEquals("https://pay.example/RMobPay/qrpay?order=" + order.orderNo, MyCodeTest.decode(shown));

		AppTestSupport.click(fkm.findViewById(R.id.btn_fkm_query));
		waitForDialog("等待顾客确认付款，请稍后查询支付状态");
		stub.backend().walletPays(order.orderNo);
		press("支付状态");
		waitForDialog("收款成功，金额66元");
	}

	@Test
	public void orderOnAChannelClosedMeanwhileIsRefusedWithTheBackendsMessage() throws Exception {
		XYFJActivity xyfj = amountScreen("66");
		AppTestSupport.click(xyfj.findViewById(R.id.btn_fkm));
		FKMActivity fkm = AppTestSupport.next(xyfj, FKMActivity.class);
		AppTestSupport.waitFor(() -> {
			AppTestSupport.click(fkm.findViewById(R.id.btn_fkm_channel));
			return shadowOf(fkm.getApplication()).getLatestPopupWindow().getContentView()
					.findViewById(R.id.tv_fkm_option_second).getVisibility() == android.view.View.VISIBLE;
		});
		// The channel is removed from the stub after the popup has listed it, so the order request
		// itself is refused.
		stub.backend().openChannels.remove("WXCHANNEL"); // closed after the screen listed it
		AppTestSupport.click(shadowOf(fkm.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.tv_fkm_option_second));
		waitForDialog("该支付通道未开通");
		// A refused order leaves nothing behind in the stub.
		assertTrue(stub.backend().qrOrders().isEmpty());
	}

	@Test
	public void amountAboveTheUsersLimitIsRefused() throws Exception {
		stub.backend().user("13800000000").usrStatus = "1"; // identity not yet approved: 5000 a payment
		XYFJActivity xyfj = amountScreen("6000");
		// The screen shows the user's limit once it has loaded; the test continues only after the
		// label reads 5000.
		AppTestSupport.waitFor(() -> "5000元".equals(((android.widget.TextView) xyfj.findViewById(R.id.highest_limit)).getText().toString()));
		AppTestSupport.click(xyfj.findViewById(R.id.btn_sys));
		assertEquals("收款金额不能超过5000元", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		// The check happens on the amount screen, before any scan screen is started.
		assertNull(shadowOf(xyfj).peekNextStartedActivity());
	}
}
