/*
 * Holds the app's server endpoint addresses and bundled page locations as string constants;
 * nothing in it runs at call time. Most endpoints are formed by appending an XML resource name to
 * HOST, so one edit to HOST moves all of them together. Form pages are built on HOST_HTML, which
 * points into the Android asset folder and is loaded from the device, not the server. Every field
 * is a compile-time constant, so javac copies its value into each calling class, and a changed
 * value reaches a caller only after that caller is recompiled.
 */
package com.td.three.mmb.pay.beans;

import java.io.Serializable;

/**
 * The class has no instance fields and only static constants, so a serialized instance carries no
 * data: static fields are never written to the stream. Callers read the fields directly through
 * the class name and never need an instance.
 */
public class URLs implements Serializable {

	/**
	 * A fixed version ID stops the JVM from deriving one from the class shape. Adding, renaming or
	 * removing constants below therefore keeps the ID the same, and older serialized instances
	 * still deserialize.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * A separate base address from HOST. None of the HOST-based constants below use it, so
	 * changing this value leaves every HOST-derived endpoint where it was, and changing HOST
	 * leaves this one alone.
	 */
	public static final String hosttemp = "https://app.example/";
	/**
	 * Holds the same text as hosttemp but as its own literal rather than a reference to it. The
	 * two can drift apart if only one is edited, because the compiler does not link them.
	 */
	public static final String UP_SIGNATURE_URL = "https://app.example/";
	/**
	 * A complete address on the hosttemp server, written out in full instead of being concatenated
	 * from hosttemp. If that server's base changes, this literal must be edited by hand. It also
	 * does not follow the HOST plus XML name pattern that the rest of the class uses.
	 */
	public static final String CALL_URL = "https://app.example/ws_new_sh/transferController/execute.do";
	// 正式服务器
	 public static final String HOST = "https://pay.example/RMobPay/";
	/**
	 * An alias that always equals HOST because it is assigned from it. Since it is final and a
	 * constant expression, it cannot change at runtime. Any different address here means editing
	 * the source and recompiling every class that reads STG_URL, because the compiler inlines the
	 * value into those classes.
	 */
	public static final String STG_URL = HOST ;//地址可以本地修改
	// 接口文件后缀
	public static final String SUFFIX = ".xml";
	// js文件夹路径
	public static final String HOST_HTML = "file:///android_asset/";
	// 更新秘钥
	public static final String UPDATE_SECRETKEY = HOST + "900012.xml";
	// 更新秘钥成功
	public static final String UPDATE_SECRETKEY_SUCESS = HOST + "900013.xml";
	// 获取密钥
	public static final String GETMAINKEY = HOST + "900019.xml";
	// 刷卡
	public static final String LD_CHECK = HOST + "900011.xml";
	// 同盾 验证错误更新
	public static final String UPDATE_LD_MAC = HOST + "8002451.xml";
	// 下载卡bin信息
	public static final String UPDATE_TABLE_INFO = HOST + "downloadBinInfo.xml";
	// 下载卡bin信息回调
	public static final String UPDATE_TABLE_INFO_CALLBACK = HOST
			+ "downloadBinInfoCallBack.xml";
	// 检查终端软件版本信息
	public static final String TERMINAL_VERSION_CHECK = HOST
			+ "updateTermVersion.xml";
	// 检查终端软件更新本状态
	public static final String TERMINAL_SOFTWARE_UPDATE_STATUS = HOST
			+ "updateTermVersion2.xml";
	// pos机绑定
	public static final String BOUND_MOBILE_POS = HOST + "800226.xml";
	// 绑定Pos机成功后的信息确认
	public static final String BOUND_MESSAGE = HOST + "800227.xml";
	// 解绑定pos机
	public static final String QUERY_POS_UNBUNDING = HOST + "unwrapTrem.xml";
	// 分期接口
	public static final String USER_CASH_LOAN_FEE = HOST + "800039.xml";
	// 获取用户信息
	public static final String GET_USER_INFO = HOST + "800003.xml";
	// 更新用户信息
	public static final String UPDATE_USER_INFO = HOST + "800004.xml";
	// 修改用户信息
	public static final String CHANGE_USER_INFO = HOST + "800225B.xml";
	// 查询系统消息
	public static final String QUERY_SYSTEM_MSG = HOST + "getNotices.xml";
	// 升级查询
	public static final String VERSION_CHECK = HOST + "800190.xml";
	// 更新推送信息
	public static final String PUSHINFO = HOST + "PushInfo.xml";
	//综合查询点击商家广告图片获取的地址
	public static final String GETCLOUDBANNERS = HOST + "getCloudBanners.xml";

