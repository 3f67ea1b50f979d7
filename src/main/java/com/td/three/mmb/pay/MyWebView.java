/*
 * An Activity that shows a web page chosen by the intent's "action" extra and, for pages bundled
 * in the app's assets, exposes itself to the page's JavaScript under the name "info". Each
 * JavaScript-callable method stores its arguments in instance fields, takes the next transaction
 * log id from shared preferences, and starts one worker thread. It then joins that thread and
 * returns the response text the thread left in a field. The fields are the only channel between
 * caller and thread, so inputs must be set before start() and the result read only after join().
 * Title-bar clicks and the Back key control closing and history.
 */
package com.td.three.mmb.pay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.Locale;

import org.json.JSONObject;

import com.td.three.mmb.pay.net.ApiClient;
import com.td.three.mmb.pay.net.AppContext;
import com.td.three.mmb.pay.view.common.CommonLoadingComponent;
import com.td.three.mmb.pay.view.common.CommonTitleBar;
import com.td.three.mmb.pay.view.common.T;
import com.xyf.app.ts.pay.R;

public class MyWebView extends Activity implements View.OnClickListener{
	
	WebView webView;
	Context context;
	String userNo;
	/**
	 * Inputs and results shared between the JavaScript methods and the worker threads. A result
	 * field keeps its last value until a later call of the same kind overwrites it.
	 */
	String txnLogId,amount,paymentResult,account;
	String rechargeUserNo,rechargeAmount,rechargeResult;
	String queryResult;
	String oldUserNo,oldTxnLogId,oldAmount,refundResult;
	String serviceUrl = "http://192.168.140.198:7891/ws_new_sh/transferController/execute.do";
	String rechargeUrl = "http://192.168.181.123:8080/ws_new_sh/transferController/execute.do?TxnCode=xpay&YWDM=103&AgentId=350102006&IMSI=460000000000000&UserNo=13800000000&TxnAmt=5&MenuVersion=1&ChnalFlag=1&OldTxnLogId=1&bz={OprId:99,New_usr_no:13800000001,Owe_at:1,BD_NO:13800000002,Is_Bangding:1}&TxnLogId=000020";
	String queryUrl = "http://192.168.181.123:8080/ws_new_sh/transferController/execute.do?TxnCode=xpay&YWDM=911&AgentId=350102006&IMSI=460000000000000&UserNo=13800000000&TxnAmt=5&MenuVersion=1&ChnalFlag=1&OldTxnLogId=1&bz={UserNo:13800000000}&TxnLogId=000031";
	String refundUrl = "http://192.168.181.123:8080/ws_new_sh/transferController/execute.do?TxnCode=xqx&YWDM=103&AgentId=350102006&IMSI=460000000000000&UserNo=13800000000&TxnAmt=5&MenuVersion=1&ChnalFlag=1&OldTxnLogId=000021&bz={OldUserNo:13800000000,OldTxnAmt:500}&TxnLogId=000011";
	String pendingText;
	// The transfer server's address; the setting "transfer.server" points it elsewhere (a test server).
	static String transferServer(){
		return System.getProperty("transfer.server", "http://192.168.181.123:8080");
	}
	WebSettings settings;
	public static final int ACTION_PHONE_RECHARGE = 0;
	public static final int ACTION_LIFE_PAYMENT = 1;
	public static final int ACTION_HOTEL = 2;
	public static final int ACTION_SCENERY = 3;
	
