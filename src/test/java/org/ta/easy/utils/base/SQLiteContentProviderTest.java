/*
 * Robolectric tests that drive the provider only through the application's ContentResolver,
 * against the same taxiadmin.db file the provider opens. Helpers build ContentValues from
 * key/value pairs, flatten cursors into space-joined strings, and collect the URIs passed to
 * notifyChange. The upgrade tests first write an old-version database with the current onCreate of
 * some tables plus hand-written old schemas, then stamp an old version. Because the provider's
 * first access then finds that version, it has to run its upgrade steps before the assertions can
 * pass.
 */
package org.ta.easy.utils.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.util.Log;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver.NotifiedUri;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Runs through the provider as the host creates it from the manifest. */
@RunWith(RobolectricTestRunner.class)
public class SQLiteContentProviderTest {

    /** messages as steps 5 to 21 leave it: no defaults for srv_id and ord. */
    private static final String OLD_MESSAGES_SCHEMA = "CREATE TABLE [messages] ([srv_id] INTEGER NOT NULL,[title] TEXT,[message] TEXT,[time] INTEGER NOT NULL,[type] INTEGER(1),[ilink] TEXT,[ord] INTEGER NOT NULL, PRIMARY KEY ([message] COLLATE BINARY , [time] COLLATE BINARY));";

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    /**
     * The provider opens this same file, so oldDatabase can prepare it before the provider's first
     * access.
     */
    private final File dbFile = RuntimeEnvironment.getApplication().getDatabasePath("taxiadmin.db");

    @Test
    public void firstAccessCreatesDatabaseWithTablesAndView() {
        // The query only forces the provider to open and create the database, and the cursor is
        // closed at once.
        resolver.query(UserTable.CONTENT_URI, null, null, null, null).close();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(23, db.getVersion());
        // The results are sorted by name, and the "android%" pattern excludes android_metadata,
        // which Android adds to every database.
        assertEquals(List.of("view authority", "table companies", "table messages", "table services",
                        "table settings", "table user"),
                rows(db.rawQuery("SELECT type, name FROM sqlite_master WHERE type IN (?, ?) AND name NOT LIKE ? ORDER BY name",
                        new String[]{"table", "view", "android%"})));
        db.close();
    }

    @Test
    public void insertStoresRowAndNotifiesBaseUri() {
        // The provider's insert hands back the base URI, not a per-row URI.
        assertEquals(UserTable.CONTENT_URI, resolver.insert(UserTable.CONTENT_URI, values("srv_id", 1, "phone", "0501")));
        assertEquals(List.of("1 0501"), rows(resolver.query(UserTable.CONTENT_URI,
                new String[]{UserTable.Columns.ID, UserTable.Columns.PHONE}, null, null, null)));
        assertEquals(List.of(UserTable.CONTENT_URI), notified());
    }

    @Test
    public void refusedInsertIsLoggedNotThrownAndNotStored() {
        // Both this user row holding only srv_id and the second "lang" settings row are refused.
        // The provider logs each refusal at ERROR and returns without throwing, which gives the
        // count of 2.
        resolver.insert(UserTable.CONTENT_URI, values("srv_id", 1));
        resolver.insert(SettingsTable.CONTENT_URI, values("val", "lang", "title", "en"));
        resolver.insert(SettingsTable.CONTENT_URI, values("val", "lang", "title", "ru"));
        assertEquals(List.of(), rows(resolver.query(UserTable.CONTENT_URI, null, null, null, null)));
        assertEquals(List.of("lang en"), rows(resolver.query(SettingsTable.CONTENT_URI, null, null, null, null)));
        assertEquals(2, ShadowLog.getLogsForTag("SQLiteContentProvider").stream()
                .filter(log -> log.type == Log.ERROR).count());
    }

    @Test
    public void bulkInsertCountsRowsAndNotifies() {
        assertEquals(2, resolver.bulkInsert(CompanyTable.CONTENT_URI,
                new ContentValues[]{values("srv_id", 1), values("srv_id", 2)}));
        assertEquals(List.of("1", "2"), rows(resolver.query(CompanyTable.CONTENT_URI,
                new String[]{CompanyTable.Columns.ID}, null, null, null)));
        // A single notification for the whole batch, not one per row.
        assertEquals(List.of(CompanyTable.CONTENT_URI), notified());
    }

    @Test
    public void bulkInsertWithRefusedRowLeavesNoneAndNotifiesNobody() {
        // The second row repeats srv_id 1 and is refused, so the transaction rolls back the first
        // row too. The resolver then gets 0 and no notification is sent.
        assertEquals(0, resolver.bulkInsert(CompanyTable.CONTENT_URI,
                new ContentValues[]{values("srv_id", 1), values("srv_id", 1)}));
        assertEquals(List.of(), rows(resolver.query(CompanyTable.CONTENT_URI, null, null, null, null)));
        assertEquals(List.of(), notified());
    }

