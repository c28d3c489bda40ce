/*
 * Owns the messages table and its migration history. Each upgrade step, named by newVersion, drops
 * the table and recreates one or more past layouts. Steps that break out of the switch then
 * rebuild the current layout, which matches onCreate, so a database upgraded through any of those
 * steps ends with the same schema as a fresh one. Every rebuild uses DROP TABLE, so stored
 * messages do not survive such a step.
 */
package org.ta.easy.utils.base;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

@SuppressWarnings({"WeakerAccess", "unused"})
public class MessagesTable extends SQLiteTableProvider {

    private static final String TAG = "MessageTable";
    public static final String AUTHORITY = "taxi.marganec.provider";
    private static final String TRIGGER = "prevent_duplicate_keys";
    protected static final String TABLE_NAME = "messages";

    public static final Uri CONTENT_URI = Uri.parse(String.format("content://%s/%s", AUTHORITY, TABLE_NAME));

    MessagesTable() {
        super(TABLE_NAME, true);
    }

    // rowid is SQLite's implicit row key and is not declared in the schema.
    public interface Columns {
        String ROWID = "rowid";
        String ID = "srv_id";
        /**
         * The taxi column exists only in the first layout created by step 5, which the same step
         * drops again, so the current table has no such column.
         */
        @Deprecated
        String SERVICE = "taxi";
        String TYPE = "type";
        String TITLE = "title";
        String MESSAGE = "message";
        String TIME = "time";
        String IMG_LNK = "ilink";
        String ORDER_ID = "ord";
    }

