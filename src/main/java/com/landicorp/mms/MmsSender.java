/*
 * Sends a single MMS over the mobile data connection and also offers a plain SMS send. sendMms
 * runs in a fixed order. First configureApnForSim picks the message center, proxy and APN name
 * from the SIM subscriber ID, and these go into MmsHttpSender's static fields. Then
 * enableMmsNetwork turns off Wi-Fi and asks for the MMS network feature. If the feature is still
 * starting, it waits on connectionReady, which ConnectivityReceiver opens when a CONNECTED
 * broadcast for apnName arrives, and then requests a route to the proxy. Only then is the PDU
 * built and posted. Afterwards the receiver is unregistered and the network feature is released,
 * whatever the result.
 */
package com.landicorp.mms;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.ConditionVariable;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.landicorp.log.Logger2;
import com.landicorp.util.ThreadUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * 发送MMS
 */
public class MmsSender {
    
    private static final String LOG_TAG = "landi_tag_andcomlib_MMS";
    
    /**
     * Actions of the sent and delivered broadcasts that sendSms attaches; no receiver for them is
     * registered in this class.
     */
    private static final String SEND_ACTION_NAME = "SMS_SEND_ACTION";
    private static final String DELIVERED_ACTION_NAME = "SMS_DELIVERED_ACTION";
    
    private static final int CONNECT_TIMEOUT_MS = 30000;
    
    // 中国电信
    public static String telecomMmscUrl  = "http://mmsc.vnet.mobi"; // 彩信服务器
    /**
     * All three proxy defaults read the same system property mms.proxy once at class load, so
     * setting it replaces the proxy of every carrier branch. The fields are public and non-final,
     * so callers can also overwrite them before sendMms.
     */
    public static String telecomProxyIp  = System.getProperty("mms.proxy", "10.0.0.200"); // 代理
    // 中国移动
    public static String mobileMmscUrl = "http://mmsc.monternet.com"; // 彩信服务器
    public static String mobileProxyIp  = System.getProperty("mms.proxy", "10.0.0.172"); // 代理
    // 中国联通
    public static String unicomMmscUrl  = "http://mmsc.vnet.mobi"; // 彩信服务器
    public static String unicomProxyIp  = System.getProperty("mms.proxy", "10.0.0.172"); // 代理
    
    Context context;

    /**
     * mmscUrl, proxyHost and apnName are set only by configureApnForSim; if no prefix matches,
     * they keep their earlier values, which are null on a new instance.
     */
    String mmscUrl;
    String proxyHost;
    String apnName;
    ConnectivityManager connectivityManager;
    /**
     * Opened by ConnectivityReceiver on CONNECTED and closed again after a successful wait, so the
     * next wait blocks anew.
     */
    ConditionVariable connectionReady;
    /**
     * Non-null only after enableMmsNetwork has registered it; sendMms unregisters and clears it.
     */
    ConnectivityReceiver receiver;
    
