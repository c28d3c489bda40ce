/*
 * Defines a read-only SQL view named authority that joins the services and user tables on srv_id,
 * so that one row carries a service's connection fields together with the user's name, email,
 * phone and code. The provider registers the view under its own content URI next to the tables,
 * creates it last when the database is built, and rebuilds it when an upgrade passes step 11.
 */
package org.ta.easy.utils.base;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

@SuppressWarnings("WeakerAccess")
public class AuthorityView extends SQLiteTableProvider {

    private static final String TAG = "AuthorityView";
    public static final String AUTHORITY = "taxi.marganec.provider";
    protected static final String TABLE_NAME = "authority";
    public static final Uri CONTENT_URI = Uri.parse(String.format("content://%s/%s", AUTHORITY, TABLE_NAME));

    AuthorityView() {
        // Passes false where the table classes pass true, which is how the provider tells this
        // view apart from the tables.
        super(TABLE_NAME,false);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // INNER JOIN drops any service that has no user row, and a service with two matching user
        // rows appears twice.
        db.execSQL("CREATE VIEW IF NOT EXISTS authority AS SELECT a.srv_id, web, srv_ip, srv_f, srv_info, fname, lname, email, phone, code FROM services as a INNER JOIN user as b ON a.srv_id = b.srv_id;");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The provider calls this once per version step, so newVersion is the step being applied.
        // Only step 11 drops the view and recreates it with the current column list.
        switch (newVersion) {
            case 2:
                Log.i(TAG,"Database version 2 or less is not updatable.");
                break;
            case 11:
                db.execSQL("DROP VIEW IF EXISTS " + TABLE_NAME + ";");
                onCreate(db);
                break;
            case 0:
            case 1:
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

    /**
     * Names of the columns the view returns. ID is the services srv_id, selected as a.srv_id.
     */
    public interface Columns {
        String ROWID = "rowid";
        String ID = "srv_id";
        String EMAIL = "email";
        String PROTOCOL = "web";
        String FORMAT = "srv_f";
        String PHONE = "phone";
        String CODE = "code";
        String DETAIL = "srv_info";
        String IP = "srv_ip";
        String FNAME = "fname";
        String LNAME = "lname";
    }
}
