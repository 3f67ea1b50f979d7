/*
 * Click and image-display callbacks for MainFragment's home banner carousel. A click reads the
 * HashMap stored as the tapped view's tag and branches on its ACTIVITY value. A value of "3" opens
 * MyWebViewActivity with the banner's URL. A value of "4" opens MicrocreditWebViewActivity for one
 * of three EVENT names, two through fetchUserInfoThenOpen and one directly. Image loading is
 * handed to the Universal Image Loader singleton.
 */
package com.td.three.mmb.pay.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.minking.imagecycleview.ImageCycleView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.td.three.mmb.pay.config.PayConstants;
import com.td.three.mmb.pay.microcredit.MicrocreditWebViewActivity;
import com.td.three.mmb.pay.utils.StringUtils;
import com.td.three.mmb.pay.view.activity.MyWebViewActivity;

import java.util.HashMap;

class HomeBannerClickListener implements ImageCycleView.c {
    final MainFragment fragment;

    HomeBannerClickListener(MainFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void a(int position, View imageView) {
        // Each banner view must carry a HashMap<String, String> tag; another tag type fails the
        // cast, and a missing tag leaves the map null.
        HashMap<String, String> map = (HashMap<String, String>) imageView.getTag();
        if ("2".equals(map.get("ACTIVITY"))) {
        }
        if ("3".equals(map.get("ACTIVITY"))) {
            String url = StringUtils.toString(map.get("URL"), "");
            // An empty URL string leaves the tap without effect.
            if (!"".equals(url)) {
                // The extras bundle passes url, a fixed title and flag "1" to the web view screen.
                Intent toWebView = new Intent(fragment.context, MyWebViewActivity.class);
                Bundle toWebViewData = new Bundle();
                toWebViewData.putString("url", url);
                toWebViewData.putString("title", "精选活动");
                toWebViewData.putString("flag", "1");
                toWebView.putExtras(toWebViewData);
                fragment.startActivity(toWebView);
            }
        }
        if ("4".equals(map.get("ACTIVITY"))) {
            // For the KKDEVENT and PHONE_LOAN events, the intent goes to
            // fragment.fetchUserInfoThenOpen instead of being started at once; PINGANENVENT is
            // started directly.
            if ("KKDEVENT".equals(map.get("EVENT"))) {
                // The page address appends PayConstants.custId as a query parameter, so custId
                // should be set before banners are tapped.
                String url = "https://mpos.example/kk_loan.html?cust_id=" + PayConstants.custId
                        + "&system=ANDROID&app=1";
                Intent toService = new Intent();
                toService.putExtra("action", 9);
                toService.putExtra("title", "代还信用卡");
                toService.putExtra("url_str", url);
                toService.setClass(fragment.context, MicrocreditWebViewActivity.class);
                fragment.fetchUserInfoThenOpen(toService);
            }
            if ("PINGANENVENT".equals(map.get("EVENT"))) {
                String url = "https://mpos.example/pinanfirst.html?cust_id=" + PayConstants.custId
                        + "&system=ANDROID&app=1";
                Intent toService = new Intent();
                // Action extra 10 is also used by the PHONE_LOAN branch, while KKDEVENT uses 9.
                toService.putExtra("action", 10);
                toService.putExtra("title", "通刷微商服");
                toService.putExtra("url_str", url);
                toService.setClass(fragment.context, MicrocreditWebViewActivity.class);
                fragment.startActivity(toService);
            }
            if ("PHONE_LOAN".equals(map.get("EVENT"))) {
                String url = "https://mpos.example/phone_loan.html?cust_id=" + PayConstants.custId
                        + "&system=ANDROID&app=1";
                Intent toService = new Intent();
                toService.putExtra("action", 10);
                toService.putExtra("title", "手机贷");
                toService.putExtra("url_str", url);
                toService.setClass(fragment.context, MicrocreditWebViewActivity.class);
                fragment.fetchUserInfoThenOpen(toService);
            }
        }
    }

    @Override
    public void a(String imageURL, ImageView imageView) {
        // Each banner image is displayed by the ImageLoader singleton, which must be initialised
        // before the carousel renders.
        ImageLoader.getInstance().displayImage(imageURL, imageView);
    }
}
