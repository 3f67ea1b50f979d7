/*
 * Stores notices in one SQLite table, message, in message.db, keyed by id2. insertMessage2Sqlite
 * adds only ids not yet stored, and refreshMessage overwrites the columns of ids already stored.
 * getMessages reads every row back sorted on the time column. Each call gets its database from the
 * helper itself.
 */
package com.td.three.mmb.pay.tool;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.td.three.mmb.pay.beans.MessageBean;

import java.util.ArrayList;
import java.util.List;

/**
 * The notices kept on the handset (SQLite), newest first.
 */
public class MessageToSqlite extends SQLiteOpenHelper {

	public MessageToSqlite(Context context) {
		super(context, "message.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE message (id2 TEXT PRIMARY KEY, title TEXT, content TEXT, time TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** Adds the notices not kept yet. */
	public void insertMessage2Sqlite(List<MessageBean> messages) {
		SQLiteDatabase db = getWritableDatabase();
		for (MessageBean bean : messages) {
			// CONFLICT_IGNORE skips a notice whose id2 is already stored, so the stored copy stays
			// unchanged and a second call with the same list adds nothing.
			db.insertWithOnConflict("message", null, values(bean), SQLiteDatabase.CONFLICT_IGNORE);
		}
	}

	/** Brings the kept notices up to date with the server's text. */
	public void refreshMessage(List<MessageBean> messages) {
		SQLiteDatabase db = getWritableDatabase();
		for (MessageBean bean : messages) {
			// Notices whose id2 is not in the table are left out, since update changes only
			// matching rows.
			db.update("message", values(bean), "id2 = ?", new String[] { bean.getId2() });
		}
	}

	public List<MessageBean> getMessages() {
		List<MessageBean> list = new ArrayList<MessageBean>();
		// time is a TEXT column, so rows are ordered by string comparison, which follows time
		// order only when every time is written in the same fixed-width format.
		Cursor cursor = getReadableDatabase().query("message", null, null, null, null, null, "time DESC");
		while (cursor.moveToNext()) {
			MessageBean bean = new MessageBean();
			bean.setId2(cursor.getString(cursor.getColumnIndexOrThrow("id2")));
			bean.setTitle(cursor.getString(cursor.getColumnIndexOrThrow("title")));
			bean.setContent(cursor.getString(cursor.getColumnIndexOrThrow("content")));
			bean.setTime(cursor.getString(cursor.getColumnIndexOrThrow("time")));
			list.add(bean);
		}
		cursor.close();
		return list;
	}

	private static ContentValues values(MessageBean bean) {
		ContentValues values = new ContentValues();
		values.put("id2", bean.getId2());
		values.put("title", bean.getTitle());
		values.put("content", bean.getContent());
		values.put("time", bean.getTime());
		return values;
	}
}
