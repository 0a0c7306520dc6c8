/*
 * Holds one row of a message search result: the message and its time, the sender id, nickname,
 * head image, company, guest_ip and count. The class has no logic. isleave can only be written and
 * guest_ip can only be read.
 */
package com.galvatro.android53kf.SqlliteDB.Entities;

/**
 * One hit of the message search: the matching message, its sender, and count, the number of
 * matches from that sender.
 */
public class SearchHistoryEntity {
    private int _id;
    /**
     * An int, so SelectSQL fills it with getInt when a column of this name is present.
     */
    private int count;
    /**
     * Has a setter but no getter, so nothing in the shown code reads it back.
     */
    private int isleave;
    private String sid;
    private String msg;
    /**
     * Text, so a numeric time column copied by SelectSQL arrives through getString as its digits,
     * e.g. "1500000000000". It has to be parsed before any numeric use.
     */
    private String time;
    private String nickname;
    private String headimg;
    private String companyid;
    /**
     * Has a getter but no setter, so only direct field writes such as SelectSQL's can fill it.
     */
    private String guest_ip;

    public int get_id() {
        return _id;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setIsleave(int isleave) {
        this.isleave = isleave;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getHeadimg() {
        return headimg;
    }

    public void setHeadimg(String headimg) {
        this.headimg = headimg;
    }

    public String getCompanyid() {
        return companyid;
    }

    public void setCompanyid(String companyid) {
        this.companyid = companyid;
    }

    public String getGuest_ip() {
        return guest_ip;
    }
}
