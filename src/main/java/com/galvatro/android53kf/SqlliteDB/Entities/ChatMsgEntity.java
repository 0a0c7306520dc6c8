/*
 * Holds one chat message row as a plain value object. SqlDbMethod.SelectSQL builds it with the
 * implicit no-argument constructor and copies each result column into the field of the same name.
 * Apart from clone, no member does more than read or write one field.
 */
package com.galvatro.android53kf.SqlliteDB.Entities;

/**
 * A row of the Message table; field names are the column names read by SqlDbMethod.SelectSQL.
 * time holds epoch milliseconds.
 */
public class ChatMsgEntity implements Cloneable {
    /**
     * Renaming any of these fields stops SelectSQL from filling it without any error. A column
     * with no field of the same name is skipped, and the field keeps its default of 0 or null.
     */
    private int _id;
    private String sid;
    private String did;
    private String type;
    private String s_dwid;
    private String d_dwid;
    private String msg;
    /**
     * Declared long so that SelectSQL reads it with getLong. An int field would be read with
     * getInt, and epoch milliseconds are beyond the int range.
     */
    private long time;
    private int isread;
    private int issend;
    private String markid;
    /**
     * Has a getter but no setter, so in this code only SelectSQL's reflection writes it.
     */
    private int isdelete;
    private int isleave;

    /**
     * Object.clone copies field by field. Every field is a primitive or an immutable String, so
     * the copy shares no mutable state with the original.
     */
    @Override
    public ChatMsgEntity clone() throws CloneNotSupportedException {
        return (ChatMsgEntity) super.clone();
    }

    public int get_id() {
        return _id;
    }

    public void set_id(int _id) {
        this._id = _id;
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

    public int getIssend() {
        return issend;
    }

    public void setIssend(int issend) {
        this.issend = issend;
    }

    public String getMarkid() {
        return markid;
    }

    public void setMarkid(String markid) {
        this.markid = markid;
    }

    public int getIsdelete() {
        return isdelete;
    }

    public int getIsleave() {
        return isleave;
    }

    public void setIsLeave(int isleave) {
        this.isleave = isleave;
    }
}
