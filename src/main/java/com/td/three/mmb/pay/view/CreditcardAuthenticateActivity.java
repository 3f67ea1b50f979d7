/*
 * Lists the user's credit card authentication records and lets the user filter them by card
 * number, open one, or start a new authentication. getData posts the user name and, on a "000000"
 * code, reads LIMIT_COUNT and the record rows. A value of "1" greys out and disables the
 * authenticate button. arrayList is the list the adapter displays; lists is a full copy of it, so
 * the filter dialog can restore all rows and then narrow arrayList in place. Item clicks index
 * into arrayList, so they follow the filtered view.
 */
package com.td.three.mmb.pay.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.td.three.mmb.pay.adapter.BankMsgAdapter;
import com.td.three.mmb.pay.beans.ListEntity;
import com.td.three.mmb.pay.config.PayConstants;
import com.td.three.mmb.pay.net.ApiClient;
import com.td.three.mmb.pay.net.AppContext;
import com.td.three.mmb.pay.net.HttpRequests;
import com.td.three.mmb.pay.net.XmlResponseParser;
import com.td.three.mmb.pay.utils.StringUtils;
import com.td.three.mmb.pay.view.common.T;
import com.td.three.mmb.pay.widget.dialog.DoughnutProgress;
import com.xyf.app.ts.pay.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.xmlpull.v1.XmlPullParserException;

