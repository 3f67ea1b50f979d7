/*
 * Dismiss-only button listener for dialogs from MainFragment.CashFragmentClickListener; it keeps
 * the stored outerHolder, but onClick touches nothing beyond the dialog itself.
 */
package com.td.three.mmb.pay.fragment;

import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

/** 仅关闭对话框。 */
class DismissOnlyClickListener implements SweetAlertDialog.OnSweetClickListener {
    final MainFragment.CashFragmentClickListener outerHolder;

    DismissOnlyClickListener(MainFragment.CashFragmentClickListener outerHolder) {
        this.outerHolder = outerHolder;
    }

    @Override
    public void onClick(SweetAlertDialog sweetAlertDialog) {
        sweetAlertDialog.dismissWithAnimation();
    }
}
