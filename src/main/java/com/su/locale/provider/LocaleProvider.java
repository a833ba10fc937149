/*
 * Keeps a single SQLite table of locales behind a ContentProvider. The helper builds the table and
 * seeds it from a resource array on first open, parsing each code through AppUtils. Query passes
 * the caller's selection through unchanged, while update and delete ignore theirs and act only on
 * the id at the end of the URI. Every write notifies the URI so that cursors returned by query can
 * reload.
 */
package com.su.locale.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.su.locale.R;
import com.su.locale.model.LocaleItem;
import com.su.locale.utils.AppUtils;

/**
 * One table of locales. The preset rows are seeded from R.array.al_merge_codes when the database
 * is first made. Rows are updated and deleted one at a time, by the id appended to the URI.
 */
public class LocaleProvider extends ContentProvider {

    private static final String TABLE = "locales";

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // Version 1 of locales.db; onCreate below runs only when the file does not yet exist, so
        // seeding happens once per install.
        helper = new SQLiteOpenHelper(getContext(), "locales.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Every text column defaults to '', matching the "" that parseLocaleCode gives for
                // absent parts, so rows inserted with only language and country can still be
                // matched by equality. preset_flg marks seeded rows; in_mylist and last_time start
                // at 0.
                db.execSQL("create table " + TABLE + " (_id integer primary key autoincrement"
                        + ", label text not null default ''"
                        + ", language text not null default ''"
                        + ", country text not null default ''"
                        + ", script text not null default ''"
                        + ", variant text not null default ''"
                        + ", preset_flg integer not null default 0"
                        + ", in_mylist integer not null default 0"
                        + ", last_time integer not null default 0)");
                // Each code, e.g. "zh_CN_#Hans", is split into language "zh", country "CN", script
                // "Hans" and variant "", and the row is flagged as preset.
                for (String code : getContext().getResources().getStringArray(R.array.al_merge_codes)) {
                    LocaleItem item = AppUtils.parseLocaleCode(code);
                    ContentValues values = new ContentValues();
                    values.put("label", item.label);
                    values.put("language", item.language);
                    values.put("country", item.country);
                    values.put("script", item.script);
                    values.put("variant", item.variant);
                    values.put("preset_flg", 1);
                    db.insert(TABLE, null, values);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = helper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
        // Registers the cursor on the request URI so that the notifyChange calls in insert, update
        // and delete make loaders holding it re-query.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // SQLiteDatabase.insert returns the new row id, or -1 if the row was not written; that
        // value is appended to the URI as it stands.
        long id = helper.getWritableDatabase().insert(TABLE, null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // The selection arguments are replaced by the URI's id, so exactly one row can match:
        // ".../locales/42" deletes only _id 42.
        int count = helper.getWritableDatabase().delete(TABLE, "_id = ?", idArgs(uri));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Same single-row rule as delete: the given selection is ignored and the values apply to
        // the _id taken from the URI.
        int count = helper.getWritableDatabase().update(TABLE, values, "_id = ?", idArgs(uri));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    private static String[] idArgs(Uri uri) {
        return new String[]{String.valueOf(ContentUris.parseId(uri))};
    }
}
