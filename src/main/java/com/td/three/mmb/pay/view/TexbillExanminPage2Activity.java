/*
 * Second step of the material submission. It shows the card number, holder and ID number handed
 * over from the first step, takes a card-front photo through CameraActivity and submits. The photo
 * comes back in onActivityResult, which shows it on the button and keeps it as a string in
 * cardFront; submit is reachable only once cardFront is set. It sends the photo together with the
 * page-1 extras read straight from the intent, and the reply is shown on ShowMsgActivity.
 */
package com.td.three.mmb.pay.view;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalbelia.idcard.camera.CameraActivity;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.td.three.mmb.pay.beans.URLs;
import com.td.three.mmb.pay.config.PayConstants;
import com.td.three.mmb.pay.net.HttpRequests;
import com.td.three.mmb.pay.net.XmlResponseParser;
import com.td.three.mmb.pay.utils.BitmapUtil;
import com.td.three.mmb.pay.utils.StringUtils;
import com.td.three.mmb.pay.view.common.CommonTitleBar;
import com.td.three.mmb.pay.view.common.T;
import com.xyf.app.ts.pay.R;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.dom4j.DocumentHelper;

/**
 * 调单材料 第2步: a photo of the card's front, then the whole material (from page 1: card number,
 * cardholder's name and ID number, ID card photos) is submitted.
 */
public class TexbillExanminPage2Activity extends BaseActivity implements View.OnClickListener {
	/**
	 * Request code matched in onActivityResult; results for any other code are ignored.
	 */
	private final int ADD_CARD_FRONT = 103;// 拍摄银行卡正面
	private ImageView btnCardFront;
	/**
	 * Null until a photo comes back; the submit button refuses to send while it is empty.
	 */
	private String cardFront = null;// 银行卡正面照片

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_texbill_exanmin_page2);
		CommonTitleBar titleBar = (CommonTitleBar) findViewById(R.id.titlebar_texbill_exanmin_page2);
		titleBar.setActName("调单审核提交").setCanClickDestory(this, true);
		((TextView) findViewById(R.id.tv_texbill_page2_card_no)).setText("卡号：" + getIntent().getStringExtra("cardNo"));
		((TextView) findViewById(R.id.tv_texbill_page2_user)).setText("持卡人：" + getIntent().getStringExtra("userName")
				+ "  " + getIntent().getStringExtra("idCardNo"));
		btnCardFront = (ImageView) findViewById(R.id.btn_texbill_card_front);
		btnCardFront.setOnClickListener(this);
		((Button) findViewById(R.id.btn_texbill_exm_submit)).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_texbill_card_front:
			Intent intent = new Intent(this, CameraActivity.class);
			// These extras are read by CameraActivity; this screen uses only the file path it
			// returns.
			intent.putExtra("ocrType", 3);
			intent.putExtra("UnRealNameAth", "1");
			startActivityForResult(intent, ADD_CARD_FRONT);
			break;
		case R.id.btn_texbill_exm_submit:
			if (StringUtils.isEmpty(cardFront)) {
				T.showInCenterShort(this, "银行卡正面照片不能为空");
				return;
			}
			submit();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled captures, other request codes and a null intent all leave the previous photo
		// in place.
		if (requestCode == ADD_CARD_FRONT && resultCode == RESULT_OK && data != null) {
			String filename = data.getStringExtra("fullPagePath");
			// The path comes from fullPagePath, falling back to fullPagePath1 when that is empty;
			// with neither, nothing changes.
			if (StringUtils.isEmpty(filename)) {
				filename = data.getStringExtra("fullPagePath1");
			}
			if (!StringUtils.isEmpty(filename)) {
				btnCardFront.setBackground(new BitmapDrawable(getResources(), BitmapFactory.decodeFile(filename)));
				// The file is decoded a second time, separately from the displayed bitmap, and
				// turned into the upload string with 80 as the second argument.
				cardFront = BitmapUtil.Bitmap2String(BitmapFactory.decodeFile(filename), 80);
			}
		}
	}

	private void submit() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("USRMP", PayConstants.userMobile);
		// All fields except CARD_FRONT are read from the intent at send time, so the first step
		// must have put them under exactly these keys; ID_BACK comes from the idSide extra.
		params.put("CARDNO", getIntent().getStringExtra("cardNo"));
		params.put("CARDHOLDER_NAME", getIntent().getStringExtra("userName"));
		params.put("CARDHOLDER_IDNO", getIntent().getStringExtra("idCardNo"));
		params.put("ID_FRONT", getIntent().getStringExtra("idFront"));
		params.put("ID_BACK", getIntent().getStringExtra("idSide"));
		params.put("CARD_FRONT", cardFront);
		HttpRequests.post(this, URLs.SUBMITEXCHANGBILLINFO, params, new AsyncHttpResponseHandler() {
			@Override
			public void onStart() {
				super.onStart();
				// The loading dialog is bracketed by onStart and onFinish, so it is dismissed on
				// success and on failure alike.
				showLoadingDialog("正在提交...");
			}

			@Override
			public void onFinish() {
				super.onFinish();
				dismissLoadingDialog();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					Map<String, Object> map = XmlResponseParser.parse(DocumentHelper.parseText(new String(responseBody)));
					// Code 099990 goes to checkLogin without opening the result screen.
					if ("099990".equals(map.get("RSPCOD"))) {
						checkLogin();
						return;
					}
					// Every other code, success or not, opens ShowMsgActivity with RSPCOD and
					// RSPMSG; only 000000 also closes this page, so after a failure, going back
					// returns here with the photo kept for another try.
					Intent intent = new Intent(TexbillExanminPage2Activity.this, ShowMsgActivity.class);
					intent.putExtra("code", StringUtils.toString(map.get("RSPCOD")));
					intent.putExtra("msg", StringUtils.toString(map.get("RSPMSG")));
					startActivity(intent);
					if ("000000".equals(map.get("RSPCOD"))) {
						finish();
					}
				} catch (Exception e) {
					// An unparseable reply is only logged; no result screen opens.
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				T.showCustomeShort(TexbillExanminPage2Activity.this, "网络错误");
			}
		});
	}
}
