/*
 * Shows the card reader bound to the signed-in user and, when the server allows it, a button that
 * opens the unbinding screen. onCreate runs init to bind the title bar, the list and the initially
 * hidden unbind button, and then getdata posts the stored username to the server. On a reply whose
 * RSPCOD is "000000", values is filled with the customer id, the username, the bind time and the
 * terminal number, the bind time is reformatted, and the IS_UNWARPLFAG flag sets the button's
 * visibility. names and values are then paired by index into a SimpleAdapter. Any other code shows
 * RSPMSG, and network failures go to netWorkError.
 */
package com.td.three.mmb.pay.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.td.three.mmb.pay.net.AppContext;
import com.td.three.mmb.pay.net.HttpRequests;
import com.td.three.mmb.pay.net.XmlResponseParser;
import com.td.three.mmb.pay.utils.StringUtils;
import com.td.three.mmb.pay.view.common.CommonTitleBar;
import com.xyf.app.ts.pay.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;

public class CardActivity extends BaseActivity {

    ListView lv_card;
    /**
     * Row labels paired by index with values; the row loop runs over names.length, so values must
     * be at least as long as names.
     */
    String[] names = {"系统编号:", "登陆账号:", "绑定时间:",
            "终端序列号:"};
    String[] values = new String[4];
    private HashMap<String, Object> map;
    Activity ctx;
    // 制定终端解绑
    Button posUnbunding;
    /**
     * Holds the terminal number exactly as returned, while values[3] holds the copy passed through
     * hideString for display.
     */
    protected String pos_sno;
    protected String identifying_code;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card);
        init();
        getdata();

    }

    private void getdata() {
        map = new HashMap<String, Object>();
        map.put("USRMP", AppContext.sharedPref.getSharePrefString("username"));
        HttpRequests.post(ctx, "https://pay-server.example/RMobPay/getTermInf.xml", map, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                super.onStart();
                showLoadingDialog("正在查询中...");
            }

            @Override
            public void onFinish() {
                super.onFinish();
                dismissLoadingDialog();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Map<String, Object> retmap = new HashMap<String, Object>();
                org.dom4j.Document doument;
                try {
                    doument = DocumentHelper.parseText(new String(responseBody));
                    retmap = XmlResponseParser.toMap(doument);
                    if ("000000".equals(retmap.get("RSPCOD"))) {
                        values[0] = t(retmap.get("CUST_ID"));
                        values[1] = t(AppContext.sharedPref.getSharePrefString("username"));
                        values[1] = StringUtils.hideString(values[1], 3, 4);
                        values[2] = t(retmap.get("BINDTIME"));
                        values[3] = t(retmap.get("TER_NO"));
                        values[3] = StringUtils.hideString(values[3], 0, 4);
                        pos_sno = t(retmap.get("TER_NO"));
                        // Example: a fourteen-digit BINDTIME in yyyyMMddHHmmss order is rearranged
                        // into yyyy-MM-dd HH:mm:ss, with dashes between the date fields and colons
                        // between the time fields.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                        Date compute;
                        // A BINDTIME that is not yyyyMMddHHmmss, or empty, is shown as it came.
                        try {
                            compute = sdf.parse(values[2]);
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置时间格式
                            String format = simpleDateFormat.format(compute);//将Date对象解析成字符串。
                            values[2] = format;
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        // Only the exact values "1" and "0" change visibility. A missing flag
                        // becomes "" through t and, like any other value, leaves the button as it
                        // was, which is GONE from init on the first load.
                        if (("" + t(retmap.get("IS_UNWARPLFAG"))).equals("1")) {
                            posUnbunding.setVisibility(View.VISIBLE);
                        } else if (t(retmap.get("IS_UNWARPLFAG")).equals("0")) {
                            posUnbunding.setVisibility(View.GONE);
                        }
                        List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
                        for (int i = 0; i < names.length; i++) {
                            // This local map shadows the request field map. Each row gets a fresh
                            // map keyed "key" and "value" to match the from-array given to
                            // SimpleAdapter.
                            HashMap<String, String> map = new HashMap<String, String>();
                            map.put("key", names[i]);
                            map.put("value", values[i]);
                            list.add(map);
                        }
                        // Keys "key" and "value" are bound to item_sinfo_name and item_sinfo_val
                        // in that order, so each label appears beside its value in the row layout.
                        SimpleAdapter adapter = new SimpleAdapter(ctx, list, R.layout.item_storeinfo_layout, new String[]{"key", "value"}, new int[]{R.id.item_sinfo_name, R.id.item_sinfo_val});
                        lv_card.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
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

    private void init() {
        ctx = this;
        CommonTitleBar commonTitleBar = (CommonTitleBar) findViewById(R.id.commonTitleBar1);
        commonTitleBar.setActName("刷卡器绑定信息");
        commonTitleBar.setCanClickDestory(ctx, true);
        lv_card = (ListView) findViewById(R.id.lv_card);
        posUnbunding = (Button) findViewById(R.id.btn_unbunding);
        posUnbunding.setVisibility(View.GONE);
        posUnbunding.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                // Opens MposRemoveBinding and finishes this screen, so going back from the
                // unbinding screen does not return to these details.
                Intent intent = new Intent(CardActivity.this, MposRemoveBinding.class);
                startActivity(intent);
                CardActivity.this.finish();

            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.card, menu);
        return true;
    }

    /**
     * Converts null to an empty string, so values never holds null and the equals checks and the
     * adapter always get text.
     */
    final String t(Object obj) {
        return obj == null ? "" : obj.toString();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        // Treats the settings item as handled with no action and leaves every other item to the
        // superclass.
        return id == R.id.action_settings || super.onOptionsItemSelected(item);
    }



}
