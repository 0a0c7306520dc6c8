/*
 * Keeps visitor records in two tables: raw JSON objects in VisitorJson, keyed by guestid, and flat
 * rows in VistorTraces, keyed by khid. _insert splits a JSON array string into objects and stores
 * each guest's first object. getLimitVistorList and getLimitVistorListMore read that JSON back,
 * newest by time first, and turn it into VistorsEntity objects, taking display names from the User
 * table through SqlDbMethod. insert performs an upsert on VistorTraces by calling _select and then
 * either _update or a plain insert. Every public method is synchronized on the one shared instance
 * that getInstance returns.
 */
package com.galvatro.android53kf.SqlliteDB;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Log;

import com.kf.visitors.entity.VistorsEntity;
import com.galvatro.android53kf.SqlliteDB.Entities.User;
import com.galvatro.android53kf.utils.Filestool;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SqlDbVistorJson {

    /**
     * Created by the first getInstance call and returned by every later one.
     */
    private static SqlDbVistorJson sqlDbVistorJson;

    /**
     * Static, yet assigned through the constructor; because getInstance runs the constructor only
     * once, it holds the helper built from the first Context passed in.
     */
    private static SqlDbOpenHelper sqlDbOpenHelper;

    private static final String TAG = "SqlDbUser";

    /**
     * Replaced on every getInstance call; read only when rows are mapped back, to reach
     * SqlDbMethod for the User lookup.
     */
    private static Context context;

    private SqlDbVistorJson(Context context) {
        this.sqlDbOpenHelper = new SqlDbOpenHelper(context);
    }

    /**
     * Only the first Context decides which open helper is built; later Contexts only replace the
     * static context field.
     */
    public static SqlDbVistorJson getInstance(Context context) {
        if (sqlDbVistorJson == null) {
            sqlDbVistorJson = new SqlDbVistorJson(context);
        }
        SqlDbVistorJson.context = context;
        return sqlDbVistorJson;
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
     * Returns false only when an exception reaches this catch; when the update branch runs, the
     * result of _update is not checked, so this method still returns true.
     */
    public synchronized boolean insert(VistorsEntity vistorsEntity) {
        boolean flag = true;
        SQLiteDatabase db = sqlDbOpenHelper.getWritableDatabase();
        String sql;
        String[] bindArgs;
        try {
            // Normalising first means _select and the bind arrays see "" rather than null for
            // these eight text fields; searchType is bound as it comes.
            vistorsEntity = empty(vistorsEntity);
            boolean select = _select(vistorsEntity);
            if (select) {
                _update(vistorsEntity);
            } else {
                // The order of the bind array matches this column list; page_count and status are
                // bound as text through String.valueOf.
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
            // Runs after either branch, including when the insert throws.
            db.close();
        }
        return flag;
    }

    /**
     * True when at least one VistorTraces row has this khid; false when none does, or when an
     * exception was logged.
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
     * Drops the first and last characters, splits the rest on "}," and adds the lost "}" back to
     * each piece; for example, the body {"khid":"a"},{"khid":"b"} yields {"khid":"a" and
     * {"khid":"b"}, and the first piece becomes valid again. The input needs at least two
     * characters, or substring throws before any catch.
     */
    public synchronized void _insert(String jsonString) {
        SQLiteDatabase db = sqlDbOpenHelper.getWritableDatabase();
        // Strip the enclosing brackets and split the array into its objects by hand
        String arrayBody = jsonString.substring(1, jsonString.length() - 1);
        Cursor cursor = null;
        // An input of "[]" leaves an empty body, so nothing is stored.
        if(!"".equals(arrayBody)) {
            String[] objects = arrayBody.split("\\},");
            for (int i = 0; i < objects.length; i++) {
                try {
                    String contentJson = objects[i] + "}";
                    JSONObject jsonObject = new JSONObject(contentJson);
                    // A piece that lacks khid or time throws JSONException; that piece is skipped
                    // and the loop goes on with the next one.
                    String guestid=jsonObject.getString("khid");
                    String time=jsonObject.getString("time");
                    String sql = "select * from VisitorJson where guestid = ?";
                    String[] bindArgs = new String[]{guestid};
                    cursor = db.rawQuery(sql, bindArgs);
                    // Inserts only when no row has this guestid yet, so the first stored object
                    // for a guest is kept and later ones are ignored.
                    if(!cursor.moveToNext()) {
                        sql = "insert into VisitorJson(guestid,time,jsonString) values (?,?,?)";
                        bindArgs = new String[]{guestid,time,objects[i] + "}"};
                        db.execSQL(sql, bindArgs);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }finally {
                    // The cursor variable is reused by every piece, so it is closed at the end of
                    // each iteration.
                    if (cursor!=null){
                        cursor.close();
                    }
                }
            }
        }
    }


    /**
     * True whenever execSQL does not throw, including when no row matched the guestid.
     */
    public synchronized Boolean _delete(String guestid) {
        SQLiteDatabase db = sqlDbOpenHelper.getWritableDatabase();
        try{
            String sql = "delete  from VisitorJson where guestid = ?";
            String[] bindArgs = new String[]{guestid};
            db.execSQL(sql,bindArgs);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Overwrites every column except khid on all rows with this khid; it does not close the
     * database, and it returns false only after logging an exception.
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
     * Clears VisitorJson only; VistorTraces is left as it is.
     */
    public synchronized boolean deleteData() {
        SQLiteDatabase db = sqlDbOpenHelper.getWritableDatabase();
        try {
            String sql = "delete from VisitorJson";
            String[] bindArgs = new String[]{};
            db.execSQL(sql, bindArgs);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Reads up to 50 rows ordered by the time column, descending, parses each stored JSON object
     * and builds one entity per row. Any exception, such as a missing key, ends the loop, and the
     * entities built up to that point are returned.
     */
    public synchronized List<VistorsEntity> getLimitVistorList() {
        SQLiteDatabase db = sqlDbOpenHelper.getWritableDatabase();
        String sqlStr;
        String[] bindArgs;
        Cursor cursor = null;
        List<VistorsEntity> vistorsEntities = new ArrayList<>();
        try {
            sqlStr = "select * from VisitorJson order by time desc limit 50";
            bindArgs = new String[]{};
            cursor = db.rawQuery(sqlStr, bindArgs);
            while (cursor.moveToNext()) {
                VistorsEntity vistorsEntity = new VistorsEntity();
                String jsonString = cursor.getString(cursor.getColumnIndex("jsonString"));
                JSONObject jsonObject = new JSONObject(jsonString);
                SqlDbMethod sqlDbMethod = SqlDbMethod.getInstance(context);
                // The User lookup supplies a nickname fallback for rows that have no khname.
                List<User> userList = sqlDbMethod.SelectSQL("select * from User u where u.userid =? ",new String[]{jsonObject.getString("khid")},new User());
                String vistorName= "";
                if(userList!=null&&userList.size()>0){
                    vistorName=userList.get(0).getNickname();
                }
                // The name comes from khname when it is non-empty, otherwise from the first
                // matching user's nickname, otherwise from khid; for example, an empty khname with
                // no matching User gives the khid.
                vistorName=(""+jsonObject.getString("khname")).length()>0?jsonObject.getString("khname"):("".equals(vistorName)?jsonObject.getString("khid"):vistorName);
                // An empty "from" is replaced by a fixed default URL.
                String from=(""+jsonObject.getString("from")).length()>0?jsonObject.getString("from"):"http://www.support.example";
                String search_engine=(""+jsonObject.getString("from"));
                String searchKey=Filestool.getSearchEngine(search_engine);
                // An empty "from" gives the fixed label; otherwise the Filestool result is used
                // only when it is 1 to 11 characters long, so a 12-character or empty result also
                // gives the label.
                search_engine=search_engine.length()>0?((searchKey.length()>11||searchKey.length()==0)?"直接访问":searchKey):"直接访问";
                String keyword=(""+jsonObject.getString("keyword")).length()>0?jsonObject.getString("keyword"):"-";
                // An empty tracesize counts as 1; a non-numeric one throws NumberFormatException
                // and ends the whole read.
                int tracesize=(""+jsonObject.getString("tracesize")).length()>0?Integer.parseInt(jsonObject.getString("tracesize")):1;
                vistorsEntity.setKhid(jsonObject.getString("khid"));
                vistorsEntity.setIp(jsonObject.getString("ip"));
                vistorsEntity.setVistorsName(vistorName);
                vistorsEntity.setAddress(jsonObject.getString("area"));
                vistorsEntity.setFormUrl(from);
                vistorsEntity.setSearchType(search_engine);
                vistorsEntity.setKeyWord(keyword);
                vistorsEntity.setCurrentPage(jsonObject.getString("last_url"));
                vistorsEntity.setPageCount(tracesize);
                vistorsEntity.setLoadTime(jsonObject.getString("time"));
                // status must parse as an int; otherwise the read ends here.
                vistorsEntity.setStatus(Integer.parseInt(jsonObject.getString("status")));
                vistorsEntity.setChecked(false);
                vistorsEntities.add(vistorsEntity);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return vistorsEntities;
    }

    /**
     * Counts every VisitorJson row; the long result is narrowed to int.
     */
    public synchronized int getCount(){
        String sql = "select count(*) from VisitorJson";
        SQLiteStatement statement = sqlDbOpenHelper.getWritableDatabase().compileStatement(sql);
        long count = statement.simpleQueryForLong();
        statement.close();
        return (int) count;
    }

    /**
     * Same mapping as getLimitVistorList, but paged; for example, limit 50 with offset 50 returns
     * rows 51 to 100 in descending time order. Both values are bound as strings.
     */
    public synchronized List<VistorsEntity> getLimitVistorListMore(int limit,int offset) {
        SQLiteDatabase db = sqlDbOpenHelper.getWritableDatabase();
        String sqlStr;
        String[] bindArgs;
        Cursor cursor = null;
        List<VistorsEntity> vistorsEntities = new ArrayList<>();
        try {
            sqlStr = "select * from VisitorJson order by time desc limit ? offset ?";
            bindArgs = new String[]{limit+"",offset+""+""};
            cursor = db.rawQuery(sqlStr, bindArgs);
            while (cursor.moveToNext()) {
                VistorsEntity vistorsEntity = new VistorsEntity();
                String jsonString = cursor.getString(cursor.getColumnIndex("jsonString"));
                JSONObject jsonObject = new JSONObject(jsonString);
                SqlDbMethod sqlDbMethod = SqlDbMethod.getInstance(context);
                List<User> userList = sqlDbMethod.SelectSQL("select * from User u where u.userid =? ",new String[]{jsonObject.getString("khid")},new User());
                String vistorName= "";
                if(userList!=null&&userList.size()>0){
                    vistorName=userList.get(0).getNickname();
                }
                vistorName=(""+jsonObject.getString("khname")).length()>0?jsonObject.getString("khname"):("".equals(vistorName)?jsonObject.getString("khid"):vistorName);
                String from=(""+jsonObject.getString("from")).length()>0?jsonObject.getString("from"):"http://www.support.example";
                String search_engine=(""+jsonObject.getString("from"));
                String searchKey=Filestool.getSearchEngine(search_engine);
                search_engine=search_engine.length()>0?((searchKey.length()>11||searchKey.length()==0)?"直接访问":searchKey):"直接访问";
                String keyword=(""+jsonObject.getString("keyword")).length()>0?jsonObject.getString("keyword"):"-";
                int tracesize=(""+jsonObject.getString("tracesize")).length()>0?Integer.parseInt(jsonObject.getString("tracesize")):1;
                vistorsEntity.setKhid(jsonObject.getString("khid"));
                vistorsEntity.setIp(jsonObject.getString("ip"));
                vistorsEntity.setVistorsName(vistorName);
                vistorsEntity.setAddress(jsonObject.getString("area"));
                vistorsEntity.setFormUrl(from);
                vistorsEntity.setSearchType(search_engine);
                vistorsEntity.setKeyWord(keyword);
                vistorsEntity.setCurrentPage(jsonObject.getString("last_url"));
                vistorsEntity.setPageCount(tracesize);
                vistorsEntity.setLoadTime(jsonObject.getString("time"));
                vistorsEntity.setStatus(Integer.parseInt(jsonObject.getString("status")));
                vistorsEntity.setChecked(false);
                vistorsEntities.add(vistorsEntity);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return vistorsEntities;
    }


}
