/*
 * Builds the home screen: a banner carousel, a notice icon with an unread badge, and a grid of
 * function tiles whose taps lead to payment, authentication, recharge and web-page loan screens.
 * When its view is created it sends several asynchronous posts for banners, the notice list and
 * the login key, all keyed by the stored username. Each resume refreshes the unread count and user
 * info. Every response goes to a separate handler class that is constructed with this fragment.
 * Tile routing reads static fields in PayConstants at tap time. Routes that need fresh user data
 * pass their prepared Intent through fetchUserInfoThenOpen instead of starting it directly.
 */
package com.td.three.mmb.pay.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.gc.flashview.FlashView;
import com.minking.imagecycleview.ImageCycleView;
import com.td.three.mmb.pay.MyWebView;
import com.td.three.mmb.pay.adapter.FunctionGridAdapter;
import com.td.three.mmb.pay.beans.DataInfo;
import com.td.three.mmb.pay.beans.Entity;
import com.td.three.mmb.pay.beans.FunctionItem;
import com.td.three.mmb.pay.config.PayConstants;
import com.td.three.mmb.pay.microcredit.MicrocreditWebViewActivity;
import com.td.three.mmb.pay.net.AppContext;
import com.td.three.mmb.pay.net.HttpRequests;
import com.td.three.mmb.pay.tool.MessageToSqlite;
import com.td.three.mmb.pay.utils.ButtonUtil;
import com.td.three.mmb.pay.utils.Common;
import com.td.three.mmb.pay.utils.StringUtils;
import com.td.three.mmb.pay.view.AboutMessageActivity;
import com.td.three.mmb.pay.view.BankAuthenticateActivity;
import com.td.three.mmb.pay.view.CreditcardAuthenticateActivity;
import com.td.three.mmb.pay.view.DealRecordActivity;
import com.td.three.mmb.pay.view.activity.CreaditCardRepayActivity;
import com.td.three.mmb.pay.view.activity.GameRechargeActivity;
import com.td.three.mmb.pay.view.activity.MobileRechargeActivity;
import com.td.three.mmb.pay.view.activity.MyWebViewActivity;
import com.td.three.mmb.pay.view.activity.QRCodePayActivity;
import com.td.three.mmb.pay.view.common.BadgeView;
import com.td.three.mmb.pay.view.common.MyDialog;
import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;
import com.xyf.app.ts.pay.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/****
 * 首页
 */
public class MainFragment extends BaseFragment implements View.OnClickListener{

