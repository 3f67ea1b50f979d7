/*
 * Collects the photos for real-name verification: the ID card front and back through an OCR camera
 * activity, and a hand-held bank card photo through the system camera. Each capture returns
 * through onActivityResult, which previews it and encodes it with BitmapUtil.Bitmap2String into
 * idFront, idSide or bankFront. The front capture also fills the read_* fields and sets version_no
 * by comparing the recognized name and ID number with stored values. On start, tip text is fetched
 * from the server into tipsContent. The upload button checks that all three images exist and shows
 * that tip in a confirm dialog. Confirming runs upload(), which hands everything to the bank card
 * add page and finishes this one.
 */
package com.td.three.mmb.pay.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.td.three.mmb.pay.config.PayConstants;
import com.td.three.mmb.pay.net.AppContext;
import com.td.three.mmb.pay.net.HttpRequests;
import com.td.three.mmb.pay.net.XmlResponseParser;
import com.td.three.mmb.pay.utils.BitmapUtil;
import com.td.three.mmb.pay.utils.Files;
import com.td.three.mmb.pay.utils.PhotoBitmapUtils;
import com.td.three.mmb.pay.utils.StringUtils;
import com.td.three.mmb.pay.view.common.CommonTitleBar;
import com.td.three.mmb.pay.view.common.T;
import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;
import com.dalbelia.idcard.camera.CameraActivity;
import com.xyf.app.ts.pay.R;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;

/**
 * 实名认证页面
 */
