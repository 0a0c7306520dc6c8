/*
 * Collects the SQL text the app runs against its local SQLite store, with one nested class per
 * table and SQLTab giving the table names themselves. Every statement uses positional ?
 * placeholders, so callers must bind arguments in exactly the order they appear in the string.
 * Message rows are removed softly by setting isdelete, and Product rows by setting isread to 2;
 * the chat, unread and contact queries skip soft-deleted rows. Every other table uses real
 * deletes. IsAble carries the "1"/"0" text form of a flag.
 */
package com.galvatro.android53kf.SqlliteDB;

public class SQL {

    /**
     * SQLite returns the rowid of the most recent successful insert on the same connection, so run
     * this on that connection right after the insert; the alias makes it readable as column _id.
     */
    public static final String select_id = "select last_insert_rowid() as _id";

    public enum Role {
        putong,
        kefu
    }

    /**
     * getValue returns the text "1" or "0", the form to bind where the queries below compare an
     * isAble column with a parameter.
     */
    public enum IsAble {

        True("1"),

        False("0");


        private final String val;

        IsAble(String _val) {
            this.val = _val;
        }

        public String getValue() {
            return this.val;
        }
    }

    /**
     * VistorJson 表单
     */

    public static class SQLVisitorJson {
        /**
         * First page of the visitor cache: the 50 rows with the newest time.
         */
        public static final String select_limit_vistor = "select * from VisitorJson order by time desc limit 50";
        /**
         * Binds count first, then offset: binding 50 and 50 returns rows 51 to 100 in newest-first
         * order, continuing after select_limit_vistor.
         */
        public static final String select_limit_vistor_more = "select * from VisitorJson order by time desc limit ? offset ?";
        public static final String select_count_vistor = "select count(*) from VisitorJson";
        public static final String delete_table = "delete from VisitorJson";
        public static final String insert_visitor = "insert into VisitorJson(guestid,time,jsonString) values (?,?,?)";
        /**
         * Despite its name this is a query, returning every cached row for one guestid.
         */
        public static final String insert_limit_vistor = "select * from VisitorJson where guestid = ?";
        public static final String delete_visitor = "delete  from VisitorJson where guestid = ?";
    }

    public static class SQLVostorTraces {
        /**
         * Has no ORDER BY, so which 100 rows come back is left to SQLite.
         */
        public static final String select_limit_vistor = "select * from VistorTraces limit 100";
        /**
         * Binds the ten new values in the listed order, then khid as the eleventh parameter to
         * pick the row.
         */
        public static final String update_vistor = "update VistorTraces set ip = ? , vistor_name = ?, address = ?, from_url = ?, search_type = ?," +
                "key_word = ?, current_page = ? ,page_count = ?,load_time = ?,status = ?  where khid = ?";
        /**
         * Eleven parameters, with khid first and then the same ten columns update_vistor sets, in
         * the same order.
         */
        public static final String insert_vistor = "insert into VistorTraces(khid ,ip,vistor_name," +
                "address,from_url,search_type ,key_word,current_page,page_count,load_time,status)" +
                " values (?,?,?,?,?,?,?,?,?,?,?)";
        public static final String delete_table = "delete from VistorTraces";
        public static final String select_vistor = "select * from VistorTraces where khid =? ";
    }


    public static class SQLGroupMembers {
        /**
         * Members are keyed by the pair group_id and userid; select binds both in that order.
         */
        public static final String select_all = "select * from  GroupMembers where  group_id=?";
        public static final String select = "select * from  GroupMembers where  group_id=? and userid=?";
        public static final String quary_all_members = "select count(*) from  GroupMembers where  group_id=?";
        public static final String insert = "insert into GroupMembers(group_id,userid,user_name,company_id,join_time,account) values (?,?,?,?,?,?)";
        /**
         * Binds the four changed values, then group_id and userid as the key.
         */
        public static final String update = "update  GroupMembers set user_name=?,company_id=?,join_time=?,account=? where  group_id=? and userid=?";
        public static final String delete_GroupMenber = "delete from GroupMembers where group_id=? and userid = ?";
    }