    @Test
    public void queryAppliesProjectionSelectionArgumentsAndSortOrder() {
        resolver.insert(MessagesTable.CONTENT_URI, values("title", "a", "message", "m1", "time", 1, "type", 1));
        resolver.insert(MessagesTable.CONTENT_URI, values("title", "b", "message", "m2", "time", 2, "type", 1));
        resolver.insert(MessagesTable.CONTENT_URI, values("title", "c", "message", "m3", "time", 3, "type", 2));
        Cursor c = resolver.query(MessagesTable.CONTENT_URI, MessagesTable.getProjection(),
                MessagesTable.Columns.TYPE + "=?", new String[]{"1"}, MessagesTable.Columns.TIME + " DESC");
        assertArrayEquals(MessagesTable.getProjection(), c.getColumnNames());
        // The type-2 row is filtered out, and the two others come back newest time first. The
        // columns left out of the insert read back as 0 or null.
        assertEquals(List.of("0 b m2 2 1 0 null", "0 a m1 1 1 0 null"), rows(c));
    }

    @Test
    public void updateBySelectionCountsChangesAndNotifiesOnlyOnMatch() {
        resolver.insert(SettingsTable.CONTENT_URI, values("val", "lang", "title", "en"));
        resolver.insert(SettingsTable.CONTENT_URI, values("val", "theme", "title", "dark"));
        assertEquals(1, resolver.update(SettingsTable.CONTENT_URI, values("title", "ru"), "val=?", new String[]{"lang"}));
        assertEquals(List.of("lang ru", "theme dark"), rows(resolver.query(SettingsTable.CONTENT_URI, null, null, null, "val")));
        // Remember the count so the unmatched update below can be shown to add no notification.
        int notifications = notified().size();
        assertEquals(0, resolver.update(SettingsTable.CONTENT_URI, values("title", "x"), "val=?", new String[]{"none"}));
        assertEquals(notifications, notified().size());
    }

    @Test
    public void deleteBySelectionCountsAndRemovesRows() {
        resolver.bulkInsert(CompanyTable.CONTENT_URI,
                new ContentValues[]{values("srv_id", 1), values("srv_id", 2), values("srv_id", 3)});
        // As strings, "2" and "3" are greater than "1", so two rows are removed.
        assertEquals(2, resolver.delete(CompanyTable.CONTENT_URI, "srv_id>?", new String[]{"1"}));
        // The remaining row's second column is null because only srv_id was set.
        assertEquals(List.of("1 null"), rows(resolver.query(CompanyTable.CONTENT_URI, CompanyTable.getProjection(), null, null, null)));
    }

    @Test
    public void getTypeNamesEachTable() {
        assertEquals(SQLiteContentProvider.SERVICES_MIME_TYPE, resolver.getType(ServicesTable.CONTENT_URI));
        assertEquals(SQLiteContentProvider.USERS_MIME_TYPE, resolver.getType(UserTable.CONTENT_URI));
        assertEquals(SQLiteContentProvider.MESSAGES_MIME_TYPE, resolver.getType(MessagesTable.CONTENT_URI));
        assertEquals(SQLiteContentProvider.SETTINGS_MIME_TYPE, resolver.getType(SettingsTable.CONTENT_URI));
        assertEquals(SQLiteContentProvider.COMPANY_MIME_TYPE, resolver.getType(CompanyTable.CONTENT_URI));
    }

    @Test
    public void unknownUriIsRefused() {
        Uri unknown = Uri.parse("content://taxi.marganec.provider/nothing");
        // getType fails with IllegalStateException, while every data call fails with
        // SQLiteException.
        assertThrows(IllegalStateException.class, () -> resolver.getType(unknown));
        assertThrows(SQLiteException.class, () -> resolver.query(unknown, null, null, null, null));
        assertThrows(SQLiteException.class, () -> resolver.insert(unknown, values("srv_id", 1)));
        assertThrows(SQLiteException.class, () -> resolver.update(unknown, values("srv_id", 1), null, null));
        assertThrows(SQLiteException.class, () -> resolver.delete(unknown, null, null));
    }

    @Test
    public void authorityViewJoinsServicesWithUserOnSrvId() {
        resolver.insert(ServicesTable.CONTENT_URI, values("srv_id", 1, "web", "https", "srv_ip", "localhost", "srv_f", "json", "srv_info", "main"));
        resolver.insert(UserTable.CONTENT_URI, values("srv_id", 1, "phone", "0501", "fname", "Ann"));
        resolver.insert(UserTable.CONTENT_URI, values("srv_id", 2, "phone", "0502"));
        // Only srv_id 1 has both a services row and a user row, so the join yields one row and
        // user 2 is dropped.
        assertEquals(List.of("1 https localhost json main Ann null null 0501 null"),
                rows(resolver.query(AuthorityView.CONTENT_URI, null, null, null, null)));
    }

    @Test
    public void writesOnAuthorityViewAreRefused() {
        // Each write method puts its own action name into the refusal message that assertRefused
        // checks.
        assertRefused("insert", () -> resolver.insert(AuthorityView.CONTENT_URI, values("srv_id", 1)));
        assertRefused("bulkInsert", () -> resolver.bulkInsert(AuthorityView.CONTENT_URI, new ContentValues[]{values("srv_id", 1)}));
        assertRefused("update", () -> resolver.update(AuthorityView.CONTENT_URI, values("srv_id", 1), null, null));
        assertRefused("delete", () -> resolver.delete(AuthorityView.CONTENT_URI, null, null));
    }

