/*
 * Sends a receipt print request over HTTP. DefaultReceiptPrinter implements ReceiptPrinter by
 * delegating to printReceipt. printReceipt builds the form parameters and posts them with a
 * ReceiptPrintResponseHandler, which later notifies the caller's handler.
 */
package com.td.three.mmb.pay.xyfj;

import android.content.Context;
import android.os.Handler;

import com.td.three.mmb.pay.net.AppContext;
import com.td.three.mmb.pay.net.HttpRequests;

import java.util.HashMap;

public class ReceiptPrinting {
    /**
     * 打印小票接口定义
     */
    public interface ReceiptPrinter {
        /**
         * payType is passed through unchanged; only "0" and "1" lead to a message on handler.
         */
        void print(String payType, Context context, Handler handler, String orderNo);
    }

    /**
     * 默认实现类：基于 HTTP 调用小票打印接口
     */
    public static class DefaultReceiptPrinter implements ReceiptPrinter {
        @Override
        public void print(String payType, Context context, Handler handler, String orderNo) {
            printReceipt(payType, context, handler, orderNo);
        }
    }
    /**
     * 打印小票：根据支付方式和订单号调用接口
     */
    public static void printReceipt(final String PayType, Context context, final Handler mHandler, String orderNo) {
        String url = "https://pay.example/RMobPay/printreceipt.xml";
        HashMap<String, Object> paramsmap = new HashMap<String, Object>();
        // USRMP takes the username kept in shared preferences and GO the order number; a null
        // orderNo goes into the HashMap as is.
        paramsmap.put("USRMP", AppContext.sharedPref.getSharePrefString("username"));
        paramsmap.put("GO", orderNo);

        // Returns as soon as the request is posted; the outcome arrives later as a what 2 message
        // on mHandler.
        HttpRequests.post(context, url, paramsmap, new ReceiptPrintResponseHandler(PayType, mHandler));
    }
}
