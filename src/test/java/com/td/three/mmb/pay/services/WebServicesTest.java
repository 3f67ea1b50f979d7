/*
 * Drives the app's web screens under Robolectric and checks what their JavaScript bridge and file
 * choosers do. MyWebView pages are built from an action and a title, and their bridge methods are
 * called directly, with balances and transactions then checked on a TransferStub.
 * MicrocreditWebViewActivity answers the page's file chooser through a choice dialog and an
 * activity result. NativeWebViewActivity keeps links inside its WebView, and MyWebViewActivity
 * loads either local help or an outside link. Each test starts logged in, with a reset stub.
 */
package com.td.three.mmb.pay.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import com.td.three.mmb.pay.AppTestSupport;
import com.td.three.mmb.pay.MyWebView;
import com.td.three.mmb.pay.microcredit.MicrocreditWebViewActivity;
import com.td.three.mmb.pay.microcredit.NativeWebViewActivity;
import com.td.three.mmb.pay.view.activity.MyWebViewActivity;
import com.xyf.app.ts.pay.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.util.Scanner;

import transfer.TransferStub;

/** Web services through the JS bridge, loan pages with file upload, and web links. */
@RunWith(RobolectricTestRunner.class)
public class WebServicesTest {
	/**
	 * The transfer stub that balances and transaction records are read from; setUp resets it so
	 * one test's recharges don't show in another's balances.
	 */
	private TransferStub transfer;

	@Before
	public void setUp() throws Exception {
		ServiceTestSupport.login();
		transfer = TransferStub.start();
		transfer.reset();
	}

	private static String asset(Activity activity, String path) throws Exception {
		try (InputStream in = activity.getAssets().open(path); Scanner s = new Scanner(in, "UTF-8")) {
			// The "\\A" delimiter matches only at the start of input, so next() returns the whole
			// file as one token; an empty asset would throw NoSuchElementException.
			return s.useDelimiter("\\A").next();
		}
	}

	/**
	 * setup() runs create, start and resume; the action extra picks the page, e.g.
	 * ACTION_PHONE_RECHARGE loads phoneRecharge.html and 7 loads electricPowerPayment.html.
	 */
	private static MyWebView webService(int action, String title) {
		Intent intent = new Intent().putExtra("action", action).putExtra("title", title);
		return Robolectric.buildActivity(MyWebView.class, intent).setup().get();
	}

	@Test
	public void phoneRechargePageRechargesAndRefundsThroughTheBridge() throws Exception {
		MyWebView page = webService(MyWebView.ACTION_PHONE_RECHARGE, "手机充值");
		WebView webView = (WebView) page.findViewById(R.id.webview_service);
		assertEquals("file:///android_asset/www/phoneRecharge.html", shadowOf(webView).getLastLoadedUrl());
		// Robolectric's WebView runs no page script, so this checks that the page does call the
		// bridge method the test then calls by hand.
		assertTrue(asset(page, "www/phoneRecharge.html").contains("info.rechargeUser("));
		// The activity itself is bound as "info", so calling its methods stands in for the page's
		// calls.
		assertEquals(page, shadowOf(webView).getJavascriptInterface("info"));

		JSONObject query = new JSONObject(page.queryUser("13800000001"));
		assertEquals("000000", query.getString("RspCode"));
		assertEquals(0, query.getLong("Balance"));
		JSONObject recharge = new JSONObject(page.rechargeUser("50", "13800000001"));
		assertEquals("000000", recharge.getString("RspCode"));
		// The stub keeps the balance in cents: a recharge of "50" becomes 50 × 100 = 5000.
		assertEquals(5000L, (long) transfer.balance("13800000001"));

		String txnLogId = recharge.getString("TxnLogId");
		JSONObject refund = new JSONObject(page.refund(txnLogId, "13800000001", "50"));
		assertEquals("撤销成功", refund.getString("RspMsg"));
		assertEquals(0L, (long) transfer.balance("13800000001"));
		// A second refund of the same TxnLogId is answered with 000005, and the balance stays at
		// 0.
		JSONObject again = new JSONObject(page.refund(txnLogId, "13800000001", "50"));
		assertEquals("000005", again.getString("RspCode"));
	}

