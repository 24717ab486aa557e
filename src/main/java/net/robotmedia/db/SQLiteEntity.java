/*
 * Moves one row between an object and SQLite: the bind methods fill a prepared statement from the
 * object, fill copies a cursor row back into it, and getPrimaryKey gives the row's key value.
 */
package net.robotmedia.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

/**
 * A row of the table that an AbstractSQLiteHelper subclass manages.
 */
public abstract class SQLiteEntity {

	/**
	 * Binds the values of the helper's columns, in the order of getColumns(), from index 1.
	 * @return the index after the last bound value, where update binds the primary key
	 */
	public abstract int bindAll(SQLiteStatement statement);

	/**
	 * Binds only the key, at whatever index the caller passes. The test's Note binds its id there.
	 */
	public abstract void bindPrimaryKey(SQLiteStatement statement, int index);

	/**
	 * Reads the values of the cursor's current row, in the order of getColumns().
	 */
	public abstract void fill(Cursor cursor);

	public abstract String getPrimaryKey();
}
