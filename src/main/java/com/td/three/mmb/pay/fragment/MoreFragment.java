/*
 * Builds the more tab and routes each tap on its rows to a screen or a dialog. onCreateView
 * inflates the layout and registers this fragment as the click listener for every id in ENTRIES,
 * and onClick then switches on the tapped view's id. Most rows just start an activity. The
 * card-reader row depends on PayConstants.terminalNo, which UserInfoCallback fills from the
 * server. The hotline and logout rows first ask for confirmation through dialogs whose buttons
 * hold this fragment via the listener classes.
 */
package com.td.three.mmb.pay.fragment;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.td.three.mmb.pay.config.PayConstants;
import com.td.three.mmb.pay.view.AuthenticationActivity;
import com.td.three.mmb.pay.view.CashbackVolumeActivity;
import com.td.three.mmb.pay.view.HelpActivity;
import com.td.three.mmb.pay.view.PwdVerifyActivity;
import com.td.three.mmb.pay.view.ReviseLoginPwdActivity;
import com.td.three.mmb.pay.view.RevisePayPwdActivity;
import com.td.three.mmb.pay.view.UserInfoActivity;
import com.td.three.mmb.pay.view.VersionInfoActivity;
import com.td.three.mmb.pay.view.MposRemoveBinding;
import com.td.three.mmb.pay.view.activity.SafeSettingActivity;
import com.td.three.mmb.pay.view.activity.StoreInfoActivity;
import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;
import com.xyf.app.ts.pay.R;

/**
 * The more tab: the settings and information screens, the card reader, the service hotline and
 * log out.
 */
public class MoreFragment extends BaseFragment implements View.OnClickListener {
	/**
	 * Every id here must exist in fragment_more, or findViewById returns null and setting the
	 * listener throws. An id added here also needs a matching case in onClick, otherwise its tap
	 * falls to the default branch and does nothing.
	 */
	private static final int[] ENTRIES = { R.id.more_user_info, R.id.more_authentication, R.id.more_store_info, R.id.more_safe_setting,
			R.id.more_revise_login_pwd, R.id.more_revise_pay_pwd, R.id.more_find_pay_pwd, R.id.more_device,
			R.id.more_cashback, R.id.more_help, R.id.more_version, R.id.more_hotline, R.id.btn_more_logout };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_more, container, false);
		for (int id : ENTRIES) {
			rootView.findViewById(id).setOnClickListener(this);
		}
		return rootView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.more_user_info:
			startActivity(new Intent(getActivity(), UserInfoActivity.class));
			break;
		case R.id.more_authentication:
			startActivity(new Intent(getActivity(), AuthenticationActivity.class));
			break;
		case R.id.more_store_info:
			startActivity(new Intent(getActivity(), StoreInfoActivity.class));
			break;
		case R.id.more_safe_setting:
			startActivity(new Intent(getActivity(), SafeSettingActivity.class));
			break;
		case R.id.more_revise_login_pwd:
			startActivity(new Intent(getActivity(), ReviseLoginPwdActivity.class));
			break;
		case R.id.more_revise_pay_pwd:
			startActivity(new Intent(getActivity(), RevisePayPwdActivity.class));
			break;
		case R.id.more_find_pay_pwd:
			startActivity(new Intent(getActivity(), PwdVerifyActivity.class).putExtra("verifyType", 2));
			break;
		case R.id.more_device:
			// TextUtils.isEmpty is true for both null and an empty string, so a user whose info
			// has not loaded yet is treated as having no reader bound and is offered binding
			// instead of unbinding.
			if (TextUtils.isEmpty(PayConstants.terminalNo)) {
				new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE).setTitleText("提示")
						.setContentText("您尚未绑定终端设备，请绑定刷卡器").setConfirmText("立即绑定")
						.setConfirmClickListener(new MoreBluetoothBindClickListener(this)).setCancelText("知道了").show();
			} else {
				startActivity(new Intent(getActivity(), MposRemoveBinding.class));
			}
			break;
		case R.id.more_cashback:
			startActivity(new Intent(getActivity(), CashbackVolumeActivity.class));
			break;
		case R.id.more_help:
			startActivity(new Intent(getActivity(), HelpActivity.class).putExtra("content", 2));
			break;
		case R.id.more_version:
			startActivity(new Intent(getActivity(), VersionInfoActivity.class));
			break;
		case R.id.more_hotline:
			// The number shown is read from the same string resource that dialServiceHotline uses,
			// so the prompt and the dialled number never disagree.
			new AlertDialog.Builder(getActivity()).setMessage("拨打客服热线 " + getString(R.string.service_hotline) + "?")
					.setPositiveButton("拨打", new LogoutConfirmClickListener(this))
					.setNegativeButton("取消", new CancelClickListener(this)).show();
			break;
		case R.id.btn_more_logout:
			new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE).setTitleText("确定要退出登录吗?")
					.setCancelText("取消").setConfirmText("退出").setConfirmClickListener(new LogoutClickListener(this)).show();
			break;
		default:
			break;
		}
	}

	/**
	 * Package-private so the dialog listeners in this package can reach it. ACTION_DIAL opens the
	 * dialer with the number filled in and leaves placing the call to the user, so no call
	 * permission is needed.
	 */
	void dialServiceHotline() {
		startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + getString(R.string.service_hotline))));
	}
}