    public static class SQLGroupInfo {
        public static final String select = "select * from  GroupInfo where  group_id=?";
        public static final String select_all_by_company_id = "select * from  GroupInfo where  company_id=?";
        public static final String quary_group_name = "select group_name from  GroupInfo where  group_id=?";
        public static final String insert = "insert into GroupInfo(group_name,group_id,company_id,group_time,isTemp) values (?,?,?,?,?)";
        /**
         * Binds group_name, company_id, group_time and isTemp, then group_id last.
         */
        public static final String update = "update GroupInfo set group_name=?,company_id=?,group_time=?,isTemp=? where  group_id=?";
        public static final String delete_Group = "delete from  GroupInfo where  group_id=?";
    }

    public static class SQLMessage {

        /**
         * The inner query takes one page of non-deleted messages between two users in either
         * direction, newest first. SQLite reads "limit a,b" as offset a, count b. The outer query
         * re-sorts that page oldest to newest for display. Bind user A, B, B, A, then offset and
         * count. With offset 0 and count 20 this returns the newest 20 messages in time order;
         * offset 20 returns the 20 before them.
         */
        public static final String select_message_chat = "select * from  " +
                "(select * from Message m " +
                "where m.isdelete = 0 and ((m.sid =? and m.did =?) or (m.sid =? and m.did =?)) " +
                " order by  time DESC limit ?,?) m2 " +
                " order by m2.time ASC";
        /**
         * Per sender, counts type-1 messages to one receiver whose text matches a LIKE pattern
         * (bind with wildcards, e.g. "%hi%"), skipping deleted and left messages. Columns outside
         * the group come from one row of each group, as SQLite allows. The left join keeps senders
         * with no User row, whose nickname and related columns are then null.
         */
        public static final String select_talk_friends = "select count(*) as count,aa._id,aa.sid,aa.msg," +
                "aa.time,aa.isleave,bb.nickname,bb.headimg,bb.companyid,bb.guest_ip " +
                "from Message aa left join User as bb on aa.sid = bb.userid " +
                "where aa.msg like ? and aa.did = ? and aa.isdelete = 0 and aa.type = 1 and aa.isleave = 0 group by aa.sid";

        /**
         * Same filters as select_talk_friends but for one sender, returning every matching message
         * instead of a count. Binds pattern, sid, then did.
         */
        public static final String select_specific_message = "select aa._id,aa.sid,aa.msg,aa.time,aa.isleave,bb.nickname," +
                "bb.headimg, bb.companyid " +
                "from Message aa left join User as bb on aa.sid = bb.userid " +
                "where aa.msg like ? and aa.sid = ? and aa.did = ? and aa.isdelete = 0 and aa.type = 1 and aa.isleave=0 ";

        public static final String KEY = "_id";
        /**
         * Twelve parameters in the listed column order.
         */
        public static final String insert = "insert into Message(sid,did,type,s_dwid,d_dwid,msg,time,isread,issend,markid,isdelete,isleave)" +
                "values(?,?,?,?,?,?,?,?,?,?,?,?) ";
        public static final String select_message_id = "select * from Message where _id =?";
        /**
         * Binds ten values then _id; isdelete and isleave are left unchanged.
         */
        public static final String update_message_id = "update Message set sid=?,did=? ,type=?,s_dwid=?,d_dwid=?,msg=?,time=?,isread=?,issend=?,markid=? where _id =? ";
        /**
         * Unread count for one sender-to-receiver direction; isread is compared as the text '0'.
         */
        public static final String select_notReadNum = "select count(*) as notread from Message m where m.isread ='0' and m.sid =? and m.did = ? and m.isdelete = 0 and isleave = 0";

        /**
         * Counts unread messages to one receiver from any sender who has a Relation row. One
         * message can join several Relation rows, so the inner group by m._id collapses those
         * duplicates before the outer count.
         */
        public static final String select_notReadNumTotal = "select count(*) as notread from  (select m._id from Message m , Relation r where m.isread ='0' and m.isleave='0' and m.did =? and " +
                "m.[sid] = r.[userid] and m.[isdelete] = 0 group by m.[_id] )";

