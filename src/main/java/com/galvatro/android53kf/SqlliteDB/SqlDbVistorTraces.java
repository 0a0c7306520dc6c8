/*
 * Keeps one row per khid in VistorTraces. insert normalises the entity, asks _select whether the
 * khid exists, and then either overwrites the row through _update or inserts a new one.
 * getLimitVistorList maps up to 100 rows back into VistorsEntity objects with checked cleared, and
 * deleteData empties the table. A single shared instance built by getInstance serves all callers,
 * and every public method is synchronized on it.
 */
package com.galvatro.android53kf.SqlliteDB;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.kf.visitors.entity.VistorsEntity;

import java.util.ArrayList;
import java.util.List;

public class SqlDbVistorTraces {

    private static SqlDbVistorTraces sqlDbVistorTraces;

    /**
     * Built once, from the Context passed to the first getInstance call.
     */
    private static SqlDbOpenHelper sqlDbOpenHelper;

    private static final String TAG = "SqlDbUser";

    /**
     * Replaced on every getInstance call, but no method in this class reads it.
     */
    private static Context context;

    private SqlDbVistorTraces(Context context) {
        this.sqlDbOpenHelper = new SqlDbOpenHelper(context);
    }

    public static SqlDbVistorTraces getInstance(Context context) {
        if (sqlDbVistorTraces == null) {
            sqlDbVistorTraces = new SqlDbVistorTraces(context);
        }
        SqlDbVistorTraces.context = context;
        return sqlDbVistorTraces;
    }

    // Replaces empty text fields with "" so that no null is bound into SQL
    private VistorsEntity empty(VistorsEntity vistorsEntity) {
        if (TextUtils.isEmpty(vistorsEntity.getKhid())) {
            vistorsEntity.setKhid("");
        }
        if (TextUtils.isEmpty(vistorsEntity.getAddress())) {
            vistorsEntity.setAddress("");
        }
        if (TextUtils.isEmpty(vistorsEntity.getCurrentPage())) {
            vistorsEntity.setCurrentPage("");
        }
        if (TextUtils.isEmpty(vistorsEntity.getFormUrl())) {
            vistorsEntity.setFormUrl("");
        }
        if (TextUtils.isEmpty(vistorsEntity.getIp())) {
            vistorsEntity.setIp("");
        }
        if (TextUtils.isEmpty(vistorsEntity.getLoadTime())) {
            vistorsEntity.setLoadTime("");
        }
        if (TextUtils.isEmpty(vistorsEntity.getKeyWord())) {
            vistorsEntity.setKeyWord("");
        }
        if (TextUtils.isEmpty(vistorsEntity.getVistorsName())) {
            vistorsEntity.setVistorsName("");
        }
        return vistorsEntity;
    }


    /**
     * Inserts a new row for the khid, or overwrites the existing one through _update. Returns
     * false when an exception reaches the catch here or _update fails.
     */
    public synchronized boolean insert(VistorsEntity vistorsEntity) {
        boolean flag = true;
        SQLiteDatabase db = sqlDbOpenHelper.getWritableDatabase();
        String sql;
        String[] bindArgs;
        try {
            // Normalising before the lookup means _select binds "" rather than null when khid is
            // empty.
            vistorsEntity = empty(vistorsEntity);
            boolean select = _select(vistorsEntity);
            if (select) {
                // A failure inside _update is passed on as this method's result.
                flag = _update(vistorsEntity);
            } else {
                sql = "insert into VistorTraces(khid ,ip,vistor_name,address,from_url,search_type ,key_word,current_page,page_count,load_time,status) values (?,?,?,?,?,?,?,?,?,?,?)";
                bindArgs = new String[]{
                        vistorsEntity.getKhid(),
                        vistorsEntity.getIp(),
                        vistorsEntity.getVistorsName(),
                        vistorsEntity.getAddress(),
                        vistorsEntity.getFormUrl(),
                        vistorsEntity.getSearchType(),
                        vistorsEntity.getKeyWord(),
                        vistorsEntity.getCurrentPage(),
                        String.valueOf(vistorsEntity.getPageCount()),
                        vistorsEntity.getLoadTime(),
                        String.valueOf(vistorsEntity.getStatus()),
                };
                db.execSQL(sql, bindArgs);
            }
        } catch (Exception e) {
            Log.e(TAG, "insert: user " + e.toString());
            flag = false;
        } finally {
            // Runs after either branch, even when an exception was caught.
            db.close();
        }
        return flag;
    }

