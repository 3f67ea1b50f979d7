/*
 * Tests both SMS senders against a gateway stub started once for the whole class. Each test fills
 * an Etf context with the gateway URL and account values, calls a sender's static sendSms and
 * checks its return code: 0 when the gateway accepts the message, -1 when it refuses or cannot be
 * reached. It also checks the stub's list of sent messages, whose entries are "<number> <text>".
 * The main-method test starts a second stub with its own accounts and captures what main prints.
 */
package com.sms.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import smsgateway.SmsGatewayStub;
import tangdi.engine.context.Etf;

/** Both SMS senders, run on the Tangdi context stand-in, posting to the SMS gateway stand-in. */
public class SmsSenderTest {

	private static SmsGatewayStub gateway;
	private static String url;

	@BeforeClass
	public static void startGateway() throws Exception {
		// The port property is 0 only while the stub starts, and is then restored or cleared, so
		// nothing else sees the change. The port actually used is read back through port().
		String saved = System.getProperty("sms.gateway.port");
		System.setProperty("sms.gateway.port", "0");
		gateway = SmsGatewayStub.start();
		if (saved == null) System.clearProperty("sms.gateway.port");
		else System.setProperty("sms.gateway.port", saved);
		url = "http://sms-gateway.example:" + gateway.port() + "/APICenter/Able/SendSMS";
	}

	@AfterClass
	public static void stopGateway() {
		gateway.stop();
	}

	/**
	 * Etf.begin starts a fresh context for each test. The password is what the gateway checks, so
	 * passing "wrong" gives the refusal case.
	 */
	private static void formContext(String password) {
		Etf.begin();
		Etf.setChildValue("G_SEND_MSG_URL_JS", url);
		Etf.setChildValue("G_CORP_ID", "demo_account");
		Etf.setChildValue("G_CORP_PWD", password);
		Etf.setChildValue("G_CORP_SERVICE", "1069");
	}

	/**
	 * Same as formContext for the XML sender, which reads an app id, account and keycode instead.
	 */
	private static void xmlContext(String keycode) {
		Etf.begin();
		Etf.setChildValue("G_SEND_MSG_URL_JS", url);
		Etf.setChildValue("G_ADD_ID", "YOUR_APP_ID");
		Etf.setChildValue("G_ACCOUNT", "demo_account");
		Etf.setChildValue("G_KEYCODE", keycode);
	}

	@Test
	public void formSenderSendsTheMessage() {
		formContext("YOUR_KEYCODE");
		assertEquals(0, SmsSender.sendSms("13800000000", "您的验证码是 382910"));
		assertTrue(gateway.sent().contains("13800000000 您的验证码是 382910"));
	}

	@Test
	public void formSenderReportsRefusal() {
		formContext("wrong");
		// A refused message must not be recorded, so the count stays as it was before the call.
		int before = gateway.sent().size();
		assertEquals(-1, SmsSender.sendSms("13800000000", "refused"));
		assertEquals(before, gateway.sent().size());
	}

	@Test
	public void formSenderReportsUnreachableGateway() {
		formContext("YOUR_KEYCODE");
		// Points the sender at port 1, where nothing answers; the sender must return -1 and not
		// throw.
		Etf.setChildValue("G_SEND_MSG_URL_JS", "http://sms-gateway.example:1/APICenter/Able/SendSMS");
		assertEquals(-1, SmsSender.sendSms("13800000000", "lost"));
	}

	/** SmsSender.main posts its test message to the gateway on its own port; what it prints. */
	private static String runMain(String accounts) throws Exception {
		// The accounts property, as "account:keycode", is set only while the second stub starts,
		// so the shared stub keeps its own accounts.
		System.setProperty("sms.gateway.accounts", accounts);
		SmsGatewayStub own = SmsGatewayStub.start();
		System.clearProperty("sms.gateway.accounts");
		// System.out is swapped for a UTF-8 buffer and restored in finally, with the stub stopped,
		// even if main throws.
		PrintStream saved = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			SmsSender.main(new String[0]);
		} finally {
			System.setOut(saved);
			own.stop();
		}
		return out.toString("UTF-8");
	}

	@Test
	public void mainReportsWhatTheGatewayAnswers() throws Exception {
		// The printed output ends with the success line when the keycode matches, and with the
		// failure line when it does not.
		assertTrue(runMain("demo_account:YOUR_KEYCODE").endsWith("发送信息成功：1条。"));
		assertTrue(runMain("demo_account:another").endsWith("发送信息失败：0。"));
	}

	@Test
	public void xmlSenderSendsTheMessage() {
		xmlContext("YOUR_KEYCODE");
		// The text contains < and &, so the message must reach the gateway unchanged through the
		// XML body.
		assertEquals(0, XmlSmsSender.sendSms("13900000000", "提现 500.00 元已到账 <A&B>"));
		assertTrue(gateway.sent().contains("13900000000 提现 500.00 元已到账 <A&B>"));
	}

	@Test
	public void xmlSenderReportsRefusal() {
		xmlContext("wrong");
		int before = gateway.sent().size();
		assertEquals(-1, XmlSmsSender.sendSms("13900000000", "refused"));
		assertEquals(before, gateway.sent().size());
	}
}