	// 查询登录key
	public static final String LOGINKEY = HOST + "loginkey.xml";
	// 注册获取手机验证码
	public static final String GET_IDENTIFYING_CODE = HOST + "800000.xml";
	// 注册
	public static final String USER_REGISTER = HOST + "800002.xml";
	// 登陆首页
	public static final String USER_LOGIN_IN = HOST + "800011.xml";
	// 获取手机验证码
	public static final String CHECKING_MOBILE_CODE = HOST + "800001.xml";
	// 修改登陆密码
	public static final String UPDATE_PASSWORD = HOST + "800005.xml";
	// 修改交易密码
	public static final String UPDATE_PAY_PASSWORD = HOST + "800007.xml";
	// 设置安全问题
	public static final String SET_SAFE_QUESTION = HOST + "800009.xml";
	// 登出
	public static final String USER_LOGOUT = HOST + "800012.xml";
	// 查询余额
	public static final String QUERY_BALANCE = HOST + "800013.xml";
	// 验证原密码与新密码是否相同
	public static final String ISSAMEPASSWORD = HOST + "isSamePassword.xml";
	// 查询安全问题
	public static final String QUERY_SAFE_QUESTOIN = HOST + "800010.xml";
	// 充值
	public static final String USER_FILL_MONEY = HOST + "800014.xml";
	// 提现
	public static final String USER_CASH_OUT = HOST + "800015.xml";
	// 账户明细
	public static final String DEAL_RECORD_QUERY = HOST + "800017.xml";
	// 获取充值通道
	public static final String GETMOBPAY_CHANNEL = HOST
			+ "getMobPay_channel.xml";
	// 商铺身份验证
	public static final String STORE_IDENTITY_CHECK = HOST
			+ "seniorCertification.xml";
	// 设置/重置登陆验证码
	public static final String REGET_PASSWORD = HOST + "800006.xml";
	// 修改手机号码
	public static final String MODIFY_LOGIN_PHONE = HOST
			+ "changeLoginPhone.xml";
	// 重置支付密码
	public static final String REGET_PAY_PASSWORD = HOST + "800008.xml";
	// 获取支付验证码
	public static final String REGET_PAY_VERIFY_CODEP_LOGIN = HOST + "800123.xml";
	// 第三方充值交易明细查询
	public static final String QUERY_ORDER_DETAILS_RECHARGE = HOST
			+ "800029.xml";
	// 第三方提现交易明细查询
	public static final String QUERY_ORDER_DETAILS_CASH_OUT = HOST
			+ "800027.xml";
	// 扫码交易明细查询cbk
	public static final String TRANSACTIONFLOW_DETAIL = HOST
			+ "TRANSACTIONFLOW_DETAIL.xml";
	// 扫码交易明细查询
	public static final String MOBILEPAY_ORDER_DETAIL = HOST
			+ "MOBILEPAY_ORDER_DETAIL.xml";
	// 特殊交易明细查询
	public static final String SPECIAL_ORDER_DETAIL = HOST
			+ "SPECIAL_ORDER_DETAIL.xml";
	// 转账交易明细查询
	public static final String QUERY_ORDER_DETAILS_TRANSFER_OUT = HOST
			+ "800018.xml";
	// 转账交易转入明细查询
	public static final String QUERY_ORDER_DETAILS_TRANSFER_IN = HOST
			+ "800030.xml";
	// 消费明细查询
	public static final String QUERY_ORDER_DETAILS_CONSUME = HOST
			+ "800026.xml";
	// 支付首页底部轮播图片
	public static final String GET_BANNERS_IMGS = HOST + "getBanners.xml";
	// 实名认证
	public static final String REAL_NAME_AUTHENTICATION = HOST + "800225.xml";

