/*
 * Authorizes this device for the stored login account with a verification code. The get-code
 * button runs GetVerifyTask with the username from shared preferences and hands the button to
 * Common.timing. The confirm button runs CheckVerifyTask with that username, the typed code and
 * the device IMEI; when RSPCOD is "000000", gotoSetNewPwd opens TabMainActivity. The reset button
 * opens LoginActivity without closing this screen.
 */
package com.td.three.mmb.pay.view;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.td.three.mmb.pay.net.ApiClient;
import com.td.three.mmb.pay.net.AppContext;
import com.td.three.mmb.pay.utils.Common;
import com.td.three.mmb.pay.utils.PhoneInfo;
import com.td.three.mmb.pay.view.common.CommonTitleBar;
import com.xyf.app.ts.pay.R;

import java.util.HashMap;

public class VerifyActivity extends BaseActivity {

	private Activity ctx;
	private Button btn_verify_reset;
	private Button btn_verify_ok;
	EditText et_mobile_verify;
	private Button btn_mobile_verify;
	private TextView tv_login_text;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_verify);
		init();
		
	}

	private void init() {
		ctx = this;
		((CommonTitleBar) this.findViewById(R.id.commonTitleBarVerify))
		.setActName("手机用户授权").setCanClickDestory(ctx, true);
		et_mobile_verify=(EditText) findViewById(R.id.et_mobile_verify);
		btn_mobile_verify=(Button) findViewById(R.id.btn_mobile_verify);
		btn_verify_ok=(Button)findViewById(R.id.btn_verify_ok);
		btn_verify_reset=(Button)findViewById(R.id.btn_verify_reset);
		tv_login_text=(TextView)findViewById(R.id.tv_login_text);
		// The prompt embeds the username read from shared preferences.
		tv_login_text.setText("该手机并非登陆账号:"+AppContext.sharedPref.getSharePrefString("username")+"首次注册终端，请点击获取验证码进行登录授权");
		btn_verify_reset.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(VerifyActivity.this,LoginActivity.class);
				startActivity(intent);
				
			}
		});
		btn_verify_ok.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The code is read when the button is tapped and sent as typed, even when it is
				// empty.
				new CheckVerifyTask().execute(AppContext.sharedPref.getSharePrefString("username"),et_mobile_verify.getText().toString());
				
			}
		});
		btn_mobile_verify.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getVerify();
				
			}

		});
	}
	/**
	 * The request is started before the button is handed to Common.timing, and the second argument
	 * sends an empty RANDOM field.
	 */
	final void getVerify() {
		new GetVerifyTask().execute(AppContext.sharedPref.getSharePrefString("username"),"");
		Common.timing(btn_mobile_verify);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.verify, menu);
		return true;
	}
	/**
	 * Starts TabMainActivity without finishing this screen, so Back returns here.
	 */
	public void gotoSetNewPwd(){		
		startActivity(new Intent(this, TabMainActivity.class));
	}
	/**
	 * This task shows no progress dialog. Any non-null result toasts RSPMSG whatever RSPCOD is,
	 * and a null result shows nothing.
	 */
	class GetVerifyTask extends AsyncTask<String, Integer, HashMap<String, Object>> {
     	
		@Override
    	protected HashMap<String, Object> doInBackground(String... user) {
    		
    		String num = "800000.xml";
    		String url = "https://pay.example/RMobPay/" + num;
    		
    		HashMap<String,Object> param = new HashMap<String,Object>();
    		param.put("USRMP", user[0]);
    		param.put("RANDOM", user[1]);
    		
    		return ApiClient.postForMap(url, param, null);
    	}
    	
		@Override
		protected void onPostExecute(HashMap<String, Object> result) {
			
			if(result != null) {
				if("000000".equals(result.get("RSPCOD"))) {
                    
					Toast.makeText(VerifyActivity.this, result.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
				}
				else {
					Toast.makeText(VerifyActivity.this, result.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
				}
			}
			
			super.onPostExecute(result);
		}
    }
	
	/**
	 * Sends USRMP, VERIFYNUM and IMEI. The IMEI is read inside doInBackground through PhoneInfo,
	 * with this activity as the context.
	 */
	class CheckVerifyTask extends AsyncTask<String, Integer, HashMap<String, Object>> {
		
		private ShowDialog dialog;
		@Override
		protected void onPreExecute() {
			dialog = new ShowDialog(VerifyActivity.this);
			dialog.show();
			super.onPreExecute();
		}
    	@Override
    	protected HashMap<String, Object> doInBackground(String... user) {
    		
    		String num = "800123.xml";
    		String url = "https://pay.example/RMobPay/" + num;
    		
    		HashMap<String,Object> param = new HashMap<String,Object>();
    		param.put("USRMP", user[0]);
    		param.put("VERIFYNUM", user[1]);
    		param.put("IMEI", PhoneInfo.getIMEI(VerifyActivity.this));
    		return ApiClient.postForMap(url, param, null);
    	}
    	
		@Override
		protected void onPostExecute(HashMap<String, Object> result) {
			dialog.cancel();
			// A null result only cancels the dialog; unlike the tasks in UserInfoActivity, no
			// network message is shown.
			if(result != null) {
				if("000000".equals(result.get("RSPCOD"))) {
                    gotoSetNewPwd();
				}
				else {
					Toast.makeText(VerifyActivity.this, result.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
				}
			}
			
			super.onPostExecute(result);
		}
    }
}
