package com.td.three.mmb.pay.view.activity;

import com.td.three.mmb.pay.view.BaseActivity;

/**
 * 按条件查询订单
 */
public class QueryOrderConditionActivity extends BaseActivity {

}
