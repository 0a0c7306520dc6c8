/*
 * Keeps one GroupMembers row per pair of group_id and userid. Each insert looks the pair up, then
 * updates the member's name, company, join time and account, or inserts a new row. A single
 * instance is created lazily from the application context. The database is opened and closed
 * within each call.
 */
package com.galvatro.android53kf.SqlliteDB;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.galvatro.android53kf.SqlliteDB.Entities.GroupMembers;

/**
 * Access to the GroupMembers table, keyed by group_id and userid.
 */
public class SqlDbGroupMembers {

    private static final String TAG = "SqlDbGroupMembers";

    private static SqlDbGroupMembers sqlDbGroupMembers;
    private static SqlDbOpenHelper sqlDbOpenHelper;

    private SqlDbGroupMembers(Context context) {
        sqlDbOpenHelper = new SqlDbOpenHelper(context);
    }

    public static SqlDbGroupMembers getInstance(Context context) {
        if (sqlDbGroupMembers == null) {
            sqlDbGroupMembers = new SqlDbGroupMembers(context.getApplicationContext());
        }
        return sqlDbGroupMembers;
    }

    /**
     * Updates the member of this group, otherwise inserts it.
     */
    public synchronized boolean insert(GroupMembers entity) {
        boolean result = true;
        SQLiteDatabase db = sqlDbOpenHelper.getWritableDatabase();
        Cursor cursor = null;
        try {
            // Both key values must be non-null to be bound. A null one throws, the exception is
            // caught, and insert returns false without writing.
            cursor = db.rawQuery(SQL.SQLGroupMembers.select, new String[]{entity.getGroup_id(), entity.getUserid()});
            if (cursor.moveToFirst()) {
                // The four data fields come first, then group_id and userid for the WHERE clause.
                // The order must match the placeholders of SQLGroupMembers.update.
                db.execSQL(SQL.SQLGroupMembers.update, new Object[]{entity.getUser_name(), entity.getCompany_id(),
                        entity.getJoin_time(), entity.getAccount(), entity.getGroup_id(), entity.getUserid()});
            } else {
                // The key comes first here, so this order differs from the update above and must
                // follow SQLGroupMembers.insert.
                db.execSQL(SQL.SQLGroupMembers.insert, new Object[]{entity.getGroup_id(), entity.getUserid(),
                        entity.getUser_name(), entity.getCompany_id(), entity.getJoin_time(), entity.getAccount()});
            }
        } catch (Exception e) {
            Log.e(TAG, "insert: GroupMembers " + e.toString());
            result = false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // Closed after every call, so each insert reopens the database through the helper.
            db.close();
        }
        return result;
    }
}
