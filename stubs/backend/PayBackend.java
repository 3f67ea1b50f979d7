/*
 * Stand-in for the payment platform's server (the "RMobPay" back end the app talks to): the
 * endpoint logic and the server's in-memory state. BackendStub carries the HTTP(S) plumbing and
 * the wire decoding; this class receives a request as already checked, decoded fields and
 * computes the reply from them and from its state. Nothing here is a canned answer.
 *
 * Endpoints are kept in a map from code (the "<code>" of /RMobPay/<code>.xml) to a Handler, so a
 * later piece of work adds one with register(code, handler).
 *
 * Passwords are never seen in clear: the plumbing undoes the transport DES of USRPWD, PAYPWD and
 * NUSRPWD, which leaves the upper-case hex MD5 of the password the user typed. A user keeps those
 * MD5 values and nothing else.
 *
 * Seeded data (restored by reset()):
 *   merchant user 13800000000, login password "abc123", pay password "123456",
 *   name 王小明, ID card (type 0) 110105199001011232, customer id M00000001,
 *   region 北京市 (110000) / 朝阳区 (110105), identity status USR_STATUS=2 (approved),
 *   CUST_STATUS=1 (normal). No handset is authorised yet: the first login binds its handset
 *   (IMEI or MAC as the app sends it); a later login from another handset gets FLAG=1 and must
 *   be authorised with an SMS code (800000 + 800123). The system property backend.seed.imei
 *   (comma-separated) pre-authorises handsets for the seeded user.
 *   Its account: settled balance 1000.00, unsettled 500.00, settlement card 6222020200112233445
 *   (中国工商银行), and one order of each kind other than withdrawal (card payment with a
 *   signature picture, credit card repayment, game and phone recharge, e-coupon, QR code).
 *
 * Codes used in replies:
 *   000000 success
 *   099999 signature / decryption failure (plumbing, as the platform's parser does)
 *   099990 not logged in (no active session for USRMP): the app calls checkLogin()
 *   002001 registration: no location (CITYGPS) given
 *   002002 mobile number not registered
 *   002003 wrong login password
 *   002004 wrong pay password
 *   002005 SMS code missing, wrong or expired
 *   002006 mobile number already registered
 *   002007 a field is missing or malformed
 *   002009 ID number does not match the account
 *   002010 gesture (free-login token) login no longer valid
 *   002011 the mobile number has not passed an SMS check (800001) recently
 *   002012 new password equals the old one
 *   002015 account disabled (CUST_STATUS=2)
 *   002016 identity data already approved, not editable
 *   002013 isSamePassword: the pay password differs from the login password
 *   002021 withdrawal above the balance
 *   002022 withdrawal above the limit without card authentication (FILED=limit)
 *   002030 no such order; 002031 no such review case; 002032 review material already submitted
 *   02008  no settlement card (800025)
 *   02037  withdrawal refused: a review case is under review
 *   02038  withdrawal refused: a review case waits for the cardholder's material
 *   09999  no review cases (getexbilllist)
 *   002021 no terminal bound (800245, PublicPayCodeGenerated)
 *   111111 / 222222 QR order failed or closed / waiting for the customer's wallet
 *   099998 unexpected server error
 */
package backend;

