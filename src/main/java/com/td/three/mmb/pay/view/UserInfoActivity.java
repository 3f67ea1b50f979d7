/*
 * Shows the current user's identity details and lets them be edited, using two background requests
 * to the server. onCreate reads userName from AppContext.getToken() and wires the views. Every
 * onResume then runs UserInfoQueryTask, whose onPostExecute fills the form through showView.
 * Tapping save runs UserInfoReviseTask with the edited text, and its reply is reported through
 * ShowMsg, a Toast or checkLogin. Both tasks show a ShowDialog from onPreExecute until
 * onPostExecute cancels it, and both rely on the views that initView has already looked up.
 */
package com.td.three.mmb.pay.view;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.td.three.mmb.pay.net.ApiClient;
import com.td.three.mmb.pay.net.AppContext;
import com.td.three.mmb.pay.widget.ShowMsg;
import com.xyf.app.ts.pay.R;

import java.util.HashMap;

public class UserInfoActivity extends BaseActivity {

	private EditText etRealName;
	private EditText etIdentityCardNo;
	private EditText etEmail;
	private TextView tvEmailStatus;
	private TextView tvExplain;
	/**
	 * showView hides this button once the status is "2", so an approved record cannot be submitted
	 * again from this screen.
	 */
	private Button btnSave;
	
