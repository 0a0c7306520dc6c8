/*
 * Holds one chat message of the kind the class comment describes, with routing ids, type, text,
 * timestamp and read state, plus guest details and local flags. Every field has a getter and
 * setter with no checks. toString prints every field except guest_id. Two setters share the name
 * setMsg: the String one sets the message text and the boolean one sets the isMsg flag, so the
 * argument type decides which field changes.
 */
package com.galvatro.android53kf.Tcp53Response;

/**
 * Command:ACM
 * <p>
 * 聊天/发送信息
 * <p>
 * 请求与回复：
 * 1 请求与回复是一一对应，TOQST产生的信息与对应其发送的信息 ，AQST的请求是一一对应的
 * 2 同时ACM 与 TOQST可以正确解决应答关系
 * 3 本请求处于连接状态ACL后。
 * <p>
 * sid   源技术标识 如web
 * did   目标技术站标识 如 web
 * type  指定消息类型
 * s_dwid源标识
 * d_dwid目标标识 special代表给系统提示
 * * 对于多个目标区域标识用 “, ”区分 如1,2,3
 * msg    机器人自能搜索使用否则为空 （消息内容）
 * time   时间戳 10进制表示，毫秒数
 * isread 0：设置为未读，1设置为已读
 * isLeave 是否咨询中的接单 0未应答，1已应答
 */
public class Tcp53SQSTResponse {
    private int _id;   //自动ID
    private String sid;//: illegal,
    private String did;//: illegal,
    private String type;//: text,	(普通文本)
    private String s_dwid;//: 1,
    private String d_dwid;//1,
    private String msg;//msg: msg,
    /**
     * A long, so millisecond timestamps fit without overflow; an int would wrap after about 24.8
     * days' worth of milliseconds.
     */
    private long time;//time: 10880001,
    private int isread;//isread: 是否已读 0为未读，1为已读
    /**
     * Starts at 0, the unanswered value in the class comment, until setIsLeave changes it.
     */
    private int isLeave = 0;
    private String guest_ip;
    private String packageStatus;//packageStatus:包的类型 0为平台找的包，1为会话创建的包
    private String guest_name;
    /**
     * Left out of toString, so logged output of this object does not show the guest id.
     */
    private String guest_id;
    /**
     * Starts true. Only setMsg(boolean) changes it and isMsg() reads it, while getMsg() returns
     * the text instead.
     */
    private boolean isMsg = true;

    @Override
    public String toString() {
        return "Tcp53SQSTResponse{" +
                "_id=" + _id +
                ", sid='" + sid + '\'' +
                ", did='" + did + '\'' +
                ", type='" + type + '\'' +
                ", s_dwid='" + s_dwid + '\'' +
                ", d_dwid='" + d_dwid + '\'' +
                ", msg='" + msg + '\'' +
                ", time=" + time +
                ", isread=" + isread +
                ", isLeave=" + isLeave +
                ", guest_ip='" + guest_ip + '\'' +
                ", packageStatus='" + packageStatus + '\'' +
                ", guest_name='" + guest_name + '\'' +
                ", isMsg=" + isMsg +
                '}';
    }

    public String getGuest_id() {
        return guest_id;
    }

    public void setGuest_id(String guest_id) {
        this.guest_id = guest_id;
    }

    public String getGuest_ip() {
        return guest_ip;
    }

    public void setGuest_ip(String guest_ip) {
        this.guest_ip = guest_ip;
    }

    public String getPackageStatus() {
        return packageStatus;
    }

    public void setPackageStatus(String packageStatus) {
        this.packageStatus = packageStatus;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getS_dwid() {
        return s_dwid;
    }

    public void setS_dwid(String s_dwid) {
        this.s_dwid = s_dwid;
    }

    public String getD_dwid() {
        return d_dwid;
    }

    public void setD_dwid(String d_dwid) {
        this.d_dwid = d_dwid;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getIsread() {
        return isread;
    }

    public void setIsread(int isread) {
        this.isread = isread;
    }

    public int get_id() {
        return _id;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public int getIsLeave() {
        return isLeave;
    }

    public void setIsLeave(int isLeave) {
        this.isLeave = isLeave;
    }

    public String getGuest_name() {
        return guest_name;
    }

    public void setGuest_name(String guest_name) {
        this.guest_name = guest_name;
    }

    public boolean isMsg() {
        return isMsg;
    }

    /**
     * Sets the isMsg flag, not the text: setMsg(false) binds to this overload, while setMsg("hi")
     * binds to the String one.
     */
    public void setMsg(boolean msg) {
        isMsg = msg;
    }
}
