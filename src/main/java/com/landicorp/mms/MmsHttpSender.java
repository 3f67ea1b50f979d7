/*
 * Posts an encoded MMS byte array over HTTP to a message center URL through a proxy, and reports
 * success as a boolean. The setters are instance methods but write static fields, so a value set
 * through any instance is what every later postMms call reads. postMms needs a non-null URL from
 * setMmsCenter, or it returns false without any network work. Each call builds its own
 * DefaultHttpClient with the proxy route and a 30 s connect timeout, and posts the bytes as
 * application/vnd.wap.mms-message. Only status 200 counts as success, and any exception also gives
 * false.
 */
package com.landicorp.mms;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

import com.landicorp.log.Logger2;

/**
 * 彩信发送器，向服务器发送彩信字节流
 */
class MmsHttpSender {
    
    private final static String LOG_TAG = "landi_tag_mms";
    
    // 代理
    private static String proxyHost;
    /**
     * Read once at class load from the system property mms.proxy.port; an unset or non-integer
     * value gives 80.
     */
    private static final int PROXY_PORT = Integer.getInteger("mms.proxy.port", 80);
    
    // 头文件
    private static final String ACCEPT_HEADER = "Accept";
    private static final String ACCEPT_LANGUAGE_HEADER = "Accept-Language";
    private static final String ACCEPT_TYPES = "*/*, application/vnd.wap.mms-message, application/vnd.wap.sic";
    
    private static String mmsCenterUrl;
    
    /**
     * 发送彩信
     * @param data 彩信字节流
     * @return true则发送成功
     */
    public static boolean postMms(byte[] data)
    {
        Logger2.debug(LOG_TAG, "进入sendMMS方法");
        if (mmsCenterUrl == null) {
            Logger2.debug(LOG_TAG, "mmsCenter == null");
            return false;
        }

        try {
            // The host comes from setProxy and becomes the client's default proxy route, so the
            // request for mmsCenterUrl goes through that host on PROXY_PORT.
            HttpHost proxy = new HttpHost(proxyHost, PROXY_PORT);
            HttpParams httpParams = new BasicHttpParams();

            httpParams.setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
            // 30000 ms bounds only connection setup; no socket read timeout is set on these
            // params.
            HttpConnectionParams.setConnectionTimeout(httpParams, 30000);

            HttpClient httpClient = new DefaultHttpClient(httpParams);
            HttpPost post = new HttpPost(mmsCenterUrl);

            ByteArrayEntity postEntity = new ByteArrayEntity(data);
            postEntity.setContentType("application/vnd.wap.mms-message");
            
            post.setEntity(postEntity);
            post.addHeader(ACCEPT_HEADER, ACCEPT_TYPES);
            post.addHeader(ACCEPT_LANGUAGE_HEADER, "UTF-8");
            post.addHeader("user-agent", "Mozilla/5.0(Linux;U;Android 2.1-update1;zh-cn;ZTE-C_N600/ZTE-C_N600V1.0.0B02;240*320;CTC/2.0)AppleWebkit/530.17(KHTML,like Gecko) Version/4.0 Mobile Safari/530.17");
            
            HttpProtocolParams.setContentCharset(httpClient.getParams(), HTTP.UTF_8);
            Logger2.debug(LOG_TAG, "准备执行发送");
            HttpResponse response = httpClient.execute(post);
            Logger2.debug(LOG_TAG, "开始发送");
            StatusLine status = response.getStatusLine();
            Logger2.debug(LOG_TAG, "status: " + status.getStatusCode());
            // Any other code, including other 2xx codes such as 204, returns false after the code
            // and reason phrase are logged.
            if (status.getStatusCode() != HttpStatus.SC_OK) {
                Logger2.error(LOG_TAG, "!200"+" 服务器连接失败 HTTP error: " + status.getStatusCode() + "\r\n" + status.getReasonPhrase());
                return false;
            }
        } catch (Exception e) {
            // Network errors and request-building failures end here; the trace goes to stderr
            // rather than Logger2, and the result is false.
            e.printStackTrace();
            return false;
        }
        return true;
    }
    
    /**
     * 设置彩信中心
     * @param mmsc 彩信中心地址
     */
    public void setMmsCenter(String mmsc) {
        Logger2.debug(LOG_TAG, "setMmsCenter:" + mmsc);
        mmsCenterUrl = mmsc;
    }
    
    /**
     * 设置代理
     * @param proxy 代理
     */
    public void setProxy(String proxy) {
        Logger2.debug(LOG_TAG, "setProxy:" + proxy);
        proxyHost = proxy;
    }
}
