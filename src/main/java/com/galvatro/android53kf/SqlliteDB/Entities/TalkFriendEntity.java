/*
 * Holds one conversation-list row: the partner's id and profile fields, the last message and its
 * type and time, and flags. Fields are filled by column name, and notread is supplied separately.
 * No member does more than read or write one field.
 */
package com.galvatro.android53kf.SqlliteDB.Entities;

/**
 * One row of the conversation list (SQL.SQLMessage.select_talkFriends): the partner, the last
 * message and its time (epoch milliseconds as text), and the unread count set afterwards.
 */
public class TalkFriendEntity {
    /**
     * Filled only when the query returns an _id column; otherwise it stays 0.
     */
    private int _id;
    private String userid;
    private String msg;
    /**
     * The time is text. Sorting or comparing it as a string goes wrong when lengths differ: "999"
     * sorts after "1000". Parse it to long first.
     */
    private String time;
    private String type;
    private String nickname;
    private String headimg;
    private String companyid;
    private String guest_ip;
    /**
     * Write-only here: nothing shown reads it back.
     */
    private int isleave;
    /**
     * Matches Relation's field of the same name. SqlDbRelation.select_relation returns that value
     * for a userid, or 0 when no relation exists.
     */
    private int isStartFriend;
    /**
     * Stays 0 after mapping unless set. SqlDbMethod.selectNotReadMessageNum(userid, myid) gives
     * the unread count for one partner and returns 0 on failure.
     */
    private int notread;

    public int get_id() {
        return _id;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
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

    public void setGuest_ip(String guest_ip) {
        this.guest_ip = guest_ip;
    }

    public void setIsleave(int isleave) {
        this.isleave = isleave;
    }

    public int getIsStartFriend() {
        return isStartFriend;
    }

    public void setIsStartFriend(int isStartFriend) {
        this.isStartFriend = isStartFriend;
    }

    public int getNotread() {
        return notread;
    }

    public void setNotread(int notread) {
        this.notread = notread;
    }
}
