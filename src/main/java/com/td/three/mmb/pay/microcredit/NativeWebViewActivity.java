/*
 * Hosts a WebView whose page can take a photo through a JavaScript bridge. initViews registers
 * this activity under the name "kkloan", so the page can call openCamera, which has the camera app
 * write to a fixed file and report back with request code 99. onActivityResult then decodes that
 * file at reduced size and encodes it with BitmapUtil. The two steps share only the file name in
 * photoFileName and the directory from Files.mkdir, so each capture overwrites the previous one.
 * JavaScript alerts are shown natively by JsAlertChromeClient.
 */
package com.td.three.mmb.pay.microcredit;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.td.three.mmb.pay.utils.BitmapUtil;
import com.td.three.mmb.pay.utils.Files;
import com.td.three.mmb.pay.utils.ImageUtil;
import com.td.three.mmb.pay.view.common.CommonLoadingComponent;
import com.td.three.mmb.pay.view.common.CommonTitleBar;
import com.xyf.app.ts.pay.R;

import java.io.File;

@SuppressLint("JavascriptInterface")
public class NativeWebViewActivity extends Activity{
	private WebView webView;
	private CommonTitleBar titleBar;
	private CommonLoadingComponent loadingComponent;
    private Context context;
    private String url;

    private ValueCallback<Uri> callback;
    private static final int REQUEST_PICK_IMAGE = 0;
    private static final int REQUEST_TAKE_PHOTO = 1;
    private static final int REQUEST_CAMERA = 99;
    private Intent captureIntent;
    /**
     * Fixed name shared by openCamera, which sets it as the capture target, and
     * encodeCapturedImage, which reads it back from the same directory.
     */
    private String photoFileName = "temp_pic.jpg";
	private String title;
	private int action;
	private WebSettings webSettings;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_web_view);
		context = this;
		initViews();
		// initSettings must run after initViews because it reads the webView field that initViews
		// assigns.
		initSettings();
	}
    @SuppressLint("SetJavaScriptEnabled")
	private void initSettings() {
       webSettings = webView.getSettings();
    	webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setSupportZoom(true);
		webSettings.setAllowContentAccess(true);
		webSettings.setAllowFileAccess(true);
		// Replaces the WebView's default user-agent string with a fixed desktop-browser one, which
		// servers then see on every request.
		webSettings.setUserAgentString("Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10_6_4; zh-tw) AppleWebKit/533.16 (KHTML, like Gecko) Version/5.0 Safari/533.16");
    }
	
	private void initViews() {
		title = this.getIntent().getStringExtra("title");
		url = this.getIntent().getStringExtra("url_str");
		action = this.getIntent().getIntExtra("action",0);
		
		webView = (WebView)findViewById(R.id.webview_service);// WEB页面
		titleBar = ((CommonTitleBar)findViewById(R.id.titlebar_webview));
		findViewById(R.id.common_title_back).setOnClickListener(new NativeFinishClickListener(NativeWebViewActivity.this));
		
		// 设title栏为可见
		titleBar.showTitleBar();
		//去掉最右边小箭头在title栏
		titleBar.setTvMoreDrawable(null);
		titleBar.showTvMore();
		if(title!=null)
			titleBar.setActName(title);
		// Exposes this activity to page scripts as window.kkloan; on API 17 and above, only
		// methods annotated @JavascriptInterface, here openCamera, can be called.
		webView.addJavascriptInterface(this,"kkloan");// 通过addJavascriptInterface()将Java对象映射到JS对象
		webView.setWebChromeClient(new JsAlertChromeClient(this));
		webView.setWebViewClient(new NativeWebViewClient(this));

		webView.setVisibility(WebView.VISIBLE);
        webView.loadUrl(url);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Every RESULT_OK result, whatever its request code, leads to decoding the photo file.
		if (resultCode == RESULT_OK) {
			switch (resultCode) {
			case RESULT_OK:
				encodeCapturedImage();
				break;
			}
		}
	}

	 private void ensureImageDir() {
       String imagePath = ImageUtil.getDirPath();
       File  imageDir = new File(imagePath);
       if (!imageDir.exists()) {
           imageDir.mkdirs();
       }
    }
	 @Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode==KeyEvent.KEYCODE_BACK){
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@SuppressLint("JavascriptInterface")
	@JavascriptInterface
	public void openCamera() {
		// Called from page script through the bridge, which the WebView runs off the UI thread;
		// Files.mkdir supplies the directory that encodeCapturedImage reads later.
		File cacheDir = Files.mkdir(this);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		File photoFile = new File(cacheDir,photoFileName);
		Uri photoUri = Uri.fromFile(photoFile);

		intent.putExtra("orientation", 0);
		// EXTRA_OUTPUT makes the camera app save the full-size photo to that file rather than
		// return a thumbnail, so the file is where the image is read from afterwards.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

		startActivityForResult(intent, REQUEST_CAMERA);
	}

	@SuppressLint("JavascriptInterface")
	private String encodeCapturedImage() {
		String base64 = "";
		File file = Files.mkdir(this);
		File bitmapFile = new File(file.getAbsoluteFile(), photoFileName);

		BitmapFactory.Options opt = new BitmapFactory.Options();
		// inSampleSize 8 keeps every eighth pixel in each direction; for example, a 4000x3000
		// photo decodes to 500x375, about 1/64 of the memory.
		opt.inSampleSize = 8;
		opt.outHeight=500;
		opt.outWidth=500;
		opt.inJustDecodeBounds = false;
		// decodeFile returns null if the file is missing or cannot be decoded.
		Bitmap bitmap = BitmapFactory.decodeFile(bitmapFile.getAbsolutePath(), opt);
		//编码
		base64 = BitmapUtil.Bitmap2String(bitmap, 70);
		return base64;
	}
}
