/*
 * Shows the signed-in user's requested-material records in a list and sends a tapped record either
 * to the submission flow or to a detail screen. onCreate inflates the layout and calls initView,
 * which sets up the list and then calls initData with ACTION_REFRESH. initData posts the user's
 * mobile number and parses the XML reply twice: once into a code and message map, and once into a
 * ListEntity of CREAT_TIME, STATUS and CARD_NO rows that are copied into adaValues. adaValues
 * backs the adapter and is also read by goDetail, so a click always resolves against the rows the
 * list is showing.
 */
package com.td.three.mmb.pay.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.td.three.mmb.pay.adapter.CardRecordAdapter;
import com.td.three.mmb.pay.beans.ListEntity;
import com.td.three.mmb.pay.config.PayConstants;
import com.td.three.mmb.pay.net.ApiClient;
import com.td.three.mmb.pay.net.HttpRequests;
import com.td.three.mmb.pay.net.XmlResponseParser;
import com.td.three.mmb.pay.utils.StringUtils;
import com.td.three.mmb.pay.view.common.CommonLoadingComponent;
import com.td.three.mmb.pay.view.common.CommonTitleBar;
import com.td.three.mmb.pay.view.common.CustomListView;
import com.td.three.mmb.pay.view.common.T;
import com.xyf.app.ts.pay.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 调单材料页面
 *
 */
public class TexbillActivity extends BaseActivity{
    CustomListView listview;
    Context ctx;
    CommonLoadingComponent loading;
    
