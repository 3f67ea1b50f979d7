/*
 * On click, runs the adapter's prepareEnter and then enter, in that order, on the same
 * ViewPagerAdapter.
 */
package com.td.three.mmb.pay.adapter;

import android.view.View;

class PagerClickListener implements View.OnClickListener {
    final ViewPagerAdapter pager;

    PagerClickListener(ViewPagerAdapter adapter) {
        this.pager = adapter;
    }

    @Override
    public void onClick(View view) {
        this.pager.prepareEnter();
        this.pager.enter();
    }
}