    /**
     * The host activity, captured in onCreate. Android runs onCreate before onCreateView, so every
     * request and dialog built later already has a non-null context.
     */
    Context context;
    View rootView;
    GridView gridView;
    ImageCycleView adView;
    private ImageView noticeIcon;
    private int[] noticeIds={R.id.iv_notice};
    /**
     * Wrapped around noticeIcon in initViews; it stays null if the lookup in that try block
     * throws.
     */
    BadgeView badgeView;
    /**
     * Built in onCreate with both cancel paths turned off, so only code can dismiss it.
     */
    MyDialog loadingDialog;
    MessageToSqlite db;
    int pageIndex;
    /**
     * Filled in initViews with one FunctionItem per entry of functionCodes, in the same order, and
     * handed to functionAdapter, which shows the same list.
     */
    ArrayList<FunctionItem>functionItems=new ArrayList<>();//功能
    FunctionGridAdapter functionAdapter;
    /**
     * The order here is the order of the tiles. The click listener switches on these exact
     * strings, so a code that has no matching case does nothing when tapped.
     */
    String[]functionCodes={"CONSUME","QRCODEPAY","WELOAN","WANKA","BANKCARDPLAY","LOAN","KK_LOAN","APPLAYCREDITCARD","LIMITPREFERENCE","CREDITREPAY"};//Gridview显示的功能编码集合
    /**
     * Pairs with functionCodes index by index; for example, index 1 pairs QRCODEPAY with 收款码.
     */
    String[] functionTitles={"收款","收款码","你我贷","万卡信用贷","银行卡认证","小额贷款","代还信用卡","信用卡申请","限时特惠","信用卡还款"};//Gridview显示的文字集合
    ImageCycleView.c adClickListener = new HomeBannerClickListener(this);
    SweetAlertDialog confirmDialog;
    SweetAlertDialog cancelDialog;
    ProgressDialog progressDialog=null;
    Handler handler = new MainFragmentHandler(this);
    private FlashView flashView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before onCreateView, because every request and dialog in this class uses
        // context.
        context=getActivity();
        loadingDialog=new MyDialog(context);
        // Together with setCancelable(false) on the next line, neither an outside touch nor the
        // back key closes the loading dialog.
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setCancelable(false);
        // Opened once per fragment instance, using the activity context captured above.
        db = new MessageToSqlite(context);
    }

    @SuppressLint("HandlerLeak")
    final   void fetchUserInfo() {
        HashMap<String, Object> map = new HashMap<>();
        // The stored username is the only request parameter; every request in this class sends the
        // same single USRMP key.
        map.put("USRMP", AppContext.sharedPref.getSharePrefString("username"));
        HttpRequests.post(context, "https://pay.example/RMobPay/800003.xml", map, new UserInfoCallback(this));
    }


    /**
     * 获取banner列表
     */
    private void loadBanners(){
        // Asks for the banner list; BannerResponseHandler receives the reply together with this
        // fragment.
        HashMap<String, Object> map = new HashMap<>();
        map.put("USRMP", AppContext.sharedPref.getSharePrefString("username"));
        HttpRequests.post(context, "https://pay.example/RMobPay/getBanners.xml", map, new BannerResponseHandler(this));
    }

    private void refreshUserInfo(final String tag) {
        // Sends the same request as fetchUserInfo but routes the reply to
        // LoginStatusResponseHandler. Whatever follows a CONSUME tap is left to that handler.
        HashMap<String, Object> map = new HashMap<>();
        map.put("USRMP", AppContext.sharedPref.getSharePrefString("username"));
        HttpRequests.post(context, "https://pay.example/RMobPay/800003.xml", map, new LoginStatusResponseHandler(this));
    }

    /**
     * 刷新用户信息后再跳转
     */
    void fetchUserInfoThenOpen(final Intent intent) {
        // The Intent is not started here. It goes to LoginStatusStartHandler with the fragment, so
        // the target screen can only open after the user-info response comes back, and only if
        // that handler starts it.
        HashMap<String, Object> map = new HashMap<>();
        map.put("USRMP", AppContext.sharedPref.getSharePrefString("username"));
        HttpRequests.post(context, "https://pay.example/RMobPay/800003.xml", map, new LoginStatusStartHandler(this, intent));

    }




    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_main, container, false);
        // Builds the views before any request is sent, so adView, gridView and badgeView already
        // exist when a response arrives.
        initViews();
        // These three posts are sent back to back without waiting on one another, so their replies
        // can arrive in any order.
        loadBanners();
        query800246();
        getLoginKey();
        return rootView;
    }

    /**
     * [初始化界面]
     */
    private void initViews() {
        adView = (ImageCycleView) rootView.findViewById(R.id.ad_view);
        gridView = (GridView) rootView.findViewById(R.id.gv_function);
        // Builds one item per code, so the grid always has exactly functionCodes.length tiles.
        for (String code : functionCodes) {
            functionItems.add(new FunctionItem(code));
        }
        functionAdapter = new FunctionGridAdapter(context, functionItems);
        gridView.setAdapter(functionAdapter);
        gridView.setOnItemClickListener(new CashFragmentClickListener());
        // If R.id.iv_notice is absent, findViewById returns null and the next line throws. The
        // catch then prints the error, leaving badgeView null and skipping the unread query here.
        try {
            noticeIcon= (ImageView) rootView.findViewById(R.id.iv_notice);
            noticeIcon.setOnClickListener(this);
            badgeView = new BadgeView(getActivity(), noticeIcon);
            // On first display onResume follows onCreateView, so the unread count is queried here
            // and again there.
            queryUnreadCount();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs every time the fragment returns to the foreground, refreshing the badge count and
        // then the user info.
        queryUnreadCount();
        fetchUserInfo();
        adView.a();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Mirrors the adView call made in onResume, so the two calls alternate with the fragment's
        // visible periods.
        adView.b();
    }





    @Override
    public void onClick(View v) {
        // Only the notice icon registers this listener; any other id falls through to the empty
        // default.
        final int id=v.getId();
        switch (id){
            case R.id.iv_notice:
                Intent i=new Intent(context,AboutMessageActivity.class);
                startActivity(i);
                break;
            default:
                break;
        }

    }



    /**
     * 绑定终端
     */
    private void showBindTerminalDialog(){

        // The confirm button leads to BluetoothBindClickListener; the cancel button gets no
        // listener.
        SweetAlertDialog dialog=new SweetAlertDialog(getActivity(),3);
        dialog.setTitleText("提示");
        dialog.setContentText("您尚未绑定终端设备，请绑定刷卡器");
        dialog.setConfirmText("立即绑定");
        dialog.setConfirmClickListener(new BluetoothBindClickListener(this));
        dialog.setCancelText("知道了");
        dialog.setCancelClickListener(null);
        dialog.show();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Showing a hidden fragment does not call onResume, so this is where the unread count is
        // refreshed when the fragment becomes visible again through show and hide.
        if (!hidden) {
            queryUnreadCount();
        }
    }

    /**
     *请求消息数量
     */
    private void queryUnreadCount() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("USRMP", AppContext.sharedPref.getSharePrefString("username"));
        // Sends the username to the unread-count endpoint; UnreadCountResponseHandler gets the
        // result together with this fragment.
        HttpRequests.post(getActivity(), "https://pay.example/RMobPay/queryNotReadCount.xml", map, new UnreadCountResponseHandler(this));
    }




    final  void showNetworkErrorDialog() {
        // The dialog cannot be cancelled, so the user must pick retry (ReloadClickListener) or
        // close (MainDismissListener). It is package-private and final so handler classes in this
        // package can call it.
        final SweetAlertDialog dialog = new SweetAlertDialog(context, SweetAlertDialog.ERROR_TYPE);
        dialog.setTitleText("网络错误");
        dialog.setContentText("网络异常请重试");
        dialog.setConfirmText("重试");
        dialog.setConfirmClickListener(new ReloadClickListener(this));
        dialog.setCancelable(false);
        dialog.setCancelText("关闭");
        dialog.setCancelClickListener(new MainDismissListener(this));
        dialog.show();
    }

    private void query800246() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("USRMP", AppContext.sharedPref.getSharePrefString("username"));
        // NoticeListHandler receives this reply together with the fragment.
        HttpRequests.post(context, "https://pay.example/RMobPay/800246.xml", map, new NoticeListHandler(this));
    }




    /**
     * [跳转]
     */
    class CashFragmentClickListener implements AdapterView.OnItemClickListener {
        /**
         * Holds the enclosing fragment. Inside onItemClick, this means the listener and not the
         * fragment, so the dialog listeners built there receive this listener instance.
         */
        final MainFragment fragment = MainFragment.this;

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Cleared on every tap before any check, even a fast repeat that is then ignored or a
            // code with no case.
            DataInfo.getInstance().setJsonObject(null);
            FunctionItem temp = (FunctionItem)parent.getItemAtPosition(position);
            JSONObject object=new JSONObject();
            Bundle bundle=new Bundle();
            // A switch on a String calls hashCode on it, so an item whose name is null throws
            // NullPointerException here.
            switch (temp.getName()) {
                case "CONSUME":
                    // When isFastClick returns true the tap is dropped; every case except KK_LOAN
                    // checks this first.
                    if (!ButtonUtil.isFastClick()) {
                        // The real-name gate applies only when a terminal number is set. For
                        // example, terminalNo "T1" with realNameRequired "1" and authStatus 0
                        // shows the dialog, while authStatus 2, or an empty terminalNo, goes on to
                        // refreshUserInfo.
                        if (!StringUtils.isEmpty(PayConstants.terminalNo) && "1".equals(PayConstants.realNameRequired) && PayConstants.authStatus == 0) {
                            showAuthenticateDialog("请先完成实名认证，再进行收款");
                        } else {
                            refreshUserInfo("CONSUME");
                        }
                    }
                    break;
                case "CREDITCARD_VERIFED":
                    if (!ButtonUtil.isFastClick()) {
                        // Checks run in a fixed order: bound terminal first, then functionFlag,
                        // then Bluetooth. functionFlag is dereferenced directly, so it must not be
                        // null here.
                        if (TextUtils.isEmpty(PayConstants.terminalNo)) {
                            showBindTerminalDialog();
                        } else if (PayConstants.functionFlag.equals("1")) {
                            Toast.makeText(context, "正在建设中", Toast.LENGTH_SHORT).show();
                        } else if (isBluetoothEnabled()) {
                            Intent intent = new Intent();
                            intent.setClass(context, CreditcardAuthenticateActivity.class);
                            startActivity(intent);
                        } else {
                            showConfirmDialog("蓝牙未开启，是否开启？");
                        }
                    }
                    break;
                case "QRCODEPAY":
                    if (!ButtonUtil.isFastClick()) {
                        // Hides the new-marker on the tapped cell at once. It then stores
                        // {"app_qrcodePay":"1"} as text under Entity.qrcodePay_new_key through
                        // Common.putShared.
                        view.findViewById(R.id.left_new_id).setVisibility(View.GONE);
                        try {
                            object.put("app_qrcodePay", "1");
                            Common.putShared(context, object.toString(), Entity.qrcodePay_new_key);
                        }catch (JSONException e){
                            e.printStackTrace();
                        }
                        // Order matters. The strict gate catches authStatus 0 when real-name is
                        // required with a terminal bound. Otherwise authStatus 0 or 3 gets an
                        // optional prompt, and any other status, for example 1, opens the QR
                        // screen directly.
                        if (!StringUtils.isEmpty(PayConstants.terminalNo) && "1".equals(PayConstants.realNameRequired) && PayConstants.authStatus == 0) {
                            showAuthenticateDialog("请先完成实名认证，再进行收款");
                        } else if (PayConstants.authStatus == 0 || PayConstants.authStatus == 3)  {
                            // The second setConfirmClickListener call in the chain sets the
                            // listener that the dialog ends up with, replacing the null set just
                            // before it; the other chained dialogs follow the same pattern.
                            // Cancelling goes to QRCodePayClickListener.
                            new SweetAlertDialog(getActivity(), 3).setTitleText("提示")
                                    .setContentText("完成实名认证获得更高限额")
                                    .setConfirmClickListener(null).setConfirmText("现在认证")
                                    .setConfirmClickListener(new RealNameAuthClickListener2(this)).setCancelText("下次认证")
                                    .setCancelClickListener(new QRCodePayClickListener(this)).show();
                        } else {
                            //点击名称跳转二维码支付
                            Intent intent = new Intent(getActivity(),QRCodePayActivity.class);
                            startActivity(intent);
                        }
                    }

                    break;
                case "BALANCEQUERY":
                    if (!ButtonUtil.isFastClick()) {
                        // With no terminal bound, the bind prompt uses
                        // BluetoothBindFromAccountListener on confirm.
                        if (TextUtils.isEmpty(PayConstants.terminalNo)) {
                            new SweetAlertDialog(getActivity(), 3).setTitleText("提示")
                                    .setContentText("您尚未绑定终端设备，请绑定刷卡器")
                                    .setConfirmClickListener(null).setConfirmText("立即绑定")
                                    .setConfirmClickListener(new BluetoothBindFromAccountListener(this)).setCancelText("知道了")
                                    .setCancelClickListener(null).show();
                        } else if (PayConstants.functionFlag.equals("1")) {
                            Toast.makeText(context, "正在建设中", Toast.LENGTH_SHORT).show();
                        } else if ("02".equals(PayConstants.custType) && "0".equals(PayConstants.creditCardAuthState)) {
                            new SweetAlertDialog(getActivity(), 3).setTitleText("提示")
                                    .setContentText("您尚未完成同名信用卡认证，请进入【应用中心】-【信息认证】-【同名信用卡认证】菜单中提交认证，审核通过后即可享受更多功能 ")
                                    .setConfirmClickListener(null).setConfirmText("立即认证")
                                    .setConfirmClickListener(new CreditcardAuthClickListener2(this)).setCancelText("暂不认证")
                                    .setCancelClickListener(null).show();
                        } else if (isBluetoothEnabled()) {
                            Intent intent = new Intent(getActivity(), BankAuthenticateActivity.class);
                            startActivity(intent);
                        } else {
                            showConfirmDialog("蓝牙未开启，是否开启？");
                        }
                    }
                    break;




                //移动充值
                case "MOBILECHARGE":
                    if (!ButtonUtil.isFastClick()) {
                        Intent intent = new Intent(getActivity(), DealRecordActivity.class);
                        startActivity(intent);
                    }
                    break;
                case "CREDITREPAY"://信用卡还款
                    if (!ButtonUtil.isFastClick()) {
                        // The action extra is put as the String "4" here but as an int in the
                        // web-view cases, so each receiver must read it with the getter of the
                        // matching type.
                        bundle.clear();
                        bundle.putString("title", getResources().getString(R.string.credit_card_repay));
                        bundle.putString("action", "4");
                        Intent intent = new Intent();
                        intent.putExtras(bundle);
                        intent.setClass(context, CreaditCardRepayActivity.class);
                        // Opening waits for the user-info reply through LoginStatusStartHandler.
                        fetchUserInfoThenOpen(intent);
                    }
                    break;


                case "PAYMENT":
                    if (!ButtonUtil.isFastClick()) {
                        // In this case a functionFlag of "1" enables the route; any other value
                        // shows the toast.
                        if (PayConstants.functionFlag.equals("1")) {
                            Intent intent = new Intent();
                            intent.putExtra("action", 7);
                            intent.putExtra("title", "电力缴费");
                            intent.setClass(context, MyWebView.class);
                            fetchUserInfoThenOpen(intent);
                        } else {
                            Toast.makeText(context, "正在建设中", Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                case "LOTTERY":
                    if (!ButtonUtil.isFastClick()) {
                        // Same gate as PAYMENT; the bundle carries the game-recharge title and
                        // action "8" as Strings.
                        if (PayConstants.functionFlag.equals("1")) {
                            bundle.clear();
                            bundle.putString("title", getResources().getString(R.string.game_recharge_str));
                            bundle.putString("action", "8");
                            Intent intent = new Intent();
                            intent.putExtras(bundle);
                            intent.setClass(context, GameRechargeActivity.class);
                            fetchUserInfoThenOpen(intent);
                        } else {
                            Toast.makeText(context, "正在建设中", Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                case "GAMECHARGE":
                    if (!ButtonUtil.isFastClick()) {
                        // Same gate; the bundle carries the mobile-recharge title and action "6"
                        // as Strings.
                        if (PayConstants.functionFlag.equals("1")) {
                            bundle.clear();
                            bundle.putString("title", getResources().getString(R.string.mobile_recharge));
                            bundle.putString("action", "6");
                            Intent intent = new Intent();
                            intent.putExtras(bundle);
                            intent.setClass(context, MobileRechargeActivity.class);
                            fetchUserInfoThenOpen(intent);
                        } else {
                            Toast.makeText(context, "正在建设中", Toast.LENGTH_SHORT).show();
                        }
                    }

                    break;
                case "APPLAYCREDITCARD":
                    if (!ButtonUtil.isFastClick()) {
                        // Any exception while building the Intent or starting the activity is
                        // caught and printed, leaving the user on this screen.
                        try {
                            String url = "http://m.rong360.com/credit/card/landing/5?utm_source=partner&utm_medium=partner_xyk&utm_campaign=campaign";
                            if ("".equals(url)) {
                                Toast.makeText(context, "暂无链接", Toast.LENGTH_LONG).show();
                            } else {
                                bundle.clear();
                                // Uses its own Bundle b5; the title, url and flag all travel as
                                // String extras.
                                Intent intent5 = new Intent(context, MyWebViewActivity.class);
                                Bundle b5 = new Bundle();
                                b5.putString("url", "http://m.rong360.com/credit/card/landing/5?utm_source=partner&utm_medium=partner_xyk&utm_campaign=campaign");
                                b5.putString("title", "融360信用卡");
                                b5.putString("flag", "1");
                                intent5.putExtras(b5);
                                startActivity(intent5);
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                    break;
                case "LOAN":
                    //小额贷款
                    if(!ButtonUtil.isFastClick()){
                        // String concatenation turns a null custId into the literal text null
                        // inside the query string.
                        String url_loan = "http://mpos.example/myloan_first.html?cust_id=" + PayConstants.custId + "&system=ANDROID&app=1";
                        Intent intent = new Intent();
                        intent.putExtra("action", 8);
                        intent.putExtra("title", "小额贷款");
                        intent.putExtra("url_str", url_loan);
                        // The loan web screen gets action 8 as an int, plus a title and url_str,
                        // and opens through fetchUserInfoThenOpen.
                        intent.setClass(context, MicrocreditWebViewActivity.class);
                        fetchUserInfoThenOpen(intent);
                    }
                    break;
                case "KK_LOAN": {
                    //代还信用卡
                    String url_loan = "http://mpos.example/kk_loan.html?cust_id=" + PayConstants.custId + "&system=ANDROID&app=1";
                    Intent intent = new Intent();
                    intent.putExtra("action", 9);
                    intent.putExtra("title", "代还信用卡");
                    intent.putExtra("url_str", url_loan);
                    intent.setClass(context, MicrocreditWebViewActivity.class);
                    fetchUserInfoThenOpen(intent);

                    break;
                }
                case "BANKCARDPLAY":
                    if (!ButtonUtil.isFastClick()) {
                        // The same real-name gate as CONSUME runs first. After it comes the
                        // terminal check, and only with a terminal bound is the custType and
                        // creditCardAuthState pair checked.
                        if (!StringUtils.isEmpty(PayConstants.terminalNo) && "1".equals(PayConstants.realNameRequired) && PayConstants.authStatus == 0) {
                            showAuthenticateDialog("请先完成实名认证，再进行银行卡认证");
                        } else if (!TextUtils.isEmpty(PayConstants.terminalNo)) {
                            if ("02".equals(PayConstants.custType) && "0".equals(PayConstants.creditCardAuthState)) {
                                new SweetAlertDialog(getActivity(), 3).setTitleText("提示")
                                        .setContentText("您尚未完成同名信用卡认证，请进入【用户中心】-【信息认证】-【同名信用卡认证】菜单中提交认证，审核通过后即可享受更多菜单")
                                        .setConfirmClickListener(null).setConfirmText("立即认证")
                                        .setConfirmClickListener(new CreditcardAuthSecondClickListener(this)).setCancelText("暂不认证")
                                        .setCancelClickListener(null).show();
                            } else {
                                Intent intent = new Intent(getActivity(), BankAuthenticateActivity.class);
                               startActivity(intent);


                            }
                        } else {//未绑定终端
                            // With no terminal bound, confirm goes to
                            // BluetoothBindMainClickListener and cancel to
                            // DismissOnlyClickListener.
                            new SweetAlertDialog(context, SweetAlertDialog.WARNING_TYPE).setTitleText("提示").setContentText("您尚未绑定终端设备，请绑定刷卡器")
                                    .setConfirmText("立即绑定").setConfirmClickListener(new BluetoothBindMainClickListener(this))
                                    .setCancelText("不用了").setCancelClickListener(new DismissOnlyClickListener(this)).show();
                        }
                    }
                    break;
                case "PHONE_LOAN":
                    if (!ButtonUtil.isFastClick()) {
                        // Same URL pattern from custId as LOAN, with action 10, and it waits for
                        // user info before opening.
                        String url_phoneloan = "http://mpos.example/phone_loan.html?cust_id=" + PayConstants.custId + "&system=ANDROID&app=1";
                        Intent intent1 = new Intent();
                        intent1.putExtra("action", 10);
                        intent1.putExtra("title", "手机贷");
                        intent1.putExtra("url_str", url_phoneloan);
                        intent1.setClass(context, MicrocreditWebViewActivity.class);
                        fetchUserInfoThenOpen(intent1);
                    }
                    break;
                case "WELOAN":
                    if (!ButtonUtil.isFastClick()) {
                        // Unlike LOAN, this and the next two cases start their web screen at once
                        // with a fixed url_str, without refreshing user info; they send actions
                        // 11, 12 and 13 as ints.
                        Intent intent2 = new Intent();
                        intent2.putExtra("action", 11);
                        intent2.putExtra("title", "你我贷");
                        intent2.putExtra("url_str", "https://ka.niwodai.com/loans-mobile/product.do?method=index&sc=YOUR_SC_CODE&nwd_ext_aid=YOUR_AFFILIATE_ID&source_id=");
                        intent2.setClass(context, MicrocreditWebViewActivity.class);
                        startActivity(intent2);
                    }
                    break;
                case "LIMITPREFERENCE":
                    if (!ButtonUtil.isFastClick()) {
                        Intent intent3 = new Intent();
                        intent3.putExtra("action", 12);
                        intent3.putExtra("title", "限时特惠");
                        intent3.putExtra("url_str", "https://xyk.cebbank.com/cebmms/apply/ps/card-list.htm?level=124&pro_code=YOUR_PRO_CODE");
                        intent3.setClass(context, MicrocreditWebViewActivity.class);
                        startActivity(intent3);
                    }
                    break;
                case "WANKA":
                    if (!ButtonUtil.isFastClick()) {
                        Intent intent4 = new Intent();
                        intent4.putExtra("action", 13);
                        intent4.putExtra("title", "万卡信用贷");
                        intent4.putExtra("url_str", "https://onecard.9fbank.com/wkCubeNew/#/register?proId=YOUR_PRO_ID");
                        intent4.setClass(context, MicrocreditWebViewActivity.class);
                        startActivity(intent4);
                    }
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * [显示带确认、取消的提示对话框]
     */
    public void showConfirmDialog(String name) {
        // Public, so code outside this class can reuse it. Here it offers to turn on Bluetooth:
        // confirm goes to ConfirmDialogOkListener and cancel to MainDismissDialogListener.
        SweetAlertDialog dialog = new SweetAlertDialog(context, SweetAlertDialog.WARNING_TYPE);
        dialog.setTitleText("提示");
        dialog.setContentText(name);
        dialog.setConfirmClickListener(null);
        dialog.setConfirmText("确定");
        dialog.setConfirmClickListener(new ConfirmDialogOkListener(this));
        dialog.setCancelText("取消");
        dialog.setCancelClickListener(new MainDismissDialogListener(this));
        dialog.show();
    }

    protected boolean isBluetoothEnabled() {
        // BluetoothAdapter.getDefaultAdapter() returns null on devices without Bluetooth hardware,
        // and this call requires one to exist.
        return BluetoothAdapter.getDefaultAdapter().isEnabled();
    }

    public void getLoginKey() {
        // Posts the username to the login-key endpoint once per view creation; LoginKeyCallback
        // receives the reply together with this fragment.
        HashMap<String, Object> map = new HashMap<>();
        map.put("USRMP", AppContext.sharedPref.getSharePrefString("username"));
        HttpRequests.post(context, "https://pay.example/RMobPay/loginkey.xml", map,
                new LoginKeyCallback(this)
        );
    }

    /**
     * [实名认证提示]
     */
    private void showAuthenticateDialog(String str) {
        // The message changes per caller (collecting money or card authentication); confirm goes
        // to RealNameAuthListener and cancel to MainDismissDialogListener.
        new SweetAlertDialog(getActivity(), 3).setTitleText("提示")
                .setContentText(str)
                .setConfirmClickListener(null).setConfirmText("立即认证")
                .setConfirmClickListener(new RealNameAuthListener(this))
                .setCancelText("暂不认证").setCancelClickListener(new MainDismissDialogListener(this)).show();
    }


}