    /**
     * 构造方法
     * @param context 上下文
     */
    public MmsSender(Context context) {
        this.context = context;
        connectionReady = new ConditionVariable();
        connectivityManager = (ConnectivityManager)this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
    
    /**
     * 发送短信
     * @param number 手机号
     * @param content 短信内容
     */
    public void sendSms(String number, String content)
    {
        SmsManager smsManager = SmsManager.getDefault();
        Intent sentIntent = new Intent(SEND_ACTION_NAME);
        // Both PendingIntents use request code 0 and flags 0; their actions differ, so they are
        // distinct broadcasts.
        PendingIntent sendPendingIntent = PendingIntent.getBroadcast(context, 0, sentIntent, 0);
        Intent deliverIntent = new Intent(DELIVERED_ACTION_NAME);
        PendingIntent deliverPI = PendingIntent.getBroadcast(context, 0, deliverIntent, 0);
        smsManager.sendTextMessage(number, null, content, sendPendingIntent, deliverPI);
    }
    
    /**
     * 发送彩信
     * @param phoneNumber 手机号
     * @param messageText 彩信主题
     * @param attachmentPath 附件路径
     * @return true则发送成功
     */
    public boolean sendMms(String phoneNumber, String attachmentPath, String messageText)
    {
        // With an unmatched or missing subscriber ID, mmscUrl stays null on a new instance and
        // postMms returns false, but the network steps still run and are still released.
        configureApnForSim(context);
        
        MmsHttpSender sender = new MmsHttpSender();
        sender.setMmsCenter(this.mmscUrl);
        sender.setProxy(this.proxyHost);
        
        boolean result = false;
        
        result = enableMmsNetwork();
        if (result) {
            MmsMessageBuilder builder = new MmsMessageBuilder(context, phoneNumber, messageText);
            builder.addAttachment(attachmentPath);
            // Reached only when the network came up; otherwise result stays false from
            // enableMmsNetwork and no PDU is built.
            result = MmsHttpSender.postMms(builder.buildPdu());
        }
        // Receiver只在等待网络时注册过
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
        
        // 0 is the value of ConnectivityManager.TYPE_MOBILE, the same type passed to
        // startUsingNetworkFeature; this release runs on every path, including failure.
        connectivityManager.stopUsingNetworkFeature(0, "enableMMS");
        return result;
    }
    
    /**
     * 判断SIM卡是移动、联通还是电信，然后选择相应的彩信中心、代理和APN
     * @param context 上下文
     */
    private void configureApnForSim(Context context)
    {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String subscriberId = telephonyManager.getSubscriberId();

        // A null ID skips every branch and leaves the previous settings unchanged.
        if (subscriberId != null) {
            if(subscriberId.startsWith("46000") || subscriberId.startsWith("46002")) {
                Logger2.debug("landi_tag_andcomlib_MMS", "当前SIM卡：移动网络");
                mmscUrl = mobileMmscUrl;
                proxyHost = mobileProxyIp;
                apnName =  "cmwap";
            } else if (subscriberId.startsWith("46001")) {
                Logger2.debug("landi_tag_andcomlib_MMS", "当前SIM卡：联通");
                mmscUrl = unicomMmscUrl;
                proxyHost = unicomProxyIp;
                apnName =  "3gwap";
            } else if(subscriberId.startsWith("46003")){
                Logger2.debug("landi_tag_andcomlib_MMS", "当前SIM卡：电信");
                mmscUrl = telecomMmscUrl;
                proxyHost = telecomProxyIp;
                apnName =  "ctwap";
            }
        }
    }
    
    /**
     * 将IP地址转化为int类型
     * @param host 地址
     * @return int类型的主机地址
     */
    private static int resolveIpAddress(String host){
        InetAddress inetAddress;
        try {
            inetAddress = InetAddress.getByName(host);
        } catch (UnknownHostException e) {
            // On a failed lookup, -1 is returned and is still passed on as the host address.
            return -1;
        }
        byte[] addrBytes;
        int addr;
        addrBytes = inetAddress.getAddress();
        addr = ((addrBytes[3] & 0xff) << 24)
                | ((addrBytes[2] & 0xff) << 16)
                | ((addrBytes[1] & 0xff) << 8)
                |  (addrBytes[0] & 0xff);
        return addr;
    }

    /**
     * 将APN和路由配置入系统
     * @return true则配置成功
     */
    private boolean enableMmsNetwork()
    {
        boolean result = false;
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi is turned off and nothing here turns it back on, so it stays off after sendMms
        // returns.
        if (wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(false);
        }
        
        int resultInt = connectivityManager.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, "enableMMS");
        Logger2.debug("landi_tag_andcomlib_MMS", "startUsingNetworkFeature = " + resultInt);
        // 0 counts as the network already being up and skips both the wait and the route request;
        // 1 leads to the wait below; any other value leaves result false.
        switch(resultInt) {
            case 0:
                result = true;
                break;

            case 1:
                receiver = new ConnectivityReceiver();

                // 注册Receiver， 接收网络状态改变广播
                IntentFilter filter = new IntentFilter();
                filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

                // Registered before the wait, so a CONNECTED that comes within it is not missed.
                // Waits up to CONNECT_TIMEOUT_MS (30 s) for CONNECTED. On timeout the receiver
                // stays registered until sendMms removes it.
                context.registerReceiver(receiver, filter);
                // This pause comes before the timed wait, so the 30 s limit counts from its
                // return.
                ThreadUtils.sleep(5000);

                // 阻塞等待网络设置完毕
                if (connectionReady.block(CONNECT_TIMEOUT_MS)){
                    connectionReady.close();
                } else {
                    // On timeout no route is requested and false is returned.
                    break;
                }

                // 建立路由
                result = connectivityManager
                        .requestRouteToHost(ConnectivityManager.TYPE_MOBILE_MMS, resolveIpAddress(proxyHost));
                Logger2.debug("landi_tag_andcomlib_MMS", "requestRouteToHost = " + result);
                break;
        }
        
        return result;
    }
    
    /**
     * 网络变化Receiver
     */
    class ConnectivityReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                NetworkInfo mNetworkInfo = (NetworkInfo) intent
                        .getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                // Broadcasts for other APNs are ignored; TextUtils.equals handles null, so with
                // apnName null only broadcasts with no extra info pass.
                if (TextUtils.equals(mNetworkInfo.getExtraInfo(), apnName))
                {
                    if (mNetworkInfo.getState() == NetworkInfo.State.CONNECTED) {
                        Logger2.debug("landi_tag_andcomlib_MMS", "NetworkInfo.State.CONNECTED");
                        // Opening wakes the blocked enableMmsNetwork; if this arrives before block
                        // is called, block returns at once.
                        connectionReady.open();

                    } else if (mNetworkInfo.getState() == NetworkInfo.State.DISCONNECTED) {

                        // A DISCONNECTED state is only logged; it neither wakes nor fails the
                        // wait, which then ends by timeout.
                        Logger2.debug("landi_tag_andcomlib_MMS", "NetworkInfo.State.DISCONNECTED");
                    }
                }
            }
        }
    }
}
