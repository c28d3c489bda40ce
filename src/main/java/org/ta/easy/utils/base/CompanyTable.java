/*
 * Creates and upgrades the companies table, which stores one setting text per service id, and
 * supplies its content URI to the provider. Databases that existed before step 13 gain this table
 * during upgrade instead of through onCreate.
 */
package org.ta.easy.utils.base;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

@SuppressWarnings("WeakerAccess")
public class CompanyTable extends SQLiteTableProvider {

    private static final String TAG = "CompaniesTable";
    public static final String AUTHORITY = "taxi.marganec.provider";
    private static final String TRIGGER = "prevent_duplicate_keys";
    protected static final String TABLE_NAME = "companies";

    public static final Uri CONTENT_URI = Uri.parse(String.format("content://%s/%s", AUTHORITY, TABLE_NAME));

    CompanyTable() {
        super(TABLE_NAME, true);
    }

    public interface Columns {
        String ROWID = "rowid";
        String ID = "srv_id";
        String JSON = "setting";
    }

    @SuppressWarnings("unused")
    public static String[] getProjection() {
        // Returns the id and the setting column (named JSON here) and leaves out rowid.
        return new String[]{Columns.ID, Columns.JSON};
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // srv_id is the primary key, so inserting a second row with an existing srv_id fails the
        // constraint instead of adding a row.
        db.execSQL("CREATE TABLE IF NOT EXISTS [companies] ([srv_id] INTEGER NOT NULL PRIMARY KEY,[setting] TEXT);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Steps 13 and 21 both run CREATE TABLE IF NOT EXISTS. Upgrading from 10 to 23 creates the
        // table at step 13, and step 21 then finds it present and changes nothing, so stored
        // settings are kept.
        switch (newVersion) {
            case 2:
                Log.i(TAG, "Database version 2 or less is not updatable.");
                break;
            case 13:
            case 21:
                db.execSQL("CREATE TABLE IF NOT EXISTS [companies] ([srv_id] INTEGER NOT NULL PRIMARY KEY,[setting] TEXT);");
                break;
            case 0:
            case 1:
                Log.i(TAG, "Database version 1 or less is not updatable.");
                break;
        }
    }

    @Override
    public Uri getBaseUri() {
        return CONTENT_URI;
    }

    public static String getTableName() {
        return TABLE_NAME;
    }
}
