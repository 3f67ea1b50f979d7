/*
 * Sends SMS messages by HTTP POST to a gateway and reduces the outcome to 0 for success or -1 for
 * failure. sendSms gets the gateway URL and account fields from the Etf context through
 * buildParams and toNameValuePair. It then fills in the recipient and text, posts the form, and
 * checks the plain-text reply for success markers or looks it up in codeMessages. sendSmsDirect
 * posts a fixed XML-form request to a fixed address and reads the reply with
 * XmlSmsSender.parseResponse. Both methods share one static HttpClient backed by a multi-threaded
 * connection manager, and each call releases its connection in a finally block.
 */
package com.sms.gateway;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Named;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;

import tangdi.engine.context.Etf;
import tangdi.engine.context.Log;

/**<p><b>文件名：</b>SmsSender.java</p>
 * <p><b>说明：</b>发送短信工具类</p>
 */
public class SmsSender
{
    /** http工具 */
    private static HttpClient client = new HttpClient(new MultiThreadedHttpConnectionManager());

    /**
     * Context key for the gateway URL; XmlSmsSender reads the same key.
     */
    private static String urlKey = "G_SEND_MSG_URL_JS";

    /**
     * Each of these seven keys is both the Etf lookup key and, after toNameValuePair strips the
     * first G_ and lowercases it, the form field name; G_CORP_PWD becomes corp_pwd, which sendSms
     * masks in its log.
     */
    private static String corpIdKey = "G_CORP_ID";

    private static String corpPwdKey = "G_CORP_PWD";

    private static String corpServiceKey = "G_CORP_SERVICE";

    /**
     * The mobile and message-content keys must stay fourth and fifth in buildParams, because
     * sendSms overwrites indexes 3 and 4 with the caller's values.
     */
    private static String mobileKey = "G_MOBILE";

    private static String msgContentKey = "G_MSG_CONTENT";

    private static String corpMsgIdKey = "G_CORP_MSG_ID";

    private static String extKey = "G_EXT";

    /**
     * Maps the gateway's trimmed reply text to a readable reason; describeErrorCode looks up the
     * whole reply, so a reply that is not exactly one of these codes yields null in the failure
     * log.
     */
    private static Map<String, String> codeMessages = new HashMap<String, String>();

    static {
        // The map is created again here, replacing the instance from the field initializer.
        codeMessages = new HashMap<String, String>();
        codeMessages.put("-10", "余额不足");
        codeMessages.put("-11", "账号关闭");
        codeMessages.put("-12", "短信内容超过500字或为空");
        codeMessages.put("-13", "手机号码超100条或合法的手机号码为空");
        codeMessages.put("-14", "用户访问频率过高");
        codeMessages.put("-15", "用户访问方式不是post方式");
        codeMessages.put("-16", "用户名不存在");
        codeMessages.put("-17", "密码错误");
        codeMessages.put("-18", "指定访问ip错误");
        codeMessages.put("-19", "通道代码错误");
        codeMessages.put("-20", "小号指定错误");
        codeMessages.put("-21", "短信内容有敏感词");
        codeMessages.put("-22", "黑名单");
        codeMessages.put("-23", "一级账户");
        codeMessages.put("100", "余额不足");
        codeMessages.put("101", "账号关闭");
        codeMessages.put("102", "短信内容超过500字或为空或内容编码格式不正确");
        codeMessages.put("103", "手机号码超过50个或合法的手机号码为空");
        codeMessages.put("104", "用户访问时间间隔低于50毫秒");
        codeMessages.put("105", "用户访问方式不是post方式");
        codeMessages.put("106", "用户名不存在");
        codeMessages.put("107", "密码错误");
        codeMessages.put("108", "指定访问ip错误");
        codeMessages.put("109", "业务不存在");
        codeMessages.put("110", "小号不合法");
        codeMessages.put("111", "短信内容内有敏感词");
    }

