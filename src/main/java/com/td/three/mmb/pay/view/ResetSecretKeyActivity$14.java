/*
 * Handler that turns numbered messages from background connection and key-loading callbacks into
 * the activity's next step. The main path is what 2 calling writeSignKey and what 10 calling
 * writeSignKeySuccess. What 3 to 8, 11, 14 and 15 start other key loads or connections. What 9 and
 * 13 close the progress dialog with a failure or success dialog. What 31 and 32 carry status text
 * in obj. Every case works through the activity's own fields and methods.
 */
package com.td.three.mmb.pay.view;

import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

import java.io.FileInputStream;
import java.util.HashMap;

class ResetSecretKeyActivity$14 extends Handler {

    private FileInputStream is;

    ResetSecretKeyActivity$14(ResetSecretKeyActivity resetSecretKeyActivity) {
        super();
        this.activity = resetSecretKeyActivity;
    }

    public void handleMessage(Message message) {
        super.handleMessage(message);
        // s starts empty, so a message with no obj leaves s as "" and matches no what 31 branch.
        // An obj that is neither a String nor a HashMap throws ClassCastException here, before the
        // switch. A HashMap without "msg" leaves s null.
        String s = "";
        if (message.obj != null)
            if (message.obj instanceof String)
                s = (String) message.obj;
            else
                s = (String) ((HashMap) message.obj).get("msg");
        switch (message.what) {
        case 1:
            // Duration 0 is Toast.LENGTH_SHORT.
            String s2 = message.getData().getString("msg");
            Toast.makeText(activity, s2, 0).show();
            break;
        case 2:
            // Cases 2, 5, 7, 8 and 14 set the progress text before acting, so progressDialog must
            // already exist when they arrive.
            activity.progressDialog.setMessage("\u8FDE\u63A5\u6210\u529F\t\u5BC6\u94A5\u4E0B\u53D1\u4E2D\uFF0C\u8BF7\u7A0D\u540E...");
            activity.writeSignKey();
            break;
        case 10:
            activity.writeSignKeySuccess();
            break;
        case 3:
            activity.loadNewLandKey();
            break;
        case 4:
            activity.loadNewLandPinKey();
            break;
        case 5:
            activity.progressDialog.setMessage("\u8FDE\u63A5\u6210\u529F\t\u5BC6\u94A5\u4E0B\u53D1\u4E2D\uFF0C\u8BF7\u7A0D\u540E...");
            activity.loadPinKey();
            break;
        case 6:
            activity.loadXNPinKey();
            break;
        case 7:
            activity.progressDialog.setMessage("\u8FDE\u63A5\u6210\u529F\t\u5BC6\u94A5\u4E0B\u53D1\u4E2D\uFF0C\u8BF7\u7A0D\u540E...");
            activity.loadTYPinKey();
            break;
        case 8:
            activity.progressDialog.setMessage("\u8FDE\u63A5\u6210\u529F\t\u5BC6\u94A5\u4E0B\u53D1\u4E2D\uFF0C\u8BF7\u7A0D\u540E...");
            activity.loadMFPinKey();
            break;
        case 14:
            activity.progressDialog.setMessage("\u8FDE\u63A5\u6210\u529F\t\u5BC6\u94A5\u4E0B\u53D1\u4E2D\uFF0C\u8BF7\u7A0D\u540E...");
            activity.loadJHLMasterKey();
            break;
        case 15:
            (new Thread(new ResetSecretKeyActivity$14$3(this))).start();
            break;
        case 9:
            activity.progressDialog.dismiss();
            // obj must be non-null here, since toString is called on it.
            activity.showMessage(message.obj.toString(), "\u5931\u8D25", 1, true);
            break;
        case 13:
            activity.progressDialog.dismiss();
            SweetAlertDialog sweetalertdialog = new SweetAlertDialog(activity, SweetAlertDialog.SUCCESS_TYPE);
            sweetalertdialog.setTitleText("\u63D0\u793A");
            sweetalertdialog.setConfirmText("\u786E\u8BA4");
            sweetalertdialog.setContentText("\u7EC8\u7AEF\u6FC0\u6D3B\u6210\u529F\uFF0C\u8BF7\u91CD\u65B0\u64CD\u4F5C\u6536\u6B3E");
            sweetalertdialog.setConfirmClickListener(new ResetSecretKeyActivity$14$2(this));
            sweetalertdialog.show();
            break;
        case 12:
            // Each what 12 builds and registers a new headset-plug receiver, and the new one
            // replaces the previous reference in audioBroastCast.
            activity.audioBroastCast = activity.new AudioBroastCast();
            IntentFilter intentfilter = new IntentFilter();
            intentfilter.addAction("android.intent.action.HEADSET_PLUG");
            activity.registerReceiver(activity.audioBroastCast, intentfilter);
            break;
        case 11:
            activity.progressDialog.setMessage("\u8BBE\u5907\u8FDE\u63A5\u4E2D \u8BF7\u7A0D\u540E...");
            activity.connectMFDevices();
            break;
        case 31:
            // Status text reported by the device callbacks decides the next step
            if (s.equals("连接设备成功!")) {
                activity.writeSignKey();
            } else if (s.equals("导入主密钥成功!")) {
                (new Thread(new ResetSecretKeyActivity$14$1(this))).start();
            } else if (s.equals("导入pin密钥成功!")) {
                activity.writeSignKeySuccess();
            }
            break;
        case 32:
            // This case casts obj directly, so it must be a String or null.
            String s1 = (String) message.obj;
            activity.updateDialogDes(s1);
            break;
        default:
            break;
        }
    }

    final ResetSecretKeyActivity activity;
}
