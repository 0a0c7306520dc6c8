/*
 * Stores incoming chat messages, guest users, product pushes, product details and product
 * evaluations in the local SQLite database, and soft-deletes and searches messages. One instance,
 * obtained through getInstance, owns a SqlDbOpenHelper. Each public instance method is
 * synchronized on that instance and opens a writable database from the helper, so calls from
 * different threads run one at a time. The first message received from an unknown sender also adds
 * a User row and a Relation row. The search queries join Message to User to return the sender's
 * nickname and avatar. A guest lookup can be posted over HTTP with request code 1022, and the
 * inner listener parses the reply.
 */
package com.galvatro.android53kf.SqlliteDB;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.galvatro.android53kf.SqlliteDB.Entities.ChatMsgEntity;
import com.galvatro.android53kf.SqlliteDB.Entities.MarketMessage;
import com.galvatro.android53kf.SqlliteDB.Entities.Relation;
import com.galvatro.android53kf.SqlliteDB.Entities.SearchHistoryEntity;
import com.galvatro.android53kf.Tcp53Response.Tcp53SQSTResponse;
import com.galvatro.android53kf.Tcp53Response.Tcp53VDTResponse;
import com.galvatro.android53kf.Tcp53Response.Tcp53VDTevaluationResponse;
import com.galvatro.android53kf.http53client.Http53PostClient;
import com.galvatro.android53kf.log.MD5Util;
import com.galvatro.android53kf.utils.ConfigManger;
import com.galvatro.android53kf.utils.Filestool;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 收取的数据 入库操作类
 */
public class SqlDbMessage {

    private static final String TAG = "SqlDbMessage";
    /**
     * Replaced on every getInstance call by the caller's context; used for the Relation insert,
     * the HTTP request and the toasts.
     */
    private Context context;
    /**
     * Created on the first getInstance call and reused afterwards; the helper and dbMethod beside
     * it are static and are likewise filled only during that first call.
     */
    private static SqlDbMessage sqlDbMessage;
    private static SqlDbOpenHelper sqlDbOpenHelper;
    private static SqlDbMethod dbMethod;
    /**
     * Keeps the application context at first, but getInstance overwrites it with the caller's
     * context right after construction; the helper is built from the context as passed.
     */
    private SqlDbMessage(Context context) {
        this.context = context.getApplicationContext ();
        this.sqlDbOpenHelper = new SqlDbOpenHelper(context);
    }
    /**
     * Lazily builds the singleton and SqlDbMethod on the first call; later calls only swap the
     * stored context, so the helper stays bound to the first context given.
     */
    public static SqlDbMessage getInstance(Context context){
        if (sqlDbMessage==null) {
            sqlDbMessage = new SqlDbMessage(context);
            dbMethod = SqlDbMethod.getInstance ( context );
        }
        sqlDbMessage.context = context;
        return sqlDbMessage;
    }