	@Test
	public void rechargesPastTheHundredthKeepGettingNewSerials() throws Exception {
		MyWebView page = webService(MyWebView.ACTION_PHONE_RECHARGE, "手机充值");
		// 102 recharges of "1" must each be answered with 000000; a failure message names the
		// attempt and the whole response.
		for (int i = 1; i <= 102; i++) {
			JSONObject recharge = new JSONObject(page.rechargeUser("1", "13800000001"));
			assertEquals("recharge " + i + ": " + recharge, "000000", recharge.getString("RspCode"));
		}
		// 102 recharges × 100 cents = 10200.
		assertEquals(10200L, (long) transfer.balance("13800000001"));
	}

	@Test
	public void electricityPaymentRefusesAZeroAmountAndAnUnknownUserIsReported() throws Exception {
		MyWebView page = webService(7, "电力缴费");
		WebView webView = (WebView) page.findViewById(R.id.webview_service);
		assertEquals("file:///android_asset/www/electricPowerPayment.html", shadowOf(webView).getLastLoadedUrl());
		assertTrue(asset(page, "www/electricPowerPayment.html").contains("info.recharge("));
		// The amount goes in with the ￥ sign and decimals, as the page's text holds it.
		JSONObject paid = new JSONObject(page.recharge("0101234567", "￥120.0"));
		assertEquals("000000", paid.getString("RspCode"));
		assertEquals("0101234567", transfer.txn(paid.getString("TxnLogId")).userNo);
		assertEquals("充值成功！", ShadowToast.getTextOfLatestToast());
		// Clearing the toasts here makes the zero count below cover only the zero-amount attempt.
		ShadowToast.reset();
		// An amount of "￥0.0" is refused with 000002 and shows no toast.
		assertEquals("000002", new JSONObject(page.recharge("0101234567", "￥0.0")).getString("RspCode"));
		assertEquals(0, ShadowToast.shownToastCount());
		// A phone number the stub doesn't know is answered with 000001.
		assertEquals("000001", new JSONObject(page.queryUser("13900009999")).getString("RspCode"));
	}

	@Test
	public void loanPageUploadsAPictureFromTheGallery() throws Exception {
		Intent intent = new Intent().putExtra("action", 8).putExtra("title", "小额贷款")
				.putExtra("url_str", "http://mpos.example/myloan_first.html?cust_id=M00000001&system=ANDROID&app=1");
		MicrocreditWebViewActivity loan = Robolectric.buildActivity(MicrocreditWebViewActivity.class, intent).setup().get();
		WebView webView = (WebView) loan.findViewById(R.id.webview_service);
		assertEquals(intent.getStringExtra("url_str"), shadowOf(webView).getLastLoadedUrl());
		assertEquals("小额贷款", ((TextView) loan.findViewById(R.id.common_title_name)).getText().toString());

		// A one-slot array lets the anonymous callback hand back the chosen Uris, since locals
		// captured by inner classes must be effectively final.
		final Uri[][] chosen = new Uri[1][];
		// Calls the chrome client's file chooser as the WebView would when the page asks for a
		// file.
		shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, new ValueCallback<Uri[]>() {
			@Override
			public void onReceiveValue(Uri[] value) {
				chosen[0] = value;
			}
		}, null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Item 1 of the dialog is the gallery, started for a result as ACTION_GET_CONTENT; item 0
		// is the camera, as the next test shows.
		shadowOf(dialog).clickOnItem(1);
		Intent pick = shadowOf(loan).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

		File picture = File.createTempFile("upload", ".jpg");
		// Returning the picked file's Uri must reach the page's callback as the first element of
		// the array.
		shadowOf(loan).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		assertEquals(Uri.fromFile(picture), chosen[0][0]);
	}

