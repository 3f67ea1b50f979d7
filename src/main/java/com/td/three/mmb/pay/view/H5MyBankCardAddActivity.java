/*
 * Runs the bank-card binding screen. The user supplies a holder name, a card number read by a
 * swipe activity, an ID number and a province and city picked from server lists. These are merged
 * into a request map that starts from the "data" intent extra, OCR fields passed in as extras and
 * stored photo keys. On confirm, the bank name is looked up if missing, and CommonInfoActivity is
 * opened for a result with a submit thread prepared beforehand. When that activity returns tag
 * "2", the thread fills the map and signals the handler, which posts it and routes the user on by
 * OCR_RESULT. Two location clients independently write the detected city into gpsCity, which is
 * sent with the binding.
 */
package com.td.three.mmb.pay.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.robert.comm.api.DeviceInfo;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.td.three.mmb.pay.config.PayConstants;
import com.td.three.mmb.pay.fragment.CashFragment;
import com.td.three.mmb.pay.net.ApiClient;
import com.td.three.mmb.pay.net.AppContext;
import com.td.three.mmb.pay.net.HttpRequests;
import com.td.three.mmb.pay.net.XmlResponseParser;
import com.td.three.mmb.pay.swing.SwintCardForCreditcardActivity;
import com.td.three.mmb.pay.tool.HttpChannel;
import com.td.three.mmb.pay.tool.HttpRequest;
import com.td.three.mmb.pay.tool.ResponseCallback;
import com.td.three.mmb.pay.utils.Checkingroutine;
import com.td.three.mmb.pay.utils.JsonUtils;
import com.td.three.mmb.pay.utils.StringUtils;
import com.td.three.mmb.pay.view.common.CommonTitleBar;
import com.td.three.mmb.pay.view.common.EditTextWithClear;
import com.td.three.mmb.pay.view.common.T;
import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;
import com.xyf.app.ts.pay.R;

import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;

/**
 * Implements AMapLocationListener so init() can register this activity with the AMap location
 * proxy; the four plain LocationListener callbacks below are empty.
 */
public class H5MyBankCardAddActivity extends BaseActivity implements View.OnClickListener,AMapLocationListener{

		public String action;
		
		/**
		 * Request map for the bind call. It is parsed from the "data" extra, extended in onCreate
		 * with photo keys and OCR fields, then extended again by the bind thread before the
		 * handler posts it whole.
		 */
		HashMap<String, Object> params;
		/**
		 * Bank code from the latest bank-name lookup; the bind thread sends it as BANKCODE.
		 */
		String bankId;
		/**
		 * OCR values passed in as intent extras; version_no is forced to "0" when any of the five
		 * text fields is blank.
		 */
		private String read_name,read_idcard,read_endDate,read_address,read_issuingAuthority,version_no;
		private String idFront,idSide,bankFront,bankSide;
		
		/**
		 * cardStatus holds ISSUING_NANK_NEW from the last lookup; confirm refuses to bind while it
		 * is "2" and shows errormsg instead.
		 */
		protected String cardStatus,errormsg,cardlen;
		/*自动获取GPS*/
		private LocationManagerProxy mLocationManagerProxy;
    /**
     * Written by whichever location callback delivers a city first, and sent as CITYGPS; it stays
     * "" if no fix arrives before the thread runs.
     */
    String gpsCity = "";
    protected String cityName;
    protected String bankName;

	Context ctx;
	protected String provinceName;
	
	private LinearLayout layout;
	private TextView tvShowSupportBank;
	private Button btnConfirm, btn_swing_card,btn_cityid;
	EditText etName;
	TextView tvBankName;
	Button btnProvince, btnCity;
	private EditTextWithClear etBankNo, etIdCardNo,etMobie;
	/**
	 * Set in confirm and read later by the bind thread and the handler, so it must hold the
	 * validated ID number by the time the info page returns.
	 */
	String idCardNo = "";
	String userName;

	/**
	 * Used only by loadData for the province and city lists; released in onDestroy.
	 */
	private HttpChannel channel;
	private ProgressDialog dialog;
	private String dataStr;
	/**
	 * provinceIds/provinceNames and cityIds/cityNames are index-aligned pairs; a picker index
	 * selects the same position in both arrays.
	 */
	String provinceId, cityId;
	String[] provinceNames, provinceIds, cityNames, cityIds;
	
	
	
	/**
	 * Lets the first card-number reformat keep the displayed bank name; every later reformat
	 * clears it.
	 */
	boolean flag = true;
	/**
	 * Filled from the NODE list of the reader-configuration response in RateTypeAsyncTask.
	 */
	private String[] rateTypes = new String[] {};
	private String[] rateTypeIDs = new String[] {};
	private String[] rateValues = new String[] {};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		
		init();
		
