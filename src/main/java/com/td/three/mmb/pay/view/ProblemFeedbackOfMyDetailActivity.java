/*
 * Shows one of the user's submitted feedback problems and lets the user either edit it or
 * reactivate it, depending on the "status" extra of the launching intent. initView wires the views
 * and calls qryUsrQues. That request's response is packed into a Bundle and posted to myHandler,
 * which builds the radio button for the problem heading through initAddView and fills the time,
 * description and answer fields. The time picker also reports through myHandler, so view updates
 * from the picker and the query run in handleMessage. The confirm button calls confirmProblem,
 * which validates and reformats the shown time and content and posts them; on success a dialog
 * sends the user to TabMainActivity and closes this screen.
 */
package com.td.three.mmb.pay.view;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.td.three.mmb.pay.config.PayConstants;
import com.td.three.mmb.pay.net.HttpRequests;
import com.td.three.mmb.pay.net.XmlResponseParser;
import com.td.three.mmb.pay.utils.StringUtils;
import com.td.three.mmb.pay.view.common.CommonTitleBar;
import com.td.three.mmb.pay.view.common.T;
import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;
import com.xyf.app.ts.pay.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.feezu.liuli.timeselector.TimeSelector;

/**
 * Listens to its own clicks and radio-group changes; selQues is the state shared between the radio
 * buttons, initAddView and confirmProblem.
 */