        /**
         * Binds sid and did; marks every unread message in that one direction as read.
         */
        public static final String update_notReadNumAllRead = "update Message set isread = '1' where sid=? and did = ? and isread ='0'";
        /**
         * Finds a message by exact text and time together.
         */
        public static final String select_one_message = "select * from Message where msg = ? and time = ?";
        /**
         * Binds the new time, then markid, and sets issend to 3; update_aqst does the same with
         * issend 1.
         */
        public static final String update_aqst_3 = "update Message set time =? ,issend =3 where markid =?";
        public static final String update_aqst = "update Message set time =? ,issend =1 where markid =?";
        /**
         * Lists unread rows of type '4'; isdelete is not checked, but delete_leave_message also
         * sets isread, so deleted rows drop out.
         */
        public static final String select_unread_leave_message = "select * from  Message where type='4' and isread='0'";
        /**
         * Changes a row only while it is still type 4 and unread; otherwise no rows are affected.
         */
        public static final String delete_leave_message = "update Message  set isdelete ='1', isread='1' where _id=? and type='4' and isread='0'";
        /**
         * The deletes below store the bound flag in isdelete and remove nothing.
         */
        public static final String delete_message = "update  Message set isdelete = ? where _id =?";
        /**
         * AND binds tighter than OR, so this reads as (sid,did) or (sid,did): bind the flag, then
         * A, B, B, A to cover both directions.
         */
        public static final String delete_message_by_userid = "update Message set isdelete = ? where sid = ? and did = ? or sid = ? and did = ?";
        /**
         * Flags every message where the bound id is either sender or receiver; bind the flag, then
         * the id twice.
         */
        public static final String delete_message_by_guestid = "update  Message set isdelete = ? where sid = ? or did = ?";
        public static final String delete_all_messae = "update Message set isdelete = ?";
        /**
         * 最近的联系人
         */
        public static final String select_talkFriends = "select aa.userid,aa.msg,aa.time,aa.type,bb.nickname,bb.headimg," +
                "aa.isleave ,bb.companyid ,bb.guest_ip, bb._id ,cc.isStartFriend from " +
                "(select did as userid,_id,msg,time,type ,isleave from Message m where sid=? and m.isdelete = 0 group by did " +
                "UNION select sid as userid,_id,msg,time,type,isleave " +
                "from Message m where did=?  and m.isdelete = 0 group by sid) as aa " +
                "join User as bb on aa.userid=bb.userid " +
                "join Relation as cc on aa.userid = cc.userid  group by aa.userid order by aa.time DESC ";

    }


    public static class SQLProduct {
        /**
         * Product
         */
        public static final String KEY = "dtid";
        public static final String kEY2 = "type";
        /**
         * Skips rows marked deleted (isread 2) and returns one row per dtid and type pair for the
         * user.
         */
        public static final String select = "select * from Product " +
                "where userid = ? and isread <>2 group by dtid,type";
        /**
         * 保存推送信息
         */
        public static final String insert = "insert into Product (title,content,id,dtid,time,image,type,userid,isread) values (?,?,?,?,?,?,?,?,?) ";
        /**
         * Binds userid, dtid, then type.
         */
        public static final String update_isread = "update Product set isread = '1' where userid=? and dtid=? and  type=? ";
        // 标记删除(isread = 2)
        public static final String delete_by_dtid_userid = "update Product set isread = 2 where dtid = ? and userid = ?";
        // 全部标记删除(isread = 2)
        public static final String delete_all_by_dtid_userid = "update Product set isread = 2 where userid = ?";

    }

    public static class SQLProductDetail {
        /**
         * 保存详细维护信息
         */
        public static final String insert = "insert into ProductDetail (title,content,dtid,company_id,image,type,url,userid,isread) values (?,?,?,?,?,?,?,?,?) ";
        /**
         * Rows are keyed by dtid, company_id, type and userid together.
         */
        public static final String select = "select * from ProductDetail where dtid=? and company_id=? and type=? and userid =?";
        /**
         * Binds five new values, then the four key columns in that order.
         */
        public static final String update = "update ProductDetail set title =?, content=?,image=?,url=? ,isread=? where dtid=? and company_id=? and type=? and userid =?";
        /**
         * Matches on dtid, type and userid only, ignoring company_id.
         */
        public static final String select_oneProduct = "select * from ProductDetail where dtid=? and type=? and userid =? ";
        // 直接删除
        public static final String delete_by_dtid_userid = "delete from ProductDetail where dtid = ? and userid = ?";
    }

    public static class SQLProductEvaluation {
        /**
         * ProductEvaluation
         */
        public static final String insert = "insert into ProductEvaluation (id,dtid,time,userid,evaluation,issend,headimg,markid) values (?,?,?,?,?,?,?,?) ";
        /**
         * Also marks the row sent (issend '1'); binds headimg, time and evaluation, then id,
         * userid and dtid.
         */
        public static final String update = "update ProductEvaluation set headimg=? ,time =? , evaluation =?, issend = '1' where id=? and userid =? and dtid=? ";
        /**
         * Binds the id to store, then the markid that finds the row.
         */
        public static final String update_sendEvaluation = "update ProductEvaluation set id=?, issend = '1' where markid=?";
        public static final String select = "select * from  ProductEvaluation where id = ? and userid =? and dtid=?";
        /**
         * Only sent evaluations for one dtid, in insert order.
         */
        public static final String select_evaluation = "select * from  ProductEvaluation where dtid=? and issend='1'  order by _id ASC ";

