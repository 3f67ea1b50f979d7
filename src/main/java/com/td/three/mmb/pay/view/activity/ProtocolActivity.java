/*
 * Displays the service-agreement screen: it inflates the protocol layout, sets the title text, and
 * passes this activity to the title bar with true through setCanClickDestory.
 */
package com.td.three.mmb.pay.view.activity;

import android.os.Bundle;

import com.td.three.mmb.pay.view.BaseActivity;
import com.td.three.mmb.pay.view.common.CommonTitleBar;
import com.xyf.app.ts.pay.R;

public class ProtocolActivity extends BaseActivity {

    CommonTitleBar title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.protocol);
        title = (CommonTitleBar) findViewById(R.id.titlebar_protocol);
        title.setActName("通刷服务协议");
        title.setCanClickDestory(this, true);
    }
}