	// ************************************************************************* 手机支付
	public static final String BANK_CARD_BOUND = HOST + "800023.xml";
	/**
	 * This block follows the same pattern as the rest of the class: HOST plus a numbered XML
	 * resource name. Only the numeric resource name tells these endpoints apart, so two constants
	 * with the same number reach the same server operation whatever their field names say.
	 */
	public static final String BANK_CARD_BOUND_LIST = HOST + "800025.xml";
	/**
	 * Built on HOST like its neighbours. With HOST as a compile-time constant, the finished string
	 * is a single literal in the class file, and no concatenation runs when it is read.
	 */
	public static final String BANK_CARD_UNBOUND = HOST + "800024.xml";
	/**
	 * HOST plus its own numbered resource. A request meant for this endpoint reaches a different
	 * operation if the number is changed, because the field name plays no part in routing.
	 */
	public static final String PAY_ORDER = HOST + "800019.xml";
	/**
	 * Same construction as the entries above. The field name is spelled as it stands and callers
	 * refer to it by that exact spelling, so renaming it means updating every reference.
	 */
	public static final String ORDER_CANCLE = HOST + "800021.xml";
	/**
	 * HOST plus a numbered resource name. Like every HOST-based field, it moves to a new server
	 * automatically when HOST is edited and the callers are recompiled.
	 */
	public static final String ORDER_REFUND = HOST + "800022.xml";
	/**
	 * Builds the same string as DEAL_RECORD_QUERY, because both append the same resource name to
	 * HOST. The two constants therefore reach one endpoint, and editing either one alone makes
	 * them diverge.
	 */
	public static final String USER_ORDER_LIST = HOST + "800017.xml";
	/**
	 * The last entry of the mobile-payment block. It is built the same way as its neighbours, and
	 * its resource number is not shared with any other constant in this class.
	 */
	public static final String USER_TRANSFER = HOST + "800016.xml";
	// *****************************************************************************机票订单
	public static final String ORDER_AIR_TICKET = HOST + "800151.xml";
	// 普通流量订单
	public static final String PHONE_RECHARGE_ORDER = HOST + "800237.xml";
	// 机票查询
	public static final String QUERY_AIR_TICKET = HOST + "800150.xml";
	// ******************************************************酒店
	// 酒店信息
	public static final String QUERY_HOTEL_INFO = HOST + "800130.xml";
	// 酒店详情
	public static final String QUERY_HOTEL_DETAIL = HOST + "800131.xml";
	// 酒店订单
	public static final String HOTEL_ORDER = HOST + "800132.xml";
	// ******************************************************** 火车票
	// 订票
	public static final String ORDER_TRAIN_TICKET = HOST + "800111.xml";
	// 查询
	public static final String QUERY_TRAIN_TICKET = HOST + "800110.xml";
	// 查询钱包中的钱
	public static final String QUERY_BALANCE_WITH_CARD = HOST + "800116.xml";
	// 我的机票订单查询
	public static final String MY_TRAIN_TICKET_ORDER = HOST + "800114.xml";
	// ******************************************************
	// 手机充值表单
	public static final String MOBILE_RECHARGE = HOST_HTML
			+ "mobile_recharge.html";
	// 签约表单
	public static final String SIGNATURE = HOST_HTML + "signature.html";

	// 是否表单
	public static final String YES_OR_NO = HOST_HTML + "yes_or_no.html";

	// 账户明表单
	public static final String TRANSFER_ACCOUNT = HOST_HTML
			+ "transfer_account.html";

	// 转账延时
	public static final String ORDER_DELAY = HOST + "800020.xml";
	// 查询银行省市
	public static final String QUERY_BANK_PROVINCE_CITY = HOST + "800242.xml";
	// 查询银行省市（不带用户名）
	public static final String QUERY_BANK_PROVINCE_CITY_WITHOUT_USERNAME = HOST
			+ "800243.xml";
	// 查询银行卡命名
	public static final String QUERY_BANK_NAME = HOST + "800244.xml";

	// 支付类型接口
	public static final String USER_FILL_MONEY_TYPE = HOST + "800245.xml";
	// 海科输入卡号查询银行卡名称
	public static final String GET_BANK_NAME_BY_CARDNUM = HOST
			+ "getBankNameForC.xml";
	// 更新欢迎页图片
	public static final String GETFIRSTIMG = HOST + "getFirstIMG.xml";

	// 获取充值后消息
	public static final String QUERY_SYSTEM_MESSAGE = HOST + "800246.xml";

	// 获取充值费率
	public static final String RECHARGE_FEE = HOST + "800247.xml";
	// *********************************************************流量充值
	// 流量订单
	public static final String PHONE_RECHARGE_QUERY = HOST + "800236.xml";
	// ********************************************************拉卡拉
	// 商户认证信息查询
	public static final String QUERY_Business_INFO = HOST
			+ "getUserCertificationInf2.xml";
	// 已认证商户信息查询
	public static final String QUERY_Verified_INFO = HOST
			+ "getUserCertificationInf.xml";
	// 除公私业务外其他业务
	public static final String PUBLIC_PAYMENT_QUERY = HOST + "800252.xml";

