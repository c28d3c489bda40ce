/*
 * Defines the SQLite table of application settings, where each row pairs a short type key with a
 * text payload, and exposes the table's content URI, query projection and column names. onCreate
 * builds the current layout. onUpgrade chooses a rebuild path from the target version alone. The
 * version 9 and 11 paths both end in the same layout that onCreate builds.
 */
package org.ta.easy.utils.base;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

/**
 * SQLite table holding application settings.
 */
public class SettingsTable extends SQLiteTableProvider {
    private static final String TAG = "SettingsTable";
    protected final static String TABLE_NAME = "settings";
    public final static String AUTHORITY = "taxi.marganec.provider";
    public final static Uri CONTENT_URI = Uri.parse(String.format("content://%s/%s", AUTHORITY, TABLE_NAME));

    /* trigger to prevent duplicate keys */
    private final static String TRIGGER = "prevent_duplicate_keys";

    SettingsTable () {
        super(TABLE_NAME, true);
    }

    /**
     * Lists only the JSON column; a new array is built on each call.
     */
    public static String[] getProjection() {
        return new String[]{
                Columns.JSON
        };
    }

    @Override
    public Uri getBaseUri() {
        return CONTENT_URI;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // TYPE is UNIQUE, so each key holds at most one row, and a second insert with the same key
        // violates the constraint.
        db.execSQL("CREATE TABLE IF NOT EXISTS [" +
                SettingsTable.getTableName() + "] ([" +
                Columns.TYPE + "] CHAR (10) NOT NULL UNIQUE," +
                "[" + Columns.JSON + "] TEXT);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only newVersion is tested and oldVersion is ignored, so an upgrade to 12 changes
        // nothing.
        switch (newVersion) {
            /* update version 9 */
            case 9:
                // The table must already exist here, since DROP TABLE without IF EXISTS fails on a
                // missing table. With no break, the interim layout built next is replaced at once
                // by case 11.
                db.execSQL("DROP TABLE " + TABLE_NAME + ";");
                db.execSQL("CREATE TABLE IF NOT EXISTS [" + TABLE_NAME + "] ([" +
                        Columns.ID + "]  INTEGER PRIMARY KEY NOT NULL UNIQUE," +
                        "[" + Columns.TYPE + "] CHAR (10) NOT NULL ," +
                        "[" + Columns.JSON + "] TEXT);");
            /* update version 11 */
            case 11:
                // Dropping discards every stored setting before the current layout is rebuilt.
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
                db.execSQL("CREATE TABLE IF NOT EXISTS [" +
                        SettingsTable.getTableName() + "] ([" +
                        Columns.TYPE + "] CHAR (10) NOT NULL UNIQUE," +
                        "[" + Columns.JSON + "] TEXT);");
                break;
            // Versions 0 and 1 only log, then fall through into case 7.
            case 0:
            case 1:
                Log.i(TAG, "Database version 1 or less is not updatable.");
            /* update version 7 */
            case 7:
                // IF NOT EXISTS leaves an existing table untouched; a new table gets ID and JSON
                // but no TYPE column.
                db.execSQL("CREATE TABLE IF NOT EXISTS [" +
                        SettingsTable.getTableName() + "] ([" +
                        Columns.ID + "]  INTEGER PRIMARY KEY NOT NULL UNIQUE," +
                        "[" + Columns.JSON + "] TEXT);");
                break;
            default:
                break;
        }
    }

    /**
     * ROWID is SQLite's implicit row id, not a declared column. ID appears only in the version 7
     * and 9 layouts.
     */
    public interface Columns {
        String ROWID = "rowid";
        String TYPE = "val";
        String JSON = "title";
        @Deprecated String ID = "srv_id";
    }

    public static String getTableName() {
        return TABLE_NAME;
    }
}
