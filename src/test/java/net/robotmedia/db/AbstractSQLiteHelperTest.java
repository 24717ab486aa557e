/*
 * Exercises AbstractSQLiteHelper through a small notes table. Note maps one row to its three
 * columns, and Notes tells the helper the table, columns, key, filter and open helper to use. The
 * tests then insert, update, select and delete rows, and check that a failing batch rolls back.
 */
package net.robotmedia.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AbstractSQLiteHelperTest {

	/**
	 * bindAll and fill both keep the column order id, text, shelf, matching getColumns.
	 */
	static class Note extends SQLiteEntity {
		String id;
		String text;
		long shelf;

		Note() {
		}

		Note(String id, String text, long shelf) {
			this.id = id;
			this.text = text;
			this.shelf = shelf;
		}

		@Override
		public int bindAll(SQLiteStatement statement) {
			statement.bindString(1, id);
			statement.bindString(2, text);
			statement.bindLong(3, shelf);
			// The three values fill indexes 1 to 3, so 4 is the next free index, where update
			// binds the key.
			return 4;
		}

		@Override
		public void bindPrimaryKey(SQLiteStatement statement, int index) {
			statement.bindString(index, id);
		}

		@Override
		public void fill(Cursor cursor) {
			// Cursor indexes start at 0, while statement indexes start at 1.
			id = cursor.getString(0);
			text = cursor.getString(1);
			shelf = cursor.getLong(2);
		}

		@Override
		public String getPrimaryKey() {
			return id;
		}
	}

	/** Keeps only the notes on a shelf. */
	static class Notes extends AbstractSQLiteHelper {
		Notes(Context context) {
			super(context);
		}

		@Override
		protected String getPrimaryKeyColumn() {
			return "id";
		}

		@Override
		protected String[] getColumns() {
			return new String[] { "id", "text", "shelf" };
		}

		@Override
		protected String getTable() {
			return "notes";
		}

		@Override
		protected String getFilter() {
			// select with no arguments returns only rows whose shelf is above 0, so a note on
			// shelf 0 is stored but not listed.
			return "shelf > 0";
		}

		@Override
		protected SQLiteOpenHelper getOpenHelper(Context context) {
			return new SQLiteOpenHelper(context, "notes.db", null, 1) {
				@Override
				public void onCreate(SQLiteDatabase db) {
					db.execSQL("CREATE TABLE notes (id TEXT PRIMARY KEY, text TEXT, shelf INTEGER)");
				}

				@Override
				public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				}
			};
		}

		@Override
		protected SQLiteEntity newEntity() {
			return new Note();
		}
	}

	@Test
	public void storesUpdatesFiltersAndDeletesRows() {
		Notes notes = new Notes(RuntimeEnvironment.getApplication());
		Note kept = new Note("a", "first", 1);
		notes.insert(kept);
		// Shelf 0 is stored but falls outside the filter.
		notes.insert(new Note("b", "loose", 0));
		assertTrue(notes.exists(kept));
		// An id that was never inserted isn't found, whatever its other fields hold.
		assertFalse(notes.exists(new Note("c", "", 1)));

		kept.text = "second";
		// For an existing key, insertOrUpdate changes the row in place, so the filtered count
		// stays 1.
		notes.insertOrUpdate(kept);
		ArrayList<? extends SQLiteEntity> onShelf = notes.select();
		assertEquals(1, onShelf.size());
		assertEquals("second", ((Note) onShelf.get(0)).text);
		// An explicit selection is still combined with the filter. The loose row is on shelf 0, so
		// this returns 0 rows.
		assertEquals(0, notes.select("text = ?", new String[] { "loose" }, null).size());
		// A lookup by primary key ignores the filter: b, on shelf 0, is still found.
		assertEquals("loose", ((Note) notes.select(new Note("b", null, 0))).text);

		notes.delete(kept);
		assertFalse(notes.exists(kept));
		// select by entity gives null for a deleted key.
		assertNull(notes.select(kept));
		notes.close();
	}

	@Test
	public void aBatchThatFailsLeavesNoRowAndNoOpenTransaction() {
		Notes notes = new Notes(RuntimeEnvironment.getApplication());
		ArrayList<Note> batch = new ArrayList<Note>();
		batch.add(new Note("a", "first", 1));
		// A null text makes bindString throw IllegalArgumentException partway through the batch.
		batch.add(new Note("b", null, 1));
		try {
			notes.insertOrUpdate(batch);
			fail();
		} catch (IllegalArgumentException expected) {
		}
		// The failure must leave no open transaction on the helper's db, and it must roll back the
		// first note too.
		assertFalse(notes.db.inTransaction());
		assertFalse(notes.exists(batch.get(0)));
		notes.close();
	}
}