	// 随行付
	public static final String BINDQRCODE = HOST + "bindQrCode.xml";
	// 追加想要的商家类型
	public static final String INSUSRQUE = HOST + "InsUsrQue.xml";
	// 查询随行付 终端 是否绑定通联云支付
	public static final String QERY_POS_TimePay = HOST + "TimePay.xml";
	// *******************************************************查询POS机的费率
	public static final String QUERY_Card_INFO = HOST + "getTermInf.xml";

	// 应用推广获取可推荐商家信息
	public static final String QUERYRECOMMENDEDINFOFORAPP = HOST
			+ "queryRecommendedInfoForApp.xml";

	// 应用推广分享查看修改密码时调用的对应的表单
	public static final String DEVELOP_APPLY_INFOSHOW_ = HOST_HTML
			+ "develop_apply_infoshow_.html";
	// 应用推广分享查询提交商家信息是的js方法
	public static final String DEVELOP_APPLY = HOST + "insertRecommended.xml";
	// 应用推广分享查看自己的分享状态的对应的表单
	public static final String DEVELOP_QUERY_CUSTOM_INFO_ = HOST_HTML
			+ "develop_query_custom_info_.html";
	// 应用推广分享查询商家可获取的总的推广金额
	public static final String QUERYYUNQUOTA = HOST + "queryYunQuota.xml";
	// 应用推广分享查询用户的账户明细地址
	public static final String USERSHARELINK = HOST + "USERSHARELINK.xml";
	// 应用推广分享查询用户获取的识别码
	public static final String USENEWYEARCDKEY = HOST + "useNewYearCDkey.xml";

	// 刷卡交易下单
	public static final String CARD_PAY_NEW = HOST + "800800.xml";
	// 实时交易下单
	public static final String CARD_PAY = HOST + "800222.xml";
	// 账户出款下单
	public static final String ACCOUNT_PAY = HOST + "800221.xml";
	// 账户充值下单
	public static final String ACCOUNT_RECHARGE = HOST + "800301.xml";
	// 账户充值/冲返上传签名
	public static final String UPLOAD_SIGN = HOST + "800301.xml";
	// 支付宝充值下单接口
	public static final String ALIPAY_RECHARGE_ORDER = HOST + "800240.xml";
	// 游戏类型和游戏数据查询
	public static final String GAME_ID_QUERY = HOST + "800231.xml";
	// 数据查询
	public static final String GAME_INFO_QUERY = HOST + "800232.xml";
	// 游戏服务器查询
	public static final String GAME_SERVER_QUERY = HOST + "800233.xml";
	// 下单产生订单号
	public static final String GAME_RECHARGE_ORDER = HOST + "800234.xml";
	// 彩票期号查询
	public static final String LOTTERY_ISSUE_QUERY = HOST + "800431.xml";

	// 信用卡审核表单
	public static final String CREDIT_CARD_PAY = HOST_HTML
			+ "credit_card_pay.html";

	// 游戏充值表单
	public static final String GAME_RECHARGE = HOST_HTML + "game_recharge.html";
	// qq游戏充值表单
	public static final String GAME_RECHARGE_QQ = HOST_HTML
			+ "game_recharge_qq.html";
	// 微信游戏充值表单
	public static final String GAME_RECHARGE_GAME = HOST_HTML
			+ "game_recharge_game.html";
	// 查询信用卡认证的地址
	public static final String FINDCREDITCARDAUTH = HOST
			+ "findCreditCardAuth.xml";
	// 信用卡认证提示信息
	public static final String CREDITCARDAUTHTIPS = HOST + "getPopupMSG.xml";
	// 判断是否为信用卡
	public static final String CHECKISCREDITCARD = HOST
			+ "checkIsCreditCard.xml";
	// 查询是否在拉卡拉认证通过
	public static final String VERIFYCREDITCARD = HOST
			+ "checkCreditCardAuthInfo.xml";
	// 信用卡认证
	public static final String INSERTCREDITCARDAUTHINFO = HOST
			+ "insertCreditCardAuthInfo.xml";
	// 查询信用卡认证
	public static final String QUERYCREDITCARDAUTHINFO = HOST
			+ "queryCreditCardAuthInfo.xml";
	// 查询银行卡认证
	public static final String QUERYBANKCARDAUTHINFO = HOST
			+ "queryBankCardAuthInfo.xml";
	// 银行卡认证
	public static final String INSERTBANKCARDAUTHINFO = HOST
			+ "insertBankCardAuthInfo.xml";

