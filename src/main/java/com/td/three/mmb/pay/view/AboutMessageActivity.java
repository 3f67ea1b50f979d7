/*
 * Reads every stored message from MessageToSqlite and turns each into one list row. For each
 * message it also posts a read-log request with the user's phone and the message's id2. The store
 * is closed once all rows are built, and the list shows tv_message_empty when there are none.
 */
package com.td.three.mmb.pay.view;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.td.three.mmb.pay.beans.MessageBean;
import com.td.three.mmb.pay.beans.URLs;
import com.td.three.mmb.pay.net.AppContext;
import com.td.three.mmb.pay.net.HttpRequests;
import com.td.three.mmb.pay.tool.MessageToSqlite;
import com.td.three.mmb.pay.view.common.CommonTitleBar;
import com.xyf.app.ts.pay.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The system notices kept on the handset; each one shown is logged as read (insertReadNoticeLog),
 * which the home page's unread count (queryNotReadCount) goes by.
 */
public class AboutMessageActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_message);
		((CommonTitleBar) findViewById(R.id.titlebar_message)).setActName("系统消息").setCanClickDestory(this, true);
		List<String> rows = new ArrayList<String>();
		MessageToSqlite store = new MessageToSqlite(this);
		for (MessageBean bean : store.getMessages()) {
			// Row text is the title, two spaces and the time, then the content on a second line.
			rows.add(bean.getTitle() + "  " + bean.getTime() + "\n" + bean.getContent());
			HashMap<String, Object> read = new HashMap<String, Object>();
			read.put("USRMP", AppContext.sharedPref.getSharePrefString("username"));
			read.put("NOTICE_ID", bean.getId2());
			// Fired on every opening, one request per message; the empty callback ignores the
			// reply.
			HttpRequests.post(this, URLs.INSERTREADNOTICELOG, read, (HttpStringCallBack) data -> { });
		}
		store.close();
		ListView list = (ListView) findViewById(R.id.lv_message);
		list.setEmptyView(findViewById(R.id.tv_message_empty));
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
	}
}