        public static final String delete_by_dtid_userid = "delete from ProductEvaluation where dtid = ? and userid = ?";

    }

    /**
     * user 表单
     */

    public static class SQLUser {
        /**
         * User
         */
        public static final String KEY = "userid";
        /**
         * 登陆插入操作
         */
        public static final String insert = "insert into User(sex,area,nickname,headimg,userid,role,account,note,mobile,email,companyid) values (?,?,?,?,?,?,?,?,?,?,?)";
        /**
         * Fills only four columns; the rest keep their table defaults.
         */
        public static final String insert_unknow_user = "insert into User(userid,nickname,headimg,guest_ip) values (?,?,?,?)";

        /**
         * 选择某条信息
         */
        public static final String _select = "select * from User u where u.userid =? ";

        /**
         * 删除某条信息
         */
        public static final String delete_user = "delete from User where userid = ?";

        /**
         * 登陆选择操作
         */
        public static final String select_user = "select * from User u where u.userid =? and u.account =? and u._id in (select max(_id) from User uu group by uu.userid )";
        /**
         * Same text as select_user. When a userid has several rows, the max(_id) subquery keeps
         * only the newest row, which must also match the bound account.
         */
        public static final String select_kefu = "select * from User u where u.userid =? and u.account =? and u._id in (select max(_id) from User uu group by uu.userid )";


        public static final String select_all_user = "select * from User";
        /**
         * Users related to myid with the given isable value and role, joined with their Relation
         * row. The group by userid yields one row per user. Binds myid, isable, then role.
         */
        public static final String select_users_myfriend = "select *  from User u,Relation r where u.[userid] in " +
                "(select r.userid from Relation r where r.myid=? and r.[isable]= ? ) and u.role = ? and u.[userid] = r.[userid] group by u.userid";

        /**
         * Adds a company filter to select_users_myfriend; binds myid, isable, role, then
         * companyid.
         */
        public static final String select_users_myCompanyfriend = "select *  from User u, Relation r where u.[userid] in " +
                "(select r.userid from Relation r where r.myid=? and r.[isable]= ? ) and u.role = ? and u.[companyid]=? and u.userid = r.[userid]  group by u.userid";

        public static final String select_user_name = "select nickname from User where userid=?";
        /**
         * The group by returns one row even when a userid was inserted more than once.
         */
        public static final String select_user_byid = "select * from User u where u.[userid] =? group by u.userid";

        public static final String select_user_byaccuot = "select * from User u where u.account =? group by u.account";
        public static final String select_user1 = "select * from User";
        /**
         * Binds ten values, then userid.
         */
        public static final String _update = "update User set sex =? , area =?, nickname =?, headimg =?, role =?,account =?, note =?,mobile =?,email =?,companyid =? " +
                " where userid =?";

        public static final String update_user_sex = "update User set sex = ? where userid =?";
        public static final String update_user_area = "update User set area = ? where userid =?";
        public static final String update_user_nickname = "update User set nickname = ? where userid =?";
        public static final String update_user_headimg = "update User set headimg = ? where userid =?";
        public static final String update_user_note = "update User set note = ? where userid =?";
        public static final String update_user_mobile = "update User set mobile = ? where userid =?";
        public static final String update_user_email = "update User set email = ? where userid =?";
    }

    /**
     * Relation 表单
     */

    public static class SQLRelation {
        public static final String KEY = "userid";
        public static final String kEY2 = "myid";

