/*
 * Base class for one table or view: it holds the name and the table/view flag, and subclasses
 * supply schema creation, upgrade steps and the base URI. The default query, insert, update and
 * delete pass the stored name straight to SQLiteDatabase, so a subclass only overrides them to
 * change how rows are read or written. insert turns SQLite's failure result into an exception, and
 * bulkInsert relies on that to roll a whole batch back.
 */
package org.ta.easy.utils.base;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.sql.SQLException;

/**
 * One table or view of the provider's database: creates and upgrades it, and reads and writes its
 * rows.
 */
public abstract class SQLiteTableProvider {

    /**
     * Used as the table argument in every database call below, so it must match the name the
     * subclass's onCreate gives the table or view.
     */
    private final String mName;
    private final boolean mIsTable;

    protected SQLiteTableProvider(String name, boolean isTable) {
        mName = name;
        mIsTable = isTable;
    }

    /**
     * @return false for a view, on which the provider refuses every write.
     */
    public boolean isTable() {
        return mIsTable;
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public abstract Uri getBaseUri();

    public Cursor query(SQLiteDatabase db, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // No GROUP BY or HAVING is passed, so callers can only filter, project and sort.
        return db.query(mName, projection, selection, selectionArgs, null, null, sortOrder);
    }

    /**
     * @return the rowid of the new row.
     * @throws SQLException when SQLite refuses the row.
     */
    public long insert(SQLiteDatabase db, ContentValues values) throws SQLException {
        long rowId = db.insert(mName, null, values);
        // SQLiteDatabase.insert reports a refused row by returning -1 instead of throwing, so this
        // check is the only way a failure reaches the caller.
        if (rowId == -1) {
            throw new SQLException("Failed to insert into " + mName + ": " + values);
        }
        return rowId;
    }

    /**
     * Inserts all rows in one transaction, so one refused row leaves none in.
     *
     * @return how many rows went in.
     */
    public int bulkInsert(SQLiteDatabase db, ContentValues[] values) throws SQLException {
        db.beginTransaction();
        try {
            // A thrown insert skips setTransactionSuccessful, so endTransaction rolls back every
            // row added so far. An empty array commits an empty transaction and returns 0.
            for (ContentValues row : values) {
                insert(db, row);
            }
            db.setTransactionSuccessful();
            return values.length;
        } finally {
            db.endTransaction();
        }
    }

    public int update(SQLiteDatabase db, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(mName, values, selection, selectionArgs);
    }

    public int delete(SQLiteDatabase db, String selection, String[] selectionArgs) {
        return db.delete(mName, selection, selectionArgs);
    }
}
