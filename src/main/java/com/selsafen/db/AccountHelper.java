/*
 * Keeps one SQLite database open for the app and offers pass-through insert, update, delete and
 * raw-query helpers over it, plus two helpers for contacts_log. All three tables are created
 * together in onCreate the first time the file is opened. Every method works through the public
 * database field, which the constructor and open() fill. getCallCount and insertLog call open()
 * first, so they still work after a caller closed the handle.
 */
package com.selsafen.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database: contacts_log (one row a dialled number with its call count), phone_book
 * (presence status) and opcode (the opcodes each user logged in with). The database is open from
 * construction; open() opens it again after a caller closed it.
 */
public class AccountHelper extends SQLiteOpenHelper {
	public String query;
	public SQLiteDatabase database;

	public AccountHelper(Context context) {
		super(context, "dialer.db", null, 1);
		// Opening here creates the file and runs onCreate on first use, so the tables exist before
		// any helper runs.
		database = getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table contacts_log (_id integer primary key autoincrement, contact_id text, type text,"
				+ " count text, name text, account text)");
		db.execSQL("create table phone_book (_id integer primary key autoincrement, contact_id text, status text)");
		db.execSQL("create table opcode (_id integer primary key autoincrement, opcode text, userName text,"
				+ " serverSent text, time integer)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void open() {
		database = getWritableDatabase();
	}

	public Cursor runQuery(String sql) {
		return database.rawQuery(sql, null);
	}

	public long insert(String table, ContentValues values) {
		return database.insert(table, null, values);
	}

	public int update(String table, ContentValues values, String where, String[] whereArgs) {
		return database.update(table, values, where, whereArgs);
	}

	public int delete(String table, String where) {
		// A null where clause makes SQLite delete every row of the table.
		return database.delete(table, where, null);
	}

	/** The number's call count in the account's log, or -1 when it has no row there. */
	public int getCallCount(String number, String type, String account) {
		open();
		Cursor cursor = database.rawQuery(
				"select count from contacts_log where contact_id = ? and type = ? and account = ?",
				new String[] { number, type, account });
		try {
			// Only the first matching row is read; -1 keeps "no row yet" apart from a stored count
			// of 0.
			return cursor.moveToFirst() ? Integer.parseInt(cursor.getString(0)) : -1;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Always adds a new row and never updates an existing one.
	 */
	public void insertLog(String number, String type, String count, String name, String account) {
		open();
		ContentValues values = new ContentValues();
		values.put("contact_id", number);
		values.put("type", type);
		values.put("count", count);
		values.put("name", name);
		values.put("account", account);
		database.insert("contacts_log", null, values);
	}
}
