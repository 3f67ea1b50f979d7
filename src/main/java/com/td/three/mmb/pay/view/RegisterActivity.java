/*
 * Collects a user's registration details, checks them in a fixed order, and passes them to
 * CommonInfoActivity. Only when that screen returns RESULT_OK does a background task post the
 * registration. Two location clients are started as the screen opens, and whichever reports first
 * fills the shared city and provinces fields; register refuses to continue until city is set.
 * Province and city choices come from a network lookup, and the IDs chosen there are what the
 * registration request sends. register stores name, identifyNo, userPasswd, email and the
 * recommender values in fields that onActivityResult and RegisterTask read later, so it must run
 * before them.
 */
package com.td.three.mmb.pay.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.calmeza.safeinputlib.IJMInputEditText;
import com.td.three.mmb.pay.net.ApiClient;
import com.td.three.mmb.pay.net.AppContext;
import com.td.three.mmb.pay.tool.HttpChannel;
import com.td.three.mmb.pay.tool.HttpRequest;
import com.td.three.mmb.pay.tool.ResponseCallback;
import com.td.three.mmb.pay.utils.Checkingroutine;
import com.td.three.mmb.pay.utils.ExpresssoinValidateUtil;
import com.td.three.mmb.pay.utils.StringUtils;
import com.td.three.mmb.pay.view.common.CommonTitleBar;
import com.td.three.mmb.pay.view.common.T;
import com.xyf.app.ts.pay.R;

import java.text.Collator;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Acts as the click listener for the province and city fields and as the LocationManagerProxy
 * listener; the LocationClient reports through MyLocationListener instead.
 */
public class RegisterActivity extends BaseActivityWithKeyBoard implements View.OnClickListener, AMapLocationListener {

    private String userName;

    private String userPasswd;

    private String name;

    private String identifyNo;

    private String email;

    /**
     * Every province and city lookup in loadData goes through this channel; the registration
     * itself goes through ApiClient in RegisterTask.
     */
    private HttpChannel channel;
    /**
     * Kept so dialogs and toasts built inside network callbacks have an activity context.
     */
    Context ctx;
    private EditText etRealName;
    private EditText etIdentityCardNo;
    private EditText etEmail;
    TextView etprovince;
    TextView etcity;
    private IJMInputEditText etUserPwd;
    private IJMInputEditText etUserPwdAgain;
    private EditText etRecommendName;
    private EditText etRecommendPhone;
    private String recommend_name;
    private String recommend_phone;
    CommonTitleBar title;
    private LocationManagerProxy mLocationManagerProxy;
    /**
     * Filled by either location callback and shown in a toast; the registration request does not
     * send it.
     */
    public String provinces;
    /**
     * Sent as CITYGPS, separately from the city picked in the dialog.
     */
    private String city;
    public LocationClient mLocationClient = null;
    public BDLocationListener myListener = new MyLocationListener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts the LocationManagerProxy requests before the layout exists, which works because
        // init touches no views.
        init();
        setContentView(R.layout.register);
        ctx = this;
        channel = new HttpChannel(3);
        Bundle bundle = getIntent().getExtras();
        // The launching Intent must carry extras with "userName"; that value becomes USRMP in the
        // registration request.
        userName = bundle.getString("userName");
        initView();
        mLocationClient = new LocationClient(getApplicationContext());
        LocationClientOption option = new LocationClientOption();


