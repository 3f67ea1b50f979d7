/*
 * Security settings screen with two rows. Tapping the fingerprint row only shows a toast, while
 * the gesture row opens GustureSetActivity. Each row's text view shows an on or off toggle image
 * on its right, chosen from the stored FINGERON and GUSTUREON flags. setToggle runs on create and
 * again on every resume, so returning from gesture setup shows the current flag. When destroyed,
 * the activity initialises CrashHandler again with the application context.
 */
package com.td.three.mmb.pay.view.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.td.three.mmb.pay.net.AppContext;
import com.td.three.mmb.pay.net.CrashHandler;
import com.td.three.mmb.pay.view.common.CommonTitleBar;
import com.td.three.mmb.pay.widget.swipeback.SwipeBackActivity;
import com.xyf.app.ts.pay.R;

public class SafeSettingActivity extends SwipeBackActivity implements View.OnClickListener {

    CommonTitleBar title;
    private TextView tv_fingerprint;
    private TextView tv_gusture;
    private LinearLayout ll_finger;
    private LinearLayout ll_gusture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_safe_setting);
        title = (CommonTitleBar) findViewById(R.id.titlebar_safesetting);
        title.setActName("安全设置");
        title.setCanClickDestory(this, true);

        ll_finger = (LinearLayout) findViewById(R.id.setting_fingerprint);
        ll_gusture = (LinearLayout) findViewById(R.id.setting_gusture);
        tv_fingerprint = (TextView) findViewById(R.id.tv_fingerprint);
        tv_gusture = (TextView) findViewById(R.id.tv_gusture);

        ll_finger.setOnClickListener(this);
        ll_gusture.setOnClickListener(this);

        setToggle();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Fingerprint has no handling beyond this toast, and its toggle image only mirrors the
            // stored FINGERON flag.
            case R.id.setting_fingerprint:
                Toast.makeText(getApplicationContext(), "指纹功能开发中!", Toast.LENGTH_SHORT).show();
                break;

            case R.id.setting_gusture:
                Intent in = new Intent(this, GustureSetActivity.class);
                startActivity(in);
                break;
        }
    }

    private void setToggle() {
        // A missing key reads as false, so a flag never saved shows the off image.
        boolean fingeron = AppContext.sharedPref.getSharePrefBoolean("FINGERON", false);
        boolean gustureon = AppContext.sharedPref.getSharePrefBoolean("GUSTUREON", false);

        Drawable toggle_on = getResources().getDrawable(R.drawable.toggle_on);
        Drawable toggle_off = getResources().getDrawable(R.drawable.toggle_off);
        // setCompoundDrawables draws nothing without bounds, so each drawable gets bounds from its
        // minimum size before use.
        toggle_on.setBounds(0, 0, toggle_on.getMinimumWidth(), toggle_on.getMinimumHeight());
        toggle_off.setBounds(0, 0, toggle_off.getMinimumWidth(), toggle_off.getMinimumHeight());

        // The same on or off drawable instance may be placed on both text views, which works
        // because both use the same bounds.
        if (fingeron) {
            tv_fingerprint.setCompoundDrawables(null, null, toggle_on, null);
        } else {
            tv_fingerprint.setCompoundDrawables(null, null, toggle_off, null);
        }

        if (gustureon) {
            tv_gusture.setCompoundDrawables(null, null, toggle_on, null);
        } else {
            tv_gusture.setCompoundDrawables(null, null, toggle_off, null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes both toggles after returning from GustureSetActivity, which may have changed
        // GUSTUREON.
        setToggle();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy and passes the application context, not this activity, so
        // CrashHandler does not hold the destroyed activity.
        CrashHandler.getInstance().init(getApplicationContext());
    }
}
