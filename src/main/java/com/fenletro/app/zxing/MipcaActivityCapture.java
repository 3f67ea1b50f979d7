/*
 * Runs a barcode-scan screen for payments. onCreate sizes the camera and wires the views, and
 * onResume asks the server which payment channels are enabled, then opens the camera once a
 * preview surface exists. handleDecode forwards the scanned text, with the chosen pay way, to
 * XYFJActivity. The channel tabs are built later: PayChannelResponseHandler fills channelMap and
 * posts a message that LayoutUpdateHandler turns into an initTabs call. hasSurface and
 * captureHandler carry camera state across pause and resume, and the back arrow, the Back key and
 * the pay button each clear PayConstants.jumpFlag before leaving.
 */
package com.fenletro.app.zxing;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.Result;
import com.fenletro.app.zxing.camera.CameraManager;
import com.fenletro.app.zxing.decoding.CaptureActivityHandler;
import com.fenletro.app.zxing.decoding.InactivityTimer;
import com.fenletro.app.zxing.view.ViewfinderView;
import com.td.three.mmb.pay.config.PayConstants;
import com.td.three.mmb.pay.net.AppContext;
import com.td.three.mmb.pay.net.HttpRequests;
import com.td.three.mmb.pay.utils.Common;
import com.td.three.mmb.pay.view.BaseActivity;
import com.td.three.mmb.pay.view.common.T;
import com.td.three.mmb.pay.xyfj.FKMActivity;
import com.td.three.mmb.pay.xyfj.XYFJActivity;
import com.cylalix.mpos.api.DeviceApi;
import com.xyf.app.ts.pay.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

/**
 * Opens the camera to scan a payment code and passes the scanned result on
 * to the payment screen.
 */
