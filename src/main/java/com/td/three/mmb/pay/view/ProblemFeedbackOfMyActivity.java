/*
 * Shows the current user's submitted questions and opens a detail page for the one tapped.
 * onCreate sets the layout and calls initView. initView configures the title bar, a button that
 * closes the page, the list and the shared progress dialog, then loads with ACTION_REFRESH.
 * initData posts the user's mobile number, parses the reply into a header map and a list of
 * question records, and updates adaValues. Both QuestionRecordAdapter and the click handler read
 * adaValues. Each dialog call in the callbacks is guarded by isFinishing, so callbacks that arrive
 * after the page closes leave the dialog alone.
 */
package com.td.three.mmb.pay.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.td.three.mmb.pay.adapter.QuestionRecordAdapter;
import com.td.three.mmb.pay.beans.ListEntity;
import com.td.three.mmb.pay.config.PayConstants;
import com.td.three.mmb.pay.net.ApiClient;
import com.td.three.mmb.pay.net.HttpRequests;
import com.td.three.mmb.pay.net.XmlResponseParser;
import com.td.three.mmb.pay.view.common.CommonTitleBar;
import com.td.three.mmb.pay.view.common.CustomListView;
import com.td.three.mmb.pay.view.common.T;
import com.xyf.app.ts.pay.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;

/**
 * 问题反馈
 * */
public class ProblemFeedbackOfMyActivity extends BaseActivity {

	QuestionRecordAdapter adapter;
	private Button btn_ques_fdbk;