    /**
     * Rebuilt on every initData call, so no key carries over from an earlier request.
     */
    private HashMap<String, Object> params = null;
    /**
     * Shown in each request's onStart and closed in onFailure or onFinish.
     */
    ProgressDialog pd;
    /**
     * Rows shared by the adapter and goDetail; each map carries the CREAT_TIME, STATUS and CARD_NO
     * values picked out by ApiClient.parseToEntity.
     */
    ArrayList<Map<String, Object>> adaValues = new ArrayList<Map<String, Object>>();
    CardRecordAdapter adapter;
    /**
     * ACTION_REFRESH empties adaValues before adding the new rows, while any other action appends;
     * only ACTION_REFRESH is passed in the code shown.
     */
    private final int ACTION_REFRESH=1;
    private final int ACTION_LOADMORE=2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_texbill);
        ctx = this;
        initView();
    }

    private void initView() {
        CommonTitleBar titleBar = (CommonTitleBar) this.findViewById(R.id.titlebar_texbill);
        titleBar.setActName("调单材料").setCanClickDestory(this, true);
        listview = (CustomListView)this.findViewById(R.id.listview_texbill_records);  
        // Pull-refresh and load-more are both turned off, so the one initData call at the end of
        // initView is the only load this screen makes.
        listview.setCanLoadMore(false);
        listview.hideFooterView();
        listview.setCanRefresh(false);
        listview.setOnItemClickListener(onItemClick);
        loading = (CommonLoadingComponent)findViewById(R.id.loading_texbill_records);
        pd = new ProgressDialog(this);
        initData(ACTION_REFRESH);    
    }
    
    private void initData(final int action) {
        loading.setIsLoading("加载中...");
        params = new HashMap<String, Object>();
        // The mobile number is the only request parameter, read from PayConstants.userMobile at
        // the moment of the call.
        params.put("USRMP",PayConstants.userMobile);
        HttpRequests.post(ctx, "https://pay-api.example/RMobPay/getexbilllist.xml", params, new AsyncHttpResponseHandler(){

            @Override
            public void onSuccess(int arg0, Header[] arg1, byte[] binaryData) {
                // A null body updates nothing; the progress dialog is still closed by onFinish.
                if(binaryData!=null){
                    try {
                        // The same bytes are decoded twice, here into a flat map read for RSPCOD
                        // and RSPMSG, and below into the row list.
                        Map<String, Object> map = XmlResponseParser.parseMap(DocumentHelper.parseText(new String(binaryData)));
                        @SuppressWarnings("unused")
                        String titles = StringUtils.toString(map.get("RETURNNAMES"));
                        // The rows are extracted before the code is checked, so both the "000000"
                        // and the "09999" branches can use them.
                        ListEntity entity = 
                        		ApiClient.parseToEntity(new String(binaryData), new String[]{"CREAT_TIME","STATUS","CARD_NO"});
                        if ("000000".equals(map.get("RSPCOD"))) {
                            // The adapter is created and bound on the first usable reply only;
                            // later replies reuse it and refresh it through setRecords.
                            if (adapter == null) {
                                adapter = new CardRecordAdapter(ctx, adaValues);
                                listview.setAdapter(adapter);
                            } 
                            // A refresh clears the old rows first; otherwise 3 shown rows plus 3
                            // returned rows would display as 6. removeAll on the list itself
                            // empties it.
                            if (action == ACTION_REFRESH && adaValues.size() > 0) {
                                adaValues.removeAll(adaValues);
                            }
                            adaValues.addAll(entity.getList());
                            adapter.setRecords(adaValues);
                            adapter.notifyDataSetChanged();
                            
                        }else if ("099990".equals(map.get("RSPCOD"))) {
                            // For "099990" the list is left unchanged and control passes to
                            // checkLogin from BaseActivity.
                            checkLogin();
                        }else if(map.get("RSPCOD").equals("09999")){
                            // For "09999", the first reply binds the adapter and shows any
                            // returned rows; a later reply empties the list instead. Both paths
                            // toast RSPMSG.
                            if (adapter == null) {
                                adapter = new CardRecordAdapter(ctx, adaValues);
                                listview.setAdapter(adapter);
                                adaValues.addAll(entity.getList());
                                adapter.setRecords(adaValues);
                                adapter.notifyDataSetChanged();
                                T.showCustomeShort(ctx, ""+map.get("RSPMSG"));
                            }else {
                                adaValues.removeAll(adaValues);
                                adapter.notifyDataSetChanged();
                                T.showCustomeShort(ctx, ""+map.get("RSPMSG"));
                            }
                        }else{
                        	T.showCustomeLong(ctx, ""+map.get("RSPMSG"));
                        }

                    } catch (XmlPullParserException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (DocumentException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int arg0, Header[] arg1, byte[] arg2,Throwable arg3) {
                if (pd.isShowing()) {
                	pd.dismiss();
                }
                // The loading component switches to an error state only here; a successful reply
                // never calls it.
                loading.setLoadError("网络错误");
                T.showCustomeShort(ctx, "网络错误");
            }

            @Override
            public void onFinish() {
            	super.onFinish();
                // onFinish runs after both success and failure, so the dialog is closed on either
                // path.
                pd.dismiss();
            }

            @Override
            public void onStart() {
            	super.onStart();
                pd.setMessage("正在加载...");
                // The dialog cannot be closed by touching outside it, which blocks the screen
                // until the request ends.
                pd.setCanceledOnTouchOutside(false);
                pd.show();
            }
            
        });
        
    }
  
    AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {        	
            if (arg2 >= 0) {
                // adaValues is indexed at position minus one, so clicked position 1 opens the
                // first row (index 0).
                goDetail(arg2-1);
            }
        }
    };
  
    /**
     * Reads the row's card number, creation time and status, and only navigates when the card
     * number is non-empty. Status "0" opens TexbillExanminPage1Activity, which reads the extra
     * "cardno"; every other status opens TexbillDetailActivity, which reads "card_no".
     */
    final void goDetail(int pos) {
        String card_no = adaValues.get(pos).get("CARD_NO").toString();
        String creat_time = adaValues.get(pos).get("CREAT_TIME").toString();
        String status = (String) adaValues.get(pos).get("STATUS");
        if (!StringUtils.isEmpty(card_no)) {
            Intent intent = new Intent();
            intent.putExtra("card_no", card_no);
            intent.putExtra("creat_time", creat_time);
            intent.putExtra("status", status);
            if("0".equals(status)){
            	intent.putExtra("cardno", card_no);
            	intent.setClass(this, TexbillExanminPage1Activity.class);
            }else{
            	intent.setClass(this, TexbillDetailActivity.class);
            }
            startActivity(intent);
        }else {
            T.showCustomeShort(ctx, "卡号不能为空");
        }
    }
}
