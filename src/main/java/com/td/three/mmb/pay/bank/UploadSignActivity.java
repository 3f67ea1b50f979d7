/*
 * Captures a handwritten signature and uploads it before a card payment is confirmed. onCreate
 * reads the payment data from the intent and sizes the drawing bitmap from the screen before
 * building the view. SignView draws touch strokes into an offscreen bitmap. submitSign starts
 * SubmitSignTask and schedules UploadTimeoutTask on the handler 30 seconds later. On a successful
 * reply the signature is saved under the returned order number, and every payment extra is
 * forwarded to PayByCardConfirmActivity.
 */
package com.td.three.mmb.pay.bank;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.td.three.mmb.pay.beans.Order;
import com.td.three.mmb.pay.config.PayConstants;
import com.td.three.mmb.pay.net.ApiClient;
import com.td.three.mmb.pay.net.AppContext;
import com.td.three.mmb.pay.swing.PayByCardConfirmActivity;
import com.td.three.mmb.pay.utils.StringUtils;
import com.td.three.mmb.pay.view.BaseActivity;
import com.td.three.mmb.pay.view.ShowDialog;
import com.xyf.app.ts.pay.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 上传签名
 */
public class UploadSignActivity extends BaseActivity { 
	
	private String track2, track3, tradeType, action, bbposData;
	// 画笔颜色
	public static final int WHITE = 0xffffffff;
	public static final int BLACK = 0xff000000;
	
