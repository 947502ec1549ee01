/*
 * Keeps system messages in a SQLite table, one row per remoteId, with a local autoincrement id and
 * a read flag. open() builds the OpenHelper from the application context and holds one writable
 * connection. Every other method returns quietly, or returns an empty list, until open() has run
 * and again after close(). All public methods are synchronized on the instance, so calls from
 * several threads on one instance run one at a time, and a batch insert runs as one transaction.
 */
package com.mm.android.hsy.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.mm.android.hsy.webservice.entity.SystemMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * The local database: the system messages fetched from the service, each with its read flag.
 * Each instance holds its own connection from open() to close().
 */
public class DBHelper {

	private static final String DB_NAME = "hsy.db";
	private static final int DB_VERSION = 1;

	private static final String TABLE_SYS_MESSAGE = "sys_message";
	private static final String COL_LOCAL_ID = "localId";
	private static final String COL_REMOTE_ID = "remoteId";
	private static final String COL_TITLE = "title";
	private static final String COL_CONTENT = "content";
	private static final String COL_PUBLISH_TIME = "publishtime";
	private static final String COL_IS_READ = "isRead";

	/**
	 * remoteId is UNIQUE, which is what lets insertSysMessage skip repeats; isRead defaults to 0
	 * when no value is given.
	 */
	private static final String CREATE_SYS_MESSAGE = "CREATE TABLE IF NOT EXISTS " + TABLE_SYS_MESSAGE + " ("
			+ COL_LOCAL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ COL_REMOTE_ID + " TEXT UNIQUE, "
			+ COL_TITLE + " TEXT, "
			+ COL_CONTENT + " TEXT, "
			+ COL_PUBLISH_TIME + " TEXT, "
			+ COL_IS_READ + " INTEGER NOT NULL DEFAULT 0)";

	private OpenHelper mOpenHelper;
	private SQLiteDatabase mDb;

	private static class OpenHelper extends SQLiteOpenHelper {
		OpenHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_SYS_MESSAGE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	/**
	 * A second open() on an instance that is already open keeps the existing connection; the
	 * helper is built with the application context rather than the caller's context.
	 */
	public synchronized void open(Context context) {
		if (mDb != null) {
			return;
		}
		mOpenHelper = new OpenHelper(context.getApplicationContext());
		mDb = mOpenHelper.getWritableDatabase();
	}

	/**
	 * Closes the helper and its connection; clearing both fields turns later calls into no-ops
	 * until open() runs again.
	 */
	public synchronized void close() {
		if (mOpenHelper != null) {
			mOpenHelper.close();
		}
		mOpenHelper = null;
		mDb = null;
	}

	/** The table is made when the database is first opened (OpenHelper.onCreate). */
	public synchronized void initDataBase() {
	}

	/**
	 * Stores new messages unread unless marked read; a message whose remoteId is already stored is
	 * skipped. Each stored message gets its localId.
	 */
	public synchronized void insertSysMessage(List<SystemMessage> list) {
		if (mDb == null || list == null) {
			return;
		}
		mDb.beginTransaction();
		try {
			for (SystemMessage msg : list) {
				ContentValues values = new ContentValues();
				values.put(COL_REMOTE_ID, msg.remoteId);
				values.put(COL_TITLE, msg.title);
				values.put(COL_CONTENT, msg.content);
				values.put(COL_PUBLISH_TIME, msg.publishtime);
				// Any isRead other than 1 is stored as 0, so values such as 2 or -1 become unread.
				values.put(COL_IS_READ, msg.isRead == 1 ? 1 : 0);
				// CONFLICT_IGNORE makes a repeated remoteId return -1 instead of throwing, so one
				// known message does not roll back the whole batch.
				long id = mDb.insertWithOnConflict(TABLE_SYS_MESSAGE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
				if (id != -1) {
					msg.localId = (int) id;
				}
			}
			// Without this call, the endTransaction in finally would roll back every row inserted
			// in the loop.
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
		}
	}

	/**
	 * All stored messages, newest (last stored) first; an empty list when there are none.
	 */
	public synchronized List<SystemMessage> getSysMessage() {
		List<SystemMessage> list = new ArrayList<SystemMessage>();
		if (mDb == null) {
			return list;
		}
		// Ordering by localId descending puts the most recently inserted rows first; publishtime
		// plays no part in the order.
		Cursor c = mDb.query(TABLE_SYS_MESSAGE, null, null, null, null, null, COL_LOCAL_ID + " DESC");
		try {
			while (c.moveToNext()) {
				SystemMessage msg = new SystemMessage();
				msg.localId = c.getInt(c.getColumnIndexOrThrow(COL_LOCAL_ID));
				msg.remoteId = c.getString(c.getColumnIndexOrThrow(COL_REMOTE_ID));
				msg.title = c.getString(c.getColumnIndexOrThrow(COL_TITLE));
				msg.content = c.getString(c.getColumnIndexOrThrow(COL_CONTENT));
				msg.publishtime = c.getString(c.getColumnIndexOrThrow(COL_PUBLISH_TIME));
				msg.isRead = c.getInt(c.getColumnIndexOrThrow(COL_IS_READ));
				list.add(msg);
			}
		} finally {
			c.close();
		}
		return list;
	}

	/**
	 * Sets the read flag of the row with this localId to the value given, without normalizing it;
	 * an unknown localId changes nothing.
	 */
	public synchronized void updateSysMessage(int localId, int isRead) {
		if (mDb == null) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put(COL_IS_READ, isRead);
		mDb.update(TABLE_SYS_MESSAGE, values, COL_LOCAL_ID + " = ?", new String[] { String.valueOf(localId) });
	}

	public synchronized void deleteSysMessageById(int localId) {
		if (mDb == null) {
			return;
		}
		mDb.delete(TABLE_SYS_MESSAGE, COL_LOCAL_ID + " = ?", new String[] { String.valueOf(localId) });
	}

	public synchronized void deleteSysMessage() {
		if (mDb == null) {
			return;
		}
		mDb.delete(TABLE_SYS_MESSAGE, null, null);
	}
}
