/*
 * Shows the signed-in user's payment QR code. On create it checks for a bound terminal number: if
 * there is none it offers to open card-reader binding, and otherwise it posts the stored username
 * and terminal number to the server. A reply with RSPCOD "000000" stores CODESTRING in mycode_url
 * and signals the handler, which renders it into a 300-pixel bitmap in the image view. Long-press
 * is enabled only after that reply and opens an action sheet to save the bitmap to external
 * storage or share it to WeChat. qrCodeBitmap is the state that saving and sharing both read, and
 * it stays null until rendering succeeds.
 */
package com.td.three.mmb.pay.view.activity;

import com.td.three.mmb.pay.swing.BluetoothBindActivity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.WriterException;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.fenletro.app.zxing.decoding.d;
import com.td.three.mmb.pay.config.PayConstants;
import com.td.three.mmb.pay.net.AppContext;
import com.td.three.mmb.pay.net.HttpRequests;
import com.td.three.mmb.pay.net.XmlResponseParser;
import com.td.three.mmb.pay.utils.ImageUtil;
import com.td.three.mmb.pay.utils.StringUtils;
import com.td.three.mmb.pay.utils.Utils;
import com.td.three.mmb.pay.view.ActionSheet;
import com.td.three.mmb.pay.view.common.CommonTitleBar;
import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.xyf.app.ts.pay.R;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;

/**
 * Implements IWXAPIEventHandler so it can be passed to handleIntent, but onReq and onResp take no
 * action on any request or result.
 */
