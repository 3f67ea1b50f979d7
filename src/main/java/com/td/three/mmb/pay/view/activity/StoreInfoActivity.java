/*
 * Shows the logged-in merchant's account and certification details, masking sensitive values, and
 * offers editing and a login-number change when the account state allows. loadData posts the
 * username and fills vals in the same order as names. It then picks a subset of rows by
 * LIMIT_STATUS and binds them to the list. Whether the edit button works depends on LIMIT_STATUS,
 * PayConstants.authStatus and terminalNo, and on GlobalData.editSwitch and editPermission.
 * Returning from the edit screen with result code 1 reloads the data.
 */
package com.td.three.mmb.pay.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.td.three.mmb.pay.app.GlobalData;
import com.td.three.mmb.pay.config.PayConstants;
import com.td.three.mmb.pay.net.AppContext;
import com.td.three.mmb.pay.net.HttpRequests;
import com.td.three.mmb.pay.net.XmlResponseParser;
import com.td.three.mmb.pay.utils.StringUtils;
import com.td.three.mmb.pay.utils.ViewUtils;
import com.td.three.mmb.pay.view.BaseActivity;
import com.td.three.mmb.pay.view.common.CommonTitleBar;
import com.td.three.mmb.pay.view.common.T;
import com.xyf.app.ts.pay.R;