		setContentView(R.layout.h5_my_bank_card_add);
		// The token is used as USRMP for province and city requests and for binding; the stored
		// username is the fallback when no token is set.
		userName = ((AppContext)getApplicationContext()).getToken();
		if (userName == null) {
			userName = AppContext.sharedPref.getSharePrefString("username");
		}
		dataStr = getIntent().getStringExtra("data");
		params = (HashMap<String, Object>) JsonUtils.toMap(dataStr);
		
		
		/*免费提額      上传身份证*/
		idFront =AppContext.sharedPref.getSharePrefString("CERT_FRONT", "");// 证件正面 
		idSide = AppContext.sharedPref.getSharePrefString("CERT_BACK", "");// 证件反面    
		bankFront = AppContext.sharedPref.getSharePrefString("BANK_FRONT", "");// 银行卡卡片正面 
		bankSide = AppContext.sharedPref.getSharePrefString("BANKCARDBACK", "");// 银行卡卡片反面  
		params.put("CERT_FRONT", idFront);
		params.put("CERT_BACK", idSide);
		params.put("BANK_FRONT", bankFront);
		params.put("BANKCARDBACK", bankSide);
	
		
		/*免费提额读取    身份证上的数据  */
		read_name = StringUtils.toString(getIntent().getStringExtra("read_name"));
		read_idcard = StringUtils.toString(getIntent().getStringExtra("read_idcard"));
		read_endDate = StringUtils.toString(getIntent().getStringExtra("read_endDate"));
		read_address = StringUtils.toString(getIntent().getStringExtra("read_address"));
		read_issuingAuthority = StringUtils.toString(getIntent().getStringExtra("read_issuingAuthority"));
		version_no = StringUtils.toString(getIntent().getStringExtra("version_no"));
		/*判断   是否身份证上的数据  存在空的*/
		if("".equals(read_name) || "".equals(read_idcard) ||"".equals(read_endDate)||"".equals(read_address)||"".equals(read_issuingAuthority)){//身份证上的数据  存在空的
			version_no="0";    //身份证读取失败
		}
	    params.put("VERSION_NO", version_no);
		params.put("OCR_CUST_NAME", read_name);
		params.put("OCR_CARD_NO", read_idcard);
		params.put("OCR_CARD_END_TIME", read_endDate);
		params.put("OCR_ADDRESS", read_address);
		params.put("OCR_SIGN_ADDRESS", read_issuingAuthority);
		
		ctx = this;
		channel = new HttpChannel(5);
		dialog = new ProgressDialog(this);
		dialog.setMessage("正在加载...");
		dialog.setCanceledOnTouchOutside(false);
		initView();
		
