/*
 * Keeps one row per company_id in the Company table by turning an insert into an update when the
 * id already exists. A single instance is created lazily from the application context and reused.
 * Each single insert opens the writable database, runs a select, then an update or an insert, and
 * closes the database. Both insert methods are synchronized on that instance.
 */
package com.galvatro.android53kf.SqlliteDB;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.galvatro.android53kf.SqlliteDB.Entities.Company;

import java.util.List;

/**
 * Access to the Company table, keyed by company_id.
 */
public class SqlDbCompany {

    private static final String TAG = "SqlDbCompany";

    private static SqlDbCompany sqlDbCompany;
    /**
     * Static, and assigned in the constructor, so it belongs to the single instance that
     * getInstance creates.
     */
    private static SqlDbOpenHelper sqlDbOpenHelper;

    private SqlDbCompany(Context context) {
        sqlDbOpenHelper = new SqlDbOpenHelper(context);
    }

    public static SqlDbCompany getInstance(Context context) {
        if (sqlDbCompany == null) {
            // The application context is used so that the long-lived instance does not keep a
            // caller's Activity alive.
            sqlDbCompany = new SqlDbCompany(context.getApplicationContext());
        }
        return sqlDbCompany;
    }

    /**
     * Updates the company with this company_id, otherwise inserts it. A null name is stored as the
     * column default.
     */
    public synchronized boolean insert(Company entity) {
        boolean result = true;
        SQLiteDatabase db = sqlDbOpenHelper.getWritableDatabase();
        Cursor cursor = null;
        try {
            // A null company_id cannot be bound as a query argument. The exception is caught,
            // nothing is written, and the method returns false.
            cursor = db.rawQuery(SQL.SQLCompany._select, new String[]{entity.getCompany_id()});
            if (cursor.moveToFirst()) {
                // The argument order here, name, image, note, then id, must match the placeholders
                // of SQLCompany._update. It differs from the insert order below.
                db.execSQL(SQL.SQLCompany._update, new Object[]{entity.getCompany_name(),
                        entity.getCompanyHeadImg(), entity.getCompany_note(), entity.getCompany_id()});
            } else {
                db.execSQL(SQL.SQLCompany.insert, new Object[]{entity.getCompany_id(),
                        entity.getCompany_name(), entity.getCompanyHeadImg(), entity.getCompany_note()});
            }
        } catch (Exception e) {
            Log.e(TAG, "insert: Company " + e.toString());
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

    /**
     * Inserts each company on its own; returns false if any of them failed.
     */
    public synchronized boolean insert(List<Company> companies) {
        boolean result = true;
        for (Company company : companies) {
            // insert(company) is evaluated before result, so one failure does not skip the rest.
            // For example, outcomes true, false, true still try all three and return false. An
            // empty list returns true. The nested synchronized call reenters the lock this method
            // already holds.
            result = insert(company) && result;
        }
        return result;
    }
}
