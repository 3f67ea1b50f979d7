/*
 * Collects what a bank-card change needs and submits it. initData copies the current bank details
 * from the launching intent. The code button runs SendSmsTask, which enables the next button when
 * the reply code is "000000". The photo buttons launch the camera into one shared file, and
 * onActivityResult shrinks each photo into a button icon and a Base64 string. The next button
 * validates the ID number and code, then asks for confirmation through ConfirmClickListener.
 * ChangeBankTask posts the change from fields set along the way and routes the reply.
 */
package com.td.three.mmb.pay.bank;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.td.three.mmb.pay.net.ApiClient;
import com.td.three.mmb.pay.net.AppContext;
import com.td.three.mmb.pay.utils.BitmapUtil;
import com.td.three.mmb.pay.utils.Common;
import com.td.three.mmb.pay.utils.Files;
import com.td.three.mmb.pay.utils.StringUtils;
import com.td.three.mmb.pay.view.BaseActivityWithKeyBoard;
import com.td.three.mmb.pay.view.ShowMsgActivity;
import com.td.three.mmb.pay.view.common.CommonTitleBar;
import com.xyf.app.ts.pay.R;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 变更银行卡
 */
public class ChangeBankActivity extends BaseActivityWithKeyBoard implements View.OnClickListener {
	/**
	 * Filled from intent extras by initData. idCardNo is later overwritten from cardNoInput by
	 * requestVerifyCode and submit.
	 */
	String realName, idCardNo, bankCardNo, bankCode, provinceId, cityId, branchName, reservedPhone, lineNumber; 
	String spareText1;
	private TextView realNameView;
	private String accountName;

	ProgressDialog progressDialog;

	private EditText cardNoInput;

	/**
	 * Declared as TextView but bound to an EditText; only getText is read from it.
	 */
	private TextView verifyCodeInput;
	
	private Button getVerifyButton;

	private String verifyCode;

	private Button frontIdButton;

	private Button sideIdButton;

	/**
	 * Both ID photos are written to and read back from this one file. Each is turned into Base64
	 * as soon as its capture returns, before the next capture replaces the file.
	 */
	private String picFileName="pic.jpg";

	String frontImageBase64;

	String sideImageBase64;

	/**
	 * The two request codes must differ, because onActivityResult and loadPhoto use them to decide
	 * which button and which Base64 field a photo belongs to.
	 */
	private final int frontRequestCode = 103;

	private final int sideRequestCode = 104;
	private Button nextButton;

	private Button extraButton;