		/*自动获取GPS*/
		mLocationClient = new LocationClient(getApplicationContext());
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);
		option.setCoorType("gcj02");
		option.setScanSpan(500);
		option.setIsNeedAddress(true);
		option.setNeedDeviceDirect(false);
		option.setAddrType("all");
		mLocationClient.setLocOption(option);
		mLocationClient.registerLocationListener(myListener);
		mLocationClient.start();
	}

	/**
	 * These field initializers run at construction, before onCreate, so myListener is already
	 * non-null when it is registered.
	 */
	public LocationClient mLocationClient = null;
	public BDLocationListener myListener = new MyLocationListener();

  	/**
	 * 初始化方法
	 */
	private void init() {

			// Requests "lbs" updates with a 2000 ms interval and 15 m distance, with GPS off;
			// results arrive in onLocationChanged(AMapLocation).
			mLocationManagerProxy = LocationManagerProxy.getInstance(this);
			mLocationManagerProxy.setGpsEnable(false);
			mLocationManagerProxy.requestLocationData("lbs", 2000, 15, this);//设置定位监听
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK && data != null) {
			if ("2".equals(data.getStringExtra("tag")) && thread != null) {
				//开启线程，提交绑卡信息
				thread.start();
			}
		}
		// An empty cardNo leaves the field as it was; a non-empty one passes through the
		// space-inserting watcher on setText.
		if (resultCode == 2 && data != null) {
			String cardNo = data.getStringExtra("cardNo");
			if (!StringUtils.isEmpty(cardNo)) {
				etBankNo.setText(cardNo);
			}
		}
	}

	/**
	 * Type "1" loads provinces (provinceNo ""), and anything else loads the cities of provinceNo.
	 * On success, provinces become the cached arrays with the first entry preselected and the
	 * picker opened at once. Cities only fill their arrays and preselect the first city. RSPCOD
	 * "099990" routes to checkLogin, and other codes show RSPMSG.
	 */
	final void loadData(final String type, final String provinceNo) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("USRMP", userName);
		map.put("TYPE", type);
		map.put("PROVINCE_NO", provinceNo);
		showDialog();
		HttpRequest request = new HttpRequest("https://pay.example/RMobPay/800242.xml",
				map, new ResponseCallback() {

					@Override
					public void onSuccess(Map<String, Object> map, int action) {
						if ("000000".equals(map.get("RSPCOD"))) {
							if ("1".equals(type)) {
								List<Object> list = (List<Object>) map
										.get("NODE");
								int size = list.size();
								provinceIds = new String[size];
								provinceNames = new String[size];
								
								for (int i = 0; i < size; i++) {
									provinceIds[i] = ((Map) list.get(i)).get("ID")
											.toString();
									provinceNames[i] = ((Map) list.get(i)).get(
											"NAME").toString();
								}
								btnProvince.setText(provinceNames[0]);
								provinceId = provinceIds[0];
								selectProvince();
							} else {
								// NODE arrives as a List for several cities, as a single map for
								// one city, or absent. For example, one city gives arrays of
								// length 1, and no NODE gives empty arrays with cityId and
								// cityName set to "".
								if (map.get("NODE") instanceof List) {
									List<Object> list = (List<Object>) map
											.get("NODE");
									int size = list.size();
									cityIds = new String[size];
									cityNames = new String[size];
									for (int i = 0; i < size; i++) {
										cityIds[i] = ((Map) list.get(i)).get("ID")
												.toString();
										cityNames[i] = ((Map) list.get(i)).get(
												"NAME").toString();
									}
								}else if (map.get("NODE") != null){
									HashMap<String, Object> node =(HashMap<String, Object>)map.get("NODE");
									cityIds = new String[1];
									cityNames = new String[1];
									cityIds[0]= node.get("ID").toString();
									cityNames[0] = node.get("NAME").toString();
								} else {
									cityIds = new String[0];
									cityNames = new String[0];
								}
								btnCity.setText(cityNames.length > 0 ? cityNames[0] : "");
								cityId = cityNames.length > 0 ? cityIds[0] : "";
								cityName = cityNames.length > 0 ? cityNames[0] : "";
							}
						}else if("099990".equals(map.get("RSPCOD"))){
							checkLogin();
						} else {
							Toast.makeText(H5MyBankCardAddActivity.this, map.get("RSPMSG").toString(), 0).show();
						}
						// The progress dialog closes in every onSuccess branch and on failure, so
						// a request never leaves it showing.
						cancelDialog();
					}

					@Override
					public void onFailure(int errorCode) {
						Toast.makeText(H5MyBankCardAddActivity.this, "网络异常", 0).show();
						cancelDialog();
					}
				});
		channel.request(request);
	}

	/**
	 * The bank name and number fields are prefilled from preferences keyed by "bankName"/"bankNo"
	 * plus username. The card field stays unfocusable until the swipe button enables it.
	 */
	private void initView() {
		CommonTitleBar commonTitleBar = (CommonTitleBar) findViewById(R.id.titlebar_addcard);
		commonTitleBar.setActName("绑定银行卡").setCanClickDestory(this, true);

		layout = (LinearLayout) findViewById(R.id.layout);
		tvShowSupportBank = (TextView) findViewById(R.id.tv_show_support_bank);
		tvShowSupportBank.setOnClickListener(this);
		tvBankName = (TextView) findViewById(R.id.et_my_bank_name);
		tvBankName.setOnClickListener(this);
		tvBankName.setText(AppContext.sharedPref.getSharePrefString("bankName"+AppContext.sharedPref.getSharePrefString("username")));
		btnProvince = (Button) findViewById(R.id.btn_my_bank_card_add_province);
		btnProvince.setOnClickListener(this);
		btnCity = (Button) findViewById(R.id.btn_my_bank_card_add_city);
		btnCity.setOnClickListener(this);
		btnConfirm = (Button) findViewById(R.id.btn_my_bank_card_add_confirm);
		btnConfirm.setOnClickListener(this);
		btn_swing_card = (Button) findViewById(R.id.btn_bank_card_add_swing_card);
		btn_swing_card.setOnClickListener(this);

		etName = (EditText) findViewById(R.id.et_my_bank_card_add_name);
		etName.setText(StringUtils.toString(AppContext.sharedPref.getSharePrefString("CUST_NAME")));
		etBankNo = (EditTextWithClear) findViewById(R.id.et_my_bank_card_add_no);
		etBankNo.setFocusable(false);
		etBankNo.setFocusableInTouchMode(false);
		btn_cityid=(Button) findViewById(R.id.btn_cardbind_cityid);
		// The number is set before bankCardNumAddSpace attaches its watcher, so the prefilled text
		// keeps its stored spacing until the next edit.
		etBankNo.setText(AppContext.sharedPref.getSharePrefString("bankNo"+AppContext.sharedPref.getSharePrefString("username")));
		bankCardNumAddSpace(etBankNo);
		etBankNo.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
			}
		});
	    layout.setOnClickListener(this);
		etIdCardNo = (EditTextWithClear) findViewById(R.id.et_identity_card_no);
		
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout:
			layout.setFocusable(true);
			layout.setFocusableInTouchMode(true);
			layout.requestFocus();
			break;
		case R.id.tv_show_support_bank:
			startActivity(new Intent(H5MyBankCardAddActivity.this, ShowSupportBankActivity.class));
			break;
		
		// Clears the old bank name and unlocks the card field, then fetches reader settings; the
		// swipe activity is launched from the task's onPostExecute.
		case R.id.btn_bank_card_add_swing_card:
			tvBankName.setText("");
			etBankNo.setFocusable(true);
			etBankNo.setFocusableInTouchMode(true);
			etBankNo.requestFocus();
			new RateTypeAsyncTask().execute();
			break;
		case R.id.et_my_bank_name:
			getBankNameOfBankNo(); 
			break;
		case R.id.btn_my_bank_card_add_province:
			// Provinces are downloaded once; later taps reuse the cached arrays and just reopen
			// the picker.
			if (provinceIds == null){
				loadData("1", "");
			}else{
				selectProvince();
			}
			layout.setFocusable(true);
			layout.setFocusableInTouchMode(true);
			layout.requestFocus();
			break;
		case R.id.btn_my_bank_card_add_city:
			selectCity();
			layout.setFocusable(true);
			layout.setFocusableInTouchMode(true);
			layout.requestFocus();
			break;
		case R.id.btn_my_bank_card_add_confirm:
			confirm();
			break;
		default:
			break;
		}
	}

	/**
	 * doInBackground posts the username and app version code and returns the parsed map, or null.
	 * onPostExecute, on the UI thread, writes shared values into PayConstants and then launches
	 * the swipe activity with request code 2.
	 */
	class RateTypeAsyncTask extends
	AsyncTask<String, Integer, Map<String, Object>> {
		@Override
		protected void onPreExecute() {
			showLoadingDialog();
			super.onPreExecute();
		}

		@Override
		protected Map<String, Object> doInBackground(String... arg0) {
			HashMap<String, Object> reqMap = new HashMap<String, Object>();
			reqMap.put("USRMP", AppContext.sharedPref.getSharePrefString("username"));
			reqMap.put("APP_VERSION", getVersion());
			String url = "https://pay.example/RMobPay/800245.xml"; // 获取刷卡器类型
			Map<String, Object> map = ApiClient.postForXmlMap(url,
					reqMap);
			return map;
		}

		@Override
		protected void onPostExecute(Map<String, Object> result) {
			if (result != null) {
				if ("000000".equals(result.get("RSPCOD"))) {
					DeviceInfo deviceInfo = new DeviceInfo();
					deviceInfo.setName(StringUtils.toString(result.get("BLUENAME")));
					deviceInfo.setIdentifier(StringUtils
							.toString(result.get("BLUEMAC")));
					
					// 返回刷卡参数
					if (result.get("FILED1") == null) {
						PayConstants.terminalField1 = "";
					} else {
						PayConstants.terminalField1 = result.get("FILED1").toString();
					}
					if (result.get("TER_PHONE_TYPE") == null) {
						PayConstants.terPhoneType = "";
					} else {
						PayConstants.terPhoneType = result.get("TER_PHONE_TYPE").toString();
					}
					// Terminal type "03" selects the audio-jack channel; any other value,
					// including the "" default for a missing field, selects Bluetooth.
					if (PayConstants.terPhoneType.equals("03")) {
						deviceInfo
						.setDevChannel(CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK);
					} else {
						deviceInfo
						.setDevChannel(CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH);
					}
					PayConstants.deviceInfo = deviceInfo;
					String root = result.get("ROOT").toString();
					// PayConstants.root is only replaced by a non-empty ROOT, so an empty one
					// keeps the earlier value.
					if (!TextUtils.isEmpty(root)) {
						PayConstants.root = root;
					}
					// A list NODE fills the three arrays per entry and a single map NODE fills
					// them with one entry. Any other NODE value leaves the arrays as they were.
					if (result.get("NODE") instanceof List) {
						List<Object> list = (List<Object>) result
								.get("NODE");
						rateTypes = new String[list.size()];
						rateTypeIDs =new String[list.size()];
						rateValues = new String[list.size()];
						for (int i = 0; i < list.size(); i++) {
							HashMap<String, Object> map = (HashMap<String, Object>) list
									.get(i);
							rateTypes[i] = map.get("CHANNELNAME") + "";
							rateValues[i] = map.get("CHANNELVALUE") + "";
							rateTypeIDs[i] = map.get("CHANNELCODE") + "";
						}
					} else if (result.get("NODE") instanceof Map) {
						HashMap<String, Object> map = (HashMap<String, Object>) result
								.get("NODE");
						rateTypes = new String[1];
						rateTypeIDs =new String[1];
						rateValues = new String[1];
						rateTypes[0] = map.get("CHANNELNAME") + "";
						rateTypeIDs[0] = map.get("CHANNELCODE") + "";
						rateValues[0] = map.get("CHANNELVALUE") + "";
					}
					
					//载入插卡界面
					Intent swingCard = new Intent(H5MyBankCardAddActivity.this,SwintCardForCreditcardActivity.class);
					swingCard.putExtra("tratyp", "04");
					swingCard.putExtra("BRUSH_INTENT", "刷卡读卡");
					swingCard.putExtra("TXAMT", "0");
					swingCard.putExtra("getCardNoFlag", "1");
					startActivityForResult(swingCard, 2);
					
				} else if ("099990".equals(result.get("RSPCOD"))) {
					checkLogin();
				} else {
					// On a non-success, non-login code, rateTypes and rateValues are reset to
					// empty and the swipe screen is not opened.
					rateTypes = new String[] {};
					rateValues = new String[] {};
					Toast.makeText(H5MyBankCardAddActivity.this,
							StringUtils.toString(result.get("RSPMSG")), Toast.LENGTH_SHORT)
							.show();
				}
			} else {
				Toast.makeText(H5MyBankCardAddActivity.this,
						"网络异常，请稍后重试", Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);

			// Any exception from dismissing the loading dialog is caught and printed, so it cannot
			// escape onPostExecute.
			try {
				dismissLoadingDialog();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns this package's versionCode, or 0 if the package lookup throws.
	 */
	private int getVersion() {
		int versionCode = 0;
		try {
			// ---get the package info---
			PackageManager pm = getPackageManager();
			PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
			versionCode = pi.versionCode;
		} catch (Exception e) {

			e.printStackTrace();
		}
		return versionCode;
	}
	/**
	 * cityNames stays null until a province's cities have loaded. After a load that returned no
	 * cities, the dialog opens with an empty list.
	 */
	private void selectCity() {
		if(cityNames == null) {
			Toast.makeText(this, "请先选择常住省份", Toast.LENGTH_SHORT).show();
		} else {
			new AlertDialog.Builder(H5MyBankCardAddActivity.this)
					.setTitle("请选择常住城市")
					.setItems(cityNames,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface arg0, int arg1) {
										btnCity.setText(cityNames[arg1]);
										cityName = btnCity.getText().toString();
										cityId = cityIds[arg1];
								}
							}).create().show();
				}
	}

	/**
	 * Choosing a province reloads the city arrays for that id. The city button keeps its previous
	 * text until the response sets the first city.
	 */
	final void selectProvince() {
		new AlertDialog.Builder(H5MyBankCardAddActivity.this)
				.setTitle("请选择常住省份")
				.setItems(provinceNames,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int arg1) {
									btnProvince.setText(provinceNames[arg1]);
									provinceId = provinceIds[arg1];
									provinceName = btnProvince.getText().toString();
									loadData("2", provinceId);
							}
						}).create().show();
	}

	/** 根据银行卡号查询银行卡名称，成功后绑卡 */
	final void getBankCardName(final Intent intent) {
		String bankCardNo = StringUtils.getStrWithoutBlank(etBankNo
				.getText().toString());
		HashMap<String, Object> reqMap = new HashMap<String, Object>();
		reqMap.put("USRMP", AppContext.sharedPref.getSharePrefString("username"));
		reqMap.put("BALANCE_CARD_NO", bankCardNo);
		HttpRequests.post(H5MyBankCardAddActivity.this, "https://pay.example/RMobPay/getBankNameForC.xml",reqMap,new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {
				try {
					Map<String,Object> result = XmlResponseParser.parseDocument(DocumentHelper.parseText(new String(responseBody)));
					if ("000000".equals(result.get("RSPCOD"))) {
						cardStatus = StringUtils.toString(result.get("ISSUING_NANK_NEW"));
						if ("1".equals(cardStatus)){
							String bankName = StringUtils.toString(result.get("BANKNAME"));
							bankId = StringUtils.toString(result.get("BANKCODE"));
							tvBankName.setText(bankName);
							intent.getBundleExtra("info").putString("bankName", tvBankName.getText().toString());
							bindingCard(intent);
						}else if ("2".equals(cardStatus)){
							String bankName = StringUtils.toString(result.get("BANKNAME"));
							bankId = StringUtils.toString(result.get("BANKCODE"));
							cardlen = StringUtils.toString(result.get("CARDLEN"));
							errormsg = StringUtils.toString(result.get("ERRORMSG"));
							tvBankName.setText(bankName);
							T.ss(H5MyBankCardAddActivity.this,errormsg);
						}else {
							errormsg = StringUtils.toString(result.get("ERRORMSG"));
							tvBankName.setText("");
							T.ss(H5MyBankCardAddActivity.this,errormsg);
						}
					}else{
							T.ss(H5MyBankCardAddActivity.this, "" + result.get("RSPMSG"));
					}
				} catch (DocumentException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] header,
					byte[] responseBody, Throwable error) {
				netWorkError(statusCode, error);
			}
			
			@Override
			public void onStart() {
				super.onStart();
			}
			
			@Override
			public void onFinish() {
				super.onFinish();
				// The loading dialog is dismissed in onFinish, which runs after both success and
				// failure.
				dismissLoadingDialog();
			}
		});
	}

	/**
	 * Checks run in order and stop at the first failure: name, card number without blanks, ID
	 * number, IDCardValidate (an empty message means valid), province, city. A province or city
	 * passes if either an id was picked this session or a name is stored under the username-keyed
	 * preference.
	 */
	private void confirm() {

		final String name = etName.getText().toString().trim();
		if (name == null || (name != null && name.equals(""))) {
			Toast.makeText(this, "请输入开户姓名", Toast.LENGTH_SHORT).show();
			return;
		}
		final String bankCardNo = StringUtils.getStrWithoutBlank(etBankNo
				.getText().toString());
		if (bankCardNo == null || (bankCardNo != null && bankCardNo.equals(""))) {
			Toast.makeText(this, "请输入银行卡卡号", Toast.LENGTH_SHORT).show();
			etBankNo.shakeAnimation(5);
			return;
		}
		idCardNo = etIdCardNo.getText().toString().trim();
		if (idCardNo == null || (idCardNo != null && idCardNo.equals(""))) {
			Toast.makeText(this, "请输入身份证号", Toast.LENGTH_SHORT).show();
			return;
		}
		String msg = null;
		try {
			msg = Checkingroutine.IDCard.IDCardValidate(idCardNo);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		if(!"".equals(msg)) {
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
			return;
		}
		if (provinceId == null&&TextUtils.isEmpty(AppContext.sharedPref.getSharePrefString("provinceName"+AppContext.sharedPref.getSharePrefString("username")))) {
			Toast.makeText(this, "选择开户行省", Toast.LENGTH_SHORT).show();
			return;
		}
		if (cityId == null&&TextUtils.isEmpty(AppContext.sharedPref.getSharePrefString("cityName"+AppContext.sharedPref.getSharePrefString("username")))) {
			Toast.makeText(this, "请选择开户行市", Toast.LENGTH_SHORT).show();
			return;
		}
		// Binding proceeds only from this dialog's confirm button; cancel just closes the dialog
		// and leaves the inputs for editing.
		new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
		.setTitleText("提示")
		.setContentText("请您再次确认输入的银行卡号与开户姓名是否一致")
		.setConfirmText("继续提交")
		.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

			@Override
			public void onClick(SweetAlertDialog sDialog) {
				sDialog.dismissWithAnimation();
				AppContext.sharedPref.putSharePrefString("registerName"
						+ AppContext.sharedPref.getSharePrefString("username"), name);
				
					Intent intent = new Intent(
						H5MyBankCardAddActivity.this, CommonInfoActivity.class);
				// Tag "2" is what onActivityResult looks for in the returned data before starting
				// the submit thread.
				intent.putExtra("tag", "2");
				Bundle bundle = new Bundle();
				bundle.putString("registerName", name);
				bundle.putString("bankName", tvBankName.getText().toString());
				bundle.putString("bankNo", bankCardNo);
				bundle.putString("provinceName", btnProvince.getText().toString());
				bundle.putString("cityName", btnCity.getText().toString());
				intent.putExtra("info", bundle);
				final String bankNamePar = StringUtils.toString(tvBankName
						.getText());
				// When a bank name is already shown, cardStatus from the last lookup decides. For
				// example, a name prefilled from preferences with no lookup this session leaves
				// cardStatus null, so the card is saved and bound directly.
				if(bankNamePar!=null&&!"".equals(bankNamePar)){
					if("2".equals(cardStatus)){
						T.ss(H5MyBankCardAddActivity.this, errormsg);
					}else{
						AppContext.sharedPref.putSharePrefString("bankNo"
								+ AppContext.sharedPref.getSharePrefString("username"), bankCardNo);
						AppContext.sharedPref.putSharePrefString("bankName"
								+ AppContext.sharedPref.getSharePrefString("username"), bankNamePar);
						bindingCard(intent);
					}
				}else{
					getBankCardName(intent);
				}
			}
		})
		.setCancelText("重新输入")
		.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {

			@Override
			public void onClick(SweetAlertDialog sDialog) {
				sDialog.dismissWithAnimation();
			}
		}).show();
	}
	
	/**
	 * Prepared by bindingCard and started from onActivityResult once the info page returns
	 * RESULT_OK with tag "2".
	 */
	private Thread thread;
	/** 打开信息页，并准备提交绑卡信息的线程（在返回结果后启动） */
	final void bindingCard(final Intent intent) {
		startActivityForResult(intent, 1);
		thread = new Thread(new Runnable() {
			public void run() {
				
				handler.sendEmptyMessage(0);
				
				final Bundle bundleExtra = intent.getBundleExtra("info");
				params.put("USRMP", userName);
				// BANKNAME is filled from the bundle's registerName, the holder name typed in
				// confirm, while PROVINCE and CITY are sent as null and the picked ids go in
				// HPROVINCE_USR and HCITY_USR.
				params.put("BANKNAME", bundleExtra.getString("registerName"));
				params.put("BANKCARDNO", bundleExtra.getString("bankNo"));
				params.put("PROVINCE", null);
				params.put("HPROVINCE_USR", provinceId);
				params.put("CITY", null);
				params.put("HCITY_USR", cityId);
				
				/*免费提额*/
				params.put("CITYGPS", gpsCity);
				params.put("USECREDNO", idCardNo);
				// Maps PayConstants.uploadStatus to uploadType. For example, "01", "02" or "05"
				// give uploadPic, "03" or "04" give uploadBankInfo, and an empty or any other
				// value gives uploadAll.
				if(!TextUtils.isEmpty(PayConstants.uploadStatus)){
					if("01".equals(PayConstants.uploadStatus)||"02".equals(PayConstants.uploadStatus)||"05".equals(PayConstants.uploadStatus)){
						params.put("uploadType", "uploadPic");
					}else if("03".equals(PayConstants.uploadStatus)||"04".equals(PayConstants.uploadStatus)){
						params.put("uploadType", "uploadBankInfo");
					}else{
						params.put("uploadType", "uploadAll");
					}
				}else{
					params.put("uploadType", "uploadAll");
				}
				params.put("BANKCODE",bankId);
				// Message 0 showed the loading dialog; message 1 now asks the handler to post
				// params from the main thread.
				handler.sendEmptyMessage(1);
			}
		});

	}
	
	/**
	 * Created with the no-argument constructor while the activity is being constructed, so it runs
	 * on the main thread. The background thread only fills params and hands back through messages
	 * 0 and 1.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(msg.what==1){
				HttpRequests.post(H5MyBankCardAddActivity.this, "https://pay.example/RMobPay/800225.xml", params, 
						new AsyncHttpResponseHandler() {

							@Override
							public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {
								try {
										// A null body returns early, skipping the
										// PayConstants.idCardNo and "custname" updates below.
										if (responseBody == null) {
										return;
									}
									String xml = new String(responseBody);
									Map<String, Object> reqMap = XmlResponseParser.parseDocument(DocumentHelper.parseText(xml));
									 // Success shows the OCR-based follow-up and sets
									 // PayConstants.bindCardFlag to 1. Whatever the response code,
									 // the ID number and entered name are then saved.
									 if ("000000".equals(reqMap.get("RSPCOD"))) {
										 showMsg(reqMap);
										 PayConstants.bindCardFlag =1;
											}else if("099990".equals(reqMap.get("RSPCOD"))){
												checkLogin();
											}else{
												T.showCustomeShort(ctx,reqMap.get("RSPMSG").toString());
											}
									 PayConstants.idCardNo = idCardNo;
									 AppContext.sharedPref.putSharePrefString("custname", StringUtils.toString(etName.getText().toString()));
								} catch (DocumentException e) {
									e.printStackTrace();
								}
							}
							@Override
							public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable error) {
								showMessage("网络错误", "请求失败：" + error.getMessage() + statusCode, SweetAlertDialog.ERROR_TYPE, true);
							}
							
							@Override
							public void onStart() {
								super.onStart();
								updateDialogDes("正在上传中...");
							}
							
							@Override
							public void onFinish() {
								super.onFinish();
								dismissLoadingDialog();
							}
						});
			}else if(msg.what==0){
				showLoadingDialog("正在处理数据...");
			}
		}

	};

	/**免费提额 验证成功提示*/
	 final void showMsg(Map<String, Object> info){
		 if("1".equals(PayConstants.authMode)){//不走认证
			 new SweetAlertDialog(ctx, SweetAlertDialog.WARNING_TYPE)
				.setTitleText("提示")
				.setContentText(
						"您的实名认证申请已提交成功，请实名认证通过后，进入【用户中心】-【信息认证】-【商户认证】完成商户认证")
				.setConfirmClickListener(null)
				.setConfirmText("确定")
					.setConfirmClickListener(
							new SweetAlertDialog.OnSweetClickListener() {
								@Override
								public void onClick(SweetAlertDialog sDialog) {
									sDialog.dismissWithAnimation();
									Intent intent = new Intent(ctx,TabMainActivity.class);
									startActivity(intent);
									finish();
								}
							}).show();
		 }else{
		 String OCR_RESULT = StringUtils.toString(info.get("OCR_RESULT"));
		 String OCR_RESULT_MSG = StringUtils.toString(info.get("OCR_RESULT_MSG"));
		 if("1".equals(OCR_RESULT)||"3".equals(OCR_RESULT)||"5".equals(OCR_RESULT)){
			 new SweetAlertDialog(ctx, SweetAlertDialog.WARNING_TYPE)
				.setTitleText("提示")
				.setContentText(OCR_RESULT_MSG)
				.setConfirmText("立即认证")
				.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sDialog) {
							sDialog.dismissWithAnimation();
							Intent intent = new Intent(ctx,CreditcardAuthenticateActivity.class);
							startActivity(intent);
							finish();
						}
				})
				.setCancelText("暂不认证")
				.setCancelClickListener(
							new SweetAlertDialog.OnSweetClickListener() {
								@Override
								public void onClick(SweetAlertDialog sDialog) {
									sDialog.dismissWithAnimation();
									Intent intent = new Intent(ctx,VerifiedActivity.class);
									startActivity(intent);
									finish();
								}
							}).show();
		 }else if("2".equals(OCR_RESULT)||"4".equals(OCR_RESULT)){
			  new SweetAlertDialog(ctx, SweetAlertDialog.WARNING_TYPE)
				.setTitleText("提示")
				.setContentText(OCR_RESULT_MSG)
				.setConfirmText("查看详情")
					.setConfirmClickListener(
							new SweetAlertDialog.OnSweetClickListener() {
								@Override
								public void onClick(SweetAlertDialog sDialog) {
									sDialog.dismissWithAnimation();
									Intent intent = new Intent(ctx,VerifiedActivity.class);
									startActivity(intent);
									finish();
								}
							})
				.setCancelText("返回首页")
				.setCancelClickListener(
							new SweetAlertDialog.OnSweetClickListener() {
								@Override
								public void onClick(SweetAlertDialog sDialog) {
									sDialog.dismissWithAnimation();
									Intent intent = new Intent(ctx,TabMainActivity.class);
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								     startActivity(intent);
									finish();
								}
							}).show();
			}else if("6".equals(OCR_RESULT)){
				new SweetAlertDialog(H5MyBankCardAddActivity.this, SweetAlertDialog.WARNING_TYPE)
				.setTitleText("提示")
				.setContentText(OCR_RESULT_MSG)
				.setConfirmText("立即收款")
					.setConfirmClickListener(
							new SweetAlertDialog.OnSweetClickListener() {
								@Override
								public void onClick(SweetAlertDialog sDialog) {
									sDialog.dismissWithAnimation();
									// Unlike the other confirm handlers, this one does not call
									// finish(), so this activity stays on the back stack.
									Intent intent = new Intent();
									intent.setClass(ctx, CashFragment.class);
									startActivity(intent);						
								}
							})
				.setCancelText("返回首页")
				.setCancelClickListener(
							new SweetAlertDialog.OnSweetClickListener() {
								@Override
								public void onClick(SweetAlertDialog sDialog) {
									sDialog.dismissWithAnimation();
									Intent intent = new Intent(ctx,TabMainActivity.class);
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								     startActivity(intent);
									finish();
								}
							}).show();
			}
		 }
	 }

	 
	/**
	 * Empty implementations of the plain Location callbacks that the listener interface requires;
	 * only the AMapLocation overload below acts.
	 */
	@Override
	public void onLocationChanged(Location location) {
		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}

	@Override
	public void onProviderEnabled(String provider) {
		
	}

	@Override
	public void onProviderDisabled(String provider) {
		
	}

	@Override
	public void onLocationChanged(AMapLocation aMapLocation) {
        if(aMapLocation != null && aMapLocation.getAMapException().getErrorCode() == 0){
            if(aMapLocation.getCity()!=null){
            	gpsCity = aMapLocation.getCity();
            }
            T.ss(gpsCity);
            if(mLocationManagerProxy != null){
            	mLocationManagerProxy.removeUpdates(H5MyBankCardAddActivity.this);
            }
           
        }

 	}
	
	/**
	 * showDialog and cancelDialog manage only the ProgressDialog used by loadData. The isShowing
	 * checks make repeated calls harmless.
	 */
	private void showDialog() {
		if (!dialog.isShowing()) {
			dialog.show();
		}
	}

	final void cancelDialog() {
		if (dialog.isShowing()) {
			dialog.cancel();
		}
	}
	
	/**
	 * Stops the Baidu client on the first location that carries a city. Locations without a city
	 * leave it running on its 500 ms interval.
	 */
	class MyLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
				if (location != null) {
					if(location.getCity()!=null){
                        gpsCity = location.getCity();
                        mLocationClient.stop();
					}
				}else{
					T.ss("定位失败!");
				}

		}

	}
	@Override
