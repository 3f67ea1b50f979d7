/*
 * Implements the web handler hooks. It shows or hides a single MyDialog that is created on first
 * use, keeps a list of card types per bank code in the "data" preferences, and tears down a
 * WebView. BaseWebHandler's public methods forward here: showMessage reaches showDialog,
 * saveBankCard reaches storeBankCardType, dismiss reaches hideDialog, and destroyWebView reaches
 * onDestroyWebView.
 */
package com.client.web.handler;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebView;

import com.td.three.mmb.pay.view.common.MyDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BankCardHandler extends BaseWebHandler {

	/**
	 * Created on the first showDialog or ensureDialog call and reused after that, so it stays
	 * bound to the first Context passed in.
	 */
	private MyDialog dialog;

	@Override
	protected void onShowMessage(Context mContext, String message) {
		showDialog(mContext, message);
	}

	@Override
	protected void onSaveBankCard(Context mContext, JSONObject jso) {
		storeBankCardType(mContext, jso);
	}

	@Override
	protected void onDismiss() {
		hideDialog();
	}

	protected void hideDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	/**
	 * Cancelling the dialog finishes the Activity behind mContext, so mContext must be an
	 * Activity. The cancel listener and the outside-touch rule are set only while the dialog is
	 * hidden, and a null message keeps the previous text.
	 */
	protected void showDialog(Context mContext, String message) {
		ensureDialog(mContext);
		if (message != null) {
			dialog.setText(message);
		}
		if (!dialog.isShowing()) {
			dialog.setCanceledOnTouchOutside(false);
			dialog.setOnCancelListener(new DialogCancelListener(mContext));
			dialog.show();
		}
	}

	public void ensureDialog(Context mContext) {
		if (dialog == null) {
			dialog = new MyDialog(mContext);
		}
	}

	public void dismissDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	/**
	 * Updates or adds an entry in a JSON array kept as a string under "bank_codes". Every stored
	 * entry whose bank_code_in equals jso's gets jso's bank_card_type, because the loop does not
	 * stop at the first match; if none match, a new entry is appended. For example, stored
	 * [{"bank_code_in":"X","bank_card_type":"1"}] with jso X/2 becomes type "2", while jso Y/1
	 * adds a second entry. A JSONException, such as jso lacking either key, is only printed and
	 * nothing is written.
	 */
	public void storeBankCardType(Context mContext, JSONObject jso) {
		boolean isSaved = false;
		SharedPreferences pref = mContext.getSharedPreferences("data",
				Context.MODE_PRIVATE);
		String bank_codes_str = pref.getString("bank_codes", new JSONArray()
				.toString());
		JSONArray jsonArray;
		try {
			jsonArray = new JSONArray(bank_codes_str);
			if (jsonArray.length() > 0) {
				for (int i = 0; i < jsonArray.length(); i++) {
					if (((JSONObject) jsonArray.get(i)).getString("bank_code_in")
							.equals(jso.getString("bank_code_in"))) {
						JSONObject json = (JSONObject) jsonArray.get(i);
						json.put("bank_card_type",
								jso.getString("bank_card_type"));
						isSaved = true;
					}
				}
			}
			if (!isSaved) {
				JSONObject json = new JSONObject();
				json.put("bank_code_in", jso.getString("bank_code_in"));
				json.put("bank_card_type",
						jso.get("bank_card_type").toString());
				jsonArray.put(json);
			}

			SharedPreferences.Editor editor = pref.edit();
			editor.putString("bank_codes", jsonArray.toString());
			editor.commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroyWebView(Context mContext, WebView webView) {
		// Loading is stopped first and destroy() comes last, because the WebView must not be used
		// after destroy().
		webView.stopLoading();
		webView.clearAnimation();
		webView.clearSslPreferences();
		webView.clearCache(true);
		webView.clearHistory();
		webView.removeAllViews();
		webView.freeMemory();
		webView.destroyDrawingCache();
		webView.clearFocus();
		webView.destroy();
	}
}