public class RealNameAuthenticationActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Values of the "action" intent extra read in onCreate; upload() maps 0 and 1 to uploadType,
	 * and any negative value, including the -1 default when the extra is absent, to uploadAll.
	 */
	public static final int ACTION_UPLOAD_IMG = 0;//请上传图片
	public static final int ACTION_UPLOAD_INFO = 1;//请上传银行信息
	
	/**
	 * Set to this in onCreate and used as the intent context in upload().
	 */
	private Context ctx;
	private ImageView btnIdFront;
	private ImageView btnIdSide;
	private ImageView btnBankFront;
	private ImageView btnBankSide;
	private Button btnUpload;
	private ImageView imvSample;
	private ImageView imvHand;
	
	/**
	 * Holds the token from AppContext and is sent as USRMP in upload(), while requestTipContent
	 * sends PayConstants.userMobile instead.
	 */
	private String userName;
	private int action;
	// 临时保存获取到的图片
	private String localTempImgFileName = "temp_pic.jpg";
	// 为主旋选取图片定义的常量
	private final int ADD_ID_CARD_FRONT = 100 + 1;
	/**
	 * With ADD_ID_CARD_FRONT these request codes (101 to 104) go to startActivityForResult and are
	 * matched again in onActivityResult and getBitmap, so they must stay distinct from CROP_PHOTO
	 * (201).
	 */
	private final int ADD_ID_CARD_SIDE = 100 + 2;
	private final int ADD_BANK_FRONT = 100 + 3;
	private final int ADD_BANK_SIDE = 100 + 4;
	/**
	 * 拍摄手持银行卡照片
	 */
	private final int CROP_PHOTO = 200 + 1;

	/**
	 * Each image string stays null until its capture succeeds; showAlertDialogTips treats null in
	 * the first three as "not yet taken", and upload() always overwrites bankSide with a default
	 * image.
	 */
	private String idFront = null;
	private String idSide = null;
	private String bankFront = null;
	private String bankSide = null;
	/**
	 * Accumulates the request fields in upload(), which serializes it with Gson into the "data"
	 * extra.
	 */
	HashMap<String, Object> map = new HashMap<String, Object>();
	
	/**
	 * Filled from OCR extras in onActivityResult; upload() forwards name, idcard, endDate, address
	 * and issuingAuthority, while gender and birth are only kept here.
	 */
	private String read_name;
	private String read_gender;
	private String read_birth;
	private String read_address;
	private String read_idcard;
	private String read_endDate;
	private String read_issuingAuthority;
	private String[] splite_Result;
	/**
	 * Set only when the front OCR returns both a full image path and a recognition result,
	 * otherwise it stays null and is forwarded as null.
	 */
	private String version_no;//身份证认证结果(1:通过,2:不通过)
	private String custFull;
	private String cust;
	/**
	 * Points first at the file the system camera writes in takePoto, then at the rotated copy made
	 * in the CROP_PHOTO branch.
	 */
	public Uri imageUri;//保存拍摄的照片
	
	/**
	 * Empty until requestTipContent receives RSPCOD 000000, so the confirm dialog shows blank text
	 * if that request has not succeeded.
	 */
	String tipsContent="";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.real_name_authentication);
		ctx = this;
		btnIdFront = (ImageView) findViewById(R.id.btn_real_name_auth_id_card_front);
		btnIdSide = (ImageView) findViewById(R.id.btn_real_name_auth_id_card_side);
		btnBankFront = (ImageView) findViewById(R.id.btn_real_name_auth_bank_card_front);
		btnBankSide = (ImageView) findViewById(R.id.btn_real_name_auth_bank_card_side);
		btnUpload = (Button) findViewById(R.id.btn_real_name_authentication_upload);
		imvSample = (ImageView) findViewById(R.id.imv_sample);
		imvHand = (ImageView) findViewById(R.id.imv_hand);
		btnIdFront.setOnClickListener(this);
		btnIdSide.setOnClickListener(this);
		btnBankFront.setOnClickListener(this);
		btnBankSide.setOnClickListener(this);
		btnUpload.setOnClickListener(this);
		CommonTitleBar t = (CommonTitleBar) findViewById(R.id.titlebar_realname);
		t.setActName("实名认证").setCanClickDestory(this, true);
		// The token from the application context becomes USRMP in the upload data.
		userName = ((AppContext)getApplicationContext()).getToken();
		// A missing extra yields -1, which upload() treats as a full upload.
		action = getIntent().getIntExtra("action",-1);
		
		// Started at once so the tip text is likely ready before the user reaches the upload
		// button; it shows a loading dialog while running.
		requestTipContent();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_real_name_auth_id_card_front:
			takePicture(ADD_ID_CARD_FRONT);
			break;
		case R.id.btn_real_name_auth_id_card_side:
			takePicture(ADD_ID_CARD_SIDE);
			break;
		case R.id.btn_real_name_auth_bank_card_front:
			// The bank card front button goes through takePoto, so its result comes back under
			// CROP_PHOTO rather than ADD_BANK_FRONT.
			takePoto();
			break;
		case R.id.btn_real_name_auth_bank_card_side:
			takePicture(ADD_BANK_SIDE);
			break;
		case R.id.btn_real_name_authentication_upload:
			// The upload button never uploads directly; it first validates the images and asks for
			// confirmation.
			showAlertDialogTips();
			break;
		}
	}
	
	final void upload(){
		map.put("USRMP", userName);
		map.put("CERT_TYPE", "0");
		map.put("BANKCODE", "");
		// Action values other than negative, 0 or 1 leave uploadType unset.
		if (action < 0) {
			map.put("uploadType", "uploadAll");
		} else if (action == ACTION_UPLOAD_IMG) {
			map.put("uploadType", "uploadPic");
		} else if (action == ACTION_UPLOAD_INFO) {
			map.put("uploadType", "uploadBankInfo");
		}
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.btn_add_id_card4); // 默认背面图片
		// Replaces any earlier bankSide with the default drawable encoded at quality 80, so the
		// back of the bank card is never a captured photo here.
		bankSide = BitmapUtil.Bitmap2String(bitmap, 80);
		
		Intent intent = null;
		// 按配置进入H5版或原版的添加银行卡页面
		if ("1".equals(PayConstants.h5CardPageFlag)) {
			intent = new Intent(ctx,H5MyBankCardAddActivity.class);
		} else {
			intent = new Intent(ctx,MyBankCardAddActivity.class);
		}
		String data = new Gson().toJson(map);
		// The encoded images travel through shared preferences under these four keys, while only
		// the text fields and the JSON go into intent extras.
		AppContext.sharedPref.putSharePrefString("CERT_FRONT", idFront);
		AppContext.sharedPref.putSharePrefString("CERT_BACK", idSide);
		AppContext.sharedPref.putSharePrefString("BANK_FRONT", bankFront);
		AppContext.sharedPref.putSharePrefString("BANKCARDBACK", bankSide);
		intent.putExtra("data", data);
		intent.putExtra("read_name", read_name);
		intent.putExtra("read_idcard", read_idcard);
		intent.putExtra("read_endDate", read_endDate);
		intent.putExtra("read_address", read_address);
		intent.putExtra("read_issuingAuthority", read_issuingAuthority);
		intent.putExtra("version_no", version_no);
		startActivity(intent);
		// Finishing removes this page from the back stack, so returning from the next page does
		// not come back here.
		finish();
	}
	
	/**
	 * 调用第三方拍照程序进行拍照
	 */
	private void takePicture(int index) {
		// The OCR camera gets ocrType 1 for the ID front and 2 for the back, and the request code
		// equals index so onActivityResult can tell them apart.
		if (ADD_ID_CARD_FRONT == index) {
			Intent front = new Intent(this, CameraActivity.class);
			front.putExtra("ocrType", 1);
			front.putExtra("ReturnAciton", "");
			front.putExtra("ResultAciton", "");
			startActivityForResult(front, ADD_ID_CARD_FRONT);
		}else if (ADD_ID_CARD_SIDE == index) {
			Intent back = new Intent(this, CameraActivity.class);
			back.putExtra("ocrType", 2);
			back.putExtra("ReturnAciton", "");
			back.putExtra("ResultAciton", "");
			startActivityForResult(back, ADD_ID_CARD_SIDE);
		}else if (ADD_BANK_FRONT == index) {
			/** 生成路径文件夹 */
			File path = Files.mkdir(this);
			// This branch writes the photo to localTempImgFileName in the Files.mkdir directory,
			// the same file getBitmap reads back.
			Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			File file = new File(path, localTempImgFileName);
			Uri photoUri = Uri.fromFile(file);
			camera.putExtra("orientation", 0);
			camera.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
			startActivityForResult(camera, index);
		}
	}

	/**
	 * Decodes the temp photo at one eighth of each side through inSampleSize 8 (a 4000×3000 photo
	 * gives about 500×375), encodes it at quality 80 into the field chosen by flag, and returns it
	 * wrapped as a drawable for previews.
	 */
	private Drawable getBitmap(int flag) {
		File file = Files.mkdir(this);
		File files = new File(file.getAbsoluteFile(), localTempImgFileName);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 8;
		options.outHeight = 500;
		options.outWidth = 500;
		options.inJustDecodeBounds = false;
		Bitmap bitmap = null;
		bitmap = BitmapFactory.decodeFile(files.getAbsolutePath(), options);
		Drawable drawable = new BitmapDrawable(bitmap);
		if (flag == ADD_ID_CARD_FRONT) {
			idFront = BitmapUtil.Bitmap2String(bitmap, 80);
		} else if (flag == ADD_ID_CARD_SIDE) {
			idSide = BitmapUtil.Bitmap2String(bitmap, 80);
		} else if (flag == ADD_BANK_FRONT) {
			bankFront = BitmapUtil.Bitmap2String(bitmap, 80);
		} else if (flag == ADD_BANK_SIDE) {
			bankSide = BitmapUtil.Bitmap2String(bitmap, 80);
		}
		return drawable;
	}
	private void takePoto(){
		// The camera returns no image data when EXTRA_OUTPUT is set, so the target is kept in
		// imageUri for onActivityResult to read back.
		imageUri = Uri.fromFile(PhotoBitmapUtils.getPhotoFileName(this));
		//启动系统相机拍照
		Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri); 
		startActivityForResult(intent, CROP_PHOTO);
	}

	/**
	 * 调用第三方OCR依次识别
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or failed capture only logs, and every image field keeps its previous value.
		if (resultCode != RESULT_OK) {
			System.out.println("!= RESULT_OK信息：");
		} else if (requestCode == ADD_ID_CARD_FRONT && resultCode == RESULT_OK) {
			// The OCR activity returns the recognition text, a full-page image path and a cropped
			// image path.
			String result = data.getStringExtra("recogResult");
			String fullPath = data.getStringExtra("fullPagePath");
			String fullPathCut = data.getStringExtra("fullPagePath1");
			System.out.println("recogResult信息：" + result);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					imvSample.getWidth(), imvSample.getHeight());
			btnIdFront.setLayoutParams(params);
			// The full-page image is used only when the recognition text is also present; when the
			// full path is set but the text is empty nothing is stored, and the cropped image is
			// used only when the full path is empty.
			if (!StringUtils.isEmpty(fullPath)) {
				if (!StringUtils.isEmpty(result)) {
					btnIdFront.setBackgroundDrawable(new BitmapDrawable(
							BitmapFactory.decodeFile(fullPath)));
					idFront = BitmapUtil.Bitmap2String(BitmapFactory.decodeFile(fullPath),80);
					read_name = StringUtils.toString(data.getStringExtra("姓名"));
					read_gender = StringUtils.toString(data.getStringExtra("性别"));
					read_birth = StringUtils.toString(data.getStringExtra("出生"));
					read_address = StringUtils.toString(data.getStringExtra("住址"));
					read_idcard = StringUtils.toString(data.getStringExtra("公民身份号码"));
					// Verification passes ("1") only when both the recognized name matches the
					// stored custname and the ID number matches PayConstants.userNo; either
					// mismatch gives "2".
					if(read_name.equals(AppContext.sharedPref.getSharePrefString("custname")) && read_idcard.equals(PayConstants.userNo)){
						version_no = "1";//1表示成功
					}else{
						version_no = "2";//2表示失败
					}
					
					
				}
			}else if(!StringUtils.isEmpty(fullPathCut)) {
				btnIdFront.setBackgroundDrawable(new BitmapDrawable(
						BitmapFactory.decodeFile(fullPathCut)));
				idFront = BitmapUtil.Bitmap2String(BitmapFactory.decodeFile(fullPathCut),80);
			}
		} else if (requestCode == ADD_ID_CARD_SIDE && resultCode == RESULT_OK) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					imvSample.getWidth(), imvSample.getHeight());
			btnIdSide.setLayoutParams(params);
			String result = data.getStringExtra("recogResult");
			String fullPath = data.getStringExtra("fullPagePath");
			String fullPathCut = data.getStringExtra("fullPagePath1");
			if (!StringUtils.isEmpty(fullPath)) {
				if (!StringUtils.isEmpty(result)) {
					btnIdSide.setBackgroundDrawable(new BitmapDrawable(
							BitmapFactory.decodeFile(fullPath)));
					idSide = BitmapUtil.Bitmap2String(BitmapFactory.decodeFile(fullPath),80);
					read_issuingAuthority = StringUtils.toString(data.getStringExtra("签发机关"));
					// Dashes are removed from the expiry date, so a yyyy-MM-dd value becomes
					// yyyyMMdd.
					read_endDate = StringUtils.toString(data.getStringExtra("有效期至")).replace("-", "");
				}
			}else if(!StringUtils.isEmpty(fullPathCut)) {
				btnIdSide.setBackgroundDrawable(new BitmapDrawable(
						BitmapFactory.decodeFile(fullPathCut)));
				idSide = BitmapUtil.Bitmap2String(BitmapFactory.decodeFile(fullPathCut),80);
			}
		} else if (requestCode == ADD_BANK_FRONT && resultCode == RESULT_OK) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					imvHand.getWidth(), imvHand.getHeight());
			// This preview is sized to the hand-held sample image instead of imvSample.
			btnBankFront.setLayoutParams(params);
			btnBankFront.setBackgroundDrawable(getBitmap(ADD_BANK_FRONT));
		} else if (requestCode == ADD_BANK_SIDE && resultCode == RESULT_OK) {
			btnBankSide.setBackgroundDrawable(getBitmap(ADD_BANK_SIDE));
			// After the bank card back is captured, the upload button switches to its next-step
			// look.
			btnUpload.setBackgroundResource(R.drawable.btn_next_step);
		}else if(requestCode == CROP_PHOTO){
			if (resultCode==RESULT_OK) {
				try {
					/**图片路径字符串*/
					imageUri = Uri.fromFile(PhotoBitmapUtils.amendRotatePhoto(imageUri.getPath(),this));	
					/**
					 * 将原始的输入流对象转换成位图对象
					 * */
					Bitmap bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(imageUri));
					// The full-resolution photo is encoded for upload; the scaled decode below is
					// only for the preview.
					bankFront = BitmapUtil.Bitmap2String(bitmap,80);
					BitmapFactory.Options opts = new BitmapFactory.Options();//获取缩放后图片
					// A bounds-only decode fills outWidth and outHeight without allocating pixels.
					opts.inJustDecodeBounds = true;
					/**只构建出一个空Bitmap对象，用来获取图片尺寸大小，不加载到内存*/
					Bitmap bitmap2 = BitmapFactory.decodeFile(imageUri.getPath(), opts);
					/**因为是按比例缩放，所以这里缩放到最大只是200像素*/
					opts.outHeight = 200*opts.outHeight/opts.outWidth;
					// Scales toward a 200 pixel width by integer division: a 3000×4000 photo gives
					// outHeight 266 and inSampleSize 15, and a width under 200 gives 0, which the
					// decoder treats as no scaling.
					opts.inSampleSize = opts.outWidth/200;
					opts.outWidth = 200;
					opts.inJustDecodeBounds = false;
					opts.inDither = false;
					//重新读入图片，注意这次要把OPTIONS.JUST_DECODE_BOUNDS 设为 FALSE
					bitmap2=BitmapFactory.decodeFile(imageUri.getPath(), opts);
					//设置预览图片
					btnBankFront.setImageBitmap(bitmap2);
		    	} catch (Exception e) {
					// Any failure in rotation, stream opening or decoding ends here with a memory
					// toast; bankFront may already hold a value if the failure came after it was
					// encoded.
					e.printStackTrace();
					Toast.makeText(this, "拍照处理异常,请清理手机内存", Toast.LENGTH_LONG).show();
				}
			}else{
				Toast.makeText(this,"拍照处理失败", Toast.LENGTH_LONG).show();
			}
			
		}
	}

	/**
	 * Shows msg as a toast and opens MyBankCardAddActivity with code and msg extras; unlike
	 * upload() it leaves this activity open.
	 */
	private void showMsg(String code, String msg) {
		T.showCustomeLong(this, msg);
		Intent intent = new Intent(RealNameAuthenticationActivity.this, MyBankCardAddActivity.class);
		intent.putExtra("code", code);
		intent.putExtra("msg", msg);
		startActivity(intent);
	}

	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	
	
	/**
	 * 显示dialog，点击确定
	 */
	private void showAlertDialogTips() {
		// Checks run in order ID front, ID back, hand-held photo, and only the first missing one
		// is reported; bankSide is not checked because upload() supplies it.
		if(idFront == null) {
			Toast.makeText(RealNameAuthenticationActivity.this, "请上传身份证正面照片", Toast.LENGTH_SHORT).show();
		} else if(idSide == null) {
			Toast.makeText(RealNameAuthenticationActivity.this, "请上传身份证反面照片", Toast.LENGTH_SHORT).show();
		} else if(bankFront == null) {
			Toast.makeText(RealNameAuthenticationActivity.this, "请上传手持银行卡正面照片", Toast.LENGTH_SHORT).show();
		}else{
			// Confirming dismisses the dialog and runs upload(); the cancel button has no
			// listener, so it only closes the dialog and the user can retake photos.
			SweetAlertDialog dialog = new SweetAlertDialog(this,SweetAlertDialog.WARNING_TYPE)
			.setTitleText("提示")
			.setContentText(tipsContent)
			.setConfirmClickListener(null)
			.setConfirmText("继续提交")
			.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
				@Override
				public void onClick(SweetAlertDialog dialog) {
    				dialog.dismissWithAnimation();
    				upload();
				}
			})
			.setCancelText("重新拍照")
			.setCancelClickListener(null);
			dialog.show();
		}
	}
	
	
	/**
	 * Posts USRMP and MSGTYPE name_auth, parses the XML reply into a map with XmlResponseParser,
	 * and on RSPCOD 000000 stores RSPMSG as the tip text.
	 */
	final void requestTipContent(){
		HashMap<String,Object> map=new HashMap<String,Object>();
		map.put("USRMP", PayConstants.userMobile);
		map.put("MSGTYPE", "name_auth");
		HttpRequests.post(RealNameAuthenticationActivity.this, "https://mobile-pay.example/RMobPay/getPopupMSG.xml", map, new AsyncHttpResponseHandler() {
			@Override
			public void onStart() {
				super.onStart();
				// The loading dialog opened here is closed in onFinish, which runs after both
				// success and failure.
				showLoadingDialog();
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				try{
					Document doc = DocumentHelper.parseText(new String(responseBody));
					Map<String,Object> rspData = XmlResponseParser.parseToMap(doc);
					// Any other response code leaves tipsContent unchanged, and a parse error is
					// only printed.
					if("000000".equals(rspData.get("RSPCOD"))){
						tipsContent = rspData.get("RSPMSG").toString();
					}else if("000000".equals("999999")){
						new SweetAlertDialog(RealNameAuthenticationActivity.this, SweetAlertDialog.WARNING_TYPE)
								.setTitleText("提示")
								.setContentText(rspData.get("RSPMSG").toString())
								.setConfirmText("确定").setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
									@Override
									public void onClick(SweetAlertDialog sweetAlertDialog) {
         							    sweetAlertDialog.dismissWithAnimation();
										 finish();
									}
								}).show();
					}
				}catch (Exception e){
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				// Network and HTTP failures are handed to showFailTips with the status code.
				showFailTips(statusCode);
			}
			@Override
			public void onFinish() {
				super.onFinish();
				dismissLoadingDialog();
			}
		});
	}
	
	
	/**
	 * Status 0, meaning no HTTP response arrived, shows the timeout message and finishes the page
	 * on confirm; any other status, for example 500, shows the code and calls requestTipContent
	 * again on confirm, which can repeat any number of times.
	 */
	final void showFailTips(final int statusCode){
		String tips ;
		if(statusCode==0){
			tips="网络超时，请稍后再试";
		}else{
			tips="网络错误："+statusCode;
		}
		SweetAlertDialog sdd = new SweetAlertDialog(this,SweetAlertDialog.WARNING_TYPE)
		.setTitleText("提示")
		.setContentText(tips)
		.setConfirmText("确定")
		.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
			@Override
			public void onClick(SweetAlertDialog sweetAlertDialog) {
     			sweetAlertDialog.dismissWithAnimation();
     			if(statusCode == 0){
					 finish();
     			}else{
     				requestTipContent();
     			}
			}
		});
		sdd.show();
	}
	
}
