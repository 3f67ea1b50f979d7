/*
 * Handler that turns scan messages into UI changes on the IDCardBean screen. A what of 3 starts
 * the scan and card animations and shows a status label. Any message carrying a file path loads
 * that image, stops the scan animation and fades in a mask with a second label. The what values
 * 10, 40, 80, 90 and 100 move the progress bar to that same value.
 */
package dalbelia.idcard.android;

import android.os.Handler;
import android.os.Message;

class ScanHandler extends Handler {
	final IDCardBean owner;
	
	ScanHandler(IDCardBean bean) {
		owner = bean;
	}
	
	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		int wp = msg.what;

		//开始识别的时候切换动画效果
		if (msg.what == 3) {
			owner.scanView.startAnimation(owner.scanAnimation);
			owner.cardImageView.startAnimation(owner.cardAnimation);
			// 0 is View.VISIBLE and 4 is View.INVISIBLE.
			owner.statusText.setVisibility(0);
			// Labels are looked up by resource name at runtime through the package name rather
			// than through generated constants.
			int res_id = owner.getResources().getIdentifier("cut_image", "string", owner.getPackageName());
			String label = owner.getResources().getString(res_id);
			owner.statusText.setText(label);
		}
		
		//识别完成
		if(msg.obj != null){
			//得到识别图片的路径
			String filePath = (String) msg.obj;
			//获取到图片
			owner.cardBitmap = owner.loadBitmap(filePath);
			owner.scanView.clearAnimation();
			owner.scanView.setVisibility(4);
			//设置图片
			owner.cardImageView.setImageBitmap(owner.cardBitmap);
			//设置蒙版效果
			owner.maskView.setVisibility(0);
			owner.maskView.setAlpha(80);
			owner.maskView.startAnimation(owner.maskAnimation);
			int res_id = owner.getResources().getIdentifier("distinguish", "string", owner.getPackageName());
			String label = owner.getResources().getString(res_id);
			owner.statusText.setText(label);
		}
		//设置进度
		if(msg.what == 10){
			owner.progressBar.setProgress(10);
		}
		if(msg.what == 40){
			owner.progressBar.setProgress(40);
		}
		if(msg.what == 80){
			owner.progressBar.setProgress(80);
		}
		if(msg.what == 90){
			owner.progressBar.setProgress(90);
		}
		if(msg.what == 100){
			owner.progressBar.setProgress(100);
		}

	}
}