	private String title;
	private CommonTitleBar titleBar;
	private CommonLoadingComponent loadingView;
	/**
	 * Selects the page in initWebView; a missing extra gives 0, the phone recharge page.
	 */
	private int action;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_web_view);
		context = this;
		
		initWebView();
		
	}
	
	/**
	 * Reads the intent extras, wires the title bar, configures the WebView, then loads the chosen
	 * page. The JavaScript bridge is added before loadUrl, so the page can use it once it has
	 * loaded.
	 */
	@SuppressLint("JavascriptInterface") private void initWebView(){
		title = getIntent().getStringExtra("title");
		action = getIntent().getIntExtra("action", 0);
		webView = (WebView)findViewById(R.id.webview_service);
		titleBar = (CommonTitleBar) findViewById(R.id.titlebar_webview);
		
		
		findViewById(R.id.common_title_back).setOnClickListener(this);
		findViewById(R.id.common_title_name).setOnClickListener(this);
		titleBar.showTitleBar();
		
		titleBar.setTvMoreName("关闭");
		titleBar.setTvMoreDrawable(null);
		titleBar.getTv_more().setOnClickListener(this);
		titleBar.showTvMore();
		
		// Without a "title" extra the title bar keeps the name set by the layout.
		if(title != null){
			titleBar.setActName(title);
		}
		
		
		settings = webView.getSettings();
		settings.setBlockNetworkImage(true);
		settings.setJavaScriptEnabled(true);
		settings.setAllowFileAccess(true);
		settings.setBuiltInZoomControls(true);
		settings.setAllowContentAccess(true);
		settings.setDomStorageEnabled(true);
		settings.setGeolocationEnabled(true);
		settings.setDatabaseEnabled(true);
		settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		// The database and app cache both go in private app directories.
		String databasePath = this.getApplicationContext().getDir("database",Context.MODE_PRIVATE).getPath();
		settings.setDatabasePath(databasePath);
		settings.setAppCacheEnabled(true);
		String appCachePath = this.getApplicationContext().getDir("cache", MODE_PRIVATE).getPath();
		settings.setAppCachePath(appCachePath);
		// 1024*1024 bytes, a 1 MiB cache limit.
		settings.setAppCacheMaxSize(1024*1024);
		// The default user agent is only printed before it is replaced on the next lines.
		String useragent = webView.getSettings().getUserAgentString();
		System.out.println("useagent=" + useragent);
		settings.setUserAgentString("Mozilla/5.0 (Windows NT 6.3; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/39.0.2171.71 Safari/537.36");
		webView.setWebViewClient(new WebPageClient(this));
		
		
		String pageUrl;
		// 0, 1 and 7 load bundled asset pages and 2 to 6 load remote sites. Any other value,
		// negative ones included, falls to the default redirect page.
		switch (action) {
		case ACTION_PHONE_RECHARGE:
			pageUrl = "file:///android_asset/www/phoneRecharge.html";
			break;
		case ACTION_LIFE_PAYMENT:
			pageUrl = "file:///android_asset/www/lifePayment.html";
			break;
		case 2:
			pageUrl = "http://m.ly.com/hotel/";
			break;
		case 3:
			pageUrl = "http://m.ly.com/scenery/";
			break;
		case 4:
			pageUrl = "http://m.ctrip.com/html5/";
			break;
		case 5:
			pageUrl = "http://m.ctrip.com/webapp/flight/#index?allianceid=YOUR_ALLIANCE_ID&sid=YOUR_SID&ouid=&utm_medium=&utm_campaign=&utm_source=&isctrip=";
			break;
		case 6:
			pageUrl = "http://m.ctrip.com/html5";
			break;
		case 7:
			pageUrl = "file:///android_asset/www/electricPowerPayment.html";
			break;	
		default:
			pageUrl = "http://u.ctrip.com/union/CtripRedirect.aspx?TypeID=615&sid=1&allianceid=1&ouid=";
			break;
		}
		
		// Only asset pages get the "info" bridge; remote pages cannot reach the methods below.
		if (pageUrl.startsWith("file:///android_asset/")) {
			webView.addJavascriptInterface(this, "info");
		}
		webView.loadUrl(pageUrl);
	}
	
	
	/**
	 * Lets the page end the activity.
	 */
	@JavascriptInterface public void close(){
		finish();
	}
	// increments the stored transaction log id
	private String nextTxnLogId(){
		String txnLogIdStr;
		txnLogIdStr = AppContext.sharedPref.getSharePrefString("TxnLogId", "");
		if(txnLogIdStr.equals("")){
			txnLogIdStr = "000001";
			AppContext.sharedPref.putSharePrefString("TxnLogId", txnLogIdStr);
		}else{
			txnLogIdStr = String.format(Locale.US, "%06d", Integer.parseInt(txnLogIdStr) + 1);
			AppContext.sharedPref.putSharePrefString("TxnLogId", txnLogIdStr);
		}	
		return txnLogIdStr;
	}
	/**
	 * Blocks the calling thread until the HTTP request ends, then returns whatever
	 * ApiClient.httpGet produced.
	 */
	@JavascriptInterface public String queryUser(String userNo){
		this.userNo = userNo;	
		txnLogId = nextTxnLogId();
		QueryThread queryThread = new QueryThread();
		queryThread.start();
		try {
			queryThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return queryResult;
	}
	
	@JavascriptInterface public String rechargeUser(String rechargeAmount, String rechargeUserNo){	
		// Whole units become hundredths, for example "12" gives "1200". A value such as "12.5"
		// throws NumberFormatException before any request is sent.
		this.rechargeAmount = String.valueOf(Integer.parseInt(rechargeAmount)*100);
		txnLogId = nextTxnLogId();
		this.rechargeUserNo = rechargeUserNo;
		RechargeThread rechargeThread = new RechargeThread();
		rechargeThread.start();
		try {
			rechargeThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return rechargeResult;
	}

	@JavascriptInterface public String refund(String oldTxnLogId, String oldUserNo, String oldAmount){
		this.oldTxnLogId = oldTxnLogId;
		this.oldUserNo = oldUserNo;
		// Same scaling as rechargeUser: "5" becomes "500".
		this.oldAmount = String.valueOf(Integer.parseInt(oldAmount)*100);
		this.txnLogId = nextTxnLogId();
		RefundThread refundThread = new RefundThread();
		refundThread.start();
		try {
			refundThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return refundResult;
	}
	@JavascriptInterface public String recharge(String account, String rechargeAmount){
		txnLogId = nextTxnLogId();
		this.account = account;
		// Drops the first character and the last two, for example "#30.0" gives "30". A string of
		// length 3 gives "", and a shorter one throws.
		amount = rechargeAmount.substring(1,rechargeAmount.length()-2);
			PaymentThread paythread = new PaymentThread();
			paythread.start();
			try {
				paythread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			
			try {
				// A success toast appears only for RspCode "000000". A null or non-JSON result
				// throws inside this try and is caught, and the raw text is still returned.
				if ("000000".equals(new JSONObject(paymentResult).getString("RspCode"))) {
					T.showCustomeShort(this, "充值成功！");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		return paymentResult;
	}
	
	class RefundThread extends Thread{
		public void run(){
			// The refund URL takes its old id, user and amount from refund's fields, the amount
			// already in hundredths. Its own TxnLogId is the newly generated one.
			String refundUrl = transferServer() + "/ws_new_sh/transferController/execute.do?TxnCode=xqx&YWDM=103&AgentId=350102006&IMSI=460000000000000&UserNo=13800000000&TxnAmt=5&MenuVersion=1&ChnalFlag=1&OldTxnLogId=" + 
					oldTxnLogId + "&bz={OldUserNo:" + oldUserNo + ",OldTxnAmt:" + oldAmount + "}&TxnLogId=" + txnLogId; 
			refundResult = ApiClient.httpGet(refundUrl);
		}
	}
	
	class RechargeThread extends Thread{
		public void run(){		
			// Sends the caller's number as UserNo and the scaled amount as TxnAmt; the bz block
			// stays fixed.
			String rechargeUrl = transferServer() + "/ws_new_sh/transferController/execute.do?TxnCode=xpay&YWDM=103&AgentId=350102006&IMSI=460000000000000&UserNo=" + 
					rechargeUserNo + "&TxnAmt=" + rechargeAmount + "&MenuVersion=1&ChnalFlag=1&OldTxnLogId=1&bz={OprId:99,New_usr_no:13800000001,Owe_at:1,BD_NO:13800000002,Is_Bangding:1}&TxnLogId=" + 
					txnLogId;
			rechargeResult = ApiClient.httpGet(rechargeUrl);
		}
	}
	class PaymentThread extends Thread{
		public void run(){		
			// Appending "00" to the amount does the same scaling as the ×100 in the other methods,
			// so "30" becomes TxnAmt=3000.
			String rechargeUrl =transferServer() + "/ws_new_sh/transferController/execute.do?TxnCode=xpay&YWDM=201" +
					"&AgentId=350102013&IMSI=460000000000001" +
					"&UserNo="+account+"&TxnAmt="+amount+"00&MenuVersion=1&ChnalFlag=1&OldTxnLogId=1&bz={SupplierId:1}&TxnLogId="+
					txnLogId;
			paymentResult = ApiClient.httpGet(rechargeUrl);
		}
	}
	class QueryThread extends Thread{
		public void run(){			
			// Only the bz block carries the number being queried; the UserNo parameter is fixed.
			String queryUrl = transferServer() + "/ws_new_sh/transferController/execute.do?TxnCode=xpay&YWDM=911&AgentId=350102006&IMSI=460000000000000&UserNo=13800000000&TxnAmt=5&MenuVersion=1&ChnalFlag=1&OldTxnLogId=1&bz={UserNo:" + userNo + "}&TxnLogId=" + 
					txnLogId;
			queryResult = ApiClient.httpGet(queryUrl);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.my_web_view, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The settings item is consumed here and does nothing.
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_title_back:
			
			finish();
			break;

		// Removes the bridge before loading the remote page, so that page cannot call the methods.
		case R.id.common_title_name:
			T.showCustomeShort(context, "sina");
			webView.removeJavascriptInterface("info");
			webView.loadUrl("http://wap.ctrip.com/html5/");
			System.out.println(webView.getSettings().getUserAgentString());

			break;

		// Closes the activity, just as the back arrow does.
		case R.id.common_title_more:
			
			finish();
			break;
		}
		
	}
	
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
	    // Back is always consumed; with no history, goBack does nothing, so the key never leaves
	    // the activity.
	    if(keyCode == KeyEvent.KEYCODE_BACK){
	    	webView.goBack(); 
	        return true; 
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Writes each given string to standard output.
	 */
	class Printer{
		public void print(String s){
			System.out.println(s);
		}
	}

}
