/*
 * Process-wide session state kept in public static fields: any screen writes them and any other
 * reads them, with no locking and no change notice, so a value lasts until it is overwritten or
 * the process ends. Fields without an initializer start as null, 0 or false. Those set to "" can
 * be compared with equals at once, and swipeEnabled alone starts as true.
 */
package com.td.three.mmb.pay.config;

/**
 * Values shared by the screens for the logged-in session (set at login and by the screens that
 * read them from the server).
 */
public class PayConstants {
	/**
	 * Starts false; nothing in this class sets it back once a screen sets it true.
	 */
	public static boolean hasNewVersion = false;
	/**
	 * pinKey, token and transportKey are plain static strings for the whole process and keep their
	 * last value until a screen overwrites them.
	 */
	public static String pinKey;
	public static String userMobile;
	public static String token;
	public static String transportKey;
	public static String field1;
	public static String terPhoneType;
	public static String custStatus;
	public static String locationInfo;
	public static String locationExtra;
	/** Balances from 800013: withdrawable cash, total, settled and unsettled amounts, T+0 and T+1 parts. */
	public static String cash;
	public static String balance;
	public static String clearAmount;
	public static String noClearAmount;
	public static String t0Amount;
	public static String t1Amount;
	/** "1" shows the cardholder's signature on a successful card payment's detail. */
	public static String SHOW_SIGN_PIC;
	public static String MERCHANT_NO;
	/** "true" once a reader was bound on BoundMobilePos and the user confirmed. */
	public static String deviceBound;
	/** Bind-card screens: reader type and line of the terminal (FILED1), ROOT of 800245, reader name. */
	public static String readerType;
	public static String terminalField1;
	/**
	 * Like the other uninitialized strings, root and deviceName are null until the bind-card
	 * screens fill them, so readers must test for null.
	 */
	public static String root;
	public static String deviceName;
	/** Bind-card screens: picture upload state, real-name and review flags, the ID number bound. */
	public static String uploadStatus;
	public static String realNameAuthFlag;
	public static String authMode;
	public static int bindCardFlag;
	public static String idCardNo;
	public static int merchantAuthStatus;
	/** Verification hub: real-name and store statuses (0 none, 1 under review, 2 approved, 3 refused) from 800003. */
	public static int realNameStatus;
	/**
	 * These ints start at 0, which the coding above reads as none, so a screen that reads them
	 * before 800003 answers sees no verification at all.
	 */
	public static int storeCheckStatus;
	public static int authStatus;
	/** Terminal number of the bound reader; empty when none is bound. */
	public static String terminalNo;
	/** Hub switches from the platform: panels shown and the order verifications must follow. */
	public static String texbillSwitch;
	public static String cardAuthHideFlag;
	/**
	 * Initialized to "" rather than null, so resetKeyFlag.equals("1") and similar checks do not
	 * throw before the platform sends a value.
	 */
	public static String resetKeyFlag = "";
	public static String posTypeFlag;
	public static String realNameFirstFlag;
	public static String cardAuthMode;
	public static String creditCardAuthStatus;
	/** The user's ID number (USERNO of 800003), and which add-card page follows ("1" the H5 one). */
	public static String userNo;
	public static String h5CardPageFlag;
	/** Credit-card verification: the card being verified again, and the verification being edited. */
	public static String bankNo;
	/**
	 * Typed as Object: readers cast it back to whatever the verifying screen stored, and a
	 * mismatched cast fails at run time.
	 */
	public static Object creditcardVerifyInfo;
	/** The card photo (Base64) of a verification. */
	public static String authImg;
	public static String custId;
	public static String CUST_CRDID;
	public static String terminalType;
	/** Bound terminal (TER_NO of 800245) and its device and line types (FILED1, TER_PHONE_TYPE). */
	public static String terminalPhoneType = "";
	/** QR payment: "FKMTOSCANPAY" once the capture screen has read a code; the amount typed; scan channels. */
	public static String jumpFlag = "";
	/** The bound reader found by 800245 (name, Bluetooth address, line); set while connecting to it. */
	public static com.landicorp.robert.comm.api.DeviceInfo deviceInfo;
	/**
	 * Starts false; whoever sets it true has to set it false again on every outcome, or later
	 * connects will see a stale flag.
	 */
	public static boolean connecting;
	public static String orderAmount;
	public static String alipayCode;
	public static String wechatCode;
	/** Card payment: reader family (FILED1) and line (TER_PHONE_TYPE) of the bound reader, as 800245/queryTermConfig give them. */
	public static String sdkFlag = "";
	/**
	 * Like sdkFlag, these start as "", so string comparisons work before 800245 or queryTermConfig
	 * fill them.
	 */
	public static String sdkFlagType = "";
	public static String deviceType = "";
	public static String phoneType = "";
	/**
	 * Starts false, like every boolean here except swipeEnabled.
	 */
	public static boolean tyDeviceInited;
	/** The TY reader's events are taken while this holds (SwingLDCardActivity$25). */
	public static boolean swipeEnabled = true;
	/** The card last read (number, "01" IC / "02" magnetic) and the payment's settings. */
	public static String cardNo;
	public static String cardType;
	public static String tranType;
	public static String payMessage;
	public static String payMode;
	public static String selectedChannel;
	public static String paymentAppType;
	public static String signedFlag = "";
	public static boolean payTipPending;
	public static String userId;
	/** Card verification during a payment: the card checked and its result. */
	public static String authType;
	public static String authCardNo;
	public static String authResult;
	public static String creditAuthImg;
	public static Object bankCardAuthInfo;
	public static Object creditCardAuthInfo;
	/**
	 * Card verification screens: the card being verified ("1" bank card, "2" credit card; the
	 * payment that follows uploads the photo with its order), the user, the card photo (Base64),
	 * rate and device state.
	 */
	public static String currentStep;
	public static String username;
	public static String authImage;
	public static String rateFlag;
	public static boolean hasRateInfo;
	public static String rootPath;
	public static String deviceMac;
	/** The home page's user state (800003), read by its tiles and the account page. */
	public static int highStatus;
	public static int unreadCount;
	public static int userStatus;
	/**
	 * userStatus and usrStatus are separate fields, as are agentMerchantRelation and agnMerRel,
	 * blueMac and bluetoothMac, blueName and bluetoothName, terAction and terminalAction, and
	 * isQpass and isQpassPay. Writing one never changes its partner, so each reader must use the
	 * field its writer set.
	 */
	public static int usrStatus;
	public static String agentMerchantRelation;
	public static String agnMerRel;
	public static String alipay;
	public static String blueMac;
	public static String blueName;
	public static String bluetoothMac;
	public static String bluetoothName;
	public static String creditCardAuthState;
	public static String custRegStatus;
	public static String custType;
	public static String doubleRateType;
	public static String flagSn;
	public static String isCardPlay;
	public static String isCratm;
	public static String isNoTouchPay;
	public static String isQpass;
	public static String isQpassPay;
	public static String isSpAgent;
	public static String isSpPagt;
	public static String isTermActive;
	public static String realNameRequired;
	public static String selectedDeviceName;
	public static String takeCashToBank;
	public static String terAction;
	public static String terminalAction;
	public static String terminalActionCode;
	public static String userAuthType;
	public static String userKey;
	public static String wechat;
	/** "1": the service tiles that are built are open. */
	public static String functionFlag = "";
	/** The reader picked in a search. */
	public static android.bluetooth.BluetoothDevice selectedDevice;
	/**
	 * Independent of selectedDevice: setting one leaves the other as it was.
	 */
	public static com.landicorp.robert.comm.api.DeviceInfo selectedDeviceInfo;
	/** The reader family assumed when no reader was bound on this handset (XN, Bluetooth). */
	public static final String DEFAULT_SDK_FLAG = "02";
}
