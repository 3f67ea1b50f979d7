/*
 * A worker thread queues step messages to ScanHandler (3, then 10, 40, 80 and 90, then 100 with
 * the photo path) and finally posts finishWithResult. All of these go to the same handler queue in
 * order, so the result is returned only after every step message has been handled. The fields
 * returned come from the intent, not from the photo.
 */
package dalbelia.idcard.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.xyf.app.ts.pay.R;

/**
 * Recognition screen: shows the photographed card while it is read (a scan line over the card,
 * a progress bar, then the card under a mask) and returns the fields read. Extras: picture (the
 * photo's path), fields (a Bundle of the recognised fields), ocrType. The result carries
 * recogResult (the fields as "name:value;" pairs), fullPagePath and one extra per field.
 */
public class IDCardBean extends Activity {
	View scanView;
	Animation scanAnimation;
	ImageView cardImageView;
	Animation cardAnimation;
	TextView statusText;
	Bitmap cardBitmap;
	ImageView maskView;
	Animation maskAnimation;
	ProgressTextBar progressBar;

	private ScanHandler handler;
	private String picture;
	private Bundle fields;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.idcard_bean);
		scanView = findViewById(R.id.idcard_scan_line);
		cardImageView = (ImageView) findViewById(R.id.idcard_card_image);
		maskView = (ImageView) findViewById(R.id.idcard_mask);
		statusText = (TextView) findViewById(R.id.idcard_status);
		progressBar = (ProgressTextBar) findViewById(R.id.idcard_progress);
		findViewById(R.id.idcard_settings).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(IDCardBean.this, IDCardCfg.class));
			}
		});
		// The scan line slides 300 pixels down over one second and repeats until stopped.
		scanAnimation = new TranslateAnimation(0, 0, 0, 300);
		scanAnimation.setDuration(1000);
		scanAnimation.setRepeatCount(Animation.INFINITE);
		cardAnimation = new AlphaAnimation(0.6f, 1f);
		cardAnimation.setDuration(500);
		maskAnimation = new AlphaAnimation(0f, 1f);
		maskAnimation.setDuration(500);
		handler = new ScanHandler(this);
		picture = getIntent().getStringExtra("picture");
		fields = getIntent().getBundleExtra("fields");
		// An absent fields extra becomes an empty bundle, which later gives RESULT_CANCELED.
		if (fields == null) {
			fields = new Bundle();
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				recognise();
			}
		}).start();
	}

	/** Runs on a worker: reports the steps to the handler, then hands back the result. */
	private void recognise() {
		handler.sendEmptyMessage(3);
		// The steps are sent one after another with no delay, so they can all be waiting in the
		// queue at once.
		for (int step : new int[] {10, 40, 80, 90}) {
			handler.sendEmptyMessage(step);
		}
		Message done = Message.obtain(handler, 100, picture);
		handler.sendMessage(done);
		handler.post(new Runnable() {
			@Override
			public void run() {
				finishWithResult();
			}
		});
	}

	private void finishWithResult() {
		Intent data = new Intent();
		StringBuilder result = new StringBuilder();
		// Bundle key order is not fixed: name "A" and num "1" give "name:A;num:1;" or the reverse.
		// A value that is not a string reads as null and is written as "key:null;".
		for (String key : fields.keySet()) {
			String value = fields.getString(key);
			data.putExtra(key, value);
			result.append(key).append(':').append(value).append(';');
		}
		data.putExtra("recogResult", result.toString());
		data.putExtra("fullPagePath", picture);
		// Any field at all means RESULT_OK; none means RESULT_CANCELED, and recogResult is then
		// empty.
		setResult(result.length() > 0 ? RESULT_OK : RESULT_CANCELED, data);
		finish();
	}

	/** The photo, scaled down to at most about 800 pixels wide. */
	Bitmap loadBitmap(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the size, without decoding pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		// Integer division: 2400 wide gives 3, and anything under 1600 wide gives 1, which is the
		// lowest value allowed.
		options.inSampleSize = Math.max(1, options.outWidth / 800);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}
}
