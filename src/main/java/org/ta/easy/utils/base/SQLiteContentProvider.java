/*
 * Serves six SQLite objects, five tables and one joined view, through a single content authority.
 * Each request URI passes through the UriMatcher to a table name, and that name selects a
 * SQLiteTableProvider from SCHEMA. The provider method then forwards the call together with the
 * shared helper's database. The nested open helper creates every object in one transaction and, on
 * upgrade, runs each table's onUpgrade once per version step. Writes on the view are refused, and
 * writes notify observers so that cursors returned by query can reload.
 */
package org.ta.easy.utils.base;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings({"WeakerAccess", "unused"})
public class SQLiteContentProvider extends ContentProvider {

    private static final String TAG = "SQLiteContentProvider";

    public static final String AUTHORITY = "taxi.marganec.provider";
    private static final String DATABASE_NAME = "taxiadmin.db";
    // The highest step any table's onUpgrade handles. Raising this value runs the new step number
    // through every table, and a table with no case for it stays unchanged.
    private static final int DATABASE_VERSION = 23;
    static final String GLOB_TABLES_ROWID  = "rowid";
    static final String GLOB_TABLES_ID = "_id";

    // Codes that uriMatcher returns for each path. AUTH belongs to the view.
    private static final int SERVICES = 101;
    private static final int USER = 102;
    private static final int MESSAGES = 103;
    private static final int SETTINGS = 104;
    private static final int COMPANIES = 105;
    private static final int AUTH = 100;

    // The dir subtype marks each URI as a set of rows rather than a single row.
    public static final String SERVICES_MIME_TYPE = String.format("vnd.android.cursor.dir/vnd.%s.services", AUTHORITY);
    public static final String USERS_MIME_TYPE = String.format("vnd.android.cursor.dir/vnd.%s.user",AUTHORITY);
    public static final String MESSAGES_MIME_TYPE = String.format("vnd.android.cursor.dir/vnd.%s.msg", AUTHORITY);
    public static final String SETTINGS_MIME_TYPE = String.format("vnd.android.cursor.dir/vnd.%s.prefs", AUTHORITY);
    public static final String COMPANY_MIME_TYPE = String.format("vnd.android.cursor.dir/vnd.%s.company", AUTHORITY);

    // Keyed by table or view name. Only the five tables and the authority view put in the static
    // block are created, upgraded or served.
    private static final Map<String, SQLiteTableProvider> SCHEMA = new ConcurrentHashMap<>();
    // Holds only single-segment paths such as messages. Any other path yields NO_MATCH, and
    // getTableName then throws.
    private static final UriMatcher uriMatcher;

    // Static, so all provider instances share one helper; it is replaced each time onCreate runs.
    private static SQLiteOpenHelper mHelper;
    private Context mContext;

