/*
 * Defines the SQLite table of user profiles, keyed by a server ID, with a required phone and
 * optional names, email, code, picture blob and token. It also exposes the table's content URI,
 * projection and column names. onCreate and the version 20/21 upgrade issue the same column list,
 * and the upgrade drops the table first, so every stored user row is lost. onUpgrade decides by
 * the target version alone.
 */
package org.ta.easy.utils.base;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

public class UserTable extends SQLiteTableProvider {
    private static final String TAG = "UserTable";
    protected final static String TABLE_NAME = "user";
    public final static String AUTHORITY = "taxi.marganec.provider";
    public final static Uri CONTENT_URI = Uri.parse(String.format("content://%s/%s", AUTHORITY, TABLE_NAME));

    /* trigger to prevent duplicate keys */
    private final static String TRIGGER = "prevent_duplicate_keys";

    UserTable () {
        super(TABLE_NAME, true);
    }

    /**
     * Omits ID and PICTURE, so queries built from this array do not return the blob or the server
     * ID; a new array is built on each call.
     */
    public static String[] getProjection() {
        return new String[]{
                Columns.PHONE,
                Columns.CODE,
                Columns.TOKEN,
                Columns.FNAME,
                Columns.LNAME,
                Columns.MNAME,
                Columns.EMAIL
        };
    }

    @Override
    public Uri getBaseUri() {
        return CONTENT_URI;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS makes this a no-op on an existing table. A column change here reaches
        // installed databases only through the matching upgrade statement.
        db.execSQL("CREATE TABLE IF NOT EXISTS [" +
                UserTable.getTableName() + "] ([" +
                Columns.ID + "] INTEGER NOT NULL PRIMARY KEY UNIQUE," +
                "[" + Columns.FNAME + "] TEXT," +
                "[" + Columns.LNAME + "] TEXT," +
                "[" + Columns.MNAME + "] TEXT," +
                "[" + Columns.EMAIL + "] TEXT," +
                "[" + Columns.PHONE + "] TEXT NOT NULL," +
                "[" + Columns.CODE + "] CHAR(8)," +
                "[" + Columns.PICTURE + "] BLOB," +
                "[" + Columns.TOKEN + "] TEXT);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // oldVersion is ignored; for example, a target of 22 falls to default and leaves the table
        // as it is.
        switch (newVersion) {
            // Targets 0 to 2 only log and change no schema.
            case 2:
                Log.i(TAG, "Database version 2 or less is not updatable.");
                break;
            case 0:
            case 1:
                Log.i(TAG, "Database version 1 or less is not updatable.");
                break;
            case 20:
            case 21:
                // The drop is needed because the plain CREATE TABLE below fails if the table still
                // exists.
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
                db.execSQL("CREATE TABLE [" + UserTable.getTableName() + "] ([" +
                        Columns.ID + "] INTEGER NOT NULL PRIMARY KEY UNIQUE," +
                        "[" + Columns.FNAME + "] TEXT," +
                        "[" + Columns.LNAME + "] TEXT," +
                        "[" + Columns.MNAME + "] TEXT," +
                        "[" + Columns.EMAIL + "] TEXT," +
                        "[" + Columns.PHONE + "] TEXT NOT NULL," +
                        "[" + Columns.CODE + "] CHAR(8)," +
                        "[" + Columns.PICTURE + "] BLOB," +
                        "[" + Columns.TOKEN + "] TEXT);");
                break;
            default:
                break;
        }
    }

    /**
     * ID is declared INTEGER PRIMARY KEY, so SQLite makes it an alias of ROWID and both name the
     * same value. PHONE is NOT NULL, so every insert must supply it.
     */
    public interface Columns {
        String ROWID = "rowid";
        String ID = "srv_id";
        String PHONE = "phone";
        String CODE = "code";
        String TOKEN = "token";
        String FNAME = "fname";
        String LNAME = "lname";
        String MNAME = "mname";
        String PICTURE = "ava";
        String EMAIL = "email";
    }

    public static String getTableName() {
        return TABLE_NAME;
    }
}
