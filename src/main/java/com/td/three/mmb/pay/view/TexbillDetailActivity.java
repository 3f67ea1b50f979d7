/*
 * Loads the details of one record for the card number passed in the "card_no" extra and shows
 * them, with a button that restarts the material submission. onCreate runs initView before
 * initData, because the response handler writes into the views that initView binds. On a "000000"
 * reply the map fills the text fields and reformats SUBMIT_TIME. The STATUS value then picks the
 * status label and decides whether the re-authentication button and rl_txbill_shrs are visible.
 * onClick reads the card number back from tv_card_no, so it forwards the value the server returned
 * rather than the incoming extra.
 */
package com.td.three.mmb.pay.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.td.three.mmb.pay.config.PayConstants;
import com.td.three.mmb.pay.net.HttpRequests;
import com.td.three.mmb.pay.net.XmlResponseParser;
import com.td.three.mmb.pay.utils.StringUtils;
import com.td.three.mmb.pay.view.common.CommonTitleBar;
import com.td.three.mmb.pay.view.common.T;
import com.xyf.app.ts.pay.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.dom4j.DocumentHelper;

public class TexbillDetailActivity extends BaseActivity implements View.OnClickListener{
    Context ctx;
    TextView tv_cust_id;// 客户号
    TextView tv_cust_name;// 客户姓名
    TextView tv_card_no;// 卡号
    TextView tv_carbin;// 卡BIN
    TextView tv_submit_time;// 提交时间
    TextView tv_status;// 状态
    TextView tv_blackcause;// 黑名单原因&调单原因
    /**
     * Hidden for status "1" and "2"; for other statuses it keeps its layout visibility.
     */
    RelativeLayout rl_txbill_shrs;
    /**
     * Made visible for status "0" and "3" and hidden for "1" and "2".
     */
    Button btn_reauthentication;// 重新认证
    ProgressDialog pd;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_texbill_detail);
        ctx = this;
        initView();
        initData();
    }
    private void initView(){
        CommonTitleBar titleBar = (CommonTitleBar) this.findViewById(R.id.titlebar_texbill_detail);
        titleBar.setActName("调单审核详情").setCanClickDestory(this, true);
        pd = new ProgressDialog(this);
        tv_cust_id = (TextView) this.findViewById(R.id.tv_cust_id);
        tv_cust_name = (TextView) this.findViewById(R.id.tv_cust_name);
        tv_card_no = (TextView) this.findViewById(R.id.tv_card_no);
        tv_carbin = (TextView) this.findViewById(R.id.tv_carbin);
        tv_submit_time = (TextView) this.findViewById(R.id.tv_submit_time);
        tv_status = (TextView) this.findViewById(R.id.tv_status);
        tv_blackcause = (TextView) this.findViewById(R.id.tv_blackcause);
        rl_txbill_shrs = (RelativeLayout) this.findViewById(R.id.rl_txbill_shrs);
        btn_reauthentication = (Button) this.findViewById(R.id.btn_reauthentication);
        btn_reauthentication.setOnClickListener(this);
    }
    
    private void initData(){
    	HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("USRMP", PayConstants.userMobile);
        // The card number comes from the extra set by TexbillActivity.goDetail; getStringExtra
        // yields null if the extra is absent.
        params.put("CARDNO", getIntent().getStringExtra("card_no"));
        HttpRequests.post(ctx, "https://pay-api.example/RMobPay/getexbillinf.xml", params, new AsyncHttpResponseHandler(){
            @Override
            public void onStart() {
            	super.onStart();
                pd.setMessage("正在加载...");
                pd.setCanceledOnTouchOutside(false);
                pd.show();
            }
            @Override
            public void onSuccess(int arg0, Header[] arg1, byte[] binaryData) {
                // The whole handler sits inside a catch-all, so an XML or date parse error is only
                // logged and leaves the fields unfilled.
                try {
                    if(binaryData!=null){
                        Map<String, Object> map = XmlResponseParser.parseMap(DocumentHelper.parseText(new String(binaryData)));
                        if ("000000".equals(map.get("RSPCOD"))) {
                            tv_cust_id.setText(StringUtils.toString(map.get("CUST_ID")));
                            tv_cust_name.setText(StringUtils.toString(map.get("CUST_NAME")));
                            tv_card_no.setText(StringUtils.toString(map.get("CARD_NO")));
                            tv_carbin.setText(StringUtils.toString(map.get("CARBIN")));
                            // SUBMIT_TIME arrives as a 14-digit yyyyMMddHHmmss value and is shown
                            // again with dashes, a space and colons.
                            SimpleDateFormat simpledate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            // An empty SUBMIT_TIME skips the parse, which would otherwise throw on
                            // "" and abandon the rest of the fields.
                            if (!"".equals(StringUtils.toString(map.get("SUBMIT_TIME")))) {
                                SimpleDateFormat sf = new SimpleDateFormat("yyyyMMddHHmmss");
                                Date date = sf.parse(StringUtils.toString(map.get("SUBMIT_TIME")));
                                tv_submit_time.setText(simpledate.format(date));
                            }
                            String status = StringUtils.toString(map.get("STATUS"));
                            // Any status outside "0" to "3" leaves the label empty and the button
                            // and row at their layout visibility.
                            if ("0".equals(status)) {
                                tv_status.setText("未提交");
                                btn_reauthentication.setVisibility(View.VISIBLE);
                            }else if ("1".equals(status)) {
                                tv_status.setText("审核中");
                                btn_reauthentication.setVisibility(View.GONE);
                                rl_txbill_shrs.setVisibility(View.GONE);
                            }else if ("2".equals(status)) {
                                tv_status.setText("已通过");
                                btn_reauthentication.setVisibility(View.GONE);
                                rl_txbill_shrs.setVisibility(View.GONE);
                            }else if ("3".equals(status)) {
                                tv_status.setText("未通过");
                                btn_reauthentication.setVisibility(View.VISIBLE);
                            }
                            // Set last, so it is skipped if the date parse above throws.
                            tv_blackcause.setText(StringUtils.toString(map.get("BLACKCAUSE")));
                        }else if ("099990".equals(map.get("RSPCOD"))) {
                            // The fields stay empty and handling passes to checkLogin from
                            // BaseActivity.
                            checkLogin();
                        }else{
                        	T.showCustomeLong(ctx, ""+map.get("RSPMSG"));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
                if (pd.isShowing()) {
                	pd.dismiss();
                }
                // No retry is offered; the screen keeps its empty fields.
                T.showCustomeShort(ctx, "网络错误");
            }

            @Override
            public void onFinish() {
            	super.onFinish();
                // Runs after both success and failure, so the dialog never stays up.
                pd.dismiss();
            }
            
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_reauthentication://重新认证
            // tv_card_no is filled only by a "000000" reply, so pressing the button before one
            // arrives shows the empty-card toast.
            if(tv_card_no.getText()!=null && !StringUtils.isEmpty(tv_card_no.getText().toString())){
                //跳转到调单审核页面
                Intent intent = new Intent(ctx,TexbillExanminPage1Activity.class);
                // The key "cardno" matches the one TexbillExanminPage1Activity reads in initView.
                intent.putExtra("cardno", tv_card_no.getText());
                startActivity(intent);
            }else{
                T.showCustomeShort(ctx, "卡号不能为空");
            }
            break;

        default:
            break;
        }
    }

}