public class ProblemFeedbackOfMyDetailActivity extends BaseActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    private RadioGroup rg_pblm_fdbk_spec;
    TextView tv_qstime;
    private Button btn_confirm_problem;
    private TimeSelector timeSelector;
    /**
     * Message code posted by the time picker callback; the literal 1 and REFEASH_MYQUESINFO are
     * the other codes myHandler handles.
     */
    private final int SET_QSIME = 2;
    private final int REFEASH_MYQUESINFO = 3;
    ArrayList<Map<String, Object>> adaValues = new ArrayList<>();
    ProgressDialog pd;
    EditText et_problem_content;
    EditText et_problem_answer;
    /**
     * Buttons attached by initAddView, kept so onCheckedChanged can map a checked view id back to
     * its text.
     */
    private ArrayList<RadioButton> radioBtnList = new ArrayList<>();
    /**
     * Heading sent as QUES_HEAD on an edit submit; it stays empty until initAddView finds the
     * entry matching the intent's "ques_head" extra or a listed radio button is checked.
     */
    private String selQues = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_problem_feedback_of_my_detail);
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the references to the dynamically built buttons when the screen goes away.
        radioBtnList.clear();
        adaValues.clear();
    }

    /**
     * 初始化页面
     */
    private void initView() {
        CommonTitleBar titlebar = (CommonTitleBar) findViewById(R.id.titlebar_problm_fb_spec);
        titlebar.setActName("问题详情")
                .setCanClickDestory(this, true);// 设置左侧按钮的点击事件
        // Created before qryUsrQues runs so the request's onStart can show it.
        pd = new ProgressDialog(this);
        rg_pblm_fdbk_spec = (RadioGroup) findViewById(R.id.rg_pblm_fdbk_spec);
        rg_pblm_fdbk_spec.setOnCheckedChangeListener(this);
        tv_qstime = (TextView) findViewById(R.id.tv_qstime);
        tv_qstime.setOnClickListener(this);
        et_problem_content = (EditText) findViewById(R.id.et_problem_content);
        et_problem_answer = (EditText) findViewById(R.id.et_problem_answer);
        btn_confirm_problem = (Button) findViewById(R.id.btn_confirm_problem);
        btn_confirm_problem.setOnClickListener(this);
        // Status "0" opens the screen in reactivate mode: the description is locked, the button
        // becomes the activate action, and onClick then submits with status "0"; any other value
        // keeps the edit mode.
        if("0".equals(getIntent().getStringExtra("status"))){
        	et_problem_content.setFocusable(false);
        	et_problem_content.setEnabled(false);
        	btn_confirm_problem.setText("激活");
        }
        // 时间选择器
        timeSelector = new TimeSelector(ProblemFeedbackOfMyDetailActivity.this, new TimeSelector.ResultHandler() {
            @Override
            public void handle(String time) {
                // The picked time string is routed through myHandler rather than set directly, so
                // the text view is updated in handleMessage.
                Message msg = myHandler.obtainMessage();
                msg.what = SET_QSIME;
                msg.obj = time;
                myHandler.sendMessage(msg);
            }
        }, "2017-09-01 00:00", "2030-12-31 00:00");
        // 请求数据
        qryUsrQues();
    }

    /**
     * 响应点击事件
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_qstime:
                // The time picker opens only in edit mode ("status" equal to "1"); in any other
                // mode the shown time stays as loaded from the server.
                if("1".equals(getIntent().getStringExtra("status"))){
                	timeSelector.show();
                }
                break;
            case R.id.btn_confirm_problem:
            	// The submit mode mirrors the intent's status: "0" sends only a reactivation,
            	// while anything else, including a missing extra, sends the edited fields as
            	// status "1".
            	if("0".equals(getIntent().getStringExtra("status"))){
                	confirmProblem("0");
                }else{
                	confirmProblem("1");
                }
                break;
            default:
                break;

        }
    }

    /**
     * Built with the no-argument constructor, so it handles messages on the looper of the thread
     * that creates the activity, and the view changes below run there.
     */
    Handler myHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case SET_QSIME:
                    String time = (String) msg.obj;
                    tv_qstime.setText(time);
                    break;
                case 1:
                    // Expects a "questList" string array in the message data; an empty or absent
                    // list shows the load-failure toast instead of building buttons.
                    ArrayList<String> queList = msg.getData().getStringArrayList("questList");
                    //动态添加radioButton
                    if (queList != null && queList.size() > 0) {
                        initAddView(queList);
                    } else {
                        T.showCustomeLong(ProblemFeedbackOfMyDetailActivity.this, "数据加载失败，请返回重试");
                    }
                    break;
                case REFEASH_MYQUESINFO:
                    Bundle bundle = msg.getData();
                    String occu_time = "";
                    try {
						// The server returns one heading, so it is wrapped in a one-element list;
						// initAddView adds a button only if it equals the intent's "ques_head"
						// extra.
						ArrayList<String> questList = new ArrayList<String>();
                    	if(bundle.getString("QUES_HEAD")!=null){
                    		questList.add(bundle.getString("QUES_HEAD"));
                    		initAddView(questList);
                    	};
                    	if(bundle.getString("OCCU_TIME")!=null){
	                    	// Server times longer than 13 characters are read as yyyyMMddHHmmss,
	                    	// so a 14-digit value is shown as yyyy-MM-dd HH:mm with the seconds
	                    	// dropped; shorter ones are read as yyyyMMdd and shown with the time
	                    	// 00:00.
	                    	if(bundle.getString("OCCU_TIME").length()>13){
	                    		SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	                            occu_time =
	                                    format1.format(new SimpleDateFormat("yyyyMMddHHmmss").parse(StringUtils.getStrWithoutBlank(bundle.getString("OCCU_TIME")) ));
	                    	}else{
	                    		SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	                            occu_time =
	                                    format1.format(new SimpleDateFormat("yyyyMMdd").parse(StringUtils.getStrWithoutBlank(bundle.getString("OCCU_TIME")) ));
	                    	}
                    	}
					} catch (Exception e) {
						// A parse failure leaves occu_time empty, so the time view is cleared, and
						// confirmProblem later rejects that empty value.
						e.printStackTrace();
					}
                    
                    // Runs even when parsing failed, so the description and answer are still
                    // filled from the bundle.
                    tv_qstime.setText(occu_time);
                    et_problem_content.setText(bundle.getString("QUES_DESC"));
                    et_problem_answer.setText(bundle.getString("QUES_SOLV"));


                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Converts dp to pixels with the display density and truncates; at density 2.0, 6 dp gives 12
     * px.
     */
    private int pareDip(float dp) {
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, getResources().getDisplayMetrics());
        return px;
    }

    /**
     * 动态生成radioButton
     *
     * @param quesList 问题列表
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
	final void initAddView(ArrayList<String> quesList) {
        try {
            for (int i = 0; i < quesList.size(); i++) {

                RadioButton rb = new RadioButton(ProblemFeedbackOfMyDetailActivity.this);
                RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                rb.setLayoutParams(lp);
                rb.setButtonDrawable(android.R.color.transparent);
                rb.setBackgroundResource(android.R.color.transparent);
                Drawable drawable = ContextCompat.getDrawable(ProblemFeedbackOfMyDetailActivity.this, android.R.drawable.btn_radio);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                rb.setCompoundDrawables(null, null, drawable, null);
                rb.setPadding(pareDip(6), 0, pareDip(6), 0);
                rb.setText(quesList.get(i));
                // Ids start at 100 so they can be matched in onCheckedChanged; position i gets id
                // 100 + i.
                rb.setId(100 + i);
                // This background replaces the transparent one set above, so the item selector is
                // what is drawn.
                rb.setBackgroundResource(R.drawable.selector_bg_item);

                // A missing "ques_head" extra makes this call throw, and the catch below turns
                // that into the page-load-failure toast with no button added.
                if (getIntent().getStringExtra("ques_head").equals(StringUtils.toString(quesList.get(i)))) {
                    rb.setChecked(true);
                    selQues = getIntent().getStringExtra("ques_head");
                    // Disabling the preselected button keeps the user from changing the heading,
                    // so selQues keeps the value set here.
                    rb.setFocusable(false);
                    rb.setEnabled(false);
                    rg_pblm_fdbk_spec.addView(rb);
                    radioBtnList.add(rb);
                    LinearLayout line = new LinearLayout(ProblemFeedbackOfMyDetailActivity.this);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, pareDip(1));
                    line.setLayoutParams(params);
                    line.setBackgroundColor(Color.parseColor("#dddddd"));
                    rg_pblm_fdbk_spec.addView(line);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            T.showCustomeLong(ProblemFeedbackOfMyDetailActivity.this, "页面加载失败，请返回重试");
        }


    }

    /**
     * 单选框被动监听的属性方法
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Maps the checked id back to a button in radioBtnList; an id not in the list, such as -1
        // when the group is cleared, leaves selQues unchanged.
        for (int i = 0; i < radioBtnList.size(); i++) {
            RadioButton rb = radioBtnList.get(i);
            if (checkedId == rb.getId()) {
                selQues = rb.getText().toString();
            }
        }
    }

    /**
     * 查询问题详情
     */

    private void qryUsrQues() {

        // The request identifies the user by PayConstants.userMobile and the problem by the
        // intent's "ques_id" extra.
        HashMap<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("USRMP", PayConstants.userMobile);
        paramsMap.put("QUES_ID", getIntent().getStringExtra("ques_id"));
        HttpRequests.post(ProblemFeedbackOfMyDetailActivity.this, "https://api.example/RMobPay/qryUsrQues.xml",
                paramsMap, new AsyncHttpResponseHandler() {

                    @Override
                    public void onStart() {
                        /* 开启等待提示框 */
                        super.onStart();
                        // The isFinishing checks keep the dialog from being shown or dismissed on
                        // a closing activity.
                        if (!isFinishing() && pd != null) {
                            pd.setMessage("加载中...");
                            pd.show();
                        }
                    }

                    @Override
                    public void onFinish() {
                        /* 关闭等待提示框 */
                        super.onFinish();
                        if (!isFinishing() && pd != null)
                            pd.dismiss();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        // A null body does nothing: there is no toast and no view update.
                        if (null != responseBody) {
                            Document xmlDoc;
                            try {
                                xmlDoc = DocumentHelper.parseText(new String(responseBody));
                                Map<String, String> map = (Map) XmlResponseParser.toMap(xmlDoc);//获取节点
                                // "000000" marks success and "099990" hands over to checkLogin;
                                // any other code shows the server's RSPMSG, which is printed as
                                // "null" when the field is missing.
                                if ("000000".equals(map.get("RSPCOD"))) {

                                    String quesId = StringUtils.toString(map.get("QUES_ID"));
                                    String quesType = StringUtils.toString(map.get("QUES_TYPE"));
                                    String quesHead = StringUtils.toString(map.get("QUES_HEAD"));
                                    String occuTime = StringUtils.toString(map.get("OCCU_TIME"));
                                    String quesDesc = StringUtils.toString(map.get("QUES_DESC"));
                                    String quesSolv = StringUtils.toString(map.get("QUES_SOLV"));
                                    String quesStatus = StringUtils.toString(map.get("STATUS"));

                                    // The parsed fields go as a Bundle to myHandler under
                                    // REFEASH_MYQUESINFO, which fills the views; only QUES_HEAD,
                                    // OCCU_TIME, QUES_DESC and QUES_SOLV are read there.
                                    Message msg = myHandler.obtainMessage();
                                    Bundle bundle = new Bundle();
                                    bundle.putString("QUES_ID", quesId);
                                    bundle.putString("QUES_TYPE", quesType);
                                    bundle.putString("QUES_HEAD", quesHead);
                                    bundle.putString("OCCU_TIME", occuTime);
                                    bundle.putString("QUES_DESC", quesDesc);
                                    bundle.putString("QUES_SOLV", quesSolv);
                                    bundle.putString("STATUS", quesStatus);
                                    msg.setData(bundle);
                                    msg.what = REFEASH_MYQUESINFO;
                                    myHandler.sendMessage(msg);

                                } else if ("099990".equals((map.get("RSPCOD")))) {
                                    // 判断登录状态
                                    checkLogin();
                                } else {
                                    String msg = map.get("RSPMSG");
                                    T.showCustomeLong(ProblemFeedbackOfMyDetailActivity.this, msg
                                            + "");
                                }

                            } catch (Exception e) {
                                // Any error while parsing or reading the response, including
                                // malformed XML, shows the load-failure toast.
                                e.printStackTrace();
                                T.showCustomeLong(ProblemFeedbackOfMyDetailActivity.this, "数据加载失败，请返回重试");
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          byte[] responseBody, Throwable error) {
                        /* 关闭等待提示框 */
                        if (!isFinishing() && pd != null)
                            pd.dismiss();
                        // The progress dialog is dismissed above, then only a short toast is
                        // shown, and the fields stay empty.
                        T.showCustomeShort(ProblemFeedbackOfMyDetailActivity.this, "网络错误");

                    }
                });

    }

    /**
     * 编写、提交问题
     */
    private void confirmProblem(final String status) {

        // The heading comes from selQues, which is set by initAddView or onCheckedChanged; if
        // neither ran it is empty.
        String quesHead = selQues;
        String quesTime = StringUtils.toString(tv_qstime.getText());
        // If the view still shows the placeholder prompt, no time was loaded or picked.
        if("请选择问题发生时间".equals(quesTime)){
        	Toast.makeText(ProblemFeedbackOfMyDetailActivity.this, "请选择问题发生时间", Toast.LENGTH_SHORT).show();
            return;
        }
        // Trace: a 16-character yyyy-MM-dd HH:mm value is 15 characters without its space, so
        // ":00" is added here and again below, giving 22 characters. Parsing reads only the
        // leading yyyy-MM-dd HH:mm:ss and ignores the rest, so occu_time becomes the 14-digit
        // yyyyMMddHHmmss with seconds 00.
        if(StringUtils.getStrWithoutBlank(quesTime).length() > 13){
        	quesTime = quesTime + ":00";
        }
        quesTime = quesTime + ":00";
        String occu_time;
        try {
        	// An empty time view has become ":00" by this point (3 characters) and is rejected
        	// with the same prompt.
        	if(quesTime.length()>13){
	            SimpleDateFormat formatter1 = new SimpleDateFormat("yyyyMMddHHmmss");
	            occu_time = formatter1.format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(quesTime));
        	}else{
        		Toast.makeText(ProblemFeedbackOfMyDetailActivity.this, "请选择问题发生时间", Toast.LENGTH_SHORT).show();
                return;
        	}
        } catch (Exception e) {
            // Any time that cannot be parsed is treated as if no time was selected.
            e.printStackTrace();
            Toast.makeText(ProblemFeedbackOfMyDetailActivity.this, "请选择问题发生时间", Toast.LENGTH_SHORT).show();
            return;
        }
        String quesCont = StringUtils.toString(et_problem_content.getText());
        // Content is required in both modes, even though a reactivation does not send it.
        if (StringUtils.isEmpty(quesCont)) {
            Toast.makeText(ProblemFeedbackOfMyDetailActivity.this, "请填写，问题描述的具体内容", Toast.LENGTH_SHORT).show();
            return;
        }
        HashMap<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("USRMP", PayConstants.userMobile);
        paramsMap.put("QUES_ID", getIntent().getStringExtra("ques_id"));
        // A reactivation sends only USRMP, QUES_ID and STATUS "0". An edit sends the intent's
        // "ques_type" plus the heading, the compact time and the description, and no STATUS field.
        if("0".equals(status)){
        	paramsMap.put("STATUS", status);
        }else if("1".equals(status)){
        	 paramsMap.put("QUES_TYPE", getIntent().getStringExtra("ques_type"));
        	 paramsMap.put("QUES_HEAD", quesHead);
             paramsMap.put("OCCU_TIME", StringUtils.getStrWithoutBlank(occu_time));
             paramsMap.put("QUES_DESC", quesCont);
        }

        // Both modes post to the same endpoint, and no progress dialog is shown for this request.
        HttpRequests.post(ProblemFeedbackOfMyDetailActivity.this, "https://api.example/RMobPay/InsUsrQue.xml",
                paramsMap, new AsyncHttpResponseHandler() {

                    @Override
                    public void onStart() {
                        super.onStart();

                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();

                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        if (null != responseBody) {
                            Document xmlDoc;
                            try {
                                xmlDoc = DocumentHelper.parseText(new String(responseBody));
                                Map<String, String> map = (Map) XmlResponseParser.toMap(xmlDoc);//获取节点
                                // The success message depends on the mode; confirming the dialog
                                // opens TabMainActivity and finishes this screen.
                                if ("000000".equals(map.get("RSPCOD"))) {
                                	String alertMsg = "";
                                	if("0".equals(status)){
                                		alertMsg = "激活成功";
                                	}else if("1".equals(status)){
                                		alertMsg = "问题修改成功";
                                	}
                                    new SweetAlertDialog(ProblemFeedbackOfMyDetailActivity.this, SweetAlertDialog.SUCCESS_TYPE)
                                            .setTitleText("提示")
                                            .setContentText(alertMsg)
                                            .setConfirmClickListener(null)
                                            .setConfirmText("确定")
                                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                @Override
                                                public void onClick(SweetAlertDialog sDialog) {
                                                    sDialog.dismissWithAnimation();
                                                    Intent intent = new Intent(ProblemFeedbackOfMyDetailActivity.this, TabMainActivity.class);
                                                    startActivity(intent);
                                                    ProblemFeedbackOfMyDetailActivity.this.finish();
                                                }

                                            })
                                            .show();
                                } else if ("099990".equals((map.get("RSPCOD")))) {
                                    // 判断登录状态
                                    checkLogin();
                                } else {
                                    String msg = map.get("RSPMSG");
                                    T.showCustomeLong(ProblemFeedbackOfMyDetailActivity.this, msg + "");
                                }


                            } catch (DocumentException e) {
                                // Only malformed XML is caught here, and it produces no toast.
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          byte[] responseBody, Throwable error) {
                        // A network failure only shows a short toast; the user stays on the screen
                        // and can submit again.
                        T.showCustomeShort(ProblemFeedbackOfMyDetailActivity.this, "网络错误");
                    }
                });
    }
}
