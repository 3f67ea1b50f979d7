/*
 * Shows the gesture-lock settings screen, reflects the stored GUSTUREON and TRAJECTORY flags as
 * toggle icons, and sends the user on to the lock screens. onCreate binds the rows, draws the
 * toggles and hides the edit and trajectory rows when the lock is off; onResume redraws the
 * toggles from shared preferences each time the screen comes back. Tapping the switch row opens
 * LockActivity when a lock is enabled or LockSetupActivity when it is not, and the edit row opens
 * LockActivity; each of these finishes this screen. The trajectory row only shows a toast.
 */
package com.td.three.mmb.pay.view.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.td.three.mmb.pay.gusturelock.LockActivity;
import com.td.three.mmb.pay.gusturelock.LockSetupActivity;
import com.td.three.mmb.pay.net.AppContext;
import com.td.three.mmb.pay.view.common.CommonTitleBar;
import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;
import com.td.three.mmb.pay.widget.swipeback.SwipeBackActivity;
import com.xyf.app.ts.pay.R;

/**
 * 手势密码设置
 */
public class GustureSetActivity extends SwipeBackActivity implements
        View.OnClickListener {
    CommonTitleBar title;

    private TextView tv_fingerprint, tv_switch_gusture;
    private LinearLayout ll_switch_gusture, ll_set_trajectory, ll_edit_gusture;
    private View v_line2, v_line3;
    /**
     * Cached copies of the stored flags; each use re-reads them from shared preferences first, so
     * the cached values never decide anything on their own.
     */
    boolean gustureon, trajectory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_safe_setting_gusture);
        title = (CommonTitleBar) findViewById(R.id.titlebar_safesetting);
        title.setActName("手势密码").setCanClickDestory(GustureSetActivity.this,
                true);

        ll_switch_gusture = (LinearLayout) findViewById(R.id.switch_gusture);
        ll_set_trajectory = (LinearLayout) findViewById(R.id.set_trajectory);
        ll_edit_gusture = (LinearLayout) findViewById(R.id.edit_gusture);

        tv_switch_gusture = (TextView) findViewById(R.id.tv_switch_gusture);
        tv_fingerprint = (TextView) findViewById(R.id.tv_trajectory);

        v_line2 = findViewById(R.id.v_line2);
        v_line3 = findViewById(R.id.v_line3);

        ll_switch_gusture.setOnClickListener(this);
        ll_set_trajectory.setOnClickListener(this);
        ll_edit_gusture.setOnClickListener(this);

        // setToggle runs here and again in onResume, which follows onCreate, so on first start the
        // icons are drawn twice from the same values.
        setToggle();

        // Defaults to false, so a user with no stored value is treated as having no gesture lock.
        gustureon = AppContext.sharedPref.getSharePrefBoolean("GUSTUREON", false);

        if (gustureon) {
            ll_edit_gusture.setVisibility(View.VISIBLE);
            v_line2.setVisibility(View.VISIBLE);
            v_line3.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the rows' space in the layout, unlike GONE; the enabled branch does
            // not touch ll_set_trajectory, so there it keeps the layout's own visibility.
            ll_set_trajectory.setVisibility(View.INVISIBLE);
            ll_edit_gusture.setVisibility(View.INVISIBLE);
            v_line2.setVisibility(View.INVISIBLE);
            v_line3.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.switch_gusture:
                // Re-read at click time rather than reusing the onCreate value, so a change stored
                // since then is honoured.
                gustureon = AppContext.sharedPref.getSharePrefBoolean("GUSTUREON", false);
                if (gustureon) {
                    // Written before LockActivity starts; the switch row stores 1 and the edit row
                    // stores 2, so the two entries leave different values under GUSTURE_TYPE.
                    AppContext.sharedPref.putSharePrefInteger("GUSTURE_TYPE", 1);
                    Intent intent = new Intent(this, LockActivity.class);
                    startActivity(intent);
                    // Finishing removes this screen from the back stack, so backing out of the
                    // lock screen does not return here.
                    this.finish();
                } else {
                    Intent intent = new Intent(this, LockSetupActivity.class);
                    startActivity(intent);
                    this.finish();
                }
                break;
            case R.id.edit_gusture:
                AppContext.sharedPref.putSharePrefInteger("GUSTURE_TYPE", 2);
                Intent intent = new Intent(this, LockActivity.class);
                startActivity(intent);
                this.finish();
                break;
            case R.id.set_trajectory:
                // Changes no stored state; the tap only shows a toast.
                Toast.makeText(getApplicationContext(),"手势密码轨迹开发中",Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
    }

    private void setToggle(){
        gustureon = AppContext.sharedPref.getSharePrefBoolean("GUSTUREON", false);
        // Unlike GUSTUREON, TRAJECTORY defaults to true, so the trajectory toggle shows as on
        // until a false value is stored.
        trajectory = AppContext.sharedPref.getSharePrefBoolean("TRAJECTORY", true);

        // One on and one off drawable are shared by both text views, so setting their bounds once
        // covers both uses.
        Drawable onDrawable = getResources().getDrawable(R.drawable.toggle_on);
        Drawable offDrawable = getResources().getDrawable(R.drawable.toggle_off);

        //调用setCompoundDrawables时，必须调用Drawable.setBounds()方法,否则图片不显示
        onDrawable.setBounds(0, 0, onDrawable.getMinimumWidth(), onDrawable.getMinimumHeight());
        offDrawable.setBounds(0, 0, offDrawable.getMinimumWidth(), offDrawable.getMinimumHeight());

        if (gustureon) {
            tv_switch_gusture.setCompoundDrawables(null, null, onDrawable, null);
        } else {
            tv_switch_gusture.setCompoundDrawables(null, null, offDrawable, null);
        }
        if (trajectory) {
            tv_fingerprint.setCompoundDrawables(null, null, onDrawable, null);
        } else {
            tv_fingerprint.setCompoundDrawables(null, null, offDrawable, null);
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        setToggle();

    }

    public void showSweetAlertDialog(Context mContext){
        SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(mContext, SweetAlertDialog.WARNING_TYPE);
        // The confirm listener set to null here is replaced by the one set on the next statement.
        sweetAlertDialog.setTitleText("提示").setContentText("当前已启用手势密码,继续操作将关闭手势密码,无法使用手势登录功能").setConfirmClickListener(null);
        sweetAlertDialog.setConfirmText("确定").setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                sweetAlertDialog.dismissWithAnimation();
                // Confirming stores GUSTURE_TYPE 1, as the switch row does, and also clears
                // LOCK_KEY by writing null before opening LockActivity; cancelling only closes the
                // dialog and changes nothing.
                AppContext.sharedPref.putSharePrefInteger("GUSTURE_TYPE", 1);
                AppContext.sharedPref.putSharePrefString("LOCK_KEY", null);
                Intent intent = new Intent(GustureSetActivity.this, LockActivity.class);
                startActivity(intent);
                GustureSetActivity.this.finish();
            }
        }).setCancelText("取消").setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                sweetAlertDialog.dismissWithAnimation();
            }
        }).show();

    }
}
