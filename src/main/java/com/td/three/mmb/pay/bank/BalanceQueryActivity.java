/*
 * Runs a card balance enquiry as soon as the screen is created. The Order passed in the launching
 * Intent's "data" extra is copied into a request map and posted to the 800116 endpoint, with a
 * BalanceQueryResponseHandler to take the reply. showBalance writes an amount with the 元 suffix
 * and the masked card number into the layout. onDestroy cancels pending requests made with this
 * activity's context.
 */
package com.td.three.mmb.pay.bank;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.EditText;

import com.td.three.mmb.pay.beans.Order;
import com.td.three.mmb.pay.beans.SwingpayParams;
import com.td.three.mmb.pay.net.AppContext;
import com.td.three.mmb.pay.net.HttpRequests;
import com.td.three.mmb.pay.utils.StringUtils;
import com.td.three.mmb.pay.view.BaseActivity;
import com.xyf.app.ts.pay.R;

import java.util.HashMap;

/**
 * 余额查询
 * 
 */
public class BalanceQueryActivity extends BaseActivity {

	Context context;
	private Order order;
	private HashMap<String, Object> requestParams = new HashMap<String, Object>();

	private String bankCardNo;
	private String accountName;
	private SwingpayParams swingpayParams;

	private String phoneNumber;
	private EditText amountEdit;
	private String idNumber;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The Order extra is a precondition: queryBalance reads from it without a null check.
		order = (Order) getIntent().getSerializableExtra("data");
		setContentView(R.layout.balance_query);
		// context must be set before queryBalance, because both the post and the cancellation in
		// onDestroy are keyed on it.
		context = this;

		queryBalance();
	}

	/**
	 * 查询余额
	 */
	private void queryBalance() {

		requestParams.put("USRMP", AppContext.sharedPref.getSharePrefString("username"));
		requestParams.put("TRMMODNO", order.getTrmmodno());
		requestParams.put("TRATYP", "06");
		requestParams.put("CRDNO", order.getCardNo());
		requestParams.put("PINBLK", order.getPINBLK()); 
		requestParams.put("TRACK", order.getTrack2());
		requestParams.put("CARD_RANDOM", order.getRandomNum());
		requestParams.put("MAC", "");
		requestParams.put("signData", "");
		requestParams.put("PERIOD", order.getPERIOD());
		requestParams.put("MEDIATYPE", order.getPAY_TYPE()); 
		requestParams.put("ENCBATCH", "");
		requestParams.put("DCData", order.getDCdata());
		requestParams.put("ICNumber", order.getICnumber()); 
		requestParams.put("TRACK2", order.getTrack2());
		// Track 3 becomes an empty string when the card has none; the other Order values are put
		// into the map as returned.
		requestParams.put("TRACK3", (order.getTrack3() == null) ? "" : order.getTrack3());
		HttpRequests.post(context, "https://pay-server.example/RMobPay/800116.xml", requestParams,
				new BalanceQueryResponseHandler(this));
	}

	/** The card's balance (yuan) from the 800116 reply. */
	final void showBalance(String balance) {
		((TextView) findViewById(R.id.tv_balance_query_amount)).setText(balance + "元");
		((TextView) findViewById(R.id.tv_balance_query_card_no)).setText(StringUtils.hideString(order.getCardNo(), 6, 4));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels requests started with this context, including the balance post if it is still
		// pending.
		HttpRequests.cancelRequests(context);
	}
}
