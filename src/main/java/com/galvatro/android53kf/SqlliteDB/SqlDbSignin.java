/*
 * Keeps one Signin row per account, holding its total as text. The single instance is created
 * lazily from the application context. insert looks the account up, then updates its total or adds
 * a row, opening and closing the database within the call.
 */
package com.galvatro.android53kf.SqlliteDB;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.galvatro.android53kf.SqlliteDB.Entities.Signin;

/**
 * Access to the Signin table: one row per account holding its sign-in total.
 */
public class SqlDbSignin {

    private static final String TAG = "SqlDbSignin";

    private static SqlDbSignin sqlDbSignin;
    private static SqlDbOpenHelper sqlDbOpenHelper;

    private SqlDbSignin(Context context) {
        sqlDbOpenHelper = new SqlDbOpenHelper(context);
    }

    public static SqlDbSignin getInstance(Context context) {
        if (sqlDbSignin == null) {
            sqlDbSignin = new SqlDbSignin(context.getApplicationContext());
        }
        return sqlDbSignin;
    }

    /**
     * Updates the total of the account's row, otherwise inserts one.
     */
    public synchronized boolean insert(Signin entity) {
        boolean result = true;
        SQLiteDatabase db = sqlDbOpenHelper.getWritableDatabase();
        Cursor cursor = null;
        try {
            // A null account cannot be bound, so the call fails, is logged, and returns false. Any
            // row returned counts as a match.
            cursor = db.rawQuery(SQL.SQLSignin.select_signin_num, new String[]{entity.getAccount()});
            if (cursor.moveToFirst()) {
                // Overwrites the stored total with the given text; nothing is added to the old
                // value.
                db.execSQL(SQL.SQLSignin._update, new Object[]{entity.getTotal(), entity.getAccount()});
            } else {
                // Binds the account, then the total, which must match the placeholder order of
                // SQLSignin._insert.
                db.execSQL(SQL.SQLSignin._insert, new Object[]{entity.getAccount(), entity.getTotal()});
            }
        } catch (Exception e) {
            Log.e(TAG, "insert: Signin " + e.toString());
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
