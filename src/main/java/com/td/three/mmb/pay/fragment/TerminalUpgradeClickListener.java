/*
 * Dialog button listener tied to a LoginStatusStartHandler; it dismisses the dialog with
 * animation, then opens TerminalUpgradeActivity through the handler's fragment.
 */
package com.td.three.mmb.pay.fragment;

import android.content.Intent;

import com.td.three.mmb.pay.view.TerminalUpgradeActivity;
import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

/**
 * 终端升级 SweetAlert 点击监听器。
 */
class TerminalUpgradeClickListener implements SweetAlertDialog.OnSweetClickListener {
    final LoginStatusStartHandler parentHolder;

    TerminalUpgradeClickListener(LoginStatusStartHandler parentHolder) {
        this.parentHolder = parentHolder;
    }

    @Override
    public void onClick(SweetAlertDialog sweetAlertDialog) {
        sweetAlertDialog.dismissWithAnimation();
        // 启动终端升级Activity
        Intent toAppUpdate = new Intent(parentHolder.fragment.getActivity(), TerminalUpgradeActivity.class);
        // The intent's context is getActivity(), so the fragment behind parentHolder must be
        // attached when the button is tapped.
        parentHolder.fragment.startActivity(toAppUpdate);
    }
}