public class MyCodeActivity extends FragmentActivity implements View.OnClickListener,
        View.OnLongClickListener, ActionSheet.ActionSheetListener, IWXAPIEventHandler {

    CommonTitleBar title;
    ImageView img_mycode;
    ProgressDialog pro;
    /**
     * Set from the network callback and read later by the handler's case 111, so it holds the
     * server's CODESTRING only after a successful reply.
     */
    String mycode_url;
    /**
     * The same id is used to create the IWXAPI and to register it, so both calls must see one
     * value.
     */
    String APP_ID = "YOUR_WECHAT_APP_ID";
    /**
     * Side in pixels of the square share thumbnail: the 300-pixel code bitmap is scaled down to
     * 150 by 150.
     */
    private static final int THUMB_SIZE = 150;
    private IWXAPI api;
    private TextView tv_usern;
    /**
     * Null until Create2QR gets a bitmap back from d.a. WXShare checks it for null before building
     * a message.
     */
    private Bitmap qrCodeBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mycode);
        // Applies the action sheet style theme that ActionSheet and the share popup are shown
        // with.
        setTheme(R.style.ActionSheetStyleIOS7);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        pro = new ProgressDialog(getApplicationContext());
        pro.setCancelable(false);//设置进度条是否可以按退回键取消
        pro.setCanceledOnTouchOutside(false);//设置点击进度对话框外的区域对话框不消失
        title = (CommonTitleBar) findViewById(R.id.titlebar_mycode);
        title.setActName("我的专属二维码");
        title.setCanClickDestory(this, true);

        img_mycode = (ImageView) findViewById(R.id.iv_mycode);
        tv_usern = (TextView) findViewById(R.id.tv_usern);
        tv_usern.setText(AppContext.sharedPref.getSharePrefString("custname"));

        img_mycode.setOnLongClickListener(this);
        // setOnLongClickListener makes the view long-clickable as a side effect, so this must come
        // after it to keep long-press off until a code has been fetched.
        img_mycode.setLongClickable(false);
        api = WXAPIFactory.createWXAPI(this, APP_ID, false);
        api.registerApp(APP_ID);
        // Hands the launching intent to the WeChat SDK so that any request or response it carries
        // is delivered to onReq or onResp.
        api.handleIntent(getIntent(), this);
        // Runs last, after the views and the WeChat API exist, because it may fetch the code and
        // later touch img_mycode and the handler.
        checkStatus();
    }

    private void getMyCode() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // USRMP is the stored username and TERNO is the bound terminal number. checkStatus only
        // calls this method when that number is non-empty.
        params.put("USRMP", AppContext.sharedPref.getSharePrefString("username"));
        params.put("TERNO", PayConstants.terminalNo);

        HttpRequests.post(this, "https://api.example/RMobPay/PublicPayCodeGenerated.xml", params,
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onStart() {
                        super.onStart();
                    }

                    @Override
                    public void onSuccess(int stateCode,
                            Header[] headers, byte[] bytes) {

                        try {
                            // The body is decoded with the platform default charset before it is
                            // parsed as XML.
                            Document doc = DocumentHelper.parseText(new String(bytes));
                            Map<String, Object> getMap = XmlResponseParser.parse(doc);
                            // An unparseable map ends the callback silently, so the image stays
                            // empty and long-press stays disabled.
                            if (getMap == null) {
                                return;
                            }
                            // Only the code "000000" counts as success. Any other RSPCOD leaves
                            // the screen unchanged with no message.
                            if ("000000".equals(getMap.get("RSPCOD"))) {
                                img_mycode.setLongClickable(true);
                                mycode_url = StringUtils.toString(getMap.get("CODESTRING"));
                                Message msg = new Message();
                                // 111 is the only case handleMessage acts on, so rendering always
                                // goes through the handler instead of happening inside this
                                // callback.
                                msg.what = 111;
                                handler.sendMessage(msg);
                            }
                        } catch (DocumentException e) {
                            img_mycode.setLongClickable(false);
                            e.printStackTrace();
                        }
                    }

                    // Network or HTTP failures are ignored, so the image stays blank and
                    // long-press stays off.
                    @Override
                    public void onFailure(int statusCode,
                            Header[] headers, byte[] responseBody, Throwable error) {
                    }
                });
    }

    private void checkStatus() {
        // TextUtils.isEmpty treats null and "" alike, so an unset terminal number also triggers
        // the binding prompt.
        if (TextUtils.isEmpty(PayConstants.terminalNo)) {

            final SweetAlertDialog sweetDialog = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);

            sweetDialog.setTitleText("提示");
            sweetDialog.setCancelText("取消");
            sweetDialog.setContentText("您尚未绑定终端设备，请绑定刷卡器");

            sweetDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {

                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.dismissWithAnimation();
                }
            });

            sweetDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.dismissWithAnimation();
                    // Opens BluetoothBindActivity in its ACTION_BOUND mode. The code is fetched
                    // only from onCreate, so binding does not fetch it on return to this screen.
                    Intent in = new Intent(MyCodeActivity.this, BluetoothBindActivity.class);
                    in.putExtra("action", BluetoothBindActivity.ACTION_BOUND);
                    startActivity(in);
                }
            });
            sweetDialog.show();

        } else {
            getMyCode();
        }
    }

    public void Create2QR(ImageView iv_erweima, String url) {

        try {
            // d.a encodes the text into a 300-pixel code bitmap. If it throws, qrCodeBitmap keeps
            // its earlier value; if it returns null, the field becomes null and the image view is
            // left as it was.
            qrCodeBitmap = d.a(url, 300);
            if (qrCodeBitmap != null) {
                iv_erweima.setImageBitmap(qrCodeBitmap);
            }
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }

    /**
     * Created without a Looper argument, so it is bound to the thread that builds the activity,
     * which is the main thread.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case 111:
                    pro.setMessage("开始生成二维码...");
                    // Draws the code from mycode_url, which the network callback set just before
                    // sending message 111.
                    Create2QR(img_mycode, mycode_url);
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
    }

    @Override
    public boolean onLongClick(View v) {
        showActionSheet();
        // Returning false leaves the long-click unconsumed after the action sheet opens.
        return false;
    }

    private void showShare() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mymoreView = inflater.inflate(R.layout.popwindow_mycode_share, null);
        // Passing true makes the popup focusable, so it takes key and touch focus while it is
        // shown.
        PopupWindow popWindow = new PopupWindow(mymoreView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        setTheme(R.style.ActionSheetStyleIOS7);
        // 设置pop以外的区域可点击消失
        popWindow.setOutsideTouchable(true);
        popWindow.setFocusable(true);
        // A transparent background drawable is set so that touches outside the popup dismiss it
        // together with setOutsideTouchable.
        popWindow.setBackgroundDrawable(new ColorDrawable(0));
        // iv_mycode only supplies the window token, and the popup is pinned to the bottom edge
        // with no offset.
        popWindow.showAtLocation((View) findViewById(R.id.iv_mycode), Gravity.BOTTOM, 0, 0);

        TextView tv_share_friend = (TextView) mymoreView.findViewById(R.id.tv_share_friend);
        TextView tv_share_pyq = (TextView) mymoreView.findViewById(R.id.tv_share_pyq);
        tv_share_friend.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // WXSceneSession sends the image into a chat, while the other option below uses
                // WXSceneTimeline to post it to the timeline.
                int mTargetScene = SendMessageToWX.Req.WXSceneSession;
                WXShare(mTargetScene);
            }
        });
        tv_share_pyq.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int mTargetScene = SendMessageToWX.Req.WXSceneTimeline;
                WXShare(mTargetScene);
            }
        });
        popWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                System.out.println("popWindow消失");
            }
        });
    }

    @Override
    public void onResp(BaseResp resp) {
        switch (resp.errCode) {
            default:
                break;
        }
    }

    @Override
    public void onReq(BaseReq req) {
    }

    /**
     * Sends only when a bitmap exists and WeChat is installed and supports the API. In any other
     * case it does nothing, apart from the toast the helper shows when WeChat is missing.
     */
    final void WXShare(int scene) {
        if (qrCodeBitmap != null && isWXAppInstalledAndSupported(getApplicationContext(), api)) {

            WXImageObject imgObj = new WXImageObject(qrCodeBitmap);

            WXMediaMessage msg = new WXMediaMessage();
            msg.mediaObject = imgObj;

            // The thumbnail is scaled with filtering to THUMB_SIZE in both directions, for example
            // from 300 by 300 to 150 by 150.
            Bitmap thumbBmp = Bitmap.createScaledBitmap(qrCodeBitmap, THUMB_SIZE, THUMB_SIZE, true);
            msg.thumbData = Utils.bmpToByteArray(thumbBmp, true);

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // The transaction tag is "img" followed by the current time in milliseconds.
            req.transaction = buildTransaction("img");
            req.message = msg;
            req.scene = scene;
            api.sendReq(req);
        }
    }

    private String buildTransaction(final String type) {
        // Because + binds tighter than ?:, the else branch is type + millis. A null type gives the
        // millisecond value alone.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type
                + System.currentTimeMillis();
    }

    public void showActionSheet() {
        ActionSheet
                .createBuilder(this, getSupportFragmentManager())
                .setCancelButtonTitle("取消")
                .setOtherButtonTitles("保存图片到手机", "分享")
                .setCancelableOnTouchOutside(true).setListener(this).show();
    }

    @Override
    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
    }

    @Override
    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
        switch (index) {
            case 0:
                // Writes qrCodeBitmap as MyCode.PNG in the TSMPOS folder under external storage.
                ImageUtil.saveBitmap(qrCodeBitmap, Environment.getExternalStorageDirectory()
                        + "/TSMPOS", "MyCode.PNG");
                // Success is judged only by whether the file exists afterwards. When it does, the
                // media scanner is asked to index it so gallery apps can see it.
                if (new File(Environment.getExternalStorageDirectory() + "/TSMPOS/MyCode.PNG")
                        .exists()) {
                    MediaScannerConnection.scanFile(this,
                            new String[] {
                                Environment.getExternalStorageDirectory()
                                + "/TSMPOS/MyCode.PNG"
                            }, null, null);
                    Toast.makeText(getApplicationContext(), "图片保存成功!", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplicationContext(), "图片保存失败!", Toast.LENGTH_SHORT).show();
                }
                break;
            case 1:
                showShare();
                break;
        }
    }

    /**
     * Both checks must pass: WeChat must be installed and must support the SDK API. On failure a
     * toast is shown with the passed context before false is returned.
     */
    private static boolean isWXAppInstalledAndSupported(Context context, IWXAPI api) {
        boolean sIsWXAppInstalledAndSupported = api.isWXAppInstalled()
                && api.isWXAppSupportAPI();

        if (!sIsWXAppInstalledAndSupported) {
            Toast.makeText(context, "未安装微信，暂不可用", Toast.LENGTH_SHORT).show();
        }

        return sIsWXAppInstalledAndSupported;
    }

}
