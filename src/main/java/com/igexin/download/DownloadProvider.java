/*
 * Keeps download rows in one SQLite table in downloads.db and serves query, update and delete
 * either for the whole table or for a single row. A URI with two or more path segments narrows the
 * operation to the row whose _id is the last segment. A shorter URI uses the caller's selection as
 * given. Every write returns through changed, so observers hear of it before the caller gets the
 * result.
 */
package com.igexin.download;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/** The download rows, in SQLite. Every change notifies Downloads.CONTENT_URI; insert starts DownloadService. */
public class DownloadProvider extends ContentProvider {
    private SQLiteOpenHelper helper;

    public static void setAuthority(String authority) {
        Downloads.CONTENT_URI = Uri.parse("content://" + authority + "/download");
    }

    @Override // android.content.ContentProvider
    public boolean onCreate() {
        // An authority set through setAuthority before the provider is created is kept. Otherwise
        // it defaults to "downloads." plus the package name.
        if (Downloads.CONTENT_URI == null) {
            setAuthority("downloads." + getContext().getPackageName());
        }
        this.helper = new SQLiteOpenHelper(getContext(), "downloads.db", null, 1) {
            @Override // android.database.sqlite.SQLiteOpenHelper
            public void onCreate(SQLiteDatabase db) {
                // status defaults to 190, so a row inserted without a status starts out pending.
                db.execSQL("CREATE TABLE downloads(_id INTEGER PRIMARY KEY AUTOINCREMENT, uri TEXT, no_integrity INTEGER, hint TEXT, _data TEXT, mimetype TEXT, destination INTEGER, visibility INTEGER, control INTEGER, status INTEGER DEFAULT 190, numfailed INTEGER, method INTEGER, lastmod INTEGER, createmod INTEGER, extras TEXT, cookiedata TEXT, useragent TEXT, referer TEXT, total_bytes INTEGER, current_bytes INTEGER, etag TEXT, data_1 TEXT, data_2 TEXT, data_3 TEXT, data_4 TEXT, data_5 TEXT, data_6 TEXT, data_7 TEXT, data_8 TEXT, data_9 TEXT, data_10 INTEGER, iswebicon INTEGER, scanned INTEGER)");
            }

            @Override // android.database.sqlite.SQLiteOpenHelper
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override // android.content.ContentProvider
    public String getType(Uri uri) {
        return null;
    }

    @Override // android.content.ContentProvider
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return this.helper.getReadableDatabase().query("downloads", projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
    }

    @Override // android.content.ContentProvider
    public Uri insert(Uri uri, ContentValues values) {
        // insert ignores its uri argument and always writes to the downloads table. The URI it
        // returns is CONTENT_URI with the new _id appended.
        long id = changed(this.helper.getWritableDatabase().insert("downloads", null, values));
        getContext().startService(new Intent(getContext(), DownloadService.class));
        return ContentUris.withAppendedId(Downloads.CONTENT_URI, id);
    }

    @Override // android.content.ContentProvider
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return changed(this.helper.getWritableDatabase().update("downloads", values, where(uri, selection), args(uri, selectionArgs)));
    }

    @Override // android.content.ContentProvider
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return changed(this.helper.getWritableDatabase().delete("downloads", where(uri, selection), args(uri, selectionArgs)));
    }

    // .../download/<id> adds "_id=?", with the id as last argument
    private static String where(Uri uri, String selection) {
        // Example: .../download/7 with selection "status=?" and args {"192"} becomes "(status=?)
        // AND (_id=?)" with {"192", "7"}. A plain .../download passes both through unchanged.
        return uri.getPathSegments().size() < 2 ? selection : DatabaseUtils.concatenateWhere(selection, "_id=?");
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        return uri.getPathSegments().size() < 2 ? selectionArgs : DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()});
    }

    private <T> T changed(T result) {
        // Observers of the whole table are notified whatever uri the caller used, even when no row
        // changed.
        getContext().getContentResolver().notifyChange(Downloads.CONTENT_URI, null);
        return result;
    }
}