        // Address details are requested so that getCity() can return a value; MyLocationListener
        // waits for a non-null city before it stops the client.
        option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);
        option.setCoorType("gcj02");
        // A short scan span keeps fixes coming until one includes a city.
        option.setScanSpan(500);
        option.setIsNeedAddress(true);
        option.setNeedDeviceDirect(false);
        option.setAddrType("all");
        mLocationClient.setLocOption(option);
        mLocationClient.registerLocationListener(myListener);
        mLocationClient.start();


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both clients are stopped here in case no fix arrived. Any exception is ignored so that
        // the destroy call still completes.
        try {
            if (mLocationClient.isStarted()) {
                mLocationClient.stop();
            }
            if (mLocationManagerProxy != null) {
                mLocationManagerProxy.removeUpdates(this);
                mLocationManagerProxy.destroy();
            }


        } catch (Exception exception) {
        }


    }

    /**
     * The province and city fields use this activity's onClick, which opens the pickers; the
     * confirm button calls register directly.
     */
    private void initView() {
        etcity = (TextView) findViewById(R.id.et_register_city);
        etcity.setOnClickListener(this);
        etprovince = (TextView) findViewById(R.id.et_register_province);
        etprovince.setOnClickListener(this);
        etRealName = (EditText) findViewById(R.id.et_register_real_name);
        etIdentityCardNo = (EditText) findViewById(R.id.et_register_identity_card_no);
        etEmail = (EditText) findViewById(R.id.et_register_email);
        etUserPwd = (IJMInputEditText) findViewById(R.id.et_register_user_pwd);
        etUserPwdAgain = (IJMInputEditText) findViewById(R.id.et_register_user_pwd_again);

        etRecommendName = (EditText) findViewById(R.id.et_register_recommend_name);
        etRecommendPhone = (EditText) findViewById(R.id.et_register_recommend_phone);

        findViewById(R.id.btn_register_confirm).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                register();
            }
        });

        title = (CommonTitleBar) findViewById(R.id.titlebar_register);
        title.setActName("注册");
        title.setCanClickDestory(this, true);
    }

    /**
     * Turns off GPS and asks for "lbs" updates with 2000 and 15 as the update arguments.
     * onLocationChanged(AMapLocation) removes the updates after the first fix it accepts.
     */
    private void init() {
        mLocationManagerProxy = LocationManagerProxy.getInstance(this);
        mLocationManagerProxy.setGpsEnable(false);
        mLocationManagerProxy.requestLocationData("lbs",
                2000, 15, this);

    }


    /**
     * Each check shows its own message and returns at the first failure, so fields after the
     * failing one are never read. The final check needs a location fix, so a fully filled form can
     * still be held back until one arrives.
     */
    final void register() {
        name = etRealName.getText().toString().trim();
        if (name == null || name.equals("")) {
            Toast.makeText(this, "请输入用户姓名", Toast.LENGTH_SHORT).show();
            return;
        }

        identifyNo = etIdentityCardNo.getText().toString().trim();
        if (identifyNo == null || identifyNo.equals("")) {
            Toast.makeText(this, "请输入身份证号", Toast.LENGTH_SHORT).show();
            return;
        } else {
            String error = null;
            try {
                // The validator returns an empty string for an acceptable ID number; any other
                // result is treated as the message to show.
                error = Checkingroutine.IDCard.IDCardValidate(identifyNo);
            } catch (ParseException e1) {
                e1.printStackTrace();
            }

            if (!"".equals(error)) {
                Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
                return;
            }

        }

        // Only the province text is checked here; the city text follows from choosing a province,
        // because loadData preselects the first city.
        if (etprovince.getText().toString().trim().length() == 0) {
            T.showCustomeShort(this, "请选择省份");
            return;
        }


        // Email is always sent empty; no input field feeds it.
        email = "";
        // The password is read through getKeyboardText from the secure input widget rather than
        // getText.
        userPasswd = etUserPwd.getKeyboardText();
        if (userPasswd == null || userPasswd.equals("")) {
            Toast.makeText(this, "请输入登录密码", Toast.LENGTH_SHORT).show();
            return;
        } else {
            if (!ExpresssoinValidateUtil.isPassword(userPasswd)) {
                T.ss(getString(R.string.pwd_limit));
                return;
            }
        }

        String userPasswdAgain = etUserPwdAgain.getKeyboardText();
        // An empty second entry fails here, because the first entry is known to be non-empty by
        // this point.
        if (!userPasswd.equals(userPasswdAgain)) {
            Toast.makeText(this, "登录密码二次输入不一致", Toast.LENGTH_SHORT).show();
            return;
        }

        // city stays null until a location fix has arrived
        if (city == null || city.equals("")) {

            showRegisterLocationError("无法获取位置信息，请开启手机定位服务");
            return;
        }


        // The recommender fields are optional; empty values are kept as they are, and only
        // non-empty ones are trimmed before RegisterTask sends them.
        recommend_name = etRecommendName.getText().toString();
        if (!StringUtils.isEmpty(recommend_name)) {
            recommend_name = recommend_name.trim();
        }
        recommend_phone = etRecommendPhone.getText().toString();
        if (!StringUtils.isEmpty(recommend_phone)) {
            recommend_phone = recommend_phone.trim();
        }

        // Hands the name, ID number and the displayed province and city names to
        // CommonInfoActivity under "info", with tag "1". The password stays in userPasswd for when
        // the result comes back.
        Intent intent = new Intent(RegisterActivity.this, CommonInfoActivity.class);
        intent.putExtra("tag", "1");
        Bundle b = new Bundle();
        b.putString("registerName", name);
        b.putString("IDcard", identifyNo);
        b.putString("registerProvinces", etprovince.getText().toString());
        b.putString("registerCity", etcity.getText().toString());
        intent.putExtra("info", b);
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // requestCode is not checked, so any RESULT_OK result starts registration. The argument
        // positions match the indices in doInBackground: 0 phone/user name, 1 and 2 the same
        // password for USRPWD and PAYPWD, 3 name, 4 "0" for IDTYPECOD, 5 ID number, 7 "" for
        // ACTIVATION.
        if (resultCode == RESULT_OK) {
            new RegisterTask().execute(userName, userPasswd, userPasswd, name, "0", identifyNo, email, "");
        }

    }

    /**
     * The dialog cannot be cancelled, so the user can only leave it through the button, which
     * opens LoginActivity and closes this screen.
     */
    private void showRegisterSuccess(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(message);
        builder.setIcon(R.drawable.msp_success);
        builder.setCancelable(false);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                gotoLogin();
                finish();
            }
        });
        builder.create().show();
    }

    final void gotoLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
    }

    /**
     * The plain Location callbacks do nothing; fixes are handled only in the AMapLocation overload
     * and in MyLocationListener.
     */
    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    /**
     * The id and name arrays are filled side by side, so index i in one always matches index i in
     * the other; provinceId and cityId are the values RegisterTask sends.
     */
    String[] provinceIds, provinceNames, cityIds, cityNames;
    String provinceId, cityId;

    /**
     * type "1" fetches all provinces with an empty provinceNo; any other type fetches the cities
     * of provinceNo. The loading dialog shown here is dismissed in both callbacks.
     */
    final void loadData(final String type, String provinceNo) {

        final HashMap<String, Object> ht = new HashMap<String, Object>();

        ht.put("USRMP", AppContext.sharedPref.getSharePrefString("username"));
        ht.put("TYPE", type);
        ht.put("PROVINCE_NO", provinceNo);


        showLoadingDialog();

        HttpRequest request = new HttpRequest("https://api.example/RMobPay/800243.xml", ht, new ResponseCallback() {

            @Override
            public void onSuccess(Map<String, Object> data, int statusCode) {

                Object code = data.get("RSPCOD");
                if ("000000".equals(code)) {
                    List<Map<String, Object>> list;
                    // NODE may be a list, a single map, or missing. It is turned into a list in
                    // every case, so one province becomes a list of one and a missing NODE becomes
                    // an empty list.
                    if (data.get("NODE") instanceof List) {
                        list = (List<Map<String, Object>>) data.get("NODE");
                    } else if (data.get("NODE") instanceof Map) {
                        list = new ArrayList<Map<String, Object>>();
                        list.add((Map<String, Object>) data.get("NODE"));
                    } else {
                        list = new ArrayList<Map<String, Object>>();
                    }
                    int length = list.size();
                    if ("1".equals(type)) {
                        provinceIds = new String[length];
                        provinceNames = new String[length];
                        // Sorting by NAME with a Chinese collator happens before the arrays are
                        // filled, so the dialog lists names in collation order and the IDs stay
                        // aligned with them.
                        Collections.sort(list, new Comparator<Map<String, Object>>() {
                            @Override
                            public int compare(Map<String, Object> lhs, Map<String, Object> rhs) {
                                String name1 = lhs.get("NAME") != null ? lhs.get("NAME").toString() : "";
                                String name2 = rhs.get("NAME") != null ? rhs.get("NAME").toString() : "";
                                Comparator<Object> comparator = Collator.getInstance(Locale.CHINA);
                                return comparator.compare(name1, name2);
                            }
                        });

                        for (int i = 0; i < length; i++) {
                            provinceIds[i] = list.get(i).get("ID").toString();
                            provinceNames[i] = list.get(i).get("NAME").toString();
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(ctx)
                                .setTitle("请选择常住省份")
                                .setItems(provinceNames, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Choosing a province clears the city names and cityId
                                        // before the city lookup, so a city from the earlier
                                        // province cannot be sent with the new one.
                                        etprovince.setText(provinceNames[which]);
                                        provinceId = provinceIds[which];
                                        cityNames = new String[0];
                                        cityId = "";
                                        loadData("2", provinceId);
                                    }
                                });
                        builder.create().show();
                    } else {
                        cityIds = new String[length];
                        cityNames = new String[length];

                        for (int i = 0; i < length; i++) {
                            cityIds[i] = list.get(i).get("ID").toString();
                            cityNames[i] = list.get(i).get("NAME").toString();
                        }
                        // The first city is preselected so the form has a city without opening the
                        // city dialog; an empty result sets both the text and cityId to "".
                        etcity.setText(length > 0 ? cityNames[0] : "");
                        cityId = length > 0 ? cityIds[0] : "";

                    }
                } else if ("099990".equals(code)) {
                    // This response code hands control to checkLogin instead of showing RSPMSG.
                    checkLogin();
                } else {
                    Toast.makeText(ctx, data.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
                }
                // Reached for every response code, so the loading dialog never stays open after a
                // reply.
                dismissLoadingDialog();
            }

            @Override
            public void onFailure(int statusCode) {
                Toast.makeText(ctx, "网络异常", Toast.LENGTH_SHORT).show();
                dismissLoadingDialog();
            }
        });

        channel.request(request);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.et_register_province:
                loadData("1", "");
                break;
            case R.id.et_register_city:
                // Lists whatever the most recent city lookup stored; a pick updates both the
                // visible name and cityId from the same index.
                AlertDialog.Builder builder = new AlertDialog.Builder(ctx)
                        .setTitle("请选择城市")
                        .setItems(cityNames, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                etcity.setText(cityNames[which]);
                                cityId = cityIds[which];
                            }
                        });
                builder.create().show();
                break;
            default:
                break;
        }
    }

    /**
     * Runs the registration post off the main thread. It reads the picker IDs, the recommender
     * values and the located city directly from the activity fields instead of from its
     * parameters.
     */
    class RegisterTask extends AsyncTask<String, Integer, HashMap<String, Object>> {

        private ShowDialog dialog;

        @Override
        protected void onPreExecute() {
            dialog = new ShowDialog(RegisterActivity.this);
            dialog.setCancelable(false);
            dialog.show();
            super.onPreExecute();
        }

        @Override
        protected HashMap<String, Object> doInBackground(String... params) {

            HashMap<String, Object> parameters = new HashMap<String, Object>();
            parameters.put("USRMP", params[0]);
            parameters.put("USRPWD", params[1]);
            parameters.put("PAYPWD", params[2]);
            parameters.put("USERNAME", params[3]);
            parameters.put("IDTYPECOD", params[4]);
            parameters.put("USERNO", params[5]);
            parameters.put("EMAIL", "");
            parameters.put("ACTIVATION", params[7]);
            parameters.put("PROVINCE_USR", provinceId);
            parameters.put("CITY_USR", cityId);
            parameters.put("RECOMMENDED_NAME", recommend_name);
            parameters.put("RECOMMENDED_MOBILE", recommend_phone);
            parameters.put("CITYGPS", city);
            // postForMap runs on the worker thread; a null result is handled in onPostExecute as a
            // network failure.
            HashMap<String, Object> resultMap = ApiClient.postForMap(
                    "https://api.example/RMobPay/800002.xml", parameters, null);
            return resultMap;
        }

        @Override
        protected void onPostExecute(HashMap<String, Object> result) {
            // The progress dialog is closed before any outcome dialog or toast appears.
            dialog.cancel();
            if (result != null) {
                if ("000000".equals(result.get("RSPCOD"))) {
                    showRegisterSuccess(result.get("RSPMSG").toString());
                } else if ("002001".equals(result.get("RSPCOD"))) {
                    // This response code is shown in the same blocking dialog that register uses
                    // when no location is available.
                    showRegisterLocationError(result.get("RSPMSG").toString());
                } else {
                    Toast.makeText(RegisterActivity.this, result.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(RegisterActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(result);
        }

    }

    private void showRegisterLocationError(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(message);
        builder.setIcon(R.drawable.msp_failed);
        builder.setCancelable(false);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        // A fix is accepted only when its error code is 0. Province and city are each overwritten
        // only when present, so a partial fix keeps earlier values.
        if (amapLocation != null && amapLocation.getAMapException().getErrorCode() == 0) {
            if (amapLocation.getProvince() != null) {
                provinces = amapLocation.getProvince();
            }
            if (amapLocation.getCity() != null) {
                city = amapLocation.getCity();
            }
            T.ss(provinces + "\t" + city);
            // Updates stop after the first accepted fix even if it had no city, in which case
            // register keeps waiting on the other client.
            if (mLocationManagerProxy != null) {
                mLocationManagerProxy.removeUpdates(this);
            }

        }

    }

    /**
     * Keeps receiving fixes at the configured scan span until one has a city. It then stores the
     * city and province and stops the client, so later fixes cannot change them.
     */
    class MyLocationListener implements BDLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            if (location != null) {
                if (location.getCity() != null) {
                    RegisterActivity.this.city = location.getCity();
                    RegisterActivity.this.provinces = location.getProvince();

                    T.ss(RegisterActivity.this.city + "\t" + RegisterActivity.this.provinces);
                    mLocationClient.stop();
                }
            } else {
                // Only a null location is reported as a failure; a fix without a city is silently
                // skipped.
                T.ss("定位失败!");
            }
        }

    }

}