    /**
     * True when at least one row has this khid; false when none does, or when an exception was
     * logged.
     */
    public synchronized boolean _select(VistorsEntity vistorsEntity) {
        boolean flag = false;
        SQLiteDatabase db = sqlDbOpenHelper.getWritableDatabase();
        String sql;
        String[] bindArgs;
        Cursor cursor = null;
        try {
            sql = "select * from VistorTraces where khid =? ";
            bindArgs = new String[]{vistorsEntity.getKhid()};
            cursor = db.rawQuery(sql, bindArgs);
            flag = cursor.moveToFirst();
        } catch (Exception e) {
            Log.e(TAG, "_select " + e.toString());
        }finally {
            if (cursor!=null){
                cursor.close();
            }
        }
        return flag;
    }


    /**
     * Overwrites every column except khid on all rows with this khid; returns false only after
     * logging an exception, and does not close the database.
     */
    public synchronized boolean _update(VistorsEntity vistorsEntity) {
        boolean flag = true;
        SQLiteDatabase db = sqlDbOpenHelper.getWritableDatabase();
        String sql;
        String[] bindArgs;
        try {
            sql = "update VistorTraces set ip = ? , vistor_name = ?, address = ?, from_url = ?, search_type = ?,key_word = ?, current_page = ? ,page_count = ?,load_time = ?,status = ?  where khid = ?";
            bindArgs = new String[]{
                    vistorsEntity.getIp(),
                    vistorsEntity.getVistorsName(),
                    vistorsEntity.getAddress(),
                    vistorsEntity.getFormUrl(),
                    vistorsEntity.getSearchType(),
                    vistorsEntity.getKeyWord(),
                    vistorsEntity.getCurrentPage(),
                    String.valueOf(vistorsEntity.getPageCount()),
                    vistorsEntity.getLoadTime(),
                    String.valueOf(vistorsEntity.getStatus()),
                    vistorsEntity.getKhid()
            };
            db.execSQL(sql, bindArgs);
        } catch (Exception e) {
            Log.e(TAG, "_update " + e.toString());
            flag = false;
        }
        return flag;
    }

    /**
     * Removes all rows; returns true whenever execSQL does not throw.
     */
    public synchronized boolean deleteData() {
        SQLiteDatabase db = sqlDbOpenHelper.getWritableDatabase();
        try {
            String sql = "delete from VistorTraces";
            String[] bindArgs = new String[]{};
            db.execSQL(sql, bindArgs);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public synchronized List<VistorsEntity> getLimitVistorList() {
        SQLiteDatabase db = sqlDbOpenHelper.getWritableDatabase();
        String sqlStr;
        String[] bindArgs;
        Cursor cursor = null;
        List<VistorsEntity> vistorsEntities = new ArrayList<>();
        try {
            // With no ORDER BY, SQLite does not specify which rows are returned when the table
            // holds more than 100, or in what order.
            sqlStr = "select * from VistorTraces limit 100";
            bindArgs = new String[]{};
            cursor = db.rawQuery(sqlStr, bindArgs);
            while (cursor.moveToNext()) {
                VistorsEntity vistorsEntity = new VistorsEntity();
                vistorsEntity.setKhid(cursor.getString(cursor.getColumnIndex("khid")));
                vistorsEntity.setIp(cursor.getString(cursor.getColumnIndex("ip")));
                vistorsEntity.setVistorsName(cursor.getString(cursor.getColumnIndex("vistor_name")));
                vistorsEntity.setAddress(cursor.getString(cursor.getColumnIndex("address")));
                vistorsEntity.setFormUrl(cursor.getString(cursor.getColumnIndex("from_url")));
                vistorsEntity.setSearchType(cursor.getString(cursor.getColumnIndex("search_type")));
                vistorsEntity.setKeyWord(cursor.getString(cursor.getColumnIndex("key_word")));
                vistorsEntity.setCurrentPage(cursor.getString(cursor.getColumnIndex("current_page")));
                // page_count and status were stored as text by String.valueOf and are read back
                // here with getInt.
                vistorsEntity.setPageCount(cursor.getInt(cursor.getColumnIndex("page_count")));
                vistorsEntity.setLoadTime(cursor.getString(cursor.getColumnIndex("load_time")));
                vistorsEntity.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
                vistorsEntity.setChecked(false);
                vistorsEntities.add(vistorsEntity);
            }
        } catch (Exception e) {
            // An exception ends the loop, and the rows mapped so far are still returned.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return vistorsEntities;
    }

}
