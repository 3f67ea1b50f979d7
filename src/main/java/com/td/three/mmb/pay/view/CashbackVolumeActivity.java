/*
 * Shows a bundled HTML page in a WebView and lets that page's script ask the server to process a
 * key. initViews sets up the title bar and configures the WebView through settingWeb, which also
 * registers this activity as the script object "info", and then loads the asset page. When the
 * page calls info.queryData, the request runs on the main thread. It stops with a message if
 * PayConstants.terminalNo is empty or PayConstants.authStatus is not 2; otherwise it posts the
 * stored username and the key to the server. The reply's RSPMSG is shown in a success dialog when
 * RSPCOD is "000000" and in an error dialog for any other code.
 */
package com.td.three.mmb.pay.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.td.three.mmb.pay.config.PayConstants;
import com.td.three.mmb.pay.net.AppContext;
import com.td.three.mmb.pay.net.HttpRequests;
import com.td.three.mmb.pay.net.XmlResponseParser;
import com.td.three.mmb.pay.view.common.CommonTitleBar;
import com.td.three.mmb.pay.view.common.T;
import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;
import com.xyf.app.ts.pay.R;

import java.util.HashMap;

import org.apache.http.Header;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;

public class CashbackVolumeActivity extends BaseActivity {

    private CommonTitleBar title;
    WebView webView;
    private WebSettings settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cashback);
        initViews();
    }

    private void initViews() {
        title = (CommonTitleBar) findViewById(R.id.commonTitleBar_cashback);
        title.setActName("活动返现兑领");
        title.setCanClickDestory(this, true);
        webView = (WebView) findViewById(R.id.cash_back_webview);
        settingWeb();
        // Posting places the load on the view's message queue, so it runs after this setup has
        // finished and after settingWeb has installed the client and the script interface.
        webView.post(new Runnable() {

            @Override
            public void run() {
                webView.loadUrl("file:///android_asset/convert_Money.html");
            }
        });

    }

    private void settingWeb() {
        settings = webView.getSettings();
        // Images fetched over the network are not loaded, while images the bundled page takes from
        // local files still are.
        settings.setBlockNetworkImage(true);
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setBuiltInZoomControls(true);
        settings.setAllowContentAccess(true);
        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        // Database and application cache files go under app-private directories named database and
        // cache, and getDir creates each one if it is absent.
        String dir = getApplicationContext().getDir("database",
                Context.MODE_PRIVATE).getPath();
        settings.setDatabasePath(dir);
        settings.setAppCacheEnabled(true);
        String appCacheDir = getApplicationContext()
                .getDir("cache", Context.MODE_PRIVATE).getPath();
        settings.setAppCachePath(appCacheDir);
        // Caps the application cache at 1024 * 1024 = 1,048,576 bytes.
        settings.setAppCacheMaxSize(1024 * 1024);
        // The WebView's default user agent is only logged; the next line replaces it with a fixed
        // desktop browser string that is sent on every page request.
        String ua = webView.getSettings().getUserAgentString();
        System.out.println("useagent=" + ua);
        settings.setUserAgentString("Mozilla/5.0 (Windows NT 6.3; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/39.0.2171.71 Safari/537.36");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap bm) {
                super.onPageStarted(view, url, bm);
                System.out.println("start....." + url);
                // The view stays hidden from page start until onPageFinished shows it again, so a
                // half-loaded page is not seen; onReceivedError only logs and does not change
                // visibility.
                webView.setVisibility(View.GONE);
                System.out.println("show...loading...");

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                System.out.println("finish...." + url);
                webView.setVisibility(View.VISIBLE);
                System.out.println("hide...loding....");
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                System.out.println("errorCode==" + errorCode);
                System.out.println("description=" + description);

            }

        });

        // Exposes this activity to page script under the name "info"; where the annotation is
        // honoured, only methods marked @JavascriptInterface, here queryData, can be reached from
        // the page.
        webView.addJavascriptInterface(this, "info");

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Page script calls this as info.queryData(cdkey), on a WebView background thread rather than
     * the main thread; the work runs on the main thread.
     */
    @JavascriptInterface
    public void queryData(final String cdkey) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The key is sent exactly as the page passed it, with no trimming or empty check
                // on this side.
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("USRMP", AppContext.sharedPref.getSharePrefString("username"));
                map.put("CDKEY", cdkey);
                // The checks run in order: a missing terminal number stops with an error dialog
                // before the authentication status is examined, and either failure returns without
                // contacting the server.
                if (TextUtils.isEmpty(PayConstants.terminalNo)) {
                    showMessage("提示", "请先绑定终端!", SweetAlertDialog.ERROR_TYPE, false);
                    return;
                }
                if (PayConstants.authStatus != 2) {
                    showMessage("请实名认证通过后再操作!", false);
                    return;
                }
                HttpRequests.post(CashbackVolumeActivity.this, "https://pay-server.example/RMobPay/useNewYearCDkey.xml", map, new AsyncHttpResponseHandler() {

                    @Override
                    public void onStart() {
                        super.onStart();
                        showLoadingDialog("正在加载,请稍等!");
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        dismissLoadingDialog();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        HashMap<String, Object> retmap = new HashMap<String, Object>();
                        org.dom4j.Document doument;
                        try {
                            doument = DocumentHelper.parseText(new String(responseBody));
                            // RSPMSG is cast to String for both dialogs, so the server's message
                            // becomes the dialog body whatever the result code is.
                            retmap = (HashMap<String, Object>) XmlResponseParser.toMap(doument);
                            if ("000000".equals(retmap.get("RSPCOD"))) {
                                // The success and failure branches build the same dialog and
                                // differ only in its type; confirming dismisses it with its
                                // animation.
                                SweetAlertDialog pDialog = new SweetAlertDialog(CashbackVolumeActivity.this, SweetAlertDialog.SUCCESS_TYPE);
                                pDialog.setTitleText("提示")
                                        .setContentText((String) retmap.get("RSPMSG"))
                                        .setConfirmText("确定")
                                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                            @Override
                                            public void onClick(SweetAlertDialog sDialog) {
                                                sDialog.dismissWithAnimation();
                                            }
                                        });
                                pDialog.show();
                            } else {
                                SweetAlertDialog pDialog = new SweetAlertDialog(CashbackVolumeActivity.this, SweetAlertDialog.ERROR_TYPE);
                                pDialog.setTitleText("提示")
                                        .setContentText((String) retmap.get("RSPMSG"))
                                        .setConfirmText("确定")
                                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                            @Override
                                            public void onClick(SweetAlertDialog sDialog) {
                                                sDialog.dismissWithAnimation();
                                            }
                                        });
                                pDialog.show();
                            }
                        } catch (DocumentException e) {
                            // An unparseable reply is only printed, so the user sees the loading
                            // dialog close with no message.
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        // The status code and the error are not passed on here; only a fixed text
                        // goes to T.ss.
                        T.ss("网络错误!");
                    }

                });
            }
        });
    }
}
