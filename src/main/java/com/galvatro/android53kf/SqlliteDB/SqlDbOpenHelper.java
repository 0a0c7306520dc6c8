/*
 * Defines the schema of the local SQLite file DB53.DB and hands it to Android's SQLiteOpenHelper.
 * When the file is new, onCreate runs the thirteen CREATE TABLE strings held in the constants and
 * then alterColumns. When the stored schema version is below version, onUpgrade drops those same
 * thirteen tables and calls onCreate again, so an upgrade discards every stored row instead of
 * migrating it. Nothing is opened until a caller asks the helper for a database. Other classes
 * depend on the table and column names written here.
 */
package com.galvatro.android53kf.SqlliteDB;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * SQLiteOpenHelper opens the file lazily on the first getWritableDatabase or getReadableDatabase
 * and runs onCreate or onUpgrade inside a transaction, so a throw from either rolls the schema
 * change back.
 */
public class SqlDbOpenHelper extends SQLiteOpenHelper {

    /**
     * SQLiteOpenHelper compares this with the version stored in the file: raising it makes the
     * next open run onUpgrade and wipe every table, while a value below the stored one makes the
     * open fail with a downgrade error.
     */
    private static final int version = 19;
    /**
     * This is the file name in the app's private database directory; changing it starts a new
     * empty database and leaves the old file in place.
     */
    private static final String name = "DB53.DB";


    /**
     * Every DDL string uses IF NOT EXISTS, so re-running onCreate leaves an existing table and its
     * rows untouched. SQLite gives varchar(n) text affinity and does not enforce the length, so
     * values longer than the declared size are stored in full.
     */
    private static final String Userinfo_tab = "CREATE TABLE IF NOT EXISTS Userinfo("
            + "_id integer primary key autoincrement,"
            + "account varchar(20),"                    // 用户账号
            + "password varchar(20),"                   // 密码
            + "isUsed varchar(2),"                      // 是否记住密码
            + "status_type varchar(2),"                 // 用户状态
            + "add_time varchar(20)"                    // 登入时间
            + ")";

    /**
     * guest_ip is declared here, but the insert and update in SqlDbUser never set it, so it stays
     * NULL on the rows they write.
     */
    private static final String User_tab = "CREATE TABLE IF NOT EXISTS User("
            + "_id integer primary key autoincrement,"
            + "sex varchar(4),"                         // 性别
            + "area varchar(20),"                       // 地区
            + "nickname varchar(20),"                   // 昵称
            + "headimg varchar(20),"                    // 用户头像
            + "userid varchar(20),"                     // 用户id
            + "role varchar(10),"                       // 用户角色
            + "account varchar(20),"                    // 用户账号
            + "note varchar(20),"                       // 用户说明备注
            + "mobile varchar(20),"                     // 用户手机号码
            + "email varchar(20),"                      // 用户的邮箱
            + "companyid varchar(20),"                  // 公司id
            + "guest_ip varchar(50)"                    // 访客ip
            + ")";

    /**
     * company_name is NOT NULL with ON CONFLICT REPLACE, so in SQLite an insert that supplies NULL
     * stores the column default instead of failing.
     */
    private static final String Company_tab = "CREATE TABLE IF NOT EXISTS Company("
            + "_id integer primary key autoincrement,"
            + "company_id varchar(20),"                         // 公司ID
            + "company_name varchar(20) NOT NULL ON CONFLICT REPLACE DEFAULT 未命名 ,"    // 公司名称
            + "company_note varchar(20),"                       // 公司介绍
            + "companyHeadImg varchar(20)"                   // 公司logo
            + ")";


    //关系表（我和其他用户,我和我自己的公司）
    private static final String Relation_tab = "CREATE TABLE IF NOT EXISTS Relation("
            + "_id integer primary key autoincrement,"
            + "myid varchar(20)NOT NULL ,"                           // 我的id
            + "userid varchar(20) DEFAULT NULL,"                     // 其他用户id
            + "companyid varchar(20) DEFAULT NULL,"                  // 公司id
            + "isAble varchar(2) NOT NULL DEFAULT ('1'),"            // 状态
            + "isStartFriend integer NOT NULL DEFAULT 0 "            // 收藏关注是否开启
            + ")";


