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
 *   002021 no terminal bound (800245, PublicPayCodeGenerated)
 *   111111 / 222222 QR order failed or closed / waiting for the customer's wallet
 *   099998 unexpected server error
 */
package backend;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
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

        /** The reply document, on one line, starting with the XML declaration. */
        public String toXml() {
            StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ROOT>");
            element(sb, "RSPCOD", code);
            element(sb, "RSPMSG", msg);
            return sb.append(body).append("</ROOT>").toString();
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
        registerFeedbackAndCashback();
        registerQrPay();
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
        resetQrPay();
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
                .put("EMAIL_STATUS", u.emailStatus)
                .put("CUST_STATUS", u.custStatus)
                .put("FILED1", u.deviceType)
                .put("TER_PHONE_TYPE", u.terPhoneType);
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
        return Reply.ok("兑换成功，返现" + yuan + "元已计入账户余额");
    }

    /** Cash-back credited to the phone so far, in fen. */
    public synchronized long cashback(String phone) {
        return cashback.getOrDefault(phone, 0L);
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
    }

    public static final class QrOrder {
        public String orderNo;
        public String phone;
        public String amount;
        public String channel;
        public String status = "0";
        public String time;
        public String payCode = "";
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
        qrOrders.clear();
        nextQrOrderNo = 1;
        openChannels.clear();
        openChannels.add("ZFBCHANNEL");
        openChannels.add("WXCHANNEL");
        bindTerminal("13800000000", "50000001", "TY-POS-0001", "00:11:22:33:44:55");
    }

    public synchronized void bindTerminal(String phone, String terNo, String blueName, String blueMac) {
        Terminal t = new Terminal();
        t.terNo = terNo;
        t.blueName = blueName;
        t.blueMac = blueMac;
        terminals.put(phone, t);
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
                .put("FILED1", u.deviceType).put("TER_PHONE_TYPE", u.terPhoneType).put("TER_NO", t.terNo);
    }

    /** Single-payment limits in yuan; identity-approved users get the higher ones. */
    private Reply searchLimit(Request r) {
        User u = sessionUser(r);
        if (u == null) return notLoggedIn();
        boolean approved = "2".equals(u.usrStatus);
        return Reply.ok("查询成功").put("SINGLE_MIN", 1).put("SINGLE_MAX", approved ? 50000 : 5000)
                .put("SINGLE_MIN_X", 1).put("SINGLE_MAX_X", approved ? 20000 : 2000);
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
}