	// 交易中不能退出表单
	public static final String PAYCANCEL = HOST + "payCancel.xml";
	// 信息大全表单
	public static final String QUERYINFOMATION = HOST + "queryinformation.xml";
	// 收款类型查询
	public static final String TCODEPAYMENT = HOST + "TcodePayment.xml";
	// 二维码收款类型查询
	public static final String SCANCODEPAYMENT = HOST + "Scancodepayment.xml";
	// 通过二维码收款类型进行下单
	public static final String PUBLICPAYCODEGENERATED = HOST
			+ "PublicPayCodeGenerated.xml";

	// 打印小票
	public static final String printreceipt = HOST + "printreceipt.xml";
	// 提现费率txamtfee
	public static final String TXAMTFEE = HOST + "txamtfee.xml";
	// 查询手续费
	public static final String QUERYTERMONSALEINFO = HOST
			+ "queryTermOnSaleInfo.xml";

	// 查询用户的上级推荐人
	public static final String QERYORDERUSERSINF = HOST
			+ "qeryOrderUsersInf.xml";
	// 发送安全问题和答案
	public static final String QRYQUESINF = HOST + "qryQuesInf.xml";
	// 获取用户登录安全问题
	public static final String QRYUSRQUES = HOST + "qryUsrQues.xml";

	/**
	 * A fixed identifier string, not an address. It is not derived from HOST, so moving the server
	 * does not change it. Keeping it as a String preserves all fourteen characters, including the
	 * leading zeros, which a numeric type would lose.
	 */
	public static final String TELLERID = "00000000000001";

	// 红 包
	public static final String REWARD_QUERY = "file:///android_asset/reward_query.html";
	// 保存的是可以配置的属性
	public static final String CONTROL_PARAMETER = HOST + "queryTermConfig.xml";
	// 查询铜板法制
	public static final String TRADE_REWARD_QUERY = HOST + "queryReward.xml";
	// 查询商户是否暂存公户
	public static final String WHEONTIME = HOST + "wheOnTime.xml";
	// 商户信息变更
	public static final String MERINFO_CHANGE = HOST + "merinfochange.xml";

	// 获取中国银联证书
	public static final String CITY_BANK_CERTIFICAT = HOST
			+ "citybankcertificat.xml";

	// 错误日志
	public static final String ErrLog = HOST + "ErrLog.xml";

	// 非刷卡网银查询
	public static final String QUERYREACHING = HOST + "queryReaching.xml";
	// 查询未读消息数量
	public static final String QUERYNOTREADCOUNT = HOST
			+ "queryNotReadCount.xml";
	// 增加阅读记录
	public static final String INSERTREADNOTICELOG = HOST
			+ "insertReadNoticeLog.xml";

	// 个体信息填写表单
	public static final String MPOSE_APPLY = HOST_HTML + "mpose_apply.html";

	// mpos添加详情表单
	public static final String MPOS_DETAIL = HOST_HTML + "mpos_detail.html";

	// mpos添加详情表单
	public static final String MPOSE_PURCHAR = HOST_HTML
			+ "mpose_purchar.html";

	// 修改密码时校验手机验证码和身份证
	public static final String CHECKING_MOBILE_CODE_IDCARD = HOST
			+ "ALTERPASSWD.xml";

	// 查询蓝牙数据
	public static final String GET_BLUETOOTH_INFO = HOST + "8002451yhy.xml";

	// 绑定提现功能
	public static final String MERBINDINGCASHOUT = HOST + "merbindCashout.xml";
	// 查询商户信息
	public static final String QUERY_STORE_INFO = HOST + "getUserInf.xml";

	// 用于提现的额度和提难的次数的查询
	public static final String GET_MERCHANT_LIMIT = HOST + "searchLimit.xml";

	// 提现界面银行判断接口
	public static final String BANK_MONEY_LIMIT_JUDGE = HOST
			+ "queryQuota.xml";

	// 兑换账单列表
	public static final String GETEXBILLLIST = HOST + "getexbilllist.xml";
	// 兑换账单详情
	public static final String GETEXBILLINF = HOST + "getexbillinf.xml";
	// 提交兑换账单信息
	public static final String SUBMITEXCHANGBILLINFO = HOST
			+ "submitexchangbillInfo.xml";

}
