// Stand-in for the agents' transfer server (ws_new_sh/transferController/execute.do) that the web-service pages' JS bridge in MyWebView calls: user query (911), recharge (103), payment (201) and refund (xqx), and the card-paid mobile top-up (1003) that SignaturePadHtml5Activity posts, computed from its own accounts and transaction log.
package transfer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A plain HTTP server on a free loopback port (the app's URLs carry unencoded "{...}" in their
 * query, which the JDK's HttpServer refuses, so this reads the request line itself). start() sets
 * the system property "transfer.server" that MyWebView reads.
 *
 * Request: GET /ws_new_sh/transferController/execute.do?TxnCode=&YWDM=&AgentId=&UserNo=&TxnAmt=
 * (fen)&OldTxnLogId=&bz={k:v,...}&TxnLogId=. Reply: one JSON object with RspCode ("000000" on
 * success), RspMsg, TxnLogId and, per transaction, UserNo and Balance (fen).
 *
 * card(json): the signed JSON request of a card-paid service (SwingLDCardActivity's builders, posted
 * by SignaturePadHtml5Activity to URLs.CALL_URL through the backend stand-in): TxnCode xpay,
 * AppTxnAmt (yuan), AppOutCardNo, AppPinData, SIGN_PIC and per YWDM: 1003 mobile top-up
 * (AppMobileNo, bz.AppSupplierId; credits the phone account), 1002 credit-card repayment
 * (AppInCardNo, CardName, AppCertId), 1004 game top-up (no account in the request), 1005 QQ top-up
 * (AppChargeType, the QQ number). The server numbers the transaction itself; the transaction's
 * user is the phone, card or QQ number credited.
 *
 * Codes: 000001 unknown user, 000002 bad amount, 000003 duplicate TxnLogId, 000004 original
 * transaction not found, 000005 original already refunded, 000006 refund does not match the
 * original, 000007 card, PIN or signature missing, 000008 agent not authorised, 000009 unsupported transaction.
 */
public class TransferStub {

	/** One logged transaction. */
	public static final class Txn {
		public final String type;
		public final String userNo;
		public final long amount;
		public boolean refunded;

		Txn(String type, String userNo, long amount) {
			this.type = type;
			this.userNo = userNo;
			this.amount = amount;
		}
	}

	private static TransferStub running;
	private final ServerSocket server;
	/** Phone account balances (fen). */
	private final Map<String, Long> balances = new HashMap<>();
	private final Map<String, Txn> log = new LinkedHashMap<>();

	private TransferStub() throws IOException {
		server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(this::serve, "transfer-stub");
		t.setDaemon(true);
		t.start();
		reset();
	}

	/** The running stand-in (started on first use), with "transfer.server" pointing at it. */
	public static synchronized TransferStub start() {
		if (running == null) {
			try {
				running = new TransferStub();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		System.setProperty("transfer.server", "http://127.0.0.1:" + running.server.getLocalPort());
		return running;
	}

	/** Back to the seeded accounts: 13800000000 with 10.00 yuan, 13800000001 with 0. */
	public synchronized void reset() {
		balances.clear();
		log.clear();
		balances.put("13800000000", 1000L);
		balances.put("13800000001", 0L);
	}

	public synchronized Long balance(String userNo) {
		return balances.get(userNo);
	}

	public synchronized Txn txn(String txnLogId) {
		return log.get(txnLogId);
	}

	private void serve() {
		while (true) {
			try (Socket s = server.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
				String line = in.readLine();
				String header;
				while ((header = in.readLine()) != null && header.length() > 0) {
					// headers are not needed
				}
				String body;
				int status = 200;
				String[] parts = line == null ? new String[0] : line.split(" ");
				if (parts.length < 2 || !parts[1].startsWith("/ws_new_sh/transferController/execute.do")) {
					status = 404;
					body = "{\"RspCode\":\"404\",\"RspMsg\":\"not found\"}";
				} else {
					int q = parts[1].indexOf('?');
					body = execute(query(q < 0 ? "" : parts[1].substring(q + 1)));
				}
				byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
				OutputStream out = s.getOutputStream();
				out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Not Found") + "\r\nContent-Type: application/json;charset=UTF-8\r\nContent-Length: "
						+ bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
				out.write(bytes);
				out.flush();
			} catch (IOException e) {
				if (server.isClosed()) return;
			}
		}
	}

	static Map<String, String> query(String q) {
		Map<String, String> m = new HashMap<>();
		for (String pair : q.split("&")) {
			int eq = pair.indexOf('=');
			if (eq <= 0) continue;
			String v = pair.substring(eq + 1);
			try {
				v = URLDecoder.decode(v.replace("+", "%2B"), "UTF-8");
			} catch (Exception e) {
				// keep the raw value
			}
			m.put(pair.substring(0, eq), v);
		}
		return m;
	}

	/** The "{k:v,k:v}" form the app writes into bz. */
	static Map<String, String> bz(String s) {
		Map<String, String> m = new HashMap<>();
		if (s == null) return m;
		s = s.trim();
		if (s.startsWith("{")) s = s.substring(1);
		if (s.endsWith("}")) s = s.substring(0, s.length() - 1);
		for (String pair : s.split(",")) {
			int c = pair.indexOf(':');
			if (c > 0) m.put(pair.substring(0, c).trim(), pair.substring(c + 1).trim().replace("\"", ""));
		}
		return m;
	}

	/** Agents the server knows: the web pages' two, and the one the swipe screen's requests name. */
	private static boolean knownAgent(String agent) {
		return agent.equals("350102006") || agent.equals("350102013") || agent.equals("YOUR_AGENT_ID");
	}

	public synchronized String card(String json) {
		com.google.gson.JsonObject p;
		try {
			p = com.google.gson.JsonParser.parseString(json).getAsJsonObject();
		} catch (RuntimeException e) {
			return reply("000009", "报文格式错误", "", null);
		}
		String txnLogId = String.format("C%05d", log.size() + 1);
		if (!knownAgent(str(p, "AgentId"))) return reply("000008", "代理商未授权", txnLogId, null);
		String ywdm = str(p, "YWDM");
		if (!"xpay".equals(str(p, "TxnCode")) || !ywdm.matches("100[2-5]")) return reply("000009", "不支持的交易", txnLogId, null);
		long amount;
		try {
			amount = new java.math.BigDecimal(str(p, "AppTxnAmt")).movePointRight(2).longValueExact();
		} catch (RuntimeException e) {
			amount = -1;
		}
		if (amount <= 0) return reply("000002", "金额错误", txnLogId, null);
		com.google.gson.JsonObject bz = p.has("bz") && p.get("bz").isJsonObject() ? p.getAsJsonObject("bz") : new com.google.gson.JsonObject();
		if (str(p, "AppOutCardNo").isEmpty() || str(p, "AppPinData").isEmpty() || str(p, "SIGN_PIC").isEmpty()) {
			return reply("000007", "刷卡信息不全", txnLogId, null);
		}
		if ("1002".equals(ywdm)) {
			String card = str(p, "AppInCardNo");
			if (!card.matches("\\d{12,19}")) return reply("000001", "信用卡号错误", txnLogId, null);
			if (str(p, "CardName").isEmpty() || !str(p, "AppCertId").matches("\\d{17}[\\dXx]")) {
				return reply("000006", "持卡人信息错误", txnLogId, null);
			}
			log.put(txnLogId, new Txn("repayment", card, amount));
			return reply("000000", "还款成功", txnLogId, null);
		}
		if ("1005".equals(ywdm)) {
			String qq = str(p, "AppChargeType");
			if (!qq.matches("\\d{5,12}")) return reply("000001", "充值账号错误", txnLogId, null);
			log.put(txnLogId, new Txn("qq", qq, amount));
			return reply("000000", "充值成功", txnLogId, null);
		}
		if ("1004".equals(ywdm)) {
			log.put(txnLogId, new Txn("game", "", amount));
			return reply("000000", "充值成功", txnLogId, null);
		}
		String user = str(p, "AppMobileNo");
		if (!user.matches("1\\d{10}")) return reply("000001", "用户不存在", txnLogId, null);
		if (str(bz, "AppSupplierId").isEmpty()) return reply("000009", "充值面额错误", txnLogId, null);
		balances.merge(user, amount, Long::sum);
		log.put(txnLogId, new Txn("recharge", user, amount));
		return reply("000000", "充值成功", txnLogId, user);
	}

	private static String str(com.google.gson.JsonObject o, String key) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
	}

	synchronized String execute(Map<String, String> p) {
		String txnCode = p.getOrDefault("TxnCode", "");
		String ywdm = p.getOrDefault("YWDM", "");
		String txnLogId = p.getOrDefault("TxnLogId", "");
		Map<String, String> bz = bz(p.get("bz"));
		String agent = p.getOrDefault("AgentId", "");
		if (!knownAgent(agent)) {
			return reply("000008", "代理商未授权", txnLogId, null);
		}
		if ("xpay".equals(txnCode) && "911".equals(ywdm)) {
			String user = bz.getOrDefault("UserNo", "");
			Long bal = balances.get(user);
			if (bal == null) return reply("000001", "用户不存在", txnLogId, null);
			return reply("000000", "查询成功", txnLogId, user);
		}
		if (!txnLogId.matches("\\d+")) return reply("000009", "流水号错误", txnLogId, null);
		if (log.containsKey(txnLogId)) return reply("000003", "流水号重复", txnLogId, null);
		long amount;
		try {
			amount = Long.parseLong(p.getOrDefault("TxnAmt", ""));
		} catch (NumberFormatException e) {
			amount = -1;
		}
		if ("xpay".equals(txnCode) && "103".equals(ywdm)) {
			String user = p.getOrDefault("UserNo", "");
			if (!user.matches("1\\d{10}")) return reply("000001", "用户不存在", txnLogId, null);
			if (amount <= 0) return reply("000002", "金额错误", txnLogId, null);
			balances.merge(user, amount, Long::sum);
			log.put(txnLogId, new Txn("recharge", user, amount));
			return reply("000000", "充值成功", txnLogId, user);
		}
		if ("xpay".equals(txnCode) && "201".equals(ywdm)) {
			String user = p.getOrDefault("UserNo", "");
			if (amount <= 0) return reply("000002", "金额错误", txnLogId, null);
			if (bz.getOrDefault("SupplierId", "").isEmpty()) return reply("000009", "缴费单位错误", txnLogId, null);
			log.put(txnLogId, new Txn("payment", user, amount));
			return reply("000000", "缴费成功", txnLogId, null);
		}
		if ("xqx".equals(txnCode) && "103".equals(ywdm)) {
			Txn old = log.get(p.getOrDefault("OldTxnLogId", ""));
			if (old == null || !"recharge".equals(old.type)) return reply("000004", "原交易不存在", txnLogId, null);
			if (old.refunded) return reply("000005", "原交易已撤销", txnLogId, null);
			long oldAmt;
			try {
				oldAmt = Long.parseLong(bz.getOrDefault("OldTxnAmt", ""));
			} catch (NumberFormatException e) {
				oldAmt = -1;
			}
			if (!old.userNo.equals(bz.get("OldUserNo")) || old.amount != oldAmt) {
				return reply("000006", "撤销信息与原交易不符", txnLogId, null);
			}
			old.refunded = true;
			balances.merge(old.userNo, -old.amount, Long::sum);
			log.put(txnLogId, new Txn("refund", old.userNo, old.amount));
			return reply("000000", "撤销成功", txnLogId, old.userNo);
		}
		return reply("000009", "不支持的交易", txnLogId, null);
	}

	private String reply(String code, String msg, String txnLogId, String user) {
		StringBuilder sb = new StringBuilder("{\"RspCode\":\"").append(code).append("\",\"RspMsg\":\"").append(msg)
				.append("\",\"TxnLogId\":\"").append(txnLogId).append('"');
		if (user != null) {
			sb.append(",\"UserNo\":\"").append(user).append("\",\"Balance\":").append(balances.get(user));
		}
		return sb.append('}').toString();
	}
}