    //签到表
    private static final String Signin_tab = "CREATE TABLE IF NOT EXISTS Signin("
            + "_id integer primary key autoincrement,"
            + "account varchar(20)," // 用户账号
            + "total varchar(20)" // 用户签到次数
            + ")";

    //消息列表
    private static final String Message_tab = "CREATE TABLE IF NOT EXISTS Message("
            + "_id integer primary key autoincrement,"
            + "sid varchar(20),"//发件人id
            + "did varchar(20),"//收件人id
            + "type varchar(10),"//消息类型
            + "s_dwid varchar(20),"//发件方绑定id
            + "d_dwid varchar(20),"//收件方绑定id
            + "msg varchar(20),"//消息内容
            + "time varchar(20),"//时间
            + "isread integer,"//是否已读
            + "issend integer,"//是否要发送
            + "  markid varchar(20),"//标识id
            + "isdelete integer"//是否删除
            + ")";

    //产品列表
    private static final String Product_tab = "CREATE TABLE IF NOT EXISTS Product("
            + "_id integer primary key autoincrement,"
            + "title varchar(20),"//产品标题
            + "content varchar(20),"//产品内容
            + "id varchar(20),"//产品id
            + "dtid varchar(10),"
            + "time varchar(20),"//时间
            + "image varchar(20),"//图片地址
            + "type varchar(10),"//产品类型
            + "userid varchar(20)," //用户id
            + "isread integer"
            + ")";

    //产品详情表
    private static final String ProductDetail_tab = "CREATE TABLE IF NOT EXISTS ProductDetail("
            + "_id integer primary key autoincrement,"
            + "title varchar(20),"//内容标题
            + "content varchar(20),"//内容
            + "dtid varchar(10),"
            + "company_id varchar(20),"//公司id
            + "image varchar(20),"//图片地址
            + "type varchar(10),"//类型
            + "url varchar(20),"//链接地址
            + "userid varchar(20)," //用户id
            + "isread integer"

            + ")";

    //评论表
    private static final String ProductEvaluation_tab = "CREATE TABLE IF NOT EXISTS ProductEvaluation("
            + "_id integer primary key autoincrement,"
            + "id varchar(20)," //id
            + "dtid varchar(20),"
            + "time varchar(20),"// 时间
            + "userid varchar(20) ,"//用户id
            + "headimg varchar(20)," //头像
            + "markid varchar(20)," //标识id
            + "evaluation varchar(20)," //评论内容
            + "issend integer"// 是否有发送
            + ")";

    // 访客表
    private static final String VisitorJson_tab = "CREATE TABLE IF NOT EXISTS VisitorJson ("
            + "guestid varchar(20),"                                     //访客ID
            + "time varchar(20),"                                        //访客时间
            + "jsonString varchar(20)"                                   //访客json
            + ")";


    // 群组表
    private static final String GroupInfo_tab = "CREATE TABLE IF NOT EXISTS GroupInfo("
            + "_id integer primary key autoincrement,"
            + "group_name varchar(20),"           // 群组名称
            + "group_id varchar(20),"             // 群id
            + "company_id varchar(20),"           //公司ID
            + "group_time varchar(20),"           //添加时间
            + "isTemp varchar(20)"                //是否临时
            + ")";

    // 群组成员表
    private static final String GroupMembers_tab = "CREATE TABLE IF NOT EXISTS GroupMembers("
            + "_id integer primary key autoincrement,"
            + "group_id varchar(20),"            // 群id
            + "userid varchar(20),"              //用户id
            + "user_name varchar(20),"           //用户名称
            + "company_id varchar(20),"          //公司ID
            + "join_time varchar(20),"          //加入时间
            + "account varchar(2)"           //账号
            + ")";


    // 访客动态数据
    private static final String VistorTraces_tab = "CREATE TABLE IF NOT EXISTS VistorTraces("
            + "_id integer primary key autoincrement,"
            + "khid varchar(20),"                           //客户ID
            + "ip varchar(20),"                             //ip地址
            + "vistor_name varchar(20),"                    //访客名称
            + "address varchar(20),"                        //所在城市
            + "from_url varchar(20),"                       //来源地址
            + "search_type varchar(20),"                    //搜索类型
            + "key_word varchar(20),"                       //搜索关键字
            + "current_page varchar(20),"                      //当前页面
            + "page_count varchar(20),"                        //页面数量
            + "load_time varchar(20),"                        //持续时间
            + "status varchar(20)"                         //访客状态
            + ")";