    static {
        SCHEMA.put(ServicesTable.getTableName(), new ServicesTable());
        SCHEMA.put(UserTable.getTableName(), new UserTable());
        SCHEMA.put(MessagesTable.getTableName(), new MessagesTable());
        SCHEMA.put(SettingsTable.getTableName(), new SettingsTable());
        SCHEMA.put(CompanyTable.getTableName(), new CompanyTable());
        SCHEMA.put(AuthorityView.getTableName(), new AuthorityView());
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AUTHORITY, ServicesTable.getTableName(), SERVICES);
        uriMatcher.addURI(AUTHORITY, UserTable.getTableName(), USER);
        uriMatcher.addURI(AUTHORITY, MessagesTable.getTableName(), MESSAGES);
        uriMatcher.addURI(AUTHORITY, SettingsTable.getTableName(), SETTINGS);
        uriMatcher.addURI(AUTHORITY, CompanyTable.getTableName(), COMPANIES);
        uriMatcher.addURI(AUTHORITY, AuthorityView.getTableName(), AUTH);
    }

    // Maps a matched URI to its SCHEMA key. An unknown URI raises SQLiteException with the match
    // code, which is -1 for NO_MATCH.
    private static String getTableName(Uri uri) {
        int match = uriMatcher.match(uri);
        switch (match) {
            case SERVICES:
                return ServicesTable.getTableName();
            case USER:
                return UserTable.getTableName();
            case MESSAGES:
                return MessagesTable.getTableName();
            case SETTINGS:
                return SettingsTable.getTableName();
            case COMPANIES:
                return CompanyTable.getTableName();
            case AUTH:
                return AuthorityView.getTableName();
            default:
                throw new SQLiteException("Unknown URI " + uri + " with match " + match);
        }
    }

    // True for a two-segment path whose second segment is all digits, such as messages/42. Callers
    // then swap the selection for a lookup on _id with that segment.
    private static boolean hasID(Uri uri) {
        return (uri.getPathSegments() != null
                && uri.getPathSegments().size() == 2
                && TextUtils.isDigitsOnly(uri.getPathSegments().get(1)));
    }

    // Tables see version changes only through this helper's onUpgrade, which SQLiteOpenHelper
    // calls when the stored version is lower than DATABASE_VERSION.
    private static final class SQLiteOpenHelperImpl extends SQLiteOpenHelper {
        SQLiteOpenHelperImpl(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // A single transaction means a failing CREATE leaves no partial schema. The view comes
            // last, after services and user, the two tables it joins.
            db.beginTransaction();
            try {
                doTableCreate(ServicesTable.getTableName(), db);
                doTableCreate(UserTable.getTableName(), db);
                doTableCreate(MessagesTable.getTableName(), db);
                doTableCreate(SettingsTable.getTableName(), db);
                doTableCreate(CompanyTable.getTableName(), db);
                doTableCreate(AuthorityView.getTableName(), db);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i("TEST", "onUpgrade: ver:" + oldVersion + " to: " + newVersion);
            // An exception from any table's migration rolls back the changes made to all six
            // objects.
            db.beginTransaction();
            try {
                doTableUpgrade(ServicesTable.getTableName(), db, oldVersion, newVersion);
                doTableUpgrade(UserTable.getTableName(), db, oldVersion, newVersion);
                doTableUpgrade(MessagesTable.getTableName(), db, oldVersion, newVersion);
                doTableUpgrade(SettingsTable.getTableName(), db, oldVersion, newVersion);
                doTableUpgrade(CompanyTable.getTableName(), db, oldVersion, newVersion);
                doTableUpgrade(AuthorityView.getTableName(), db, oldVersion, newVersion);
                db.setTransactionSuccessful();
            }finally {
                db.endTransaction();
            }
        }

        private void doTableCreate(String table, SQLiteDatabase db) {
            SQLiteTableProvider provider;
            if (SCHEMA.containsKey(table) && (provider = SCHEMA.get(table)) != null) {
                provider.onCreate(db);
            }
        }

        private void doTableUpgrade(String table, SQLiteDatabase db, int oldVersion, int newVersion) {
            SQLiteTableProvider provider;
            if (SCHEMA.containsKey(table) && (provider = SCHEMA.get(table)) != null) {
                // The loop includes oldVersion itself: from 21 to 23 it calls onUpgrade with 21,
                // 22 and 23 as newVersion in turn. Each table's switch therefore acts as a
                // per-step migration, while oldVersion stays the same across calls.
                for (int currVer = oldVersion; currVer <= newVersion; currVer++) {
                    provider.onUpgrade(db, oldVersion, currVer);
                }
            }
        }
    }

    @Override
    public String getType(Uri uri) {
        int match = uriMatcher.match(uri);
        switch (match) {
            case SERVICES:
                return SERVICES_MIME_TYPE;
            case USER:
                return USERS_MIME_TYPE;
            case MESSAGES:
                return MESSAGES_MIME_TYPE;
            case SETTINGS:
                return SETTINGS_MIME_TYPE;
            case COMPANIES:
                return COMPANY_MIME_TYPE;
            default:
                throw new IllegalStateException("Unknown URI " + uri + " with match " + match);
        }
    }

    @Override
    public boolean onCreate() {
        try {
            mContext = getContext();
            mHelper = new SQLiteOpenHelperImpl(getContext());
            return true;
        }catch (Exception e) {
            throw new SQLiteException(e.getMessage());
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = getTableName(uri);
        SQLiteTableProvider tablePro = SCHEMA.get(table);
        if (tablePro == null) {
            throw new SQLiteException("No such table " + table);
        }
        // Replaces the caller's selection and arguments, so a row URI cannot be combined with
        // further filters.
        if(hasID(uri)) {
            selectionArgs = new String[]{uri.getLastPathSegment()};
            selection = GLOB_TABLES_ID + "=?";
        }
        Cursor c = tablePro.query(mHelper.getReadableDatabase(), projection, selection, selectionArgs, sortOrder);
        // Registers the request URI, so a later notifyChange on it tells this cursor to reload.
        c.setNotificationUri(mContext.getContentResolver(), uri);
        return c;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        String table = getTableName(uri);
        SQLiteTableProvider tablePro = SCHEMA.get(table);
        if (tablePro == null) {
            throw new SQLiteException("No such table " + table);
        }
        if(!tablePro.isTable()) {
            throw new SQLiteException("The action 'bulkInsert' is unacceptable on " + table);
        }
        // If the table provider throws SQLException, bulkInserted stays 0; the error is logged and
        // 0 is returned without notifying.
        int bulkInserted = 0;
        try {
            bulkInserted = tablePro.bulkInsert(mHelper.getWritableDatabase(), values);
            if (bulkInserted <= 0) {
                return bulkInserted;
            }
        }catch (SQLException sqle) {
            Log.e(TAG, "" + sqle.getMessage());
            return bulkInserted;
        }
        // Notifies the table's base URI rather than the request URI, unlike delete and update.
        mContext.getContentResolver().notifyChange(tablePro.getBaseUri(), null);
        return bulkInserted;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = getTableName(uri);
        SQLiteTableProvider tablePro = SCHEMA.get(table);
        if (tablePro == null) {
            throw new SQLiteException("No such table " + table);
        }
        if(!tablePro.isTable()) {
            throw new SQLiteException("The action 'insert' is unacceptable on " + table);
        }
        // A failed insert is only logged. The finally block notifies observers whether or not a
        // row was written.
        try {
            tablePro.insert(mHelper.getWritableDatabase(), values);
        } catch (SQLException sqle) {
            Log.e(TAG, "" + sqle.getMessage());
        } finally {
            mContext.getContentResolver().notifyChange(tablePro.getBaseUri(), null);
        }
        // Returns the request URI unchanged, not a URI for the new row.
        return uri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String table = getTableName(uri);
        SQLiteTableProvider tablePro = SCHEMA.get(table);
        if (tablePro == null) {
            throw new SQLiteException("No such table " + table);
        }
        if(!tablePro.isTable()) {
            throw new SQLiteException("The action 'delete' is unacceptable on " + table);
        }
        if(hasID(uri)) {
            selectionArgs = new String[]{uri.getLastPathSegment()};
            selection = GLOB_TABLES_ID + "=?";
        }
        // Observers of the request URI are notified only when at least one row was removed.
        int deleted = tablePro.delete(mHelper.getWritableDatabase(), selection, selectionArgs);
        if (deleted > 0) {
            mContext.getContentResolver().notifyChange(uri, null);
        }
        return deleted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String table = getTableName(uri);
        SQLiteTableProvider tablePro = SCHEMA.get(table);
        if (tablePro == null) {
            throw new SQLiteException("No such table " + table);
        }
        if(!tablePro.isTable()) {
            throw new SQLiteException("The action 'update' is unacceptable on " + table);
        }
        if(hasID(uri)) {
            selectionArgs = new String[]{uri.getLastPathSegment()};
            selection = GLOB_TABLES_ID + "=?";
        }
        // Follows the same rule as delete: notification on the request URI only for a positive
        // count.
        int updated = tablePro.update(mHelper.getWritableDatabase(), values, selection, selectionArgs);
        if (updated > 0) {
            mContext.getContentResolver().notifyChange(uri, null);
        }
        return updated;
    }
}