        /**
         * Five parameters in the listed column order.
         */
        public static final String insert = "insert into Relation(companyid,isAble,userid,myid,isStartFriend) values (?,?,?,?,?)";
        public static final String _select_userid = "select isStartFriend from Relation r where  r.userid =? ";
        /**
         * A relation is identified by myid, userid and companyid together.
         */
        public static final String _select = "select * from Relation r where r.myid =? and  r.userid =? and r.companyid=?";
        public static final String select_relation_info = "select * from Relation r where r.myid =? and  r.userid =?  and r.isAble =? ";
        /**
         * Binds the new isAble value, then myid, userid and companyid.
         */
        public static final String _update = "update  Relation set isAble =? where myid =? and  userid =? and companyid=? ";
        /**
         * Binds the flag, then myid and userid; companyid is not checked, so all matching rows
         * change.
         */
        public static final String _update_startfriend = "update  Relation set isStartFriend =? where myid =? and  userid =? ";
        public static final String delete_by_userid = "delete from Relation where userid =?";
        public static final String delete_by_companyid = "delete from Relation where companyid =?";

    }

    /**
     * Company 表单
     */
    public static class SQLCompany {
        public static final String KEY = "company_id";
        public static final String insert = "insert into Company(company_id,company_name,companyHeadImg,company_note) values (?,?,?,?)";

        public static final String _select = "select * from Company c where c.company_id =? ";
        /**
         * Puts one company first, then related ones. The first branch tags the given company with
         * seq 0. The second lists companies related to myid with that isAble, excluding the given
         * company, and uses their _id as seq. Binds company_id, myid, isAble, then company_id
         * again. If the given company has _id 7 and a related one _id 3, they sort 0 then 3, so
         * the given one still comes first. UNION also drops exact duplicate rows.
         */
        public static final String select_company_info2 = "select * from (select *,0 seq  from Company where company_id =? union select * ,_id from Company c where c.[company_id] in " +
                "(select companyid from Relation where myid =? and isAble =? and companyid<>? ) )order by seq;";

        /**
         * Binds myid and isAble; the group by returns each company once.
         */
        public static final String select_company_info = "select * from Company c where c.[company_id] in " +
                "(select companyid from Relation where myid =? and isAble =? ) group by c.[company_id]";
        public static final String select_company_by_id = "select * from Company c where c.company_id = ?";
        public static final String _update = "update  Company set company_name =?,companyHeadImg=?,company_note=? where company_id =? ";
        public static final String delete_company = "delete from Company where company_id = ?";
    }


    /**
     * Userinfo登录界面
     */
    public static class SQLUserinfo {
        public static final String select_password = "select password from Userinfo where account =?";
        public static final String select_userinfo_isUsed = "select * from Userinfo where isUsed =?";
        public static final String select_userinfo_accout = "select * from Userinfo where account =?";
        public static final String add_userinfo = "insert into Userinfo(account,password,isUsed,status_type,add_time) values(?,?,?,?,?)";
        /**
         * Has no WHERE clause, so IsUsed becomes an empty string on every row.
         */
        public static final String update_userinfo_isUsed = "update Userinfo set IsUsed =''";
        /**
         * Binds password, IsUsed, status_type and add_time, then account.
         */
        public static final String update_userinfo = "update Userinfo set password =?, IsUsed =?, status_type=?, add_time=?  where account =?";
        /**
         * Lists saved accounts, most recently added first.
         */
        public static final String select_all_userinfo = "select * from Userinfo order by add_time desc";
        public static final String delete_user = "delete  from Userinfo where account =?";
    }

    public static class SQLSignin {

        public static final String KEY = "account";
        public static final String _insert = "insert into Signin(account,total) values (?,?)";

        /**
         * Binds the new total first, then account.
         */
        public static final String _update = "update Signin set total =? where account =? ";
        public static final String select_signin_num = "select * from Signin s where s.account =? ";
    }


    /**
     * 表的名称
     */
    public static class SQLTab {

        /**
         * Table names for code that builds statements by name. The VistorJson constant holds
         * "VisitorJson", the spelling SQLVisitorJson's queries use.
         */
        public static final String Message = "Message";

        public static final String User = "User";

        public static final String Relation = "Relation";

        public static final String Company = "Company";

        public static final String Userinfo = "Userinfo";


        public static final String Product = "Product";

        // 详细维护信息  显示二级详细维护
        public static final String ProductDetail = "ProductDetail";

        // 产品评价
        public static final String ProductEvaluation = "ProductEvaluation";
        //签到 Signin

        public static final String Signin = "Signin";

        //群组 GroupInfo

        public static final String GroupInfo = "GroupInfo";
        //群组成员  GroupMembers
        public static final String GroupMembers = "GroupMembers";
        //visitier 访客轨迹表单：
        public static final String VistorTraces = "VistorTraces";
        //visitor json
        public static final String VistorJson = "VisitorJson";


    }


}
