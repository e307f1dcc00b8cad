package com.igexin.download;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The download rows, in the SQLite table "downloads". A Uri .../download/<id> addresses one row.
 * Every change notifies Downloads.a, and an insert also starts DownloadService.
 */
public class DownloadProvider extends ContentProvider {
    private SQLiteOpenHelper helper;

    // Sets Downloads.a to content://<authority>/download.
    public static void a(String authority) {
        Downloads.a = Uri.parse("content://" + authority + "/download");
    }

    @Override // android.content.ContentProvider
    public boolean onCreate() {
        if (Downloads.a == null) {
            a("downloads." + getContext().getPackageName());
        }
        this.helper = new SQLiteOpenHelper(getContext(), "downloads.db", null, 1) {
            @Override // android.database.sqlite.SQLiteOpenHelper
            public void onCreate(SQLiteDatabase db) {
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
        long id = this.helper.getWritableDatabase().insert("downloads", null, values);
        getContext().getContentResolver().notifyChange(Downloads.a, null);
        getContext().startService(new Intent(getContext(), DownloadService.class));
        return ContentUris.withAppendedId(Downloads.a, id);
    }

    @Override // android.content.ContentProvider
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = this.helper.getWritableDatabase().update("downloads", values, where(uri, selection), args(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(Downloads.a, null);
        return count;
    }

    @Override // android.content.ContentProvider
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = this.helper.getWritableDatabase().delete("downloads", where(uri, selection), args(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(Downloads.a, null);
        return count;
    }

    // For .../download/<id>, "_id=?" comes first, and args puts the id first.
    private static String where(Uri uri, String selection) {
        if (uri.getPathSegments().size() < 2) {
            return selection;
        }
        return selection == null ? "_id=?" : "_id=? AND (" + selection + ")";
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        if (uri.getPathSegments().size() < 2) {
            return selectionArgs;
        }
        int n = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[n + 1];
        args[0] = uri.getLastPathSegment();
        if (n > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, n);
        }
        return args;
    }
}