	/** The username of the user **/
	private String userName;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.user_info);
        
        AppContext appContext = (AppContext)getApplicationContext();
        userName = appContext.getToken();
        
        initView();
        
    }
    
    @Override
	protected void onResume() {

        // Querying here rather than in onCreate re-fetches the data whenever the screen returns to
        // the foreground. onCreate has already run initView by this point, so showView always
        // finds its views.
        new UserInfoQueryTask().execute(userName);
        
		super.onResume();
	}

	private void initView() {
    	
    	etRealName = (EditText) findViewById(R.id.et_user_info_real_name);
    	etIdentityCardNo = (EditText) findViewById(R.id.et_user_info_identity_card_no);
    	etEmail = (EditText) findViewById(R.id.et_user_info_email);
    	tvEmailStatus = (TextView) findViewById(R.id.tv_user_info_email_status);
    	tvExplain = (TextView) findViewById(R.id.tv_user_info_explain);
    	
    	View btnBack = findViewById(R.id.btn_back);
    	btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
    	
    	btnSave = (Button) findViewById(R.id.btn_user_info_save);
    	btnSave.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				save();
			}
		});
    }
    
    /**
     * Reads the three editable fields as typed, with no check for empty text. The argument order
     * (userName, realName, type, card number, email) must match the data[0]..data[4] indices read
     * in UserInfoReviseTask.doInBackground.
     */
    final void save() {
    	
    	String realName = etRealName.getText().toString();
    	String identityCardNo = etIdentityCardNo.getText().toString();
    	//"身份类别"默认值为"0"
    	String identityCardType = "0";
    	String email = etEmail.getText().toString();
    	
    	new UserInfoReviseTask().execute(userName,realName,identityCardType,identityCardNo,email);
    	
    }
    
    /**
     * Copies the query reply into the form: USERNAME goes to the real-name field and USERNO to the
     * card-number field. EMAIL is set only when the key is present, so a missing email leaves the
     * field's current text in place.
     */
    private void showView(HashMap<String, Object> userMap) {

    	etRealName.setText(userMap.get("USERNAME").toString());
    	etIdentityCardNo.setText(userMap.get("USERNO").toString());
    	if(userMap.get("EMAIL") != null) {
    		etEmail.setText(userMap.get("EMAIL").toString());
    	}
    	
    	// USR_STATUS chooses the explanation text: "0" is not yet verified, "1" is under review,
    	// "2" is approved and "3" is rejected. Any other value leaves tvExplain unchanged.
    	final String status = userMap.get("USR_STATUS").toString();
    	if("0".equals(status)) {
    		tvExplain.setText("用户身份资料未认证");
    	}
    	else if("1".equals(status)) {
    		tvExplain.setText("用户身份资料审核中");
    	}
    	else if("2".equals(status)) {
    		tvExplain.setText("用户身份资料审核通过");
    		
    		// For an approved record the save button is hidden, keeping its layout space because
    		// it is INVISIBLE rather than GONE, and the three fields stop taking focus.
    		btnSave.setVisibility(View.INVISIBLE);
    		etRealName.setFocusable(false);
    		etIdentityCardNo.setFocusable(false);
    		etEmail.setFocusable(false);
    	}
    	else if("3".equals(status)) {
    		tvExplain.setText("用户身份资料审核未通过");
    	}
	}
    
    /**
     * Runs the lookup off the main thread; onPreExecute and onPostExecute run on the UI thread, so
     * the dialog and the views are only touched there.
     */
    class UserInfoQueryTask extends AsyncTask<String, Integer, HashMap<String, Object>> {
    	
    	private ShowDialog dialog;
    	
    	@Override
    	protected void onPreExecute() {
    		dialog = new ShowDialog(UserInfoActivity.this);
    		dialog.show();
    		super.onPreExecute();
    	}

    	@Override
    	protected HashMap<String, Object> doInBackground(String... user) {
    		
    		String num = "800003.xml";
    		String url = "https://pay.example/RMobPay/" + num;
    		
    		HashMap<String,Object> param = new HashMap<String,Object>();
    		// USRMP, taken from userName, is the only request field; the string array lists
    		// response keys handed to ApiClient.postForMap.
    		param.put("USRMP", user[0]);
    		
    		return ApiClient.postForMap(url, param, new String[]{"USRID","USERNAME","IDTYPECOD","USERNO","EMAIL","USR_STATUS","EMAIL_STATUS"});
    	}
    	
		@Override
		protected void onPostExecute(HashMap<String, Object> result) {
			
			dialog.cancel();
			
			// A null result is reported as a network error. Otherwise an RSPCOD of "000000" fills
			// the form, and any other code shows RSPMSG as a Toast.
			if(result != null) {
				if("000000".equals(result.get("RSPCOD"))) {

					showView(result);
				}
				else {
					Toast.makeText(UserInfoActivity.this, result.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
				}
			}
			else {
				
				Toast.makeText(UserInfoActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
			}
			
			super.onPostExecute(result);
		}
    }

    /**
     * Posts the edited details. Unlike the query, it sends an RSPCOD of "099990" to the inherited
     * checkLogin().
     */
    class UserInfoReviseTask extends AsyncTask<String, Integer, HashMap<String, Object>> {
    	
    	private ShowDialog dialog;
    	
    	@Override
    	protected void onPreExecute() {
    		dialog = new ShowDialog(UserInfoActivity.this);
    		dialog.show();
    		super.onPreExecute();
    	}

    	@Override
    	protected HashMap<String, Object> doInBackground(String... data) {
    		
    		String num = "800004.xml";
    		String url = "https://pay.example/RMobPay/" + num;
    		
    		HashMap<String,Object> param = new HashMap<String,Object>();
    		param.put("USRMP", data[0]);
    		param.put("USERNAME", data[1]);
    		param.put("IDTYPECOD", data[2]);
    		param.put("USERNO", data[3]);
    		param.put("EMAIL", data[4]);
    		
    		// Passes null where the query task passes its list of response keys.
    		return ApiClient.postForMap(url, param, null);
    	}
    	
		@Override
		protected void onPostExecute(HashMap<String, Object> result) {
			
			dialog.cancel();
			
			if(result != null) {
				if("000000".equals(result.get("RSPCOD"))) {
					
					// On "000000" the server's RSPMSG is shown through ShowMsg. The form is not
					// queried again here, so the fields keep the typed text until the next
					// onResume.
					ShowMsg.getInstance();
					ShowMsg.showMsg(result.get("RSPMSG").toString(), UserInfoActivity.this);
				}else if("099990".equals(result.get("RSPCOD"))) {
					checkLogin();
				}
				else {
					Toast.makeText(UserInfoActivity.this, result.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
				}
			}
			else {
				
				Toast.makeText(UserInfoActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
			}
			
			super.onPostExecute(result);
		}
    }
}
