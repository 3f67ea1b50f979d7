/*
 * Sends MMS through MmsSender to an in-process MmscStub and checks what the stub decoded from the
 * posted message. The static initializer starts the stub and publishes its port as the mms.proxy
 * settings before any test touches MmsSender. The MmsApnUp shadow replaces the legacy routing
 * calls of ConnectivityManager. It normally answers 0, and with comingUp set it answers 1 and
 * broadcasts a connected MMS network a second later from another thread. The IMSI set on the
 * shadow TelephonyManager decides whether a carrier is known, and one case checks that the SMS
 * path reaches the shadow SmsManager.
 */
package com.landicorp.mms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import mmsc.MmscStub;

/** MMS send through the carrier proxy to the MMSC stand-in, which reads the posted PDU. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MmsSendTest.MmsApnUp.class)
public class MmsSendTest {

	/** The handset's mobile data with the MMS APN already up (the legacy routing calls of Android 5). */
	@Implements(ConnectivityManager.class)
	public static class MmsApnUp extends ShadowConnectivityManager {
		/** The APN is not up yet: it comes up a second after it is asked for (result 1). */
		static boolean comingUp;

		@Implementation
		protected int startUsingNetworkFeature(int networkType, String feature) {
			// With comingUp false the answer is 0, the APN-already-up case; the class comment sets
			// this against result 1, where the sender must wait for the broadcast.
			if (!comingUp) {
				return 0;
			}
			// The thread sleeps a second and then broadcasts CONNECTIVITY_ACTION carrying a
			// CONNECTED TYPE_MOBILE_MMS NetworkInfo. If interrupted it returns without
			// broadcasting. The broadcast is delivered on the main looper, which the waiting test
			// idles.
			new Thread(() -> {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					return;
				}
				NetworkInfo up = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_MOBILE_MMS, 0, true, NetworkInfo.State.CONNECTED);
				// The extra info on the network info is set to ctwap.
				shadowOf(up).setExtraInfo("ctwap");
				RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
						.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, up));
			}).start();
			return 1;
		}

		/**
		 * Always reports success, so releasing the feature never fails a send.
		 */
		@Implementation
		protected int stopUsingNetworkFeature(int networkType, String feature) {
			return 1;
		}

		/**
		 * Always grants the route, so routing never blocks the send.
		 */
		@Implementation
		protected boolean requestRouteToHost(int networkType, int hostAddress) {
			return true;
		}
	}

	/**
	 * One stand-in for the run, started before any test touches MmsSender: the carrier proxy
	 * settings are read once, when MmsSender and MmsHttpSender are loaded.
	 */
	private static final MmscStub mmsc;

	static {
		try {
			mmsc = MmscStub.start();
		} catch (Exception e) {
			// A stub that fails to start fails the class load, and every test in it fails with it.
			throw new ExceptionInInitializerError(e);
		}
		// Set inside the class initializer, so the values are in place before any test method
		// runs.
		System.setProperty("mms.proxy", "127.0.0.1");
		System.setProperty("mms.proxy.port", String.valueOf(mmsc.port()));
	}

	static MmscStub mmsc() {
		return mmsc;
	}

	/**
	 * Sets the subscriber ID on the shadow TelephonyManager and returns the shared application
	 * context, so the last call decides the IMSI every new sender sees.
	 */
	static Context simOf(String imsi) {
		Context context = RuntimeEnvironment.getApplication();
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSubscriberId(imsi);
		return context;
	}

	@Test
	public void aPictureMessageReachesTheMmsc() throws Exception {
		MmscStub stub = mmsc();
		// The stub is shared by the whole run, so each test counts messages from its own starting
		// size.
		int before = stub.received().size();
		File picture = File.createTempFile("photo", ".jpg");
		byte[] jpeg = new byte[3000];
		for (int i = 0; i < jpeg.length; i++) {
			// Non-uniform bytes (i * 13, wrapped to a byte) make any corruption in the multipart
			// body visible.
			jpeg[i] = (byte) (i * 13);
		}
		Files.write(picture.toPath(), jpeg);

		MmsSender sender = new MmsSender(simOf("460030912345678"));
		assertTrue(sender.sendMms("13800000000", Uri.fromFile(picture).toString(), "签购单"));

		assertEquals(before + 1, stub.received().size());
		MmscStub.Message m = stub.received().get(before);
		// The URL is passed as the failure message so a wrong MMSC address shows in the report.
		assertTrue(m.url, m.url.startsWith("http://mmsc.vnet.mobi"));
		// The recipients are a collection, printed as "[...]".
		assertEquals("[13800000000]", m.to.toString());
		assertEquals("签购单", m.subject);
		assertEquals(1, m.parts.size());
		assertEquals("image/jpeg", m.parts.get(0).contentType);
		assertArrayEquals(jpeg, m.parts.get(0).data);
	}

	@Test
	public void aMessageWaitsForTheMmsApnThatComesUpMeanwhile() throws Exception {
		MmscStub stub = mmsc();
		int before = stub.received().size();
		File picture = File.createTempFile("photo", ".jpg");
		Files.write(picture.toPath(), new byte[] {1, 2, 3});
		MmsSender sender = new MmsSender(simOf("460030912345678"));
		// A one-element array lets the lambda hand its result back to the test thread.
		boolean[] sent = new boolean[1];
		// Set before the sending thread starts and cleared in finally, so later tests get the
		// already-up answer again.
		MmsApnUp.comingUp = true;
		try {
			Thread sending = new Thread(() -> sent[0] = sender.sendMms("13800000000", Uri.fromFile(picture).toString(), "签购单"));
			sending.start();
			// The main looper is paused under Robolectric, so this loop idles it 20 ms at a time
			// to deliver the delayed broadcast while the sending thread waits. The loop ends once
			// sendMms returns.
			while (sending.isAlive()) {
				Thread.sleep(20);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			}
		} finally {
			MmsApnUp.comingUp = false;
		}
		assertTrue(sent[0]);
		assertEquals(before + 1, stub.received().size());
	}

	@Test
	public void aSimOfNoKnownCarrierSendsNothing() throws Exception {
		MmscStub stub = mmsc();
		int before = stub.received().size();
		File picture = File.createTempFile("photo", ".gif");
		Files.write(picture.toPath(), new byte[] {1, 2, 3});

		MmsSender sender = new MmsSender(simOf("310260000000000"));
		// With this IMSI sendMms returns false, and the stub's count is checked unchanged.
		assertFalse(sender.sendMms("13800000000", Uri.fromFile(picture).toString(), "签购单"));
		assertEquals(before, stub.received().size());
	}

	@Test
	public void aTextMessageGoesToTheSmsManager() {
		new MmsSender(RuntimeEnvironment.getApplication()).sendSms("13800000000", "交易成功");
		// The shadow SmsManager keeps the parameters of the last text sent, read here for address
		// and body.
		assertEquals("13800000000", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("交易成功", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
	}
}
