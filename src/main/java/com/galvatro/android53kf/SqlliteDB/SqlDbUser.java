/*
 * Keeps one process-wide SqlDbUser with one SqlDbOpenHelper and writes User rows through it,
 * upserting by userid. insert(User) first replaces blank fields with "" through empty, asks
 * _select whether a row with that userid exists, and then either calls _update or runs a plain
 * INSERT. insert(List) wraps repeated insert(User) calls in one transaction on the helper's shared
 * database; that is why the single insert closes the database only when no transaction is open.
 * insert, _select and _update synchronize on the single instance, so calls through it run one at a
 * time and insert(List) can re-enter insert(User).
 */
package com.galvatro.android53kf.SqlliteDB;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.galvatro.android53kf.SqlliteDB.Entities.User;

import java.util.List;

public class SqlDbUser {


    /**
     * These fields are static, so the helper built for the first instance serves every caller for
     * the life of the process.
     */
    private static SqlDbUser sqlDbUser;
    private static SqlDbOpenHelper sqlDbOpenHelper;

    private static final String TAG = "SqlDbUser";

    private static Context context;

    private SqlDbUser(Context context) {
        sqlDbOpenHelper = new SqlDbOpenHelper(context);
    }

    /**
     * The helper keeps the Context from the first call; later calls only replace the static
     * context field and never reach the helper.
     */
    public static SqlDbUser getInstance(Context context) {
        if (sqlDbUser == null) {
            sqlDbUser = new SqlDbUser(context);
        }
        SqlDbUser.context = context;
        return sqlDbUser;
    }

    //实体字段空判断

    private User empty(User entity)
    {
        // TextUtils.isEmpty is true for null and for "", so each listed field leaves as a non-null
        // string. The same object is changed and returned. Example: a User with a null userid
        // comes out with userid "".
        if (TextUtils.isEmpty(entity.getAccount())) {
            entity.setAccount("");
        }

        if (TextUtils.isEmpty(entity.getArea())) {
            entity.setArea("");
        }
        if (TextUtils.isEmpty(entity.getCompanyid())) {
            entity.setCompanyid("");
        }
        if (TextUtils.isEmpty(entity.getEmail())) {
            entity.setEmail("");
        }
        if (TextUtils.isEmpty(entity.getHeadimg())) {
            entity.setHeadimg("");
        }
        if (TextUtils.isEmpty(entity.getMobile())) {
            entity.setMobile("");
        }
        if (TextUtils.isEmpty(entity.getNickname())) {
            entity.setNickname("");
        }
        if (TextUtils.isEmpty(entity.getNote())) {
            entity.setNote("");
        }
        if (TextUtils.isEmpty(entity.getRole())) {
            entity.setRole("");
        }
        if (TextUtils.isEmpty(entity.getSex())) {
            entity.setSex("");
        }
        if (TextUtils.isEmpty(entity.getUserid())) {
            entity.setUserid("");
        }
        return entity;
    }

    // 单个添加
    public synchronized boolean insert(User entity){
        // result becomes false only when an exception reaches the catch below, so a false returned
        // by _update still leaves insert returning true.
        boolean result = false;
        SQLiteDatabase db =sqlDbOpenHelper.getWritableDatabase();

        try {
            result =true;
            // This runs before _select so getUserid is never null when it is bound as the query
            // argument.
            empty(entity);
            // This is an upsert keyed on userid: an existing row is updated in place. Example: two
            // users with no userid are both stored as "", so the second insert updates the first
            // one's row instead of adding a new row.
            if(_select(entity))
            {
                _update(entity);
            }
            else {
                // The nickname and headimg columns are bound from getBname and getImage, which
                // empty does not touch, and guest_ip is not written.
                db.execSQL("insert into User(sex,area,nickname,headimg,userid,role,account,note,mobile,email,companyid) values (?,?,?,?,?,?,?,?,?,?,?)", new String[]{
                        entity.getSex(),
                        entity.getArea(),
                        entity.getBname(),
                        entity.getImage(),
                        entity.getUserid(),
                        entity.getRole(),
                        entity.getAccount(),
                        entity.getNote(),
                        entity.getMobile(),
                        entity.getEmail(),
                        entity.getCompanyid()});
            }
        } catch (Exception e) {
            Log.e(TAG,"insert: user "+e.toString());
            result = false;
            return result;
        }
        finally{
            // insert(List) runs this inside its transaction on the same database.
            if (!db.inTransaction()) {
                // Closing the helper's shared database makes the next getWritableDatabase call
                // reopen it.
                db.close();
            }
        }
        return result;
    }

    public synchronized boolean _select(User entity)
    {
        boolean result =false;
        // This uses the helper's cached writable database and leaves it open; only the cursor is
        // closed.
        SQLiteDatabase db =sqlDbOpenHelper.getWritableDatabase();
        Cursor cursor= null;
        try {
            cursor = db.rawQuery("select * from User u where u.userid =? ", new String[]{entity.getUserid()});
            // moveToFirst is true when at least one row matched. An exception is logged and yields
            // false, which makes insert fall through to a plain INSERT.
            result = cursor.moveToFirst();
        }catch (Exception e){
            Log.e(TAG,"_select "+e.toString());
        }finally {
            if(cursor != null)
            {
                cursor.close();
            }
        }

        return result;

    }

    public synchronized boolean _update(User entity)
    {
        boolean result =true;
        SQLiteDatabase db =sqlDbOpenHelper.getWritableDatabase();
        try {
            // The WHERE clause matches by userid only, so every row sharing that userid is
            // overwritten, including all rows stored with "".
            db.execSQL("update User set sex =? , area =?, nickname =?, headimg =?, role =?,account =?, note =?,mobile =?,email =?,companyid =?  where userid =?", new String[]{
                    entity.getSex(),
                    entity.getArea(),
                    entity.getBname(),
                    entity.getImage(),
                    entity.getRole(),
                    entity.getAccount(),
                    entity.getNote(),
                    entity.getMobile(),
                    entity.getEmail(),
                    entity.getCompanyid(),
                    entity.getUserid()});
        } catch (Exception e) {
            Log.e(TAG,"_update "+e.toString());
            result = false;
        }
        return result;
    }

    // 批量添加
    public synchronized boolean insert(List<User> users){
        SQLiteDatabase db =sqlDbOpenHelper.getWritableDatabase();
        // getWritableDatabase hands back the same open database object that insert(User) later
        // gets, so each row's statements join this transaction and the rows are committed together
        // at endTransaction.
        db.beginTransaction();
        try {
            // insert(User) catches its own exceptions and returns false, and the loop does not
            // read that value. The transaction is therefore still marked successful, and the other
            // rows commit even when one row fails.
            for (User user : users) {
                insert(user);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            // This is reached only when something outside insert(User)'s own catch throws, such as
            // a null list. endTransaction then rolls back, because setTransactionSuccessful was
            // not called.
            Log.e(TAG,"insert: List<Relation> "+e.toString());
            return false;
        }
        finally{
            // The transaction always ends here, committing only if it was marked successful, and
            // the database stays open afterwards.
            db.endTransaction();
        }
        return true;
    }
}