public class MipcaActivityCapture extends BaseActivity implements Callback,
		OnClickListener {
	/**
	 * Text of the last decoded code, sent on as the "result" extra.
	 */
	String scanResult;
	private CaptureActivityHandler captureHandler;
	private ViewfinderView viewfinderView;

	/**
	 * True between surfaceCreated and surfaceDestroyed; it tells onResume whether to open the
	 * camera at once or wait for the surface callback.
	 */
	private boolean hasSurface;
	private Vector<com.google.zxing.BarcodeFormat> decodeFormats;
	private String characterSet;
	private InactivityTimer inactivityTimer;
	private MediaPlayer mediaPlayer;
	private boolean playBeep;
	/**
	 * Left and right volume for the beep, on MediaPlayer's 0.0 to 1.0 scale.
	 */
	private static final float BEEP_VOLUME = 0.10f;
	private boolean vibrate;
	private static final long VIBRATE_DURATION = 200L;
	/**
	 * Amount from the launching intent; it is shown in moneyText and handed back to FKMActivity by
	 * the pay button.
	 */
	private String money = "";
	private ImageButton payButton;
	private TextView moneyText;
	private ImageView arrowLeft;
	
	private ProgressDialog progressDialog;
	DeviceApi deviceApi = null;
	/**
	 * payWay is set only in onClick, to the clicked tab's id as a string; the two params are read
	 * from the extras and passed back unchanged to FKMActivity.
	 */
	private String payWay,alipayParam,wechatParam;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_capture);
		Bundle bundle = getIntent().getExtras();
		// The launching intent must carry extras, since the bundle is used without a null check.
		money = bundle.getString("money");
		alipayParam = bundle.getString("ALIPAY");
		wechatParam = bundle.getString("WECHAT");
		WindowManager manage = getWindowManager(); 
	    Display display = manage.getDefaultDisplay();
	    int screenWidth = display.getWidth();
	    int screenHeight = display.getHeight();
	    // Maps the real width to a smaller camera size: a 720 to 1079 px wide screen gives
	    // 480x360, 1080 px or more gives 720x680, and narrower screens keep their real width and
	    // height.
	    if(screenWidth >= 720 && screenWidth < 1080 ){
	    	screenWidth = 480;
	    	screenHeight = 360;
	    }else if(screenWidth >= 1080){
	    	screenWidth = 720;
	    	screenHeight = 680;
	    }
		// Runs in onCreate, so it comes before the CameraManager.get() calls in onResume and
		// onPause.
		CameraManager.init(screenWidth,screenHeight,getApplication()); 
		
		arrowLeft = (ImageView) super.findViewById(R.id.arrow_left);
		arrowLeft.setOnClickListener(this);
		payButton = (ImageButton) super.findViewById(R.id.img_btn);
		moneyText = (TextView) super.findViewById(R.id.text_money);
		moneyText.setText(money);
		payButton.setOnClickListener(this);
		// Stays empty until the channel request answers and initTabs fills it.
		tabScrollView = (HorizontalScrollView) super.findViewById(R.id.sc_scanpayment);
		tabScrollView.setOnClickListener(this);
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
		hasSurface = false;
		// Created once here, notified in handleDecode and shut down in onDestroy.
		inactivityTimer = new InactivityTimer(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 请求支付渠道
		
		requestChannels();
		
		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
		SurfaceHolder surfaceHolder = surfaceView.getHolder();
		if (hasSurface) {
			// The activity was paused but not stopped, so the surface still
			// exists. Therefore
			// surfaceCreated() won't be called, so init the camera here.
			initCamera(surfaceHolder);
		} else {
			// Install the callback and wait for surfaceCreated() to init the
			// camera.
			surfaceHolder.addCallback(this);
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		decodeFormats = null;
		characterSet = null;

		// The beep plays only in normal ringer mode, while vibration is switched on every time
		// regardless of mode.
		playBeep = true;
		AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
		if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
			playBeep = false;
		}
		// Builds the player only once, because mediaPlayer stays non-null across resumes unless
		// loading failed.
		initBeepSound();
		vibrate = true;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Dropping the handler lets initCamera's null check create a new one on the next resume,
		// and the camera is then released.
		if (captureHandler != null) {
			captureHandler.quit();
			captureHandler = null;
		}
		CameraManager.get().closeDriver();
	}

	@Override
	protected void onDestroy() {
		inactivityTimer.shutdown();
		super.onDestroy();
	}

	/**
	 * Beeps and vibrates, then for non-empty text sets jumpFlag and starts XYFJActivity with the
	 * text and payWay. The screen finishes in both cases, so an empty result also closes it after
	 * the toast. The same intent is set as the result for a caller that waits for one.
	 */
	public void handleDecode(Result result, Bitmap barcode) {
		inactivityTimer.onActivity();
		playBeepAndVibrate();
		scanResult = result.getText();
		if (scanResult.equals("")) {
			Toast.makeText(MipcaActivityCapture.this, "Scan failed!",
					Toast.LENGTH_SHORT).show();
		} else {
			PayConstants.jumpFlag = "FKMTOSCANPAY";
			Intent resultIntent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("result", scanResult);
			bundle.putString("sys_pay_way", payWay);
			resultIntent.putExtras(bundle);
			resultIntent.setClass(this, XYFJActivity.class);
			setResult(RESULT_OK, resultIntent);
			startActivity(resultIntent);
		}
		MipcaActivityCapture.this.finish();
	}

	/**
	 * If openDriver throws, the method returns without creating a decode handler, so the preview
	 * shows but nothing is scanned. A handler is created only when none exists.
	 */
	private void initCamera(SurfaceHolder surfaceHolder) {
		try {
			CameraManager.get().openDriver(surfaceHolder);
		} catch (Exception e) {
			return;
		}
		if (captureHandler == null) {
			captureHandler = new CaptureActivityHandler(this, decodeFormats,
					characterSet);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The flag check makes the camera open only once for each surface.
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Clearing the flag makes the next onResume wait for surfaceCreated instead of using a
		// surface that is gone.
		hasSurface = false;

	}

	public ViewfinderView getViewfinderView() {
		return viewfinderView;
	}

	/**
	 * Returns null while the activity is paused, or when the camera failed to open.
	 */
	public Handler getHandler() {
		return captureHandler;
	}

	public void drawViewfinder() {
		viewfinderView.drawViewfinder();

	}

	/**
	 * Loads the raw beep into a prepared MediaPlayer on the music stream and points the volume
	 * keys at that stream. On IOException the player is set back to null, so playBeepAndVibrate
	 * skips the sound.
	 */
	private void initBeepSound() {
		if (playBeep && mediaPlayer == null) {
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnCompletionListener(completionListener);
			AssetFileDescriptor file = getResources().openRawResourceFd(
					R.raw.beep);
			try {
				mediaPlayer.setDataSource(file.getFileDescriptor(),
						file.getStartOffset(), file.getLength());
				file.close();
				mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
				mediaPlayer.prepare();
			} catch (IOException e) {
				mediaPlayer = null;
			}
		}
	}

	/**
	 * Plays the beep only if ringer mode allowed it and loading worked, and vibrates for 200 ms
	 * whenever vibrate is set.
	 */
	private void playBeepAndVibrate() {
		if (playBeep && mediaPlayer != null) {
			mediaPlayer.start();
		}
		if (vibrate) {
			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			vibrator.vibrate(VIBRATE_DURATION);
		}
	}

	/**
	 * When the beep has finished playing, rewind to queue up another one.
	 */
	private final OnCompletionListener completionListener = new PlaybackCompletionListener(this);

	/**
	 * Tab ids 1 to 7 come from initTabs (slot index + 1). Each case stores its id as payWay,
	 * highlights its tab, resets the other six (resetTab skips null ones) and shows a toast. For
	 * example, a click on id 2 sets payWay to "2".
	 */
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case 1:// 支付宝
			payWay = "1";
			selectTab(alipayTab);
			resetTab(wechatTab);
			resetTab(baiduTab);
			resetTab(suningTab);
			resetTab(jdTab);
			resetTab(qqTab);
			resetTab(bestpayTab);
			T.makeToast(getApplicationContext(), "支付宝", Toast.LENGTH_SHORT).show();
			break;
		case 2:// 微信
			payWay = "2";
			selectTab(wechatTab);
			resetTab(alipayTab);
			resetTab(baiduTab);
			resetTab(suningTab);
			resetTab(jdTab);
			resetTab(qqTab);
			resetTab(bestpayTab);
			T.makeToast(getApplicationContext(), "微信", Toast.LENGTH_SHORT).show();
			break;
		case  3:// 百度钱包
			payWay = "3";
			selectTab(baiduTab);
			resetTab(alipayTab);
			resetTab(wechatTab);
			resetTab(suningTab);
			resetTab(jdTab);
			resetTab(qqTab);
			resetTab(bestpayTab);
			T.makeToast(getApplicationContext(), "百度", Toast.LENGTH_SHORT).show();
			break;
		case 4:// 苏宁
			payWay = "4";
			selectTab(suningTab);
			resetTab(alipayTab);
			resetTab(baiduTab);
			resetTab(wechatTab);
			resetTab(jdTab);
			resetTab(qqTab);
			resetTab(bestpayTab);
			T.makeToast(getApplicationContext(), "苏宁", Toast.LENGTH_SHORT).show();
			break;
		case 5:// 京东
			payWay = "5";
			selectTab(jdTab);
			resetTab(alipayTab);
			resetTab(baiduTab);
			resetTab(suningTab);
			resetTab(wechatTab);
			resetTab(qqTab);
			resetTab(bestpayTab);
			T.makeToast(getApplicationContext(), "京东", Toast.LENGTH_SHORT).show();
			break;
		case 6:// qq
			payWay = "6";
			selectTab(qqTab);
			resetTab(alipayTab);
			resetTab(baiduTab);
			resetTab(suningTab);
			resetTab(jdTab);
			resetTab(wechatTab);
			resetTab(bestpayTab);
			T.makeToast(getApplicationContext(), "QQ", Toast.LENGTH_SHORT).show();
			break;
		 case 7: //翼支付
			payWay = "7";
			selectTab(bestpayTab);
			resetTab(alipayTab);
			resetTab(baiduTab);
			resetTab(suningTab);
			resetTab(jdTab);
			resetTab(qqTab);
			resetTab(wechatTab);
			T.makeToast(getApplicationContext(), "翼支付", Toast.LENGTH_SHORT).show();
			break;
		// The back arrow returns to XYFJActivity and closes this screen.
		case R.id.arrow_left:
			PayConstants.jumpFlag = "";
			this.startActivity(new Intent(this, XYFJActivity.class));
			MipcaActivityCapture.this.finish();
			break;
		// The pay button returns to FKMActivity with the money and both params received in
		// onCreate.
		case R.id.img_btn:
			PayConstants.jumpFlag = "";
			Intent intent = new Intent();
			intent.putExtra("money", money);
			intent.setClass(this, FKMActivity.class);
			Bundle bd = new Bundle();
			bd.putString("ALIPAY", alipayParam);
			bd.putString("WECHAT", wechatParam);
			intent.putExtras(bd);
			this.startActivity(intent);
			MipcaActivityCapture.this.finish();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Only the first Back press (repeat count 0) acts like the back arrow; held-key repeats and
	 * other keys get the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event){
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0){
			Intent resultIntent = new Intent();
			resultIntent.setClass(this, XYFJActivity.class);
			PayConstants.jumpFlag = "";
			startActivity(resultIntent);
			MipcaActivityCapture.this.finish();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	private HorizontalScrollView tabScrollView;
	private TextView alipayTab,wechatTab,baiduTab,suningTab,jdTab,qqTab,bestpayTab;
	/**
	 * Tab width: the full screen for one channel, half for two, and a third otherwise, so about
	 * three tabs show and the rest scroll.
	 */
	private int itemWidth;
	/**
	 * The real display width, set in initTabs and used for selectTab's scroll offset; it is
	 * separate from the scaled camera size in onCreate.
	 */
	private int screenWidth;
	/**
	 * Only the presence of a key matters; the stored values are never read here.
	 */
	HashMap<String,Object> channelMap = new HashMap<String,Object>();
	
	/**
	 * Reached only through handler message 222. It computes itemWidth from the channel count, then
	 * replaces the scroll view's content with a new row. It adds a tab for each present key in
	 * fixed order, stores each slot in the tab fields (null when the key is absent) and highlights
	 * the first tab added. For example, four channels on a 1080 px screen give 360 px tabs.
	 */
	final void initTabs(){
		WindowManager manage = getWindowManager(); 
	    Display display = manage.getDefaultDisplay();
	    screenWidth = display.getWidth();
	    if(channelMap != null){
        	if(channelMap.size() == 1){//长度为1
        		itemWidth = screenWidth;
        	}else if(channelMap.size() == 2){//长度为2
        		itemWidth = screenWidth / 2;   		
        	}else{
        		itemWidth = screenWidth / 3; 
        	}
        }
	    LayoutParams tabLayoutParams = new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		
        LinearLayout tabLayout = new LinearLayout(MipcaActivityCapture.this);
		// A HorizontalScrollView may hold only one child, so the old row must go before the new
		// one is added.
		tabScrollView.removeAllViews();
		tabScrollView.addView(tabLayout,tabLayoutParams);
		// one tab per channel, its id the pay way onClick takes (1 支付宝 ... 7 翼支付)
		String[] keys = { "ZFBCHANNEL", "WXCHANNEL", "BDCHANNEL", "SNCHANNEL", "JDCHANNEL", "QQCHANNEL", "YZFCHANNEL" };
		String[] names = { "支付宝", "微信", "百度", "苏宁", "京东", "QQ", "翼支付" };
		TextView[] tabs = new TextView[keys.length];
		TextView first = null;
		for (int i = 0; i < keys.length; i++) {
			if (channelMap.containsKey(keys[i])) {
				tabs[i] = createTab(names[i], i + 1);
				tabs[i].setOnClickListener(this);
				tabLayout.addView(tabs[i]);
				first = first == null ? tabs[i] : first;
			}
		}
		// The slots keep a fixed order whatever the server returned, so onClick's case n always
		// refers to slot n - 1.
		alipayTab = tabs[0]; wechatTab = tabs[1]; baiduTab = tabs[2]; suningTab = tabs[3];
		jdTab = tabs[4]; qqTab = tabs[5]; bestpayTab = tabs[6];
		// With no channels nothing is selected.
		if (first != null) {
			selectTab(first);
		}
	}
	
	/**
	 * Restores the unselected look: a transparent bottom drawable and black 15 sp text.
	 */
	private void resetTab(TextView tabView){
		if(tabView != null){
			tabView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, MipcaActivityCapture.this.getResources().getDrawable(R.color.transparent));
			tabView.setTextColor(Color.BLACK);
			tabView.setTextSize(15);	
		}		
	}
	
	/**
	 * With one channel, only the colour and the 18 sp size change. Otherwise the tab also gets the
	 * shape_line bottom drawable, and the row scrolls so the tab's left edge sits a third of the
	 * screen from the visible edge. For example, left 720, scrollX 0 and width 1080 give an offset
	 * of 720 - 360 = 360.
	 */
	private void selectTab(TextView tabView){
		
		if(channelMap.size() == 1){
			tabView.setTextColor(Color.parseColor("#00C3E7"));
			tabView.setTextSize(18);
		}else{
			if(tabView != null){
				tabView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, MipcaActivityCapture.this.getResources().getDrawable(R.drawable.shape_line));
				tabView.setTextColor(Color.parseColor("#00C3E7"));
				tabView.setTextSize(18);
				int scrollX = tabView.getLeft() - tabScrollView.getScrollX();
				int offSet = scrollX - screenWidth / 3;
				tabScrollView.smoothScrollBy(offSet, 0);
			}
		}
		
		
	}
	
	/**
	 * itemWidth must already be computed, as initTabs does before its loop; the height is 40 dp
	 * converted to pixels, and the id lets onClick tell the tabs apart.
	 */
	private TextView createTab(String str,int tabId){
		TextView tabView = new TextView(this);
		tabView.setText(str);
		tabView.setTextSize(15);
		tabView.setBackgroundResource(R.color.transparent);
		tabView.setId(tabId);
		tabView.setGravity(Gravity.CENTER);
		tabView.setWidth(itemWidth);
		tabView.setHeight(Common.dip2px(getApplicationContext(), 40));
		return tabView;
	}
	/**
	 * Sends the stored username as USRMP; the response handler either fills channelMap and
	 * triggers initTabs or shows a failure toast.
	 */
	private void requestChannels(){
	
		HashMap<String, Object> mapParams = new HashMap<String, Object>();
		mapParams.put("USRMP", AppContext.sharedPref.getSharePrefString("username"));
		HttpRequests.post(this, "https://pay-service.example/RMobPay/getMobPay_channel.xml", mapParams,
		new PayChannelResponseHandler(this));
	}
	
	/**
	 * Built during construction, so it runs initTabs on the thread that created the activity,
	 * where views may be changed.
	 */
	Handler handler = new LayoutUpdateHandler(this);
	Boolean enabled = true;
	
}