    /**
     * Upserts a chat message by _id and returns that _id for an update, the new rowid for an
     * insert, or 0 if any statement throws.
     */
    public synchronized int insert(ChatMsgEntity entity) {
        int result = 0;
        //获取一个可写的数据库实例
        SQLiteDatabase db = sqlDbOpenHelper.getWritableDatabase();
        // All of the SELECT, the write and the rowid read run in one transaction, so a failure
        // between them leaves no half-written row.
        db.beginTransaction();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("select * from Message where _id =?", new String[]{String.valueOf(entity.get_id())});
            // An _id of 0 always takes the insert path, even if a row with _id 0 exists, so
            // unsaved entities with the default id get a fresh row.
            if (cursor.moveToFirst() && entity.get_id() != 0) {
                db.execSQL("update Message set sid=?,did=? ,type=?,s_dwid=?,d_dwid=?,msg=?,time=?,isread=?,issend=?,markid=? where _id =? ",
                        new String[]{entity.getSid(),entity.getDid(),entity.getType(),
                                entity.getS_dwid(),entity.getD_dwid(),entity.getMsg(),
                                String.valueOf(entity.getTime()),String.valueOf(entity.getIsread()),
                                String.valueOf(entity.getIssend()),entity.getMarkid(),
                                String.valueOf(entity.get_id())});
                // Marked successful before the cursor is closed; endTransaction in finally then
                // commits.
                db.setTransactionSuccessful();
                cursor.close();
                result = entity.get_id();
            } else {
                db.execSQL("insert into Message(sid,did,type,s_dwid,d_dwid,msg,time,isread,issend,markid,isdelete,isleave)values(?,?,?,?,?,?,?,?,?,?,?,?) ",
                        new String[]{entity.getSid(),entity.getDid(),entity.getType(),
                                entity.getS_dwid(),entity.getD_dwid(),entity.getMsg(),
                                String.valueOf(entity.getTime()),String.valueOf(entity.getIsread()),
                                String.valueOf(entity.getIssend()),entity.getMarkid(),
                                String.valueOf(entity.getIsdelete()),String.valueOf(entity.getIsleave())});

                // Reads the rowid of the row just inserted on this connection; the read must come
                // before endTransaction so no other write on this connection intervenes.
                Cursor idCursor = db.rawQuery("select last_insert_rowid() as _id", null);
                if (idCursor.moveToFirst()) {
                    result = idCursor.getInt(0);
                }
                db.setTransactionSuccessful();
                idCursor.close();
            }
        } catch (Exception e) {
            // Any failure leaves the transaction unmarked, so endTransaction rolls the write back
            // and the caller sees 0.
            Log.e(TAG, e.toString() + "");
            result = 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // Commits if setTransactionSuccessful ran, otherwise rolls back; the database itself
            // is left open here.
            db.endTransaction();
        }
        return result;

    }

    /**
     * Stores a message received from a guest and returns its new rowid, or 0 on any exception; the
     * sender is registered first if User has no row for that id.
     */
    public synchronized int insert(Tcp53SQSTResponse entity) {
        int result = 0;
        //获取一个可写的数据库实例
        SQLiteDatabase db = sqlDbOpenHelper.getWritableDatabase();
        Cursor c = null;
        try {
            // Only the presence of a row matters, so the grouping just limits duplicates to one
            // row per userid.
            c = db.rawQuery("select * from User u where u.[userid] =? group by u.userid", new String[]{entity.getSid()});
            if (!c.moveToFirst()) {
                // Default name is the prefix plus the sender id; a guest name is used instead
                // unless it is empty or the text "null" in any case, e.g. "NULL" still gives the
                // default.
                String nickname = "访客:"+entity.getSid();
                if (!entity.getGuest_name().equalsIgnoreCase("null")&&!"".equals(entity.getGuest_name())) {
                    nickname = entity.getGuest_name();
                }
                // Together with the User row, a Relation row is added that links the receiver did
                // to the sender sid under s_dwid with status "0". Received messages are then
                // stored with issend "1", an empty markid and isdelete "0".
                db.execSQL("insert into User(userid,nickname,headimg,guest_ip) values (?,?,?,?)", new String[]{entity.getSid(), nickname, "",entity.getGuest_ip()});
                //插入一个对应关系，供本地查询用
                SqlDbRelation.getInstance(context).insert(new Relation(entity.getDid(), entity.getSid(), entity.getS_dwid(), "0", 0));
            }
            //收到信息全部设置为已发送成功
            db.execSQL("insert into Message(sid,did,type,s_dwid,d_dwid,msg,time,isread,issend,markid,isdelete,isleave)values(?,?,?,?,?,?,?,?,?,?,?,?) ",
                    new String[]{entity.getSid(),entity.getDid(),entity.getType(),
                            entity.getS_dwid(),entity.getD_dwid(),entity.getMsg(),
                            String.valueOf(entity.getTime()),String.valueOf(entity.getIsread()),
                            "1","","0",String.valueOf(entity.getIsLeave())});
            // Closed before c is reassigned, otherwise the first cursor could not be closed in
            // finally.
            c.close();
            c = db.rawQuery("select last_insert_rowid() as _id", null);
            if (c.moveToFirst()) {
                result = c.getInt(0);
            }

        } catch (Exception e) {
            Log.e(TAG, "insert: Tcp53SQSTResponse " + e.toString());
            result = 0;
        } finally {
            if (c != null) {
                c.close();
            }

            // No transaction wraps these statements, so each execSQL commits on its own before the
            // database is closed.
            db.close();
        }
        return result;
    }
    //data 用户id
    private void getCrmUpdateUser(Tcp53SQSTResponse entry ){
        // Requests a guest's details by sending {"guest_id": sid} with the account's UserId and
        // CompanyId; the reply arrives in CrmGetCallBackListener under code 1022.
        JsonObject data = new JsonObject();
            data.addProperty("guest_id", entry.getSid());
            String dataStr = data.toString();
            Http53PostClient crmPost = new Http53PostClient(context);
            LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
            ConfigManger cm = ConfigManger.getInstance(context);

            String company_id = cm.getString("CompanyId");
            String id6d = cm.getString("UserId");
            // The signature is the MD5 of a fixed prefix, the JSON data, id6d and company_id
            // concatenated in that order; the server check depends on this exact order and on
            // dataStr being the same string sent as the data parameter.
            String key = MD5Util.MD5("YOUR_CRM_KEY_SALT"+dataStr+id6d+company_id);
            params.put("data",dataStr);
            params.put("id6d",id6d);
            params.put("company_id",company_id);
            crmPost.setCallBackListener(new CrmGetCallBackListener());
            // The request code 1022 passed here is the one onSuccess switches on.
            crmPost.execute(Http53PostClient.CrmUrl + "action=getGuestInfo&key=" + key, params, 1022);
    }
    
    /**
     * Appends a product push as unread (isread "0"); returns false only if the insert throws, and
     * no duplicate check is made.
     */
    public synchronized boolean insert(MarketMessage entity) {
        //获取一个可写的数据库实例
        boolean result = true;
        SQLiteDatabase db = sqlDbOpenHelper.getWritableDatabase();
        try {
            db.execSQL("insert into Product (title,content,id,dtid,time,image,type,userid,isread) values (?,?,?,?,?,?,?,?,?) ", new String[]{entity.getTitle(), entity.getContent(), entity.getId(), entity.getDtid(), String.valueOf(entity.getTime()), entity.getImage().toString(), entity.getType(), entity.getUserid(), "0"});
        } catch (Exception e) {
            Log.e(TAG, "insert: Tcp53SQSTResponse " + e.toString());
            result = false;
        } finally {
            db.close();
        }
        return result;
    }

    /**
     * Upserts a product detail and its evaluations. It returns false only when building the image
     * list or opening the transaction fails, because failures inside the transaction are caught by
     * the inner handler.
     */
    public synchronized boolean insert(Tcp53VDTResponse entity) {
        //获取一个可写的数据库实例
        boolean result = true;
        SQLiteDatabase db = sqlDbOpenHelper.getWritableDatabase();
        try {
            Cursor c = null;
            StringBuffer images = new StringBuffer();
            //图片以 &&& 拼接保存
            Gson gson = new Gson();
            // The image field must be a JSON object of string values; a JSON null yields a null
            // map, which throws at values() and is caught below as a false result.
            Map<String,String> map= gson.fromJson(entity.getImage().toString(), new TypeToken<Map<String,String>>() {
            }.getType());


            // Joins the map values, in the map's iteration order, with "&&&" and no trailing
            // separator. For example, {"a":"x.jpg","b":"y.jpg"} gives "x.jpg&&&y.jpg", and {}
            // gives "", which is stored as an empty image.
            Object[] array= map.values().toArray();
            if (array!=null) {
                for (int i = 0; i < array.length; i++) {
                    images.append(array[i].toString());
                    if (!(i == (array.length-1))) {
                        images.append("&&&");
                    }
                }
            }
            // The detail upsert and every evaluation upsert commit together or not at all.
            db.beginTransaction();
            try {
                // A detail is identified by the four columns dtid, company_id, type and userid; a
                // match has its text, images, url and read flag overwritten.
                c = db.rawQuery("select * from ProductDetail where dtid=? and company_id=? and type=? and userid =?", new String[]{entity.getDtid(), entity.getCompany_id(), entity.getType(),entity.getUserid()});
                if (c.moveToFirst()) {
                    db.execSQL("update ProductDetail set title =?, content=?,image=?,url=? ,isread=? where dtid=? and company_id=? and type=? and userid =?", new String[]{entity.getTitle(), entity.getContent(), images.length()>0?images.toString():"", entity.getUrl(),String.valueOf(entity.getIsread()), entity.getDtid(), entity.getCompany_id(), entity.getType(),entity.getUserid()});
                } else {
                    db.execSQL("insert into ProductDetail (title,content,dtid,company_id,image,type,url,userid,isread) values (?,?,?,?,?,?,?,?,?) ", new String[]{entity.getTitle(), entity.getContent(), entity.getDtid(), entity.getCompany_id(), images.length()>0?images.toString():"", entity.getType(), entity.getUrl(),entity.getUserid(),String.valueOf(entity.getIsread())});
                }
                c.close();
                // A null comment list is treated as empty, so only the detail row is written.
                for (Tcp53VDTevaluationResponse evaluation : entity.getComment() == null
                        ? new Tcp53VDTevaluationResponse[0] : entity.getComment()){
                    // An evaluation is identified by id, userid and dtid; an existing one is
                    // refreshed and forced to issend '1'.
                    c = db.rawQuery("select * from  ProductEvaluation where id = ? and userid =? and dtid=?", new String[]{evaluation.getId(),evaluation.getUserid(),evaluation.getDtid()});
                    if (c.moveToFirst()){
                        //已存在的评价设置为已发送成功
                        db.execSQL("update ProductEvaluation set headimg=? ,time =? , evaluation =?, issend = '1' where id=? and userid =? and dtid=? ", new String[]{evaluation.getHeadimg(),String.valueOf(evaluation.getTime()),evaluation.getEvaluation(),evaluation.getId(),evaluation.getUserid(),evaluation.getDtid()});
                    }else{
                        // New evaluations keep the issend and markid carried by the response.
                        db.execSQL("insert into ProductEvaluation (id,dtid,time,userid,evaluation,issend,headimg,markid) values (?,?,?,?,?,?,?,?) ", new String[]{evaluation.getId(),evaluation.getDtid(),String.valueOf(evaluation.getTime()),evaluation.getUserid(),evaluation.getEvaluation(),String.valueOf(evaluation.getIssend()),evaluation.getHeadimg(),evaluation.getMarkid()});
                    }
                    c.close();

                }
                db.setTransactionSuccessful ();
            } catch (Exception e) {
                // Any failure rolls back the detail and all evaluations written in this call, yet
                // result stays true.
                Log.e(TAG, "insert Tcp53VDTResponse: " + e.toString());
            } finally {
                db.endTransaction();
            }
        } catch (Exception e) {
            Log.e(TAG, "insert: Tcp53SQSTResponse " + e.toString());
            result = false;
        } finally {
            db.close();
        }
        return result;
    }

    /**
     * Appends one evaluation without a duplicate check and returns its rowid, or 0 on failure.
     */
    public synchronized int insert(Tcp53VDTevaluationResponse evaluation) {
        //获取一个可写的数据库实例
        int result = 0;
        SQLiteDatabase db = sqlDbOpenHelper.getWritableDatabase();
        try {
            db.execSQL("insert into ProductEvaluation (id,dtid,time,userid,evaluation,issend,headimg,markid) values (?,?,?,?,?,?,?,?) ", new String[]{evaluation.getId(),evaluation.getDtid(),String.valueOf(evaluation.getTime()),evaluation.getUserid(),evaluation.getEvaluation(),String.valueOf(evaluation.getIssend()),evaluation.getHeadimg(),evaluation.getMarkid()});
                Cursor cursor = db.rawQuery("select last_insert_rowid() as _id", null);
                if (cursor.moveToFirst()) {
                    result = cursor.getInt(0);
                }
                cursor.close();
        } catch (Exception e) {
            Log.e(TAG, "insert: Tcp53SQSTResponse " + e.toString());
            result = 0;
        } finally {
            db.close();
        }
        return result;
    }


    /**
     * Soft delete: the row stays in Message with isdelete set to 1, so the queries below that
     * filter isdelete = 0 stop returning it.
     */
    public synchronized boolean delete_message(int _id) {
        //获取一个可写的数据库实例
        boolean result = true;
        SQLiteDatabase db = sqlDbOpenHelper.getWritableDatabase();
        try {
            db.execSQL("update  Message set isdelete = ? where _id =?",new String[]{"1",String.valueOf(_id)});
        } catch (Exception e) {
            Log.e(TAG, "delete_message " + e.toString());
            result = false;
        } finally {
            db.close();
        }
        return result;
    }

    /**
     * AND binds tighter than OR, so the condition is (sid=userid and did=myid) or (sid=myid and
     * did=userid), which hides both directions of one conversation. Messages that either id
     * exchanged with third parties are untouched.
     */
    public synchronized boolean delete_message_by_userid(String userid,String myid) {
        //获取一个可写的数据库实例
        boolean result = true;
        SQLiteDatabase db = sqlDbOpenHelper.getWritableDatabase();
        try {
            db.execSQL("update Message set isdelete = ? where sid = ? and did = ? or sid = ? and did = ?",new String[]{"1",userid,myid,myid,userid});
        } catch (Exception e) {
            Log.e(TAG, "delete_message_by_userid " + e.toString());
            result = false;
        } finally {
            db.close();
        }

        return result;
    }

    /**
     * Hides every message the id sent or received, whoever the other party is.
     */
    public synchronized boolean delete_message_by_guestid(String userid) {
        //获取一个可写的数据库实例
        boolean result = true;
        SQLiteDatabase db = sqlDbOpenHelper.getWritableDatabase();
        try {
            db.execSQL("update  Message set isdelete = ? where sid = ? or did = ?", new String[]{"1", userid,userid});
        } catch (Exception e) {
            Log.e(TAG, "delete_message_by_userid " + e.toString());
            result = false;
        } finally {
            db.close();
        }

        return result;
    }

    public synchronized boolean delete_message_by_two_id(String userid,String myid) {//与 delete_message_by_userid 相同
        //获取一个可写的数据库实例
        boolean result = true;
        SQLiteDatabase db = sqlDbOpenHelper.getWritableDatabase();
        try {
            db.execSQL("update Message set isdelete = ? where sid = ? and did = ? or sid = ? and did = ?",new String[]{"1",userid,myid,myid,userid});
        } catch (Exception e) {
            Log.e(TAG, "delete_message_by_userid " + e.toString());
            result = false;
        } finally {
            db.close();
        }

        return result;
    }

    /**
     * Sets isdelete to 1 on every Message row; nothing is removed.
     */
    public synchronized boolean delete_all_message() {
        //获取一个可写的数据库实例
        boolean result = true;
        SQLiteDatabase db = sqlDbOpenHelper.getWritableDatabase();
        try {
            db.execSQL("update Message set isdelete = ?",new String[]{"1"});
        } catch (Exception e) {
            Log.e(TAG, "delete_all_message " + e.toString());
            result = false;
        } finally {
            db.close();
        }
        return result;
    }

    /**
     * Reports whether any message, deleted or not, has exactly this text and time string; used as
     * an existence check, and the database is left open.
     */
    public synchronized boolean select_message(String msg,String time) {
        //获取一个可写的数据库实例
        boolean result = false;
        SQLiteDatabase db = sqlDbOpenHelper.getWritableDatabase();
        Cursor cursor = null;
        try {
             cursor = db.rawQuery("select * from Message where msg = ? and time = ?",new String[]{msg,time});
             result = cursor.moveToFirst();

        } catch (Exception e) {
            Log.e(TAG, "select_message " + e.toString());
            result = false;
        } finally {
            if(cursor!=null){cursor.close();}
        }
        return result;
    }

    /**
     * Searches the texts that userid received for likeString and returns one entry for each
     * sender, where count is that sender's number of matching messages. Only undeleted messages
     * with type 1 and isleave 0 are searched.
     */
    public synchronized List<SearchHistoryEntity> get_like_message(String likeString,String userid) {
        //获取一个可写的数据库实例
        List<SearchHistoryEntity> list = new ArrayList<SearchHistoryEntity>();
        SQLiteDatabase db = sqlDbOpenHelper.getWritableDatabase();
        Cursor cursor = null;
        try {
            // The input is wrapped in %...%, so a % or _ typed by the user also acts as a
            // wildcard. The non-aggregate columns of each group come from one of that sender's
            // matching rows, which is not necessarily the latest. The left join keeps senders that
            // have no User row, with null nickname and avatar.
            cursor = db.rawQuery("select count(*) as count,aa._id,aa.sid,aa.msg,aa.time,aa.isleave,bb.nickname,bb.headimg,bb.companyid,bb.guest_ip from Message aa left join User as bb on aa.sid = bb.userid where aa.msg like ? and aa.did = ? and aa.isdelete = 0 and aa.type = 1 and aa.isleave = 0 group by aa.sid"
                    ,new String[]{"%"+likeString+"%",userid});
            while (cursor.moveToNext()) {
                SearchHistoryEntity seHisEntity = new SearchHistoryEntity();
                seHisEntity.setCount(cursor.getInt ( cursor.getColumnIndex("count") ));
                seHisEntity.setSid(cursor.getString(cursor.getColumnIndex("sid")));
                seHisEntity.set_id(cursor.getInt(cursor.getColumnIndex("_id")));
                seHisEntity.setMsg(cursor.getString(cursor.getColumnIndex("msg")));
                seHisEntity.setTime(cursor.getString(cursor.getColumnIndex("time")));
                seHisEntity.setIsleave(cursor.getInt(cursor.getColumnIndex("isleave")));
                seHisEntity.setNickname(cursor.getString(cursor.getColumnIndex("nickname")));
                seHisEntity.setHeadimg(cursor.getString(cursor.getColumnIndex("headimg")));
                seHisEntity.setCompanyid(cursor.getString(cursor.getColumnIndex("companyid")));
                list.add(seHisEntity);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;

    }
    /**
     * Returns every matching message, one entry per row, from guestid to userid, with the same
     * filters as get_like_message.
     */
    public synchronized List<SearchHistoryEntity > get_specific_message(String likeString,String guestid,String userid) {
        //获取一个可写的数据库实例
        List<SearchHistoryEntity> list = new ArrayList<SearchHistoryEntity>();
        SQLiteDatabase db = sqlDbOpenHelper.getWritableDatabase();

        try {
            Cursor cur = db.rawQuery("select aa._id,aa.sid,aa.msg,aa.time,aa.isleave,bb.nickname,bb.headimg, bb.companyid from Message aa left join User as bb on aa.sid = bb.userid where aa.msg like ? and aa.sid = ? and aa.did = ? and aa.isdelete = 0 and aa.type = 1 and aa.isleave=0 ",new String[]{"%"+likeString+"%",guestid,userid});
            while (cur.moveToNext()) {
                SearchHistoryEntity seHisEntity = new SearchHistoryEntity();
                // Each entry stands for a single message, so count is fixed at 1 to match the
                // entries of get_like_message.
                seHisEntity.setCount(1);
                seHisEntity.setSid(cur.getString(cur.getColumnIndex("sid")));
                seHisEntity.set_id(cur.getInt(cur.getColumnIndex("_id")));
                seHisEntity.setMsg(cur.getString(cur.getColumnIndex("msg")));
                seHisEntity.setTime(cur.getString(cur.getColumnIndex("time")));
                seHisEntity.setNickname(cur.getString(cur.getColumnIndex("nickname")));
                seHisEntity.setHeadimg(cur.getString(cur.getColumnIndex("headimg")));
                seHisEntity.setCompanyid(cur.getString(cur.getColumnIndex("companyid")));
                seHisEntity.setIsleave(cur.getInt(cur.getColumnIndex("isleave")));
                list.add(seHisEntity);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;

    }

    /**
     * Handles the reply to the guest lookup posted by getCrmUpdateUser. It is an inner class so
     * that it can use the outer context for toasts.
     */
    class CrmGetCallBackListener implements Http53PostClient.CallBackListener {
        @Override
        public void onSuccess(int requestCode, String response) {
            // Only request code 1022 is handled; other codes fall through without action.
            switch (requestCode) {
                case 1022:
                    try {
                        // The reply must contain status, code, msg and data; a missing key throws
                        // JSONException, which is only printed.
                        JSONObject jsonObject = new JSONObject(response);
                        String status = jsonObject.getString("status");
                        int resCode = jsonObject.getInt("code");
                        String resMsg = jsonObject.getString("msg");
                        String resData = jsonObject.getString("data");
                        // A found guest needs status "200", code 0 and a msg other than "not
                        // found" before data is parsed as an object and its name read.
                        if ("200".equals(status)) {//数据请求成功
                            if (resCode == 0) {//数据查询成功
                                if (!"not found".equals(resMsg)) {
                                    JSONObject resDataObject = new JSONObject(resData);
                                    String name = resDataObject.getString("name");


                                }
                            }
                        } else if ("error".equals(status)) {//key验证失败 之类..
                            // With status "error", code 0 shows the verification-failure toast and
                            // any other code shows the retry toast.
                            if (resCode == 0) {
                                Filestool.ShowToast(context, "验证失败");
                            }else{
                                Filestool.ShowToast(context, "数据错误，请重试");
                            }

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
            }
        }

        @Override
        public void onFailure(int requestCode, String responseString) {

        }
    }
}