	Context ctx;
	ProgressDialog pd;
	/**
	 * Replaced with a fresh map on every initData call.
	 */
	private HashMap<String, Object> params = null;
	CustomListView listview;
	ArrayList<Map<String, Object>> adaValues = new ArrayList<Map<String, Object>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_problem_feedback_of_my);
		ctx = ProblemFeedbackOfMyActivity.this;
		initView();
	}

	private void initView() {

		CommonTitleBar barQuesOfMyActTitle = (CommonTitleBar) findViewById(R.id.titlebar_problm_fb_ofmy);
		barQuesOfMyActTitle.setActName("我的问题");
		barQuesOfMyActTitle.setCanClickDestory(this, true);

		btn_ques_fdbk = (Button) findViewById(R.id.btn_ques_fdbk);
		btn_ques_fdbk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Refresh and load-more are disabled, so initData from initView is the only load path
		// shown.
		listview = (CustomListView) findViewById(R.id.listview_problem_ofmy_records);
		listview.setCanLoadMore(false);
		listview.hideFooterView();
		listview.setCanRefresh(false);
		listview.setOnItemClickListener(onItemClick);

		pd = new ProgressDialog(this);

		// This passes 1 even though ACTION_REFRESH is declared below, because a final int field
		// with a constant initializer is inlined at compile time.
		initData(ACTION_REFRESH);
	}

	/**
	 * Only ACTION_REFRESH changes what initData does: it empties adaValues before new records are
	 * appended. Any other value simply appends.
	 */
	private final int ACTION_REFRESH = 1;
	private final int ACTION_LOADMORE = 2;

	private void initData(final int actionType) {
		/* 构造post参数 */
		params = new HashMap<String, Object>();
		params.put("USRMP", PayConstants.userMobile);
		String url = "https://pay-server.example/RMobPay/qryUsrQues.xml";
		HttpRequests.post(this, url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				if (arg2 != null) {
					Document doc;
					try {
						doc = DocumentHelper.parseText(new String(arg2));
						Map<String, Object> map = XmlResponseParser
								.parseMap(doc);
						// Each record keeps five fields, and goDetail later reads the same keys
						// from adaValues.
						ListEntity unreadDatas = ApiClient
								.parseToEntity(new String(arg2),
										new String[] { "QUES_ID", "QUES_TYPE",
												"QUES_HEAD", "SUB_TIME",
												"STATUS" });

						if ("000000".equals(map.get("RSPCOD"))) {

							if (adapter == null) {
								adapter = new QuestionRecordAdapter(ctx,
										adaValues);
								listview.setAdapter(adapter);
							}

							if (actionType == ACTION_REFRESH) {
								if (adaValues.size() > 0) {
									// removeAll with the list itself empties it, so after a
									// refresh the list holds exactly the latest response's
									// records.
									adaValues.removeAll(adaValues);
								}
							}

							adaValues.addAll(unreadDatas.getList());
							adapter.setRecords(adaValues);
							adapter.notifyDataSetChanged();

						} else if ("099990".equals(map.get("RSPCOD"))) {
							checkLogin();
						} else {
							// "09999" is a distinct five-digit code. With no adapter yet, it binds
							// one and fills it with whatever records were parsed; with an existing
							// adapter, it empties the list. Both paths toast RSPMSG.
							if(map.get("RSPCOD").equals("09999")){
								if (adapter == null) {

									adapter = new QuestionRecordAdapter(ctx,
											adaValues);
									listview.setAdapter(adapter);
									adaValues.addAll(unreadDatas.getList());
									adapter.setRecords(adaValues);
									adapter.notifyDataSetChanged();
									T.showCustomeShort(ctx, map.get("RSPMSG")+"");
								} else {
									adaValues.removeAll(adaValues);
									adapter.notifyDataSetChanged();
									T.showCustomeShort(ctx, map.get("RSPMSG")+"");
								}
							}else{
								T.showCustomeLong(ctx, map.get("RSPMSG")
										+ "");
							}
						}

					} catch (Exception e) {
						e.printStackTrace();
						// On a parse exception the dialog is closed here and the user is told the
						// data could not be read. onFinish then dismisses again.
						if(!ProblemFeedbackOfMyActivity.this.isFinishing()){
							if(pd != null){
								pd.dismiss();
							}
						}
						T.showCustomeLong(ctx, "数据解析异常，请返回重试");
					}
				}
			}

			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2,
					Throwable arg3) {

				// Shows the network error toast after closing the dialog; onFinish runs after this
				// as well.
				if (!ProblemFeedbackOfMyActivity.this.isFinishing()) {
					if (pd != null) {
						pd.dismiss();
					}
				}

				T.showCustomeShort(ctx,
						"网络错误");
			}

			@Override
			public void onFinish() {
				super.onFinish();
				if (!ProblemFeedbackOfMyActivity.this.isFinishing()) {
					if (pd != null) {
						pd.dismiss();
					}
				}
			}

			@Override
			public void onStart() {
				super.onStart();
				// The message is set on every start because the same dialog instance serves every
				// request.
				if (!ProblemFeedbackOfMyActivity.this.isFinishing()) {
					if (pd != null) {
						final ProgressDialog dialog = pd;
						dialog.setMessage("正在加载...");
						dialog.setCanceledOnTouchOutside(false);
						dialog.show();
					}
				}
			}
		});
	}

	AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				final int position, long id) {
			if (position >= 0) {
				// The position is shifted by one before indexing adaValues, so list position 1
				// opens entry 0.
				goDetail(position - 1);
			}
		}
	};

	final void goDetail(int position) {

		// QUES_ID and QUES_TYPE go through toString, so any value type works for them. The other
		// three are cast and must already be strings. All five are forwarded as lowercase extras
		// to ProblemFeedbackOfMyDetailActivity.
		String ques_id = adaValues.get(position).get("QUES_ID").toString();
		String ques_type = adaValues.get(position).get("QUES_TYPE").toString();
		String ques_head = (String) adaValues.get(position).get("QUES_HEAD");
		String sub_time = (String) adaValues.get(position).get("SUB_TIME");
		String status = (String) adaValues.get(position).get("STATUS");

		Intent intent = new Intent();
		intent.putExtra("ques_id", ques_id);
		intent.putExtra("ques_type", ques_type);
		intent.putExtra("ques_head", ques_head);
		intent.putExtra("sub_time", sub_time);
		intent.putExtra("status", status);
		intent.setClass(ProblemFeedbackOfMyActivity.this,
				ProblemFeedbackOfMyDetailActivity.class);
		startActivity(intent);

	}
}
