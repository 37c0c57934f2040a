/*
 * Creates and migrates the SQLite table of stored locations. Each row holds a provider, raw cell
 * data, times, coordinates, extra JSON and a flag bitmask. A fresh install gets every column from
 * onCreate, while onUpgrade adds columns according to the starting version and then sets flag bits
 * on existing rows.
 */
package com.jalberix.wiatag.core.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class LocationDatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "wiatag.db";
    /**
     * Raising this makes Android call onUpgrade on existing databases, so a new column belongs
     * both in onCreate and in an onUpgrade step.
     */
    private static final int DATABASE_VERSION = 9;

    public LocationDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE locations (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "provider TEXT," +
                "lbs BLOB," +
                "time INTEGER," +
                "device_time INTEGER," +
                "lat REAL," +
                "lon REAL," +
                "altitude REAL," +
                "speed REAL," +
                "bearing REAL," +
                "accuracy REAL," +
                "params_json TEXT," +
                "battery INTEGER," +
                "image TEXT," +
                "column_statuses_json TEXT," +
                "flags INTEGER," +
                "column_mock_location INTEGER" +
                ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A database at version 5 or 6 gets the columns its version lacks, and one at 5 to 7
        // going to 8 or 9 gets the mock-location column too.
        if (oldVersion == 5 && newVersion >= 6) {
            db.execSQL("ALTER TABLE locations ADD COLUMN params_json TEXT DEFAULT ''");
            db.execSQL("ALTER TABLE locations ADD COLUMN battery INTEGER");
            db.execSQL("ALTER TABLE locations ADD COLUMN image TEXT");
            db.execSQL("ALTER TABLE locations ADD COLUMN column_statuses_json TEXT");

            // Every row stored at version 5 gets value 2 set in flags, with one update per row
            // keyed by _id.
            Cursor cursor = db.query("locations",
                    new String[]{"_id", "flags"},
                    null, null, null, null, null
            );

            if (cursor.moveToFirst()) {
                ContentValues values = new ContentValues();
                do {
                    values.clear();
                    int flags = cursor.getInt(cursor.getColumnIndex("flags"));
                    values.put("flags", flags | 2);
                    db.update("locations", values,
                            "_id=?",
                            new String[]{String.valueOf(cursor.getInt(cursor.getColumnIndex("_id")))}
                    );
                } while (cursor.moveToNext());
            }
            cursor.close();

        } else if (oldVersion == 6 && newVersion >= 7) {
            db.execSQL("ALTER TABLE locations ADD COLUMN battery INTEGER");
            db.execSQL("ALTER TABLE locations ADD COLUMN image TEXT");
            db.execSQL("ALTER TABLE locations ADD COLUMN column_statuses_json TEXT");
        }
        // Runs after either branch above, so a version 5 database going to 9 gets its four columns
        // first and then this one. A version 7 database gets only this column.
        if (oldVersion >= 5 && oldVersion <= 7 && (newVersion == 8 || newVersion == 9)) {
            db.execSQL("ALTER TABLE locations ADD COLUMN column_mock_location INTEGER");
        }

        // Runs for any upgrade to 9, including from 8, and marks rows with a non-empty image with
        // value 1024. Rows from version 5 or 6 have a freshly added null image, so they are not
        // marked.
        if (newVersion == 9) {
            db.execSQL(
                    "UPDATE locations SET flags=(flags|1024) " +
                            "WHERE image IS NOT NULL AND image !=''"
            );
        }

    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Reusing onUpgrade keeps a downgrade from throwing, which is SQLiteOpenHelper's default
        // behaviour. For 9 to 8 no condition matches, so nothing runs.
        onUpgrade(db, oldVersion, newVersion);
    }
}
