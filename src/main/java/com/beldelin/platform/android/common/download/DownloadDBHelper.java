/*
 * Keeps DownloadInfo records in one SQLite table keyed by download url, through a single helper
 * shared by the whole process. saveInfo writes a whole row, inserting or replacing it. updataInfos
 * changes only the progress columns of an existing row. getInfo and getInfoByPackage read one row
 * back into a new DownloadInfo. The public methods are synchronized on the instance, so calls from
 * different threads run one at a time.
 */
package com.beldelin.platform.android.common.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The downloads, one row per url, in SQLite.
 */
public class DownloadDBHelper extends SQLiteOpenHelper {
    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static DownloadDBHelper instance;

    private DownloadDBHelper(Context context) {
        // Database version 1; onUpgrade does nothing, so raising the version leaves the existing
        // table unchanged.
        super(context, "beldelin_download.db", null, 1);
    }

    public static synchronized DownloadDBHelper getInstance(Context context) {
        if (instance == null) {
            // Built on the application context so the helper does not keep the caller's activity.
            instance = new DownloadDBHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // download_url is the primary key, so there is one row per url. The column is spelled
        // compelete_size, and saveInfo, updataInfos and query must use the same spelling.
        db.execSQL("CREATE TABLE download_info (download_url TEXT PRIMARY KEY, app_name TEXT, package_name TEXT,"
                + " version_code TEXT, version_name TEXT, total_size INTEGER, compelete_size INTEGER,"
                + " last_modified INTEGER, user_id TEXT, is_send INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public synchronized DownloadInfo getInfo(String url) {
        return query("download_url", url);
    }

    public synchronized DownloadInfo getInfoByPackage(String packageName) {
        // package_name is not unique; when several rows match, query returns the one with the
        // highest rowid.
        return query("package_name", packageName);
    }

    public synchronized void saveInfo(DownloadInfo info) {
        ContentValues values = new ContentValues();
        values.put("download_url", info.getDownloadUrl());
        values.put("app_name", info.getAppName());
        values.put("package_name", info.getPackageName());
        values.put("version_code", info.getVersionCode());
        values.put("version_name", info.getVersionName());
        values.put("total_size", info.getTotalSize());
        values.put("compelete_size", info.getCompeleteSize());
        values.put("last_modified", info.getLastModified());
        values.put("user_id", info.getUserId());
        values.put("is_send", info.getIsSend());
        // CONFLICT_REPLACE deletes any row with the same url and inserts this one, so every column
        // is overwritten.
        getWritableDatabase().insertWithOnConflict("download_info", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized void delete(String url) {
        getWritableDatabase().delete("download_info", "download_url = ?", new String[]{url});
    }

    public synchronized void updataInfos(long compeleteSize, long lastModified, String url) {
        ContentValues values = new ContentValues();
        values.put("compelete_size", compeleteSize);
        values.put("last_modified", lastModified);
        // When no row has this url, nothing is written; the count of changed rows is ignored.
        getWritableDatabase().update("download_info", values, "download_url = ?", new String[]{url});
    }

    private DownloadInfo query(String column, String value) {
        // The column name is joined into the SQL text while the value is bound as an argument;
        // "rowid DESC" with limit "1" picks the newest matching row.
        Cursor c = getReadableDatabase().query("download_info", null, column + " = ?", new String[]{value},
                null, null, "rowid DESC", "1");
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            // The arguments follow the constructor's order, so download_url is read fifth, not
            // first.
            return new DownloadInfo(c.getString(c.getColumnIndexOrThrow("app_name")),
                    c.getString(c.getColumnIndexOrThrow("package_name")),
                    c.getString(c.getColumnIndexOrThrow("version_code")),
                    c.getString(c.getColumnIndexOrThrow("version_name")),
                    c.getString(c.getColumnIndexOrThrow("download_url")),
                    c.getLong(c.getColumnIndexOrThrow("total_size")),
                    c.getLong(c.getColumnIndexOrThrow("compelete_size")),
                    c.getLong(c.getColumnIndexOrThrow("last_modified")),
                    c.getString(c.getColumnIndexOrThrow("user_id")),
                    c.getInt(c.getColumnIndexOrThrow("is_send")));
        } finally {
            // The cursor is closed on every path, including the early return of null.
            c.close();
        }
    }
}
