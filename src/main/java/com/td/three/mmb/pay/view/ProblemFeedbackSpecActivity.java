/*
 * Lets the user file one problem under the type passed in the ques extra. onCreate wires the views
 * and then calls qryQuesHeads, whose reply adds one RadioButton per QUES_HEAD row through addHead.
 * addHead appends each title to heads at the index its button id is derived from. submit maps the
 * checked id back into heads, converts the picked time, checks the description and posts
 * everything, with pd shown while the request runs. Success opens a dialog that closes the screen;
 * other codes become toasts or go to checkLogin.
 */
package com.td.three.mmb.pay.view;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.td.three.mmb.pay.beans.ListEntity;
import com.td.three.mmb.pay.config.PayConstants;
import com.td.three.mmb.pay.net.ApiClient;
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
import org.dom4j.DocumentHelper;
import org.feezu.liuli.timeselector.TimeSelector;

/**
 * 问题反馈--提交一个问题：所选类型(extra ques)下的问题标题、发生时间和描述
 */
public class ProblemFeedbackSpecActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Problem type from the intent, used three ways: as the title, as the QUES filter when loading
	 * titles, and as QUES_TYPE on submission.
	 */
	private String ques;
	private RadioGroup rg_pblm_fdbk_spec;
	TextView tv_qstime;
	EditText et_problem_content;
	private TimeSelector timeSelector;
	ProgressDialog pd;
	/**
	 * Titles in arrival order; index i belongs to the RadioButton with id 100 + i, so entries may
	 * only be appended, never removed or reordered.
	 */
	private final ArrayList<String> heads = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_problem_feedback_spec);
		ques = getIntent().getStringExtra("ques");
		CommonTitleBar titlebar = (CommonTitleBar) findViewById(R.id.titlebar_problm_fb_spec);
		titlebar.setActName(ques).setCanClickDestory(this, true);
		rg_pblm_fdbk_spec = (RadioGroup) findViewById(R.id.rg_pblm_fdbk_spec);
		tv_qstime = (TextView) findViewById(R.id.tv_qstime);
		tv_qstime.setOnClickListener(this);
		et_problem_content = (EditText) findViewById(R.id.et_problem_content);
		Button btn = (Button) findViewById(R.id.btn_confirm_problem);
		btn.setOnClickListener(this);
		pd = new ProgressDialog(this);
		// submit parses tv_qstime with the same yyyy-MM-dd HH:mm pattern as these bounds, so the
		// text the picker writes must keep that form.
		timeSelector = new TimeSelector(this, new TimeSelector.ResultHandler() {
			@Override
			public void handle(String time) {
				tv_qstime.setText(time);
			}
		}, "2017-09-01 00:00", "2030-12-31 00:00");
		// Titles load asynchronously; until the reply arrives the group is empty and submit
		// refuses with the choose-a-problem toast.
		qryQuesHeads();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_qstime:
			timeSelector.show();
			break;
		case R.id.btn_confirm_problem:
			submit();
			break;
		default:
			break;
		}
	}

	/** 查询该类型下可选的问题标题 */
	private void qryQuesHeads() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("USRMP", PayConstants.userMobile);
		params.put("QUES", ques);
		HttpRequests.post(this, "https://pay-server.example/RMobPay/qryQuesInf.xml", params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] body) {
						try {
							// The body is parsed twice: once here for RSPCOD and RSPMSG, and again
							// by ApiClient.parseToEntity to pull the QUES_HEAD rows.
							Document doc = DocumentHelper.parseText(new String(body));
							Map<String, Object> map = XmlResponseParser.parseMap(doc);
							if ("000000".equals(map.get("RSPCOD"))) {
								ListEntity list = ApiClient.parseToEntity(new String(body),
										new String[] { "QUES_HEAD" });
								for (Map<String, Object> row : list.getList()) {
									addHead(StringUtils.toString(row.get("QUES_HEAD")));
								}
							} else if ("099990".equals(map.get("RSPCOD"))) {
								checkLogin();
							} else {
								T.showCustomeLong(ProblemFeedbackSpecActivity.this, map.get("RSPMSG") + "");
							}
						} catch (Exception e) {
							// Any parse or list failure lands here, leaving the group with
							// whatever titles were already added before it.
							e.printStackTrace();
							T.showCustomeLong(ProblemFeedbackSpecActivity.this, "数据加载失败，请返回重试");
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
						T.showCustomeShort(ProblemFeedbackSpecActivity.this, "网络错误");
					}
				});
	}

	final void addHead(String head) {
		RadioButton rb = new RadioButton(this);
		rb.setLayoutParams(new RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		rb.setText(head);
		// The id is 100 plus the count read before the append, so the first title gets 100, the
		// second 101, and submit recovers the index as id - 100.
		rb.setId(100 + heads.size());
		heads.add(head);
		rg_pblm_fdbk_spec.addView(rb);
	}

	/** 提交问题 */
	final void submit() {
		int checked = rg_pblm_fdbk_spec.getCheckedRadioButtonId();
		// With nothing checked getCheckedRadioButtonId returns -1, which fails the lower test; the
		// upper test rejects ids outside the added buttons. Example: three titles give ids 100 to
		// 102, and checking 101 selects heads.get(1).
		if (checked < 100 || checked - 100 >= heads.size()) {
			Toast.makeText(this, "请选择问题", Toast.LENGTH_SHORT).show();
			return;
		}
		String quesTime = StringUtils.toString(tv_qstime.getText());
		String occuTime;
		try {
			// Reformats to yyyyMMddHHmmss; the displayed pattern has no seconds, so the sent value
			// always ends in 00.
			occuTime = new SimpleDateFormat("yyyyMMddHHmmss").format(
					new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(quesTime));
		} catch (Exception e) {
			// An empty or never-picked time makes parse throw, which is reported as a missing
			// time.
			Toast.makeText(this, "请选择问题发生时间", Toast.LENGTH_SHORT).show();
			return;
		}
		String quesCont = StringUtils.toString(et_problem_content.getText());
		if (StringUtils.isEmpty(quesCont)) {
			Toast.makeText(this, "请填写，问题描述的具体内容", Toast.LENGTH_SHORT).show();
			return;
		}
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("USRMP", PayConstants.userMobile);
		params.put("QUES_TYPE", ques);
		params.put("QUES_HEAD", heads.get(checked - 100));
		params.put("OCCU_TIME", occuTime);
		params.put("QUES_DESC", quesCont);
		HttpRequests.post(this, "https://api.example/RMobPay/InsUsrQue.xml", params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onStart() {
						// onStart and onFinish bracket the request, so pd is visible exactly while
						// it runs.
						super.onStart();
						pd.setMessage("正在提交...");
						pd.show();
					}

					@Override
					public void onFinish() {
						super.onFinish();
						// The dismiss is skipped once the activity is finishing, for example after
						// the user left during the request.
						if (!isFinishing()) {
							pd.dismiss();
						}
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] body) {
						try {
							// This reply is read with XmlResponseParser.toMap, the title query
							// with parseMap; each is only asked for RSPCOD and RSPMSG.
							Map<String, Object> map = XmlResponseParser.toMap(DocumentHelper.parseText(new String(body)));
							if ("000000".equals(map.get("RSPCOD"))) {
								new SweetAlertDialog(ProblemFeedbackSpecActivity.this, SweetAlertDialog.SUCCESS_TYPE)
										.setTitleText("提示")
										.setContentText("问题提交成功")
										.setConfirmText("确定")
										.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
											@Override
											public void onClick(SweetAlertDialog sDialog) {
												sDialog.dismissWithAnimation();
												// The screen closes only when the user confirms the
												// success dialog.
												finish();
											}
										})
										.show();
							} else if ("099990".equals(map.get("RSPCOD"))) {
								checkLogin();
							} else {
								T.showCustomeLong(ProblemFeedbackSpecActivity.this, map.get("RSPMSG") + "");
							}
						} catch (Exception e) {
							// A reply that cannot be parsed is only logged; the user sees no
							// message.
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
						T.showCustomeShort(ProblemFeedbackSpecActivity.this, "网络错误");
					}
				});
	}
}
