/*
 * Hosts a JavaScript-enabled WebView that loads the URL from the starting intent's "url_str" extra
 * and answers the page's file-upload requests with an image. MyWebChromeClient calls
 * openFileChooserCallBack, which stores the page's callback and shows a source dialog.
 * ImageSourceListener then launches the camera or the picker and records pictureIntent, and
 * onActivityResult turns the returned image into a file Uri and hands it back. The callback field
 * is the shared state: every path ends by invoking it once and clearing it, passing null on cancel
 * or failure.
 */
package com.td.three.mmb.pay.microcredit;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.td.three.mmb.pay.utils.ImageUtil;
import com.td.three.mmb.pay.utils.MyWebChromeClient;
import com.td.three.mmb.pay.utils.MyWebViewClient;
import com.td.three.mmb.pay.view.common.CommonLoadingComponent;
import com.td.three.mmb.pay.view.common.CommonTitleBar;
import com.xyf.app.ts.pay.R;

import java.io.File;

public class MicrocreditWebViewActivity extends Activity implements MyWebChromeClient.OpenFileChooserCallBack {
	private WebView webView;
	private CommonTitleBar titleBar;
	private CommonLoadingComponent loadingComponent;
    private Context context;
    private String url;

    private ValueCallback<Uri> callback;
    private static final int REQUEST_PICK_IMAGE = 0;
    private static final int REQUEST_TAKE_PHOTO = 1;
    /**
     * Package-private so ImageSourceListener can set it; onActivityResult reads it back to resolve
     * the image path together with the returned intent.
     */
    Intent pictureIntent;
	private String title;
	private int action;
	private WebSettings webSettings;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_web_view);
		context = this;
		initViews();
	}
    @SuppressLint("SetJavaScriptEnabled")
	private void initViews() {
		// A missing "title" extra comes back as null, and the setActName call below is then
		// skipped.
		title = this.getIntent().getStringExtra("title");
		url = this.getIntent().getStringExtra("url_str");
		action = this.getIntent().getIntExtra("action",0);
		
		webView = (WebView)findViewById(R.id.webview_service);// WEB页面
		titleBar = ((CommonTitleBar)findViewById(R.id.titlebar_webview));
		// The title-bar button is the way to leave this screen, because onKeyDown does not pass
		// the hardware back key on.
		findViewById(R.id.common_title_back).setOnClickListener(new FinishClickListener(MicrocreditWebViewActivity.this));
		
		// 设title栏为可见
		titleBar.showTitleBar();
		//去掉最右边小箭头在title栏
		titleBar.setTvMoreDrawable(null);
		titleBar.showTvMore();
		if(title!=null)
			titleBar.setActName(title);
		//允许js使用
		webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setSupportZoom(true);
		webSettings.setAllowContentAccess(true);
		webSettings.setAllowFileAccess(true);
		// This activity is passed to the chrome client's constructor and implements
		// MyWebChromeClient.OpenFileChooserCallBack, the route by which the page's file requests
		// reach openFileChooserCallBack.
		webView.setWebChromeClient(new MyWebChromeClient(this));
		webView.setWebViewClient(new MyWebViewClient());

		webView.setVisibility(WebView.VISIBLE);
		// Creates ImageUtil's image directory, including missing parents, before the page loads; a
		// failed mkdirs is ignored.
		ensureImageDir();
		webView.loadUrl(url);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Request codes 0 and 1 must match the literals that ImageSourceListener passes to
		// startActivityForResult.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_PICK_IMAGE:
			case REQUEST_TAKE_PHOTO:
				try {
					if (callback != null) {
						// Both the stored launch intent and the returned intent go to
						// retrievePath. The Uri is sent only if the path is non-empty and the file
						// exists; for example, a path to a file that was never written fails
						// exists() and falls through to the null answer below.
						String imagePath = ImageUtil.retrievePath(this, pictureIntent, intent);
						if (!TextUtils.isEmpty(imagePath) && new File(imagePath != null ? imagePath
								: "").exists()) {
							Uri uri = Uri.fromFile(new File(imagePath != null ? imagePath : ""));
							callback.onReceiveValue(uri);
							callback = null;
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

				break;
			default:
				break;
			}
		}
		// Runs after every result, including RESULT_CANCELED or a failed lookup. If the callback
		// was not consumed above, it receives null, so the page's pending request is always
		// answered exactly once.
		if ((requestCode == REQUEST_PICK_IMAGE || requestCode == REQUEST_TAKE_PHOTO) && callback != null) {
			callback.onReceiveValue(null);
			callback = null;
		}
    
    }

	@Override
	public void openFileChooserCallBack(ValueCallback<Uri> uploadMsg,String acceptType) {
	       // acceptType is not used; the same image options are always offered.
	       callback = uploadMsg;   
	       showChooser();   
	       
	}
	
    public void showChooser() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        // Cancelling the dialog with the back key or an outside touch fires CancelListener;
        // picking an item does not, so that path is answered in onActivityResult instead.
        dialog.setOnCancelListener(new CancelListener());
        dialog.setTitle(R.string.options);
        dialog.setItems(R.array.options, new ImageSourceListener(this));
        dialog.show();
    }
    
	/**
	 * Answers the stored callback with null and clears it, so a dismissed dialog still completes
	 * the page's request.
	 */
	private class CancelListener implements DialogInterface.OnCancelListener {
        @Override
        public void onCancel(DialogInterface dialog) {
            if (callback != null) {
                callback.onReceiveValue(null);
                callback = null;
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
		// Returning false without calling super skips the activity's default back handling, so the
		// hardware back key does not close the screen; all other keys take the normal path.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

}