    /**
     * Adds a column that the Message DDL lacks. It is only applied through alterColumns.
     */
    private static final String addIsLeaveCols = "alter table Message add isleave integer";

    /**
     * This constant is public, so other code can run this ALTER directly; inside alterColumns it
     * runs after addIsLeaveCols in the same try block.
     */
    public static final String addIsDeleteCols = "alter table Message  ADD isdelete integer";

    /**
     * Creating the helper does not touch the file; the database is created or upgraded on the
     * first request for it.
     */
    public  SqlDbOpenHelper(Context context){

        // A null CursorFactory makes queries return the framework's default cursors.
        super(context, name, null, version);

    }

    /**
     * Both ALTERs share one try block: if the first throws, the second is skipped. Any exception
     * is only logged, so onCreate and onUpgrade still finish and their transaction is not rolled
     * back by it.
     */
    public void alterColumns(SQLiteDatabase db) {
        try {
            db.execSQL(addIsLeaveCols);
            db.execSQL(addIsDeleteCols);

        } catch (Exception e) {
            // The exception is logged at debug level and not rethrown, so the caller cannot tell
            // which of the two columns, if any, was added.
            Log.d("TAG", e.toString());
        }
    }




    /**
     * Message must be created before alterColumns runs, because its ALTERs target that table.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // None of these tables declares a foreign key, so they can be created in any order among
        // themselves.
        db.execSQL(Userinfo_tab);
        db.execSQL(User_tab);
        db.execSQL(Company_tab);
        // Relation requires myid; when an insert omits them, isAble becomes '1' and isStartFriend
        // becomes 0.
        db.execSQL(Relation_tab);
        db.execSQL(Signin_tab);
        // Message starts with the columns listed in Message_tab, and alterColumns below then tries
        // to extend it.
        db.execSQL(Message_tab);
        db.execSQL(Product_tab);
        db.execSQL(ProductDetail_tab);
        db.execSQL(ProductEvaluation_tab);
        db.execSQL(GroupInfo_tab);
        db.execSQL(GroupMembers_tab);
        db.execSQL(VistorTraces_tab);
        // VisitorJson is the only table without an _id column, so rows are keyed only by SQLite's
        // implicit rowid and nothing prevents repeated guestid values.
        db.execSQL(VisitorJson_tab);
        alterColumns(db);
    }

    /**
     * oldVersion and newVersion are ignored, so any upgrade behaves the same. Example: a file
     * stored at version 18 and opened with version 19 loses all its users, messages and products
     * and comes back with empty tables.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each drop uses IF EXISTS, so a table missing from an older file does not abort the
        // upgrade.
        db.execSQL("DROP TABLE IF EXISTS Userinfo");
        db.execSQL("DROP TABLE IF EXISTS User");
        db.execSQL("DROP TABLE IF EXISTS Company");
        db.execSQL("DROP TABLE IF EXISTS Relation");
        db.execSQL("DROP TABLE IF EXISTS Signin");
        db.execSQL("DROP TABLE IF EXISTS Message");
        db.execSQL("DROP TABLE IF EXISTS Product");
        db.execSQL("DROP TABLE IF EXISTS ProductDetail");
        db.execSQL("DROP TABLE IF EXISTS ProductEvaluation");
        db.execSQL("DROP TABLE IF EXISTS GroupInfo");
        db.execSQL("DROP TABLE IF EXISTS GroupMembers");
        db.execSQL("DROP TABLE IF EXISTS VistorTraces");
        db.execSQL("DROP TABLE IF EXISTS VisitorJson");
        // This rebuilds the tables and re-runs alterColumns on the now empty database, inside the
        // same upgrade transaction.
        onCreate(db);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        // This only delegates to the base class, so each open applies no extra settings such as
        // foreign-key enforcement.
        super.onOpen(db);
    }

}
