/*
 * Defines the services table, which holds each service's protocol, address, format and info keyed
 * by srv_id, and supplies the content URI the provider notifies. Its upgrade steps only log, for
 * versions 0 to 2, so the table keeps the layout onCreate builds.
 */
package org.ta.easy.utils.base;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

@SuppressWarnings({"WeakerAccess","unused"})
public final class ServicesTable extends SQLiteTableProvider {

    private static final String TAG = "ServicesTable";
    public static final String AUTHORITY = "taxi.marganec.provider";
    private static final String TRIGGER = "prevent_duplicate_keys";
    protected static final String TABLE_NAME = "services";

    public static final Uri CONTENT_URI = Uri.parse(String.format("content://%s/%s", AUTHORITY, TABLE_NAME));

    ServicesTable() {
        super(TABLE_NAME, true);
    }

    public interface Columns {
        String ROWID = "rowid";
        String ID = "srv_id";
        String PROTOCOL = "web";
        String FORMAT = "srv_f";
        String DETAIL = "srv_info";
        String IP = "srv_ip";
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // All four detail columns are NOT NULL, so an insert missing any of them fails. SQLite
        // does not enforce the CHAR lengths; they only set text affinity.
        db.execSQL("CREATE TABLE IF NOT EXISTS [services] ([srv_id] INTEGER NOT NULL PRIMARY KEY UNIQUE,[web] CHAR (8) NOT NULL,[srv_ip] TEXT NOT NULL,[srv_f] CHAR(5) NOT NULL,[srv_info] CHAR(6) NOT NULL);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Steps above 2 match no case and leave the table untouched.
        switch (newVersion) {
            case 2:
                Log.i(TAG,"Database version 2 or less is not updatable.");
                break;
            case 1:
            case 0:
                Log.i(TAG,"Database version 1 or less is not updatable.");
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
