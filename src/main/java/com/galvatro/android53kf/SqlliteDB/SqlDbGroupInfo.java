/*
 * Keeps one row per group_id in the GroupInfo table. It looks the id up first, then either
 * rewrites the group's other fields or inserts a new row. A single instance is created lazily from
 * the application context. Each call opens the writable database and closes it when done.
 */
package com.galvatro.android53kf.SqlliteDB;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.galvatro.android53kf.SqlliteDB.Entities.GroupInfo;

/**
 * Access to the GroupInfo table, keyed by group_id.
 */
public class SqlDbGroupInfo {

    private static final String TAG = "SqlDbGroupInfo";

    private static SqlDbGroupInfo sqlDbGroupInfo;
    private static SqlDbOpenHelper sqlDbOpenHelper;

    private SqlDbGroupInfo(Context context) {
        sqlDbOpenHelper = new SqlDbOpenHelper(context);
    }

    public static SqlDbGroupInfo getInstance(Context context) {
        if (sqlDbGroupInfo == null) {
            sqlDbGroupInfo = new SqlDbGroupInfo(context.getApplicationContext());
        }
        return sqlDbGroupInfo;
    }

    /**
     * Updates the group with this group_id, otherwise inserts it.
     */
    public synchronized boolean insert(GroupInfo entity) {
        boolean result = true;
        SQLiteDatabase db = sqlDbOpenHelper.getWritableDatabase();
        Cursor cursor = null;
        try {
            // A null group_id cannot be bound as a query argument. The exception is caught,
            // nothing is written, and the method returns false.
            cursor = db.rawQuery(SQL.SQLGroupInfo.select, new String[]{entity.getGroup_id()});
            if (cursor.moveToFirst()) {
                // The id is bound last here, matching the WHERE placeholder of
                // SQLGroupInfo.update. In the insert below it is second, after the name.
                db.execSQL(SQL.SQLGroupInfo.update, new Object[]{entity.getGroup_name(), entity.getCompany_id(),
                        entity.getGroup_time(), entity.getIsTemp(), entity.getGroup_id()});
            } else {
                // The order is name, id, company, time, isTemp; it must follow the column list of
                // SQLGroupInfo.insert.
                db.execSQL(SQL.SQLGroupInfo.insert, new Object[]{entity.getGroup_name(), entity.getGroup_id(),
                        entity.getCompany_id(), entity.getGroup_time(), entity.getIsTemp()});
            }
        } catch (Exception e) {
            // Any failure, whether in the select or in a write, is only logged, and the caller
            // sees false.
            Log.e(TAG, "insert: GroupInfo " + e.toString());
            result = false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // Closed after every call, so the next insert reopens the database through the helper.
            db.close();
        }
        return result;
    }
}
