/*
 * Handles the notice-list HTTP response by decoding the body, parsing it with XmlToList into a
 * list of maps and turning each map into a MessageBean. The beans are then passed to the
 * fragment's db, first inserted and then used to refresh messages. A failed request is ignored, so
 * nothing is stored.
 */
package com.td.three.mmb.pay.fragment;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.td.three.mmb.pay.beans.MessageBean;
import com.td.three.mmb.pay.utils.XmlToList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

class NoticeListHandler extends AsyncHttpResponseHandler {

    final MainFragment fragment;

    NoticeListHandler(MainFragment mainFragment) {
        fragment = mainFragment;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
        // Decoded with the platform default charset.
        String str = new String(response);

        List xmlLst = XmlToList.xml2ListExecute(str);

        // Stays empty when the parsed list has two or fewer entries, because the loop bound size()
        // - 2 is then zero or negative.
        List<MessageBean> lst = new ArrayList<>();

        // the last two entries of the parsed list are not notices
        for (int i = 0; i < xmlLst.size() - 2; i++) {
            Map map = (Map) xmlLst.get(i);
            MessageBean bean = new MessageBean();
            bean.setContent(map.get("NOTICE_CONTENT").toString());
            bean.setTitle(map.get("NOTICE_TITLE").toString());
            bean.setId2(map.get("NOTICE_ID").toString());
            bean.setTime(map.get("NOTICE_UPD_DATE").toString());

            lst.add(bean);

        }

        // Only the database calls are guarded; an exception there is printed and the notices are
        // dropped.
        try {
            fragment.db.insertMessage2Sqlite(lst);
            fragment.db.refreshMessage(lst);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
    }
}