    /**
     * Returns a columns for table process
     *
     * @return Array of columns
     */
    public static String[] getProjection() {
        // Returns the seven declared columns and leaves out rowid and the deprecated taxi column.
        return new String[]{Columns.ID, Columns.TITLE, Columns.MESSAGE, Columns.TIME, Columns.TYPE, Columns.ORDER_ID, Columns.IMG_LNK};
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The composite key on message and time uses binary collation. A second row with
        // byte-identical text and the same time therefore violates the key. srv_id and ord default
        // to 0 when an insert omits them.
        db.execSQL("CREATE TABLE IF NOT EXISTS [messages] ([srv_id]  INTEGER NOT NULL DEFAULT (0),[title] TEXT,[message] TEXT,[time] INTEGER NOT NULL,[type] INTEGER(1), [ilink] TEXT,[ord] INTEGER NOT NULL DEFAULT (0), PRIMARY KEY ([message] COLLATE BINARY , [time] COLLATE BINARY));");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // newVersion is the single step being run, because the provider calls this for each step
        // in turn. For example, from 21 to 23: step 21 creates the layout without defaults and
        // then rebuilds. Steps 22 and 23 each rebuild again, which leaves an empty table in the
        // current layout.
        switch (newVersion) {
            // Steps 22 and 23 do nothing but reach the rebuild after the switch.
            case 23:
            case 22:
                break;
            case 21:
            case 16:
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
                // This schema has no defaults. The rebuild after the switch adds them.
                db.execSQL("CREATE TABLE [messages] ([srv_id] INTEGER NOT NULL,[title] TEXT,[message] TEXT,[time] INTEGER NOT NULL,[type] INTEGER(1),[ilink] TEXT,[ord] INTEGER NOT NULL, PRIMARY KEY ([message] COLLATE BINARY , [time] COLLATE BINARY));");
                break;
            // Steps 15, 11 and 5 each replay older layouts in order, ending with the primary-key
            // layout, and then reach the rebuild. Only the last CREATE decides the layout that
            // remains.
            case 15:
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
                db.execSQL("CREATE TABLE [messages] ([srv_id]  INTEGER NOT NULL,[title] TEXT,[message] TEXT,[time] INTEGER NOT NULL,[type] INTEGER(1),[ilink] TEXT,[ord] INTEGER NOT NULL);");
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
                db.execSQL("CREATE TABLE [messages] ([srv_id] INTEGER NOT NULL,[title] TEXT,[message] TEXT,[time] INTEGER NOT NULL,[type] INTEGER(1),[ilink] TEXT,[ord] INTEGER NOT NULL, PRIMARY KEY ([message] COLLATE BINARY , [time] COLLATE BINARY));");
                break;
            case 11:
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
                db.execSQL("CREATE TABLE [messages] ([srv_id]  INTEGER PRIMARY KEY NOT NULL UNIQUE,[title] TEXT,[message] TEXT,[time] INTEGER NOT NULL,[type] INTEGER(1),[ilink] TEXT,[ord] INTEGER NOT NULL);");
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
                db.execSQL("CREATE TABLE [messages] ([srv_id]  INTEGER NOT NULL,[title] TEXT,[message] TEXT,[time] INTEGER NOT NULL,[type] INTEGER(1),[ilink] TEXT,[ord] INTEGER NOT NULL);");
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
                db.execSQL("CREATE TABLE [messages] ([srv_id] INTEGER NOT NULL,[title] TEXT,[message] TEXT,[time] INTEGER NOT NULL,[type] INTEGER(1),[ilink] TEXT,[ord] INTEGER NOT NULL, PRIMARY KEY ([message] COLLATE BINARY , [time] COLLATE BINARY));");
                break;
            case 5:
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
                db.execSQL("CREATE TABLE [messages] ([srv_id]  INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,[title] TEXT,[message] TEXT,[time] INTEGER NOT NULL,[type] INTEGER(1),[ilink] TEXT,[taxi] INTEGER NOT NULL,[ord] INTEGER NOT NULL);");
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
                db.execSQL("CREATE TABLE [messages] ([srv_id]  INTEGER PRIMARY KEY NOT NULL UNIQUE,[title] TEXT,[message] TEXT,[time] INTEGER NOT NULL,[type] INTEGER(1),[ilink] TEXT,[ord] INTEGER NOT NULL);");
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
                db.execSQL("CREATE TABLE [messages] ([srv_id]  INTEGER NOT NULL,[title] TEXT,[message] TEXT,[time] INTEGER NOT NULL,[type] INTEGER(1),[ilink] TEXT,[ord] INTEGER NOT NULL);");
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
                db.execSQL("CREATE TABLE [messages] ([srv_id] INTEGER NOT NULL,[title] TEXT,[message] TEXT,[time] INTEGER NOT NULL,[type] INTEGER(1),[ilink] TEXT,[ord] INTEGER NOT NULL, PRIMARY KEY ([message] COLLATE BINARY , [time] COLLATE BINARY));");
                break;
            // Step 4 returns before the rebuild. It leaves an AUTOINCREMENT srv_id layout with
            // ilink, which a later step such as 5 replaces.
            case 4:
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
                db.execSQL("CREATE TABLE [messages] ([srv_id]  INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,[title] TEXT,[message] TEXT,[time] INTEGER NOT NULL,[type] INTEGER(1),[ilink] TEXT,[ord] INTEGER NOT NULL);");
                return;
            // Step 2 creates a layout without ilink, then one with ilink, and also skips the
            // rebuild.
            case 2:
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
                db.execSQL("CREATE TABLE [messages] ([srv_id]  INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,[title] TEXT,[message] TEXT,[time] INTEGER NOT NULL,[type] INTEGER(1),[ord] INTEGER NOT NULL);");
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
                db.execSQL("CREATE TABLE [messages] ([srv_id]  INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,[title] TEXT,[message] TEXT,[time] INTEGER NOT NULL,[type] INTEGER(1),[ilink] TEXT,[ord] INTEGER NOT NULL);");
                return;
            // From version 0 or 1, step 2 is the first step that touches the table.
            case 1:
            case 0:
                Log.i(TAG, "Database version 1 or less is not updatable.");
                return;
            // A step with no case, such as 3 or 6, leaves the table as the previous step left it.
            // The same holds for any version step above 23 until a case is added.
            default:
                return;
        }
        // Reached from every case that ends in break.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
        // Matches onCreate's layout, apart from IF NOT EXISTS.
        db.execSQL("CREATE TABLE [messages] ([srv_id] INTEGER NOT NULL DEFAULT (0),[title] TEXT,[message] TEXT,[time] INTEGER NOT NULL,[type] INTEGER(1),[ilink] TEXT,[ord] INTEGER NOT NULL DEFAULT (0), PRIMARY KEY ([message] COLLATE BINARY , [time] COLLATE BINARY));");
    }

    @Override
    public Uri getBaseUri() {
        return CONTENT_URI;
    }

    public static String getTableName() {
        return TABLE_NAME;
    }

}