/**信用卡认证*/
public class CreditcardAuthenticateActivity extends BaseActivity {
	//认证次数限制标记，为"1"时不可再认证
	String LIMIT_COUNT;
	//请求认证记录
	protected ArrayList<HashMap<String, Object>>arrayList;
	//存储认证记录
	ArrayList<HashMap<String, Object>>lists;
	/**
	 * Created only on the first successful response and bound to that arrayList instance.
	 * Filtering therefore has to change the list with clear and addAll rather than replace it, or
	 * the adapter would keep showing the old rows.
	 */
	BankMsgAdapter mBankMsgAdapter;
	//认证按钮
	 Button btn_bank_authenticate;
	//加载进度对话框
	 Dialog mDialog;
	//过滤银行卡
	protected EditText et_bankNo;
	 private AlertDialog.Builder builder;
	private LayoutInflater inflater;
	private DoughnutProgress mPbLoad;
	private ImageView mImageView;
	private TextView mTextView;
	ListView bank_authenticate_lv;
	private TextView tv_bank_filter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_creditcard_authenticate);
		initViews();
		getData();
		// The builder is assigned after getData starts the request, so it must already be set by
		// the time onStart calls showDoughnutProgressDialog.
		builder = new AlertDialog.Builder(this);
	}

	private void getData() {
		HashMap<String, Object> map=new HashMap<String, Object>();
		// The user name comes from shared preferences and is sent as USRMP.
		map.put("USRMP", AppContext.sharedPref.getSharePrefString("username"));
		HttpRequests.post(this, "https://pay.example/RMobPay/queryCreditCardAuthInfo.xml", map, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				if(responseBody!=null){
					try {
						String result=new String(responseBody);
						Document document=DocumentHelper.parseText(result);
						Map<String, Object>map=XmlResponseParser.parseToMap(document);
						String code=map.get("RSPCOD").toString();
						if(code.equals("000000")){
							LIMIT_COUNT=StringUtils.toString(map.get("LIMIT_COUNT"));
							if ("1".equals(LIMIT_COUNT)) {
								btn_bank_authenticate.setEnabled(false);
								btn_bank_authenticate.setBackgroundColor(Color.GRAY);
							}
							String[] nodes=new String[]{"BANKCARD_CODE","AUTH_DATE_TEXT","AUTH_STATUS_TEXT"};
							// Each row is read for these three node names. The filter and
							// item-click code then read BANKCARD_CODE from each row.
							ListEntity mListEntity=ApiClient.parseToEntity(result, nodes);
							arrayList=mListEntity.getList();
							lists=new ArrayList<HashMap<String,Object>>();
							// This is a separate list, so clearing arrayList during a filter does
							// not lose the loaded records.
							lists.addAll(arrayList);
							// An empty result hides the list. Only the filter dialog makes it
							// visible again.
							if (arrayList.size()==0) {
								bank_authenticate_lv.setVisibility(View.GONE);
							}
							if (mBankMsgAdapter==null) {
								mBankMsgAdapter=new BankMsgAdapter(arrayList, CreditcardAuthenticateActivity.this);
								bank_authenticate_lv.setAdapter(mBankMsgAdapter);
								mBankMsgAdapter.notifyDataSetChanged();
							}
						}
					} catch (DocumentException e) {
						// Parse errors are only logged. onFinish still closes the progress dialog.
						e.printStackTrace();
					} catch (XmlPullParserException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				mDialog.cancel();
				// After a failure onFinish cancels the dialog a second time.
				showMessage("加载失败!", true);
			}
			
			@Override
			public void onStart() {
				super.onStart();
				showDoughnutProgressDialog();
			}
			
			@Override
			public void onFinish() {
				super.onFinish();
				mDialog.cancel();
			}
		});
	}
	
	/**
	 * Each call inflates a fresh view into the shared builder, and mDialog keeps only the most
	 * recently shown dialog, which the handlers cancel.
	 */
	protected void showDoughnutProgressDialog() {
			inflater = LayoutInflater.from(this);
			final View view = inflater.inflate(R.layout.dialog_doughnutprogress, null);
			mPbLoad = (DoughnutProgress) view.findViewById(R.id.pb_load);
			mImageView = (ImageView) view.findViewById(R.id.iv_image);
			mTextView = (TextView) view.findViewById(R.id.tv_text);
			builder.setView(view);
			builder.setCancelable(false);
			mDialog = builder.show();
	}

	private void initViews() {
		// The title back button does the same as the hardware back key in onKeyDown: it returns to
		// TabMainActivity with CLEAR_TOP and finishes this screen.
		findViewById(R.id.panel_title_back).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				 Intent intent = new Intent(CreditcardAuthenticateActivity.this,TabMainActivity.class);
		         intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		         startActivity(intent);
		         CreditcardAuthenticateActivity.this.finish();
			}
		});
		tv_bank_filter = (TextView) findViewById(R.id.tv_bank_filter);
		tv_bank_filter.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder=new AlertDialog.Builder(CreditcardAuthenticateActivity.this);
				LayoutInflater inflater=LayoutInflater.from(CreditcardAuthenticateActivity.this);
				//为对话框添加布局
				View layoutview=inflater.inflate(R.layout.activity_creditcard_alert_view, null);
				// The field is reassigned each time the dialog opens; the positive button reads
				// this latest instance.
				et_bankNo = (EditText) layoutview.findViewById(R.id.et_creditcard_view);
				builder.setTitle("提示");
				builder.setView(layoutview);
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						//根据输入的信用卡卡号过滤认证记录
						if (TextUtils.isEmpty(et_bankNo.getText())) {
							T.ss("请输入信用卡号");
						}else if (mBankMsgAdapter!=null) {
							String bankNo=et_bankNo.getText().toString();
							// Example: if lists holds codes "1111222" and "3333444" and the input
							// is "22", both rows are restored, then only the first is kept. The
							// match is a substring found anywhere in the code.
							arrayList.clear();
							arrayList.addAll(lists);
							ArrayList<HashMap<String, Object>> temp_filter_list = new ArrayList<HashMap<String,Object>>();
							for(int i=0,len=arrayList.size(); i<len; i++){
								if(arrayList.get(i).get("BANKCARD_CODE").toString().contains(bankNo)){
									temp_filter_list.add(arrayList.get(i));
								}
							}
							arrayList.clear();
							arrayList.addAll(temp_filter_list);
							// Unlike getData, the filter also shows the list again when the result
							// is not empty.
							if (arrayList.size()==0) {
								bank_authenticate_lv.setVisibility(View.GONE);
							}else {
								bank_authenticate_lv.setVisibility(View.VISIBLE);
							}
							mBankMsgAdapter.notifyDataSetChanged();
						}
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				});
				builder.create().show();
			}
		});
		btn_bank_authenticate=(Button) findViewById(R.id.btn_bank_authenticate);
	    bank_authenticate_lv = (ListView) findViewById(R.id.bank_authenticate_lv);
		//认证调转恢复静态变量
	    btn_bank_authenticate.setOnClickListener(new OnClickListener() {
					
				@Override
				public void onClick(View v) {
					// This static shared value is reset before each new authentication starts.
					PayConstants.creditcardVerifyInfo=null;
					Intent in=new Intent(CreditcardAuthenticateActivity.this, CreditcardVerifedActivity.class);
					startActivity(in);
				}
			});
	    //点击进入认证详情
	    bank_authenticate_lv.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				Intent in = new Intent (CreditcardAuthenticateActivity.this,CreditcardVerifedInfoActivity.class);
				// position refers to the filtered arrayList, which is the list the adapter shows.
				in.putExtra("bankNo", arrayList.get(position).get("BANKCARD_CODE").toString());
				in.putExtra("LIMIT_COUNT", LIMIT_COUNT);
				startActivity(in);
			}
	    });
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
        // A repeat count of 0 means holding the key does not start the main screen repeatedly.
        // super.onKeyDown still runs afterwards.
        if ((keyCode == KeyEvent.KEYCODE_BACK)&& event.getRepeatCount() == 0) {  
        	 Intent intent = new Intent(CreditcardAuthenticateActivity.this,TabMainActivity.class);
	         intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	         startActivity(intent);
	         CreditcardAuthenticateActivity.this.finish();
        }
        return super.onKeyDown(keyCode, event);  
    } 
}
