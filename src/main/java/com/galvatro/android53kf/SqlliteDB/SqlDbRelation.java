package com.galvatro.android53kf.SqlliteDB;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.galvatro.android53kf.SqlliteDB.Entities.Relation;

import java.util.List;

/**
 * Access to the Relation table. A relation is keyed by myid, userid and companyid; the talk list
 * joins this table, so every insert leaves a row for its key, whatever isAble says.
 */
public class SqlDbRelation {

    private static final String TAG = "SqlDbRelation";

    private static SqlDbRelation sqlDbRelation;
    private static SqlDbOpenHelper sqlDbOpenHelper;

    private SqlDbRelation(Context context) {
        sqlDbOpenHelper = new SqlDbOpenHelper(context);
    }

    public static SqlDbRelation getInstance(Context context) {
        if (sqlDbRelation == null) {
            sqlDbRelation = new SqlDbRelation(context.getApplicationContext());
        }
        return sqlDbRelation;
    }

    /**
     * Updates isAble of the row with the same key, otherwise inserts a new row. Null key fields
     * are stored as "", because rawQuery rejects null arguments.
     */
    public synchronized boolean insert(Relation entity) {
        boolean result = true;
        SQLiteDatabase db = sqlDbOpenHelper.getWritableDatabase();
        Cursor cursor = null;
        try {
            String myid = entity.getMyid() == null ? "" : entity.getMyid();
            String userid = entity.getUserid() == null ? "" : entity.getUserid();
            String companyid = entity.getCompanyid() == null ? "" : entity.getCompanyid();
            cursor = db.rawQuery(SQL.SQLRelation._select, new String[]{myid, userid, companyid});
            if (cursor.moveToFirst()) {
                db.execSQL(SQL.SQLRelation._update, new Object[]{entity.getIsAble(), myid, userid, companyid});
            } else {
                db.execSQL(SQL.SQLRelation.insert, new Object[]{companyid, entity.getIsAble(), userid, myid,
                        entity.getIsStartFriend()});
            }
        } catch (Exception e) {
            Log.e(TAG, "insert: Relation " + e.toString());
            result = false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }
        return result;
    }

    /**
     * Inserts each relation on its own; returns false if any of them failed.
     */
    public synchronized boolean insert(List<Relation> relations) {
        boolean result = true;
        for (Relation relation : relations) {
            result = insert(relation) && result;
        }
        return result;
    }

    /**
     * isStartFriend of the first relation to userid, 0 when there is none.
     */
    public synchronized int select_relation(String userid) {
        int result = 0;
        SQLiteDatabase db = sqlDbOpenHelper.getWritableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(SQL.SQLRelation._select_userid, new String[]{userid});
            if (cursor.moveToFirst()) {
                result = cursor.getInt(0);
            }
        } catch (Exception e) {
            Log.e(TAG, "select_relation " + e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }
        return result;
    }
}