protected void onDestroy() {
		super.onDestroy();
		if (channel != null) {
			channel.release();
			channel = null;
		}
		HttpRequests.cancelRequests(ctx);
		try{
			if (mLocationClient.isStarted()){
				mLocationClient.stop();
			}
			if (null != mLocationManagerProxy) {
			mLocationManagerProxy.removeUpdates((AMapLocationListener) this);
			mLocationManagerProxy.destroy();
			}
		}catch (Exception e){
			
		}
	}
	
	/** 银行卡号每四位加一个空格 */
	private void bankCardNumAddSpace(final EditText editText) {
		editText.addTextChangedListener(new TextWatcher() {
			private char[] tempChar;
			int beforeTextLength = 0;
			int onTextLength = 0;
			boolean isChanged = false;

			int location = 0;
			private StringBuffer buffer = new StringBuffer();
			int konggeNumberB = 0;

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				onTextLength = s.length();
				buffer.append(s.toString());
				// The setText inside afterTextChanged re-enters this watcher while isChanged is
				// still true, so this branch resets it to false. The nested afterTextChanged then
				// does nothing, which ends the recursion.
				if (onTextLength != beforeTextLength && onTextLength > 3 && !isChanged) {
					isChanged = true;
				} else {
					isChanged = false;
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				beforeTextLength = s.length();
				if (buffer.length() > 0) {
					buffer.delete(0, buffer.length());
				}
				konggeNumberB = 0;
				for (int i = 0; i < s.length(); i++) {
					if (s.charAt(i) == ' ') {
						konggeNumberB++;
					}
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (isChanged) {
					location = editText.getSelectionEnd();
					int index = 0;
					while (index < buffer.length()) {
						if (buffer.charAt(index) == ' ') {
							buffer.deleteCharAt(index);
						} else {
							index++;
						}
					}

					index = 0;
					int konggeNumberC = 0;
					while (index < buffer.length()) {
						// At most four spaces are inserted, giving groups of four digits. Digits
						// from the seventeenth on all stay in the fifth group.
						if (index == 4 || index == 9 || index == 14
								|| index == 19 ) {
							buffer.insert(index, ' ');
							konggeNumberC++;
						
						}					
						index++;
						
					}

					// For example, typing a fifth digit into "6222" turns the buffer "62220" into
					// "6222 0". One new space against none before moves the cursor from 5 to 6.
					if (konggeNumberC > konggeNumberB) {
						location += (konggeNumberC - konggeNumberB);
					}

					tempChar = new char[buffer.length()];
					buffer.getChars(0, buffer.length(), tempChar, 0);
					String str = buffer.toString();
					// Clamps the cursor into 0..length so Selection.setSelection gets a valid
					// offset when spaces were removed.
					if (location > str.length()) {
						location = str.length();
					} else if (location < 0) {
						location = 0;
					}

					editText.setText(str);
					Editable etable = editText.getText();
					Selection.setSelection(etable, location);
					isChanged = false;
					// Clearing the bank name on later edits forces confirm to look the name up
					// again through getBankCardName for a changed number.
					if(flag){
						flag=false;
					}else{
						tvBankName.setText("");
					}
				}
			}
		});
	}
	/**根据银行卡号再次查询银行卡名称*/
	private void getBankNameOfBankNo(){
		String bankCardNo = StringUtils.getStrWithoutBlank(etBankNo
				.getText().toString());
		HashMap<String, Object> reqMap = new HashMap<String, Object>();
		reqMap.put("USRMP", AppContext.sharedPref.getSharePrefString("username"));
		reqMap.put("BALANCE_CARD_NO", bankCardNo);
		HttpRequests.post(H5MyBankCardAddActivity.this, "https://pay.example/RMobPay/getBankNameForC.xml",reqMap,new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {
				try {
					Map<String,Object> result = XmlResponseParser.parseDocument(DocumentHelper.parseText(new String(responseBody)));
					if ("000000".equals(result.get("RSPCOD"))) {
						String newCardStatus = StringUtils.toString(result.get("ISSUING_NANK_NEW"));
						String bankName_t = "";
						cardStatus = newCardStatus;
						if ("1".equals(newCardStatus)){
							bankName_t = StringUtils.toString(result.get("BANKNAME"));
							bankId = StringUtils.toString(result.get("BANKCODE"));
						}else if ("2".equals(newCardStatus)){
							bankName_t = StringUtils.toString(result.get("BANKNAME"));
							bankId = StringUtils.toString(result.get("BANKCODE"));
							cardlen = StringUtils.toString(result.get("CARDLEN"));
							errormsg = StringUtils.toString(result.get("ERRORMSG"));
						}else {
							errormsg = StringUtils.toString(result.get("ERRORMSG"));
							tvBankName.setText("");
							T.ss(H5MyBankCardAddActivity.this,errormsg);
						}
						// Covers every status, so anything other than "1" or "2" leaves the bank
						// name empty and confirm will look it up again.
						tvBankName.setText(bankName_t);
					}else{
							T.ss(H5MyBankCardAddActivity.this, "" + result.get("RSPMSG"));
					}
				} catch (DocumentException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] header,
					byte[] responseBody, Throwable error) {
				netWorkError(statusCode, error);
			}
			
			@Override
			public void onStart() {
				super.onStart();
			}
			
			@Override
			public void onFinish() {
				super.onFinish();
				dismissLoadingDialog();
			}
		});
	}
}
