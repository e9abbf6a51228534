/*
 * Stores push messages per member in one SQLite table and tracks which have been read. Each method
 * gets the connection through getWritableDatabase, which raises CURSORCOUNT, and balances it with
 * unCount, which lowers the count or closes the connection once it reaches 1. getPushMessage
 * returns an open Cursor, so its caller closes it and calls unCount. Queries take the member id
 * from AccountIdentify, while insert takes it as an argument.
 */
package com.miritra.ehongbei.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.miritra.AccountIdentify;
import com.miritra.ehongbei.CONFIG;

public class PushHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "push.db";
	private SQLiteDatabase db;
	private Integer CURSORCOUNT = 0;

	private static final String T_MESSAGE = "message";

	private static final String CREATE_MESSAGE = "create table "
			+ T_MESSAGE
			+ "(`_id` integer primary key,memid integer,msgid text,title text,content text,custom text,isread integer default 0)";

	public PushHelper(Context c) {
		super(c, DB_NAME, null, CONFIG.SQLITE_VERSION);
	}

	@Override
	public SQLiteDatabase getWritableDatabase() {
		CURSORCOUNT++;
		if (db == null || !db.isOpen()) {
			return super.getWritableDatabase();
		}
		return db;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		this.db = db;
		db.execSQL(CREATE_MESSAGE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An upgrade keeps the table but deletes every stored message, since "1=1" matches all
		// rows.
		db.delete(T_MESSAGE, "1=1", null);
	}

	/**
	 * 获得推送信息
	 */
	public Cursor getPushMessage() {
		db = getWritableDatabase();
		// Needs a current user whose memid is an Integer; unboxing a null value throws.
		int memid = (Integer) AccountIdentify.getInstance().getUserInfo("memid");
		return db.query(T_MESSAGE, null, "memid=?",
				new String[] { String.valueOf(memid) }, null, null, null);
	}

	/**
	 * 获得未读数
	 */
	public Integer getUnreadCount() {
		db = getWritableDatabase();
		int memid = (Integer) AccountIdentify.getInstance().getUserInfo("memid");
		Cursor cur = db.query(T_MESSAGE, null, "isread=0 and memid=?",
				new String[] { String.valueOf(memid) }, null, null, null);
		int count = cur.getCount();
		cur.close();
		unCount();
		return count;
	}
	
	public long insert(Integer memid, String msgid, String title, String content, String custom) {
		db = getWritableDatabase();
		// A msgid already stored under any member is not inserted again and -1 is returned;
		// otherwise the new row id comes back.
		Cursor cur = db.query(T_MESSAGE, null, "msgid=?", new String[]{msgid}, null, null, null);
		long rows = -1;
		if(cur.getCount() == 0) {
			ContentValues v = new ContentValues();
			v.put("memid", memid);
			v.put("msgid", msgid);
			v.put("title", title);
			v.put("content", content);
			v.put("custom", custom);
			v.put("isread", 0);
			rows = db.insert(T_MESSAGE, null, v);
		}
		cur.close();
		unCount();
		return rows;
	}

	public void read(long id) {
		db = getWritableDatabase();
		ContentValues v = new ContentValues();
		v.put("isread", 1);
		db.update(T_MESSAGE, v, "_id=?", new String[] { String.valueOf(id) });
		unCount();
	}

	public void read(String msgid) {
		db = getWritableDatabase();
		ContentValues v = new ContentValues();
		v.put("isread", 1);
		// insert stores each msgid once, so this marks at most one row.
		db.update(T_MESSAGE, v, "msgid=?", new String[] { msgid });
		unCount();
	}

	@Override
	public void close() {
		CURSORCOUNT = 0;
		if (db != null)
			db.close();
	}

	/**
	 * Above 1 only the count drops; at 1 or below the connection closes.
	 */
	public synchronized void unCount() {
		if (db != null) {
			if (CURSORCOUNT > 1)
				CURSORCOUNT--;
			else
				db.close();
		}
	}

	public String getCustomWithId(long id) {
		db = getWritableDatabase();
		String custom = null;
		Cursor cur = db.query(T_MESSAGE, null, "_id=?", new String[] { String.valueOf(id) }, null, null, null);
		// Returns null when no row has this id.
		if(cur.moveToFirst()) {
			custom = cur.getString(cur.getColumnIndex("custom"));
		}
		cur.close();
		unCount();
		return custom;
	}
}
