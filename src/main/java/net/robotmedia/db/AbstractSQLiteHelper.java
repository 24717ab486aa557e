/*
 * Base for single-table helpers: a subclass names the table, columns and primary key, and the
 * constructor opens a writable database and compiles reusable insert, update, delete and count
 * statements from them. Entities bind their own values into those statements and rebuild
 * themselves from cursor rows via newEntity and fill. insertOrUpdate chooses between insert and
 * update by first counting rows with the entity's key.
 */
package net.robotmedia.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;

public abstract class AbstractSQLiteHelper {
	protected SQLiteDatabase db;
	/**
	 * Compiled once in the constructor and reused; every use clears old bindings before binding
	 * new ones.
	 */
	protected SQLiteStatement sInsert, sUpdate, sDelete, sExists;

	/**
	 * Null means no ORDER BY, so rows come in the database's own order.
	 */
	protected String getDefaultOrder() {
		return null;
	}

	/**
	 * When non-null it is ANDed into select(selection, args, order) only; exists, update, delete
	 * and select(entity) do not use it.
	 */
	protected String getFilter() {
		return null;
	}

	protected abstract String getPrimaryKeyColumn();

	protected abstract String[] getColumns();

	protected abstract String getTable();

	protected abstract SQLiteOpenHelper getOpenHelper(Context context);

	protected abstract SQLiteEntity newEntity();

	/**
	 * For table t and columns {a, b, c} this builds "INSERT INTO t (a, b, c) VALUES (?, ?, ?);",
	 * one placeholder per column in column order.
	 */
	protected SQLiteStatement compileInsert(String table, String[] columns) {
		StringBuilder query = new StringBuilder("INSERT INTO ").append(table)
				.append(" (");
		for (int i = 0; i < columns.length; i++) {
			query.append(columns[i]);
			if (i < columns.length - 1) {
				query.append(", ");
			}
		}
		query.append(") VALUES (");
		for (int i = 0; i < columns.length - 1; i++) {
			query.append("?, ");
		}
		query.append("?);");
		return db.compileStatement(query.toString());
	}

	private void compileInsert() {
		sInsert = compileInsert(getTable(), getColumns());
	}

	/**
	 * For columns {a, b} and key {id} this builds "UPDATE t SET a = ?, b = ? WHERE id = ?", so SET
	 * placeholders come before the key placeholders.
	 */
	protected SQLiteStatement compileUpdate(String table, String[] columns, String[] key) {
		StringBuilder query = new StringBuilder("UPDATE ").append(table).append(
				" SET ");
		for (int i = 0; i < columns.length; i++) {
			query.append(columns[i]).append(" = ?");
			if (i < columns.length - 1) {
				query.append(", ");
			}
		}
		query.append(" WHERE ");
		for (int i=0; i<key.length; i++) {
			query.append(key[i]).append(" = ?");
			if (i < key.length -1) {
				query.append(" AND ");
			}
		}
		return db.compileStatement(query.toString());
	}

	private void compileUpdate() {
		sUpdate = compileUpdate(getTable(), getColumns(), new String[]{getPrimaryKeyColumn()});
	}

	private void compileDelete() {
		String table = getTable();
		String column = getPrimaryKeyColumn();
		StringBuilder query = new StringBuilder("DELETE FROM ").append(table)
				.append(" WHERE ").append(column).append(" = ?");
		sDelete = db.compileStatement(query.toString());
	}

	/**
	 * COUNT(*) yields one number, read back with simpleQueryForLong in exists.
	 */
	private void compileExists() {
		String table = getTable();
		String column = getPrimaryKeyColumn();
		StringBuilder query = new StringBuilder("SELECT COUNT(*) FROM ").append(table)
				.append(" WHERE ").append(column).append(" = ?");
		sExists = db.compileStatement(query.toString());
	}

	/**
	 * The abstract getters run here, inside the superclass constructor, so subclass
	 * implementations must not rely on subclass fields, which are not yet set; the database must
	 * be open before any statement is compiled.
	 */
	public AbstractSQLiteHelper(Context context) {
		SQLiteOpenHelper openHelper = getOpenHelper(context);
		db = openHelper.getWritableDatabase();
		compileInsert();
		compileUpdate();
		compileDelete();
		compileExists();
	}
	