	@SuppressLint("HandlerLeak")
	Handler handler = new ChangeBankHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_bank);
		initViews();
		initData();
	}

	private void initViews() {
		
		CommonTitleBar tb = (CommonTitleBar) findViewById(R.id.titlebar_bank_change);
		tb.setCanClickDestory(this, true);
		EditText tvUsermp = (EditText) findViewById(R.id.tv_usermp);
		tvUsermp.setText(AppContext.sharedPref.getSharePrefString("username"));
		realNameView = (TextView) findViewById(R.id.tv_real_name);

		verifyCodeInput = (EditText) findViewById(R.id.et_mobile_verify_phoneverify);
		getVerifyButton = (Button) findViewById(R.id.btn_mobile_verify_getverify);
		getVerifyButton.setEnabled(true);
		getVerifyButton.setOnClickListener(this);
		nextButton = (Button) findViewById(R.id.btn_next_step);
		nextButton.setOnClickListener(this);
		frontIdButton = (Button) findViewById(R.id.btn__add_id_card_front);
		frontIdButton.setOnClickListener(this);
		sideIdButton = (Button) findViewById(R.id.btn_add_id_card_side);
		sideIdButton.setOnClickListener(this);
		
		cardNoInput = (EditText) findViewById(R.id.et_paywd);
		
	}

	private void initData() {
		Intent i = getIntent();
		realName = i.getStringExtra("REALNAME");
		// The displayed name comes from the stored custname preference, not from the REALNAME
		// extra read just above.
		realNameView.setText(AppContext.sharedPref.getSharePrefString("custname"));
		bankCardNo = i.getStringExtra("BANKCARDNO");
        
        bankCode = i.getStringExtra("BANK_CODE");
        provinceId = i.getStringExtra("provinceId");
        cityId = i.getStringExtra("cityId");
        branchName = i.getStringExtra("BRANCHNAME");
        reservedPhone = i.getStringExtra("RESERVED_PHONE");
        lineNumber = i.getStringExtra("LINENUMBER");
        idCardNo = i.getStringExtra("CUST_CRED_NO");
        accountName = i.getStringExtra("bno");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.btn_mobile_verify_getverify:
			requestVerifyCode();
			break;
		case R.id.btn__add_id_card_front:
			takePhoto(frontRequestCode);
			break;
		case R.id.btn_add_id_card_side:
			takePhoto(sideRequestCode);
			break;
		case R.id.btn_next_step:
			submit();
			break;
		}
	}
	
	private void requestVerifyCode() {
		// An empty ID number stops here with a toast. Otherwise the SMS request goes out for the
		// stored username with an empty RANDOM. Common.timing starts on the button at once,
		// without waiting for the reply.
		idCardNo = cardNoInput.getText().toString();
		if(idCardNo.equals("")||idCardNo==null){
			Toast.makeText(this, "请输入证件号码", Toast.LENGTH_SHORT).show();
		}else{
			new SendSmsTask().execute(AppContext.sharedPref.getSharePrefString("username")
					,"");
			Common.timing(getVerifyButton);
		}
	}

	/**
	 * The camera writes the full-size image to pic.jpg in the directory returned by Files.mkdir.
	 * The result comes back to onActivityResult tagged with requestCode.
	 */
	private void takePhoto(int requestCode){
		
		File f = Files.mkdir(this);
		 Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		 Uri uri = Uri.fromFile(new File(f,picFileName));
		 i.putExtra("orientation", 0);   
		 i.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		 startActivityForResult(i, requestCode);
	}
	
	@SuppressWarnings("deprecation")
	private Drawable loadPhoto(int requestCode){
		File f = Files.mkdir(this);
		File uri = new File(f.getAbsoluteFile(), picFileName);
		Bitmap bitmap;

		BitmapFactory.Options options = new BitmapFactory.Options();
		// inSampleSize 10 decodes at one tenth of each side. For example, a 3000x4000 photo
		// becomes 300x400, about one hundredth of the pixels. This keeps both memory use and the
		// Base64 string small.
		options.inSampleSize = 10;

		bitmap = BitmapFactory.decodeFile(uri.getAbsolutePath(), options);

		BitmapDrawable drawable = new BitmapDrawable(bitmap);

		// Request codes other than the two known ones still return the drawable but store no
		// Base64.
		if(requestCode==frontRequestCode){
			frontImageBase64 = BitmapUtil.Bitmap2String(bitmap);
		}else if(requestCode==sideRequestCode){
			sideImageBase64 = BitmapUtil.Bitmap2String(bitmap);
		}
		return drawable;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Only RESULT_OK changes anything. A cancelled capture leaves the earlier icon and Base64
	    // string as they were.
	    if(resultCode==RESULT_OK&&requestCode==frontRequestCode){
	    	frontIdButton.setCompoundDrawablesWithIntrinsicBounds(null, loadPhoto(frontRequestCode), null, null);
	    }else if(resultCode==RESULT_OK&&requestCode==sideRequestCode){
	    	sideIdButton.setCompoundDrawablesWithIntrinsicBounds(null, loadPhoto(sideRequestCode), null, null);
	    }
	}

	class SendSmsTask extends AsyncTask<String, String, Object> {
		@Override
		protected void onPostExecute(Object result) {
			handleSmsResult((HashMap<String, Object>) result);
		}

		@Override
		protected Object doInBackground(String... params) {
			return requestSms(params);
		}

		/**
		 * Runs on the background thread. params[0] is sent as USRMP and params[1] as RANDOM.
		 */
		protected HashMap<String, Object> requestSms(String... params) {
			
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("USRMP", params[0]);
			map.put("RANDOM", params[1]);
			return ApiClient.postForMap("https://pay.example/RMobPay/800000.xml", map, null);
		}

		protected void handleSmsResult(HashMap<String, Object> map) {
			// A null map shows nothing. Code "000000" toasts the message and enables the next
			// button with its active background. Any other code only toasts RSPMSG.
			if (map != null) {
				if ("000000".equals(map.get("RSPCOD"))) {
					Toast.makeText(ChangeBankActivity.this, map.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
					nextButton.setEnabled(true);
					nextButton.setBackgroundResource(R.drawable.btn_next_step);
				} else {
					Toast.makeText(ChangeBankActivity.this, map.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
				}
			}
			super.onPostExecute(map);
		}

	}

	/**
	 * Runs the change request. The progress dialog is shown before the work starts and closed in
	 * handleResult on the UI thread.
	 */
	class ChangeBankTask extends AsyncTask<String, String, Object> {
		@Override
		protected void onPostExecute(Object result) {
			handleResult((Map<String, Object>) result);
		}

		@Override
		protected Object doInBackground(String... params) {
			return postChange(params);
		}

		@Override
		protected void onPreExecute() {
			// progressDialog is a shared field that handleResult cancels and sets to null, so only
			// one ChangeBankTask at a time can use it.
			progressDialog = new ProgressDialog(ChangeBankActivity.this);
			progressDialog.setMessage("请稍后...");
			progressDialog.setCancelable(false);
			progressDialog.show();
			super.onPreExecute();
		}

		/**
		 * Reads params by position: index 1 is the card number with blanks removed, 5 the branch
		 * name, 6 the reserved phone, and 7 the bank code. The caller must therefore pass at least
		 * eight strings. The ID number and verify code come from the fields submit just set, and
		 * the account name and line number come from the intent.
		 */
		protected Map<String, Object> postChange(String... params) {

			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("USRMP", AppContext.sharedPref.getSharePrefString("username"));
			map.put("BANKCARDNO", StringUtils.getStrWithoutBlank(params[1]));
			map.put("BRANCHNAME", params[5]);
			map.put("RESERVED_PHONE", params[6]);
			map.put("BANKCODE", params[7]);
			map.put("CUST_CRED_NO", StringUtils.getStrWithoutBlank(idCardNo));
			map.put("ACCOUNT_NAME", accountName);
			map.put("LINENUMBER", lineNumber);
			map.put("VERIFYNUM", verifyCode);
			map.put("ISPAYPWD", "1");
			return ApiClient.postForXmlMap("https://pay.example/RMobPay/800023.xml", map);
		}

		protected void handleResult(Map<String, Object> map) {
			progressDialog.cancel();
			progressDialog = null;
			// Routes the reply. "000000" opens ShowMsgActivity and closes this screen. "099990"
			// goes to checkLogin. Other codes toast RSPMSG, and a null map shows a network error
			// toast.
			if (map != null) {
				if ("000000".equals(map.get("RSPCOD"))) {
					//changeBankSuccess
					
					showMessage(map.get("RSPCOD").toString(),map.get("RSPMSG").toString());
					ChangeBankActivity.this.finish();
				} else  if("099990".equals(map.get("RSPCOD"))) {
					checkLogin();
				} else {
					Toast.makeText(ChangeBankActivity.this, map.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();;
				}
			} else {
				Toast.makeText(ChangeBankActivity.this, "网络异常", Toast.LENGTH_SHORT).show();;
			}
			super.onPostExecute(map);
		}
	}

	/**
	 * Checks the ID number before the verify code and toasts the first one missing. Both values
	 * are stored in fields so ChangeBankTask can read them after the user confirms.
	 */
	private void submit(){
		idCardNo = cardNoInput.getText().toString();
		verifyCode = verifyCodeInput.getText().toString();
		if(idCardNo==null||"".equals(idCardNo)){
			Toast.makeText(ChangeBankActivity.this, "请输入证件号码", Toast.LENGTH_SHORT).show();
		}else if(verifyCode==null||"".equals(verifyCode)){
			Toast.makeText(ChangeBankActivity.this, "请输入验证码", Toast.LENGTH_SHORT).show();
		}else{
			AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle("提示一下！");
			builder.setMessage("确定更换绑定的银行卡吗？");
			builder.setPositiveButton("确定", new ConfirmClickListener(this));
			builder.setNegativeButton("取消", new FinishClickListener(this));
			builder.create().show();
			
		}
		
		
	}
	
	/**
	 * Passes the reply code and message to ShowMsgActivity as the extras "code" and "msg".
	 */
	private void showMessage(String resultCode,String resultMessage){
		Intent intent = new Intent(this, ShowMsgActivity.class);
		intent.putExtra("code", resultCode);
		intent.putExtra("msg", resultMessage);
		startActivity(intent);
	}
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    }
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	
}
