/*
 * Lists the question types a user can give feedback on and routes either to the user's own
 * questions or to a per-type page. onCreate wires the back and "my questions" controls and turns
 * off refresh and load-more on the list. It then creates the shared progress dialog and calls
 * qryQuesInfo at once. That request's handler shows pd on start, fills adaValues through a lazily
 * created QuestionAdapter on success, and dismisses pd on finish. Item clicks index into the same
 * adaValues list, so its order must match the rows shown.
 */
package com.td.three.mmb.pay.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.td.three.mmb.pay.adapter.QuestionAdapter;
import com.td.three.mmb.pay.beans.ListEntity;
import com.td.three.mmb.pay.config.PayConstants;
import com.td.three.mmb.pay.net.ApiClient;
import com.td.three.mmb.pay.net.HttpRequests;
import com.td.three.mmb.pay.net.XmlResponseParser;
import com.td.three.mmb.pay.utils.StringUtils;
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
 * 问题反馈--问题列表类型
 */
public class ProblemFeedbackActivity extends BaseActivity implements
		View.OnClickListener {

	private LinearLayout ll_problem_back;
	private TextView tv_myproblem;

	Context ctx;
	ProgressDialog pd;
	private HashMap<String, Object> params = null;
	QuestionAdapter adapter;
	CustomListView listview;
	/**
	 * Backing list shared with the adapter. Successful responses are appended to it, never
	 * replaced, so each call to qryQuesInfo adds rows to what is already shown.
	 */
	ArrayList<Map<String, Object>> adaValues = new ArrayList<Map<String, Object>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_problem_feedback);
		ctx = ProblemFeedbackActivity.this;

		ll_problem_back = (LinearLayout) findViewById(R.id.ll_problem_back);
		ll_problem_back.setOnClickListener(this);

		tv_myproblem = (TextView) findViewById(R.id.tv_myproblem);
		tv_myproblem.setOnClickListener(this);

		listview = (CustomListView) findViewById(R.id.listview_problem_type_records);
		listview.setCanLoadMore(false);
		listview.hideFooterView();
		listview.setCanRefresh(false);
		listview.setOnItemClickListener(onItemClick);

		// Created once and reused by every request callback; onStart sets its message and shows it
		// each time.
		pd = new ProgressDialog(this);

		qryQuesInfo();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_problem_back:
			finish();
			break;
		case R.id.tv_myproblem:
			Intent intent = new Intent(ProblemFeedbackActivity.this,
					ProblemFeedbackOfMyActivity.class);
			startActivity(intent);
			break;

		default:
			break;
		}

	}

	// 查询可以提交的问题
	private void qryQuesInfo() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		// The mobile number is read when the request is built and sent as USRMP.
		params.put("USRMP", PayConstants.userMobile);

		String url = "https://pay-server.example/RMobPay/qryQuesInf.xml";
		HttpRequests.post(ProblemFeedbackActivity.this, url, params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
						if (arg2 != null) {
							Document doc;
							try {
								// The body is parsed twice: once into a DOM for the header map
								// that carries RSPCOD and RSPMSG, and once by
								// ApiClient.parseToEntity, which is asked for the QUES field of
								// each record.
								doc = DocumentHelper
										.parseText(new String(arg2));
								Map<String, Object> map = XmlResponseParser
										.parseMap(doc);
								ListEntity unreadDatas = ApiClient
										.parseToEntity(new String(arg2),
												new String[] { "QUES" });

								if ("000000".equals(map.get("RSPCOD"))) {

									// The adapter is created on the first success only and bound
									// to adaValues, so later responses just append and notify.
									if (adapter == null) {
										adapter = new QuestionAdapter(ctx,
												adaValues);
										listview.setAdapter(adapter);
									}
									adaValues.addAll(unreadDatas.getList());
									adapter.setRecords(adaValues);
									adapter.notifyDataSetChanged();
								}
								else if ("099990".equals(map.get("RSPCOD"))) {
									checkLogin();
								} else {
									// Any other code shows RSPMSG. Concatenating with an empty
									// string turns a missing message into the text "null" rather
									// than throwing.
									T.showCustomeLong(
											ProblemFeedbackActivity.this, map
													.get("RSPMSG")
													+ "");
								}

							} catch (Exception e) {
								// Parse failures are only printed; pd still closes because
								// onFinish runs afterwards.
								e.printStackTrace();
							}
						}
					}

					@Override
					public void onFailure(int arg0, Header[] arg1, byte[] arg2,
							Throwable arg3) {

						// onFinish dismisses pd as well, so this only closes it before the network
						// error toast appears.
						if (pd.isShowing()) {
							pd.dismiss();
						}
						T.showCustomeShort(
								ProblemFeedbackActivity.this, "网络错误");

					}

					@Override
					public void onFinish() {
						super.onFinish();
						pd.dismiss();
					}

					@Override
					public void onStart() {
						super.onStart();
						final ProgressDialog dialog = pd;
						dialog.setMessage("正在加载...");
						dialog.setCanceledOnTouchOutside(false);
						dialog.show();
					}
				});

	}

	// 问题反馈列表点击事件
	AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				final int position, long id) {
			if (position >= 0) {
				// Positions are shifted by one before indexing adaValues, so list position 1 reads
				// entry 0.
				goDetail(position - 1);
			}
		}
	};

	final void goDetail(int position) {

		// The QUES value of the chosen entry is passed as the "ques" extra to
		// ProblemFeedbackSpecActivity. When StringUtils.isEmpty reports it empty, no page opens
		// and a short toast is shown instead.
		String ques = adaValues.get(position).get("QUES").toString();

		if (!StringUtils.isEmpty(ques)) {
			
			Intent intent = new Intent();
			intent.putExtra("ques", ques);
			
			intent.setClass(ProblemFeedbackActivity.this,
					ProblemFeedbackSpecActivity.class);
			startActivity(intent);
		} else {
			T.showCustomeShort(ctx, "卡号不能为空");
		}
	}
}
