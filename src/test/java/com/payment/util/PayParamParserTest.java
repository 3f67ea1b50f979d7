/*
 * Starts a BackendStub on free ports, points PayClient at its HTTPS port through
 * payclient.base.url, and restores the port properties afterwards. Tests build the signed text as
 * the app does with appText and pass it to PayParamParser.parseParams, then read results from the
 * Etf context opened by Etf.begin. parseParams answers 0 when it accepts the text, and -1 with
 * RSPCOD 099999 for a bad signature or unreadable text. Other tests check PayClient's own signing
 * round trip and that two DES helpers decrypt the app's password block.
 */
package com.payment.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.td.three.mmb.pay.net.Base64Encoder;
import com.td.three.mmb.pay.utils.DESCryptUtils;
import com.td.three.mmb.pay.utils.MD5Util;

import backend.BackendStub;
import tangdi.engine.context.Etf;

/**
 * The platform's signed-parameter service (PayParamParser on the Tangdi context), reached by its
 * client PayClient through the backend stand-in, and fed what the app sends.
 */
public class PayParamParserTest {

	private static final String[] PORT_SETTINGS = { "backend.http.port", "backend.https.port" };
	/**
	 * Holds each port property's previous value, null where it was unset, so stopBackend can
	 * restore it.
	 */
	private static final String[] saved = new String[PORT_SETTINGS.length];
	private static boolean startedHere;
	private static BackendStub backend;

	@BeforeClass
	public static void startBackend() {
		// When backend.stub.running is already set, this class leaves the stub running at the end.
		startedHere = System.getProperties().get("backend.stub.running") == null;
		for (int i = 0; i < PORT_SETTINGS.length; i++) {
			saved[i] = System.getProperty(PORT_SETTINGS[i]);
			// Port 0 lets the stub bind any free port.
			System.setProperty(PORT_SETTINGS[i], "0");
		}
		backend = BackendStub.start();
		System.setProperty("payclient.base.url", "https://pay-server.example:" + backend.httpsPort() + "/RMobPay/");
	}

	@AfterClass
	public static void stopBackend() {
		// Stops only a stub this class started, then restores each port property or clears it if
		// it was absent.
		if (startedHere) backend.stop();
		for (int i = 0; i < PORT_SETTINGS.length; i++) {
			if (saved[i] == null) System.clearProperty(PORT_SETTINGS[i]);
			else System.setProperty(PORT_SETTINGS[i], saved[i]);
		}
	}

	/** The app's sText: Base64 of the upper-case hex of plain + "&sign=" + its signature. */
	private static String appText(String plain, String signKey) throws Exception {
		// The signature is the MD5 of the plain text followed immediately by the key.
		String signed = plain + "&sign=" + MD5Util.getMD5Str(plain + signKey);
		// URL-encoding keeps the Base64 characters '+', '/' and '=' intact as a form value.
		return URLEncoder.encode(Base64Encoder.encode(signed.getBytes("UTF-8")), "UTF-8");
	}

	@Test
	public void payClientRequestIsParsedByThePlatformAndServed() {
		backend.reset();
		String reply = new PayClient().sendPayRequest();
		// 800000 (send an SMS code to USRMP) ran on the fields PayParamParser set, and its answer comes back.
		assertNotNull(backend.lastSmsCode("13800000000"));
		assertTrue(reply, reply.contains("<RSPCOD>000000</RSPCOD>"));
	}

	@Test
	public void appRequestIsVerifiedAndItsPasswordDecrypted() throws Exception {
		Etf.begin();
		// PAYPWD is the DES hex of the MD5 of "123456" under the G_RANDOM value. The third
		// argument of parseParams pairs PAYPWD with G_RANDOM, and the assertion below expects
		// PAYPWD back as the plain MD5.
		String payPwd = HexDesCipher.encryptHex(MD5Util.getMD5Str("123456"), "20481024");
		String text = appText("USRMP=13800000000&PAYPWD=" + payPwd + "&G_RANDOM=20481024", "0123456789ABCDEF");
		assertEquals(0, PayParamParser.parseParams(text, "0123456789ABCDEF", "PAYPWD:G_RANDOM"));
		assertEquals("13800000000", Etf.getChildValue("USRMP"));
		assertEquals(MD5Util.getMD5Str("123456"), Etf.getChildValue("PAYPWD"));
	}

	@Test
	public void payClientVerifiesItsOwnSignedTextAndRefusesAnotherKey() {
		String text = new PayClient().buildRequestUrl();
		assertEquals(0, new PayClient().verifySignature(text, "0123456789ABCDEF", ""));
		assertEquals(-1, new PayClient().verifySignature(text, "another key", ""));
	}

	@Test
	public void badSignatureIsRefused() throws Exception {
		Etf.begin();
		// Signed with another key, so verification against 0123456789ABCDEF fails and USRMP is
		// never copied into the context.
		String text = appText("USRMP=13800000000&RANDOM=4443", "another key");
		assertEquals(-1, PayParamParser.parseParams(text, "0123456789ABCDEF", ""));
		assertEquals("099999", Etf.getChildValue("RSPCOD"));
		assertEquals("验签失败！", Etf.getChildValue("RSPMSG"));
		assertNull(Etf.getChildValue("USRMP"));
	}

	@Test
	public void unreadableTextIsAFailure() {
		Etf.begin();
		// "%zz" is not a valid percent escape, so the text cannot be decoded.
		assertEquals(-1, PayParamParser.parseParams("%zz", "0123456789ABCDEF", ""));
		assertEquals("099999", Etf.getChildValue("RSPCOD"));
	}

	@Test
	public void eachDesCipherReadsTheAppsPasswordBlock() throws Exception {
		String md5 = MD5Util.getMD5Str("abc123");
		String block = new String(DESCryptUtils.encrypt(md5, "10000001"));
		assertEquals(md5, DesCipher.decryptHex(block, "10000001"));
		// Turns the hex block into bytes two characters at a time ("3F" gives 63), so raw is half
		// the string's length.
		byte[] raw = new byte[block.length() / 2];
		for (int i = 0; i < raw.length; i++) raw[i] = (byte) Integer.parseInt(block.substring(2 * i, 2 * i + 2), 16);
		assertEquals(md5, new String(DesBytesCipher.decrypt(raw, "10000001"), "UTF-8"));
	}
}
