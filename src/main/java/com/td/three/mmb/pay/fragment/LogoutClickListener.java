/*
 * Confirm-button listener for MoreFragment's logout dialog; it clears the stored login state,
 * opens LoginActivity and finishes the current activity.
 */
package com.td.three.mmb.pay.fragment;

import android.content.Intent;

import com.td.three.mmb.pay.net.AppContext;
import com.td.three.mmb.pay.view.LoginActivity;
import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

class LogoutClickListener implements SweetAlertDialog.OnSweetClickListener {
    final MoreFragment fragment;

    LogoutClickListener(MoreFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(SweetAlertDialog sweetAlertDialog) {
        // Uses plain dismiss(), not the animated variant, before the host activity is finished
        // below.
        sweetAlertDialog.dismiss();

        // 清除手势密码与免登录令牌
        AppContext.sharedPref.putSharePrefString("LOCK_KEY", "");
        AppContext.sharedPref.putSharePrefBoolean("GUSTUREON", false);
        AppContext.sharedPref.putSharePrefString("FREE_LOGIN_TOKEN", null);

        // 清空 AppContext 中保存的会话信息
        ((AppContext) fragment.getActivity().getApplicationContext()).setUserId((String) null);
        ((AppContext) fragment.getActivity().getApplicationContext()).setPhoneNumber((String) null);
        ((AppContext) fragment.getActivity().getApplicationContext()).setToken((String) null);

        // LoginActivity is started before finish(), so the old screen leaves the back stack; the
        // fragment must be attached for getActivity() to work.
        Intent i = new Intent(fragment.getActivity(), LoginActivity.class);
        fragment.startActivity(i);
        fragment.getActivity().finish();
    }
}