import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PayBackend {

    /** One endpoint. */
    public interface Handler {
        Reply handle(Request req);
    }

    /** The decoded fields of one request (password fields already hold the MD5 hex). */
    public static final class Request {
        public final String code;
        public final Map<String, String> fields;

        public Request(String code, Map<String, String> fields) {
            this.code = code;
            this.fields = fields;
        }

        /** The field's value, trimmed; "" when absent or when the app sent a null ("null"). */
        public String get(String name) {
            String v = fields.get(name);
            if (v == null || "null".equals(v)) return "";
            return v.trim();
        }

        public boolean has(String name) {
            return !get(name).isEmpty();
        }
    }

    /** A reply: RSPCOD, RSPMSG, then fields and lists in the order they were added. */
    public static final class Reply {
        private final String code;
        private final String msg;
        private final StringBuilder body = new StringBuilder();
        private boolean codeLast;

        private Reply(String code, String msg) {
            this.code = code;
            this.msg = msg;
        }

        public static Reply ok(String msg) {
            return new Reply("000000", msg);
        }

        public static Reply fail(String code, String msg) {
            return new Reply(code, msg);
        }

        public String code() {
            return code;
        }

        public String msg() {
            return msg;
        }

        public Reply put(String name, Object value) {
            element(body, name, value);
            return this;
        }

        /** Each row becomes one <tag>...</tag> element holding its fields. */
        public Reply list(String tag, List<? extends Map<String, ?>> rows) {
            for (Map<String, ?> row : rows) {
                body.append('<').append(tag).append('>');
                for (Map.Entry<String, ?> e : row.entrySet()) element(body, e.getKey(), e.getValue());
                body.append("</").append(tag).append('>');
            }
            return this;
        }

        /** RSPCOD and RSPMSG after the fields and lists (a reply read as a list, such as 800246). */
        public Reply codeLast() {
            codeLast = true;
            return this;
        }

        /** The reply document, on one line, starting with the XML declaration. */
        public String toXml() {
            StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ROOT>");
            if (codeLast) sb.append(body);
            element(sb, "RSPCOD", code);
            element(sb, "RSPMSG", msg);
            if (!codeLast) sb.append(body);
            return sb.append("</ROOT>").toString();
        }

        private static void element(StringBuilder sb, String name, Object value) {
            sb.append('<').append(name).append('>');
            String v = value == null ? "" : value.toString();
            for (int i = 0; i < v.length(); i++) {
                char c = v.charAt(i);
                switch (c) {
                    case '&': sb.append("&amp;"); break;
                    case '<': sb.append("&lt;"); break;
                    case '>': sb.append("&gt;"); break;
                    case '"': sb.append("&quot;"); break;
                    default: sb.append(c);
                }
            }
            sb.append("</").append(name).append('>');
        }
    }

    /** A registered user (merchant). Fields are public so that tests can read and adjust them. */
    public static final class User {
        public String phone;
        public String custId;
        public String loginPwdMd5;
        public String payPwdMd5;
        public String name;
        public String idType = "0";
        public String idNo;
        public String email = "";
        public String emailStatus = "0";
        public String province;
        public String city;
        public String cityGps = "";
        public String referrerName = "";
        public String referrerPhone = "";
        /** 0 not verified, 1 under review, 2 approved, 3 refused. */
        public String usrStatus = "0";
        /** 1 normal, 2 disabled. */
        public String custStatus = "1";
        /** Device type (FILED1) and reader line type (TER_PHONE_TYPE) of the bound reader, "" if none. */
        public String deviceType = "";
        public String terPhoneType = "";
        /** Handsets (IMEI or MAC) allowed to log in. */
        public final Set<String> imeis = new LinkedHashSet<>();
        /** Session: active only once the handset is authorised. */
        public boolean loggedIn;
        public String token;
        public String pinKey;
        public String transportKey;
        /** Handset that logged in with the right password but still awaits 800123. */
        public String pendingImei;
        /** Gesture-login token and the handset it was issued to. */
        public String freeLoginToken;
        public String freeLoginImei;
        /** Settlement cards (withdrawal cards block). */
        public final List<Card> cards = new ArrayList<>();
        /** Balance: settled and unsettled funds; orders, newest first; review cases. */
        public BigDecimal clearAmt = BigDecimal.ZERO;
        public BigDecimal noClearAmt = BigDecimal.ZERO;
        public final List<Order> orders = new ArrayList<>();
        public final List<Bill> bills = new ArrayList<>();
        /** Whether a card is authenticated; without it one withdrawal is at most withdrawLimit. */
        public boolean cardAuthed;
        public BigDecimal withdrawLimit = new BigDecimal("20000.00");
    }

    static final long SMS_VALID_MS = 5 * 60 * 1000L;
    static final long VERIFIED_VALID_MS = 10 * 60 * 1000L;

    private final Map<String, Handler> handlers = new HashMap<>();
    private final Map<String, User> users = new HashMap<>();
    /** Outstanding SMS codes: phone -> {code, time sent}. */
    private final Map<String, String[]> smsCodes = new HashMap<>();
    /** Every code ever sent, last one per phone (for testers; the same line is in the log). */
    private final Map<String, String> lastSms = new HashMap<>();
    /** Phones that passed 800001, with the time: registration and password resets need this. */
    private final Map<String, Long> verifiedPhones = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int nextCustNo;

    /** code -> {id, name}; cities by province code. */
    private static final Map<String, String> PROVINCES = new LinkedHashMap<>();
    private static final Map<String, Map<String, String>> CITIES = new LinkedHashMap<>();

    static {
        region("110000", "北京市", "110101", "东城区", "110102", "西城区", "110105", "朝阳区", "110108", "海淀区");
        region("310000", "上海市", "310101", "黄浦区", "310104", "徐汇区", "310115", "浦东新区");
        region("320000", "江苏省", "320100", "南京市", "320200", "无锡市", "320500", "苏州市");
        region("330000", "浙江省", "330100", "杭州市", "330200", "宁波市", "330300", "温州市");
        region("350000", "福建省", "350100", "福州市", "350200", "厦门市", "350500", "泉州市");
        region("440000", "广东省", "440100", "广州市", "440300", "深圳市", "440600", "佛山市");
        region("510000", "四川省", "510100", "成都市", "510700", "绵阳市");
    }

    private static void region(String id, String name, String... cities) {
        PROVINCES.put(id, name);
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < cities.length; i += 2) m.put(cities[i], cities[i + 1]);
        CITIES.put(id, m);
    }

    public PayBackend() {
        register("800000", this::sendSms);
        register("800001", this::checkSms);
        register("800002", this::registerUser);
        register("800003", this::userInfo);
        register("800004", this::editUserInfo);
        register("800005", this::changeLoginPwd);
        register("800006", this::resetLoginPwd);
        register("800007", this::changePayPwd);
        register("800008", this::resetPayPwd);
        register("800011", this::login);
        register("800123", this::authoriseHandset);
        register("800190", this::versionCheck);
        register("800243", this::regions);
        register("changeLoginPhone", this::changeLoginPhone);
        // home page: banners, notices, unread count, login key
        register("getBanners", this::banners);
        register("800246", this::notices);
        register("queryNotReadCount", this::unreadCount);
        register("insertReadNoticeLog", this::noticeRead);
        register("loginkey", this::loginKey);
        registerFeedbackAndCashback();
        // withdrawal cards
        // the settlement card on file when there is one (bank-card screens), else the cards to withdraw to
        register("800025", r -> { User u = sessionUser(r); return u != null && bankCard(u.phone) != null ? queryBankCard(r) : cardList(r); });
        register("800024", this::unbindCard);
        // balance, withdrawal, orders, review cases
        register("800013", this::balance);
        register("isSamePassword", this::samePassword);
        register("800039", this::withdrawFee);
        register("800015", this::withdraw);
        register("800017", this::orderList);
        register("800027", this::withdrawDetail);
        register("800029", this::paymentDetail);
        register("TRANSACTIONFLOW_DETAIL", this::flowDetail);
        register("SPECIAL_ORDER_DETAIL", r -> specialDetail(r, "7"));
        register("MOBILEPAY_ORDER_DETAIL", r -> specialDetail(r, "8"));
        register("getexbilllist", this::billList);
        register("getexbillinf", this::billInfo);
        register("submitexchangbillInfo", this::billSubmit);
        registerBankCardEndpoints();
        registerVerification();
        registerQrPay();
        registerTerminalKeys();
        registerCardPay();
        reset();
    }

    /** Adds or replaces the handler of an endpoint code. */
    public synchronized void register(String code, Handler handler) {
        handlers.put(code, handler);
    }

    public synchronized boolean handles(String code) {
        return handlers.containsKey(code);
    }

    /** Runs the endpoint; requests are served one at a time against the state. */
    public synchronized Reply dispatch(Request req) {
        Handler h = handlers.get(req.code);
        if (h == null) return null;
        try {
            return h.handle(req);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return Reply.fail("099998", "系统繁忙，请稍后再试");
        }
    }

    /** Drops all state and restores the seeded user. */
    public synchronized void reset() {
        users.clear();
        smsCodes.clear();
        lastSms.clear();
        verifiedPhones.clear();
        bankCards.clear();
        checkedCards.clear();
        nextCustNo = 2;
        User u = new User();
        u.phone = "13800000000";
        u.custId = "M00000001";
        u.loginPwdMd5 = md5Hex("abc123");
        u.payPwdMd5 = md5Hex("123456");
        u.name = "王小明";
        u.idNo = "110105199001011232";
        u.province = "110000";
        u.city = "110105";
        u.cityGps = "北京市";
        u.usrStatus = "2";
        u.custStatus = "1";
        for (String imei : System.getProperty("backend.seed.imei", "").split(",")) {
            if (!imei.trim().isEmpty()) u.imeis.add(imei.trim());
        }
        users.put(u.phone, u);
        resetFeedbackAndCashback();
        nextOrdNo = 1;
        seedAccount(u);
        resetVerification();
        resetQrPay();
        resetTerminalKeys();
        resetCardPay();
    }

    public synchronized User user(String phone) {
        return users.get(phone);
    }

    /** The last SMS code sent to the phone, or null. */
    public synchronized String lastSmsCode(String phone) {
        return lastSms.get(phone);
    }

    /** Ends the user's session, as a timeout would: the next protected call gets 099990. */
    public synchronized void expireSession(String phone) {
        User u = users.get(phone);
        if (u != null) endSession(u);
    }

    // ----------------------------------------------------------------------------------------
    // SMS codes

    /** 800000: send an SMS code to USRMP, or to CARD_MOBILE when that is given. */
    Reply sendSms(Request r) {
        String phone = r.has("CARD_MOBILE") ? r.get("CARD_MOBILE") : r.get("USRMP");
        if (phone.isEmpty()) return Reply.fail("002007", "请输入手机号码");
        if (!isMobile(phone)) return Reply.fail("002007", "手机号码格式不正确");
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(phone, new String[] {code, Long.toString(System.currentTimeMillis())});
        lastSms.put(phone, code);
        System.out.println("SMS " + phone + " " + code);
        return Reply.ok("短信验证码已发送，请注意查收");
    }

    /** Checks and, when right, uses up the code sent to phone; null when it is right. */
    private Reply useSmsCode(String phone, String typed) {
        if (typed.isEmpty()) return Reply.fail("002005", "请输入短信验证码");
        String[] sent = smsCodes.get(phone);
        if (sent == null) return Reply.fail("002005", "请先获取短信验证码");
        if (System.currentTimeMillis() - Long.parseLong(sent[1]) > SMS_VALID_MS) {
            smsCodes.remove(phone);
            return Reply.fail("002005", "短信验证码已过期，请重新获取");
        }
        if (!sent[0].equals(typed)) return Reply.fail("002005", "短信验证码错误");
        smsCodes.remove(phone);
        return null;
    }

    /** 800001: check the code typed for USRMP; a pass lets the number register or reset passwords. */
    Reply checkSms(Request r) {
        String phone = r.get("USRMP");
        if (!isMobile(phone)) return Reply.fail("002007", "手机号码格式不正确");
        Reply bad = useSmsCode(phone, r.get("VERIFYNUM"));
        if (bad != null) return bad;
        verifiedPhones.put(phone, System.currentTimeMillis());
        return Reply.ok("验证码校验成功");
    }

    /** True (and the pass used up) when phone passed 800001 in the last VERIFIED_VALID_MS. */
    private boolean useVerification(String phone) {
        Long t = verifiedPhones.remove(phone);
        return t != null && System.currentTimeMillis() - t <= VERIFIED_VALID_MS;
    }

    // ----------------------------------------------------------------------------------------
    // Registration and user data

    /** 800002: register a user; USRPWD is the login password, PAYPWD the first pay password. */
    Reply registerUser(Request r) {
        String phone = r.get("USRMP");
        if (!isMobile(phone)) return Reply.fail("002007", "手机号码格式不正确");
        if (users.containsKey(phone)) return Reply.fail("002006", "该手机号码已注册");
        if (!r.has("USRPWD")) return Reply.fail("002007", "请输入登录密码");
        if (!r.has("PAYPWD")) return Reply.fail("002007", "请输入支付密码");
        if (!r.has("USERNAME")) return Reply.fail("002007", "请输入用户姓名");
        if (!isIdCard(r.get("USERNO"))) return Reply.fail("002007", "身份证号码格式不正确");
        String province = r.get("PROVINCE_USR");
        String city = r.get("CITY_USR");
        if (!CITIES.containsKey(province) || !CITIES.get(province).containsKey(city)) {
            return Reply.fail("002007", "请选择正确的省份和城市");
        }
        if (r.has("RECOMMENDED_MOBILE") && !isMobile(r.get("RECOMMENDED_MOBILE"))) {
            return Reply.fail("002007", "推荐人手机号码格式不正确");
        }
        if (!r.has("CITYGPS")) return Reply.fail("002001", "无法获取位置信息，请开启手机定位服务后再注册");
        if (!useVerification(phone)) return Reply.fail("002011", "请先完成手机短信验证");
        User u = new User();
        u.phone = phone;
        u.custId = String.format("M%08d", nextCustNo++);
        u.loginPwdMd5 = r.get("USRPWD");
        u.payPwdMd5 = r.get("PAYPWD");
        u.name = r.get("USERNAME");
        u.idType = r.has("IDTYPECOD") ? r.get("IDTYPECOD") : "0";
        u.idNo = r.get("USERNO").toUpperCase();
        u.email = r.get("EMAIL");
        u.province = province;
        u.city = city;
        u.cityGps = r.get("CITYGPS");
        u.referrerName = r.get("RECOMMENDED_NAME");
        u.referrerPhone = r.get("RECOMMENDED_MOBILE");
        users.put(phone, u);
        return Reply.ok("注册成功");
    }

    /**
     * 800003: whether the number is registered, and the user's data for its own session. Before
     * login (registration screen) only "registered" (000000) or "not registered" (002002) is told.
     */
    Reply userInfo(Request r) {
        String phone = r.get("USRMP");
        if (phone.isEmpty()) return Reply.fail("002007", "请输入手机号码");
        User u = users.get(phone);
        if (u == null) return Reply.fail("002002", "该手机号码未注册");
        if (!u.loggedIn) return Reply.ok("该手机号码已注册").put("ISEXISTTF", "0");
        return Reply.ok("查询成功")
                .put("USRID", u.custId)
                .put("CUST_ID", u.custId)
                .put("USRMP", u.phone)
                .put("USERNAME", u.name)
                .put("IDTYPECOD", u.idType)
                .put("USERNO", u.idNo)
                .put("EMAIL", u.email)
                .put("USR_STATUS", u.usrStatus)
                .put("HIGH_STATUS", merchantStatus(u))
                .put("EMAIL_STATUS", u.emailStatus)
                .put("CUST_STATUS", u.custStatus)
                .put("FILED1", u.deviceType)
                .put("TER_PHONE_TYPE", u.terPhoneType)
                .put("TER_NO", terminalOf(u.phone) == null ? "" : terminalOf(u.phone).terNo)
                .put("AGN_MER_REL", terminalOf(u.phone) == null ? "" : terminalOf(u.phone).terNo)
                .put("BLUENAME", terminalOf(u.phone) == null ? "" : terminalOf(u.phone).blueName)
                .put("BLUEMAC", terminalOf(u.phone) == null ? "" : terminalOf(u.phone).blueMac)
                .put("USERAUTH_TYPE", "01")
                .put("ISSPAGT", "0")
                .put("TAKE_CASH_TOBANK", "1")
                // Key reset (activation) is offered for a bound terminal; an upgrade is due when the
                // terminal runs an older program than the platform hands out.
                .put("RESET_KEY_FLAG", terminalOf(u.phone) == null ? "0" : "1")
                .put("UPDATE_TAG", terminalOf(u.phone) == null
                        || TERMINAL_PROGRAM_VERSION.equals(terminalOf(u.phone).programVersion) ? "0" : "1");
    }

    /** 800004: edit name, ID number and e-mail; the change goes to review (USR_STATUS 1). */
    Reply editUserInfo(Request r) {
        User u = users.get(r.get("USRMP"));
        if (u == null || !u.loggedIn) return notLoggedIn();
        if ("2".equals(u.usrStatus)) return Reply.fail("002016", "身份资料已审核通过，不能修改");
        if (!r.has("USERNAME")) return Reply.fail("002007", "请输入用户姓名");
        if (!isIdCard(r.get("USERNO"))) return Reply.fail("002007", "身份证号码格式不正确");
        String email = r.get("EMAIL");
        if (!email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return Reply.fail("002007", "邮箱格式不正确");
        }
        u.name = r.get("USERNAME");
        u.idType = r.has("IDTYPECOD") ? r.get("IDTYPECOD") : "0";
        u.idNo = r.get("USERNO").toUpperCase();
        if (!email.equals(u.email)) u.emailStatus = "0";
        u.email = email;
        u.usrStatus = "1";
        return Reply.ok("资料已提交，等待审核");
    }

    // ----------------------------------------------------------------------------------------
    // Login and handsets

    /**
     * 800011: password login (USRPWD) or gesture login (FREE_LOGIN_TOKEN without USRPWD). A
     * handset that is not authorised for the user gets FLAG=1 and no active session until 800123.
     */
    Reply login(Request r) {
        String phone = r.get("USRMP");
        if (phone.isEmpty()) return Reply.fail("002007", "请输入手机号码");
        User u = users.get(phone);
        if (u == null) return Reply.fail("002002", "该手机号码未注册");
        String imei = r.get("IMEI");
        if (imei.isEmpty()) return Reply.fail("002007", "无法获取手机识别码");
        boolean gesture = !r.has("USRPWD") && r.has("FREE_LOGIN_TOKEN");
        if (gesture) {
            if (!r.get("FREE_LOGIN_TOKEN").equals(u.freeLoginToken) || !imei.equals(u.freeLoginImei)
                    || !u.imeis.contains(imei)) {
                return Reply.fail("002010", "手势登录已失效，请使用密码登录");
            }
        } else {
            if (!r.has("USRPWD")) return Reply.fail("002007", "请输入登录密码");
            if (!r.get("USRPWD").equalsIgnoreCase(u.loginPwdMd5)) return Reply.fail("002003", "登录密码错误");
        }
        if ("2".equals(u.custStatus)) return Reply.fail("002015", "账户已停用，请联系客服");
        if (u.imeis.isEmpty()) u.imeis.add(imei); // the first login binds its handset
        boolean authorised = u.imeis.contains(imei);
        u.token = hexKey(16);
        u.pinKey = hexKey(16);
        u.transportKey = hexKey(16);
        u.loggedIn = authorised;
        u.pendingImei = authorised ? null : imei;
        if (!gesture) {
            u.freeLoginToken = hexKey(16);
            u.freeLoginImei = imei;
        }
        return Reply.ok("登录成功")
                .put("USRMP", u.phone)
                .put("CUST_ID", u.custId)
                .put("CUST_NAME", u.name)
                .put("PINKEY", u.pinKey)
                .put("FREE_LOGIN_TOKEN", u.freeLoginToken)
                .put("TOKEN", u.token)
                .put("TRANSPORT_KEY", u.transportKey)
                .put("FILED1", u.deviceType)
                .put("TER_PHONE_TYPE", u.terPhoneType)
                .put("CUST_STATUS", u.custStatus)
                .put("FLAG", authorised ? "0" : "1");
    }

    /**
     * 800123: authorise a handset with the SMS code sent to USRMP. VerifyActivity sends the bare
     * IMEI (no MAC fallback); when it is empty the handset waiting from the last login is taken.
     */
    Reply authoriseHandset(Request r) {
        User u = users.get(r.get("USRMP"));
        if (u == null) return Reply.fail("002002", "该手机号码未注册");
        String imei = r.has("IMEI") ? r.get("IMEI") : (u.pendingImei == null ? "" : u.pendingImei);
        if (imei.isEmpty()) return Reply.fail("002007", "无法获取手机识别码");
        Reply bad = useSmsCode(u.phone, r.get("VERIFYNUM"));
        if (bad != null) return bad;
        u.imeis.add(imei);
        if (imei.equals(u.pendingImei)) {
            u.loggedIn = true;
            u.pendingImei = null;
        }
        return Reply.ok("手机授权成功");
    }

    /** 800190: the current app version (a setting, read on each call). */
    Reply versionCheck(Request r) {
        String type = r.get("APPTYPE");
        if (!"ARDAPP".equals(type)) return Reply.fail("002007", "不支持的应用类型");
        String ver = System.getProperty("backend.app.version", "1.0");
        return Reply.ok("查询成功")
                .put("APPTYPE", type)
                .put("VERNAME", ver)
                .put("APKURL", System.getProperty("backend.app.apkurl", "http://pay.example/apk/tspay-" + ver + ".apk"))
                .put("APPEXPLAIN", System.getProperty("backend.app.explain", "修复已知问题,优化交易体验"))
                .put("SHOW_TYPE", System.getProperty("backend.app.showtype", "1"));
    }

    // ----------------------------------------------------------------------------------------
    // Passwords

    /** 800005: change the login password (USRPWD old, NUSRPWD new); the session ends. */
    Reply changeLoginPwd(Request r) {
        User u = users.get(r.get("USRMP"));
        if (u == null || !u.loggedIn) return notLoggedIn();
        if (!r.has("USRPWD")) return Reply.fail("002007", "请输入原登录密码");
        if (!r.has("NUSRPWD")) return Reply.fail("002007", "请输入新登录密码");
        if (!r.get("USRPWD").equalsIgnoreCase(u.loginPwdMd5)) return Reply.fail("002003", "原登录密码错误");
        if (r.get("NUSRPWD").equalsIgnoreCase(u.loginPwdMd5)) return Reply.fail("002012", "新密码不能与原密码相同");
        u.loginPwdMd5 = r.get("NUSRPWD");
        endSession(u);
        u.freeLoginToken = null;
        return Reply.ok("登录密码修改成功，请重新登录");
    }

    /** 800006: set a new login password after the number passed 800001; the session ends. */
    Reply resetLoginPwd(Request r) {
        User u = users.get(r.get("USRMP"));
        if (u == null) return Reply.fail("002002", "该手机号码未注册");
        if (!r.has("NUSRPWD")) return Reply.fail("002007", "请输入新登录密码");
        if (!useVerification(u.phone)) return Reply.fail("002011", "请先完成手机短信验证");
        u.loginPwdMd5 = r.get("NUSRPWD");
        endSession(u);
        u.freeLoginToken = null;
        return Reply.ok("登录密码重置成功");
    }

    /** 800007: change the pay password; the old one comes as USRPWD, the new one as NUSRPWD. */
    Reply changePayPwd(Request r) {
        User u = users.get(r.get("USRMP"));
        if (u == null || !u.loggedIn) return notLoggedIn();
        if (!r.has("USRPWD")) return Reply.fail("002007", "请输入原支付密码");
        if (!r.has("NUSRPWD")) return Reply.fail("002007", "请输入新支付密码");
        if (!r.get("USRPWD").equalsIgnoreCase(u.payPwdMd5)) return Reply.fail("002004", "原支付密码错误");
        if (r.get("NUSRPWD").equalsIgnoreCase(u.payPwdMd5)) return Reply.fail("002012", "新密码不能与原密码相同");
        u.payPwdMd5 = r.get("NUSRPWD");
        return Reply.ok("支付密码修改成功");
    }

    /** 800008: set a new pay password, logged in and after the number passed 800001. */
    Reply resetPayPwd(Request r) {
        User u = users.get(r.get("USRMP"));
        if (u == null || !u.loggedIn) return notLoggedIn();
        if (!r.has("NUSRPWD")) return Reply.fail("002007", "请输入新支付密码");
        if (!useVerification(u.phone)) return Reply.fail("002011", "请先完成手机短信验证");
        u.payPwdMd5 = r.get("NUSRPWD");
        return Reply.ok("支付密码重置成功");
    }

    /**
     * changeLoginPhone: move the account to NEWLOGIN. Needs the session of USRMP, OLDLOGIN equal
     * to it, the ID number (CREDNO), the pay password and the SMS code sent to NEWLOGIN.
     */
    Reply changeLoginPhone(Request r) {
        User u = users.get(r.get("USRMP"));
        if (u == null || !u.loggedIn) return notLoggedIn();
        if (!Arrays.asList("0", "1", "2").contains(r.get("ALTER_TYPE"))) return Reply.fail("002007", "请选择修改原因");
        if (!u.phone.equals(r.get("OLDLOGIN"))) return Reply.fail("002007", "原登录号错误");
        String newPhone = r.get("NEWLOGIN");
        if (!isMobile(newPhone)) return Reply.fail("002007", "新登录号错误");
        if (newPhone.equals(u.phone)) return Reply.fail("002007", "新登录号不能与原登录号相同");
        if (users.containsKey(newPhone)) return Reply.fail("002006", "新登录号已被注册");
        if (!r.get("CREDNO").equalsIgnoreCase(u.idNo)) return Reply.fail("002009", "身份证号与开户信息不符");
        if (!r.has("PAYPWD")) return Reply.fail("002007", "请输入支付密码");
        if (!r.get("PAYPWD").equalsIgnoreCase(u.payPwdMd5)) return Reply.fail("002004", "支付密码错误");
        Reply bad = useSmsCode(newPhone, r.get("VERIFYNUM"));
        if (bad != null) return bad;
        users.remove(u.phone);
        u.phone = newPhone;
        users.put(newPhone, u);
        endSession(u);
        u.freeLoginToken = null;
        return Reply.ok("登录号修改成功");
    }

    // ----------------------------------------------------------------------------------------
    // Regions

    /** 800243: TYPE 1 lists provinces, TYPE 2 the cities of PROVINCE_NO; NODE{ID, NAME}. */
    Reply regions(Request r) {
        Map<String, String> table;
        if ("1".equals(r.get("TYPE"))) {
            table = PROVINCES;
        } else if ("2".equals(r.get("TYPE"))) {
            table = CITIES.get(r.get("PROVINCE_NO"));
            if (table == null) return Reply.fail("002007", "省份编号不存在");
        } else {
            return Reply.fail("002007", "查询类型错误");
        }
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map.Entry<String, String> e : table.entrySet()) {
            Map<String, String> row = new LinkedHashMap<>();
            row.put("ID", e.getKey());
            row.put("NAME", e.getValue());
            rows.add(row);
        }
        return Reply.ok("查询成功").list("NODE", rows);
    }

    /** Province and city names by id, for later endpoints. */
    public static Map<String, String> provinces() {
        return Collections.unmodifiableMap(PROVINCES);
    }

    public static Map<String, String> cities(String provinceId) {
        Map<String, String> m = CITIES.get(provinceId);
        return m == null ? Collections.emptyMap() : Collections.unmodifiableMap(m);
    }

    // ----------------------------------------------------------------------------------------
    // Problem feedback (qryQuesInf, qryUsrQues, InsUsrQue) and cash-back codes (useNewYearCDkey)
    //
    // Codes: 002007 a field missing or malformed, 002017 no such question, 002018 the question
    // is not in a state that allows the change, 002019 unknown cash-back code, 002020 code already
    // used, 09999 (five digits, as the app checks) the user has no questions yet.

    /** Problem types and the question titles under each (the FAQ the app lists). */
    private static final Map<String, List<String>> QUESTION_TYPES = new LinkedHashMap<>();

    static {
        QUESTION_TYPES.put("交易问题", Arrays.asList("刷卡失败", "交易金额不符", "交易成功未到账"));
        QUESTION_TYPES.put("提现问题", Arrays.asList("提现未到账", "提现金额错误"));
        QUESTION_TYPES.put("设备问题", Arrays.asList("蓝牙连接失败", "刷卡器无反应"));
        QUESTION_TYPES.put("账户问题", Arrays.asList("无法登录", "修改登录手机号"));
    }

    /** A submitted problem. STATUS "1" waiting, "0" solved (answered). */
    public static final class Question {
        public String id;
        public String phone;
        public String type;
        public String head;
        public String occuTime;
        public String desc;
        public String solution = "";
        public String status = "1";
        public String subTime;
    }

    private final Map<String, Question> questions = new LinkedHashMap<>();
    private int nextQuestionNo;
    /** Cash-back codes and their value in yuan; used codes with the phone that used them. */
    private final Map<String, String> cdKeys = new LinkedHashMap<>();
    private final Map<String, String> usedCdKeys = new HashMap<>();
    /** Cash-back credited per phone, in fen. */
    private final Map<String, Long> cashback = new HashMap<>();

    private void registerFeedbackAndCashback() {
        register("qryQuesInf", this::questionTypes);
        register("qryUsrQues", this::userQuestions);
        register("InsUsrQue", this::saveQuestion);
        register("useNewYearCDkey", this::useCdKey);
    }

    private void resetFeedbackAndCashback() {
        questions.clear();
        nextQuestionNo = 1;
        cdKeys.clear();
        usedCdKeys.clear();
        cashback.clear();
        cdKeys.put("NY2017A0001", "8.88");
        cdKeys.put("NY2017A0002", "18.88");
        cdKeys.put("NY2017B0001", "88.00");
    }

    /** Without QUES: the problem types (GRP/QUES). With QUES: that type's titles (GRP/QUES_HEAD). */
    private Reply questionTypes(Request r) {
        if (sessionUser(r) == null) return notLoggedIn();
        List<Map<String, String>> rows = new ArrayList<>();
        if (!r.has("QUES")) {
            for (String type : QUESTION_TYPES.keySet()) rows.add(Collections.singletonMap("QUES", type));
            return Reply.ok("查询成功").list("GRP", rows);
        }
        List<String> heads = QUESTION_TYPES.get(r.get("QUES"));
        if (heads == null) return Reply.fail("002007", "问题类型不存在");
        for (String head : heads) rows.add(Collections.singletonMap("QUES_HEAD", head));
        return Reply.ok("查询成功").list("GRP", rows);
    }

    /** Without QUES_ID: the user's questions, newest first. With QUES_ID: that question's detail. */
    private Reply userQuestions(Request r) {
        User u = sessionUser(r);
        if (u == null) return notLoggedIn();
        if (r.has("QUES_ID")) {
            Question q = questions.get(r.get("QUES_ID"));
            if (q == null || !q.phone.equals(u.phone)) return Reply.fail("002017", "问题不存在");
            return Reply.ok("查询成功").put("QUES_ID", q.id).put("QUES_TYPE", q.type).put("QUES_HEAD", q.head)
                    .put("OCCU_TIME", q.occuTime).put("QUES_DESC", q.desc).put("QUES_SOLV", q.solution)
                    .put("STATUS", q.status);
        }
        List<Map<String, String>> rows = new ArrayList<>();
        for (Question q : questions.values()) {
            if (!q.phone.equals(u.phone)) continue;
            Map<String, String> row = new LinkedHashMap<>();
            row.put("QUES_ID", q.id);
            row.put("QUES_TYPE", q.type);
            row.put("QUES_HEAD", q.head);
            row.put("SUB_TIME", q.subTime);
            row.put("STATUS", q.status);
            rows.add(0, row);
        }
        if (rows.isEmpty()) return Reply.fail("09999", "暂无问题记录");
        return Reply.ok("查询成功").list("GRP", rows);
    }

    /**
     * A new question (no QUES_ID); a re-opened solved question (QUES_ID and STATUS); or a waiting
     * question's new type, title, time and description (QUES_ID without STATUS).
     */
    private Reply saveQuestion(Request r) {
        User u = sessionUser(r);
        if (u == null) return notLoggedIn();
        Question q;
        if (r.has("QUES_ID")) {
            q = questions.get(r.get("QUES_ID"));
            if (q == null || !q.phone.equals(u.phone)) return Reply.fail("002017", "问题不存在");
            if (r.has("STATUS")) {
                if (!"0".equals(q.status)) return Reply.fail("002018", "问题尚未处理，无需激活");
                q.status = "1";
                return Reply.ok("激活成功").put("QUES_ID", q.id);
            }
            if (!"1".equals(q.status)) return Reply.fail("002018", "问题已处理，不能修改");
        } else {
            q = null;
        }
        List<String> heads = QUESTION_TYPES.get(r.get("QUES_TYPE"));
        if (heads == null || !heads.contains(r.get("QUES_HEAD"))) return Reply.fail("002007", "请选择问题");
        String occu = r.get("OCCU_TIME");
        if (!validPastTime(occu)) return Reply.fail("002007", "问题发生时间有误");
        if (r.get("QUES_DESC").isEmpty()) return Reply.fail("002007", "请填写问题描述");
        if (q == null) {
            q = new Question();
            q.id = String.valueOf(nextQuestionNo++);
            q.phone = u.phone;
            q.subTime = new java.text.SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date());
            questions.put(q.id, q);
        }
        q.type = r.get("QUES_TYPE");
        q.head = r.get("QUES_HEAD");
        q.occuTime = occu;
        q.desc = r.get("QUES_DESC");
        return Reply.ok("提交成功").put("QUES_ID", q.id);
    }

    private static boolean validPastTime(String t) {
        if (!t.matches("\\d{14}")) return false;
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyyMMddHHmmss");
        f.setLenient(false);
        try {
            return !f.parse(t).after(new java.util.Date());
        } catch (java.text.ParseException e) {
            return false;
        }
    }

    /** The service desk's answer: the question is solved (STATUS "0") with this solution. */
    public synchronized void answerQuestion(String quesId, String solution) {
        Question q = questions.get(quesId);
        q.solution = solution;
        q.status = "0";
    }

    public synchronized List<Question> questions() {
        return new ArrayList<>(questions.values());
    }

    /** Credits a cash-back code's value to the user once. */
    private Reply useCdKey(Request r) {
        User u = sessionUser(r);
        if (u == null) return notLoggedIn();
        String key = r.get("CDKEY").toUpperCase();
        String yuan = cdKeys.get(key);
        if (yuan == null) return Reply.fail("002019", "兑换码无效，请核对后重新输入");
        if (usedCdKeys.containsKey(key)) return Reply.fail("002020", "该兑换码已使用");
        usedCdKeys.put(key, u.phone);
        long fen = Math.round(Double.parseDouble(yuan) * 100);
        cashback.merge(u.phone, fen, Long::sum);
        u.clearAmt = u.clearAmt.add(new BigDecimal(yuan));
        return Reply.ok("兑换成功，返现" + yuan + "元已计入账户余额");
    }

    /** Cash-back credited to the phone so far, in fen. */
    public synchronized long cashback(String phone) {
        return cashback.getOrDefault(phone, 0L);
    }


    // ----------------------------------------------------------------------------------------
    // Verification: real name, store (merchant) identity, same-name credit cards
    // (getUserCertificationInf, getUserCertificationInf2, seniorCertification, getUserInf,
    // getPopupMSG, queryCreditCardAuthInfo, checkIsCreditCard, checkCreditCardAuthInfo,
    // findCreditCardAuth).
    //
    // The real-name status is User.usrStatus. A store certification is kept per user, status
    // "0" none, "1" under review, "2" approved, "3" refused (HIGH_STATUS in 800003). The limit
    // level (LIMIT_STATUS) follows: 3 merchant (store approved), 2 real name (usrStatus 2), else
    // 1 trial. Codes: 002007 a field missing or malformed, 002023 store data already approved or
    // under review, 002024 not a credit card, 002025 card already verified or under review,
    // 002026 the name on record is needed first (real name not approved), 002027 the card the
    // reader read is not the card photographed.

    /** A store certification as submitted. */
    public static final class Merchant {
        public String merName = "";
        public String address = "";
        public String businessNo = "";
        public String taxNo = "";
        /** Sizes in bytes of the decoded photos (licence, tax, store); 0 when none was sent. */
        public int businessPhoto, taxPhoto, realPhoto;
        public String status = "0";
        public String comment = "";
        public String mercId = "";
    }

    /**
     * A card verification (same-name credit card, or a debit card by photo and a small payment).
     * AUTH_STATUS "01" under review, "02" refused, "03" passed.
     */
    public static final class CreditAuth {
        public String cardNo;
        public String cardType;
        public String mobile;
        public String expiry;
        public int imageBytes;
        public String money = "";
        public String orderNo = "";
        public String status = "01";
        public String result = "";
        public String date;
    }

    private static final String[][] LIMITS = {
            {"5000.00", "20000.00", "20000.00"},   // 1 trial
            {"20000.00", "100000.00", "100000.00"}, // 2 real name
            {"50000.00", "500000.00", "500000.00"}, // 3 merchant
    };

    private final Map<String, Merchant> merchants = new HashMap<>();
    private final Map<String, List<CreditAuth>> creditAuths = new HashMap<>();
    private final Map<String, List<CreditAuth>> bankAuths = new HashMap<>();
    private int nextMercNo;

    private void registerVerification() {
        register("getUserCertificationInf", this::realNameInfo);
        register("getUserCertificationInf2", this::merchantCertInfo);
        register("seniorCertification", this::seniorCertification);
        register("getUserInf", this::merchantInfo);
        register("getPopupMSG", this::popupMessage);
        register("queryCreditCardAuthInfo", this::creditAuthList);
        register("checkIsCreditCard", this::checkIsCreditCard);
        register("checkCreditCardAuthInfo", this::submitCreditAuth);
        register("findCreditCardAuth", this::findCreditAuth);
        register("queryBankCardAuthInfo", this::bankAuthList);
        register("insertBankCardAuthInfo", this::submitBankAuth);
    }

    private void resetVerification() {
        merchants.clear();
        creditAuths.clear();
        bankAuths.clear();
        nextMercNo = 1;
    }

    public synchronized Merchant merchant(String phone) {
        return merchants.get(phone);
    }

    public synchronized List<CreditAuth> creditAuths(String phone) {
        return new ArrayList<>(creditAuths.getOrDefault(phone, Collections.emptyList()));
    }

    /** The platform's review of a store certification: approved ("2") or refused ("3") with a reason. */
    public synchronized void reviewMerchant(String phone, boolean approve, String comment) {
        Merchant m = merchants.get(phone);
        m.status = approve ? "2" : "3";
        m.comment = comment;
        if (approve) m.mercId = String.format("8%014d", nextMercNo++);
    }

    public synchronized List<CreditAuth> bankAuths(String phone) {
        return new ArrayList<>(bankAuths.getOrDefault(phone, Collections.emptyList()));
    }

    /** The platform's review of a debit-card verification. */
    public synchronized void reviewBankAuth(String phone, String cardNo, boolean pass, String result) {
        for (CreditAuth a : bankAuths.getOrDefault(phone, Collections.emptyList())) {
            if (a.cardNo.equals(cardNo)) {
                a.status = pass ? "03" : "02";
                a.result = result;
            }
        }
    }

    /** A debit card whose verification passed before (as submitBankAuth and a passing review leave it). */
    public synchronized void verifiedBankCard(String phone, String cardNo) {
        CreditAuth a = new CreditAuth();
        a.cardNo = cardNo;
        a.status = "03";
        a.date = today();
        bankAuths.computeIfAbsent(phone, k -> new ArrayList<>()).add(a);
    }

    /** The platform's review of a credit-card verification. */
    public synchronized void reviewCreditAuth(String phone, String cardNo, boolean pass, String result) {
        for (CreditAuth a : creditAuths.getOrDefault(phone, Collections.emptyList())) {
            if (a.cardNo.equals(cardNo)) {
                a.status = pass ? "03" : "02";
                a.result = result;
            }
        }
    }

    private String merchantStatus(User u) {
        Merchant m = merchants.get(u.phone);
        return m == null ? "0" : m.status;
    }

    private int limitLevel(User u) {
        if ("2".equals(merchantStatus(u))) return 3;
        return "2".equals(u.usrStatus) ? 2 : 1;
    }

    private static String statusText(String s) {
        switch (s) {
            case "1": return "审核中";
            case "2": return "审核通过";
            case "3": return "审核未通过";
            default: return "未认证";
        }
    }

    private Reply withLimits(Reply reply, User u) {
        int level = limitLevel(u);
        String[] l = LIMITS[level - 1];
        return reply.put("LIMIT_STATUS", level).put("SINGLE_MAX", l[0]).put("DAYLIMIT", l[1]).put("DAY", l[2]);
    }

    /** getUserCertificationInf: the real-name verification details. */
    private Reply realNameInfo(Request r) {
        User u = sessionUser(r);
        if (u == null) return notLoggedIn();
        String text = statusText(u.usrStatus);
        return withLimits(Reply.ok("查询成功").put("CUST_ID", u.custId), u)
                .put("USR_STATUS", text)
                .put("CUST_REG_STATUS", "3".equals(u.usrStatus) ? "身份资料与照片不符" : text);
    }

    /** getUserCertificationInf2: the store certification details. */
    private Reply merchantCertInfo(Request r) {
        User u = sessionUser(r);
        if (u == null) return notLoggedIn();
        Merchant m = merchants.get(u.phone);
        return withLimits(Reply.ok("查询成功").put("CUST_ID", u.custId), u)
                .put("USR_STATUS", statusText(m == null ? "0" : m.status))
                .put("COMMENT2", m == null ? "" : m.comment);
    }

    /** seniorCertification: submit the store data and photos (Base64); it goes to review. */
    private Reply seniorCertification(Request r) {
        User u = sessionUser(r);
        if (u == null) return notLoggedIn();
        if (!"2".equals(u.usrStatus)) return Reply.fail("002026", "请实名认证通过后再进行商户认证");
        Merchant old = merchants.get(u.phone);
        if (old != null && ("1".equals(old.status) || "2".equals(old.status))) {
            return Reply.fail("002023", "1".equals(old.status) ? "商户认证资料正在审核中" : "商户认证已通过");
        }
        if (!r.has("MER_NAME")) return Reply.fail("002007", "请输入商户名称");
        if (!r.has("BUSINESS_ADDR")) return Reply.fail("002007", "请输入营业执照注册地址");
        if (!r.get("BUSINESS_NO").matches("[0-9A-Za-z]{15}|[0-9A-Za-z]{18}")) {
            return Reply.fail("002007", "营业执照注册号格式不正确");
        }
        if (r.has("TAX_NO") && !r.get("TAX_NO").matches("[0-9A-Za-z]{15,20}")) {
            return Reply.fail("002007", "税务登记证号格式不正确");
        }
        int licence = photoBytes(r.get("BUSINESS_PHOTO"));
        if (licence == 0) return Reply.fail("002007", "请上传营业执照照片");
        Merchant m = new Merchant();
        m.merName = r.get("MER_NAME");
        m.address = r.get("BUSINESS_ADDR");
        m.businessNo = r.get("BUSINESS_NO").toUpperCase();
        m.taxNo = r.get("TAX_NO").toUpperCase();
        m.businessPhoto = licence;
        m.taxPhoto = photoBytes(r.get("TAX_PHOTO"));
        m.realPhoto = photoBytes(r.get("REAL_PHOTO"));
        m.status = "1";
        merchants.put(u.phone, m);
        return Reply.ok("资料已提交，等待审核");
    }

    /** Size of a Base64 photo once decoded; 0 when absent or not Base64. */
    private static int photoBytes(String b64) {
        if (b64.isEmpty()) return 0;
        try {
            return java.util.Base64.getMimeDecoder().decode(b64).length;
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    /** getUserInf: the merchant's data for the store information screen. */
    private Reply merchantInfo(Request r) {
        User u = sessionUser(r);
        if (u == null) return notLoggedIn();
        Merchant m = merchants.get(u.phone);
        boolean approved = m != null && "2".equals(m.status);
        BankCard card = bankCards.get(u.phone);
        Card first = u.cards.isEmpty() ? null : u.cards.get(0);
        return Reply.ok("查询成功")
                .put("CUST_ID", u.custId)
                .put("CUST_LOGIN", u.phone)
                .put("CUST_NAME", u.name)
                .put("CUST_CRED_NO", u.idNo)
                .put("MER_NAME", approved ? m.merName : "")
                .put("MERCID", approved ? m.mercId : "")
                .put("BUSINESS_ADDR", approved ? m.address : "")
                .put("BUSINESS_NO", approved ? m.businessNo : "")
                .put("TAX_NO", approved ? m.taxNo : "")
                .put("ACCOUNT_NAME", u.name)
                .put("BANK_NAME", card != null ? card.bankName : first != null ? first.bankName : "")
                .put("CARD_NO", card != null ? card.cardNo : first != null ? first.cardNo : "")
                // the user's own data: "2" while a change (800004) is under review, "3" none
                .put("AUDISTATUS", "1".equals(u.usrStatus) ? "2" : "3")
                .put("LIMIT_STATUS", limitLevel(u));
    }

    /** getPopupMSG: the tip shown before a submission, by MSGTYPE. */
    private Reply popupMessage(Request r) {
        if (sessionUser(r) == null) return notLoggedIn();
        if ("name_auth".equals(r.get("MSGTYPE"))) {
            return Reply.ok("请确认身份证照片清晰完整，姓名、身份证号与注册信息一致，提交后将在1个工作日内完成审核");
        }
        return Reply.fail("002007", "消息类型不存在");
    }

    private static String today() {
        return new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
    }

    private static String authStatusText(String s) {
        return "03".equals(s) ? "认证通过" : "02".equals(s) ? "认证失败" : "审核中";
    }

    /**
     * queryCreditCardAuthInfo: the user's verifications (or the one of BANKCARDCODE) as GRP rows;
     * LIMIT_COUNT "1" once the user has the most cards allowed (3).
     */
    private Reply creditAuthList(Request r) {
        User u = sessionUser(r);
        if (u == null) return notLoggedIn();
        List<CreditAuth> all = creditAuths.getOrDefault(u.phone, Collections.emptyList());
        String card = r.get("BANKCARDCODE").replace(" ", "");
        List<Map<String, String>> rows = new ArrayList<>();
        for (CreditAuth a : all) {
            if (!card.isEmpty() && !a.cardNo.equals(card)) continue;
            Map<String, String> row = new LinkedHashMap<>();
            row.put("CUST_ID", u.custId);
            row.put("CUST_NAME", u.name);
            row.put("CUST_LOGIN", u.phone);
            row.put("BANKCARD_TYPE_TEXT", "信用卡");
            row.put("BANKCARD_CODE", a.cardNo);
            row.put("AUTH_DATE_TEXT", a.date);
            row.put("AUTH_RESULT_TEXT", a.result);
            row.put("AUTH_STATUS_TEXT", authStatusText(a.status));
            row.put("AUTH_STATUS", a.status);
            rows.add(row);
        }
        if (!card.isEmpty() && rows.isEmpty()) return Reply.fail("002017", "认证记录不存在");
        return Reply.ok("查询成功").put("LIMIT_COUNT", all.size() >= 3 ? "1" : "0").list("GRP", rows);
    }

    /** A credit card by the rule the platform's BIN table follows here: 16 digits starting 4 or 5, or 62 with 16 digits and a 6th digit 5-9. */
    static boolean isCreditCard(String cardNo) {
        if (!cardNo.matches("\\d{16}")) return false;
        return cardNo.startsWith("4") || cardNo.startsWith("5") || (cardNo.startsWith("62") && cardNo.charAt(5) >= '5');
    }

    /** checkIsCreditCard: IS_CREDIT_CARD "1" or "0" for BALANCE_CARD_NO. */
    private Reply checkIsCreditCard(Request r) {
        if (sessionUser(r) == null) return notLoggedIn();
        String card = r.get("BALANCE_CARD_NO").replace(" ", "");
        if (!card.matches("\\d{12,19}")) return Reply.fail("002007", "请输入正确的卡号").put("ERRORMSG", "请输入正确的卡号");
        boolean credit = isCreditCard(card);
        return Reply.ok("查询成功").put("IS_CREDIT_CARD", credit ? "1" : "0")
                .put("ERRORMSG", credit ? "" : "该卡不是信用卡，请使用本人信用卡认证");
    }

    /**
     * checkCreditCardAuthInfo: submit a credit card with its photo (AUTHIMG), the card's phone and
     * the SMS code sent to it (800000 with CARD_MOBILE), and the expiry (CRDEND) the swipe read:
     * YYMM, or YYMMDD as a chip card's tag 5F24 gives it. A refused card may be submitted again.
     */
    private Reply submitCreditAuth(Request r) {
        User u = sessionUser(r);
        if (u == null) return notLoggedIn();
        if (!"2".equals(u.usrStatus)) return Reply.fail("002026", "请先完成实名认证");
        String card = r.get("BANKCARDCODE").replace(" ", "");
        if (!isCreditCard(card)) return Reply.fail("002024", "该卡不是信用卡，请使用本人信用卡认证");
        String mobile = r.get("CARD_MOBILE");
        if (!isMobile(mobile)) return Reply.fail("002007", "请输入正确的预留手机号");
        if (r.has("CRDEND") && !r.get("CRDEND").matches("\\d{4}(\\d{2})?")) return Reply.fail("002007", "信用卡有效期格式不正确");
        int img = photoBytes(r.get("AUTHIMG"));
        if (img == 0) return Reply.fail("002007", "请拍摄信用卡照片");
        List<CreditAuth> list = creditAuths.computeIfAbsent(u.phone, k -> new ArrayList<>());
        CreditAuth found = null;
        for (CreditAuth a : list) if (a.cardNo.equals(card)) found = a;
        if (found != null && !"02".equals(found.status)) return Reply.fail("002025", "该卡已提交认证");
        if (found == null && list.size() >= 3) return Reply.fail("002025", "认证信用卡数量已达上限");
        // A code typed for the card's phone must be right; without one (the registered phone, or a
        // code that never arrived) the verification goes to review as it is.
        if (r.has("VERIFYNUM")) {
            Reply bad = useSmsCode(mobile, r.get("VERIFYNUM"));
            if (bad != null) return bad;
        }
        CreditAuth a = found != null ? found : new CreditAuth();
        a.cardNo = card;
        a.cardType = r.get("BANKCARDTYPE");
        a.mobile = mobile;
        a.expiry = r.get("CRDEND");
        a.imageBytes = img;
        a.status = "01";
        a.result = "";
        a.date = today();
        if (found == null) list.add(a);
        return Reply.ok("认证资料已提交，请等待审核");
    }

    /** queryBankCardAuthInfo: the user's debit-card verifications (or the one of BANKCARDCODE); no GRP when none. */
    private Reply bankAuthList(Request r) {
        User u = sessionUser(r);
        if (u == null) return notLoggedIn();
        String card = r.get("BANKCARDCODE").replace(" ", "");
        List<Map<String, String>> rows = new ArrayList<>();
        for (CreditAuth a : bankAuths.getOrDefault(u.phone, Collections.emptyList())) {
            if (!card.isEmpty() && !a.cardNo.equals(card)) continue;
            Map<String, String> row = new LinkedHashMap<>();
            row.put("AUTH_STATUS", a.status);
            row.put("CUST_ID", u.custId);
            row.put("CUST_NAME", u.name);
            row.put("CUST_LOGIN", u.phone);
            row.put("BANKCARD_TYPE_TEXT", isCreditCard(a.cardNo) ? "信用卡" : "借记卡");
            row.put("BANKCARD_CODE", a.cardNo);
            row.put("AUTH_DATE_TEXT", a.date);
            row.put("AUTH_RESULT_TEXT", a.result);
            row.put("AUTH_STATUS_TEXT", authStatusText(a.status));
            rows.add(row);
        }
        return Reply.ok("查询成功").list("GRP", rows);
    }

    /**
     * insertBankCardAuthInfo: a debit card by its photo (AUTHIMG), with the small payment that
     * proves it (MONEY, PRDORDNO) unless MONEY is 0. When the card was also read by the reader
     * (READ_CARD_NO other than the "no card read" FFFF...), it must be the card photographed.
     */
    private Reply submitBankAuth(Request r) {
        User u = sessionUser(r);
        if (u == null) return notLoggedIn();
        String card = r.get("BANKCARDCODE").replace(" ", "");
        if (!card.matches("\\d{12,19}")) return Reply.fail("002007", "请输入正确的银行卡号");
        String read = r.get("READ_CARD_NO").replace(" ", "");
        if (!read.isEmpty() && !read.matches("F+") && !read.equals(card)) {
            return Reply.fail("002027", "刷卡卡号与拍照卡号不一致");
        }
        int img = photoBytes(r.get("AUTHIMG"));
        if (img == 0) return Reply.fail("002007", "请拍摄银行卡照片");
        String money = r.get("MONEY");
        if (!money.matches("\\d+(\\.\\d{1,2})?")) return Reply.fail("002007", "认证金额有误");
        if (Double.parseDouble(money) > 0 && !r.has("PRDORDNO")) return Reply.fail("002007", "缺少认证交易订单号");
        List<CreditAuth> list = bankAuths.computeIfAbsent(u.phone, k -> new ArrayList<>());
        CreditAuth found = null;
        for (CreditAuth a : list) if (a.cardNo.equals(card)) found = a;
        if (found != null && !"02".equals(found.status)) return Reply.fail("002025", "该卡已提交认证");
        CreditAuth a = found != null ? found : new CreditAuth();
        a.cardNo = card;
        a.cardType = r.get("BANKCARDTYPE");
        a.imageBytes = img;
        a.money = money;
        a.orderNo = r.get("PRDORDNO");
        a.status = "01";
        a.result = "";
        a.date = today();
        if (found == null) list.add(a);
        return Reply.ok("认证资料已提交，请等待审核");
    }

    /** findCreditCardAuth: 000000 when the customer CUST_ID has a passed verification, else 002017. */
    private Reply findCreditAuth(Request r) {
        User u = sessionUser(r);
        if (u == null) return notLoggedIn();
        if (!u.custId.equals(r.get("CUST_ID"))) return Reply.fail("002007", "客户编号错误");
        for (CreditAuth a : creditAuths.getOrDefault(u.phone, Collections.emptyList())) {
            if ("03".equals(a.status)) return Reply.ok("已认证");
        }
        return Reply.fail("002017", "尚未完成同名信用卡认证");
    }

    // ----------------------------------------------------------------------------------------
    // Withdrawal cards (800025 list, 800024 unbind): the settlement cards a user withdraws to.
    // (Another piece of work may add the same endpoints for the bank-card screens.)

    /** A settlement card of a user. */
    public static final class Card {
        public String cardNo;
        public String bankName;
        public String bankCode;
        public String accountName;
        public String branchName = "";
        /** 0 debit card, 1 credit card. */
        public String cardType = "0";
    }

    public synchronized Card addCard(String phone, String cardNo, String bankName, String bankCode) {
        User u = users.get(phone);
        Card c = new Card();
        c.cardNo = cardNo;
        c.bankName = bankName;
        c.bankCode = bankCode;
        c.accountName = u.name;
        c.branchName = bankName + "营业部";
        u.cards.add(c);
        return c;
    }

    /** 800025: the user's cards, with the withdrawal terms. */
    Reply cardList(Request r) {
        User u = sessionUser(r);
        if (u == null) return notLoggedIn();
        if (u.cards.isEmpty()) return Reply.fail("02008", "您还没有绑定银行卡，请先添加银行卡");
        List<Map<String, String>> rows = new ArrayList<>();
        for (Card c : u.cards) {
            Map<String, String> row = new LinkedHashMap<>();
            row.put("CANO", maskCard(c.cardNo));
            row.put("BANKCARDNO", c.cardNo);
            row.put("BANKNAME", c.bankName);
            row.put("BANKCODE", c.bankCode);
            row.put("ACCOUNT_NAME", c.accountName);
            row.put("BANKNOTYPE", c.cardType);
            row.put("BRANCHNAME", c.branchName);
            row.put("PROVINCE", PROVINCES.getOrDefault(u.province, ""));
            row.put("CITY", cities(u.province).getOrDefault(u.city, ""));
            row.put("PROVINCEID", u.province);
            row.put("CITYID", u.city);
            row.put("LINENUMBER", "");
            rows.add(row);
        }
        return Reply.ok("查询成功")
                .put("TIMEPAYTYPE", "T+0")
                .put("CASON", WITHDRAW_ON)
                .put("CASOFF", WITHDRAW_OFF)
                .put("PAYMENT_APP_TYPE_MSG", "单笔提现收取" + WITHDRAW_FIXED_FEE + "元手续费，未结算资金另收" + T0_RATE_TEXT + "垫资费")
                .put("AUTHSTAT", u.cardAuthed ? "1" : "0")
                .list("GRP", rows);
    }

    /** 800024: unbind one of the user's cards. */
    Reply unbindCard(Request r) {
        User u = sessionUser(r);
        if (u == null) return notLoggedIn();
        for (java.util.Iterator<Card> it = u.cards.iterator(); it.hasNext();) {
            if (it.next().cardNo.equals(r.get("BANKCARDNO"))) {
                it.remove();
                return Reply.ok("解绑成功");
            }
        }
        return Reply.fail("002007", "银行卡不存在");
    }

    static String maskCard(String no) {
        if (no.length() <= 8) return no;
        StringBuilder sb = new StringBuilder(no.substring(0, 4));
        for (int i = 4; i < no.length() - 4; i++) sb.append('*');
        return sb.append(no.substring(no.length() - 4)).toString();
    }

    // ----------------------------------------------------------------------------------------
    // Balance, withdrawal, orders and review cases ("调单")
    //
    // A user's balance is in two parts: settled (CLEARAMT, T+1) and not yet settled
    // (NOCLEARAMT, T+0) funds. A withdrawal takes settled funds first. Its fee is a fixed
    // WITHDRAW_FIXED_FEE plus T0_RATE of the part taken from unsettled funds. Without card
    // authentication one withdrawal may be at most u.withdrawLimit (reply FILED=limit).
    // An open review case on one of the user's cards stops withdrawals: 02038 while the
    // material is not submitted (or was refused), 02037 while it is under review.
    //
    // Order types (PRDORDTYPE in the 800017 list): 1 card payment, 3 withdrawal, 4 credit card
    // repayment, 5 game recharge, 6 phone recharge, 7 e-coupon, 8 QR-code payment.

    static final String WITHDRAW_FIXED_FEE = "2.00";
    static final BigDecimal T0_RATE = new BigDecimal("0.005");
    static final String T0_RATE_TEXT = "0.5%";
    static final String WITHDRAW_ON = "00:00";
    static final String WITHDRAW_OFF = "23:59";

    /** One order of a user. Fields not used by its type stay "". */
    public static final class Order {
        public String ordNo;
        public String type;
        public String typeName;
        public String status;
        public BigDecimal amount;
        public BigDecimal fee = BigDecimal.ZERO;
        public String date;
        public String bankName = "";
        public String cardNo = "";
        public String paymentNo = "";
        public String toCardNo = "";
        public String cdKey = "";
        public String payType = "";
        public String failReason = "";
        /** PNG of the cardholder's signature (card payments), or null. */
        public byte[] signature;
    }

    /** A review case on a card: 0 material not submitted, 1 under review, 2 passed, 3 refused. */
    public static final class Bill {
        public String cardNo;
        public String status = "0";
        public String created;
        public String submitted = "";
        public String cause;
        public Map<String, String> material = new LinkedHashMap<>();
    }

    private int nextOrdNo;

    static String money(BigDecimal v) {
        return v.setScale(2, java.math.RoundingMode.HALF_UP).toPlainString();
    }

    static String now(String pattern) {
        return new java.text.SimpleDateFormat(pattern).format(new java.util.Date());
    }

    public synchronized Order addOrder(String phone, String type, String typeName, String amount, String status) {
        Order o = new Order();
        o.ordNo = "P" + now("yyyyMMdd") + String.format("%06d", nextOrdNo++);
        o.type = type;
        o.typeName = typeName;
        o.amount = new BigDecimal(amount);
        o.status = status;
        o.date = now("yyyy-MM-dd HH:mm:ss");
        users.get(phone).orders.add(0, o);
        return o;
    }

    public synchronized Bill addBill(String phone, String cardNo, String status, String cause) {
        Bill b = new Bill();
        b.cardNo = cardNo;
        b.status = status;
        b.cause = cause;
        b.created = now("yyyyMMddHHmmss");
        users.get(phone).bills.add(b);
        return b;
    }

    private void seedAccount(User u) {
        u.clearAmt = new BigDecimal("1000.00");
        u.noClearAmt = new BigDecimal("500.00");
        users.put(u.phone, u);
        addCard(u.phone, "6222020200112233445", "中国工商银行", "102");
        Order pay = addOrder(u.phone, "1", "消费", "1500.00", "支付成功");
        pay.cardNo = "6225880155556666";
        pay.bankName = "招商银行";
        pay.payType = "刷卡支付";
        pay.signature = signaturePng(u.name);
        Order repay = addOrder(u.phone, "4", "信用卡还款", "300.00", "交易成功");
        repay.toCardNo = "6225880155556666";
        repay.cardNo = "6222020200112233445";
        repay.fee = new BigDecimal("2.00");
        Order game = addOrder(u.phone, "5", "游戏充值", "50.00", "交易成功");
        game.paymentNo = "player001";
        Order phone = addOrder(u.phone, "6", "手机充值", "100.00", "交易成功");
        phone.paymentNo = "13900001111";
        Order coupon = addOrder(u.phone, "7", "电子券充值", "20.00", "交易成功");
        coupon.cdKey = "EC" + String.format("%010d", random.nextInt(1000000000));
        addOrder(u.phone, "8", "扫码支付", "88.00", "支付成功");
    }

    /** A small picture of a signed name, as the signing pad uploads it. */
    static byte[] signaturePng(String name) {
        try {
            java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(160, 60, java.awt.image.BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D g = img.createGraphics();
            g.setColor(java.awt.Color.WHITE);
            g.fillRect(0, 0, 160, 60);
            g.setColor(java.awt.Color.BLACK);
            int h = Math.abs(name.hashCode());
            for (int x = 10; x < 150; x += 4) g.drawLine(x, 30 + (h >> (x % 16)) % 15, x + 4, 30 + (h >> ((x + 4) % 16)) % 15);
            g.dispose();
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            javax.imageio.ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The signature picture of an order (its number), or null; served at /RMobPay/sign/<no>.png. */
    public synchronized byte[] signature(String ordNo) {
        for (User u : users.values()) {
            for (Order o : u.orders) {
                if (o.ordNo.equals(ordNo)) return o.signature;
            }
        }
        return null;
    }

    /** 800013: the balance. */
    Reply balance(Request r) {
        User u = sessionUser(r);
        if (u == null) return notLoggedIn();
        BigDecimal total = u.clearAmt.add(u.noClearAmt);
        return Reply.ok("查询成功")
                .put("BALANCE", money(total))
                .put("CASH", money(total))
                .put("CLEARAMT", money(u.clearAmt))
                .put("NOCLEARAMT", money(u.noClearAmt))
                .put("T0_AMT", money(u.noClearAmt))
                .put("T1_AMT", money(u.clearAmt));
    }

    /** isSamePassword: 000000 when the pay password typed is still the initial one (the login password). */
    Reply samePassword(Request r) {
        User u = sessionUser(r);
        if (u == null) return notLoggedIn();
        if (r.get("PAYPWD").equalsIgnoreCase(u.loginPwdMd5)) return Reply.ok("支付密码与登录密码相同");
        return Reply.fail("002013", "支付密码与登录密码不同");
    }

    /** The amount typed, or null when it is not a positive amount with at most two decimals. */
    private static BigDecimal amount(String s) {
        if (!s.matches("[0-9]+(\\.[0-9]{1,2})?")) return null;
        BigDecimal v = new BigDecimal(s);
        return v.signum() > 0 ? v : null;
    }

    /** 800039: the fee of a withdrawal of txAmt and how it splits into settled and unsettled funds. */
    Reply withdrawFee(Request r) {
        User u = sessionUser(r);
        if (u == null) return notLoggedIn();
        BigDecimal amt = amount(r.get("txAmt"));
        if (amt == null) return Reply.fail("002007", "请输入有效金额");
        BigDecimal clear = amt.min(u.clearAmt);
        BigDecimal noClear = amt.subtract(clear);
        BigDecimal t0Fee = noClear.multiply(T0_RATE);
        return Reply.ok("计算成功")
                .put("LOANFEE", money(t0Fee.add(new BigDecimal(WITHDRAW_FIXED_FEE))))
                .put("TFEE", WITHDRAW_FIXED_FEE)
                .put("CLEARAMT", money(clear))
                .put("NOCLEARAMT", money(noClear));
    }

    /** 800015 (PRdORDTYPE 3): withdraw TXAMT to the card BANKPAYACNO. */
    Reply withdraw(Request r) {
        User u = sessionUser(r);
        if (u == null) return notLoggedIn();
        if (!"3".equals(r.get("PRdORDTYPE"))) return Reply.fail("002007", "交易类型错误");
        if (!r.get("PAYPWD").equalsIgnoreCase(u.payPwdMd5)) return Reply.fail("002004", "支付密码错误");
        BigDecimal amt = amount(r.get("TXAMT"));
        if (amt == null) return Reply.fail("002007", "请输入有效金额");
        Card card = null;
        for (Card c : u.cards) {
            if (c.cardNo.equals(r.get("BANKPAYACNO"))) card = c;
        }
        if (card == null) return Reply.fail("002007", "请选择提现银行卡");
        for (Bill b : u.bills) {
            if ("1".equals(b.status)) return Reply.fail("02037", "您的卡" + maskCard(b.cardNo) + "调单材料正在审核中，审核通过后方可提现");
        }
        for (Bill b : u.bills) {
            if ("0".equals(b.status) || "3".equals(b.status)) {
                return Reply.fail("02038", "您的卡" + maskCard(b.cardNo) + "的交易需要提交调单材料，提交并审核通过后方可提现");
            }
        }
        if (!u.cardAuthed && amt.compareTo(u.withdrawLimit) > 0) {
            return Reply.fail("002022", "未认证用户单笔提现不能超过" + money(u.withdrawLimit) + "元，请先进行银行卡认证")
                    .put("FILED", "limit");
        }
        if (amt.compareTo(u.clearAmt.add(u.noClearAmt)) > 0) return Reply.fail("002021", "可用余额不足");
        BigDecimal clear = amt.min(u.clearAmt);
        BigDecimal noClear = amt.subtract(clear);
        BigDecimal fee = noClear.multiply(T0_RATE).add(new BigDecimal(WITHDRAW_FIXED_FEE));
        if (fee.compareTo(amt) >= 0) return Reply.fail("002007", "提现金额不足以支付手续费");
        u.clearAmt = u.clearAmt.subtract(clear);
        u.noClearAmt = u.noClearAmt.subtract(noClear);
        Order o = addOrder(u.phone, "3", "提现", money(amt), "提现成功");
        o.fee = fee.setScale(2, java.math.RoundingMode.HALF_UP);
        o.bankName = card.bankName;
        o.cardNo = card.cardNo;
        return Reply.ok("提现申请已受理，预计" + money(amt.subtract(o.fee)) + "元将转入" + card.bankName + "(" + card.cardNo.substring(card.cardNo.length() - 4) + ")")
                .put("PAYORDNO", o.ordNo)
                .put("FLOR_TIME", o.date)
                .put("TXAMT", money(amt))
                .put("OF_TITL", "提现成功")
                .put("OF_CONT", "")
                .put("FILED", "");
    }

    /** The QR orders' lines in the users' orders take the orders' present status. */
    private void syncQrOrders() {
        String[] names = {"等待付款", "支付成功", "支付失败", "已撤销"};
        for (QrOrder q : qrOrders.values()) q.order.status = names[Integer.parseInt(q.status)];
    }

    /** 800017: the user's orders, newest first. */
    Reply orderList(Request r) {
        User u = sessionUser(r);
        if (u == null) return notLoggedIn();
        syncQrOrders();
        List<Map<String, String>> rows = new ArrayList<>();
        for (Order o : u.orders) {
            Map<String, String> row = new LinkedHashMap<>();
            row.put("PRDORDNO", o.ordNo);
            row.put("PRDORDTYPE", o.type);
            row.put("TRANSORTNAME", o.typeName);
            row.put("ORDAMT", money(o.amount));
            row.put("ORDSTATUSNAME", o.status);
            row.put("ORDERDATE", o.date);
            rows.add(row);
        }
        return Reply.ok(rows.isEmpty() ? "暂无交易记录" : "查询成功").put("TOTALNUM", rows.size()).list("GRP", rows);
    }

    private Order order(User u, Request r, String... types) {
        for (Order o : u.orders) {
            if (o.ordNo.equals(r.get("prdOrdNo")) && Arrays.asList(types).contains(o.type)) return o;
        }
        return null;
    }

    /** 800027: a withdrawal's detail. */
    Reply withdrawDetail(Request r) {
        User u = sessionUser(r);
        if (u == null) return notLoggedIn();
        Order o = order(u, r, "3");
        if (o == null) return Reply.fail("002030", "订单不存在");
        return Reply.ok("查询成功").put("ORDSTATUSNAME", o.status).put("TRANSORTNAME", o.typeName)
                .put("PRDORDNO", o.ordNo).put("CASHAMT", money(o.amount)).put("FEEAMT", money(o.fee))
                .put("BANKNAME", o.bankName).put("BANKNO", o.cardNo).put("ORDERDATE", o.date)
                .put("FAILSMR", o.failReason);
    }

    /** 800029: a card payment's detail, with the URL of the cardholder's signature. */
    Reply paymentDetail(Request r) {
        User u = sessionUser(r);
        if (u == null) return notLoggedIn();
        Order o = order(u, r, "1");
        if (o == null) return Reply.fail("002030", "订单不存在");
        return Reply.ok("查询成功")
                .put("PICURL", o.signature == null ? "" : "http://pay.example/RMobPay/sign/" + o.ordNo + ".png")
                .put("ORDSTATUSNAME", o.status).put("TRANSORTNAME", o.typeName).put("PAYMENTTYPE", o.payType)
                .put("PRDORDNO", o.ordNo).put("ISSNAM", o.bankName).put("ORDAMT", money(o.amount))
                .put("BANKPAYACNO", o.cardNo).put("ORDERDATE", o.date).put("FAILSMR", o.failReason);
    }

    /** TRANSACTIONFLOW_DETAIL: credit card repayment, game or phone recharge. */
    Reply flowDetail(Request r) {
        User u = sessionUser(r);
        if (u == null) return notLoggedIn();
        Order o = order(u, r, "4", "5", "6");
        if (o == null) return Reply.fail("002030", "订单不存在");
        return Reply.ok("查询成功").put("ORDSTATUSNAME", o.status).put("ORDERNAME", o.typeName)
                .put("PAYMENT_NO", o.paymentNo).put("TRANSFEREE_CARD_NO", o.toCardNo).put("TRANSFER_CARD_NO", o.cardNo)
                .put("ORDREALAMT", money(o.amount.subtract(o.fee))).put("ORDFEE", money(o.fee))
                .put("ORDAMT", money(o.amount)).put("ORDERDATE", o.date).put("FAILSMR", o.failReason);
    }

    /** SPECIAL_ORDER_DETAIL (e-coupon) and MOBILEPAY_ORDER_DETAIL (QR code). */
    Reply specialDetail(Request r, String type) {
        User u = sessionUser(r);
        if (u == null) return notLoggedIn();
        syncQrOrders();
        Order o = order(u, r, type);
        if (o == null) return Reply.fail("002030", "订单不存在");
        return Reply.ok("查询成功").put("ORDER_STATUS_NAME", o.status).put("TRANSORTNAME", o.typeName)
                .put("SPECIAL_ORDER_NO", o.ordNo).put("SPECIAL_ORDER_AMOUNT", money(o.amount))
                .put("SPECIAL_ORDER_CDKEY", o.cdKey).put("SPECIAL_ORDER_DATE", o.date);
    }

    /** getexbilllist: the user's review cases. */
    Reply billList(Request r) {
        User u = sessionUser(r);
        if (u == null) return notLoggedIn();
        if (u.bills.isEmpty()) return Reply.fail("09999", "暂无调单记录");
        List<Map<String, String>> rows = new ArrayList<>();
        for (Bill b : u.bills) {
            Map<String, String> row = new LinkedHashMap<>();
            row.put("CREAT_TIME", b.created);
            row.put("STATUS", b.status);
            row.put("CARD_NO", b.cardNo);
            rows.add(row);
        }
        return Reply.ok("查询成功").put("RETURNNAMES", "CREAT_TIME,STATUS,CARD_NO").list("GRP", rows);
    }

    private static Bill bill(User u, String cardNo) {
        for (Bill b : u.bills) {
            if (b.cardNo.equals(cardNo)) return b;
        }
        return null;
    }

    /** getexbillinf: one review case (CARDNO). */
    Reply billInfo(Request r) {
        User u = sessionUser(r);
        if (u == null) return notLoggedIn();
        Bill b = bill(u, r.get("CARDNO"));
        if (b == null) return Reply.fail("002031", "调单记录不存在");
        return Reply.ok("查询成功").put("CUST_ID", u.custId).put("CUST_NAME", u.name).put("CARD_NO", b.cardNo)
                .put("CARBIN", b.cardNo.substring(0, Math.min(6, b.cardNo.length()))).put("STATUS", b.status)
                .put("SUBMIT_TIME", b.submitted).put("BLACKCAUSE", b.cause);
    }

    /** submitexchangbillInfo: the cardholder's material for a case; the case goes under review. */
    Reply billSubmit(Request r) {
        User u = sessionUser(r);
        if (u == null) return notLoggedIn();
        Bill b = bill(u, r.get("CARDNO"));
        if (b == null) return Reply.fail("002031", "调单记录不存在");
        if ("1".equals(b.status) || "2".equals(b.status)) return Reply.fail("002032", "调单材料已提交，请勿重复提交");
        for (String f : new String[] {"CARDHOLDER_NAME", "CARDHOLDER_IDNO", "ID_FRONT", "ID_BACK", "CARD_FRONT"}) {
            if (!r.has(f)) return Reply.fail("002007", "调单材料不完整");
        }
        if (!isIdCard(r.get("CARDHOLDER_IDNO"))) return Reply.fail("002007", "身份证号码格式不正确");
        for (String f : new String[] {"CARDHOLDER_NAME", "CARDHOLDER_IDNO", "ID_FRONT", "ID_BACK", "CARD_FRONT"}) {
            b.material.put(f, r.get(f));
        }
        b.status = "1";
        b.submitted = now("yyyyMMddHHmmss");
        return Reply.ok("调单材料提交成功，请等待审核");
    }

    // ----------------------------------------------------------------------------------------
    // Settlement bank card (800025, 800244, getBankNameForC, citybankcertificat, 800225, 800023)
    //
    // Each user has at most one settlement card. The bank of a card number is found in a BIN
    // table (prefix, bank code, card length). Codes of this block:
    //   002020 no settlement card on file
    //   002021 card number not supported (unknown BIN or wrong length)
    //   002022 account name differs from the user's real name
    //   (and 002005 SMS code, 002007 missing field, 002009 ID number, as above)

    /** A user's settlement card. Fields are public so that tests can read and adjust them. */
    public static final class BankCard {
        public String cardNo;
        public String bankCode;
        public String bankName;
        public String branchName = "";
        public String accountName = "";
        public String reservedPhone = "";
        public String provinceId = "";
        public String cityId = "";
        public String lineNumber = "";
        /** AUTHSTAT text shown with the card. */
        public String authStatus;
        /** Account class: "2" (二类卡) until confirmed, then "1". */
        public String cardClass = "2";
        /** BANKCODE the app sent with the card (800225, 800023). */
        public String sentBankCode;
    }

    /** Bank code -> bank name, in the order of the bank list. */
    private static final Map<String, String> BANKS = new LinkedHashMap<>();
    /** BIN prefix -> {bank code, card length}. */
    private static final Map<String, String[]> BINS = new LinkedHashMap<>();

    static {
        bank("102", "中国工商银行", "622202", "19", "621226", "19");
        bank("103", "中国农业银行", "622848", "19", "622845", "19");
        bank("104", "中国银行", "621661", "19", "621785", "19");
        bank("105", "中国建设银行", "621700", "19", "622700", "19");
        bank("301", "交通银行", "622260", "19");
        bank("308", "招商银行", "622588", "16", "621483", "16");
        bank("309", "兴业银行", "622909", "18");
        bank("403", "中国邮政储蓄银行", "621799", "19");
    }

    private static void bank(String code, String name, String... bins) {
        BANKS.put(code, name);
        for (int i = 0; i < bins.length; i += 2) BINS.put(bins[i], new String[] {code, bins[i + 1]});
    }

    private final Map<String, BankCard> bankCards = new HashMap<>();

    void registerBankCardEndpoints() {
        register("800244", this::bankList);
        register("getBankNameForC", this::bankOfCard);
        register("citybankcertificat", this::checkCardCity);
        register("800225", this::uploadBankCard);
        register("800023", this::changeBankCard);
        registerCardAdd();
    }

    /** The settlement card of the user, or null. */
    public synchronized BankCard bankCard(String phone) {
        return bankCards.get(phone);
    }

    /** Puts a settlement card on file for the user (the card as the platform approved it). */
    public synchronized BankCard putBankCard(String phone, String cardNo, String branch, String reservedPhone) {
        String[] bin = bin(cardNo);
        if (bin == null) throw new IllegalArgumentException("unknown BIN " + cardNo);
        User u = users.get(phone);
        BankCard c = new BankCard();
        c.cardNo = cardNo;
        c.bankCode = bin[0];
        c.bankName = BANKS.get(bin[0]);
        c.branchName = branch;
        c.accountName = u.name;
        c.reservedPhone = reservedPhone;
        c.provinceId = u.province;
        c.cityId = u.city;
        c.authStatus = "已认证";
        bankCards.put(phone, c);
        return c;
    }

    /** {bank code, length} of the BIN that starts the card number, or null. */
    private static String[] bin(String cardNo) {
        for (Map.Entry<String, String[]> e : BINS.entrySet()) {
            if (cardNo.startsWith(e.getKey())) return e.getValue();
        }
        return null;
    }

    /** The card number when it has a known BIN and the length that BIN gives, else null. */
    private static String[] supportedCard(String cardNo) {
        String[] bin = bin(cardNo);
        return bin != null && cardNo.matches("\\d+") && cardNo.length() == Integer.parseInt(bin[1]) ? bin : null;
    }

    /** 800244: the banks a settlement card may belong to, NODE{BANKCODE, BANKNAME}. */
    Reply bankList(Request r) {
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map.Entry<String, String> e : BANKS.entrySet()) {
            Map<String, String> row = new LinkedHashMap<>();
            row.put("BANKCODE", e.getKey());
            row.put("BANKNAME", e.getValue());
            rows.add(row);
        }
        return Reply.ok("查询成功").list("NODE", rows);
    }

    /**
     * getBankNameForC: the issuing bank of BALANCE_CARD_NO. ISSUING_NANK_NEW 1: a supported card;
     * 2: a known bank but the wrong number of digits (CARDLEN, ERRORMSG); 0: unknown (ERRORMSG).
     */
    Reply bankOfCard(Request r) {
        if (sessionUser(r) == null) return notLoggedIn();
        String cardNo = r.get("BALANCE_CARD_NO");
        if (cardNo.isEmpty()) return Reply.fail("002007", "请输入银行卡号");
        String[] bin = bin(cardNo);
        if (bin == null) {
            return Reply.ok("查询成功").put("BALANCE_CARD_NO", cardNo).put("ISSUING_NANK_NEW", "0")
                    .put("ERRORMSG", "暂不支持该银行卡，请查看支持银行");
        }
        Reply reply = Reply.ok("查询成功").put("BALANCE_CARD_NO", cardNo).put("BANKCODE", bin[0])
                .put("BANKNAME", BANKS.get(bin[0])).put("CARDLEN", bin[1]);
        if (supportedCard(cardNo) == null) {
            return reply.put("ISSUING_NANK_NEW", "2")
                    .put("ERRORMSG", BANKS.get(bin[0]) + "卡号应为" + bin[1] + "位，请检查");
        }
        return reply.put("ISSUING_NANK_NEW", "1");
    }

    /**
     * citybankcertificat: whether the bank chosen (FILLCARDNAM) issues BALANCE_CARD_NO, ISSUING_NANK
     * 1 or 0; a province or city name given must be known.
     */
    Reply checkCardCity(Request r) {
        if (sessionUser(r) == null) return notLoggedIn();
        String cardNo = r.get("BALANCE_CARD_NO").replace(" ", "");
        if (cardNo.isEmpty()) return Reply.fail("002007", "请输入银行卡号");
        String province = r.get("PROVINCE");
        String provinceId = null;
        for (Map.Entry<String, String> e : PROVINCES.entrySet()) {
            if (e.getValue().equals(province)) provinceId = e.getKey();
        }
        if (!province.isEmpty() && provinceId == null) return Reply.fail("002007", "开户省份不正确");
        if (provinceId != null && r.has("city") && !CITIES.get(provinceId).containsValue(r.get("city"))) {
            return Reply.fail("002007", "开户城市不正确");
        }
        String[] bin = bin(cardNo);
        boolean same = bin != null && BANKS.get(bin[0]).equals(r.get("FILLCARDNAM"));
        return Reply.ok("校验完成").put("ISSUING_NANK", same ? "1" : "0");
    }

    /** 800025: the user's settlement card, GRP{...}, with AUTHSTAT and CARMSG. */
    Reply queryBankCard(Request r) {
        User u = sessionUser(r);
        if (u == null) return notLoggedIn();
        BankCard c = bankCards.get(u.phone);
        if (c == null) return Reply.fail("002020", "您尚未绑定结算卡");
        Map<String, String> row = new LinkedHashMap<>();
        row.put("BANKCARDNO", c.cardNo);
        row.put("BANKNAME", c.bankName);
        row.put("BANKCODE", c.bankCode);
        row.put("BRANCHNAME", c.branchName);
        row.put("ACCOUNT_NAME", c.accountName);
        row.put("RESERVED_PHONE", c.reservedPhone);
        row.put("PROVINCEID", c.provinceId);
        row.put("CITYID", c.cityId);
        row.put("PROVINCE", PROVINCES.getOrDefault(c.provinceId, ""));
        row.put("CITY", cities(c.provinceId).getOrDefault(c.cityId, ""));
        row.put("LINENUMBER", c.lineNumber);
        return Reply.ok("查询成功")
                .put("AUTHSTAT", c.authStatus)
                .put("IS_BIND_AGE", "0")
                .put("CARMSG", "1".equals(c.cardClass) ? "您的结算卡为一类卡" : "您的结算卡为二类卡")
                .list("GRP", Collections.singletonList(row));
    }

    /**
     * 800225: the card details filled in (BANKCARDNO, PROVINCE and CITY ids, BRANCHNAME, LINENUMBER) go on file
     * for review; the bank is the one the card number's BIN gives.
     */
    Reply uploadBankCard(Request r) {
        User u = sessionUser(r);
        if (u == null) return notLoggedIn();
        String cardNo = r.get("BANKCARDNO").replace(" ", "");
        if (cardNo.isEmpty()) return Reply.fail("002007", "请输入银行卡号");
        String[] bin = supportedCard(cardNo);
        if (bin == null) return Reply.fail("002021", "暂不支持该银行卡");
        String province = r.get("PROVINCE");
        if (!CITIES.containsKey(province) || !CITIES.get(province).containsKey(r.get("CITY"))) {
            return Reply.fail("002007", "请选择开户省份和城市");
        }
        BankCard old = bankCards.get(u.phone);
        BankCard c = new BankCard();
        c.cardNo = cardNo;
        c.bankCode = bin[0];
        c.bankName = BANKS.get(bin[0]);
        c.branchName = r.get("BRANCHNAME");
        c.accountName = u.name;
        c.reservedPhone = old == null ? "" : old.reservedPhone;
        c.provinceId = province;
        c.cityId = r.get("CITY");
        c.lineNumber = r.get("LINENUMBER");
        c.authStatus = "审核中";
        c.sentBankCode = r.get("BANKCODE");
        bankCards.put(u.phone, c);
        return Reply.ok("银行卡信息已提交，请等待审核");
    }

    /**
     * 800023: change the settlement card. With VERIFYNUM: a new card, checked against the SMS code
     * sent to USRMP, the ID number (CUST_CRED_NO) and the real name (ACCOUNT_NAME). Without it:
     * the card on file, unchanged, is confirmed as a class-1 account.
     */
    Reply changeBankCard(Request r) {
        User u = sessionUser(r);
        if (u == null) return notLoggedIn();
        String cardNo = r.get("BANKCARDNO").replace(" ", "");
        if (cardNo.isEmpty()) return Reply.fail("002007", "请输入银行卡号");
        BankCard old = bankCards.get(u.phone);
        if (!r.has("VERIFYNUM")) {
            if (old == null || !old.cardNo.equals(cardNo)) return Reply.fail("002005", "请输入短信验证码");
            old.cardClass = "1";
            return Reply.ok("结算卡已升级为一类卡");
        }
        if (!r.get("CUST_CRED_NO").equalsIgnoreCase(u.idNo)) return Reply.fail("002009", "证件号码与实名信息不符");
        if (r.has("ACCOUNT_NAME") && !r.get("ACCOUNT_NAME").equals(u.name)) {
            return Reply.fail("002022", "开户名须与实名信息一致");
        }
        String[] bin = supportedCard(cardNo);
        if (bin == null) return Reply.fail("002021", "暂不支持该银行卡");
        Reply bad = useSmsCode(u.phone, r.get("VERIFYNUM"));
        if (bad != null) return bad;
        BankCard c = new BankCard();
        c.cardNo = cardNo;
        c.bankCode = bin[0];
        c.bankName = BANKS.get(bin[0]);
        c.branchName = r.get("BRANCHNAME");
        c.accountName = u.name;
        c.reservedPhone = r.get("RESERVED_PHONE");
        c.provinceId = old == null ? u.province : old.provinceId;
        c.cityId = old == null ? u.city : old.cityId;
        c.lineNumber = r.get("LINENUMBER");
        c.authStatus = "已认证";
        c.cardClass = "1";
        c.sentBankCode = r.get("BANKCODE");
        bankCards.put(u.phone, c);
        return Reply.ok("结算卡更换成功");
    }

    // ----------------------------------------------------------------------------------------
    // Adding a settlement card in the real-name step (MyBankCardAddActivity): 800242 (provinces
    // and cities), getBankNameForC (the card's bank), citybankcertificat (the card and its
    // region checked; the server keeps it for the user), 800207 (the real-name data with the ID
    // photos: the card kept goes on file for review). The add-card screen reads the first three
    // replies as JSON (JsonUtils.toMap), from the host pay-api.example it calls them on; there
    // they are answered in JSON of the shape it reads, elsewhere in XML as above.

    /** The host whose replies to the JSON endpoints below are JSON. */
    public static final String JSON_HOST = "pay-api.example";

    /** An endpoint answered in JSON: the reply object as a map (lists and maps nest). */
    public interface JsonHandler {
        Map<String, Object> handle(Request req);
    }

    private final Map<String, JsonHandler> jsonHandlers = new HashMap<>();
    /** The card each user last had checked with citybankcertificat, waiting for 800207. */
    private final Map<String, BankCard> checkedCards = new HashMap<>();

    private void registerCardAdd() {
        register("800242", this::regions);
        register("800207", this::submitRealName);
        jsonHandlers.put("800242", this::regionsJson);
        jsonHandlers.put("getBankNameForC", this::bankOfCardJson);
        jsonHandlers.put("citybankcertificat", this::checkCardJson);
    }

    /** The JSON reply text when the endpoint is answered in JSON on that host, else null. */
    public synchronized String dispatchJson(String host, Request req) {
        JsonHandler h = JSON_HOST.equalsIgnoreCase(host) ? jsonHandlers.get(req.code) : null;
        if (h == null) return null;
        Map<String, Object> reply;
        try {
            reply = h.handle(req);
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = json(Reply.fail("099998", "系统繁忙，请稍后再试"));
        }
        return new com.google.gson.Gson().toJson(reply);
    }

    private static Map<String, Object> json(Reply r) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("RSPCOD", r.code());
        m.put("RSPMSG", r.msg());
        return m;
    }

    /** 800242 in JSON: TYPE 1 node[{PROVINCE_NO, PROVINCE_NAME}], TYPE 2 node[{CITY_NO, CITY_NAME}] of PROVINCE_NO. */
    Map<String, Object> regionsJson(Request r) {
        if (sessionUser(r) == null) return json(notLoggedIn());
        boolean cities = "2".equals(r.get("TYPE"));
        Reply check = regions(r);
        if (!"000000".equals(check.code())) return json(check);
        Map<String, String> table = cities ? CITIES.get(r.get("PROVINCE_NO")) : PROVINCES;
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map.Entry<String, String> e : table.entrySet()) {
            Map<String, String> row = new LinkedHashMap<>();
            row.put(cities ? "CITY_NO" : "PROVINCE_NO", e.getKey());
            row.put(cities ? "CITY_NAME" : "PROVINCE_NAME", e.getValue());
            rows.add(row);
        }
        Map<String, Object> m = json(check);
        m.put("node", rows);
        return m;
    }

    /**
     * getBankNameForC in JSON: for a supported card, node{BALANCE_CARD_NO}, BANKNAME, F_CARD_NAME,
     * the branch (BNKHEANAM, BNKHEAINS: the card's on file, else the bank's head office) and the
     * region of the account holder (PROVINCE, CITY names, AREA the city code); else 002021.
     */
    Map<String, Object> bankOfCardJson(Request r) {
        User u = sessionUser(r);
        if (u == null) return json(notLoggedIn());
        String cardNo = r.get("BALANCE_CARD_NO").replace(" ", "");
        if (cardNo.isEmpty()) return json(Reply.fail("002007", "请输入银行卡号"));
        String[] bin = supportedCard(cardNo);
        if (bin == null) return json(Reply.fail("002021", "暂不支持该银行卡，请查看支持银行"));
        BankCard onFile = bankCards.get(u.phone);
        boolean same = onFile != null && onFile.cardNo.equals(cardNo);
        Map<String, Object> m = json(Reply.ok("查询成功"));
        m.put("node", Collections.singletonMap("BALANCE_CARD_NO", cardNo));
        m.put("BANKNAME", BANKS.get(bin[0]));
        m.put("BANKCODE", bin[0]);
        m.put("F_CARD_NAME", "借记卡");
        m.put("BNKHEANAM", same ? onFile.branchName : BANKS.get(bin[0]) + "总行");
        m.put("BNKHEAINS", same ? onFile.lineNumber : bin[0] + "100000000");
        m.put("PROVINCE", PROVINCES.getOrDefault(u.province, ""));
        m.put("CITY", cities(u.province).getOrDefault(u.city, ""));
        m.put("AREA", u.city);
        return m;
    }

    /**
     * citybankcertificat in JSON: the card must be supported, the bank named (FILLCARDNAM, when
     * given) its issuer and the province and city names (when given) known; the card is then
     * kept for the user's 800207.
     */
    Map<String, Object> checkCardJson(Request r) {
        User u = sessionUser(r);
        if (u == null) return json(notLoggedIn());
        Reply check = checkCardCity(r);
        if (!"000000".equals(check.code())) return json(check);
        String cardNo = r.get("BALANCE_CARD_NO").replace(" ", "");
        String[] bin = supportedCard(cardNo);
        if (bin == null) return json(Reply.fail("002021", "暂不支持该银行卡，请查看支持银行"));
        if (r.has("FILLCARDNAM") && !BANKS.get(bin[0]).equals(r.get("FILLCARDNAM"))) {
            return json(Reply.fail("002007", "开户银行与卡号不符"));
        }
        BankCard c = new BankCard();
        c.cardNo = cardNo;
        c.bankCode = bin[0];
        c.bankName = BANKS.get(bin[0]);
        c.accountName = u.name;
        c.reservedPhone = u.phone;
        for (Map.Entry<String, String> e : PROVINCES.entrySet()) {
            if (e.getValue().equals(r.get("PROVINCE"))) c.provinceId = e.getKey();
        }
        for (Map.Entry<String, String> e : cities(c.provinceId).entrySet()) {
            if (e.getValue().equals(r.get("city"))) c.cityId = e.getKey();
        }
        checkedCards.put(u.phone, c);
        return json(Reply.ok("校验成功"));
    }

    /**
     * 800207: the real-name data (ID photos CERT_FRONT, CERT_BACK, BANK_FRONT; VERSION_NO "1" when
     * the ID card read matches the account). Needs the card kept by citybankcertificat and the
     * user's phone checked by 800001 since; the card goes on file for review (branch BNKHEANAM)
     * and the identity is under review. OCR_RESULT 1: the ID read matched, the merchant step
     * may follow; 2: the ID needs a manual review.
     */
    Reply submitRealName(Request r) {
        User u = sessionUser(r);
        if (u == null) return notLoggedIn();
        for (String photo : new String[] {"CERT_FRONT", "CERT_BACK", "BANK_FRONT"}) {
            if (!r.has(photo)) return Reply.fail("002007", "请上传证件照片");
        }
        BankCard c = checkedCards.get(u.phone);
        if (c == null) return Reply.fail("002007", "请先填写结算银行卡");
        if (!useVerification(u.phone)) return Reply.fail("002011", "请先完成手机短信验证");
        checkedCards.remove(u.phone);
        c.branchName = r.get("BNKHEANAM");
        c.lineNumber = r.get("BNKHEAINS");
        c.authStatus = "审核中";
        bankCards.put(u.phone, c);
        u.usrStatus = "1";
        boolean read = "1".equals(r.get("VERSION_NO"));
        return Reply.ok("提交成功").put("OCR_RESULT", read ? "1" : "2")
                .put("OCR_RESULT_MSG", read ? "实名认证资料已提交，请继续完成商户认证" : "证件信息需人工审核，请在我的认证中查看进度");
    }

    // ----------------------------------------------------------------------------------------
    // QR-code payments and the merchant's collection code
    //
    // A user's bound terminal (800245), the per-payment limits (searchLimit, in yuan) and the
    // scan channels that are open (getMobPay_channel). Orders: Scancodepayment charges the code
    // the merchant scanned from the customer's wallet; TcodePayment makes an order whose code the
    // customer scans. An order is "0" waiting for the customer's wallet, "1" paid, "2" failed or
    // "3" cancelled; replies give 000000 paid, 111111 failed or cancelled, 222222 waiting. The
    // customer's wallet answers through walletPays(orderNo) / walletRefuses(orderNo) (tests), or
    // at once when the scanned code's last digit says so: 1 paid, 2 refused, anything else the
    // wallet asks its owner first. Customer codes are 18 digits, as wallets show them.

    /** The terminal bound to a user: number, Bluetooth name and address. */
    public static final class Terminal {
        public String terNo;
        public String blueName;
        public String blueMac;
        /** The reader's serial number, its SDK family and type (800226), and the bind time. */
        public String sn = "";
        public String sdkFlag = "";
        public String sdkType = "";
        public String bindTime = "";
        /** The program version the terminal runs (updateTermVersion2 sets it). */
        public String programVersion = TERMINAL_PROGRAM_VERSION;
    }

    public static final class QrOrder {
        public String orderNo;
        public String phone;
        public String amount;
        public String channel;
        public String status = "0";
        public String time;
        public String payCode = "";
        /** Its line in the user's orders (800017, type 8). */
        public Order order;
    }

    private final Map<String, Terminal> terminals = new HashMap<>();
    private final Map<String, QrOrder> qrOrders = new LinkedHashMap<>();
    private int nextQrOrderNo;
    public static final String[] QR_CHANNELS = {"ZFBCHANNEL", "WXCHANNEL", "BDCHANNEL", "SNCHANNEL", "JDCHANNEL", "QQCHANNEL", "YZFCHANNEL"};
    /** Channels open (the seeded set: Alipay and WeChat). */
    public final Set<String> openChannels = new LinkedHashSet<>();

    private void registerQrPay() {
        register("800245", this::terminalInfo);
        register("searchLimit", this::searchLimit);
        register("getMobPay_channel", this::payChannels);
        register("PublicPayCodeGenerated", this::merchantCode);
        register("Scancodepayment", this::scanCodePayment);
        register("TcodePayment", this::codeOrder);
        register("queryinformation", this::queryQrOrder);
        register("payCancel", this::cancelQrOrder);
        register("printreceipt", this::receipt);
    }

    private void resetQrPay() {
        terminals.clear();
        readNotices.clear();
        qrOrders.clear();
        nextQrOrderNo = 1;
        openChannels.clear();
        openChannels.add("ZFBCHANNEL");
        openChannels.add("WXCHANNEL");
        bindTerminal("13800000000", "TY0000000001", "TY-POS-0001", "00:11:22:33:44:55");
    }

    public synchronized void bindTerminal(String phone, String terNo, String blueName, String blueMac) {
        Terminal t = new Terminal();
        t.terNo = terNo;
        t.blueName = blueName;
        t.blueMac = blueMac;
        t.bindTime = new java.text.SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date());
        terminals.put(phone, t);
    }

    /** The terminal bound to the user, or null. */
    public synchronized Terminal terminalOf(String phone) {
        return terminals.get(phone);
    }

    public synchronized void unbindTerminal(String phone) {
        terminals.remove(phone);
    }

    /** 800245: the bound terminal, its device and line types and the rate channels. */
    private Reply terminalInfo(Request r) {
        User u = sessionUser(r);
        if (u == null) return notLoggedIn();
        Terminal t = terminals.get(u.phone);
        if (t == null) return Reply.fail("002021", "您尚未绑定终端设备");
        return Reply.ok("查询成功").put("BLUENAME", t.blueName).put("BLUEMAC", t.blueMac)
                .put("FILED1", u.deviceType).put("TER_PHONE_TYPE", u.terPhoneType).put("TER_NO", t.terNo)
                // ROOT: the screens keep it only when it is not empty and nothing reads it; none is set here
                .put("ROOT", "")
                .list("NODE", rateChannels());
    }

    /** The card-payment rate channels (NODE of 800245): the standard channel at CARD_RATE. */
    private static List<Map<String, String>> rateChannels() {
        Map<String, String> std = new LinkedHashMap<>();
        std.put("CHANNELNAME", "标准费率");
        std.put("CHANNELCODE", "01");
        std.put("CHANNELVALUE", "0.6%");
        return Collections.singletonList(std);
    }

    /** Single-payment limits in yuan (SS_: real-time collection); identity-approved users get the higher ones. */
    private Reply searchLimit(Request r) {
        User u = sessionUser(r);
        if (u == null) return notLoggedIn();
        boolean approved = "2".equals(u.usrStatus);
        return Reply.ok("查询成功").put("SINGLE_MIN", 1).put("SINGLE_MAX", approved ? 50000 : 5000)
                .put("SINGLE_MIN_X", 1).put("SINGLE_MAX_X", approved ? 20000 : 2000)
                .put("SS_SINGLE_MIN", 1).put("SS_SINGLE_MAX", approved ? 20000 : 2000);
    }

    private Reply payChannels(Request r) {
        if (sessionUser(r) == null) return notLoggedIn();
        Reply reply = Reply.ok("查询成功");
        for (String c : QR_CHANNELS) reply.put(c, openChannels.contains(c) ? "1" : "0");
        return reply;
    }

    /** The merchant's standing collection code: a pay-page address naming merchant and terminal. */
    private Reply merchantCode(Request r) {
        User u = sessionUser(r);
        if (u == null) return notLoggedIn();
        Terminal t = terminals.get(u.phone);
        if (t == null || !t.terNo.equals(r.get("TERNO"))) return Reply.fail("002021", "终端未绑定，请先绑定刷卡器");
        return Reply.ok("生成成功").put("CODESTRING", "https://pay.example/RMobPay/qrpay?mer=" + u.custId + "&ter=" + t.terNo);
    }

    /** The amount in yuan with at most two decimals within the user's limits, or null. */
    private String qrAmount(User u, String amt) {
        if (!amt.matches("\\d{1,7}(\\.\\d{1,2})?")) return null;
        double yuan = Double.parseDouble(amt);
        return yuan < 1 || yuan > ("2".equals(u.usrStatus) ? 50000 : 5000) ? null : amt;
    }

    private QrOrder newQrOrder(User u, String amount, String channel) {
        QrOrder o = new QrOrder();
        o.orderNo = new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date()) + String.format("%08d", nextQrOrderNo++);
        o.phone = u.phone;
        o.amount = amount;
        o.channel = channel;
        o.time = new java.text.SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date());
        qrOrders.put(o.orderNo, o);
        o.order = addOrder(u.phone, "8", "扫码支付", amount, "");
        o.order.ordNo = o.orderNo;
        return o;
    }

    /** The channel a wallet's payment code belongs to: Alipay 25-30, WeChat 10-15, else "". */
    private static String channelOfCode(String code) {
        if (!code.matches("\\d{18}")) return "";
        int head = Integer.parseInt(code.substring(0, 2));
        if (head >= 25 && head <= 30) return "1";
        if (head >= 10 && head <= 15) return "2";
        return "";
    }

    private static final String[] CHANNEL_KEYS = {"", "ZFBCHANNEL", "WXCHANNEL", "BDCHANNEL", "SNCHANNEL", "JDCHANNEL", "QQCHANNEL", "YZFCHANNEL"};

    private Reply orderReply(QrOrder o) {
        switch (o.status) {
            case "1": return Reply.ok("收款成功，金额" + o.amount + "元").put("ORDER_FLOW_NO", o.orderNo);
            case "2": return Reply.fail("111111", "付款失败，顾客未完成支付").put("ORDER_FLOW_NO", o.orderNo);
            case "3": return Reply.fail("111111", "交易已撤销").put("ORDER_FLOW_NO", o.orderNo);
            default: return Reply.fail("222222", "等待顾客确认付款，请稍后查询支付状态").put("ORDER_FLOW_NO", o.orderNo);
        }
    }

    /** Charges the customer's payment code (DATA) for ORDERAMT through CHANNEL (or the code's own). */
    private Reply scanCodePayment(Request r) {
        User u = sessionUser(r);
        if (u == null) return notLoggedIn();
        String amount = qrAmount(u, r.get("ORDERAMT"));
        if (amount == null) return Reply.fail("002007", "收款金额有误").put("ORDER_FLOW_NO", "");
        String code = r.get("DATA");
        String own = channelOfCode(code);
        if (own.isEmpty()) return Reply.fail("111111", "无效的付款码").put("ORDER_FLOW_NO", "");
        String channel = r.has("CHANNEL") ? r.get("CHANNEL") : own;
        if (!channel.equals(own)) return Reply.fail("111111", "付款码与所选支付方式不符").put("ORDER_FLOW_NO", "");
        if (!openChannels.contains(CHANNEL_KEYS[Integer.parseInt(channel)])) return Reply.fail("111111", "该支付通道未开通").put("ORDER_FLOW_NO", "");
        QrOrder o = newQrOrder(u, amount, channel);
        o.payCode = code;
        char last = code.charAt(code.length() - 1);
        if (last == '1') o.status = "1";
        else if (last == '2') o.status = "2";
        return orderReply(o);
    }

    /** An order whose code (CODE) the customer scans with the wallet of CHANNEL. */
    private Reply codeOrder(Request r) {
        User u = sessionUser(r);
        if (u == null) return notLoggedIn();
        String amount = qrAmount(u, r.get("ORDERAMT"));
        if (amount == null) return Reply.fail("002007", "收款金额有误");
        String channel = r.get("CHANNEL");
        if (!channel.matches("[1-7]") || !openChannels.contains(CHANNEL_KEYS[Integer.parseInt(channel)])) return Reply.fail("111111", "该支付通道未开通");
        QrOrder o = newQrOrder(u, amount, channel);
        return Reply.ok("下单成功").put("ORDER_FLOW_NO", o.orderNo).put("CODE", "https://pay.example/RMobPay/qrpay?order=" + o.orderNo);
    }

    private QrOrder ownOrder(User u, Request r) {
        QrOrder o = qrOrders.get(r.get("ORDER_FLOW_NO"));
        return o != null && o.phone.equals(u.phone) ? o : null;
    }

    private Reply queryQrOrder(Request r) {
        User u = sessionUser(r);
        if (u == null) return notLoggedIn();
        QrOrder o = ownOrder(u, r);
        if (o == null) return Reply.fail("111111", "订单不存在").put("ORDER_FLOW_NO", r.get("ORDER_FLOW_NO"));
        return orderReply(o);
    }

    /** Cancels a waiting order; a paid or closed one stays as it is. */
    private Reply cancelQrOrder(Request r) {
        User u = sessionUser(r);
        if (u == null) return notLoggedIn();
        QrOrder o = ownOrder(u, r);
        if (o == null) return Reply.fail("111111", "订单不存在");
        if ("1".equals(o.status)) return Reply.fail("111111", "订单已支付成功，不能撤销");
        if (!"0".equals(o.status)) return Reply.fail("111111", "订单已关闭");
        o.status = "3";
        return Reply.ok("撤销成功");
    }

    /** Receipt of a paid order (GO): merchant, terminal, order, amount, channel and time. */
    private Reply receipt(Request r) {
        User u = sessionUser(r);
        if (u == null) return notLoggedIn();
        QrOrder o = qrOrders.get(r.get("GO"));
        if (o == null || !o.phone.equals(u.phone)) return Reply.fail("111111", "订单不存在");
        if (!"1".equals(o.status)) return Reply.fail("111111", "订单未支付成功");
        Terminal t = terminals.get(u.phone);
        String[] names = {"", "支付宝", "微信", "百度钱包", "苏宁", "京东", "QQ钱包", "翼支付"};
        return Reply.ok("查询成功").put("MERNAME", u.name).put("MERNO", u.custId).put("TERNO", t == null ? "" : t.terNo)
                .put("ORDERNO", o.orderNo).put("AMOUNT", o.amount).put("PAYWAY", names[Integer.parseInt(o.channel)])
                .put("TRANSTIME", o.time);
    }

    /** The customer's wallet confirms the payment of a waiting order. */
    public synchronized void walletPays(String orderNo) {
        QrOrder o = qrOrders.get(orderNo);
        if ("0".equals(o.status)) o.status = "1";
    }

    public synchronized void walletRefuses(String orderNo) {
        QrOrder o = qrOrders.get(orderNo);
        if ("0".equals(o.status)) o.status = "2";
    }

    public synchronized List<QrOrder> qrOrders() {
        return new ArrayList<>(qrOrders.values());
    }

    // ----------------------------------------------------------------------------------------
    // Helpers

    /** The reply for a call that needs a session the user does not have. */
    public static Reply notLoggedIn() {
        return Reply.fail("099990", "登录超时，请重新登录");
    }

    /**
     * The user of an active session for USRMP, or null (then reply notLoggedIn()). For later
     * endpoints.
     */
    public synchronized User sessionUser(Request r) {
        User u = users.get(r.get("USRMP"));
        return u != null && u.loggedIn ? u : null;
    }

    private static void endSession(User u) {
        u.loggedIn = false;
        u.token = null;
        u.pendingImei = null;
    }

    static boolean isMobile(String s) {
        return s != null && s.matches("1\\d{10}");
    }

    /** An 18-character resident ID number with a valid check character, or a 15-digit one. */
    static boolean isIdCard(String s) {
        if (s == null) return false;
        s = s.toUpperCase();
        if (s.matches("\\d{15}")) return true;
        if (!s.matches("\\d{17}[0-9X]")) return false;
        int[] w = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) sum += (s.charAt(i) - '0') * w[i];
        return "10X98765432".charAt(sum % 11) == s.charAt(17);
    }

    // ----------------------------------------------------------------------------------------
    // Card payments: swipe, PIN, signature, confirm
    //
    // queryTermConfig gives the reader family of the user's terminal (FILED1, TER_PHONE_TYPE,
    // TER_NO); wheOnTime says whether a payment may go now (IS_POS_RMP_NOW "1"/"5" real-time
    // settlement needs an approved identity, else 000301 and the normal channel is offered).
    // 800301 takes the cardholder's signature (SIGN_PIC, Base64 image) for TXAMT and opens the
    // payment's order (ORD_ID, state "0" waiting for the card). 800222 pays that order from the
    // card: CRDNO and AMOUNT must be the order's, the card must be one the issuer knows and
    // PINBLK, when given, must be the card's PIN as an ISO 9564 format 0 block under the PIN key of
    // the bound reader, the one its bind (900011) or activation (900012) issued: every reader family
    // makes the block in the reader, from the PIN typed on its keypad or on the phone. A paid order
    // becomes a "消费" order of the user and its amount less the rate fee (CARD_RATE) is credited
    // to the unsettled balance (NOCLEARAMT).
    // Issuer's cards: cardPins (PAN -> PIN); a card in declinedCards is refused (100051).

    static final BigDecimal CARD_RATE = new BigDecimal("0.006");
    public static final String TEST_CARD = "6222020200012345678";
    public static final String TEST_CARD_PIN = "123456";
    public static final String DECLINED_CARD = "6222020200099999999";

    /** The issuer's cards and their PINs; cards it refuses. */
    public final Map<String, String> cardPins = new HashMap<>();
    public final Set<String> declinedCards = new LinkedHashSet<>();
    /** Orders opened by 800301, waiting for 800222: ORD_ID -> order (amount, card, signature), and the phone. */
    private final Map<String, Order> openCardOrders = new HashMap<>();
    private final Map<String, String> openCardOrderUser = new HashMap<>();

    private void registerCardPay() {
        register("queryTermConfig", this::termConfig);
        register("wheOnTime", this::onTimePay);
        register("800301", this::signOrder);
        register("800222", this::cardPay);
        register("800116", this::cardBalance);
        register("800221", this::balancePay);
        register("txamtfee", this::cardPayFee);
        register("queryQuota", this::magneticQuota);
    }

    private void resetCardPay() {
        cardPins.clear();
        declinedCards.clear();
        openCardOrders.clear();
        openCardOrderUser.clear();
        cardPins.put(TEST_CARD, TEST_CARD_PIN);
        cardPins.put(DECLINED_CARD, TEST_CARD_PIN);
        declinedCards.add(DECLINED_CARD);
        cardBalances.clear();
        cardBalances.put(TEST_CARD, new BigDecimal("8888.88"));
    }

    /** The balance the issuer holds on a card (800116). */
    public final Map<String, BigDecimal> cardBalances = new HashMap<>();

    /** 800116: the balance of the card read (CRDNO), asked with its PIN (PINBLK as in 800222). */
    private Reply cardBalance(Request r) {
        User u = sessionUser(r);
        if (u == null) return notLoggedIn();
        String pan = r.get("CRDNO");
        String pin = cardPins.get(pan);
        if (pin == null) return Reply.fail("100014", "无效卡号");
        if (pinRefused(r.get("PINBLK"), pin, readerPinKey(u), pan)) return Reply.fail("100055", "密码错误");
        if (declinedCards.contains(pan)) return Reply.fail("100051", "发卡行拒绝交易");
        BigDecimal b = cardBalances.get(pan);
        return Reply.ok("查询成功").put("BALANCE", (b == null ? BigDecimal.ZERO : b).setScale(2, java.math.RoundingMode.HALF_UP).toPlainString());
    }

    /** The PIN key issued for the reader of the user's bound terminal, or null. */
    private String readerPinKey(User u) {
        Terminal t = terminals.get(u.phone);
        IssuedKeys k = t == null ? null : issuedKeys.get(t.sn);
        return k == null ? null : k.pinKey;
    }

    private Reply termConfig(Request r) {
        User u = sessionUser(r);
        if (u == null) return notLoggedIn();
        // The bind screen asks by reader serial number: the contactless parameters of that reader.
        if (readerStock.contains(r.get("TER_NO"))) return terminalConfig(r);
        Terminal t = terminals.get(u.phone);
        if (t == null) return Reply.fail("002021", "您尚未绑定终端设备");
        return Reply.ok("查询成功").put("FILED1", u.deviceType).put("TER_PHONE_TYPE", u.terPhoneType).put("TER_NO", t.terNo);
    }

    private Reply onTimePay(Request r) {
        User u = sessionUser(r);
        if (u == null) return notLoggedIn();
        String now = r.get("IS_POS_RMP_NOW");
        if (("1".equals(now) || "5".equals(now)) && !"2".equals(u.usrStatus)) {
            return Reply.fail("000301", "实名认证通过后方可实时收款，是否以普通收款继续？");
        }
        return Reply.ok("可以收款");
    }

    private Reply signOrder(Request r) {
        User u = sessionUser(r);
        if (u == null) return notLoggedIn();
        if (!r.get("TXAMT").matches("\\d{1,7}(\\.\\d{1,2})?") || new BigDecimal(r.get("TXAMT")).signum() <= 0) {
            return Reply.fail("100013", "交易金额有误");
        }
        byte[] sign;
        try {
            sign = java.util.Base64.getMimeDecoder().decode(r.get("SIGN_PIC"));
        } catch (IllegalArgumentException e) {
            sign = new byte[0];
        }
        if (sign.length == 0) return Reply.fail("100014", "签名上传失败，请重新签名");
        Order o = new Order();
        o.ordNo = "P" + now("yyyyMMdd") + String.format("%06d", nextOrdNo++);
        o.type = "1";
        o.typeName = "消费";
        o.status = "0";
        o.amount = new BigDecimal(r.get("TXAMT")).setScale(2, java.math.RoundingMode.HALF_UP);
        o.cardNo = r.get("BANKCARDNO");
        o.payType = "刷卡支付";
        o.signature = sign;
        openCardOrders.put(o.ordNo, o);
        openCardOrderUser.put(o.ordNo, u.phone);
        return Reply.ok("签名上传成功").put("ORD_ID", o.ordNo);
    }

    private Reply cardPay(Request r) {
        User u = sessionUser(r);
        if (u == null) return notLoggedIn();
        Order o = openCardOrders.get(r.get("ORD_ID"));
        if (o == null || !u.phone.equals(openCardOrderUser.get(o.ordNo))) return Reply.fail("100020", "订单不存在");
        String pan = r.get("CRDNO");
        if (!pan.equals(o.cardNo)) return Reply.fail("100021", "卡号与签购单不符");
        if (!r.has("AMOUNT") || new BigDecimal(r.get("AMOUNT")).compareTo(o.amount) != 0) return Reply.fail("100022", "金额与签购单不符");
        String pin = cardPins.get(pan);
        if (pin == null) return Reply.fail("100014", "无效卡号");
        if (pinRefused(r.get("PINBLK"), pin, readerPinKey(u), pan)) return Reply.fail("100055", "密码错误");
        if (declinedCards.contains(pan)) return Reply.fail("100051", "发卡行拒绝交易");
        openCardOrders.remove(o.ordNo);
        openCardOrderUser.remove(o.ordNo);
        o.status = "支付成功";
        o.date = now("yyyy-MM-dd HH:mm:ss");
        o.fee = o.amount.multiply(CARD_RATE).setScale(2, java.math.RoundingMode.HALF_UP);
        u.orders.add(0, o);
        u.noClearAmt = u.noClearAmt.add(o.amount.subtract(o.fee));
        return Reply.ok("交易成功").put("ORD_ID", o.ordNo).put("TIMEPAYSTATUS", "0").put("LIMIT_STATUS", "0")
                .put("LOANFEETIME", "0").put("TIMEPAYAMT", "0").put("CARD_AUTH_STATUS", u.cardAuthed ? "03" : "01");
    }

    /** txamtfee: the fee of a card payment of TXAMT yuan at CARD_RATE (FEERATE, yuan). */
    private Reply cardPayFee(Request r) {
        if (sessionUser(r) == null) return notLoggedIn();
        if (!r.get("TXAMT").matches("\\d{1,7}(\\.\\d{1,2})?")) return Reply.fail("100013", "交易金额有误");
        return Reply.ok("查询成功").put("FEERATE", new BigDecimal(r.get("TXAMT")).multiply(CARD_RATE).setScale(2, java.math.RoundingMode.HALF_UP).toPlainString());
    }

    /**
     * queryQuota: whether a magnetic-stripe payment of MONEY yuan with BANKCARDNO is within the
     * user's single limit (searchLimit's SINGLE_MAX); NODE holds the texts the app shows when the
     * card is not verified (TIPMESSAGE1), under review (2) or refused (3).
     */
    private Reply magneticQuota(Request r) {
        User u = sessionUser(r);
        if (u == null) return notLoggedIn();
        if (!r.get("MONEY").matches("\\d{1,7}(\\.\\d{1,2})?")) return Reply.fail("100013", "交易金额有误");
        int max = "2".equals(u.usrStatus) ? 50000 : 5000;
        if (new BigDecimal(r.get("MONEY")).compareTo(new BigDecimal(max)) > 0) return Reply.fail("100016", "超过磁条卡单笔限额" + max + "元");
        Map<String, String> node = new LinkedHashMap<>();
        node.put("TIPMESSAGE1", "磁条卡" + maskCard(r.get("BANKCARDNO")) + "尚未认证，请先进行银行卡认证");
        node.put("TIPMESSAGE2", "银行卡认证审核中，请审核通过后再使用");
        node.put("TIPMESSAGE3", "银行卡认证未通过，请重新认证");
        return Reply.ok("查询成功").list("NODE", Collections.singletonList(node));
    }

    /** An order waiting for its payment (e.g. a recharge), payable from the balance by 800221. */
    public static final String ORDER_UNPAID = "待支付";

    /**
     * 800221: pay one of the user's unpaid orders (ORD_ID, AMOUNT) from the balance, settled
     * funds first; PAYPWD is the pay password (USRMP is the app's token, which login sets to the phone).
     */
    private Reply balancePay(Request r) {
        User u = sessionUser(r);
        if (u == null) return notLoggedIn();
        Order o = null;
        for (Order x : u.orders) {
            if (x.ordNo.equals(r.get("ORD_ID"))) o = x;
        }
        if (o == null || !ORDER_UNPAID.equals(o.status)) return Reply.fail("100020", "订单不存在或已支付");
        if (!r.has("AMOUNT") || !r.get("AMOUNT").matches("\\d{1,7}(\\.\\d{1,2})?") || new BigDecimal(r.get("AMOUNT")).compareTo(o.amount) != 0) {
            return Reply.fail("100022", "金额与订单不符");
        }
        if (!r.get("PAYPWD").equalsIgnoreCase(u.payPwdMd5)) return Reply.fail("100055", "支付密码错误");
        if (u.clearAmt.add(u.noClearAmt).compareTo(o.amount) < 0) return Reply.fail("100051", "余额不足");
        BigDecimal fromClear = u.clearAmt.min(o.amount);
        u.clearAmt = u.clearAmt.subtract(fromClear);
        u.noClearAmt = u.noClearAmt.subtract(o.amount.subtract(fromClear));
        o.status = "支付成功";
        o.payType = "余额支付";
        return Reply.ok("支付成功").put("ORD_ID", o.ordNo);
    }

    /** The PIN in an ISO 9564 format 0 block (hex) encrypted under the 2-key 3DES key (hex); null when it is not one. */
    /**
     * A payment without PIN (no PINBLK, an empty one or the app's all-F filler, as a type-02
     * reader's swiped card goes) is taken; a PIN block given must hold the card's PIN.
     */
    static boolean pinRefused(String blockHex, String pin, String keyHex, String pan) {
        return !blockHex.replace("f", "").replace("F", "").isEmpty() && !pin.equals(pinOf(blockHex, keyHex, pan));
    }

    static String pinOf(String blockHex, String keyHex, String pan) {
        if (blockHex == null || !blockHex.matches("[0-9A-Fa-f]{16}") || keyHex == null) return null;
        try {
            byte[] key = unhex(keyHex);
            byte[] k24 = new byte[24];
            System.arraycopy(key, 0, k24, 0, 16);
            System.arraycopy(key, 0, k24, 16, 8);
            javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("DESede/ECB/NoPadding");
            c.init(javax.crypto.Cipher.DECRYPT_MODE, new javax.crypto.spec.SecretKeySpec(k24, "DESede"));
            byte[] clear = c.doFinal(unhex(blockHex));
            String digits = pan.substring(pan.length() - 13, pan.length() - 1);
            byte[] panBlock = unhex("0000" + digits);
            StringBuilder p = new StringBuilder();
            for (int i = 0; i < 8; i++) p.append(String.format("%02X", (clear[i] ^ panBlock[i]) & 0xFF));
            int len = Integer.parseInt(p.substring(0, 2));
            if (len < 4 || len > 12) return null;
            return p.substring(2, 2 + len);
        } catch (Exception e) {
            return null;
        }
    }

    static byte[] unhex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    private String hexKey(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return hex(b);
    }

    /** Upper-case hex MD5 of the UTF-8 bytes: what the app sends for a password. */
    public static String md5Hex(String s) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b) sb.append("0123456789ABCDEF".charAt((x >> 4) & 15)).append("0123456789ABCDEF".charAt(x & 15));
        return sb.toString();
    }

    // ----------------------------------------------------------------------------------------
    // Home page: banners (getBanners), system notices (800246, read as a list: the notices, then
    // RSPCOD and RSPMSG), the count of notices a user has not read yet (queryNotReadCount; a notice
    // is read once the app logs it with insertReadNoticeLog, NOTICE_ID) and the user's login key
    // (loginkey).

    /** Notices published to every merchant: id, title, content, date. */
    private static final String[][] NOTICES = {
        { "N0001", "系统升级通知", "本周日凌晨2:00-4:00系统升级，期间暂停交易。", "2026-12-01" },
        { "N0002", "到账时间调整", "节假日期间T+1提现顺延至下一工作日到账。", "2026-12-10" },
    };
    /** Notices each user has read. */
    private final Map<String, Set<String>> readNotices = new HashMap<>();

    Reply banners(Request r) {
        List<Map<String, String>> rows = new ArrayList<>();
        rows.add(row("IMAGE_PATH", "http://pay.example/banner/1.png", "ACTIVITY", "3", "EVENT", "", "URL", "http://pay.example/activity.html"));
        rows.add(row("IMAGE_PATH", "http://pay.example/banner/2.png", "ACTIVITY", "4", "EVENT", "KKDEVENT", "URL", ""));
        return Reply.ok("查询成功").put("CHANGE_TIME", "5").list("GRP", rows);
    }

    synchronized Reply notices(Request r) {
        User u = sessionUser(r);
        if (u == null) return notLoggedIn();
        List<Map<String, String>> rows = new ArrayList<>();
        for (String[] n : NOTICES) {
            rows.add(row("NOTICE_ID", n[0], "NOTICE_TITLE", n[1], "NOTICE_CONTENT", n[2], "NOTICE_UPD_DATE", n[3]));
        }
        return Reply.ok("查询成功").list("GRP", rows).codeLast();
    }

    synchronized Reply noticeRead(Request r) {
        User u = sessionUser(r);
        if (u == null) return notLoggedIn();
        if (Arrays.stream(NOTICES).noneMatch(n -> n[0].equals(r.get("NOTICE_ID")))) return Reply.fail("002007", "公告不存在");
        readNotices.computeIfAbsent(u.phone, k -> new HashSet<>()).add(r.get("NOTICE_ID"));
        return Reply.ok("已读");
    }

    synchronized Reply unreadCount(Request r) {
        User u = sessionUser(r);
        if (u == null) return notLoggedIn();
        Set<String> read = readNotices.getOrDefault(u.phone, Collections.emptySet());
        int count = 0;
        for (String[] n : NOTICES) {
            if (!read.contains(n[0])) count++;
        }
        return Reply.ok("查询成功").put("COUNT", count);
    }

    Reply loginKey(Request r) {
        User u = sessionUser(r);
        if (u == null) return notLoggedIn();
        return Reply.ok("查询成功").put("LOGINKEY", u.phone);
    }

    private static Map<String, String> row(String... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    // Reader binding, terminal keys and terminal parameters
    //
    // The platform's stock of readers holds their serial numbers (readerStock; the simulated
    // readers' default serial numbers are seeded). A reader's terminal number is its serial: the
    // app sends the serial as TER_NO and takes 800245's TER_NO for the bound reader's serial. 900011
    // issues a terminal master key (TMK) and a PIN key for a reader of the stock to the session
    // user and keeps them per serial number; 800226 binds a reader of the stock to that user
    // (and marks the keys it was issued as loaded). The TMK goes out in clear hex with its check value (first 4 bytes of the TMK
    // encrypting eight zero bytes, 3DES); the PIN key goes out encrypted under the TMK, followed
    // by its own check value. 900012 issues fresh keys for the bound terminal, 900013 records that
    // the reader took them. getTermInf / unwrapTrem show and end a binding (the latter against an
    // SMS code from 800000). queryTermConfig gives the contactless parameters, downloadBinInfo
    // the card-BIN tables with their versions, downloadBinInfoCallBack records a loaded version.
    //   002040 reader serial number not in the platform's stock
    //   002041 no keys fetched for this reader (900013 before 900012)
    //   002042 reader already bound to another user
    //   002043 no terminal bound

    /** Keys issued for one reader: the TMK and the PIN key, in clear hex, and whether they loaded. */
    public static final class IssuedKeys {
        public String phone;
        public String tmk;
        public String pinKey;
        public boolean loaded;
    }

    /** Serial numbers of the readers in stock. */
    public final Set<String> readerStock = new LinkedHashSet<>();
    /** Reader serial number -> keys issued for it. */
    public final Map<String, IssuedKeys> issuedKeys = new HashMap<>();
    /** Terminal number -> version (UPDATETIME) of the B and C BIN tables the reader last loaded. */
    private final Map<String, String> loadedBinVersions = new HashMap<>();
    public static final String BIN_B_VERSION = "20260101000000";
    public static final String BIN_C_VERSION = "20260101000000";

    private void registerTerminalKeys() {
        register("900011", this::downloadKeys);
        register("800226", this::bindReader);
        register("900012", this::resetKeys);
        register("900013", this::keysLoaded);
        register("getTermInf", this::terminalOfUser);
        register("unwrapTrem", this::unbindReader);
        register("queryTermConfig", this::terminalConfig);
        register("downloadBinInfo", this::binInfo);
        register("downloadBinInfoCallBack", this::binInfoLoaded);
        register("updateTermVersion", this::terminalVersion);
        register("updateTermVersion2", this::terminalUpgraded);
    }

    private void resetTerminalKeys() {
        readerStock.clear();
        issuedKeys.clear();
        loadedBinVersions.clear();
        readerStock.add("TY0000000001");
        readerStock.add("XN2016000000001");
        readerStock.add("SIM0000000001");
        Terminal seeded = terminals.get("13800000000");
        if (seeded != null) seeded.sn = "TY0000000001";
    }

    /** The user's terminal whose reader has serial number sn, or null. */
    private String ownerOf(String sn) {
        for (Map.Entry<String, Terminal> e : terminals.entrySet()) {
            if (sn.equals(e.getValue().sn)) return e.getKey();
        }
        return null;
    }

    private IssuedKeys issueKeys(String phone, String sn) {
        IssuedKeys k = new IssuedKeys();
        k.phone = phone;
        k.tmk = hexKey(16);
        k.pinKey = hexKey(16);
        issuedKeys.put(sn, k);
        return k;
    }

    /** 3DES (two-key, ECB) of data under key. */
    static byte[] tdes(byte[] key16, byte[] data) {
        try {
            byte[] k = new byte[24];
            System.arraycopy(key16, 0, k, 0, 16);
            System.arraycopy(key16, 0, k, 16, 8);
            javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("DESede/ECB/NoPadding");
            c.init(javax.crypto.Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec(k, "DESede"));
            return c.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The check value of a key: the first 4 bytes of the key encrypting eight zero bytes. */
    static String checkValue(String keyHex) {
        return hex(Arrays.copyOf(tdes(unhex(keyHex), new byte[8]), 4));
    }

    /** The PIN key encrypted under the TMK, followed by its check value. */
    static String wrappedPinKey(IssuedKeys k) {
        return hex(tdes(unhex(k.tmk), unhex(k.pinKey))) + checkValue(k.pinKey);
    }

    /** 900011: keys for the reader TERMID (in stock, not bound to someone else). */
    private Reply downloadKeys(Request r) {
        User u = sessionUser(r);
        if (u == null) return notLoggedIn();
        String sn = r.get("TERMID");
        if (!readerStock.contains(sn)) return Reply.fail("002040", "终端未入库，序列号:" + sn);
        String owner = ownerOf(sn);
        if (owner != null && !owner.equals(u.phone)) return Reply.fail("002042", "该终端已被其他用户绑定");
        IssuedKeys k = issueKeys(u.phone, sn);
        String pik = wrappedPinKey(k);
        return Reply.ok("密钥下载成功")
                .put("FTMKW", k.tmk).put("FTMKCHKV", checkValue(k.tmk)).put("FPIKW", pik)
                .put("KEY", k.tmk).put("TMKCHKV", checkValue(k.tmk)).put("TMKW", pik);
    }

    /** 800226: binds the reader TRMMODNO, whose keys this user fetched, to the user. */
    private Reply bindReader(Request r) {
        User u = sessionUser(r);
        if (u == null) return notLoggedIn();
        String sn = r.get("TRMMODNO");
        if (!readerStock.contains(sn)) return Reply.fail("002040", "终端未入库，序列号:" + sn);
        String owner = ownerOf(sn);
        if (owner != null && !owner.equals(u.phone)) return Reply.fail("002042", "该终端已被其他用户绑定");
        IssuedKeys k = issuedKeys.get(sn);
        bindTerminal(u.phone, sn, r.get("BLUENAME"), r.get("BLUEMAC"));
        Terminal t = terminals.get(u.phone);
        t.sn = sn;
        t.sdkFlag = r.get("DEVICE_SDKFLAG");
        t.sdkType = r.get("DEVICE_SDKTYPE");
        u.deviceType = t.sdkFlag;
        u.terPhoneType = t.sdkType;
        if (k != null && u.phone.equals(k.phone)) k.loaded = true;
        return Reply.ok("绑定成功").put("TER_NO", sn);
    }

    /** The session user's bound terminal whose number (or reader serial number) is given, or null. */
    private Terminal boundTerminal(User u, String terNoOrSn) {
        Terminal t = terminals.get(u.phone);
        if (t == null) return null;
        if (terNoOrSn.isEmpty() || terNoOrSn.equals(t.terNo) || terNoOrSn.equals(t.sn)) return t;
        return null;
    }

    /** 900012: fresh keys for the user's bound terminal TERMID: KEY, PIN and KEYID (index 00). */
    private Reply resetKeys(Request r) {
        User u = sessionUser(r);
        if (u == null) return notLoggedIn();
        Terminal t = boundTerminal(u, r.get("TERMID"));
        if (t == null) return Reply.fail("002043", "您尚未绑定该终端");
        IssuedKeys k = issueKeys(u.phone, t.sn);
        return Reply.ok("密钥下载成功").put("KEY", k.tmk + checkValue(k.tmk))
                .put("PIN", wrappedPinKey(k)).put("KEYID", "00");
    }

    /** 900013: the reader of TERMID took the keys of the last 900012. */
    private Reply keysLoaded(Request r) {
        User u = sessionUser(r);
        if (u == null) return notLoggedIn();
        Terminal t = boundTerminal(u, r.get("TERMID"));
        if (t == null) return Reply.fail("002043", "您尚未绑定该终端");
        IssuedKeys k = issuedKeys.get(t.sn);
        if (k == null) return Reply.fail("002041", "请先下载终端密钥");
        k.loaded = true;
        return Reply.ok("终端激活成功");
    }

    /** getTermInf: the bound terminal, its bind time and whether it may be unbound. */
    private Reply terminalOfUser(Request r) {
        User u = sessionUser(r);
        if (u == null) return notLoggedIn();
        Terminal t = terminals.get(u.phone);
        if (t == null) return Reply.fail("002043", "您尚未绑定终端设备");
        return Reply.ok("查询成功").put("CUST_ID", u.custId).put("BINDTIME", t.bindTime)
                .put("TER_NO", t.terNo).put("IS_UNWARPLFAG", "1");
    }

    /** unwrapTrem: unbinds TER_NO after the SMS code (VERIFYNUM) sent to the user. */
    private Reply unbindReader(Request r) {
        User u = sessionUser(r);
        if (u == null) return notLoggedIn();
        Terminal t = terminals.get(u.phone);
        if (t == null || !t.terNo.equals(r.get("TER_NO"))) return Reply.fail("002043", "您尚未绑定该终端");
        Reply bad = useSmsCode(u.phone, r.get("VERIFYNUM"));
        if (bad != null) return bad;
        issuedKeys.remove(t.sn);
        unbindTerminal(u.phone);
        u.deviceType = "";
        u.terPhoneType = "";
        return Reply.ok("解绑成功");
    }

    /** queryTermConfig: the contactless parameters of the reader TER_NO (serial number). */
    private Reply terminalConfig(Request r) {
        User u = sessionUser(r);
        if (u == null) return notLoggedIn();
        String sn = r.get("TER_NO");
        if (!readerStock.contains(sn)) return Reply.fail("002040", "终端未入库，序列号:" + sn);
        return Reply.ok("查询成功")
                .put("BINBFLAG", BIN_B_VERSION.equals(loadedBinVersions.get(sn + "B")) ? "0" : "1")
                .put("FREESIGNFLAG", "1").put("FREESIGNAMT", "300")
                .put("NONCONNECTIONFASTFLAG", "1").put("NONCONNECTIONAMT", "300").put("CDCVMFLAG", "1");
    }

    /** downloadBinInfo: the B and C BIN tables the reader TER_NO has not loaded in their current version. */
    private Reply binInfo(Request r) {
        User u = sessionUser(r);
        if (u == null) return notLoggedIn();
        String terNo = r.get("TER_NO");
        if (!readerStock.contains(terNo)) return Reply.fail("002040", "终端未入库，序列号:" + terNo);
        boolean b = !BIN_B_VERSION.equals(loadedBinVersions.get(terNo + "B"));
        boolean c = !BIN_C_VERSION.equals(loadedBinVersions.get(terNo + "C"));
        return Reply.ok("查询成功")
                .put("BINBFLAG", b ? "1" : "0").put("BINBTIME", BIN_B_VERSION).put("BINBINFO", b ? "622848,622202,621700" : "")
                .put("BINCFLAG", c ? "1" : "0").put("BINCTIME", BIN_C_VERSION).put("BINCINFO", c ? "625967,628888" : "");
    }

    /** downloadBinInfoCallBack: the reader TER_NO loaded table FLAG ("B"/"C") of version UPDATETIME. */
    private Reply binInfoLoaded(Request r) {
        User u = sessionUser(r);
        if (u == null) return notLoggedIn();
        String terNo = r.get("TER_NO");
        if (!readerStock.contains(terNo)) return Reply.fail("002040", "终端未入库，序列号:" + terNo);
        String flag = r.get("FLAG");
        if (!"B".equals(flag) && !"C".equals(flag)) return Reply.fail("002007", "FLAG错误");
        loadedBinVersions.put(terNo + flag, r.get("UPDATETIME"));
        return Reply.ok("更新成功");
    }

    /** The terminal program version the platform hands out. */
    public static final String TERMINAL_PROGRAM_VERSION = "V1.0.1";

    /** updateTermVersion: the bound terminal's program version and the current one. */
    private Reply terminalVersion(Request r) {
        User u = sessionUser(r);
        if (u == null) return notLoggedIn();
        Terminal t = terminals.get(u.phone);
        if (t == null) return Reply.fail("002043", "您尚未绑定终端设备");
        return Reply.ok("查询成功").put("TER_NO", t.terNo).put("TERM_VERSION", t.programVersion)
                .put("NEW_VERSION", TERMINAL_PROGRAM_VERSION);
    }

    /** updateTermVersion2: the terminal TER_NO now runs TERM_VERSION (only the current one is taken). */
    private Reply terminalUpgraded(Request r) {
        User u = sessionUser(r);
        if (u == null) return notLoggedIn();
        Terminal t = terminals.get(u.phone);
        if (t == null || !t.terNo.equals(r.get("TER_NO"))) return Reply.fail("002043", "您尚未绑定该终端");
        if (!TERMINAL_PROGRAM_VERSION.equals(r.get("TERM_VERSION"))) return Reply.fail("002007", "版本号错误");
        t.programVersion = TERMINAL_PROGRAM_VERSION;
        return Reply.ok("升级成功");
    }
}