import org.apache.http.Header;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StoreInfoActivity extends BaseActivity {

	ListView infoList;
	Button editInfoButton;
	/**
	 * CUST_ID and CUST_LOGIN are filled by loadData and forwarded to the edit screens; they stay
	 * null until a request succeeds.
	 */
	String CUST_ID, CUST_LOGIN, LIMIT_STATUS, LIMIT_STATUS_SHOW;

    private CommonTitleBar titleBar;


    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store_info);

        titleBar = (CommonTitleBar) findViewById(R.id.commonTitleBar1);
        titleBar.setCanClickDestory(StoreInfoActivity.this, true).setActName("商户信息");
        titleBar.showTvMore();
        titleBar.setTvMoreName("登录号修改");
        titleBar.setTvMoreListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A login-number change needs a bound terminal number and authStatus 2; otherwise
                // only a message is shown.
                if (!TextUtils.isEmpty(PayConstants.terminalNo) && PayConstants.authStatus==2 ){
                    Intent intent = new Intent(StoreInfoActivity.this, ModifyLoginNumActivity.class);
                    intent.putExtra("CUST_ID", CUST_ID);
                    intent.putExtra("CUST_LOGIN", CUST_LOGIN);
                    startActivity(intent);
                }else {
                    T.showCustomeShort(StoreInfoActivity.this, "只有实名认证通过且已绑定终端机具时，才能修改登录号");
                }
            }
        });

		initView();
		loadData();
		// Applies the edit-switch restriction before the data arrives; loadData repeats this check
		// after its own rule, so the restriction still holds after each load.
		if ("1".equals(GlobalData.editSwitch)){
			if (GlobalData.editPermission!=1||TextUtils.isEmpty(PayConstants.terminalNo)||PayConstants.authStatus!=3){
				editInfoButton.setClickable(false);
				editInfoButton.setBackgroundColor(getResources().getColor(R.color.gray));
			}
		}
	}

	private void loadData() {
		final HashMap<String, Object> param = new HashMap<String, Object>();
		param.put("USRMP", AppContext.sharedPref.getSharePrefString("username"));
		HttpRequests.post(this,"https://pay.example/RMobPay/getUserInf.xml",param, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				String responseString = new String(arg2);
				try {
					Document document = DocumentHelper.parseText(responseString);
					Map<String, Object> map = XmlResponseParser.parse(document);
					if ("000000".equals(map.get("RSPCOD"))) {
						CUST_ID = StringUtils.toString(map.get("CUST_ID"));
						// Each vals index matches the label at the same index in names, and the
						// row selection below relies on these fixed positions.
						vals[0] = CUST_ID;
						String CUST_NAME = StringUtils.toString(map.get("CUST_NAME"));
						// leftLen is 2 for names longer than two characters, otherwise 1, and is
						// passed as the third argument to StringUtils.hideString.
						int leftLen = 1;
						if (CUST_NAME.length()>2)
							leftLen=2;
						vals[1] = StringUtils.hideString(CUST_NAME, 0, leftLen);
						vals[2] = StringUtils.hideString(StringUtils.toString(map.get("CUST_CRED_NO")), 3, 3);
						CUST_LOGIN = StringUtils.toString(map.get("CUST_LOGIN"));
						vals[3] = StringUtils.hideString(CUST_LOGIN, 3, 4);
						vals[4] = StringUtils.toString(map.get("BANK_NAME"));
						vals[5] = StringUtils.hideString(StringUtils.toString(map.get("CARD_NO")), 4, 4);
						String ACCOUNT_NAME = StringUtils.toString(map.get("ACCOUNT_NAME"));
						int leftLen2 = ACCOUNT_NAME.length()>2? 2: 1;
						vals[6] = StringUtils.hideString(ACCOUNT_NAME, 0, leftLen2);
						vals[7] = StringUtils.toString(map.get("MERCID"));
						vals[8] = StringUtils.toString(map.get("MER_NAME"));
						String BUSINESS_ADDR = StringUtils.toString(map.get("BUSINESS_ADDR"));
						vals[9] = StringUtils.hideString(BUSINESS_ADDR, 3, 0);
						vals[10] = StringUtils.hideString(StringUtils.toString(map.get("BUSINESS_NO")), 3, 3);
						vals[11] = StringUtils.hideString(StringUtils.toString(map.get("TAX_NO")), 3, 3);
						LIMIT_STATUS = StringUtils.toString(map.get("LIMIT_STATUS"));
						// Values other than "1", "2" and "3" leave LIMIT_STATUS_SHOW as it was,
						// which is null on the first load.
						if (LIMIT_STATUS.equals("1")) {
							LIMIT_STATUS_SHOW="试用期";
						} else if (LIMIT_STATUS.equals("2")) {
							LIMIT_STATUS_SHOW="实名认证";
						}else if(LIMIT_STATUS.equals("3")){
							LIMIT_STATUS_SHOW="商户认证";
						}
						vals[12] = LIMIT_STATUS_SHOW;
						String AUDISTATUS = StringUtils.toString(map.get("AUDISTATUS"));
						// An unrecognised AUDISTATUS leaves vals[13] with its previous value.
						if (AUDISTATUS.equals("0")){
							vals[13] = "变更失败";
						}else if (AUDISTATUS.equals("1")){
							vals[13]="变更成功";
						}else if (AUDISTATUS.equals("2")){
							vals[13]="变更审核中";
						}else if (AUDISTATUS.equals("3")){
							vals[13]="未变更";
						}
						List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
                        System.out.println("商户状态===================" + LIMIT_STATUS_SHOW);
                        // Pairs every label with its value; the status branch below then picks
                        // which of these 14 rows to show.
                        for (int i = 0; i < vals.length; ++i) {
							Map<String, Object> item = new HashMap<String, Object>();
							item.put("key", names[i]);
							item.put("value", vals[i]);
							data.add(item);
						}
						List<Map<String, Object>> mylist = new ArrayList<Map<String, Object>>();
						//判断审核等级
						if (LIMIT_STATUS.equals("1")) {
							mylist.add(data.get(0));
							mylist.add(data.get(1));
							mylist.add(data.get(2));
							mylist.add(data.get(3));
							mylist.add(data.get(12));
							mylist.add(data.get(13));
						} else if (LIMIT_STATUS.equals("2")) {
							mylist.add(data.get(0));
							mylist.add(data.get(1));
							mylist.add(data.get(2));
							mylist.add(data.get(3));
							mylist.add(data.get(4));
							mylist.add(data.get(5));
							mylist.add(data.get(6));
							mylist.add(data.get(12));
							mylist.add(data.get(13));
						} else if(LIMIT_STATUS.equals("3")){
							mylist.add(data.get(0));
							mylist.add(data.get(1));
							mylist.add(data.get(2));
							mylist.add(data.get(3));
							mylist.add(data.get(4));
							mylist.add(data.get(5));
							mylist.add(data.get(6));
							mylist.add(data.get(7));
							mylist.add(data.get(8));
							mylist.add(data.get(9));
							mylist.add(data.get(10));
							mylist.add(data.get(11));
							mylist.add(data.get(12));
							mylist.add(data.get(13));
						}
						// Editing is allowed only for status "1" with authStatus 0 or 3 and a
						// non-empty terminal number; anything else grays the button.
						if ("1".equals(LIMIT_STATUS)&&(PayConstants.authStatus==0||3==PayConstants.authStatus)&&!TextUtils.isEmpty(PayConstants.terminalNo)){
							editInfoButton.setClickable(true);
						}else {
							editInfoButton.setClickable(false);
							editInfoButton.setBackgroundColor(getResources().getColor(R.color.gray));
						}
						//选择可以被修改却没有绑定机具不能修改
						if ("1".equals(GlobalData.editSwitch)){
							if (GlobalData.editPermission!=1||TextUtils.isEmpty(PayConstants.terminalNo)||PayConstants.authStatus!=3){
								editInfoButton.setClickable(false);
								editInfoButton.setBackgroundColor(getResources().getColor(R.color.gray));
							}
						}
						// The "key" and "value" entries fill the name and value views of each item
						// layout, and the list height is then recalculated to fit all selected
						// rows.
						SimpleAdapter adapter = new SimpleAdapter(StoreInfoActivity.this, mylist, R.layout.item_storeinfo_layout, new String[] { "key", "value" }, new int[] {
								R.id.item_sinfo_name, R.id.item_sinfo_val });
						infoList.setAdapter(adapter);
						adapter.notifyDataSetChanged();
						ViewUtils.setListViewHeightBasedOnChildren(infoList);
					} else {
						showMessage(map.get("RSPMSG"), true);
					}
				} catch (DocumentException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
				netWorkError(arg0, arg3);
			}

			@Override
			public void onStart() {
				super.onStart();
				showLoadingDialog("查询中... ");
			}

			@Override
			public void onFinish() {
				super.onFinish();
				dismissLoadingDialog();
			}

		});
	}

	/**
	 * Fourteen labels, kept in the same order and length as vals.
	 */
	String[] names = { "系统编号：", "姓名：", "身份证号：", "手机号：", "收款银行：", "收款卡号：", "收款人姓名：", "商户编号:", "商户名称：", "商户地址：", "营业执照号：", "税务登记证号：", "商户状态：","变更状态："};

	String[] vals = new String[14];

	private void initView() {
		infoList = (ListView) findViewById(R.id.lv_info);
		editInfoButton = (Button) findViewById(R.id.btn_submit);
		editInfoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(StoreInfoActivity.this, StoreInfoEditActivity.class);
				intent.putExtra("CUST_ID", CUST_ID);
				intent.putExtra("CUST_LOGIN", CUST_LOGIN);
				intent.putExtra("LIMIT_STATUS_SHOW", LIMIT_STATUS_SHOW);
				// The edit screen is opened with request code 1; onActivityResult checks only the
				// result code.
				startActivityForResult(intent, 1);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 1 from the edit screen triggers a fresh load so the list and button state
		// reflect the change.
		if (resultCode==1){
			loadData();
		}
	}
}
