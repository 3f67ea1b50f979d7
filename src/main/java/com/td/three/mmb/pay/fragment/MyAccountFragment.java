/*
 * Shows the account tab and keeps its figures current by posting the user's phone number (USRMP)
 * to the account-info service. The name and phone are first filled from the shared preferences in
 * onCreateView. Each onResume posts a request handled by AccountInfoLoadResponseHandler. A tap on
 * the withdraw button posts the same request with AccountInfoResponseHandler instead, so the two
 * replies are handled apart. The records and bank-card rows open their screens directly.
 */
package com.td.three.mmb.pay.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.td.three.mmb.pay.bank.BankInfoSearchActivity;
import com.td.three.mmb.pay.net.AppContext;
import com.td.three.mmb.pay.net.HttpRequests;
import com.td.three.mmb.pay.view.DealRecordActivity;
import com.xyf.app.ts.pay.R;

import java.util.HashMap;

/**
 * The account tab: the account holder, the way to withdraw the balance, the transaction records
 * and the settlement card.
 */
public class MyAccountFragment extends BaseFragment implements View.OnClickListener {
	private static final String USER_INFO_URL = "https://pay.example/RMobPay/800003.xml";

	Context context;
	TextView accountNameView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Kept for onResume and onClick; the fragment lifecycle runs onCreateView before onResume,
		// so context is set before the first request goes out.
		context = getActivity();
		View rootView = inflater.inflate(R.layout.fragment_my_account, container, false);
		accountNameView = (TextView) rootView.findViewById(R.id.tv_account_name);
		accountNameView.setText(AppContext.sharedPref.getSharePrefString("custname"));
		((TextView) rootView.findViewById(R.id.tv_account_phone)).setText(AppContext.sharedPref.getSharePrefString("username"));
		rootView.findViewById(R.id.btn_account_withdraw).setOnClickListener(this);
		rootView.findViewById(R.id.tv_account_records).setOnClickListener(this);
		rootView.findViewById(R.id.tv_account_bank_card).setOnClickListener(this);
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		HttpRequests.post(context, USER_INFO_URL, userParams(), new AccountInfoLoadResponseHandler(this));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_account_records:
			startActivity(new Intent(context, DealRecordActivity.class));
			break;
		case R.id.tv_account_bank_card:
			startActivity(new Intent(context, BankInfoSearchActivity.class)
					.putExtra("REALNAME", AppContext.sharedPref.getSharePrefString("custname")));
			break;
		// Only the withdraw button reaches this branch, as it is the one other view given this
		// listener.
		default:
			HttpRequests.post(context, USER_INFO_URL, userParams(), new AccountInfoResponseHandler(this));
			break;
		}
	}

	private static HashMap<String, Object> userParams() {
		// Built anew on each call, so a changed username in the preferences is picked up by the
		// next request.
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("USRMP", AppContext.sharedPref.getSharePrefString("username"));
		return map;
	}
}