    /**
     * 发送短信（借口访问方式）
     * @param mobile
     *          接收短信的手机号
     * @param content
     *          短信内容
     * @return
     *          0 成功，-1失败
     */
    @Named("SendSmsMsgJS2")
    public static int sendSms ( @Named ( "mobile" ) String mobile, @Named("msg") String content)
    {
        // Starts as failure; only a 200 reply carrying a success marker sets it to 0.
        int result = -1;
        // The reply charset is set on the shared client, so it applies to every request sent
        // through it, not just this one.
        client.getParams().setParameter("http.protocol.respBody-charset", "GBK");
        String url = Etf.getChildValue(urlKey);
        // Without a configured URL nothing is sent and -1 is returned.
        if (url == null)
        {
            Log.info("发送信息地址为空，出现错误。%s", new Object[] { url });
            return result;
        }

        Log.info("发送手机号：%s", new Object[] { mobile });
        Log.info("发送内容：%s", new Object[] { content });

        PostMethod method = null;
        try
        {
            NameValuePair[] params = buildParams();
            // Replaces whatever the context held for the mobile and msg_content fields with the
            // arguments.
            params[3].setValue(mobile);
            params[4].setValue(content);
            // Builds a query-style copy of the form for logging only; the request body itself
            // comes from params.
            StringBuffer pData = new StringBuffer();
            for ( NameValuePair nvp : params )
            {
                pData.append(nvp.getName());
                // 密码不写入日志
                pData.append("=" + ("corp_pwd".equals(nvp.getName()) ? "******" : nvp.getValue()));
                pData.append("&");
            }
            // Drops the trailing &; params always has seven entries, so the buffer is never empty,
            // and corp_id=a&corp_pwd=******&...&ext=& becomes ...&ext=.
            String reqBuffer = pData.toString().substring(0, pData.toString().length() - 1);

            method = new PostMethod(url);

            method.setRequestHeader("Accept",
                    "image/jpeg,application/x-ms-application,image/gif,"
                            + "application/xaml+xml, image/pjpeg, application/x-ms-xbap, application/vnd.ms-excel, "
                            + "application/vnd.ms-powerpoint, application/msword, application/x-shockwave-flash, */*");
            method.setRequestHeader("Accent-Language", "zh-CN");
            method.setRequestHeader("User-Agent",
                    "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 6.1; Trident/4.0; QQWubi 87; SLCC2; .NET CLR 2.0.50727; .NET CLR 3.5.30729; .NET CLR 3.0.30729; Media Center PC 6.0)");
            method.setRequestHeader("charset", "GBK");

            // GBK is set on the method's params for encoding the request body, matching the reply
            // charset set on the client.
            HttpMethodParams hparam = method.getParams();
            // 设置字符集为GBK
            hparam.setParameter("http.protocol.content-charset", "GBK");

            Log.info("发送的数据地址是: " + url + "?%s", new Object[] { reqBuffer });
            // 给Post方法添加参数
            method.setRequestBody(params);
            method.setDoAuthentication(false);

            // Sends the POST and returns the HTTP status; network failures throw and end as -1 in
            // the catch block.
            int returnCode = client.executeMethod(method);

            if (returnCode == HttpStatus.SC_OK)
            {
                String returnInfo = method.getResponseBodyAsString();
                Log.info("返回的字符串数据是：%s", new Object[] { returnInfo });
                // A null body is treated as empty, which then fails both marker checks.
                returnInfo = returnInfo == null ? "" : returnInfo.trim();
                // Success if the trimmed reply contains 0# anywhere, or OK# in any letter case;
                // for example 0#1 and ok#1 both pass.
                if (returnInfo.indexOf("0#") != -1
                        || returnInfo.toUpperCase().indexOf("OK#") != -1)
                {
                    // The count in the log is the reply with 0# and lowercase ok# removed, so 0#3
                    // logs 3.
                    Log.info("发送信息成功："
                            + returnInfo.replace("0#", "").replace("ok#", "") + "条。", new Object[0]);
                    result = 0;
                }
                else
                {
                    // Any other 200 reply is a failure, and its full text is looked up as an error
                    // code.
                    Log.info("发送信息失败：" + describeErrorCode(returnInfo) + "。", new Object[0]);
                }
            }
            else
            {
                // A non-200 status leaves the result at -1.
                Log.info(" 接收到的返回数据：%s", new Object[] { "请求返回出现问题！" });
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Any exception, including a network failure, is a failure.
            result = -1;
        }
        finally
        {
            // The method is null only if the failure came before it was created; otherwise its
            // connection goes back to the shared manager.
            if (method != null)
            {
                method.releaseConnection();
            }
        }
        return result;
    }

    /**
     * Builds the seven form fields from context values in a fixed order; missing values become
     * empty strings through toNameValuePair.
     */
    public static NameValuePair[] buildParams ()
    {
        NameValuePair[] data =
        { toNameValuePair(corpIdKey), toNameValuePair(corpPwdKey),
                toNameValuePair(corpServiceKey), toNameValuePair(mobileKey),
                toNameValuePair(msgContentKey), toNameValuePair(corpMsgIdKey),
                toNameValuePair(extKey) };

        return data;
    }

    /**
     * 发送测试短信（直连），固定的手机号和内容
     * @param mobile
     *          手机号，只写入输出
     * @param content
     *          短信内容，只写入输出
     * @return
     *          0 成功，-1失败
     */
    public static int sendSmsDirect ( @Named ( "mobile" ) String mobile, @Named("msg") String content)
    {
        // Follows the same flow as sendSms, but the address and the whole request, including
        // recipient and text, are fixed; the arguments are only printed.
        int result = -1;
        client.getParams().setParameter("http.protocol.respBody-charset", "GBK");
        String url = "http://sms-gateway.example:8081/APICenter/Able/SendSMS";
        if (url == null)
        {
            System.out.printf("发送信息地址为空，出现错误。%s", url);
            return result;
        }

        System.out.printf("发送手机号：%s", mobile);
        System.out.printf("发送内容：%s", content);

        PostMethod method = null;
        try
        {
            // The form has two fields: appid, and strxml, an XML document naming the account, key
            // code, recipient and message.
            NameValuePair[] params =
            { new NameValuePair("appid", "YOUR_APP_ID"),
                    new NameValuePair("strxml",
                            "<?xml version=\"1.0\" encoding=\"utf-8\" ?><msg acount=\"demo_account\"  keycode=\"YOUR_KEYCODE\"><mobilecount><mobile>13800000000</mobile></mobilecount><message>短信测试</message></msg>") };

            StringBuffer pData = new StringBuffer();
            for ( NameValuePair nvp : params )
            {
                pData.append(nvp.getName());
                pData.append("=" + nvp.getValue());
                pData.append("&");
            }
            String reqBuffer = pData.toString().substring(0, pData.toString().length() - 1);

            method = new PostMethod(url);

            method.setRequestHeader("Accept",
                    "image/jpeg,application/x-ms-application,image/gif,"
                            + "application/xaml+xml, image/pjpeg, application/x-ms-xbap, application/vnd.ms-excel, "
                            + "application/vnd.ms-powerpoint, application/msword, application/x-shockwave-flash, */*");
            method.setRequestHeader("Accent-Language", "zh-CN");
            method.setRequestHeader("User-Agent",
                    "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 6.1; Trident/4.0; QQWubi 87; SLCC2; .NET CLR 2.0.50727; .NET CLR 3.5.30729; .NET CLR 3.0.30729; Media Center PC 6.0)");
            method.setRequestHeader("charset", "GBK");

            HttpMethodParams hparam = method.getParams();
            // 设置字符集为GBK
            hparam.setParameter("http.protocol.content-charset", "GBK");

            System.out.printf("发送的数据地址是: " + url + "?%s", reqBuffer);
            // 给Post方法添加参数
            method.setRequestBody(params);
            method.setDoAuthentication(false);

            int returnCode = client.executeMethod(method);

            if (returnCode == HttpStatus.SC_OK)
            {
                String returnInfo = method.getResponseBodyAsString();
                System.out.printf("返回的字符串数据是：%s", returnInfo);
                // The XML form is answered with <message state=".." num=".."/>, read as XmlSmsSender reads it.
                Map<String, String> reply = XmlSmsSender.parseResponse(returnInfo);
                if ("1".equals(reply.get("state")))
                {
                    String num = reply.get("num");
                    System.out.printf("发送信息成功：" + num + "条。");
                    result = 0;
                }
                else
                {
                    // The failure output shows only the state value, which is null when the reply
                    // had no message element.
                    String error = reply.get("state");
                    System.out.printf("发送信息失败：" + error + "。");
                }
            }
            else
            {
                System.out.printf(" 接收到的返回数据：%s", "请求返回出现问题！");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            result = -1;
        }
        finally
        {
            if (method != null)
            {
                method.releaseConnection();
            }
        }
        return result;
    }

    public static void main ( String[] args )
    {
        // Runs the fixed test send; the empty arguments are only printed.
        SmsSender.sendSmsDirect("", "");
    }

    /**
     * The value comes from the uppercased key, or an empty string if unset, and the name drops the
     * first G_ and is lowercased, so G_CORP_MSG_ID gives corp_msg_id.
     */
    public static NameValuePair toNameValuePair ( String key )
    {
        String upperKey = key.toUpperCase();
        String value = Etf.getChildValue(upperKey) != null ? Etf.getChildValue(upperKey) : "";
        return new NameValuePair(key.replaceFirst("G_", "").toLowerCase(), value);
    }

    /**
     * 将错误代码转换为说明
     * @param code
     *          错误代码
     * @return
     *          错误说明
     */
    private static String describeErrorCode ( String code )
    {
        // Returns null for any code not in codeMessages.
        return codeMessages.get(code);
    }
}
