package com.galvatro.android53kf.SqlliteDB;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * The generic gateway to DB53.DB: queries mapped onto entities, plain statements and the unread
 * counts. It is shared by UI and background threads, so the methods are synchronized and the
 * database is never closed here.
 */
public class SqlDbMethod {

    private static final String TAG = "SqlDbMethod";

    private static SqlDbMethod sqlDbMethod;
    private static SqlDbOpenHelper sqlDbOpenHelper;

    private SqlDbMethod(Context context) {
        sqlDbOpenHelper = new SqlDbOpenHelper(context);
    }

    /**
     * The helper is built from the application context of the first call.
     */
    public static SqlDbMethod getInstance(Context context) {
        if (sqlDbMethod == null) {
            sqlDbMethod = new SqlDbMethod(context.getApplicationContext());
        }
        return sqlDbMethod;
    }

    /**
     * Runs the query and returns one new instance of prototype's class per row. Each column is
     * copied into the field of the same name (String, int or long); columns without such a field
     * and NULL values are skipped. Returns null when no row matches or the query fails.
     */
    @SuppressWarnings("unchecked")
    public synchronized <T> List<T> SelectSQL(String sql, String[] args, T prototype) {
        List<T> list = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = sqlDbOpenHelper.getWritableDatabase();
            cursor = db.rawQuery(sql, args);
            Class<?> type = prototype.getClass();
            String[] columns = cursor.getColumnNames();
            while (cursor.moveToNext()) {
                T entity = (T) type.newInstance();
                for (int i = 0; i < columns.length; i++) {
                    Field field = getField(type, columns[i]);
                    if (field == null || cursor.isNull(i)) {
                        continue;
                    }
                    Class<?> fieldType = field.getType();
                    if (fieldType == String.class) {
                        field.set(entity, cursor.getString(i));
                    } else if (fieldType == int.class || fieldType == Integer.class) {
                        field.set(entity, cursor.getInt(i));
                    } else if (fieldType == long.class || fieldType == Long.class) {
                        field.set(entity, cursor.getLong(i));
                    }
                }
                if (list == null) {
                    list = new ArrayList<T>();
                }
                list.add(entity);
            }
        } catch (Exception e) {
            Log.e(TAG, "SelectSQL " + e.toString());
            list = null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    private static Field getField(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            if (Modifier.isStatic(field.getModifiers())) {
                return null;
            }
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            return null;
        }
    }

    /**
     * Returns false when the statement fails.
     */
    public synchronized boolean execSQL(String sql, String[] args) {
        try {
            sqlDbOpenHelper.getWritableDatabase().execSQL(sql, args);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "execSQL " + e.toString());
            return false;
        }
    }

    public synchronized boolean execSQL(String sql) {
        try {
            sqlDbOpenHelper.getWritableDatabase().execSQL(sql);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "execSQL " + e.toString());
            return false;
        }
    }

    /**
     * Unread messages from userid to myid, leave messages and deleted ones left out.
     */
    public synchronized int selectNotReadMessageNum(String userid, String myid) {
        return count(SQL.SQLMessage.select_notReadNum, new String[]{userid, myid});
    }

    /**
     * Unread messages to myid from every sender that has a Relation row.
     */
    public synchronized int selectNotReadMessageNumTotal(String myid) {
        return count(SQL.SQLMessage.select_notReadNumTotal, new String[]{myid});
    }

    private int count(String sql, String[] args) {
        int result = 0;
        Cursor cursor = null;
        try {
            cursor = sqlDbOpenHelper.getWritableDatabase().rawQuery(sql, args);
            if (cursor.moveToFirst()) {
                result = cursor.getInt(0);
            }
        } catch (Exception e) {
            Log.e(TAG, "count " + e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }
}
