/*
 * Shows the signed-in user's merchant account details as a two-column list and offers a button
 * that leads to the identity check screen. onCreate binds the views through init, which keeps the
 * button hidden, and then getdata posts the stored username to the server. When the XML reply's
 * RSPCOD is "000000", the returned fields fill vals, the LIMIT_STATUS code is replaced by a label,
 * and each entry of names is paired with the same index of vals to feed a SimpleAdapter; any other
 * code shows RSPMSG instead. The button becomes visible once the request finishes, and its enabled
 * state and the action it sends depend on the shared PayConstants.merchantAuthStatus.
 */
package com.td.three.mmb.pay.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.SimpleAdapter;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.td.three.mmb.pay.config.PayConstants;
import com.td.three.mmb.pay.net.AppContext;
import com.td.three.mmb.pay.net.HttpRequests;
import com.td.three.mmb.pay.net.XmlResponseParser;
import com.td.three.mmb.pay.tool.MyListView;
import com.td.three.mmb.pay.utils.StringUtils;
import com.td.three.mmb.pay.view.activity.StoreIdentityCheckActivity;
import com.td.three.mmb.pay.view.common.CommonTitleBar;
import com.xyf.app.ts.pay.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;

public class BusinessActivity extends BaseActivity {

    Button btnBusiness;
    MyListView lv_Business;
    Activity ctx;
    private HashMap<String, Object> hashMap;

    /**
     * Row labels where index i pairs with vals[i], so both arrays must keep the same length and
     * order, because the row loop runs over vals.length and reads names[i].
     */
    String[] names = {"系统编号:", "登陆账号:", "单笔收款额度:",
            "单日收款额度:", "单日提款额度:", "商户状态:", "认证状态:", "审核结果:"};
    protected String[] vals = new String[8];
    private CommonTitleBar commonTitleBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_business);
        // init must run first, because it sets ctx and the view fields that the request callbacks
        // use.
        init();
        getdata();
    }

    private void getdata() {
        hashMap = new HashMap<String, Object>();
        hashMap.put("USRMP", AppContext.sharedPref.getSharePrefString("username"));
        HttpRequests.post(ctx, "https://pay-server.example/RMobPay/getUserCertificationInf2.xml", hashMap, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                super.onStart();
                showLoadingDialog("正在加载中...");
            }

            @Override
            public void onFinish() {
                super.onFinish();
                dismissLoadingDialog();
                // This runs after both success and failure, so the button appears even when the
                // details could not be loaded.
                btnBusiness.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                try {
                    HashMap<String, Object> retmap = new HashMap<String, Object>();
                    org.dom4j.Document doument;
                    // The bytes are decoded with the platform default charset before dom4j parses
                    // them; a malformed reply goes to the DocumentException catch and leaves the
                    // list without an adapter.
                    doument = DocumentHelper.parseText(new String(responseBody));
                    retmap = (HashMap<String, Object>) XmlResponseParser.toMap(doument);
                    if ("000000".equals(retmap.get("RSPCOD"))) {
                        vals[0] = T(retmap.get("CUST_ID"));
                        vals[1] = T(AppContext.sharedPref.getSharePrefString("username"));
                        vals[1] = StringUtils.hideString(vals[1], 3, 4);
                        vals[2] = T(retmap.get("SINGLE_MAX"));
                        vals[3] = T(retmap.get("DAYLIMIT"));
                        vals[4] = T(retmap.get("DAY"));
                        vals[5] = T(retmap.get("LIMIT_STATUS"));
                        vals[6] = T(retmap.get("USR_STATUS"));
                        vals[7] = T(retmap.get("COMMENT2"));//审核结果
                        // T never returns null, so these comparisons also work when a field is
                        // missing: an absent LIMIT_STATUS becomes "" and falls to the last branch,
                        // as does any code other than "1" or "2".
                        if (vals[5].equals("1")) {
                            vals[5] = "试用期";
                        } else if (vals[5].equals("2")) {
                            vals[5] = "实名认证";
                        } else {
                            vals[5] = "商户认证";
                        }
                        List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
                        for (int i = 0; i < vals.length; i++) {
                            HashMap<String, String> map = new HashMap<String, String>();
                            map.put("key", names[i]);
                            map.put("value", vals[i]);
                            list.add(map);
                        }
                        // Status 1 or 2 disables the button, but the check is made only after a
                        // successful reply, so after any other outcome the button stays enabled.
                        if (PayConstants.merchantAuthStatus == 1 || PayConstants.merchantAuthStatus == 2) {
                            btnBusiness.setEnabled(false);
                        }
                        SimpleAdapter adapter = new SimpleAdapter(ctx, list, R.layout.item_storeinfo_layout, new String[]{"key", "value"}, new int[]{R.id.item_sinfo_name, R.id.item_sinfo_val});
                        lv_Business.setAdapter(adapter);
                    } else {
                        showMessage(retmap.get("RSPMSG"), true);
                    }

                } catch (DocumentException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                netWorkError(statusCode, error);
            }

        });
    }

    /**
     * Turns a reply value into display text and maps null to an empty string, so the later equals
     * calls and the adapter never receive null.
     */
    protected String T(Object obj) {
        return obj == null ? "" : obj.toString();
    }

    private void init() {
        ctx = this;
        commonTitleBar = (CommonTitleBar) findViewById(R.id.commonTitleBarBusiness);
        commonTitleBar.setActName("商户认证信息");
        commonTitleBar.setCanClickDestory(ctx, true);
        lv_Business = (MyListView) findViewById(R.id.lv_Business);
        btnBusiness = (Button) findViewById(R.id.btn_Business);
        btnBusiness.setVisibility(View.GONE);
        btnBusiness.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Reuses the intent that started this screen, so its extras travel on to
                // StoreIdentityCheckActivity; the action is set to "2" unless merchantAuthStatus
                // is 3, and this screen then finishes so it leaves the back stack.
                Intent intent = getIntent();
                intent.setClass(ctx, StoreIdentityCheckActivity.class);
                if (PayConstants.merchantAuthStatus != 3) {
                    intent.setAction("2");
                }
                startActivity(intent);
                finish();
            }
        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.business, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();


        // The settings item is reported as handled with no action taken, and every other item goes
        // to the superclass.
        return id == R.id.action_settings || super.onOptionsItemSelected(item);
    }

}
