/*
 * Keeps a one-row SQLite table with one INTEGER flag per sticker pack and the saved-image counter.
 * No update has a WHERE clause, so each one writes that single row. openDataBase must be called
 * before any getter or setter, because they all use the database it opens.
 */
package com.fs.waycooler.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * One row of settings: the purchase flag of every sticker pack (STICKER_SET_1 to STICKER_SET_11)
 * and the counter of saved images.
 */
public class Databasehelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "waycooler.db";
	private static final String TABLE = "settings";
	private static final String COUNTER = "NAME_COUNTER";
	private static final int FREE_PACKS = 4;
	private static final int PACKS = 11;

	private SQLiteDatabase myDataBase;

	public Databasehelper(Context context) {
		// Version 1. onUpgrade is empty, so a higher version would leave the table as it is.
		super(context, DB_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// With PACKS 11 this builds one counter column and eleven flag columns. The first row
		// starts with counter 0, packs 1 to 4 set to 1 and packs 5 to 11 set to 0.
		StringBuilder sql = new StringBuilder("CREATE TABLE " + TABLE + " (" + COUNTER + " INTEGER");
		ContentValues row = new ContentValues();
		row.put(COUNTER, 0);
		for (int i = 1; i <= PACKS; i++) {
			sql.append(", STICKER_SET_" + i + " INTEGER");
			// The first packs are free, so they ship unlocked.
			row.put("STICKER_SET_" + i, i <= FREE_PACKS ? 1 : 0);
		}
		db.execSQL(sql.append(")").toString());
		db.insert(TABLE, null, row);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void openDataBase() {
		myDataBase = getWritableDatabase();
	}

	/**
	 * The cursor is not moved. Callers must call moveToFirst and close it, and the column name is
	 * used exactly as given.
	 */
	public Cursor getPurchageFlag(String column) {
		return myDataBase.query(TABLE, new String[] { column }, null, null, null, null, null);
	}

	/**
	 * This only sets flags to 1, and no shown code sets a pack back to 0.
	 */
	public void setPurchageFlag(String column) {
		ContentValues values = new ContentValues();
		values.put(column, 1);
		myDataBase.update(TABLE, values, null, null);
	}

	/** The cursor is already on the counter's row. */
	public Cursor getImagesNameCounter() {
		Cursor c = myDataBase.query(TABLE, new String[] { COUNTER }, null, null, null, null, null);
		c.moveToFirst();
		return c;
	}

	public void setName(int counter) {
		ContentValues values = new ContentValues();
		values.put(COUNTER, counter);
		myDataBase.update(TABLE, values, null, null);
	}
}
