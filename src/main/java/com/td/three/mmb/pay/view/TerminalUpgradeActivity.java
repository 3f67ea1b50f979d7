/*
 * On open, checkVersion asks which program version the bound terminal runs and which is current,
 * enabling the upgrade button only when they differ. It stores terNo and newVersion from the
 * reply, and upgrade sends exactly these values, so upgrade depends on a successful check first,
 * which the disabled button enforces. Both requests use HttpRequests.ReqCallBack, which gets a
 * Message carrying a result map and a return code in its data.
 */
package com.td.three.mmb.pay.view;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.td.three.mmb.pay.beans.URLs;
import com.td.three.mmb.pay.net.AppContext;
import com.td.three.mmb.pay.net.HttpRequests;
import com.td.three.mmb.pay.utils.StringUtils;
import com.td.three.mmb.pay.view.common.CommonTitleBar;
import com.xyf.app.ts.pay.R;

import java.util.HashMap;

/**
 * 终端升级: the bound terminal's program version against the platform's current one
 * (updateTermVersion); upgrading records the current version for the terminal
 * (updateTermVersion2) and clears the UPDATE_TAG that made the home page ask for it.
 */
public class TerminalUpgradeActivity extends BaseActivity {
	private TextView terminalText;
	private TextView versionText;
	private Button upgradeButton;
	private String terNo;
	private String newVersion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.terminal_upgrade);
		((CommonTitleBar) findViewById(R.id.titlebar_terminal_upgrade)).setActName("终端升级").setCanClickDestory(this, true);
		terminalText = (TextView) findViewById(R.id.tv_terminal_upgrade_terno);
		versionText = (TextView) findViewById(R.id.tv_terminal_upgrade_version);
		upgradeButton = (Button) findViewById(R.id.btn_terminal_upgrade);
		// Disabled until a successful check reply, so upgrade cannot run with terNo and newVersion
		// still unset.
		upgradeButton.setEnabled(false);
		upgradeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				upgrade();
			}
		});
		checkVersion();
	}

	private void checkVersion() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		// The mobile number is taken from the username stored in shared preferences.
		params.put("USRMP", AppContext.sharedPref.getSharePrefString("username"));
		showLoadingDialog("正在检查终端版本...");
		HttpRequests.post(this, URLs.TERMINAL_VERSION_CHECK, params, new HttpRequests.ReqCallBack() {
			@SuppressWarnings("unchecked")
			@Override
			public void onSuccess(Message message) {
				dismissLoadingDialog();
				HashMap<String, Object> result = (HashMap<String, Object>) message.getData()
						.getSerializable(HttpRequests.RETURN_DETAIL);
				// Success is decided by RETURN_CODE equal to HttpRequests.FINISH, not by RSPCOD in
				// the map.
				if (HttpRequests.FINISH.equals(message.getData().getString(HttpRequests.RETURN_CODE))) {
					terNo = StringUtils.toString(result.get("TER_NO"));
					newVersion = StringUtils.toString(result.get("NEW_VERSION"));
					String version = StringUtils.toString(result.get("TERM_VERSION"));
					terminalText.setText("终端号:" + terNo);
					versionText.setText("当前版本:" + version + "  最新版本:" + newVersion);
					// A terminal already on the newest version leaves the button disabled.
					upgradeButton.setEnabled(!newVersion.equals(version));
				} else if ("099990".equals(message.obj)) {
					checkLogin();
				} else {
					// Check failures pass true to showMessage while upgrade failures pass false.
					showMessage(result.get("RSPMSG"), true);
				}
			}

			@Override
			public void onError(Message message) {
				dismissLoadingDialog();
				showMessage(message.obj, true);
			}
		});
	}

	final void upgrade() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("USRMP", AppContext.sharedPref.getSharePrefString("username"));
		params.put("TER_NO", terNo);
		params.put("TERM_VERSION", newVersion);
		showLoadingDialog("正在升级终端...");
		HttpRequests.post(this, URLs.TERMINAL_SOFTWARE_UPDATE_STATUS, params, new HttpRequests.ReqCallBack() {
			@SuppressWarnings("unchecked")
			@Override
			public void onSuccess(Message message) {
				dismissLoadingDialog();
				HashMap<String, Object> result = (HashMap<String, Object>) message.getData()
						.getSerializable(HttpRequests.RETURN_DETAIL);
				if (HttpRequests.FINISH.equals(message.getData().getString(HttpRequests.RETURN_CODE))) {
					// Written only after FINISH, so a failed upgrade leaves the flag as it was.
					AppContext.sharedPref.putSharePrefString("UPDATE_TAG", "0");
					showMessage("终端升级成功", true);
				} else {
					showMessage(result.get("RSPMSG"), false);
				}
			}

			@Override
			public void onError(Message message) {
				dismissLoadingDialog();
				showMessage(message.obj, false);
			}
		});
	}
}
