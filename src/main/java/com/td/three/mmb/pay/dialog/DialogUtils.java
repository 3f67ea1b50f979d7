package com.td.three.mmb.pay.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.tencent.mm.sdk.MMAppMgr;
import com.xyf.app.ts.pay.R;

/**
 * Simple dialogs for displaying alerts or showing menu options.
 */
public final class DialogUtils {

    /**
     * Every showAlert returns null without showing anything when the context is an Activity that
     * is finishing. Callers must check for null.
     */
    private DialogUtils() {
    }

    /**
     * Show an alert dialog with the given text.
     */
    public static AlertDialog showAlert(Context context, String message, String title) {
        if (context instanceof Activity && ((Activity) context).isFinishing()){
            return null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(R.drawable.ic_dialog_alert);
        builder.setTitle(title);
        builder.setMessage(message);
        // DismissClickListener calls cancel, so OK also runs any cancel listener set on the
        // dialog.
        builder.setPositiveButton(R.string.app_ok, new DismissClickListener());
        AlertDialog alert = builder.create();
        alert.show();
        return alert;
    }

    public static AlertDialog showAlert(Context context, int message, int title) {
        if(context instanceof Activity && (((Activity) context).isFinishing())) {
            return null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(R.drawable.ic_dialog_alert);
        builder.setTitle(title);
        builder.setMessage(message);
        // Behaves the same as the String overload; DismissClickListener2 also cancels the dialog.
        builder.setPositiveButton(R.string.app_ok,new DismissClickListener2());
        AlertDialog alert = builder.create();
        alert.show();
        return alert;
    }

    /**
     * Show an alert dialog with the given text. The OnClickListener will be
     * invoked when the user presses the OK button.
     */
    public static AlertDialog showAlert(Context context, int message, int title,final OnClickListener ok) {
        if (context instanceof Activity && (((Activity) context).isFinishing())){
            return null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(R.drawable.ic_dialog_alert);
        builder.setTitle(title);
        builder.setMessage(message);
        // With a null ok listener, the dialog still closes on click through AlertDialog's default
        // handling.
        builder.setPositiveButton(R.string.app_ok, ok);
        AlertDialog alert = builder.create();
        alert.show();
        return alert;
    }

    /**
     * Show an alert dialog with the given text. The OnClickListener will be
     * invoked when the user presses the OK button.
     */
    public static AlertDialog showAlert(Context context, String message, String title, final OnClickListener ok) {
        if (context instanceof Activity && (((Activity) context).isFinishing())){
            return null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(R.drawable.ic_dialog_alert);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.app_ok, ok);
        AlertDialog alert = builder.create();
        alert.show();
        return alert;
    }

    /**
     * Show an alert dialog with the given text. The OnClickListeners will be
     * invoked when the user presses the OK and CANCEL buttons.
     */
    public static AlertDialog showAlert(Context context, int message, int title, final OnClickListener ok, final OnClickListener cancel) {
        if (context instanceof Activity && (((Activity) context).isFinishing())){
            return null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(R.drawable.ic_dialog_alert);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.app_ok, ok);
        builder.setNegativeButton(R.string.app_cancel, cancel);
        AlertDialog alert = builder.create();
        alert.show();
        return alert;
    }

    /**
     * Show an alert dialog with the given text and button labels. The
     * OnClickListeners will be invoked when the user presses the buttons.
     */
    public static AlertDialog showAlert(Context context, int message, int title, int ok, int cancel, final OnClickListener confirm, final OnClickListener cancelClick) {
        if (context instanceof Activity && (((Activity) context).isFinishing())){
            return null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(R.drawable.ic_dialog_alert);
        builder.setTitle(title);
        builder.setMessage(message);
        // ok and cancel are string resource ids used as the button labels.
        builder.setPositiveButton(ok, confirm);
        builder.setNegativeButton(cancel, cancelClick);
        AlertDialog alert = builder.create();
        alert.show();
        return alert;
    }

    /**
     * Show an alert dialog with the given text. The OnClickListeners will be
     * invoked when the user presses the OK and CANCEL buttons.
     */
    public static AlertDialog showAlert(Context context, String message, String title, final OnClickListener ok, final OnClickListener cancel) {
        if (context instanceof Activity && (((Activity) context).isFinishing())){
            return null;

        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(R.drawable.ic_dialog_alert);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.app_ok, ok);
        builder.setNegativeButton(R.string.app_cancel, cancel);
        AlertDialog alert = builder.create();
        alert.show();
        return alert;
    }

    /**
     * Show an alert dialog with the given text and button labels. The
     * OnClickListeners will be invoked when the user presses the buttons.
     */
    public static AlertDialog showAlert(Context context, String message, String title, String ok, String cancel, final OnClickListener confirm, final OnClickListener cancelClick) {
        if (context instanceof Activity && (((Activity) context).isFinishing())){
            return null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(R.drawable.ic_dialog_alert);
        builder.setTitle(title);
        builder.setMessage(message);
        // ok and cancel are the button labels. confirm and cancelClick are their listeners.
        builder.setPositiveButton(ok, confirm);
        builder.setNegativeButton(cancel, cancelClick);
        AlertDialog alert = builder.create();
        alert.show();
        return alert;
    }

    /**
     * Show a dialog with a positive button that allows arbitrary views to be
     * inserted into the dialog.
     */
    public static AlertDialog showAlert(Context context, String tile, View view, final OnClickListener ok) {
        if (context instanceof Activity && (((Activity) context).isFinishing())){
            return null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // No icon is set for the view-based dialogs, unlike the message-only ones.
        builder.setTitle(tile);
        builder.setView(view);
        builder.setPositiveButton(R.string.app_ok, ok);
        AlertDialog alert = builder.create();
        alert.show();
        return alert;
    }

    /**
     * Show a dialog containing arbitrary views.
     */
    public static AlertDialog showAlert(Context context, String tile, View view, String ok, String cancel, final OnClickListener confirm, final OnClickListener cancelClick) {
        if (context instanceof Activity && (((Activity) context).isFinishing())){
            return null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(tile);
        builder.setView(view);
        builder.setPositiveButton(ok, confirm);
        builder.setNegativeButton(cancel, cancelClick);
        AlertDialog alert = builder.create();
        alert.show();
        return alert;
    }

    /**
     * Show a dialog containing arbitrary views.
     */
    public static AlertDialog showAlert(Context context, String tile, String decline, View view, final OnClickListener confirm) {
        if (context instanceof Activity && (((Activity) context).isFinishing())){
            return null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(tile);
        builder.setView(view);
        // decline is used as the label of the only button, and that button is the positive one.
        builder.setPositiveButton(decline, confirm);
        AlertDialog alert = builder.create();
        alert.show();
        return alert;
    }

    /**
     * Show a dialog containing arbitrary views. Clicking outside of which will
     * trigger the cancel function.
     */
    public static AlertDialog showAlert(Context context, String tile, String message, View view,
                                        final OnClickListener confirm, final OnClickListener cancel) {
        if (context instanceof Activity && (((Activity) context).isFinishing())){
            return null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(tile);
        builder.setMessage(message);
        builder.setView(view);
        builder.setPositiveButton(R.string.app_ok, confirm);
        builder.setNegativeButton(R.string.app_cancel, cancel);
        // Back or a touch outside also calls cancel, with which = 0 rather than the -2 sent by the
        // negative button.
        builder.setOnCancelListener(new ForwardCancelListener(cancel));
        AlertDialog alert = builder.create();
        alert.show();
        return alert;
    }

    /**
     * Show a dialog containing arbitrary views. Clicking outside of which will
     * trigger the cancel function.
     */
    public static AlertDialog showAlert(Context context, String tile, View view, final OnCancelListener cancel) {
        if (context instanceof Activity && (((Activity) context).isFinishing())){
            return null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(tile);
        builder.setView(view);
        // There are no buttons, so the dialog closes only by being cancelled.
        builder.setOnCancelListener(cancel);
        AlertDialog alert = builder.create();
        alert.show();
        return alert;
    }

    /**
     * Show a menu dialog with the given String array as options. Clicking on
     * one of the options will call back to the OnMenuItemClickListener.
     */
    public static Dialog showMenu(Context context, String title, String[] strs, String extraStr, final OnMenuItemClickListener listener) {
        // Shows the menu without a cancel listener. A cancel row labelled R.string.app_cancel is
        // still always added.
        return showMenu(context, title, strs, extraStr, listener, (DialogInterface.OnCancelListener) null);
    }


    /**
     * Show a progress dialog with the given message.
     */
    public static ProgressDialog showProgress(Context context, String title, String message, boolean indeterminate, boolean cancelable,  final DialogInterface.OnCancelListener cancelListener) {
        // Runs before the dialog is shown. The returned dialog is already visible.
        MMAppMgr.activate(true);
        ProgressDialog d = ProgressDialog.show(context, title, message, indeterminate, cancelable, new DialogCancelListener(cancelListener));
        return d;
    }

    /**
     * Display a web page in an alert dialog (ok)
     *
     */
    public static AlertDialog showWebAlert(Context context, String title, String strURL, WebViewClient webViewClient, final OnClickListener ok, final DialogInterface.OnDismissListener cancel) {
        View view = View.inflate(context, R.layout.webalert, null);
        // The dismiss listener is set after show and still applies to any later dismiss.
        AlertDialog alertDialog = showAlert(context, title, view, ok);
        if (alertDialog == null) { return null; }
        alertDialog.setOnDismissListener(new DialogDismissListener(cancel));
        WebView wv = (WebView)view.findViewById(R.id.info_wv);

        wv.loadUrl(strURL);
        // With a null client, the WebView keeps its default client.
        if (webViewClient != null) {
            wv.setWebViewClient(webViewClient);
        }
        return alertDialog;
    }

    /**
     * Display a web page in an alert dialog (ok, cancel)
     *
     */
    public static AlertDialog showWebAlert(Context context, String title, String strURL, WebViewClient webViewClient,
                                           String ok, String cancel, final OnClickListener ok2, final OnClickListener cancel2, final DialogInterface.OnDismissListener dismiss) {
        View view = View.inflate(context, R.layout.webalert, null);
        // ok and cancel label the buttons; ok2 and cancel2 handle their clicks; dismiss runs on
        // every close.
        AlertDialog alertDialog = showAlert(context, title, view, ok, cancel, ok2, cancel2);
        if (alertDialog == null) { return null; }
        alertDialog.setOnDismissListener(new DialogDismissCallback(dismiss));
        WebView wv = (WebView)view.findViewById(R.id.info_wv);

        wv.loadUrl(strURL);
        if (webViewClient != null) {
            wv.setWebViewClient(webViewClient);
        }
        return alertDialog;
    }


    public static Dialog showMenu(Context context, String title, String[] strs,
                                  String extraStr, final OnMenuItemClickListener itemListener,
                                  final OnCancelListener cancelListener) {
        // This label is appended as the last row of every menu.
        final String cancelStr = context.getString(R.string.app_cancel);
        final Dialog bottomDialog = new Dialog(context);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        LinearLayout rootLayout = (LinearLayout) inflater.inflate(
                R.layout.alert_dialog_menu_layout, null);
        // This width is larger than any screen, so the menu spreads to the full width the window
        // allows.
        rootLayout.setMinimumWidth(10000);

        // content
        ListView listView = (ListView) rootLayout
                .findViewById(R.id.content_list);
        listView.setAdapter(new MenuAdapter(context, title, strs, extraStr,
                cancelStr));
        listView.setDividerHeight(0);
        // Receives the title so row positions can be mapped back to the options.
        listView.setOnItemClickListener(new ItemClickListener(title, itemListener, bottomDialog, listView));

        // set a large value put it in bottom
        WindowManager.LayoutParams params = bottomDialog.getWindow()
                .getAttributes();
        params.x = 0;
        params.y = -1000;
        params.gravity = Gravity.BOTTOM;

        // params is the window's own attribute object edited in place; this call applies the
        // edits.
        bottomDialog.onWindowAttributesChanged(params);
        // A touch outside the menu cancels it and runs cancelListener when one is given.
        bottomDialog.setCanceledOnTouchOutside(true);

        if (cancelListener != null) {
            bottomDialog.setOnCancelListener(cancelListener);
        }

        // The content is set before show so the first frame already holds the menu.
        bottomDialog.setContentView(rootLayout);
        bottomDialog.show();
        return bottomDialog;
    }

    /**
     * Callback for the Menu dialog to signal that an option was clicked.
     */
    public interface OnMenuItemClickListener {
        /**
         * Called with the position of the clicked option.
         */
        public void onItemClick(int position);
    }
}
