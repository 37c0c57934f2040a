/*
 * Stores key/value rows in an SQLite database, one table per URI, with the URI's last path segment
 * choosing the table. Query, insert and update each run CREATE TABLE IF NOT EXISTS first, so a
 * table appears on first use and the helper's onCreate and onUpgrade have nothing to do. Delete
 * drops the whole table rather than removing rows.
 */
package com.jalberix.wiatag.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class SettingsContentProvider extends ContentProvider {

    public static final Uri CONTENT_URI = Uri.parse("content://com.gammagps.gammatag.settings");

    private SettingsDatabaseHelper dbHelper;

    @Override
    public boolean onCreate() {
        dbHelper = new SettingsContentProvider.SettingsDatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        // Opens the database for writing because the CREATE TABLE step below may write even when
        // the caller only reads.
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %s (_id INTEGER PRIMARY KEY " +
                "AUTOINCREMENT, key TEXT, value TEXT)", quoteTableName(uri)));

        // Grouping and having are passed as null and the caller's other arguments go through
        // unchanged, so a table just created returns an empty cursor.
        return db.query(quoteTableName(uri),
                projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %s (_id INTEGER PRIMARY KEY " +
                "AUTOINCREMENT, key TEXT, value TEXT)", quoteTableName(uri)));
        db.insert(quoteTableName(uri), null, values);
        // The row id from db.insert is discarded, so callers always get null back.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Selection and its arguments are ignored: the entire table named by the URI is dropped,
        // and the count returned is always 0.
        db.execSQL(String.format("DROP TABLE IF EXISTS %s", quoteTableName(uri)));
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %s (_id INTEGER PRIMARY KEY " +
                "AUTOINCREMENT, key TEXT, value TEXT)", quoteTableName(uri)));
        return db.update(quoteTableName(uri), values, selection, selectionArgs);
    }

    // The last path segment of the URI names the table; quote it as an SQL identifier.
    private static String quoteTableName(Uri uri) {
        // Embedded double quotes are doubled, so a segment a"b becomes "a""b"; a URI with no path
        // segment gives the table name "null" through String.valueOf.
        return "\"" + String.valueOf(uri.getLastPathSegment()).replace("\"", "\"\"") + "\"";
    }

    private static final class SettingsDatabaseHelper extends SQLiteOpenHelper {

        SettingsDatabaseHelper(Context context) {
            // Version 1 with empty callbacks: the schema is defined only by the CREATE TABLE
            // statements in the provider methods.
            super(context, "settings.bin", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }

    }
}