    @Test
    public void upgradeFrom21RebuildsUserAndMessagesWithDefaults() {
        // This builds a version-21 file in which every table except messages has its current
        // schema, and messages keeps the old one without defaults.
        SQLiteDatabase db = oldDatabase(new ServicesTable(), new UserTable(), new SettingsTable(), new CompanyTable(), new AuthorityView());
        db.execSQL(OLD_MESSAGES_SCHEMA);
        db.insert("user", null, values("srv_id", 1, "phone", "0501"));
        close(db, 21);
        assertUpgradedSchema();
        // The user row written before the upgrade is gone, so the upgrade rebuilds user empty.
        assertEquals(List.of(), rows(resolver.query(UserTable.CONTENT_URI, null, null, null, null)));
    }

    @Test
    public void upgradeFrom9RunsSettingsStep9IntoStep11AndCreatesCompanies() {
        // A version-9 file has neither companies nor the authority view, so the upgrade must
        // create both. The empty view query checks the view.
        SQLiteDatabase db = oldDatabase(new ServicesTable(), new UserTable());
        db.execSQL(OLD_MESSAGES_SCHEMA);
        // The settings table as step 9 expects to find it, before its later steps run.
        db.execSQL("CREATE TABLE [settings] ([srv_id]  INTEGER PRIMARY KEY NOT NULL UNIQUE,[val] CHAR (10) NOT NULL ,[title] TEXT);");
        close(db, 9);
        assertUpgradedSchema();
        assertEquals(List.of(), rows(resolver.query(AuthorityView.CONTENT_URI, null, null, null, null)));
    }

    /** Checks, through the provider, what each table's upgrade steps leave at version 23. */
    private void assertUpgradedSchema() {
        // srv_id and ord are left out. Reading back 0 0 shows the upgrade gave messages its
        // defaults.
        resolver.insert(MessagesTable.CONTENT_URI, values("title", "t", "message", "m", "time", 1));
        assertEquals(List.of("0 0"), rows(resolver.query(MessagesTable.CONTENT_URI,
                new String[]{MessagesTable.Columns.ID, MessagesTable.Columns.ORDER_ID}, null, null, null)));
        resolver.insert(SettingsTable.CONTENT_URI, values("val", "lang", "title", "en"));
        // Refusing this second "lang" shows that val is unique after the upgrade.
        resolver.insert(SettingsTable.CONTENT_URI, values("val", "lang", "title", "ru"));
        assertEquals(List.of("lang en"), rows(resolver.query(SettingsTable.CONTENT_URI, null, null, null, null)));
        resolver.insert(CompanyTable.CONTENT_URI, values("srv_id", 7, "setting", "{}"));
        assertEquals(List.of("7 {}"), rows(resolver.query(CompanyTable.CONTENT_URI, null, null, null, null)));
        SQLiteDatabase db = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // The provider stamped the file with its current version after the upgrade.
        assertEquals(23, db.getVersion());
        db.close();
    }

    private SQLiteDatabase oldDatabase(SQLiteTableProvider... tables) {
        // The databases directory may not exist yet, because the provider has not run in this
        // test.
        dbFile.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
        for (SQLiteTableProvider table : tables) {
            // Writes each table's schema as its current onCreate creates it, without any version
            // stamp.
            table.onCreate(db);
        }
        return db;
    }

    private static void close(SQLiteDatabase db, int version) {
        // Stamping the old version makes the provider's next open treat the file as that version
        // and upgrade it.
        db.setVersion(version);
        db.close();
    }

    private static void assertRefused(String action, ThrowingRunnable write) {
        // The message embeds the action name and the view's name, "authority".
        assertEquals("The action '" + action + "' is unacceptable on authority",
                assertThrows(SQLiteException.class, write).getMessage());
    }

    private List<Uri> notified() {
        List<Uri> uris = new ArrayList<>();
        // Robolectric records every notifyChange made on this resolver during the test, in order.
        for (NotifiedUri notifiedUri : shadowOf(resolver).getNotifiedUris()) {
            uris.add(notifiedUri.uri);
        }
        return uris;
    }

    private static ContentValues values(Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            // Every value is stored as text. SQLite's column affinity turns numeric text into
            // numbers in INTEGER columns, which is why comparisons such as srv_id>? behave
            // numerically.
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        return values;
    }

    /** Each row's columns, joined by spaces; closes the cursor. */
    private static List<String> rows(Cursor c) {
        List<String> rows = new ArrayList<>();
        while (c.moveToNext()) {
            List<String> row = new ArrayList<>();
            for (int i = 0; i < c.getColumnCount(); i++) {
                // getString gives null for SQL NULL, and String.join writes it as "null", which
                // the expected strings rely on.
                row.add(c.getString(i));
            }
            rows.add(String.join(" ", row));
        }
        c.close();
        return rows;
    }
}