	/**
	 * Set in onCreate before initViews, because SignView's initPaint creates its bitmap from these
	 * sizes. The height is the display height less 50 pixels.
	 */
	private int screenWidth;
	private int screenHeight;
	ShowDialog loadingDialog;
	Bitmap signBitmap;
	Handler handler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upload_sign);
		handler = new UploadTimeoutHandler(UploadSignActivity.this);
		token = ((AppContext) getApplication()).getToken();
		DisplayMetrics d = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(d);
		screenWidth = d.widthPixels;
		screenHeight = d.heightPixels - 50;
		
		period = getIntent().getStringExtra("PERIOD");
		pinBlock = getIntent().getStringExtra("PINBLK");
		action = getIntent().getStringExtra("action");
		track2 = getIntent().getStringExtra("track2");
		track3 = getIntent().getStringExtra("track3");
		tradeType = getIntent().getStringExtra("tratyp");
		dcData = getIntent().getStringExtra("DCdata");
		amount = getIntent().getStringExtra("TXAMT");
		rateType = getIntent().getStringExtra("rateType");
		payType = getIntent().getStringExtra("PAY_TYPE");
		cardNo = getIntent().getStringExtra("CardNo");
		icNumber = getIntent().getStringExtra("ICnumber"); 
		terminalId = getIntent().getStringExtra("posId");
		randomNum = getIntent().getStringExtra("randomNum");
		bbposData = getIntent().getStringExtra("bbpos");
		initViews();
	}

	private void initViews() {
		signView = new SignView(this);
		FrameLayout tabletView = (FrameLayout) findViewById(R.id.tablet_view);
		tabletView.addView(signView);
		signView.requestFocus();
		final Button btnSignClear = (Button) findViewById(R.id.btn_upload_sign_clear);
		btnSignClear.setOnClickListener(new SignClearClickListener(this));
		final Button btnSignOk = (Button) findViewById(R.id.btn_upload_sign_ok);
		btnSignOk.setOnClickListener(new SignSaveClickListener(this));
	}

	/**
	 * submitSign does nothing while this is null; otherwise it is sent as SIGN_PIC.
	 */
	String signPath;
	SignView signView;
	/**
	 * Finished strokes live in the offscreen bitmap and the stroke in progress lives in path.
	 * onDraw paints the bitmap first, then the live path on top.
	 */
	class SignView extends View {
		private Canvas canvas;
		private Bitmap bitmap;
		private Paint strokePaint;
		private Paint textPaint;
		private Path path;
		private float lastX;
		private float lastY;
	
		public Bitmap getBitmap(){
			return bitmap;
		}
		public SignView(Context context) {
			super(context);
			initPaint();
		}
	
		private void initPaint() {
			strokePaint = new Paint();
			strokePaint.setAntiAlias(true);
			strokePaint.setStrokeWidth(3.0f);
			strokePaint.setStyle(Paint.Style.STROKE);
			strokePaint.setColor(BLACK);
	
			textPaint = new Paint();
			textPaint.setAntiAlias(true);
			textPaint.setStrokeWidth(2.0f);
			textPaint.setStyle(Paint.Style.FILL);
			textPaint.setColor(BLACK);
			textPaint.setTextSize(25);
	
			path = new Path();
	
			bitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
			canvas = new Canvas(bitmap);
			canvas.drawColor(UploadSignActivity.WHITE);
		}
	
		/**
		 * Paints the whole canvas white, then restores the black stroke colour so later strokes
		 * stay visible. The live path is not reset.
		 */
		public void clearSign() {
			if (canvas != null) {
				strokePaint.setColor(UploadSignActivity.WHITE);
				canvas.drawPaint(strokePaint);
				strokePaint.setColor(UploadSignActivity.BLACK);
				canvas.drawColor(UploadSignActivity.WHITE);
				invalidate();
			}
		}
	
		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawBitmap(bitmap, 0, 0, null);
			canvas.drawPath(path, strokePaint);
		}
	
		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			// The bitmap only ever grows. For example, a 1080x1870 bitmap and a 1080x1920 view
			// give a new 1080x1920 bitmap with the old strokes copied to the top-left. A smaller
			// view keeps the larger bitmap.
			int curW = bitmap != null ? bitmap.getWidth() : 0;
			int curH = bitmap != null ? bitmap.getHeight() : 0;
			if (curW >= w && curH >= h)
				return;
	
			if (curW < w)
				curW = w;
			if (curH < h)
				curH = h;
	
			Bitmap newBitmap = Bitmap.createBitmap(curW, curH, Bitmap.Config.ARGB_8888);
			Canvas newCanvas = new Canvas();
			newCanvas.setBitmap(newBitmap);
			if (bitmap != null)
				newCanvas.drawBitmap(bitmap, 0, 0, null);
			bitmap = newBitmap;
			canvas = newCanvas;
		}
	
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float eventX = event.getX();
			float eventY = event.getY();
	
			switch (event.getAction()) {
			// Each touch-down starts a new subpath at the finger position, so separate strokes are
			// not joined.
			case MotionEvent.ACTION_DOWN:
				lastX = eventX;
				lastY = eventY;
				path.moveTo(lastX, lastY);
				break;
	
			case MotionEvent.ACTION_MOVE:
	
				// The previous point is used as the control point, which smooths the line between
				// samples.
				path.quadTo(lastX, lastY, eventX, eventY);
				lastX = eventX;
				lastY = eventY;
				break;
	
			case MotionEvent.ACTION_UP:
				// Commits the finished stroke to the bitmap, then clears path so onDraw stops
				// drawing it separately.
				canvas.drawPath(path, strokePaint);
				path.reset();
				break;
			}
			invalidate();
			// Returning true consumes the gesture so the view keeps receiving MOVE and UP events.
			return true;
		}
	}

	private String token, amount, pinBlock;
	private Order order;
	private String spareText3;
	
	final void submitSign(){
			if(signPath != null){
				SubmitSignTask signTask = new SubmitSignTask();
				// The token is sent as USRMP. The same task object is handed to UploadTimeoutTask,
				// which runs on the UI thread after 30000 ms.
				signTask.execute(token, amount, signPath);
				handler.postDelayed(new UploadTimeoutTask(this, signTask), 30000L);
			}
	}
	
	private String orderNo;
	private void goToConfirm(){
			Intent intent = new Intent(this, PayByCardConfirmActivity.class);
			// The serializable "data" extra from the incoming intent is passed through unchanged,
			// along with the card, track, rate and PIN values read in onCreate.
			intent.putExtra("data", getIntent().getSerializableExtra("data"));
			intent.putExtra("track2", track2);
			intent.putExtra("track3", track3);
			intent.putExtra("tratyp", tradeType);
			intent.putExtra("orderNo", orderNo);
			intent.putExtra("orderMoney", amount);
			intent.putExtra("trmmodno", terminalId);
			intent.putExtra("cardNo", cardNo);
			intent.putExtra("randomNum", randomNum); 
			intent.putExtra("encTrackData", encTrackData);
			intent.putExtra("RATE_TYPE", rateType);
			intent.putExtra("PERIOD", period);
			intent.putExtra("PAY_TYPE", payType);
			intent.putExtra("ENCBATCH", encBatch);
			intent.putExtra("PINBLK", pinBlock);
			intent.putExtra("DCdata", dcData);
			intent.putExtra("ICnumber", icNumber);
			intent.putExtra("action", action);
			intent.putExtra("bbpos", bbposData);
			startActivity(intent);
			finish();
	}
	
	
	/**
	 * Writes only when external storage reports MEDIA_MOUNTED. The JPEG goes, at quality 90, into
	 * an exampleSign folder under the app files directory, which is created if missing. The stream
	 * opens in append mode, so an existing file of the same name gets the new bytes added at its
	 * end. Write errors are only printed.
	 */
	private void saveSignBitmap(Bitmap bitname, String name) {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {

			File file = new File(getFilesDir(),
					"exampleSign");
			if (!file.exists()) {
				file.mkdir();
			}
			File filemy = new File(file, name);

			try {

				FileOutputStream out = new FileOutputStream(filemy, true);

				if (out != null) {
					bitname.compress(Bitmap.CompressFormat.JPEG, 90, out);
					out.flush();
					out.close();
				} 
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private String randomNum;
	private String cardNo;
	private String terminalId;
	private String encTrackData;
	private String rateType;
	private String period;
	private String payType;
	private String encBatch;
	private String dcData;
	private String icNumber;
	

	class SubmitSignTask extends AsyncTask<String, String, Object> {

		@Override
		protected void onPostExecute(Object result) {
			handleSignResult((Map<String, Object>) result);
		}

		@Override
		protected Object doInBackground(String... params) {
			return requestSign(params);
		}

		@Override
		protected void onPreExecute() {
			loadingDialog = new ShowDialog(UploadSignActivity.this);
			loadingDialog.setCanceledOnTouchOutside(false);
			loadingDialog.show();
			super.onPreExecute();
		}

		/**
		 * TRANTYPE is added only when PayConstants.tranType is not empty.
		 */
		protected Map<String, Object> requestSign(String... params) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("USRMP", params[0]);
			map.put("TXAMT", params[1]);
			map.put("SIGN_PIC", params[2]);
			if (!StringUtils.isEmpty(PayConstants.tranType)) {
				map.put("TRANTYPE", PayConstants.tranType);
			}
			return ApiClient.postForXmlMap("https://pay.example/RMobPay/800301.xml", map);
		}

		protected void handleSignResult(Map<String, Object> map) {
			// Dismisses the dialog that onPreExecute created and clears the field. A null map then
			// shows nothing.
			synchronized (loadingDialog) {
				loadingDialog.dismiss();
				loadingDialog = null;
			}
			if (map != null) {
				// Success needs ORD_ID in the reply, because it becomes both the saved file name
				// and the orderNo sent to the confirm screen. "099990" goes to checkLogin, and
				// other codes toast RSPMSG.
				if ("000000".equals(map.get("RSPCOD"))) {
					orderNo = map.get("ORD_ID").toString();
					saveSignBitmap(signBitmap, orderNo + ".JPEG");
					goToConfirm();
				} else if("099990".equals(map.get("RSPCOD"))) {
					checkLogin();
				}  else {
					Toast.makeText(UploadSignActivity.this, map.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
				}
			}
			super.onPostExecute(map);
		}

	}


	
}