	/**
	 * Adds a new entity.
	 */
	public long insert(SQLiteEntity entity) {
		sInsert.clearBindings();
		entity.bindAll(sInsert);
		// Returns the new row id, or -1 if the insert failed.
		return sInsert.executeInsert();
	}


	/**
	 * One transaction makes the batch all-or-nothing: if any entity throws,
	 * setTransactionSuccessful is skipped and endTransaction rolls everything back.
	 */
	public void insertOrUpdate(ArrayList<? extends SQLiteEntity> data) {
		db.beginTransaction();
		try {
			for (SQLiteEntity e: data) {
				insertOrUpdate(e);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public void update(SQLiteEntity entity) {
		sUpdate.clearBindings();
		// The index bindAll returns is where the key is bound, so it must point at the WHERE
		// placeholder that follows the last SET column.
		int index = entity.bindAll(sUpdate);
		entity.bindPrimaryKey(sUpdate, index);
		sUpdate.execute();
	}

	public void delete(SQLiteEntity entity) {
		sDelete.clearBindings();
		// Index 1 because the key is the statement's only placeholder.
		entity.bindPrimaryKey(sDelete, 1);
		sDelete.execute();
	}

	public boolean exists(SQLiteEntity entity) {
		sExists.clearBindings();
		entity.bindPrimaryKey(sExists, 1);
		return (sExists.simpleQueryForLong() > 0);
	}

	/**
	 * Costs a count query plus a write; on its own the check and the write are not in one
	 * transaction.
	 */
	public void insertOrUpdate(SQLiteEntity entity) {
		if (exists(entity)) {
			update(entity);
		} else {
			insert(entity);
		}
	}

	/**
	 * Unlike the list version, this runs without a transaction, so each entity is written
	 * separately.
	 */
	public void insertOrUpdate(SQLiteEntity[] entity) {
		for(int i=0; i<entity.length; i++){
			insertOrUpdate(entity[i]);
		}
	}

	public ArrayList<? extends SQLiteEntity> select(String selection, String[] selectionArgs,
			String orderBy) {
		ArrayList<SQLiteEntity> result = new ArrayList<SQLiteEntity>();
		String filter = getFilter();
		// The subclass filter, if any, is always added to the selection
		selection = (filter==null)?selection:
			(selection==null)?
				filter:
				selection + " AND " + filter;
		// With filter "x = 1" and selection "y = ?", the query uses "y = ? AND x = 1"; with a null
		// selection it uses just "x = 1".
		Cursor c = db.query(getTable(), getColumns(), selection, selectionArgs, null,
				null, orderBy);
		// On an empty result moveToFirst is false and an empty list is returned.
		if (c.moveToFirst()) {
			do {
				SQLiteEntity entity = newEntity();
				entity.fill(c);
				result.add(entity);
			} while (c.moveToNext());
		}
		if (c != null && !c.isClosed()) {
			c.close();
		}
		return result;
	}

	public ArrayList<? extends SQLiteEntity> select() {
		return select(null, null, getDefaultOrder());
	}

	/**
	 * Matches on the primary key alone, passed as a string argument, and returns null when no row
	 * has that key.
	 */
	public SQLiteEntity select(SQLiteEntity entity) {
		String column = getPrimaryKeyColumn();
		StringBuilder selection = new StringBuilder(String.valueOf(column)).append(" = ?");
		Cursor c = db.query(getTable(), getColumns(), selection.toString(),
				new String[] { entity.getPrimaryKey() }, null, null, null);
		SQLiteEntity result;
		if (c.moveToFirst()) {
			result = newEntity();
			result.fill(c);
		} else {
			result = null;
		}
		if (c != null && !c.isClosed()) {
			c.close();
		}
		return result;
	}

	/**
	 * Closes the database.
	 */
	public void close() {
		// After this the compiled statements can no longer be used.
		db.close();
	}

}