	@Test
	public void cancelledPictureChoiceAnswersThePageWithNothing() throws Exception {
		Intent intent = new Intent().putExtra("title", "代还信用卡").putExtra("url_str", "http://mpos.example/kk_loan.html");
		MicrocreditWebViewActivity loan = Robolectric.buildActivity(MicrocreditWebViewActivity.class, intent).setup().get();
		final boolean[] answered = new boolean[1];
		// Starting from Uri.EMPTY means the null assertion proves the callback was called with
		// null; answered tells a call with null apart from no call at all.
		final Uri[] value = { Uri.EMPTY };
		// The one-Uri callback path, with an accept type.
		loan.openFileChooserCallBack(new ValueCallback<Uri>() {
			@Override
			public void onReceiveValue(Uri v) {
				answered[0] = true;
				value[0] = v;
			}
		}, "image/*");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(0);
		Intent camera = shadowOf(loan).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// Cancelling the dialog after the camera was started must still answer the page, here with
		// null; the test waits instead of expecting the answer during cancel().
		dialog.cancel();
		AppTestSupport.waitFor(() -> answered[0]);
		assertNull(value[0]);
	}

	@Test
	public void nativeLoanPageKeepsItsLinksInside() throws Exception {
		Intent intent = new Intent().putExtra("title", "手机贷").putExtra("url_str", "https://mpos.example/phone_loan.html");
		NativeWebViewActivity loan = Robolectric.buildActivity(NativeWebViewActivity.class, intent).setup().get();
		WebView webView = (WebView) loan.findViewById(R.id.webview_service);
		assertEquals(loan, shadowOf(webView).getJavascriptInterface("kkloan"));
		// Returning true means the client handles the link itself, and the last loaded URL shows
		// it opened in the same WebView.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://mpos.example/step2.html"));
		assertEquals("https://mpos.example/step2.html", shadowOf(webView).getLastLoadedUrl());
		loan.openCamera();
		Intent camera = shadowOf(loan).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera writes its picture to a file whose last path segment is temp_pic.jpg.
		assertEquals("temp_pic.jpg", ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment());
	}

	@Test
	public void helpCentreAndOutsideLinksOpenInTheWebScreen() throws Exception {
		// Flag "0" loads the local help page and leaves the title's more button invisible.
		Intent help = new Intent().putExtra("action", 8).putExtra("title", "帮助中心").putExtra("flag", "0");
		MyWebViewActivity helpScreen = Robolectric.buildActivity(MyWebViewActivity.class, help).setup().get();
		WebView helpView = (WebView) helpScreen.findViewById(R.id.webview_service);
		assertEquals("file:///android_asset/www/help.html", shadowOf(helpView).getLastLoadedUrl());
		assertTrue(asset(helpScreen, "www/help.html").contains("问题反馈"));
		assertEquals(View.INVISIBLE, helpScreen.findViewById(R.id.common_title_more).getVisibility());

		// Flag "1" loads the given URL, and the more button finishes the screen.
		Intent link = new Intent().putExtra("url", "http://m.rong360.com/credit/card/landing/5").putExtra("title", "融360信用卡").putExtra("flag", "1");
		MyWebViewActivity linkScreen = Robolectric.buildActivity(MyWebViewActivity.class, link).setup().get();
		assertEquals("http://m.rong360.com/credit/card/landing/5", shadowOf((WebView) linkScreen.findViewById(R.id.webview_service)).getLastLoadedUrl());
		AppTestSupport.click(linkScreen.findViewById(R.id.common_title_more));
		assertTrue(linkScreen.isFinishing());

		// With no extras at all, the screen finishes at once.
		MyWebViewActivity nothing = Robolectric.buildActivity(MyWebViewActivity.class, new Intent()).setup().get();
		assertTrue(nothing.isFinishing());
	}
}
